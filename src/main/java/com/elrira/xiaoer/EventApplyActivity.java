/*
 * Runs an event sign-up form. It shows the title of the event passed in the launching Intent,
 * fills the phone and region from the stored user, and lets the user pick a parent role and a
 * child age range from bottom popups. Tapping the region row fetches the province list on a worker
 * thread and opens ProvinceActivity for a result. Submitting checks the form, then posts it on
 * another worker thread. Both threads pass their raw reply strings to MyHandler, which updates the
 * UI on the main thread.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.entity.Area;
import com.elrira.xiaoer.entity.Event;
import com.elrira.xiaoer.entity.Region;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.NetworkUtil;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;
import com.elrira.xiaoer.view.SelectInformationPopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动报名
 *
 */
public class EventApplyActivity extends Activity implements View.OnClickListener {
	/**
	 * Holds the activity itself, so the worker threads can load the user and the handler can show
	 * toasts.
	 */
	private Context context;
	/**
	 * Created once in initView, shown before each network thread starts, and dismissed when the
	 * handler gets the reply.
	 */
	private Dialog loadingDialog;
	private TextView tvEventTitle, tvEventStatus, tvEventBabyDate, tvEventRegion, tvTitle;
	private RelativeLayout rlEventStatus, rlEventBabyDate, rlEventRegion, rlEventApplyTop,
			rlEventPhone, rlBack;
	private EditText edtEventPhone, edtEventAddress, edtEventRemark, edtEventNickname;
	private Button btnApply;
	private LinearLayout llEventApply;
	/**
	 * Each popup is built on its first tap and reused after that.
	 */
	private SelectInformationPopupWindow statusWindow, babyDateWindow;

	/**
	 * GET_ALL_PROVINVE and EVENT_APPLY tag handler messages; REQUEST_REGION tags the province
	 * picker result. The values are distinct, so MyHandler and onActivityResult can tell the
	 * replies apart.
	 */
	private final static int GET_ALL_PROVINVE = 1;
	private final static int EVENT_APPLY = 2;
	private final int REQUEST_REGION = 3;
	/**
	 * Starts as the user's stored area code, is replaced by the picker result, and is sent with
	 * the application; it stays null if the user has no area and picks none.
	 */
	private String regionCode;
	private MyHandler myHandler;
	/**
	 * Read from the "event" extra; initView and EventApplyThread use it without a null check, so
	 * the caller must supply it.
	 */
	private Event event;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_apply);
		event = (Event) getIntent().getSerializableExtra("event");
		context = this;
		// Built in onCreate on the main thread, so messages from the worker threads are handled
		// there.
		myHandler = new MyHandler();
		findView();
		initView();
	}

	private void findView() {
		tvEventTitle = (TextView) findViewById(R.id.tvEventTitle);
		tvEventStatus = (TextView) findViewById(R.id.tvEventStatus);
		tvEventBabyDate = (TextView) findViewById(R.id.tvEventBabyDate);
		tvEventRegion = (TextView) findViewById(R.id.tvEventRegion);
		rlEventStatus = (RelativeLayout) findViewById(R.id.rlEventStatus);
		rlEventBabyDate = (RelativeLayout) findViewById(R.id.rlEventBabyDate);
		rlEventPhone = (RelativeLayout) findViewById(R.id.rlEventPhone);
		rlEventRegion = (RelativeLayout) findViewById(R.id.rlEventRegion);
		rlEventApplyTop = (RelativeLayout) findViewById(R.id.rlEventApplyTop);
		// The page title, submit button and back row are looked up inside the shared top bar,
		// which reuses the ids tvGetPwd and btnRegister; onClick treats R.id.btnRegister as
		// submit.
		tvTitle = (TextView) rlEventApplyTop.findViewById(R.id.tvGetPwd);
		btnApply = (Button) rlEventApplyTop.findViewById(R.id.btnRegister);
		rlBack = (RelativeLayout) rlEventApplyTop.findViewById(R.id.rlBack);
		llEventApply = (LinearLayout) findViewById(R.id.llEventApply);
		edtEventPhone = (EditText) findViewById(R.id.edtEventPhone);
		edtEventAddress = (EditText) findViewById(R.id.edtEventAddress);
		edtEventRemark = (EditText) findViewById(R.id.edtEventRemark);
		edtEventNickname = (EditText) findViewById(R.id.edtEventNickname);

	}

	private void initView() {
		if(loadingDialog == null){
			loadingDialog = DialogFactroy.getDialog(context);
		}
		tvEventTitle.setText(event.getTitle());
		rlBack.setOnClickListener(this);
		rlEventStatus.setOnClickListener(this);
		rlEventBabyDate.setOnClickListener(this);
		rlEventPhone.setOnClickListener(this);
		rlEventRegion.setOnClickListener(this);
		btnApply.setOnClickListener(this);

		tvTitle.setText("在线报名");
		tvTitle.setVisibility(View.VISIBLE);
		btnApply.setVisibility(View.VISIBLE);
		btnApply.setText("提交");

		//填充手机和地区数据
		User user = AppXiaoer.getUser(context);
		// When the user has no area, the region label stays empty and regionCode stays null until
		// a region is picked.
		Area area = user.getArea();
		if (area != null) {
			tvEventRegion.setText(area.getName());
			regionCode = area.getCode();
		}
		edtEventPhone.setText(user.getPhone());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlBack:
			onBackPressed();
			break;
		case R.id.rlEventStatus:
			if (statusWindow == null){
				// The status popup gets a heading and two options; OnStatusLinstener turns the
				// tapped option back into a label.
				statusWindow = new SelectInformationPopupWindow(this, new OnStatusLinstener(),
						this.getString(R.string.data_status), getString(R.string.data_mother1),
						getString(R.string.data_father1));
			}
			statusWindow.showAtLocation(llEventApply, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.rlEventBabyDate:
			if (babyDateWindow == null){
				babyDateWindow = new SelectInformationPopupWindow(this, new OnChildDateLinstener());
			}
			babyDateWindow.showAtLocation(llEventApply, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.rlEventRegion:
			// Without a network the user gets a toast and no thread starts, so the dialog is never
			// shown.
			boolean hasNetwork = NetworkUtil.checkNetworkInfo(context);
			if (hasNetwork) {
				if(!loadingDialog.isShowing()){
					loadingDialog.show();
				}
				GetAllProvinceThread getAllProvince = new GetAllProvinceThread();
				getAllProvince.start();
			} else {
				ToastUtil.showToast(getString(R.string.no_network), context);
			}
			break;
		case R.id.btnRegister:
			checkApply();
			break;
		}
	}

	/**
	 * Reads the form and turns the shown labels into request codes, for example "爸爸" becomes "m"
	 * and "4-6月" becomes "2". An unmatched status leaves title null, and an unmatched stage is
	 * sent as its shown text.
	 */
	private void checkApply() {
		String phone = edtEventPhone.getText().toString();
		String nickname = edtEventNickname.getText().toString();
		String address = edtEventAddress.getText().toString();
		String status = tvEventStatus.getText().toString();
		String stage = tvEventBabyDate.getText().toString();
		String title = null;
		if(status.equals("妈妈")){
			title = "f";
		}else if (status.equals("爸爸")){
			title = "m";
		}else if (status.equals("其他")){
			title = "o";
		}
		if(stage.equals("0-3月")){
			stage = "1";
		}else if(stage.equals("4-6月")){
			stage = "2";
		}else if(stage.equals("7-12月")){
			stage = "3";
		}else if(stage.equals("1-2岁")){
			stage = "4";
		}else if(stage.equals("2-3岁")){
			stage = "5";
		}
		boolean hasNetwork = NetworkUtil.checkNetworkInfo(context);
		// The phone must be 11 digits that start with 13, 15, 17 or 18; "13812345678" passes,
		// while "12812345678" or a 10-digit number fails. The nickname and address must not be
		// empty, and the remark may be.
		if (phone.matches("^(13|15|18|17)\\d{9}$") && nickname.length() != 0  && address.length() != 0) {
			if(hasNetwork){
				if(!loadingDialog.isShowing()){
					loadingDialog.show();
				}
				EventApplyThread eventApplyThread = new EventApplyThread(nickname,title,stage,phone,address,edtEventRemark.getText().toString());
				eventApplyThread.start();
			}else{
				ToastUtil.showToast(getString(R.string.no_network), context);
			}
		} else {
			ToastUtil.showToast(getString(R.string.data_input_error), context);
		}
	}

	/**
	 * Keeps the form values read at submit time, so edits made while the request runs don't change
	 * what is sent.
	 */
	private class EventApplyThread extends Thread {
		String nickname;
		String title;
		String stage;
		String phone;
		String address;
		String remark;
		public EventApplyThread(String nickname, String title, String stage,
				String phone, String address, String remark) {
			this.nickname = nickname;
			this.title = title;
			this.stage = stage;
			this.phone = phone;
			this.address = address;
			this.remark = remark;
		}
		public void run() {
			super.run();
			User user = AppXiaoer.getUser(context);
			// This runs off the main thread and passes the current user's id, the event id and the
			// form as text. The result string goes back through myHandler, tagged EVENT_APPLY.
			String result = HttpConnector.eventApply(user.getId(), event.getId()+"", nickname, title, stage,
					phone, address, remark, regionCode, HttpConnector.EVENT_APPLY);
			Message msg = myHandler.obtainMessage();
			msg.what = EVENT_APPLY;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

	/**
	 * Closes the status popup, then sets the label by option id: tvAnswer1 gives the mother string
	 * and tvAnswer2 the father string; any other id only closes the popup.
	 */
	private class OnStatusLinstener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (statusWindow.isShowing()) {
				statusWindow.dismiss();
			}
			switch (v.getId()) {
			case R.id.tvAnswer1:
				tvEventStatus.setText(R.string.data_mother1);
				break;
			case R.id.tvAnswer2:
				tvEventStatus.setText(R.string.data_father1);
				break;
			}
		}

	}

	/**
	 * Copies the tapped option's text into the stage label, so it must match one of the labels
	 * checkApply maps to send a numeric stage. The tapped view is cast to TextView.
	 */
	private class OnChildDateLinstener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (babyDateWindow.isShowing()) {
				babyDateWindow.dismiss();
			}
			tvEventBabyDate.setText(((TextView) v).getText());
		}

	}

	/**
	 * Fetches the province list off the main thread and posts the raw reply to myHandler, tagged
	 * GET_ALL_PROVINVE.
	 */
	private class GetAllProvinceThread extends Thread {
		public void run() {
			super.run();
			String result = HttpConnector.getAllProvince(HttpConnector.GET_ALL_PROVINCE);
			Message msg = myHandler.obtainMessage();
			msg.what = GET_ALL_PROVINVE;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Parses the reply, then passes the provinces to ProvinceActivity; the picked region
			// comes back in onActivityResult under REQUEST_REGION.
			case GET_ALL_PROVINVE:
				String result = (String) msg.obj;
				try {
					// The province list is read from the "object" field of the reply. The cast below
					// assumes Gson builds an ArrayList for a List target.
					JSONObject jsonObj = new JSONObject(result);
					String objStr = jsonObj.getString("object");
					List<Region> provinces = new Gson().fromJson(objStr,
							new TypeToken<List<Region>>() {
							}.getType());
					Intent intent = new Intent();
					intent.setClass(context, ProvinceActivity.class);
					intent.putParcelableArrayListExtra("regions",
							(ArrayList<Region>) provinces);
					// The loading dialog is closed after the picker starts. A JSONException also
					// closes it, and a failure toast follows.
					startActivityForResult(intent, REQUEST_REGION);
					if(loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}
					ToastUtil.showToast(getString(R.string.getpsd_request_failedbyservice), context);
				}
				break;
			// The dialog is closed before parsing, so a malformed reply still clears it. On
			// success the server's "result" text is shown and the activity finishes. On
			// JSONException only the stack trace is printed and the form stays open.
			case EVENT_APPLY:
				String applyResult = (String) msg.obj;
				try {
					if(loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}
					JSONObject jsonObj = new JSONObject(applyResult);
					// The value of "code" is not used. If the key is missing, a JSONException is
					// thrown and both the toast and finish are skipped.
					jsonObj.getInt("code");
					String message = jsonObj.getString("result");
					ToastUtil.showToast(message, context);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The switch runs when the result is OK or when data is present, and the inner null check
		// guards the extras. The three parts are joined by spaces, so the extras "P", "C" and "A"
		// show as "P C A", while regionCode takes the separate "code" extra.
		if (resultCode == RESULT_OK || data != null) {
			switch (requestCode) {
			case REQUEST_REGION:
				if (data != null) {
					regionCode = data.getStringExtra("code");
					String province = data.getStringExtra("province");
					String city = data.getStringExtra("city");
					String area = data.getStringExtra("area");
					tvEventRegion.setText(province + " " + city + " " + area);
				}
				break;
			}
		}
	}

}
