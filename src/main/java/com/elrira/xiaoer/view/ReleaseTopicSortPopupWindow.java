/*
 * A full-width popup of topic categories: five entries all report to the caller's single click
 * listener, which identifies the choice by view id. The popup is only built here; the caller shows
 * and dismisses it.
 */
package com.elrira.xiaoer.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.elrira.xiaoer.R;

/**
 * 话题分类选择：入园、心理、养育、营养
 *
 */
public class ReleaseTopicSortPopupWindow extends PopupWindow {

	public ReleaseTopicSortPopupWindow(Activity context, OnClickListener itemsOnClick) {
		super(context);
		View menuView = View.inflate(context, R.layout.popup_release_topic_sort, null);
		menuView.findViewById(R.id.llSpace).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.llSchool).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.llMind).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.llRear).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.llNutri).setOnClickListener(itemsOnClick);
		setContentView(menuView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		// Focusable, so the back key closes the popup rather than the activity.
		setFocusable(true);
		// 有背景时点窗口外面可以关闭
		setBackgroundDrawable(new ColorDrawable(0xffffffff));
	}
}
