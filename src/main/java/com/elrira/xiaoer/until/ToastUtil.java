package com.elrira.xiaoer.until;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示信息工具类
 *
 */
public class ToastUtil {
	/**
	 * 显示提示信息
	 * @param msg
	 * @param context
	 */
	public static void showToast(String msg, Context context) {
		// Toast must be called from a thread with a Looper, normally the UI thread.
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
