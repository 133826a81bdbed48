/*
 * A full-width menu popup whose six items (collect, delete and four share entries) all report to
 * one click listener, which must tell them apart by view id. The collect and delete buttons are
 * kept as public fields so callers can reach them after construction.
 */
package com.elrira.xiaoer.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.elrira.xiaoer.R;

/**
 * 更多菜单：分享到新浪、微信、朋友圈、QQ，收藏和删除
 *
 */
public class ExpertMorePopupWindow extends PopupWindow {
	public Button btnCollect;
	public Button btnDelete;

	public ExpertMorePopupWindow(Activity context, OnClickListener itemsOnClick) {
		super(context);
		View menuView = View.inflate(context, R.layout.popup_expert_more, null);
		btnCollect = (Button) menuView.findViewById(R.id.btnCollect);
		btnDelete = (Button) menuView.findViewById(R.id.btnDelete);
		btnCollect.setOnClickListener(itemsOnClick);
		btnDelete.setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.llSina).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.llWeChat).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.llFriend).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.llQQ).setOnClickListener(itemsOnClick);
		setContentView(menuView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		// Focusable lets the popup take key events, so the back key closes it instead of reaching
		// the activity.
		setFocusable(true);
		// 有背景时点窗口外面可以关闭
		setBackgroundDrawable(new ColorDrawable(0xffffffff));
	}
}
