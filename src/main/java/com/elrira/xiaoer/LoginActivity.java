package com.elrira.xiaoer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.elrira.xiaoer.view.DialogFactroy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面：账号为手机号或邮箱，加密码。
 * 调用方传入int型"fromWhere"（评测页为0，详情页为1）；登录成功后返回int型"resultCode"，未传时返回RESULT_OK。
 * 引导页打开时不传"fromWhere"，且引导页已关闭，所以登录后进入主界面。
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	private Context context;
	private RelativeLayout rlBack;
	private TextView tvTitle;
	private Button btnRegister;
	private EditText etAccount;
	private EditText etPwd;
	private Button btnLogin;
	private TextView tvGetPwdByPhone;
	private TextView tvGetPwdByMail;

	private static final int LOGIN = 1;
	/**
	 * Used when no "fromWhere" extra is given, which marks an opening from the guide page.
	 */
	private static final int FROM_GUIDE = -1;
	private int fromWhere;
	private MyHandler myHandler;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		context = this;
		fromWhere = getIntent().getIntExtra("fromWhere", FROM_GUIDE);
		findView();
		initData();
		init();
	}

	private void findView() {
		View rlLoginTop = findViewById(R.id.rlLoginTop);
		rlBack = (RelativeLayout) rlLoginTop.findViewById(R.id.rlBack);
		tvTitle = (TextView) rlLoginTop.findViewById(R.id.tvGetPwd);
		btnRegister = (Button) rlLoginTop.findViewById(R.id.btnRegister);

		etAccount = (EditText) findViewById(R.id.etAccount);
		etPwd = (EditText) findViewById(R.id.etPwd);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		tvGetPwdByPhone = (TextView) findViewById(R.id.tvGetPwdByPhone);
		tvGetPwdByMail = (TextView) findViewById(R.id.tvGetPwdByMail);
	}

	private void initData() {
		myHandler = new MyHandler();
		tvTitle.setText("登录");
		rlBack.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		tvGetPwdByPhone.setOnClickListener(this);
		tvGetPwdByMail.setOnClickListener(this);
	}

	private void init() {
		dialog = DialogFactroy.getDialog(context, getResources().getString(R.string.dialog_msg));
		// Touches outside the dialog do not close it; the login result does.
		dialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.rlBack:
			this.onBackPressed();
			break;
		case R.id.btnRegister:
			intent.setClass(context, RegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.tvGetPwdByPhone:
			intent.setClass(context, GetPsdActivity.class);
			intent.putExtra("get_pwd_type", GetPsdActivity.GET_PWD_BY_PHONE);
			startActivity(intent);
			break;
		case R.id.tvGetPwdByMail:
			intent.setClass(context, GetPsdActivity.class);
			intent.putExtra("get_pwd_type", GetPsdActivity.GET_PWD_BY_MAIL);
			startActivity(intent);
			break;
		case R.id.btnLogin:
			// The account is trimmed but the password is not, so spaces in the password count.
			String account = etAccount.getText().toString().trim();
			String pwd = etPwd.getText().toString();
			if (TextUtils.isEmpty(account)) {
				ToastUtil.showToast("请输入手机号或邮箱", context);
			} else if (!account.matches("^(13|15|18|17)\\d{9}$")
					&& !account.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
				ToastUtil.showToast("手机号或邮箱格式不正确", context);
			} else if (TextUtils.isEmpty(pwd)) {
				ToastUtil.showToast("请输入密码", context);
			} else if (NetworkUtil.checkNetworkInfo(context)) {
				// Starting the thread before show() is fine. The result is delivered through the
				// main-thread handler only after this click handler returns, so dismiss always
				// follows show.
				new LoginThread(account, pwd).start();
				dialog.show();
			} else {
				ToastUtil.showToast(getString(R.string.no_network), context);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the login request off the main thread and posts the raw response to myHandler.
	 */
	private class LoginThread extends Thread {

		String account;
		String pwd;

		public LoginThread(String account, String pwd) {
			this.account = account;
			this.pwd = pwd;
		}

		@Override
		public void run() {
			super.run();
			String result = HttpConnector.login(account, pwd, HttpConnector.USER_LOGIN);
			Message msg = myHandler.obtainMessage();
			msg.what = LOGIN;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOGIN:
				dialog.dismiss();
				String result = (String) msg.obj;
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						// The raw "object" JSON is stored as-is, so AppXiaoer.getUser later
						// rebuilds the same User from preferences.
						String userStr = jsonResult.getString("object");
						User user = new Gson().fromJson(userStr, User.class);
						// Both the in-memory user and preferences are set before the screen
						// closes, so screens resumed after this see the login.
						AppXiaoer.setUser(user);
						PreferencesUtil.setUser(context, userStr);
						// MainActivity is started only when no "fromWhere" was passed, because the
						// guide page that opened this screen is already closed.
						if (fromWhere == FROM_GUIDE) {
							Intent intent = new Intent();
							intent.setClass(context, MainActivity.class);
							intent.putExtra("fromWhere", MainActivity.FROM_DEFAULT);
							startActivity(intent);
						}
						// The caller's "resultCode" extra is echoed back as the result code;
						// RESULT_OK is used when it is absent.
						setResult(getIntent().getIntExtra("resultCode", RESULT_OK));
						finish();
					} else {
						// A nonzero code keeps this screen open and shows the server's message.
						ToastUtil.showToast(jsonResult.getString("result"), context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A response that is not JSON gives a generic failure toast; no user is
					// stored.
					ToastUtil.showToast(getString(R.string.getpsd_request_failedbyservice), context);
				}
				break;
			default:
				break;
			}
		}
	}
}
