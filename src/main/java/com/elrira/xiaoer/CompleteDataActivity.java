/*
 * Profile-completion screen: the signed-in user edits nickname, phone, region and address, picks a
 * status (pregnancy with due date and hospital, or has-baby with the baby's name, gender and
 * birthday), and sets avatars for both. initData fills the form from the cached User. Popups, a
 * date picker and ProvinceActivity write their choices back into the views. Each image goes from
 * the gallery or camera through a square crop into a JPEG, then to an upload thread. Every worker
 * thread makes one HttpConnector call and posts the raw JSON string to MyHandler under a message
 * code, and MyHandler applies it on the main thread. submitData validates the form and starts
 * SubmitDataThread; after a successful save, fromWhere decides whether to open MainActivity,
 * finish, or chain an event, card or ticket request.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.entity.Baby;
import com.elrira.xiaoer.entity.Card;
import com.elrira.xiaoer.entity.Event;
import com.elrira.xiaoer.entity.Region;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;
import com.elrira.xiaoer.until.FileManager;
import com.elrira.xiaoer.until.NetworkUtil;
import com.elrira.xiaoer.until.PreferencesUtil;
import com.elrira.xiaoer.until.RoundCorner;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;
import com.elrira.xiaoer.view.SelectInformationPopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also declares the TextWatcher callbacks, which are left empty. onClick receives every clickable
 * row that initData wires to this activity.
 */
public class CompleteDataActivity extends Activity implements OnClickListener,
		TextWatcher {
	private LinearLayout llCompleteData;
	private LinearLayout lDueDateDataLayout;
	private LinearLayout lBabyDataLayout;
	private RelativeLayout rlUserHeader;
	private ImageView ivUserHeader;
	private EditText etNickname;
	private RelativeLayout rlStatus;
	private TextView tvStatus;
	private TextView tvDueDate;
	private RelativeLayout rlDueDateData;
	private EditText etAntenatalHospital;
	private EditText etPhone;
	private RelativeLayout rlRegion;
	private TextView tvRegion;
	private EditText etAddress;
	private RelativeLayout rlBabyHeader;
	private ImageView ivBabyHeader;
	private EditText etBabyNickname;
	private RelativeLayout rlBabyGender;
	private TextView tvBabyGender;
	private RelativeLayout rlBabyBornDate;
	private TextView tvBabyBornDate;
	private Button btnSure;
	private SelectInformationPopupWindow selectPicDialog;
	private SelectInformationPopupWindow selectStatusDialog;
	private SelectInformationPopupWindow selectBabyPicDialog;
	private SelectInformationPopupWindow selectBabyStatusDialog;
	/**
	 * Points to this activity, so dialogs, toasts and intents built inside inner classes and
	 * worker threads use it as their Context.
	 */
	private Context context;
	/**
	 * Local JPEG that both setPicToView and setBabyPicToView overwrite with the latest crop, and
	 * that both upload threads send. It therefore holds whichever avatar was cropped last.
	 */
	private File filePic;
	/**
	 * Cropped user bitmap, kept until the upload reply arrives; it is then rounded and shown.
	 */
	private Bitmap bmUser;
	private final String USER_FOLDER = "User/";
	/**
	 * Request codes for startActivityForResult. They are a separate number space from the handler
	 * message codes below, which also start at zero.
	 */
	private final int REQUEST_ALBUMN = 0x00;
	private final int REQUEST_CAMERA = 0x01;
	private final int REQUEST_CUT_USER_PIC = 0x02;
	private final int REQUEST_REGION = 0x03;
	private final int REQUEST_BABY_ALBUMN = 0x04;
	private final int REQUEST_CUT_BABY_PIC = 0x05;
	private final int REQUEST_BABY_CAMERA = 0x06;

	/**
	 * Message.what values that tell MyHandler which background request a result string belongs to.
	 */
	private final int UPLOAD_USER_PIC = 0x00;
	private final int GET_ALL_PROVINVE = 0x01;
	private final int UPLOAD_BABY_PIC = 0x02;
	private final int SUBMIT_DATA = 0x03;
	private final int ROB_TICEKT = 0x04;
	private final int GET_CARD = 0x05;
	private final int EVENT_APPLY = 0x06;

	private AlertDialog alertDialog;
	private RelativeLayout rlTop;
	private TextView tvTitle;
	private Button btnSkip;
	private RelativeLayout rlBack;
	private MyHandler myHandler;
	/**
	 * Area code sent as the district on submit. It comes from the cached user's area or from
	 * ProvinceActivity's result, and stays null if neither supplies one.
	 */
	private String regionCode;
	private DatePickerDialog datePickerDialog;
	/**
	 * Fixed output files passed to the camera through EXTRA_OUTPUT. onActivityResult crops from
	 * these files rather than from the returned intent.
	 */
	private File fileBabyCameraPic;
	private File fileUserCameraPic;
	private BitmapUtil bitmapUtil;
	/**
	 * Server-side avatar name. It starts as the cached avatar, is replaced by the name an upload
	 * returns, and is sent with the profile.
	 */
	private String userPicName;
	private String babyPicName;
	/**
	 * Id of the first cached baby, or empty when the user has none; submitted unchanged as bb_id.
	 */
	private String babyId = "";
	/**
	 * Caller mode from the intent extra. -1 is the default, 2 leads to an event application, 3 to
	 * a card request and 4 to a ticket request. It sets the button label, the extra required
	 * fields and the step taken after saving.
	 */
	private int fromWhere = -1;
	private Bitmap bmBaby;
	private Dialog loadingDialog;
	private Dialog saveDialog;
	/**
	 * One date listener shared by both date rows; chooseDate points it at the target TextView
	 * before each show.
	 */
	private DateChangeListener mDCListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete);
		context = this;
		// Created on the main thread, so handleMessage runs there. This lets worker threads post
		// results that then touch views.
		myHandler = new MyHandler();
		bitmapUtil = BitmapUtil.getInstance(context);
		fromWhere = getIntent().getIntExtra("fromWhere", -1);
		findView();
		initData();
		// Must run after findView, which assigns both header ImageViews.
		getImageViewWidth();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void findView() {
		llCompleteData = (LinearLayout) findViewById(R.id.layout_completedata);
		lDueDateDataLayout = (LinearLayout) findViewById(R.id.duedatedataLayout);
		lBabyDataLayout = (LinearLayout) findViewById(R.id.babydataLayout);
		rlUserHeader = (RelativeLayout) findViewById(R.id.rlUserHeader);
		ivUserHeader = (ImageView) findViewById(R.id.ivUserHeader);
		etNickname = (EditText) findViewById(R.id.etNickname);
		rlStatus = (RelativeLayout) findViewById(R.id.rlStatus);
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		etAddress = (EditText) findViewById(R.id.etAddress);

		etPhone = (EditText) findViewById(R.id.etPhone);
		rlBabyHeader = (RelativeLayout) findViewById(R.id.rlBabyHeader);
		ivBabyHeader = (ImageView) findViewById(R.id.ivBabyHeader);
		etBabyNickname = (EditText) findViewById(R.id.etBabyNickname);
		rlBabyGender = (RelativeLayout) findViewById(R.id.rlBabyGender);
		tvBabyGender = (TextView) findViewById(R.id.tvbabyGender);
		rlBabyBornDate = (RelativeLayout) findViewById(R.id.rlBabyBornDate);
		tvBabyBornDate = (TextView) findViewById(R.id.tvBabyBornDate);

		// duedate
		tvDueDate = (TextView) findViewById(R.id.tvduedate);
		rlDueDateData = (RelativeLayout) findViewById(R.id.rlduedatedata);
		etAntenatalHospital = (EditText) findViewById(R.id.etantenatalhospital);

		btnSure = (Button) findViewById(R.id.btnSure);

		rlRegion = (RelativeLayout) findViewById(R.id.rlRegion);
		tvRegion = (TextView) findViewById(R.id.tvRegion);
		rlTop = (RelativeLayout) findViewById(R.id.rlLoginTop);
		// The title, skip button and back row belong to the top bar, so they are looked up inside
		// rlTop. The skip button keeps the id btnRegister, which onClick switches on.
		tvTitle = (TextView) rlTop.findViewById(R.id.tvGetPwd);
		btnSkip = (Button) rlTop.findViewById(R.id.btnRegister);
		rlBack = (RelativeLayout) rlTop.findViewById(R.id.rlBack);
	}

	private void initData() {
		User user = AppXiaoer.getUser(context);
		String nickName = user.getNickName();
		etNickname.setText(nickName);
		String hasBaby = user.getHasbaby();
		// 孕期的状态
		if (!TextUtils.isEmpty(hasBaby) && hasBaby.equals("n")) {
			tvStatus.setText(R.string.data_pregnancy);
			String duedate = user.getDueDate();
			if (TextUtils.isEmpty(duedate))
				duedate = "";
			else if (duedate.length() > 10) {
				duedate = duedate.substring(0, 10);
			}
			tvDueDate.setText(duedate);

			String ahos = user.getDueHospital();
			if (TextUtils.isEmpty(ahos))
				ahos = "";
			etAntenatalHospital.setText(ahos);

			lDueDateDataLayout.setVisibility(View.VISIBLE);
			lBabyDataLayout.setVisibility(View.GONE);
		} else if (!TextUtils.isEmpty(hasBaby) && hasBaby.equals("y")) {// 已有宝宝的状态
			tvStatus.setText(R.string.data_hasbaby);
			lDueDateDataLayout.setVisibility(View.GONE);
			lBabyDataLayout.setVisibility(View.VISIBLE);
		} else {
			tvStatus.setText("");
			lDueDateDataLayout.setVisibility(View.GONE);
			lBabyDataLayout.setVisibility(View.GONE);
		}
		// 请求用户头像
		String userAvatar = user.getAvatar();
		// Loads asynchronously. ImageHandler rounds the bitmap and sets it into the view when it
		// arrives.
		if (!TextUtils.isEmpty(userAvatar)) {
			bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG_MIDDLE
					+ user.getAvatar(),
					new ImageHandler(ivUserHeader), 0);
		}
		String phone = user.getPhone();
		etPhone.setText(phone);

		if (user.getArea() != null) {
			String userRegion = user.getArea().getName();
			tvRegion.setText(userRegion);
			regionCode = user.getArea().getCode();
		} else {
			tvRegion.setText("");
		}

		userPicName = user.getAvatar();
		String userAddress = user.getAddress();
		etAddress.setText(userAddress);
		// Only the first baby in the list is edited on this screen.
		if (user.getBabys() != null && user.getBabys().size() != 0) {
			Baby baby = user.getBabys().get(0);
			if (baby != null) {
				babyId = baby.getId();
				String babyNickName = baby.getName();
				etBabyNickname.setText(babyNickName);
				String babyGender = baby.getGender();

				babyPicName = baby.getIcon();
				// 先请求宝宝头像
				if (!TextUtils.isEmpty(baby.getIcon())) {
					bitmapUtil
							.loadBitmap(HttpConnector.GET_HEADER_IMG_MIDDLE
									+ baby.getIcon(), new ImageHandler(ivBabyHeader), 0);
				}
				// "m" shows the boy label, and any other value shows the girl label. submitData
				// maps these two literal labels back to "m" and "f".
				if (babyGender.equals("m")) {
					tvBabyGender.setText("男宝宝");
				} else {
					tvBabyGender.setText("女宝宝");
				}
				String babyDate = baby.getBorn();
				if (TextUtils.isEmpty(babyDate))
					babyDate = "";
				else if (babyDate.length() > 10) {
					babyDate = babyDate.substring(0, 10);
				}
				tvBabyBornDate.setText(babyDate);
			}
		}
		btnSkip.setVisibility(View.VISIBLE);
		tvTitle.setVisibility(View.VISIBLE);
		btnSkip.setText(R.string.data_skip);
		tvTitle.setText(R.string.data_complete);
		btnSkip.setOnClickListener(this);
		rlUserHeader.setOnClickListener(this);
		rlStatus.setOnClickListener(this);
		rlRegion.setOnClickListener(this);
		rlBabyHeader.setOnClickListener(this);
		rlBabyGender.setOnClickListener(this);
		rlBabyBornDate.setOnClickListener(this);
		btnSure.setOnClickListener(this);
		rlBack.setOnClickListener(this);
		rlDueDateData.setOnClickListener(this);
		// The file names are fixed per account, so each new crop or photo overwrites the previous
		// file.
		filePic = FileManager.getFile(context, USER_FOLDER,
				AppXiaoer.getUser(context).getAccount() + ".jpg");

		fileBabyCameraPic = FileManager.getFile(context, USER_FOLDER,
				AppXiaoer.getUser(context).getAccount() + "babycamera"
						+ ".jpg");
		fileUserCameraPic = FileManager.getFile(context, USER_FOLDER,
				AppXiaoer.getUser(context).getAccount() + "usercamera"
						+ ".jpg");
		// The button label reflects what a save will trigger for this caller mode.
		if (fromWhere == 2) {
			btnSure.setText(R.string.sureandapply);
		} else if (fromWhere == 3 || fromWhere == 4) {
			btnSure.setText(R.string.sureget);
		} else {
			btnSure.setText(R.string.save);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlUserHeader:
			picPic();
			break;
		case R.id.rlStatus:
			chooseStatus();
			break;
		case R.id.rlRegion:
			boolean hasNetwork = NetworkUtil.checkNetworkInfo(context);
			if (hasNetwork) {
				// The thread starts before the dialog is created. Its result is delivered through
				// the main-thread handler, which cannot run until this click returns, so
				// loadingDialog exists when GET_ALL_PROVINVE dismisses it. With no network,
				// nothing happens and no message is shown.
				new GetAllProvinceThread().start();
				if (loadingDialog == null) {
					loadingDialog = DialogFactroy.getDialog(context,
							getString(R.string.data_loading));
					loadingDialog.setCanceledOnTouchOutside(false);
				} else {
					loadingDialog.setTitle(getString(R.string.data_loading));
				}
				if (!loadingDialog.isShowing()) {
					loadingDialog.show();
				}

			}
			break;
		case R.id.rlduedatedata:
			chooseDate(tvDueDate);
			break;
		case R.id.rlBabyHeader:
			picBabyPic();
			break;
		case R.id.rlBabyGender:
			chooseBabyStatus();
			break;
		case R.id.rlBabyBornDate:
			chooseDate(tvBabyBornDate);
			break;
		case R.id.btnSure:
			submitData();
			break;
		case R.id.rlBack:
			onBackPressed();
			break;
		// Skip button: the confirmation dialog is built once and reused.
		case R.id.btnRegister:
			if (alertDialog == null) {
				alertDialog = DialogFactroy.getAlertDialog(context,
						getString(R.string.data_skip_content),
						new BtnChooseLisenter());
			}
			alertDialog.show();
			break;

		default:
			break;
		}
	}

	private class BtnChooseLisenter implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the default entry point goes on to MainActivity; for other callers the screen
			// just finishes.
			if (fromWhere == -1) {
				Intent intent = new Intent();
				intent.setClass(context, MainActivity.class);
				intent.putExtra("fromWhere", MainActivity.FROM_DATA);
				startActivity(intent);
			}
			finish();
		}

	}

	/**
	 * 提交数据
	 */
	private void submitData() {
		String nickname = etNickname.getText().toString();
		String hasbaby = tvStatus.getText().toString();
		String region = tvRegion.getText().toString();
		String address = etAddress.getText().toString();
		String phone = etPhone.getText().toString();

		// 孕期的数据
		String dueDate = tvDueDate.getText().toString();
		String AntenatalHos = etAntenatalHospital.getText().toString();

		// 宝宝的资料
		String babyNickname = etBabyNickname.getText().toString();
		String babyBornDate = tvBabyBornDate.getText().toString();
		String babyGender = tvBabyGender.getText().toString();
		// A nickname equal to the data_two2sixteen text counts as not entered. Any other nickname
		// shorter than two characters is rejected.
		if (nickname.length() >= 0
				&& !nickname.equals(getString(R.string.data_two2sixteen))) {
			if (nickname.length() < 2) {
				ToastUtil.showToast(getString(R.string.data_input_nickname_short), context);
			} else {
				// Modes 2 and 3 also require a status, a region and a phone. The phone must be 11
				// digits starting with 13, 15, 17 or 18: "13" followed by nine digits passes,
				// while ten digits, or a number starting with 12, fails.
				if (fromWhere == 2 || fromWhere == 3) {
					if (TextUtils.isEmpty(hasbaby)) {
						ToastUtil.showToast(getString(R.string.data_input_status), context);
						return;
					} else if (TextUtils.isEmpty(region)) {
						ToastUtil.showToast(getString(R.string.data_input_region), context);
						return;
					} else if (TextUtils.isEmpty(phone)) {
						ToastUtil.showToast(getString(R.string.data_input_phone), context);
						return;
					} else if (phone.length() != 0
							&& !phone.matches("^(13|15|18|17)\\d{9}$")) {
						ToastUtil.showToast(getString(R.string.data_phone_error), context);
						return;
					}
				}
				// The shown status label is converted to the server value. The pregnancy label
				// becomes "n" and needs a due date and a hospital. The has-baby label becomes "y"
				// and needs a baby name of at least two characters, a birth date and a gender.
				if (!TextUtils.isEmpty(hasbaby)
						&& hasbaby.equals(getResources().getString(
								R.string.data_pregnancy))) {
					hasbaby = "n";
					if (TextUtils.isEmpty(dueDate)) {
						ToastUtil.showToast(getString(R.string.data_input_duedate), context);
						return;
					}
					if (TextUtils.isEmpty(AntenatalHos)) {
						ToastUtil.showToast(getString(R.string.data_input_antenatalhos), context);
						return;
					}
				} else if (!TextUtils.isEmpty(hasbaby)
						&& hasbaby.equals(getResources().getString(
								R.string.data_hasbaby))) {
					hasbaby = "y";
					System.out.println(TextUtils.isEmpty(babyNickname));
					System.out.println(babyNickname.length() < 2);
					if (TextUtils.isEmpty(babyNickname)
							|| babyNickname.length() < 2) {
						ToastUtil.showToast(getString(R.string.data_input_babynickname), context);
						return;
					} else if (babyBornDate.length() == 0) {
						ToastUtil.showToast(getString(R.string.data_input_babyborndate), context);
						return;
					} else if (babyGender.length() == 0) {
						ToastUtil.showToast(getString(R.string.data_input_babygender), context);
						return;
					} else if (babyGender.equals("男宝宝")) {
						babyGender = "m";
					} else if (babyGender.equals("女宝宝")) {
						babyGender = "f";
					}
				}

				// The phone format is checked again for every mode, but an empty phone passes
				// here.
				if (phone.length() != 0
						&& !phone.matches("^(13|15|18|17)\\d{9}$")) {
					ToastUtil.showToast( getString(R.string.data_phone_error), context);
				} else {
					User user = AppXiaoer.getUser(context);
					if (NetworkUtil.checkNetworkInfo(context)) {
						// saveDialog is created here before the thread starts, so the SUBMIT_DATA
						// case can call isShowing on it.
						if (saveDialog == null) {
							saveDialog = DialogFactroy.getDialog(context);
						}
						if (!saveDialog.isShowing()) {
							saveDialog.show();
						}
						// All arguments are Strings passed by position, in the constructor's
						// order: desc comes right after the avatar name, and phone after address.
						// Baby and due-date values are sent whichever status is chosen.
						new SubmitDataThread(user.getId(), user.getName(),
								nickname, userPicName, user.getDesc(),
								regionCode, address, phone, babyId,
								babyNickname, babyGender,
								babyBornDate.trim(), babyPicName, hasbaby,
								dueDate, AntenatalHos).start();
					} else {
						ToastUtil.showToast(getString(R.string.no_network), context);
					}
				}
			}
		} else {
			ToastUtil.showToast(getString(R.string.data_input_nickname), context);
		}
	}

	/**
	 * Carries a copy of the form values into a background thread, then posts the raw response
	 * string to MyHandler as SUBMIT_DATA.
	 */
	private class SubmitDataThread extends Thread {

		String id, name, nickname, avatar, title, desc, district, address,
				bb_id, bb_name, bb_gender, bb_born, bb_icon, phone, hasbaby,
				dueDate, AntenatalHos;

		public SubmitDataThread(String id, String name, String nickname,
				String avatar, String desc, String district, String address,
				String phone, String bb_id, String bb_name, String bb_gender,
				String bb_born, String bb_icon, String hasbaby, String dueDate,
				String AntenatalHos) {
			this.id = id;
			this.name = name;
			this.nickname = nickname;
			this.avatar = avatar;
			this.desc = desc;
			this.district = district;
			this.address = address;
			this.bb_id = bb_id;
			this.bb_name = bb_name;
			this.bb_gender = bb_gender;
			this.bb_born = bb_born;
			this.bb_icon = bb_icon;
			this.phone = phone;
			this.hasbaby = hasbaby;
			this.dueDate = dueDate;
			this.AntenatalHos = AntenatalHos;

		}

		@Override
		public void run() {
			super.run();

			// This is a blocking network call, which is why it runs off the main thread. A result
			// that is not valid JSON reaches the handler's JSONException branch, which shows the
			// service-failure toast.
			String result = HttpConnector.completeData(id, name, nickname,
					avatar, title, desc, district, address, phone, bb_id,
					bb_name, bb_gender, bb_born, bb_icon, hasbaby, dueDate,
					AntenatalHos, HttpConnector.COMPLETE_DATA);
			Message msg = myHandler.obtainMessage();
			msg.what = SUBMIT_DATA;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

	/**
	 * Responses are JSON objects whose integer "code" is 0 on success. Most cases then read
	 * "object"; on other codes the "result" text is shown as a toast.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			switch (msg.what) {
			case UPLOAD_USER_PIC:
				// loadingDialog is not null here, because setPicToView creates it before starting
				// the upload thread.
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				try {
					JSONObject jsonObj = new JSONObject(result);
					int code = jsonObj.getInt("code");
					if (code == 0) {
						String objStr = jsonObj.getString("object");
						// The returned name replaces userPicName, so the next submit sends the new
						// avatar.
						userPicName = objStr;
						ToastUtil.showToast(getString(R.string.data_user_pic_success), context);
						// Uses corner value 30 on the freshly cropped bitmap, while ImageHandler
						// uses 60 for loaded avatars.
						Bitmap bitmap = RoundCorner.toRoundCorner(bmUser, 30);
						ivUserHeader.setImageBitmap(bitmap);
					} else {
						ToastUtil.showToast(jsonObj.getString("result"), context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showToast( getString(R.string.getpsd_request_failedbyservice), context);
				}
				break;
			case GET_ALL_PROVINVE: {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				try {
					JSONObject jsonObj = new JSONObject(result);
					int code = jsonObj.getInt("code");
					if (code == 0) {
						String objStr = jsonObj.getString("object");

						// The TypeToken keeps the List<Region> element type. The cast below relies
						// on Gson building an ArrayList for a List target.
						List<Region> provinces = new Gson().fromJson(objStr,
								new TypeToken<List<Region>>() {
								}.getType());
						Intent intent = new Intent();
						intent.setClass(context, ProvinceActivity.class);
						intent.putParcelableArrayListExtra("regions",
								(ArrayList<? extends Parcelable>) provinces);
						// ProvinceActivity returns code, province, city and area extras, which are
						// read under REQUEST_REGION in onActivityResult.
						startActivityForResult(intent, REQUEST_REGION);
					} else {
						ToastUtil.showToast(jsonObj.getString("result"), context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showToast( getString(R.string.getpsd_request_failedbyservice), context);
				}
			}
				break;
			case UPLOAD_BABY_PIC: {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				try {
					JSONObject jsonObj = new JSONObject(result);

					int code = jsonObj.getInt("code");
					if (code == 0) {
						String objStr = jsonObj.getString("object");
						// The returned name is kept in babyPicName and sent as bb_icon on the next
						// submit.
						babyPicName = objStr;
						ToastUtil.showToast(getString(R.string.data_user_pic_success), context);
						Bitmap bitmap = RoundCorner.toRoundCorner(bmBaby, 30);
						ivBabyHeader.setImageBitmap(bitmap);
					} else {
						ToastUtil.showToast(jsonObj.getString("result"), context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showToast(getString(R.string.getpsd_request_failedbyservice), context);
				}
			}
				break;
			case SUBMIT_DATA:
				if (loadingDialog == null) {
					loadingDialog = DialogFactroy.getDialog(context,
							getString(R.string.data_loading));
					loadingDialog.setCanceledOnTouchOutside(false);
				} else {
					loadingDialog.setTitle(getString(R.string.data_loading));
				}
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				if (saveDialog.isShowing()) {
					saveDialog.dismiss();
				}
				try {
					JSONObject jsonObj = new JSONObject(result);
					int code = jsonObj.getInt("code");
					if (code == 0) {
						String objStr = jsonObj.getString("object");

						// The user JSON is nested under object.user. It is parsed into the
						// in-memory user and also stored as raw text through PreferencesUtil.
						String userStr = new JSONObject(objStr)
								.getString("user");
						User user = new Gson().fromJson(userStr, User.class);
						AppXiaoer.setUser(user);
						PreferencesUtil.setUser(context, userStr);
						ToastUtil.showToast("资料修改成功", context);
						Intent intent = new Intent();

						// Next step by caller mode. The default opens MainActivity. Modes 2, 3 and
						// 4 start a follow-up request whose reply closes this screen. Any other
						// value finishes with RESULT_CANCELED.
						if (fromWhere == -1) {
							intent.setClass(context, MainActivity.class);
							intent.putExtra("fromWhere", MainActivity.FROM_DATA);
							startActivity(intent);
							finish();
						} else if (fromWhere == 2) {
							new EventApplyThread().start();
						} else if (fromWhere == 3) {
							new GetCardThread().start();
						} else if (fromWhere == 4) {
							new RobTicketThread().start();
						} else {
							intent.setClass(context, MainActivity.class);
							setResult(RESULT_CANCELED);
							finish();
						}

					} else {
						ToastUtil.showToast(jsonObj.getString("result"), context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showToast(getString(R.string.getpsd_request_failedbyservice), context);
				}
				break;
			// The server's message is shown whatever the code, and the screen then closes with
			// RESULT_CANCELED. A JSON error leaves the screen open.
			case ROB_TICEKT:
				try {
					JSONObject jsonObj = new JSONObject(result);
					jsonObj.getInt("code");
					String msgStr = jsonObj.getString("result");
					ToastUtil.showToast(msgStr, context);
					setResult(RESULT_CANCELED);
					finish();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				break;
			case GET_CARD:
				try {
					JSONObject jsonObj = new JSONObject(result);
					int code = jsonObj.getInt("code");
					if (code == 0) {
						// Here the receive id is a top-level field, whereas EVENT_APPLY reads it
						// from "object".
						int receiveid = jsonObj.getInt("receiveid");
						Intent intent = new Intent();
						intent.setClass(context, AddInfoSuccessActivity.class);
						intent.putExtra("receiveid", receiveid);
						intent.putExtra("fromWhere", fromWhere);
						startActivity(intent);
						finish();
					} else {
						ToastUtil.showToast(jsonObj.getString("result"), context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case EVENT_APPLY:
				try {
					JSONObject jsonObj = new JSONObject(result);
					int code = jsonObj.getInt("code");
					if (code == 0) {
						int receiveid = jsonObj.getInt("object");
						Intent intent = new Intent();
						intent.setClass(context, AddInfoSuccessActivity.class);
						intent.putExtra("receiveid", receiveid);
						intent.putExtra("fromWhere", fromWhere);
						startActivity(intent);
						// Only the event-apply path returns RESULT_OK to the caller.
						setResult(RESULT_OK);
						finish();
					} else {
						ToastUtil.showToast(jsonObj.getString("result"), context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 上传头像
	 */
	private class UpdataUserPicThread extends Thread {

		@Override
		public void run() {
			super.run();
			// Uploads the JPEG that setPicToView has just written into filePic. The reply's
			// "object" field is the stored name.
			String result = HttpConnector.uploadAvatar(
					AppXiaoer.getUserId(context),
					HttpConnector.DATA_USER_HEADER, filePic);
			Message msg = myHandler.obtainMessage();
			msg.what = UPLOAD_USER_PIC;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

	/**
	 * 上传头像
	 */
	private class UpdataBabyPicThread extends Thread {

		@Override
		public void run() {
			super.run();
			// Sends filePic, which setBabyPicToView has just overwritten with the baby crop.
			// Unlike the user upload, no user id is passed.
			String result = HttpConnector.uploadBabyAvatar(
					HttpConnector.DATA_BABY_HEADER, filePic);
			Message msg = myHandler.obtainMessage();
			msg.what = UPLOAD_BABY_PIC;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

	/**
	 * 头像选择对话框
	 */
	private void picPic() {
		// The popup is built on first use and then reused. PicPicListenser handles its two answer
		// rows: gallery and camera.
		if (selectPicDialog == null) {
			selectPicDialog = new SelectInformationPopupWindow(this,
					new PicPicListenser(), getResources().getString(
							R.string.data_uploadpic), getResources()
							.getString(R.string.data_phonepic), getResources()
							.getString(R.string.data_takephotos));
		}
		selectPicDialog.showAtLocation(llCompleteData, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * 孕期状态与已有宝宝的状态选择
	 */
	private void chooseStatus() {
		// The first answer maps to pregnancy and the second to has-baby; SelectStatusListenser
		// relies on this order.
		if (selectStatusDialog == null) {
			selectStatusDialog = new SelectInformationPopupWindow(this,
					new SelectStatusListenser(), getResources().getString(
							R.string.data_status), getResources().getString(
							R.string.data_pregnancy), getResources().getString(
							R.string.data_hasbaby));
		}
		selectStatusDialog.showAtLocation(llCompleteData, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * 宝宝的头像选择对话框
	 */
	private void picBabyPic() {
		if (selectBabyPicDialog == null) {
			selectBabyPicDialog = new SelectInformationPopupWindow(this,
					new PicBabyPicListenser(), getResources().getString(
							R.string.data_uploadpic), getResources()
							.getString(R.string.data_phonepic), getResources()
							.getString(R.string.data_takephotos));
		}
		selectBabyPicDialog.showAtLocation(llCompleteData, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * 宝宝的性别选择对话框
	 */
	private void chooseBabyStatus() {
		// The first answer sets the girl label and the second the boy label, matching the order
		// given here.
		if (selectBabyStatusDialog == null) {
			selectBabyStatusDialog = new SelectInformationPopupWindow(this,
					new SelectBabyStatusListenser(), getResources().getString(
							R.string.data_babysex), getResources().getString(
							R.string.data_girl), getResources().getString(
							R.string.data_boy));
		}
		selectBabyStatusDialog.showAtLocation(llCompleteData, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
				0, 0);
	}

	/**
	 * 日期选择对话框
	 * 
	 * @param tview
	 */
	private void chooseDate(TextView tview) {
		// The listener is retargeted on every call, so the same picker dialog can fill either the
		// due-date or the birth-date view.
		if (mDCListener == null) {
			mDCListener = new DateChangeListener();
		}
		mDCListener.setShowTv(tview);
		if (datePickerDialog == null) {
			datePickerDialog = DialogFactroy.getDatePockerDialog(context,
					mDCListener);
		}
		datePickerDialog.show();
	}

	private class DateChangeListener implements DatePickerDialog.OnDateSetListener {
		private TextView mTView;

		public void setShowTv(TextView tview) {
			mTView = tview;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month,
				int dayOfMonth) {

			// Today's date is read in GMT+8. Time.month is 0-based like the picker's month, so
			// both add one before comparing.
			Time time = new Time("GMT+8");
			time.setToNow();
			int currentYear = time.year;
			int currentMonth = time.month + 1;
			int currentDay = time.monthDay;
			String bornStr = "";
			// 预产期在今天之后，只有生日不能晚于今天
			if (currentYear > year || mTView == tvDueDate) {
				// Builds yyyy-MM-dd with zero padding: picker month 2 and day 5 give the "-03-05"
				// part.
				bornStr = year + "-";
				if (month + 1 < 10) {
					bornStr = bornStr + "0" + (month + 1) + "-";
				} else {
					bornStr = bornStr + (month + 1) + "-";
				}
				if (dayOfMonth < 10) {
					bornStr = bornStr + "0" + dayOfMonth;
				} else {
					bornStr = bornStr + dayOfMonth;
				}
				mTView.setText(bornStr);
			} else if (currentYear == year) {
				if (currentMonth == month + 1) {
					if (currentDay >= dayOfMonth) {
						bornStr = year + "-";
						if (month + 1 < 10) {
							bornStr = bornStr + "0" + (month + 1) + "-";
						} else {
							bornStr = bornStr + (month + 1) + "-";
						}
						if (dayOfMonth < 10) {
							bornStr = bornStr + "0" + dayOfMonth;
						} else {
							bornStr = bornStr + dayOfMonth;
						}
						mTView.setText(bornStr);
					} else {
						ToastUtil.showToast(getString(R.string.data_date_error), context);
					}
				} else if (currentMonth > month + 1) {
					bornStr = year + "-";
					if (month + 1 < 10) {
						bornStr = bornStr + "0" + (month + 1) + "-";
					} else {
						bornStr = bornStr + (month + 1) + "-";
					}
					if (dayOfMonth < 10) {
						bornStr = bornStr + "0" + dayOfMonth;
					} else {
						bornStr = bornStr + dayOfMonth;
					}
					mTView.setText(bornStr);
				} else
					ToastUtil.showToast(getString(R.string.data_date_error), context);
			} else {
				ToastUtil.showToast( getString(R.string.data_date_error), context);
			}
		}

	}

	/**
	 * 宝宝的头像对话框监听事件
	 */
	private class PicBabyPicListenser implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tvAnswer1:
				Intent getImage = new Intent(Intent.ACTION_PICK, null);
				getImage.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(getImage, REQUEST_BABY_ALBUMN);
				break;
			case R.id.tvAnswer2:
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(fileBabyCameraPic));
				startActivityForResult(intent, REQUEST_BABY_CAMERA);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 宝宝性别对话框监听
	 */
	private class SelectBabyStatusListenser implements OnClickListener {

		@Override
		public void onClick(View v) {
			// The popup is closed before the switch, so it also closes for any other view id.
			selectBabyStatusDialog.dismiss();
			switch (v.getId()) {
			case R.id.tvAnswer1:
				tvBabyGender.setText(R.string.data_girl);
				break;
			case R.id.tvAnswer2:
				tvBabyGender.setText(R.string.data_boy);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 用户头像的监听事件
	 */
	private class PicPicListenser implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tvAnswer1:
				Intent getImage = new Intent(Intent.ACTION_PICK, null);
				getImage.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(getImage, REQUEST_ALBUMN);
				break;
			case R.id.tvAnswer2:
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(fileUserCameraPic));
				startActivityForResult(intent, REQUEST_CAMERA);
				break;
			default:
				break;
			}

		}
	}

	private class SelectStatusListenser implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Switching status only toggles which section is visible. The hidden section keeps its
			// values, and submitData still sends them.
			selectStatusDialog.dismiss();
			switch (v.getId()) {
			case R.id.tvAnswer1:
				tvStatus.setText(R.string.data_pregnancy);
				lDueDateDataLayout.setVisibility(View.VISIBLE);
				lBabyDataLayout.setVisibility(View.GONE);
				break;
			case R.id.tvAnswer2:
				tvStatus.setText(R.string.data_hasbaby);
				lBabyDataLayout.setVisibility(View.VISIBLE);
				lDueDateDataLayout.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes any loading dialog left from a region lookup or upload when any result returns.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		// Returns only when the result is not OK and there is also no data. A non-OK result that
		// carries data still goes through the switch.
		if (resultCode != RESULT_OK)
			if (data == null)
				return;
		switch (requestCode) {
		case REQUEST_ALBUMN:// 相册
			startPhotoZoom(data.getData(), REQUEST_ALBUMN);
			selectPicDialog.dismiss();
			break;
		case REQUEST_CAMERA:// 照相
			// The camera wrote into fileUserCameraPic, so that file is cropped. REQUEST_ALBUMN is
			// passed so that startPhotoZoom routes the crop to REQUEST_CUT_USER_PIC.
			startPhotoZoom(Uri.fromFile(fileUserCameraPic), REQUEST_ALBUMN);
			break;
		case REQUEST_CUT_USER_PIC:
			if (null != data) {
				setPicToView(data);
			}
			break;
		case REQUEST_REGION:
			if (data != null) {
				regionCode = data.getStringExtra("code");
				String province = data.getStringExtra("province");
				String city = data.getStringExtra("city");
				String area = data.getStringExtra("area");
				tvRegion.setText(province + " " + city + " " + area);
			}
			break;
		case REQUEST_BABY_ALBUMN:
			// data.getData() is the content URI of the picked image.
			startPhotoZoom(data.getData(), REQUEST_BABY_ALBUMN);
			selectBabyPicDialog.dismiss();
			break;
		case REQUEST_CUT_BABY_PIC:
			if (null != data) {
				setBabyPicToView(data);
			}
			break;
		case REQUEST_BABY_CAMERA:
			// Crops the file the camera wrote. REQUEST_BABY_ALBUMN routes the crop result to
			// REQUEST_CUT_BABY_PIC.
			startPhotoZoom(Uri.fromFile(fileBabyCameraPic), REQUEST_BABY_ALBUMN);
			break;
		default:
			break;

		}
	}

	public void startPhotoZoom(Uri uri, int type) {
		// Uses the system crop action with a 1:1 aspect and return-data. The cropped bitmap comes
		// back in the result extras under "data", which setPicToView and setBabyPicToView read.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("return-data", true);

		// Baby sources lead to REQUEST_CUT_BABY_PIC and user sources to REQUEST_CUT_USER_PIC; any
		// other type starts nothing.
		if (type == REQUEST_BABY_ALBUMN) {
			startActivityForResult(intent, REQUEST_CUT_BABY_PIC);
		} else if (type == REQUEST_ALBUMN) {
			startActivityForResult(intent, REQUEST_CUT_USER_PIC);
		} else if (type == REQUEST_CAMERA) {
			startActivityForResult(intent, REQUEST_CUT_USER_PIC);
		} else if (type == REQUEST_BABY_CAMERA) {
			startActivityForResult(intent, REQUEST_CUT_BABY_PIC);
		}
	}

	/**
	 * Saves the cropped bitmap to filePic and, when a network is available, shows the loading
	 * dialog and starts the user upload. The reply is handled under UPLOAD_USER_PIC.
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			bmUser = extras.getParcelable("data");
			if (bmUser != null) {
				OutputStream baos = null;
				try {
					baos = new FileOutputStream(filePic);
					// The JPEG is written at quality 100 before the upload thread starts. If the
					// file cannot be opened, FileNotFoundException skips the upload and only
					// prints the stack trace.
					bmUser.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					boolean hasNetwork = NetworkUtil.checkNetworkInfo(context);
					if (hasNetwork) {
						if (loadingDialog == null) {
							loadingDialog = DialogFactroy.getDialog(context,
									getString(R.string.data_upload_loading));
						}
						if (!loadingDialog.isShowing()) {
							loadingDialog.show();
						}
						new UpdataUserPicThread().start();
					} else {
						ToastUtil.showToast( getString(R.string.no_network), context);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					try {
						if (baos != null)
							baos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(context, getString(R.string.data_user_pic_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Same flow as setPicToView, but for the baby avatar. It writes to the same filePic and posts
	 * the reply under UPLOAD_BABY_PIC.
	 */
	private void setBabyPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			bmBaby = extras.getParcelable("data");
			if (bmBaby != null) {
				OutputStream baos = null;
				try {
					baos = new FileOutputStream(filePic);
					bmBaby.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					boolean hasNetwork = NetworkUtil.checkNetworkInfo(context);
					if (hasNetwork) {
						if (loadingDialog == null) {
							loadingDialog = DialogFactroy.getDialog(context,
									getString(R.string.data_upload_loading));
						}
						if (!loadingDialog.isShowing()) {
							loadingDialog.show();
						}
						new UpdataBabyPicThread().start();
					} else {
						ToastUtil.showToast(getString(R.string.no_network), context);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					try {
						if (baos != null)
							baos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(context, getString(R.string.data_user_pic_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Shows the bitmap that BitmapUtil delivers in msg.obj, rounded with corner value 60, in the
	 * ImageView given at construction.
	 */
	private class ImageHandler extends Handler {
		ImageView imageView;

		ImageHandler(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bitmap bitmap = RoundCorner.toRoundCorner((Bitmap) msg.obj, 60);
			imageView.setImageBitmap(bitmap);
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	private class GetAllProvinceThread extends Thread {

		@Override
		public void run() {
			super.run();
			// The raw province list is posted as GET_ALL_PROVINVE. The handler parses it and opens
			// ProvinceActivity.
			String result = HttpConnector.getAllProvince(HttpConnector.GET_ALL_PROVINCE);
			Message msg = myHandler.obtainMessage();
			msg.what = GET_ALL_PROVINVE;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

	private class GetCardThread extends Thread {

		@Override
		public void run() {
			super.run();
			User user = AppXiaoer.getUser(context);
			// Reads the Card extra that a mode-3 caller supplies, and sends the user id and card
			// id as strings.
			Card card = (Card) getIntent().getSerializableExtra("card");
			String result = HttpConnector
					.getCard(user.getId(), card.getId() + "", HttpConnector.GET_CARD);
			Message msg = myHandler.obtainMessage();
			msg.obj = result;
			msg.what = GET_CARD;
			myHandler.sendMessage(msg);
		}

	}

	private class EventApplyThread extends Thread {

		@Override
		public void run() {
			super.run();
			User user = AppXiaoer.getUser(context);
			// Mode 2 passes a Serializable Event, whose id is sent as a string.
			Event event = (Event) getIntent().getSerializableExtra("event");

			String result = HttpConnector.eventApply(user.getId(),
					event.getId() + "", HttpConnector.EVENT_APPLY);
			Message msg = myHandler.obtainMessage();
			msg.what = EVENT_APPLY;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

	/**
	 * 抢票线程
	 */
	private class RobTicketThread extends Thread {

		@Override
		public void run() {
			super.run();
			User user = AppXiaoer.getUser(context);
			// Mode 4 passes a plain int eventId, with -1 when absent. The same eventApply call is
			// used, but the reply is handled as ROB_TICEKT.
			int eventId = getIntent().getIntExtra("eventId", -1);

			final String result = HttpConnector.eventApply(user.getId() + "",
					eventId + "", HttpConnector.EVENT_APPLY);
			Message msg = myHandler.obtainMessage();
			msg.what = ROB_TICEKT;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

	/**
	 * Registers a pre-draw listener that sets both header images' widths to the user header's
	 * measured height, making them square. The listener stays registered, so it runs before every
	 * draw, and returning true lets each draw go ahead.
	 */
	private void getImageViewWidth() {
		ViewTreeObserver vto2 = ivUserHeader.getViewTreeObserver();
		vto2.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@SuppressWarnings("deprecation")
			@Override
			public boolean onPreDraw() {
				int height = ivUserHeader.getMeasuredHeight();
				ViewGroup.LayoutParams para = ivUserHeader.getLayoutParams();
				ViewGroup.LayoutParams para1 = ivBabyHeader.getLayoutParams();
				para.width = height;
				para1.width = height;
				return true;
			}
		});
	}
}
