/*
 * Lets one content child be dragged down to refresh or up to load more. Touches pass to children
 * until the finger moves past the touch slop in a direction the content allows. From then on,
 * onInterceptTouchEvent takes the gesture and onTouchEvent moves the content by half the finger
 * travel. Releasing past headHeight enters REFRESHING or LOADING and calls the listener, which
 * must answer with refreshFinish or loadmoreFinish. The result text shows for SHOW_RESULT_TIME ms,
 * and then reset returns to INIT; no new pull starts before that.
 */
package com.elrira.xiaoer.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrira.xiaoer.until.Pullable;

/**
 * 下拉刷新、上拉加载的布局，里面放一个内容视图。
 * 内容视图实现了Pullable时由它判断能否拉动，否则看它能否再向上/向下滚动。
 *
 */
public class PullToRefreshLayout extends RelativeLayout {
	/**
	 * 回调接口
	 */
	public interface OnRefreshListener {
		/**
		 * 刷新
		 */
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		/**
		 * 加载更多
		 */
		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	// 状态
	private static final int INIT = 0;
	private static final int REFRESHING = 1;
	private static final int LOADING = 2;
	private static final int DONE = 3;
	// 拉动方向
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;
	/**
	 * 结果显示的时间
	 */
	private static final int SHOW_RESULT_TIME = 500;

	private int state = INIT;
	private int pulling = PULL_NONE;
	private OnRefreshListener mListener;
	private View contentView;
	private TextView headView;
	private TextView footView;
	/**
	 * 头、尾的高度，也是松开刷新/加载要拉动的距离
	 */
	private int headHeight;
	private int touchSlop;
	/**
	 * downY is where the gesture began; pullStartY is where the pull was recognised, so offset
	 * starts at zero rather than jumping by the slop.
	 */
	private float downY;
	private float pullStartY;
	private float offset;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 50dp in pixels; at density 2 this is 100 px.
		headHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// 内容视图：实现了Pullable的子视图，没有时取第一个子视图
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof Pullable) {
				contentView = getChildAt(i);
				break;
			}
		}
		if (contentView == null && getChildCount() > 0) {
			contentView = getChildAt(0);
		}
		headView = createTipView(RelativeLayout.ALIGN_PARENT_TOP);
		footView = createTipView(RelativeLayout.ALIGN_PARENT_BOTTOM);
	}

	/**
	 * The tip view is headHeight tall, pinned to the top or bottom edge and hidden until a pull
	 * starts; because it is added last, it draws over the content.
	 */
	private TextView createTipView(int align) {
		TextView tv = new TextView(getContext());
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.DKGRAY);
		tv.setVisibility(View.GONE);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headHeight);
		params.addRule(align);
		addView(tv, params);
		return tv;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	private boolean canPullDown() {
		if (contentView instanceof Pullable) {
			return ((Pullable) contentView).canPullDown();
		}
		// Without Pullable, a pull down is allowed once the content cannot scroll up any more
		// (direction -1); with no content, it is never allowed.
		return contentView != null && !contentView.canScrollVertically(-1);
	}

	private boolean canPullUp() {
		if (contentView instanceof Pullable) {
			return ((Pullable) contentView).canPullUp();
		}
		return contentView != null && !contentView.canScrollVertically(1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulling = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			startPull(ev.getY());
			break;
		}
		// Returning true once a pull starts takes the rest of the gesture away from the child.
		return pulling != PULL_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// 子视图不处理按下时由这里接着处理移动
			return true;
		case MotionEvent.ACTION_MOVE:
			// Reached when the layout itself took the down because no child did, so the pull is
			// started here instead of in onInterceptTouchEvent.
			if (pulling == PULL_NONE) {
				startPull(ev.getY());
			}
			if (pulling != PULL_NONE) {
				pull(ev.getY());
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulling != PULL_NONE) {
				release();
			}
			pulling = PULL_NONE;
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 手指移动超过touchSlop且内容可以拉动时开始拉动
	 */
	private void startPull(float y) {
		// A running refresh or load, or a result still showing, blocks new pulls.
		if (pulling != PULL_NONE || state != INIT) {
			return;
		}
		float dy = y - downY;
		if (dy > touchSlop && canPullDown()) {
			pulling = PULL_DOWN;
			headView.setText("下拉刷新");
			headView.setVisibility(View.VISIBLE);
		} else if (dy < -touchSlop && canPullUp()) {
			pulling = PULL_UP;
			footView.setText("上拉加载更多");
			footView.setVisibility(View.VISIBLE);
		} else {
			return;
		}
		pullStartY = y;
		offset = 0;
	}

	/**
	 * 内容跟着手指移动，距离减半
	 */
	private void pull(float y) {
		// Example: headHeight 100 and a finger 250 px past pullStartY give offset 125, which
		// reaches the threshold and shows the release text. Clamping stops a downward pull from
		// moving content upward, and the reverse.
		offset = (y - pullStartY) / 2;
		if (pulling == PULL_DOWN) {
			offset = Math.max(0, offset);
			headView.setText(offset >= headHeight ? "松开刷新" : "下拉刷新");
		} else {
			offset = Math.min(0, offset);
			footView.setText(-offset >= headHeight ? "松开加载" : "上拉加载更多");
		}
		moveTo(offset);
	}

	/**
	 * 松开：拉够距离时刷新/加载，否则回到原位
	 */
	private void release() {
		if (pulling == PULL_DOWN && offset >= headHeight) {
			state = REFRESHING;
			headView.setText("正在刷新...");
			// Holds the content at exactly headHeight while refreshing, whatever the release
			// distance.
			moveTo(headHeight);
			if (mListener != null) {
				mListener.onRefresh(this);
			}
		} else if (pulling == PULL_UP && -offset >= headHeight) {
			state = LOADING;
			footView.setText("正在加载...");
			moveTo(-headHeight);
			if (mListener != null) {
				mListener.onLoadMore(this);
			}
		} else {
			reset();
		}
	}

	private void moveTo(float y) {
		if (contentView != null) {
			contentView.setTranslationY(y);
		}
	}

	private void reset() {
		state = INIT;
		offset = 0;
		moveTo(0);
		headView.setVisibility(View.GONE);
		footView.setVisibility(View.GONE);
	}

	/**
	 * 刷新结束
	 * @param refreshResult 0成功，其他失败
	 */
	public void refreshFinish(int refreshResult) {
		finish(headView, refreshResult == 0 ? "刷新成功" : "刷新失败");
	}

	/**
	 * 加载结束
	 * @param refreshResult 0成功，5没有更多数据，其他失败
	 */
	public void loadmoreFinish(int refreshResult) {
		String text;
		if (refreshResult == 0) {
			text = "加载成功";
		} else if (refreshResult == 5) {
			text = "没有更多数据";
		} else {
			text = "加载失败";
		}
		finish(footView, text);
	}

	/**
	 * 显示结果，稍后回到原位；没有在刷新或加载时不做什么
	 */
	private void finish(TextView tipView, String text) {
		// Ignores calls when no refresh or load is running, so a second finish call, or one after
		// reset, does nothing.
		if (state != REFRESHING && state != LOADING) {
			return;
		}
		state = DONE;
		tipView.setText(text);
		// reset runs on the UI thread after 500 ms; until then the state is DONE and blocks new
		// pulls.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				reset();
			}
		}, SHOW_RESULT_TIME);
	}
}
