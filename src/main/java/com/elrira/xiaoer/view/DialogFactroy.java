/*
 * Builds the app's dialogs without showing them: a progress dialog, a confirm dialog, a date
 * picker set to today, and confirm dialogs whose OK button opens the login or complete-data screen
 * or closes the activity. Every confirm variant goes through getAlertDialog, so all of them share
 * the OK and Cancel buttons, and Cancel only dismisses. Screens are opened with
 * startActivityForResult, so the result returns to the passed activity's onActivityResult under
 * the given request code.
 */
package com.elrira.xiaoer.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.elrira.xiaoer.CompleteDataActivity;
import com.elrira.xiaoer.LoginActivity;
import com.elrira.xiaoer.R;

import java.util.Calendar;

/**
 * 对话框工厂
 *
 */
public class DialogFactroy {
	/**
	 * 未指定请求码时打开登录界面用的请求码
	 */
	private static final int LOGIN_REQUEST = 0;

	/**
	 * 加载对话框
	 * @param context
	 * @return
	 */
	public static Dialog getDialog(Context context) {
		// Uses the dialog_msg string resource as the default message.
		return getDialog(context, context.getString(R.string.dialog_msg));
	}

	/**
	 * 加载对话框
	 * @param context
	 * @param msg 提示信息
	 * @return
	 */
	public static Dialog getDialog(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		return dialog;
	}

	/**
	 * 确认对话框，点确定时调用listener
	 * @param context
	 * @param msg
	 * @param listener
	 * @return
	 */
	public static AlertDialog getAlertDialog(Context context, String msg,
			DialogInterface.OnClickListener listener) {
		// A null listener on Cancel means the click just dismisses the dialog; OK calls the
		// listener and then dismisses as well.
		return new AlertDialog.Builder(context).setMessage(msg)
				.setPositiveButton("确定", listener)
				.setNegativeButton("取消", null).create();
	}

	/**
	 * 日期选择对话框，初始为今天
	 * @param context
	 * @param listener
	 * @return
	 */
	public static DatePickerDialog getDatePockerDialog(Context context,
			DatePickerDialog.OnDateSetListener listener) {
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based, as DatePickerDialog expects, so no +1 is needed.
		return new DatePickerDialog(context, listener, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * 登录提示对话框，点确定打开登录界面
	 * @param activity
	 * @param msg
	 * @return
	 */
	public static AlertDialog getLoginDialog(Activity activity, String msg) {
		// Request code 0 marks the case with no specific code, so no resultCode extra is added
		// below.
		return getLoginDialog(activity, msg, LOGIN_REQUEST);
	}

	/**
	 * 登录提示对话框，点确定打开登录界面，登录成功后以requestCode作为请求码和结果码返回给activity
	 * @param activity
	 * @param msg
	 * @param requestCode
	 * @return
	 */
	public static AlertDialog getLoginDialog(final Activity activity, String msg, final int requestCode) {
		return getAlertDialog(activity, msg, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setClass(activity, LoginActivity.class);
				intent.putExtra("fromWhere", 1);
				// The resultCode extra is sent only for a non-default code; passing 0 explicitly
				// behaves exactly like the two-argument overload.
				if (requestCode != LOGIN_REQUEST) intent.putExtra("resultCode", requestCode);
				activity.startActivityForResult(intent, requestCode);
			}
		});
	}

	/**
	 * 完善资料提示对话框（抢票），点确定打开完善资料界面，资料完善后为eventId抢票
	 * @param activity
	 * @param eventId
	 * @param msg
	 * @return
	 */
	public static AlertDialog getCompleteDataDialog(final Activity activity, final int eventId, String msg) {
		return getAlertDialog(activity, msg, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setClass(activity, CompleteDataActivity.class);
				// This variant always uses request code 1 and fromWhere 4 and passes the event id,
				// unlike the overload below, which uses fromWhere 1 and the caller's code.
				intent.putExtra("fromWhere", 4);
				intent.putExtra("eventId", eventId);
				activity.startActivityForResult(intent, 1);
			}
		});
	}

	/**
	 * 完善资料提示对话框，点确定打开完善资料界面，结果按requestCode返回给activity
	 * @param activity
	 * @param msg
	 * @param requestCode
	 * @return
	 */
	public static AlertDialog getCompleteDataDialog(final Activity activity, String msg, final int requestCode) {
		return getAlertDialog(activity, msg, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setClass(activity, CompleteDataActivity.class);
				intent.putExtra("fromWhere", 1);
				activity.startActivityForResult(intent, requestCode);
			}
		});
	}

	/**
	 * 结束评测对话框，点确定关闭activity
	 * @param activity
	 * @param msg
	 * @return
	 */
	public static AlertDialog getEvaluationFinishDialog(final Activity activity, String msg) {
		return getAlertDialog(activity, msg, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only finishes the activity; the button click dismisses the dialog itself.
				activity.finish();
			}
		});
	}
}
