/*
 * Edits a baby's profile, which arrives as a Baby in the intent extra "baby" (or is absent), and
 * saves it to the server. Picking a photo from the camera or the album leads to a 1:1 crop written
 * to imageUri, and a background thread then uploads that file. MyHandler stores the returned image
 * name in imgName. Saving collects the nickname, babyGender, the birthday text, imgName and
 * acquiesce into SaveBabyDataThread. On success MyHandler replaces the stored user's copy of the
 * baby and finishes. Both worker threads post their raw response strings back through myHandler,
 * and only the handler dismisses loadingDialog.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.elrira.xiaoer.entity.Baby;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;
import com.elrira.xiaoer.until.NetworkUtil;
import com.elrira.xiaoer.until.PreferencesUtil;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;
import com.elrira.xiaoer.view.SelectInformationPopupWindow;
import com.elrira.xiaoer.view.UISwitchButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改宝宝资料页面
 * 
 */
public class EditBabyDataActivity extends Activity implements CompoundButton.OnCheckedChangeListener,
		View.OnClickListener {
	// 图片来源 拍照 相册
	private static final int TAKE_PHOTO = 1;
	/**
	 * The album picker is launched with CROP_PHOTO, not PHOTO_ALBUM, so its result goes straight
	 * to the decode-and-upload branch and skips the camera's extra crop step.
	 */
	private static final int PHOTO_ALBUM = 3;
	private static final int CROP_PHOTO = 2;
	// 裁剪相册图片
	private static final int CROP_ALBUM = 4;
	/**
	 * These are Message.what codes on myHandler, a separate channel from the request codes, so
	 * sharing the numbers 1 and 2 with them does not clash.
	 */
	private static final int UPLOAD_BABY_IMG = 1;
	private static final int SAVE_BABY_DATA = 2;

	private Context context;
	// 头部编辑宝贝资料
	private RelativeLayout rlEditBabyDataTop;
	// 是否设为默认宝宝的开关
	private UISwitchButton switchBtn;
	// 头像
	private ImageView ivBabyHeader;
	// 上传图片所在的layout
	private RelativeLayout rlBabyHeader;
	private TextView tvTitle;
	private Button btnEdit;

	private Baby baby;
	// 宝宝的生日
	private TextView tvBabyDate;
	// 宝宝性别
	private TextView tvBabyGender;
	// 宝贝昵称
	private EditText edtBabyNickName;
	// 图片路径 图片名字随着系统时间的变化而变化
	private File outputImage;
	/**
	 * Set when the camera or album is launched and read again in onActivityResult, so it has to
	 * persist across the round trip to the other activity.
	 */
	private Uri imageUri;
	private String filename;
	private RelativeLayout rlBack;

	// 日期点击所在layout
	private RelativeLayout rlBabyData;
	// 性别layout
	private RelativeLayout rlBabyGender;

	// 创建dialog 选择提示信息
	private SelectInformationPopupWindow popupWindow;
	private SelectInformationPopupWindow genderPopupWindow;
	
	/**
	 * Created on first use and reused, so each date pick only retargets it through setShowTv.
	 */
	private DateChangeListener mDCListener; 

	// 宝宝默认的性别是男宝宝 "f":女"m":男
	private String babyGender = "m";
	private Dialog loadingDialog;
	private BitmapUtil bitmapUtil;
	// 上传头像到服务器 得到的对象
	private String imgName = "";
	/**
	 * Follows the switch in reverse: checked gives 0 and unchecked gives 1, the same mapping
	 * initBabyView reads back from Baby.getAcquiesce().
	 */
	private int acquiesce = 0;

	private DatePickerDialog datePickerDialog;

	/**
	 * Built in initData on the UI thread, so messages from the worker threads are handled on that
	 * thread, where views may be touched.
	 */
	private MyHandler myHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editbabydata);
		context = this;
		// findView must run first because initView binds listeners to these views. initData must
		// come before initView because initBabyView reads baby and bitmapUtil.
		findView();
		initData();
		initView();
	}

	private void findView() {
		rlEditBabyDataTop = (RelativeLayout) findViewById(R.id.rlEditBabyDataTop);
		switchBtn = (UISwitchButton) findViewById(R.id.switchBtn);
		ivBabyHeader = (ImageView) findViewById(R.id.ivBabyHeader);
		rlBabyHeader = (RelativeLayout) findViewById(R.id.rlBabyHeader);
		tvTitle = (TextView) rlEditBabyDataTop.findViewById(R.id.tvGetPwd);
		btnEdit = (Button) rlEditBabyDataTop.findViewById(R.id.btnRegister);
		rlBabyData = (RelativeLayout) findViewById(R.id.rlBabyData);
		rlBabyGender = (RelativeLayout) findViewById(R.id.rlBabyGender);
		tvBabyDate = (TextView) findViewById(R.id.tvBabyDate);
		tvBabyGender = (TextView) findViewById(R.id.tvBabyGender);
		edtBabyNickName = (EditText) findViewById(R.id.edtNickName);
		rlBack = (RelativeLayout) rlEditBabyDataTop.findViewById(R.id.rlBack);
	}

	private void initData() {
		myHandler = new MyHandler();
		bitmapUtil = BitmapUtil.getInstance(context);
		baby = (Baby) getIntent().getSerializableExtra("baby");
	}

	private void initView() {
		switchBtn.setOnCheckedChangeListener(this);
		// 初始化点击事件
		rlBack.setOnClickListener(this);
		rlBabyData.setOnClickListener(this);
		rlBabyGender.setOnClickListener(this);
		rlBabyHeader.setOnClickListener(this);
		btnEdit.setOnClickListener(this);
		tvTitle.setVisibility(View.VISIBLE);
		btnEdit.setVisibility(View.VISIBLE);
		tvTitle.setText("修改宝宝资料");
		btnEdit.setText("保存");
		initBabyView();
	}
	/**
	 * 将baby的数据显示到界面中
	 */
	private void initBabyView() {
		// With no baby extra, the screen keeps its defaults: gender "m", empty imgName, and
		// acquiesce 0.
		if (baby != null) {
			// The existing icon name is copied into imgName, so saving without a new photo sends
			// the current icon back unchanged.
			imgName = baby.getIcon();
			if (baby.getIcon() != null && !TextUtils.isEmpty(baby.getIcon())) {
				bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG + baby.getIcon(),
						new ImageHandler(ivBabyHeader), 0);
			}
			tvBabyDate.setText(baby.getBorn());
			// A gender other than "m" or "f" leaves the label untouched and babyGender at its
			// default "m".
			if (baby.getGender().equals("m")) {
				tvBabyGender.setText("男宝宝");
				babyGender = "m";
			} else if (baby.getGender().equals("f")) {
				tvBabyGender.setText("女宝宝");
				babyGender = "f";
			}
			if (baby.getAcquiesce() == 1) {
				switchBtn.setChecked(false);
			} else if (baby.getAcquiesce() == 0) {
				switchBtn.setChecked(true);
			}

			edtBabyNickName.setText(baby.getName());
		}
	}

	/**
	 * 照相
	 */
	private void takePhoto() {
		// 获取系统时间当做文件的名字
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// The output file is named after the current time down to the second, formatted as
		// yyyyMMddHHmmss, in the public DCIM directory.
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		filename = sdf.format(curDate);
		// 创建File对象 用于存储拍照后图片
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		outputImage = new File(path, filename + ".jpg");
		try {
			// An existing file with the same name is replaced by a new empty file for the camera
			// to write into.
			if (outputImage.exists()) {
				outputImage.delete();
			}
			outputImage.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Uri对象来表示图片的位置 调用fromFile（）将file转化为Uri
		imageUri = Uri.fromFile(outputImage);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 通知相机 改变值为imageUri file为路径
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		// The result returns to onActivityResult under TAKE_PHOTO, which then starts the crop on
		// this same imageUri.
		startActivityForResult(intent, TAKE_PHOTO);
	}

	/**
	 * 从相册中选取图片
	 */
	private void takeAlbum() {
		// 获取系统时间当做文件的名字
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		filename = sdf.format(curDate);
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		outputImage = new File(path, filename + ".jpg");
		try {
			if (outputImage.exists()) {
				outputImage.delete();
			}
			outputImage.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		imageUri = Uri.fromFile(outputImage);
		// 开启一个activity 来获取相册图片
		Intent intent = new Intent("android.intent.action.PICK");
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		intent.putExtra("output", imageUri); // 指定返回的Uri

		// 剪切图片并保存到指定路径
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 340);
		intent.putExtra("outputY", 340);
		startActivityForResult(intent, CROP_PHOTO);
	}

	/**
	 * 宝宝生日的设置
	 */
	private void chooseDate(TextView tview) {
		// The listener and the dialog are each created only once. setShowTv is called every time
		// so that the chosen date goes to the TextView passed in.
		if (mDCListener == null) {
			mDCListener = new DateChangeListener();
		}
		mDCListener.setShowTv(tview);
		if (datePickerDialog == null) {
			datePickerDialog = DialogFactroy.getDatePockerDialog(context, mDCListener);
		}
		datePickerDialog.show();

	}

	/**
	 * 保存宝宝信息至服务器端
	 */
	private void saveBabyData() {
		User user = AppXiaoer.getUser(context);
		// 得到输入的宝宝昵称
		String nickName = edtBabyNickName.getText().toString();
		// The nickname must be 2 to 16 characters long: "A" is rejected, 16 characters pass, and
		// 17 are rejected. The gender and birthday labels must also be non-empty.
		if (nickName != null && !TextUtils.isEmpty(nickName) && nickName.length() > 1 && nickName.length() < 17
				&& tvBabyGender.getText().length() > 0 && tvBabyDate.getText().length() > 0) {
			boolean hasNetwork = NetworkUtil.checkNetworkInfo(context);
			if (hasNetwork) {
				if (loadingDialog == null) {
					loadingDialog = DialogFactroy.getDialog(context);
				}
				if (!loadingDialog.isShowing()) {
					loadingDialog.show();
				}
				if (baby != null) {
					// acquiesce + "" sends "0" or "1". When no baby was passed in, the branch
					// below sends an empty baby id instead.
					new SaveBabyDataThread(user.getId(), baby.getId(), nickName, babyGender, tvBabyDate.getText()
							.toString(), imgName, acquiesce + "").start();
				} else {
					new SaveBabyDataThread(user.getId(), "", nickName, babyGender, tvBabyDate.getText().toString(),
							imgName, acquiesce + "").start();
				}
			} else {
				ToastUtil.showToast(getResources().getString(R.string.no_network), context);
			}
		} else {
			ToastUtil.showToast("宝宝资料不正确", context);
		}
	}

	/**
	 * 修改user中baby信息
	 * 
	 * @param baby
	 */
	private void findBaby(Baby baby) {
		// A linear scan over the user's babies in which the last id match wins. If nothing
		// matches, the list is left as it is, but the user is still written back.
		int index = -1;
		User user = AppXiaoer.getUser(context);
		List<Baby> babys = user.getBabys();
		for (int i = 0; i < babys.size(); i++) {
			if (babys.get(i).getId().equals(baby.getId())) {
				index = i;
			}
		}
		if (index != -1) {
			// Removing and re-adding at the same index replaces the baby without changing the
			// order of the list.
			babys.remove(index);
			babys.add(index, baby);
		}
		user.setBabys(babys);
		AppXiaoer.setUser(user);
		// The user is updated both in memory through AppXiaoer and as JSON in preferences, so both
		// copies carry the edited baby.
		Gson gson = new Gson();
		String userStr = gson.toJson(user);
		PreferencesUtil.setUser(context, userStr);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, including a cancel, stops here. No crop or upload
		// happens, and the empty file in DCIM is left behind.
		if (resultCode != RESULT_OK) {
			Toast.makeText(this, "ActivityResult resultCode error", Toast.LENGTH_SHORT).show();
			return;
		}
		switch (requestCode) {
		case TAKE_PHOTO:
			// The captured photo is cropped in place, because the crop reads from and writes to
			// the same imageUri.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(imageUri, "image/*");
			intent.putExtra("scale", true);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 340);
			intent.putExtra("outputY", 340);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			Toast.makeText(EditBabyDataActivity.this, "剪裁图片", Toast.LENGTH_SHORT).show();
			// 更新图库
			Intent intentBc = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intentBc.setData(imageUri);
			this.sendBroadcast(intentBc);
			startActivityForResult(intent, CROP_PHOTO);
			break;
		case CROP_PHOTO:
			// 裁剪后的图片
			try {
				// Decodes the cropped file for the preview. The upload thread then sends
				// outputImage, which is the same file imageUri points to.
				Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
				ivBabyHeader.setImageBitmap(bitmap);
				if (loadingDialog == null) {
					loadingDialog = DialogFactroy.getDialog(context);
				}
				// popupWindow is non-null here, because both the camera and the album are launched
				// only from its choices.
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				if (!loadingDialog.isShowing()) {
					loadingDialog.show();
				}
				new UpLoadPicThread().start();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The mapping is inverted: turning the switch on sets acquiesce to 0 and turning it off
		// sets it to 1.
		if (isChecked) {
			acquiesce = 0;
		} else {
			acquiesce = 1;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 上传图片
		case R.id.rlBabyHeader:
			// This popup gets the activity itself as its listener, so its tvAnswer1 and tvAnswer2
			// clicks arrive in this switch as album and camera. The gender popup routes the same
			// ids to GenderSelectListener instead.
			if (popupWindow == null) {
				popupWindow = new SelectInformationPopupWindow(EditBabyDataActivity.this, this, "上传照片", "从手机相册选择",
						"拍一张");
			}
			popupWindow.showAtLocation((LinearLayout) findViewById(R.id.llEditBabyData),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		// 宝宝性别的点击
		case R.id.rlBabyGender:
			if (genderPopupWindow == null) {
				genderPopupWindow = new SelectInformationPopupWindow(EditBabyDataActivity.this,
						new GenderSelectListener(), "宝宝性别", "男宝宝", "女宝宝");
			}
			genderPopupWindow.showAtLocation((LinearLayout) findViewById(R.id.llEditBabyData),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		// 宝宝生日的点击
		case R.id.rlBabyData:
			// 获取时间选择
			chooseDate(tvBabyDate);
			break;
		case R.id.rlBack:
			onBackPressed();
			break;
		// The header's btnRegister view serves as the save button on this screen.
		case R.id.btnRegister:
			saveBabyData();
			break;
		// 相册选取照片
		case R.id.tvAnswer1:
			takeAlbum();
			break;
		// 拍照上传图片
		case R.id.tvAnswer2:
			takePhoto();
			break;

		default:
			break;
		}
	}

	/**
	 * 保存宝宝性别
	 */
	private class GenderSelectListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 男宝宝
			case R.id.tvAnswer1:
				// Only babyGender is sent on save; the label just mirrors it.
				babyGender = "m";
				tvBabyGender.setText("男宝宝");
				if (genderPopupWindow.isShowing()) {
					genderPopupWindow.dismiss();
				}
				break;
			// 女宝宝
			case R.id.tvAnswer2:
				babyGender = "f";
				tvBabyGender.setText("女宝宝");
				if (genderPopupWindow.isShowing()) {
					genderPopupWindow.dismiss();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 显示ImageView
	 */
	private class ImageHandler extends Handler {
		/**
		 * Receives the Bitmap that bitmapUtil.loadBitmap delivers in msg.obj and shows it in the
		 * header image view.
		 */
		ImageView imageView;

		private ImageHandler(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bitmap bitmap = (Bitmap) msg.obj;
			imageView.setImageBitmap(bitmap);
		}
	}

	private class DateChangeListener implements DatePickerDialog.OnDateSetListener {

		private TextView mTView;

		public void setShowTv(TextView tview) {
			mTView = tview;
		}

		@Override
		public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
			// Accepts only today or an earlier date, compared against the current date in GMT+8.
			// For example, if today is day 10 of month 5, then picking month 5 day 10 is accepted
			// and day 11 shows the error.
			Time t = new Time("GMT+8"); // 加上Time Zone资料。
			t.setToNow(); // 取得系统时间。
			int nowYear = t.year;
			int nowMonth = t.month + 1;
			int nowDay = t.monthDay;
			
			if(nowYear > year){
				// The picker's month is 0-based, hence month + 1. Parts are not zero-padded, so
				// month index 2, day 7 becomes "...-3-7".
				mTView.setText(year + "-" + (month + 1) + "-" + dayOfMonth);
			} else if(nowYear == year){
				if(nowMonth == (month + 1)){
					if(nowDay >= dayOfMonth){
						mTView.setText(year + "-" + (month + 1) + "-" + dayOfMonth);
					}else{
						ToastUtil.showToast(getString(R.string.data_date_error), context);
					}
				} else if(nowMonth > (month + 1)){
					mTView.setText(year + "-" + (month + 1) + "-" + dayOfMonth);
				} else {
					ToastUtil.showToast(getString(R.string.data_date_error), context);
				}
			} else {
				ToastUtil.showToast(getString(R.string.data_date_error), context);
			}
			
		}

	}

	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Both worker threads deliver the raw response string, which is parsed as JSON with
			// "code", "result" and "object".
			String result = (String) msg.obj;
			switch (msg.what) {
			// 上传图片后 保存图片名字
			case UPLOAD_BABY_IMG:
				// loadingDialog is never null here, because it is created and shown before either
				// thread is started.
				if(loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
				try {
					// 解析图片上传后返回的结果
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					ToastUtil.showToast(jsonResult.getString("result"), context);
					if (code == 0) {
						// Only code 0 yields a new icon name. A JSON parse error leaves imgName as
						// it was, while the dialog has already been dismissed above.
						imgName = jsonResult.getString("object");
					} else {
						imgName = null;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case SAVE_BABY_DATA:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				try {
					// 解析保存宝宝信息后返回的结果
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String strObj = jsonResult.getString("object");
						// The saved baby from the server replaces the field and the copy held in the
						// stored user, and then the activity finishes.
						EditBabyDataActivity.this.baby = new Gson().fromJson(strObj, Baby.class);
						findBaby(EditBabyDataActivity.this.baby);
						ToastUtil.showToast(jsonResult.getString("result"), context);
						finish();
					} else {
						// On a non-zero code the activity stays open so the user can correct the
						// data and save again.
						ToastUtil.showToast(jsonResult.getString("result"), context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}

	}

	/**
	 * 根据保存的宝宝信息来保存
	 * 
	 */
	private class SaveBabyDataThread extends Thread {
		/**
		 * The values are captured when the thread is constructed, so edits made in the UI during
		 * the request do not change what is sent.
		 */
		String userid;
		String bb_id;
		String bb_name;
		String bb_gender;
		String bb_born;
		String bb_icon;
		String acquiesce;

		SaveBabyDataThread(String userid, String bb_id, String bb_name, String bb_gender, String bb_born,
				String bb_icon, String acquiesce) {
			this.userid = userid;
			this.bb_id = bb_id;
			this.bb_name = bb_name;
			this.bb_gender = bb_gender;
			this.bb_born = bb_born;
			this.bb_icon = bb_icon;
			this.acquiesce = acquiesce;

		}

		@Override
		public void run() {
			super.run();
			// The network call runs off the UI thread, and its result is handed to myHandler as a
			// SAVE_BABY_DATA message.
			String result = HttpConnector.saveBabyData(userid, bb_id,bb_name, bb_gender, bb_born, bb_icon,acquiesce,
					HttpConnector.SAVE_BABY_DATA);
			Message msg = myHandler.obtainMessage();
			msg.what = SAVE_BABY_DATA;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * 上传图片线程
	 * 
	 */
	private class UpLoadPicThread extends Thread {

		@Override
		public void run() {
			super.run();
			// Reads the outputImage field when the thread runs, which is the file most recently
			// created by takePhoto or takeAlbum.
			String result = HttpConnector.uploadBabyAvatar(HttpConnector.DATA_BABY_HEADER, outputImage);
			Message msg = myHandler.obtainMessage();
			msg.what = UPLOAD_BABY_IMG;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}
}
