/*
 * A CheckBox subclass with no added behaviour, usable from layout XML through its two-argument
 * constructor.
 */
package com.elrira.xiaoer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * 开关按钮
 *
 */
public class UISwitchButton extends CheckBox {

	public UISwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
