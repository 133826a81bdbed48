/*
 * Registration screen with two modes, phone and mail, switched by the two tabs and held in the
 * static REGISTER_TYPE. In phone mode, a valid number enables the send-code button.
 * GetAuchCodeThread requests an SMS code, and on success UncountThread runs a 60-second countdown
 * on that button. The confirm button then sends the number and code through CheckAuchCodeThread.
 * In mail mode, the address is typed into the code field and checked by CheckMailThread. Each
 * worker thread posts its raw response to MyHandler, tagged by msg.what. MyHandler parses the JSON
 * on the main thread and, on code 0, opens SetPwdbyPhoneActivity with the phone or mail and
 * "fromwhere"="reg".
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.NetworkUtil;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener, TextWatcher {

	private Context context;
	private RelativeLayout rlBack;

	private EditText etPhoneMail;
	private EditText etAuchCode;
	private Button btnAuchCode;
	private Button btnSure;
	private TextView tvText1;
	private TextView tvText2;
	private ImageView ivPhoneMail;
	private RelativeLayout rlAuchCode;
	private TextView tvGetPwd;

	private LinearLayout llRegister;
	private TextView tvPhoneReg;
	private TextView tvMailReg;

	/**
	 * Current mode, read by onClick and onTextChanged; it is static, so it is shared by all
	 * instances, and initData resets it to phone on every create.
	 */
	private static int REGISTER_TYPE = 1;
	/**
	 * These constants also serve as message "what" codes: REGISTER_BY_MAIL (2) tags mail-check
	 * results, and 3–5 tag code-send, countdown and code-check messages.
	 */
	private static final int REGISTER_BY_PHONE = 1;
	private static final int REGISTER_BY_MAIL = 2;
	private static final int SEND_AUCH_CODE = 3;
	private static final int TIMER = 4;
	private static final int CHECK_AUCH_CODE = 5;
	private MyHandler myHandler;

	/**
	 * Loading dialog shown while an SMS code is being requested; the SEND_AUCH_CODE branch of the
	 * handler dismisses it.
	 */
	private Dialog dialog;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getpsd);
		this.context = this;
		findView();
		initData();
		// init must run before any click, since the send-code branch calls dialog.show().
		init();
	}

	private void findView() {
		View rlLoginTop = findViewById(R.id.rlLoginTop);
		tvGetPwd = (TextView) rlLoginTop.findViewById(R.id.tvGetPwd);

		etPhoneMail = (EditText) findViewById(R.id.etPhoneMail);
		etAuchCode = (EditText) findViewById(R.id.etAuchCode);
		btnAuchCode = (Button) findViewById(R.id.btnAuthCode);
		btnSure = (Button) findViewById(R.id.btnReset);

		tvText1 = (TextView) findViewById(R.id.tvText1);
		tvText2 = (TextView) findViewById(R.id.tvText2);
		ivPhoneMail = (ImageView) findViewById(R.id.tvPhoneMail);
		rlAuchCode = (RelativeLayout) findViewById(R.id.rlAuchCode);

		tvGetPwd = (TextView) findViewById(R.id.tvGetPwd);

		llRegister = (LinearLayout) findViewById(R.id.llLogin);
		tvPhoneReg = (TextView) llRegister.findViewById(R.id.tvPhoneLogin);
		tvMailReg = (TextView) llRegister.findViewById(R.id.tvMailLogin);

		rlBack = (RelativeLayout) rlLoginTop.findViewById(R.id.rlBack);
	}

	private void initData() {
		REGISTER_TYPE = REGISTER_BY_PHONE;
		myHandler = new MyHandler();
		rlBack.setOnClickListener(this);
		btnAuchCode.setOnClickListener(this);
		btnSure.setOnClickListener(this);
		// Both fields share this watcher, so a change in either one re-evaluates which buttons are
		// enabled.
		etPhoneMail.addTextChangedListener(this);
		etAuchCode.addTextChangedListener(this);

		llRegister.setVisibility(View.VISIBLE);
		tvPhoneReg.setText(R.string.reg_phone);
		tvMailReg.setText(R.string.reg_mail);

		tvPhoneReg.setOnClickListener(this);
		tvMailReg.setOnClickListener(this);

		tvText1.setText(R.string.reg_input_phone1);
		tvText2.setText(R.string.reg_input_phone2);

		btnSure.setText(R.string.reg_sure);
		// Confirm starts disabled; only onTextChanged enables it, once the input for the current
		// mode is valid.
		btnSure.setEnabled(false);
	}

	private void init() {
		dialog = DialogFactroy.getDialog(context, getResources().getString(R.string.dialog_msg));
		dialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onClick(View view) {
		boolean hasNetwork = NetworkUtil.checkNetworkInfo(context);
		String phoneNum = null;
		String mail = null;
		switch (view.getId()) {
		case R.id.rlBack:
			this.onBackPressed();
			break;
		case R.id.btnAuthCode://点击发送验证码
			if (hasNetwork) {
				// Starting the thread before show() is fine: the response is handled on the main
				// thread, which cannot run it until this click handler returns.
				new GetAuchCodeThread(etPhoneMail.getText().toString()).start();
				dialog.show();
			} else
				Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
			break;
		case R.id.btnReset:
			if (hasNetwork) {

				if (REGISTER_TYPE == REGISTER_BY_PHONE) {
					phoneNum = etPhoneMail.getText().toString();
					String authCode = etAuchCode.getText().toString();
					new CheckAuchCodeThread(phoneNum, authCode).start();
				} else {
					// Mail mode reuses etAuchCode as the address field (its hint switches to
					// reg_input_mail), so the address is read from there, not from etPhoneMail.
					mail = etAuchCode.getText().toString();
					new CheckMailThread(mail).start();
				}

			} else
				Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
			break;
		case R.id.tvPhoneLogin:
			REGISTER_TYPE = REGISTER_BY_PHONE;

			tvPhoneReg.setBackgroundResource(R.drawable.top_left_selected);
			tvMailReg.setBackgroundResource(0);
			tvPhoneReg.setTextColor(getResources().getColor(R.color.azure));
			tvMailReg.setTextColor(getResources().getColor(R.color.white));
			ivPhoneMail.setImageResource(R.drawable.phone);
			tvText1.setText(R.string.reg_input_phone1);
			tvText2.setText(R.string.reg_input_phone2);
			tvText2.setVisibility(View.VISIBLE);
			rlAuchCode.setVisibility(View.VISIBLE);
			etAuchCode.setHint(R.string.reg_input_auchcode);
			// REGISTER_TYPE is updated above, so the watcher fired by this setText applies the
			// phone filter and input type; the line after then disables confirm.
			etAuchCode.setText("");
			btnSure.setEnabled(false);
			break;
		case R.id.tvMailLogin:
			REGISTER_TYPE = REGISTER_BY_MAIL;

			tvPhoneReg.setBackgroundResource(0);
			tvMailReg.setBackgroundResource(R.drawable.top_right_selected);
			tvPhoneReg.setTextColor(getResources().getColor(R.color.white));
			tvMailReg.setTextColor(getResources().getColor(R.color.azure));
			ivPhoneMail.setImageResource(R.drawable.mail);
			tvText1.setText(R.string.reg_input_mail);
			tvText2.setVisibility(View.INVISIBLE);
			rlAuchCode.setVisibility(View.GONE);
			etAuchCode.setHint(R.string.reg_input_mail);
			// Clearing the field here fires the watcher in mail mode, which switches the field to
			// a 30-character text input.
			etAuchCode.setText("");
			btnSure.setEnabled(false);
			break;
		}

	}

	private class GetAuchCodeThread extends Thread {

		String phone;

		public GetAuchCodeThread(String phone) {
			this.phone = phone;
		}

		@Override
		public void run() {
			super.run();
			String result = HttpConnector.sendAuchCodeMsg(phone,
					HttpConnector.SEND_CODE_MSG, HttpConnector.SEND_MSG_TYPE_REG);
			Message msg = new Message();
			msg.obj = result;
			msg.what = SEND_AUCH_CODE;
			myHandler.sendMessage(msg);
		}

	}

	private class CheckAuchCodeThread extends Thread {

		String phone;
		String auchCode;

		public CheckAuchCodeThread(String phone, String auchCode) {
			this.phone = phone;
			this.auchCode = auchCode;
		}

		@Override
		public void run() {
			super.run();
			String result = HttpConnector.checkoutCode(phone, auchCode,
					HttpConnector.RESET_PWD);
			Message msg = myHandler.obtainMessage();
			msg.what = CHECK_AUCH_CODE;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

	private class CheckMailThread extends Thread {

		String mail;

		public CheckMailThread(String mail) {
			this.mail = mail;
		}

		@Override
		public void run() {
			super.run();
			String result = HttpConnector.checkMail(mail,
					HttpConnector.CHECK_OUT_MAIL);
			Message msg = myHandler.obtainMessage();
			Bundle bundle = new Bundle();
			// The address travels with the message in a Bundle, so the handler uses the value that
			// was checked, not whatever the field holds later.
			bundle.putString("mail", mail);
			msg.setData(bundle);
			msg.what = REGISTER_BY_MAIL;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject jsonResult;
			int type = msg.what;
			switch (type) {
			case 1:
				String obj = (String) msg.obj;

				break;
			case REGISTER_BY_MAIL:
				String result = (String) msg.obj;
				try {
					// A response that cannot be parsed, or that lacks "code", ends in the catch
					// block, which shows the socket_time_out message.
					jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						ToastUtil.showToast(jsonResult.getString("result"), context);
						String mail = msg.getData().getString("mail");
						Intent intent = new Intent();
						intent.putExtra("mail", mail);
						intent.putExtra("fromwhere", "reg");
						intent.putExtra("type", "mail");
						intent.setClass(context, SetPwdbyPhoneActivity.class);
						startActivity(intent);
						finish();
					} else
						ToastUtil.showToast(jsonResult.getString("result"), context);
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showToast(getResources().getString(R.string.socket_time_out), context);
				}
				break;
			case SEND_AUCH_CODE:
				result = (String) msg.obj;
				// Dismissed before parsing, so the dialog closes whether the request succeeded,
				// failed or returned unreadable data.
				dialog.dismiss();
				try {
					jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						// The button is disabled at once; each countdown message then keeps it
						// disabled until the count reaches 0.
						new UncountThread().start();
						btnAuchCode.setEnabled(false);
						ToastUtil.showToast(jsonResult.getString("result"), context);
					} else
						ToastUtil.showToast(jsonResult.getString("result"), context);
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showToast(getResources().getString(R.string.socket_time_out), context);
				}
				break;
			case TIMER:
				int waitSec = msg.arg1;
				// Example: ticks arrive as 60, 59, …, 1, each shown as the button text; the tick
				// with 0 restores the original label and re-enables the button.
				if (waitSec <= 0) {
					btnAuchCode.setText(R.string.getpsd_authcode);
					btnAuchCode.setEnabled(true);
				} else {
					btnAuchCode.setText(waitSec + "");
					btnAuchCode.setEnabled(false);
				}
				break;
			case CHECK_AUCH_CODE:
				result = (String) msg.obj;
				try {
					jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						// The phone number is read again from the field when the response arrives,
						// not taken from the thread that sent it.
						String phone = etPhoneMail.getText().toString();
						Intent intent = new Intent();
						intent.putExtra("phone", phone);
						intent.putExtra("fromwhere", "reg");
						intent.putExtra("type", "phone");
						intent.setClass(context, SetPwdbyPhoneActivity.class);
						startActivity(intent);
						finish();
					} else
						ToastUtil.showToast(jsonResult.getString("result"), context);
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showToast(getResources().getString(R.string.socket_time_out), context);
				}
				break;
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (REGISTER_TYPE == REGISTER_BY_PHONE) {
			// In phone mode, the code field is limited to 4 characters with a numeric keyboard;
			// these settings are applied again on every text change.
			etAuchCode.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
			etAuchCode.setInputType(InputType.TYPE_CLASS_NUMBER);
			String phoneNum = etPhoneMail.getText().toString();
			// Accepts 11 digits that start with 13, 15, 17 or 18; for example, 13812345678 passes
			// and 14812345678 fails.
			if (phoneNum.matches("^(13|15|18|17)\\d{9}$"))
				btnAuchCode.setEnabled(true);
			else
				btnAuchCode.setEnabled(false);
			// Confirm needs both a non-empty code and a valid phone number; clearing either one
			// disables it again.
			if (etAuchCode.getText().toString().length() == 0 || phoneNum.matches("^(13|15|18|17)\\d{9}$") == false)
				btnSure.setEnabled(false);
			else
				btnSure.setEnabled(true);
		} else if (REGISTER_TYPE == REGISTER_BY_MAIL) {
			etAuchCode.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
			etAuchCode.setInputType(InputType.TYPE_CLASS_TEXT);
			String mail = etAuchCode.getText().toString();
			if (mail.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$"))
				btnSure.setEnabled(true);
			else
				btnSure.setEnabled(false);
		}

	}

	/**
	 * 验证码重发倒计时，每秒通知一次剩余秒数
	 */
	private class UncountThread extends Thread {
		/**
		 * Seconds left before another code can be requested; it is decremented after each
		 * one-second sleep.
		 */
		private int waitSec = 60;
		boolean alive = true;

		@Override
		public void run() {
			// Sends 61 ticks, from 60 down to 0; after the 0 tick, waitSec drops to -1 and the
			// break ends the loop.
			while (alive) {
				Message msg = myHandler.obtainMessage();
				msg.what = TIMER;
				msg.arg1 = waitSec;
				myHandler.sendMessage(msg);
				try {
					// An interrupt is swallowed, so the countdown just moves on to the next tick
					// early.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				waitSec--;
				if (waitSec < 0)
					break;
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {}

}
