/*
 * Collects a contact name and phone number after a successful event registration or coupon claim
 * and sends them to the server. onCreate reads "receiveid" and "fromWhere" from the Intent;
 * fromWhere picks both the success label and the server endpoint. Tapping the confirm button
 * validates the input, shows a loading dialog and starts a FinishAddInfoThread, which makes the
 * blocking request off the UI thread and passes the raw reply to MyHandler. The handler dismisses
 * the dialog, shows the server's "result" text and closes the screen only when "code" is 0.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.NetworkUtil;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 领取优惠券或活动报名成功后，补充联系人姓名和手机号
 *
 */
public class AddInfoSuccessActivity extends Activity implements View.OnClickListener {
	/**
	 * Value of Message.what that tags the worker thread's reply, so MyHandler can tell it apart in
	 * its switch.
	 */
	private static final int FINISH_ADD_INFO = 1;

	private Context context;
	private RelativeLayout rlAddInfoTop;
	private RelativeLayout rlBack;
	private TextView tvTitle;
	private TextView tvSuccess;
	private EditText edtName;
	private EditText edtPhone;
	private Button btnSure;
	private Dialog loadingDialog;
	private MyHandler myHandler;

	private int receiveid;
	private int fromWhere; // 2--活动报名 3--领取优惠券

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_info_success);
		context = this;
		// Both extras fall back to -1 when absent, and a fromWhere of -1 takes the coupon path,
		// since only 2 selects event registration.
		receiveid = getIntent().getIntExtra("receiveid", -1);
		fromWhere = getIntent().getIntExtra("fromWhere", -1);
		myHandler = new MyHandler();
		// findView must run before initView, because initView writes to the views that findView
		// looks up.
		findView();
		initView();
	}

	private void findView() {
		rlAddInfoTop = (RelativeLayout) findViewById(R.id.rlAddInfoTop);
		// The title and back button sit inside the shared top-bar layout, so they are looked up
		// within rlAddInfoTop rather than the whole window.
		tvTitle = (TextView) rlAddInfoTop.findViewById(R.id.tvGetPwd);
		rlBack = (RelativeLayout) rlAddInfoTop.findViewById(R.id.rlBack);
		tvSuccess = (TextView) findViewById(R.id.tvSuccess);
		edtName = (EditText) findViewById(R.id.edtName);
		edtPhone = (EditText) findViewById(R.id.edtPhone);
		btnSure = (Button) findViewById(R.id.btnSure);
	}

	private void initView() {
		tvTitle.setText("补充信息");
		if (fromWhere == 2) {
			tvSuccess.setText("报名成功");
		} else {
			tvSuccess.setText("领取成功");
		}
		rlBack.setOnClickListener(this);
		btnSure.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlBack:
			onBackPressed();
			break;
		case R.id.btnSure:
			submitInfo();
			break;
		}
	}

	/**
	 * 提交姓名和手机号
	 */
	private void submitInfo() {
		String name = edtName.getText().toString();
		String phone = edtPhone.getText().toString();
		// An empty name fails, and so does any phone that is not exactly 11 digits starting with
		// 13, 15, 17 or 18; for example "13812345678" passes, while "12812345678" and the 10-digit
		// "1381234567" both fail.
		if (name.length() == 0 || !phone.matches("^(13|15|18|17)\\d{9}$")) {
			ToastUtil.showToast(getString(R.string.data_input_error), context);
			return;
		}
		if (!NetworkUtil.checkNetworkInfo(context)) {
			ToastUtil.showToast(getString(R.string.no_network), context);
			return;
		}
		// The dialog is created once and reused across repeated submissions, and the isShowing
		// check keeps it from being shown twice.
		if (loadingDialog == null) {
			loadingDialog = DialogFactroy.getDialog(context);
		}
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		// The request blocks, so it runs on its own thread; myHandler was created on the main
		// thread in onCreate, so the reply is handled on the UI thread.
		new FinishAddInfoThread(name, phone).start();
	}

	private class FinishAddInfoThread extends Thread {
		String name;
		String phone;

		FinishAddInfoThread(String name, String phone) {
			this.name = name;
			this.phone = phone;
		}

		@Override
		public void run() {
			super.run();
			// Any fromWhere other than 2 keeps the coupon endpoint.
			String url = HttpConnector.CP_RECEIVE_ADD_INFO;
			if (fromWhere == 2) {
				url = HttpConnector.ACTIVITYS_ADD_INFO;
			}
			// receiveid + "" turns the int into decimal text; for example, a missing extra sends
			// "-1".
			String result = HttpConnector.finishAddInfo(receiveid + "", name, phone, url);
			Message msg = myHandler.obtainMessage();
			msg.what = FINISH_ADD_INFO;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FINISH_ADD_INFO:
				// loadingDialog is non-null here, because submitInfo creates it before it starts
				// the thread that sends this message.
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				try {
					// If the reply is not JSON, or has no "code" or "result", the JSONException
					// branch shows a generic failure toast; the dialog has already been dismissed
					// by then.
					JSONObject jsonObj = new JSONObject((String) msg.obj);
					int code = jsonObj.getInt("code");
					ToastUtil.showToast(jsonObj.getString("result"), context);
					// A non-zero code leaves the screen open with the input still in place, so the
					// user can correct it and submit again.
					if (code == 0) {
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showToast(getString(R.string.getpsd_request_failedbyservice), context);
				}
				break;
			}
		}
	}

}
