/*
 * Lets the user type a new password twice and sends it either to register an account or to reset a
 * password, depending on the launching intent. A text watcher keeps the confirm button enabled
 * only while both fields are valid and match. A click re-checks the fields, checks the network and
 * starts a worker thread. The thread picks the request from the intent extras and posts the raw
 * reply to a handler on the UI thread. For a registration, a successful reply stores the returned
 * user and moves on to the profile screen; for a reset, it clears the stored user and closes the
 * screen.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.NetworkUtil;
import com.elrira.xiaoer.until.PreferencesUtil;
import com.elrira.xiaoer.until.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPwdbyPhoneActivity extends Activity implements View.OnClickListener,
		TextWatcher {
	private Button btnSure;
	private EditText etPwd;
	private EditText etPwdMore;
	private RelativeLayout rlTop;
	private TextView tvTitle;
	/**
	 * Launching intent, kept so the worker thread can read its "type", "phone" and "mail" extras.
	 */
	private Intent data;
	private Context context;
	/**
	 * Either "reg" or "getpwd" decides both which request the worker sends and how a success reply
	 * is handled.
	 */
	private String fromwhere;
	private MyHandler myHandler;
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setpwd);
		context = this;
		data = getIntent();
		fromwhere = data.getStringExtra("fromwhere");
		myHandler = new MyHandler();
		findView();
		initData();
	}

	private void findView() {
		etPwd = (EditText) findViewById(R.id.etPwd);
		etPwdMore = (EditText) findViewById(R.id.etPwdmore);
		btnSure = (Button) findViewById(R.id.btnSure);
		rlTop = (RelativeLayout) findViewById(R.id.rlLoginTop);
		tvTitle = (TextView) rlTop.findViewById(R.id.tvGetPwd);
	}

	private void initData() {
		etPwd.addTextChangedListener(this);// 输入框监听器
		etPwdMore.addTextChangedListener(this);// 输入框监听器
		btnSure.setOnClickListener(this);
		// Starts disabled; onTextChanged enables it once both fields hold a valid, matching
		// password.
		btnSure.setEnabled(false);
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText(R.string.setpwd_setpwd);
	}

	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(result);
				int code = jsonObj.getInt("code");
				if (code == 0) {
					// A registration success returns the new user as JSON in "object", which is
					// kept in memory and in preferences before moving on to the profile screen.
					if(fromwhere.equals("reg")){
						String userStr = jsonObj.getString("object");
						User user = new Gson().fromJson(userStr, User.class);
						AppXiaoer.setUser(user);
						PreferencesUtil.setUser(context, userStr);
						Intent intent = new Intent();
						intent.setClass(context, CompleteDataActivity.class);
						startActivity(intent);
						finish();
					}else{
						// Any other source treats success as a password reset and clears the
						// stored user both in memory and in preferences.
						AppXiaoer.setUser(null);
						PreferencesUtil.setUser(context,null);
						ToastUtil.showToast("修改成功", context);
						finish();
					}
				} else {
					// Every non-zero code shows the server's "result" text.
					ToastUtil.showToast(jsonObj.getString("result"), context);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String pwd = etPwd.getText().toString();
		String pwdMore = etPwdMore.getText().toString();
		// Both fields must be 6 to 30 characters long and identical. For example, "abcdef" in both
		// enables the button, while "abcde" (5 characters), or "abcdef" against "abcdeg", disables
		// it.
		if (pwd.length() < 6 || pwd.length() > 30 || pwdMore.length() < 6
				|| pwdMore.length() > 30) {
			btnSure.setEnabled(false);
		} else {
			if (etPwd.getText().toString().equals(etPwdMore.getText().toString())) {
				btnSure.setEnabled(true);
			}else{
				btnSure.setEnabled(false);
			}
		}

	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onClick(View v) {
		String pwd = etPwd.getText().toString();
		String pwdMore = etPwdMore.getText().toString();
		switch (v.getId()) {
		case R.id.btnSure:
			// Repeats the checks from onTextChanged so each failure gets its own toast: invalid
			// length first, then mismatch.
			if (pwd.length() < 6 || pwd.length() > 30 || pwdMore.length() < 6
					|| pwdMore.length() > 30) {// 判断密码

				ToastUtil.showToast(getResources().getString(R.string.setpwd_input_valid), context);// 提示输入信息不合法
			} else if (etPwd.getText().toString().equals(etPwdMore.getText().toString())) {
				// No thread is started while offline; the user only sees the no-network toast.
				boolean hasNetwork = NetworkUtil.checkNetworkInfo(context);
				if (hasNetwork) {
					new SetPwdThread().start();
				} else {
					ToastUtil.showToast(getResources().getString(R.string.no_network), context);
				}
			} else {
				ToastUtil.showToast(getResources().getString(R.string.setpwd_not_same), context);//提示两次不相同
			}
			break;

		default:
			break;
		}
	}

	private class SetPwdThread extends Thread {
		@Override
		public void run() {
			super.run();
			// Picks the endpoint from the intent: "reg" with type "phone" or "mail" registers, and
			// "getpwd" resets the password for the given phone. Any other combination sends no
			// message, so the handler never runs.
			if (fromwhere.equals("reg")) {
				String type = data.getStringExtra("type");
				if (type.equals("phone")) {
					phone = data.getStringExtra("phone");
					// Only etPwd is sent, because onClick has already confirmed that it equals
					// etPwdMore.
					String result = HttpConnector.registerByPhone(phone, etPwd
							.getText().toString(),
							HttpConnector.REGISTER_BY_PHONE);
					Message msg = myHandler.obtainMessage();
					msg.obj = result;
					myHandler.sendMessage(msg);
					
				} else if (type.equals("mail")) {
					String pwd = etPwd.getText().toString();
					String mail = data.getStringExtra("mail");
					String result = HttpConnector.registerByMail(mail, etPwd
							.getText().toString(),
							HttpConnector.REGISTER_BY_MAIL);
					Message msg = myHandler.obtainMessage();
					msg.obj = result;
					myHandler.sendMessage(msg);
				}
			} else if (fromwhere.equals("getpwd")) {
				phone = data.getStringExtra("phone");
				String result = HttpConnector.setPwd(phone, etPwd
						.getText().toString(), 
						HttpConnector.RESET_NEW_PWD);
				Message msg = myHandler.obtainMessage();
				msg.obj = result;
				myHandler.sendMessage(msg);
			}
		}
	}
}
