/*
 * A ListView that tells the pull layout when it sits at its top or bottom edge; an empty list
 * allows both pulls.
 */
package com.elrira.xiaoer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.elrira.xiaoer.until.Pullable;

/**
 * 可以下拉刷新、上拉加载的ListView
 *
 */
public class PullableListView extends ListView implements Pullable {

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canPullDown() {
		// 没有数据或者第一项完全显示时可以下拉
		if (getCount() == 0) {
			return true;
		}
		// A first row whose top is at or below the top padding is fully shown.
		return getFirstVisiblePosition() == 0 && getChildAt(0) != null
				&& getChildAt(0).getTop() >= getPaddingTop();
	}

	@Override
	public boolean canPullUp() {
		// 没有数据或者最后一项完全显示时可以上拉
		if (getCount() == 0) {
			return true;
		}
		int last = getLastVisiblePosition();
		if (last != getCount() - 1) {
			return false;
		}
		// getChildAt counts visible rows only: first visible 3 and last visible 9 give child index
		// 6.
		android.view.View lastChild = getChildAt(last - getFirstVisiblePosition());
		return lastChild != null && lastChild.getBottom() <= getHeight() - getPaddingBottom();
	}
}
