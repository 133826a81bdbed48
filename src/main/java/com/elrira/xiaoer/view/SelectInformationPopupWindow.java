/*
 * A full-width choice popup built in one of two layouts: a title with two answers, or a list of
 * baby-age options. Both constructors wire their clickable views to the caller's listener and then
 * share init for size, focus and background. The listener gets the clicked view and must tell the
 * choice apart by id or text.
 */
package com.elrira.xiaoer.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrira.xiaoer.R;

/**
 * 选择窗口：一个标题和两个选项，或者宝宝月龄的选择
 *
 */
public class SelectInformationPopupWindow extends PopupWindow {

	/**
	 * 标题和两个选项（tvAnswer1、tvAnswer2）
	 * @param context
	 * @param itemsOnClick
	 * @param title
	 * @param answer1
	 * @param answer2
	 */
	public SelectInformationPopupWindow(Activity context, OnClickListener itemsOnClick,
			String title, String answer1, String answer2) {
		super(context);
		View menuView = View.inflate(context, R.layout.popup_select_information, null);
		TextView tvTitle = (TextView) menuView.findViewById(R.id.tvSelectTitle);
		TextView tvAnswer1 = (TextView) menuView.findViewById(R.id.tvAnswer1);
		TextView tvAnswer2 = (TextView) menuView.findViewById(R.id.tvAnswer2);
		tvTitle.setText(title);
		tvAnswer1.setText(answer1);
		tvAnswer2.setText(answer2);
		// Only the two answers are clickable; the title gets no listener.
		tvAnswer1.setOnClickListener(itemsOnClick);
		tvAnswer2.setOnClickListener(itemsOnClick);
		init(menuView);
	}

	/**
	 * 宝宝月龄选择，每个选项是一个TextView，点击时把它传给监听
	 * @param context
	 * @param itemsOnClick
	 */
	public SelectInformationPopupWindow(Activity context, OnClickListener itemsOnClick) {
		super(context);
		ViewGroup menuView = (ViewGroup) View.inflate(context, R.layout.popup_select_baby_date, null);
		// Only direct children of the layout's root get the listener, so options nested inside
		// another group would not be clickable.
		for (int i = 0; i < menuView.getChildCount(); i++) {
			menuView.getChildAt(i).setOnClickListener(itemsOnClick);
		}
		init(menuView);
	}

	private void init(View menuView) {
		setContentView(menuView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// 有背景时点窗口外面可以关闭
		setBackgroundDrawable(new ColorDrawable(0xffffffff));
	}
}
