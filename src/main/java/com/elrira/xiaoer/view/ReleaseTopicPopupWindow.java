/*
 * A full-width, wrap-height popup with two entries sharing one click listener, which tells them
 * apart by view id; it is built here but not shown, so the caller positions and shows it.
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
 * 发布菜单：发布话题、咨询专家
 *
 */
public class ReleaseTopicPopupWindow extends PopupWindow {

	public ReleaseTopicPopupWindow(Activity context, OnClickListener itemsOnClick) {
		super(context);
		// Because the parent is null, root layout params from the layout file are ignored.
		View menuView = View.inflate(context, R.layout.popup_release_topic, null);
		menuView.findViewById(R.id.llReleaseTopic).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.llAskExpert).setOnClickListener(itemsOnClick);
		setContentView(menuView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// 有背景时点窗口外面可以关闭
		setBackgroundDrawable(new ColorDrawable(0xffffffff));
	}
}
