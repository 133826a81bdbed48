/*
 * Shows a child's evaluation stage, depending on who is logged in. Each onResume resets the views
 * to defaults and, from the logged-in user's profile status, either fetches evaluation data on a
 * background thread or turns the main button into a login or edit-profile action. The thread
 * passes the raw response string to EvaluationHandler on the main thread, which parses it with
 * Gson into mEvaluationData, resets mStageFlage to 1 and calls SetEvaluationData to fill the page.
 * The previous and next controls move mStageFlage between 0 and 2 and re-render from the same
 * cached data, and the main button picks its action by comparing its own text with string
 * resources. Pull-to-refresh repeats the fetch, while load-more finishes at once.
 */
package com.elrira.xiaoer.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elrira.xiaoer.AppXiaoer;
import com.elrira.xiaoer.CompleteDataActivity;
import com.elrira.xiaoer.HistoryEvaluationActivity;
import com.elrira.xiaoer.InformationActivity;
import com.elrira.xiaoer.LoginActivity;
import com.elrira.xiaoer.NurserListsActivity;
import com.elrira.xiaoer.PrepareToyActivity;
import com.elrira.xiaoer.R;
import com.elrira.xiaoer.entity.EvaluationData;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;
import com.elrira.xiaoer.until.RoundCorner;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.PullToRefreshLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentEvaluation extends Fragment implements View.OnClickListener, PullToRefreshLayout.OnRefreshListener {

	private View mainView;
	private EvaluationHandler mHandler;
	private LinearLayout mEvaluation_Project;
	private TextView mBabyName, mBabyMoonCount, mStageContent, mBabyStage, mHistoryEvaluationBtn;
	private Button mEnterEvaluationBtn, mShowAllContent;
	private ImageView mStageImage, mHeadImage;
	private LinearLayout mLastStage, mNextStage;
	private TextView tvLeft, tvTitle;
	private Button btnBack;
	private ImageButton imgbut;
	/**
	 * One icon per evaluation area; InitAllView adds one ImageView per entry to
	 * mEvaluation_Project, so the row always has as many icons as this array has entries.
	 */
	private int[] mEvaluationImageIcon = { R.drawable.sprot_icon, R.drawable.hand_action_icon,
			R.drawable.adapt_icon, R.drawable.language_icon, R.drawable.social_icon,
			R.drawable.attention_icon };
	private EvaluationData mEvaluationData;
	private Context mContext;
	/**
	 * Stage number the page is showing: read from the data's stage, then shifted by one when a
	 * neighbouring stage is shown, and sent as "currentstage" to PrepareToyActivity.
	 */
	private int mShowStage;
	/**
	 * Which stage SetEvaluationData shows relative to the data's own stage: 0 previous, 1 current,
	 * 2 next. The click handlers clamp it to 0..2, and a fresh response resets it to 1.
	 */
	private int mStageFlage = 1;
	private RelativeLayout mEvaluationTop;
	private PullToRefreshLayout mRefresh_view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout params come from the fragment container
		// when it is attached, not from the XML root.
		mainView = inflater.inflate(R.layout.fragment_evaluation, null);
		mContext = getActivity();
		FindAllView();
		InitAllView();
		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		InitData();
	}

	// 找到页面上面的所有控件
	private void FindAllView() {
		mBabyName = (TextView) mainView.findViewById(R.id.baby_name);
		mBabyMoonCount = (TextView) mainView.findViewById(R.id.baby_mooncount);
		mBabyStage = (TextView) mainView.findViewById(R.id.baby_stage);
		mStageContent = (TextView) mainView.findViewById(R.id.stagecontent);
		mLastStage = (LinearLayout) mainView.findViewById(R.id.last_stage);
		mNextStage = (LinearLayout) mainView.findViewById(R.id.next_stage);
		mStageImage = (ImageView) mainView.findViewById(R.id.stageimage);
		mHeadImage = (ImageView) mainView.findViewById(R.id.headimage);
		mShowAllContent = (Button) mainView.findViewById(R.id.showallcontent);
		mEvaluationTop = (RelativeLayout) mainView.findViewById(R.id.evaluationtop);
		tvLeft = (TextView) mEvaluationTop.findViewById(R.id.tvLeft);
		tvTitle = (TextView) mEvaluationTop.findViewById(R.id.tvGetPwd);
		btnBack = (Button) mEvaluationTop.findViewById(R.id.btnBack);
		imgbut = (ImageButton) mEvaluationTop.findViewById(R.id.ibImageBtn);
		mRefresh_view = (PullToRefreshLayout) mainView.findViewById(R.id.refresh_view);
		mEnterEvaluationBtn = (Button) mainView.findViewById(R.id.enterevaluationbtn);
		mHistoryEvaluationBtn = (TextView) mainView.findViewById(R.id.historyevaluationbtn);
		mEvaluation_Project = (LinearLayout) mainView.findViewById(R.id.evaluation_project);
	}

	// 初始化页面上面的所有控件
	private void InitAllView() {
		btnBack.setVisibility(View.INVISIBLE);
		imgbut.setVisibility(View.VISIBLE);
		imgbut.setImageResource(R.drawable.notice_icon);
		tvLeft.setVisibility(View.VISIBLE);
		tvLeft.setText(R.string.nurser);
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText(R.string.evaluation);
		// Built here on the main thread, so its messages are handled on the main looper. It must
		// exist before InitData in onResume starts GetEvaluationDataThread, which sends to it.
		mHandler = new EvaluationHandler();
		// Each icon gets the tag "imgname" plus a 1-based index, e.g. the third entry gets
		// "imgname3".
		for (int i = 0; i < mEvaluationImageIcon.length; i++) {
			ImageView img = new ImageView(mContext);
			img.setTag("imgname" + (i + 1));
			img.setPadding(10, 15, 10, 15);
			img.setImageResource(mEvaluationImageIcon[i]);
			mEvaluation_Project.addView(img);
		}
		tvLeft.setOnClickListener(this);
		mLastStage.setOnClickListener(this);
		mNextStage.setOnClickListener(this);
		imgbut.setOnClickListener(this);
		mEnterEvaluationBtn.setOnClickListener(this);
		mHistoryEvaluationBtn.setOnClickListener(this);
		mShowAllContent.setOnClickListener(this);
		mRefresh_view.setOnRefreshListener(this);
	}

	// 初始化数据
	private void InitData() {
		// Every resume first restores the empty defaults, so earlier data stays off screen while
		// the fetch runs or after the user changes. The main button stays disabled until a later
		// branch or SetEvaluationData enables it.
		mLastStage.setVisibility(View.INVISIBLE);
		mNextStage.setVisibility(View.INVISIBLE);
		mHistoryEvaluationBtn.setVisibility(View.INVISIBLE);
		mBabyStage.setVisibility(View.GONE);
		mBabyName.setText(R.string.nobabyinfo);
		mEnterEvaluationBtn.setBackgroundResource(R.drawable.btn_collect_forbid);
		mEnterEvaluationBtn.setClickable(false);
		mBabyMoonCount.setVisibility(View.GONE);
		mStageContent.setText(R.string.defaultcontent);
		mStageImage.setImageResource(R.drawable.evaluation_default);
		mHeadImage.setImageResource(R.drawable.evaluation_default_headimg);
		// Three outcomes: a user whose profile status is not "2" triggers the fetch; status "2"
		// offers profile editing; no user, or a user with a null status, falls to the login
		// prompt.
		if (AppXiaoer.getUser(mContext) != null && AppXiaoer.getUser(mContext).getProfileStatus() != null
				&& !AppXiaoer.getUser(mContext).getProfileStatus().equals("2")) {
			mEnterEvaluationBtn.setText(R.string.enterEvaluation);
			new GetEvaluationDataThread().start();
		} else if (AppXiaoer.getUser(mContext) != null && AppXiaoer.getUser(mContext).getProfileStatus() != null
				&& AppXiaoer.getUser(mContext).getProfileStatus().equals("2")) {
			mBabyName.setText(R.string.nobabyinfo);
			mEnterEvaluationBtn.setText(R.string.editbabyinfo);
			mEnterEvaluationBtn.setBackgroundResource(R.drawable.btn_collect);
			mEnterEvaluationBtn.setClickable(true);
		} else {
			mBabyName.setText(R.string.nologin);
			mEnterEvaluationBtn.setText(R.string.gologin);
			mEnterEvaluationBtn.setBackgroundResource(R.drawable.btn_collect);
			mEnterEvaluationBtn.setClickable(true);
		}
	}

	// 向页面填充数据的逻辑
	private void SetEvaluationData() {
		// With no parsed data the method leaves the defaults from InitData untouched.
		if (mEvaluationData != null) {
			mEnterEvaluationBtn.setText(R.string.enterEvaluationforbid);
			mEnterEvaluationBtn.setBackgroundResource(R.drawable.btn_collect_forbid);
			mEnterEvaluationBtn.setClickable(false);
			mBabyName.setText(mEvaluationData.getName());
			mBabyMoonCount.setVisibility(View.VISIBLE);
			mHistoryEvaluationBtn.setVisibility(View.VISIBLE);
			mBabyMoonCount.setText(mEvaluationData.getMonth());
			// The stage arrives as a string and must hold a decimal integer for Integer.valueOf to
			// parse.
			mShowStage = Integer.valueOf(mEvaluationData.getStage());
			String ShowStageStr;
			String ShowContent;
			String ShowStageImage;
			// Previous stage only if one exists: with stage 3 and flag 0 the page shows the pre
			// fields and mShowStage becomes 2; with stage 1 the else branch shows the current
			// stage instead.
			if (mStageFlage == 0 && mShowStage > 1) {
				mLastStage.setVisibility(View.INVISIBLE);
				mNextStage.setVisibility(View.VISIBLE);
				ShowStageStr = "超过上个关键期" + mEvaluationData.getPreday() + "天";
				ShowContent = mEvaluationData.getPrecontent();
				ShowStageImage = mEvaluationData.getPreimg();
				int prestagestatus = -1;
				// A missing or empty status stays -1, and only 0 re-enables the button, so any
				// other status keeps evaluation disabled.
				if (!TextUtils.isEmpty(mEvaluationData.getPrestagestatus())) {
					prestagestatus = Integer.valueOf(mEvaluationData.getPrestagestatus());
				}
				if (prestagestatus == 0) {
					mEnterEvaluationBtn.setText(R.string.enterEvaluation);
					mEnterEvaluationBtn.setBackgroundResource(R.drawable.btn_collect);
					mEnterEvaluationBtn.setClickable(true);
				}
				mShowStage = mShowStage - 1;
			} else if (mStageFlage == 2 && mShowStage < 8) {
				mLastStage.setVisibility(View.VISIBLE);
				mNextStage.setVisibility(View.INVISIBLE);
				ShowStageStr = "距离下个关键期" + mEvaluationData.getAfterday() + "天";
				ShowContent = mEvaluationData.getAftercontent();
				ShowStageImage = mEvaluationData.getAfterimg();
				int afterstagestatus = -1;
				if (!TextUtils.isEmpty(mEvaluationData.getAfterstagestatus())) {
					afterstagestatus = Integer.valueOf(mEvaluationData.getAfterstagestatus());
				}
				if (afterstagestatus == 0) {
					mEnterEvaluationBtn.setText(R.string.enterEvaluation);
					mEnterEvaluationBtn.setBackgroundResource(R.drawable.btn_collect);
					mEnterEvaluationBtn.setClickable(true);
				}
				mShowStage = mShowStage + 1;
			} else {
				// Stages are treated as 1..8: stage 1 hides the previous control and stage 8 hides
				// the next one, so neither arrow leads past the range.
				if (mShowStage == 1) {
					mLastStage.setVisibility(View.INVISIBLE);
					mNextStage.setVisibility(View.VISIBLE);
				} else if (mShowStage == 8) {
					mLastStage.setVisibility(View.VISIBLE);
					mNextStage.setVisibility(View.INVISIBLE);
				} else {
					mLastStage.setVisibility(View.VISIBLE);
					mNextStage.setVisibility(View.VISIBLE);
				}
				ShowStageStr = "第" + mShowStage + "关键期";
				ShowContent = mEvaluationData.getContent();
				ShowStageImage = mEvaluationData.getImg();
				int stagestatus = -1;
				if (!TextUtils.isEmpty(mEvaluationData.getStagestatus())) {
					stagestatus = Integer.valueOf(mEvaluationData.getStagestatus());
				}
				if (stagestatus == 0) {
					mEnterEvaluationBtn.setText(R.string.enterEvaluation);
					mEnterEvaluationBtn.setBackgroundResource(R.drawable.btn_collect);
					mEnterEvaluationBtn.setClickable(true);
				}

			}
			mBabyStage.setVisibility(View.VISIBLE);
			mBabyStage.setText(ShowStageStr);
			mStageContent.setText(ShowContent);
			mHistoryEvaluationBtn.setVisibility(View.VISIBLE);

			// A non-empty image name is appended to the GET_HEADER_IMG base and loaded straight
			// into the view; otherwise the default picture is shown.
			if (ShowStageImage != null && !ShowStageImage.equals("")) {
				BitmapUtil.getInstance(mContext).loadBitmap(
						HttpConnector.GET_HEADER_IMG + ShowStageImage, mStageImage);
			} else {
				mStageImage.setImageResource(R.drawable.evaluation_default);
			}
			if (mEvaluationData.getAvatar() != null && !mEvaluationData.getAvatar().equals("")) {
				// The avatar goes through ImageHandler instead of straight into the view, so it
				// can be rounded before display.
				BitmapUtil.getInstance(mContext).loadBitmap(
						HttpConnector.GET_HEADER_IMG_MIDDLE + mEvaluationData.getAvatar(),
						new ImageHandler(mHeadImage), 0);
			} else {
				mHeadImage.setImageResource(R.drawable.evaluation_default_headimg);
			}
			// Runs after the new text is set, so the line check measures the content just shown.
			setShowBtnVisibility();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 顶部护工的点击
		case R.id.tvLeft:
			Intent nurserIntent = new Intent(mContext, NurserListsActivity.class);
			mContext.startActivity(nurserIntent);
			break;
		// 顶部通知按钮的点击
		case R.id.ibImageBtn:
			Intent informationIntent = new Intent(mContext, InformationActivity.class);
			informationIntent.putExtra("information", 3);
			mContext.startActivity(informationIntent);
			break;
		// 左侧按钮的点击
		case R.id.last_stage:
			// Clamped at 0. From the current view (1) one click gives 0, the previous stage, and
			// later clicks keep it at 0.
			mStageFlage = mStageFlage - 1;
			if (mStageFlage < 0) {
				mStageFlage = 0;
			}
			SetEvaluationData();
			break;
		// 右侧按钮的点击
		case R.id.next_stage:
			// Clamped at 2. From the previous view (0) one click returns to 1, the current stage.
			mStageFlage = mStageFlage + 1;
			if (mStageFlage > 2) {
				mStageFlage = 2;
			}
			SetEvaluationData();
			break;
		// 显示完整内容按钮
		case R.id.showallcontent:
			// The button's own text holds the expanded or collapsed state. Collapsing restores
			// four lines, the same threshold setShowBtnVisibility uses.
			String btnText = mShowAllContent.getText().toString();
			if (btnText.equals(getResources().getString(R.string.showallcontent))) {
				mShowAllContent.setText(R.string.hidecontent);
				mStageContent.setEllipsize(null);
				mStageContent.setSingleLine(false);
			} else if (btnText.equals(getResources().getString(R.string.hidecontent))) {
				mShowAllContent.setText(R.string.showallcontent);
				mStageContent.setLines(4);
				mStageContent.setEllipsize(TextUtils.TruncateAt.END);
			}
			break;
		// 立即评估按钮的点击
		case R.id.enterevaluationbtn:
			// The text set by InitData or SetEvaluationData selects the action. Any text other
			// than the login and edit-profile strings opens the toy preparation screen.
			String showText = mEnterEvaluationBtn.getText().toString();
			if (showText != null) {
				Intent intent = new Intent();
				if (showText.equals(getResources().getString(R.string.gologin))) {
					intent.setClass(mContext, LoginActivity.class);
					intent.putExtra("fromWhere", 0);
					mContext.startActivity(intent);
				} else if (showText.equals(getResources().getString(R.string.editbabyinfo))) {
					intent.setClass(mContext, CompleteDataActivity.class);
					mContext.startActivity(intent);
				} else {
					intent.setClass(mContext, PrepareToyActivity.class);
					// mShowStage has already been shifted by SetEvaluationData, so this is the
					// stage on screen, not necessarily the data's own stage.
					intent.putExtra("currentstage", mShowStage);
					// The days-until count is sent only while the next stage is shown, since only
					// that view's label uses getAfterday.
					if (mStageFlage==2) {
						intent.putExtra("afterday", mEvaluationData.getAfterday());
					}
					mContext.startActivity(intent);
				}
			}
			break;
		// 历史评估按钮的点击
		case R.id.historyevaluationbtn:
			Intent historyIntent = new Intent(mContext, HistoryEvaluationActivity.class);
			mContext.startActivity(historyIntent);
			break;
		default:
			break;
		}

	}

	/**
	 * Runs the network request off the main thread and hands the result to mHandler as message 1.
	 * If the user is gone by the time it runs, nothing is sent and a running refresh is not
	 * finished.
	 */
	private class GetEvaluationDataThread extends Thread {
		@Override
		public void run() {
			super.run();
			if (AppXiaoer.getUser(mContext) != null) {
				String result = HttpConnector.getEvaluationInfo(AppXiaoer.getUser(mContext).getId());
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}

		}
	}

	/**
	 * Processes the response on the main thread. Code 0 means success: the data is stored, the
	 * view returns to the current stage and the refresh ends with 0. Any other code shows the
	 * server's "result" text and ends the refresh with 1.
	 */
	private class EvaluationHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String result = (String) msg.obj;
				try {
					JSONObject jsonObj = new JSONObject(result);
					int code = jsonObj.getInt("code");
					if (code == 0) {
						String objStr = jsonObj.getString("object");
						mEvaluationData = new Gson().fromJson(objStr, EvaluationData.class);
						mStageFlage = 1;
						SetEvaluationData();
						mRefresh_view.refreshFinish(0);
					} else {
						ToastUtil.showToast(jsonObj.getString("result"), mContext);
						mRefresh_view.refreshFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}

	// 判断显示按钮设置隐藏
	private void setShowBtnVisibility() {
		// Line count is known only after layout, so the check runs in a pre-draw callback.
		// Example: three lines hide the show-all button, while four or more show it.
		ViewTreeObserver vto = mStageContent.getViewTreeObserver();
		// The listener stays registered, returns true so drawing goes on, and re-checks before
		// every draw.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (mStageContent.getLineCount() < 4) {
					mShowAllContent.setVisibility(View.GONE);
				} else {
					mShowAllContent.setVisibility(View.VISIBLE);
				}
				return true;
			}
		});
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		new GetEvaluationDataThread().start();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// No paging here: a load-more gesture is ended at once with status 1.
		mRefresh_view.loadmoreFinish(1);
	}

	/**
	 * Receives the loaded avatar bitmap in msg.obj, rounds its corners with RoundCorner using 80,
	 * and sets the result on the ImageView given at construction.
	 */
	private class ImageHandler extends Handler {
		ImageView imageView;

		public ImageHandler(ImageView imageView) {
			super();
			this.imageView = imageView;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bitmap bitmap = RoundCorner.toRoundCorner((Bitmap) msg.obj, 80);
			imageView.setImageBitmap(bitmap);
		}
	}
}
