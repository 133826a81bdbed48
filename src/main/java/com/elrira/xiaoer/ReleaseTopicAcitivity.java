/*
 * Builds a new topic from a title, content, category and up to nine images taken from the album or
 * the camera, then posts it to the server. Each chosen image is listed in files and shown as a
 * thumbnail whose tag is its File, so a tap on a thumbnail can find the file and delete both.
 * Pressing release starts one upload thread per image. Each thread posts its reply to MyHandler on
 * the main thread, which collects the returned names and starts the submit thread once it has one
 * name per file. The submit reply closes the loading dialog, shows the server's text and finishes
 * the activity only on code 0.
 */
package com.elrira.xiaoer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;
import com.elrira.xiaoer.view.ReleaseTopicSortPopupWindow;
import com.elrira.xiaoer.view.SelectInformationPopupWindow;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own views and for both popup windows, which are built with
 * this activity as their listener, so one switch in onClick handles their row ids too.
 */
@SuppressLint("SimpleDateFormat")
public class ReleaseTopicAcitivity extends Activity implements View.OnClickListener {

	private Context context;
	/**
	 * Request codes that onActivityResult matches to tell a gallery pick from a camera capture.
	 */
	private final int REQUEST_ALBUMN = 0;
	private final int REQUEST_CAMERA = 1;
	public static final int REQUEST_ALBUM = 1;

	private RelativeLayout rlBack;
	private Button btnBack;
	private Button btnRelease;
	private EditText edtTitle;
	private EditText edtContent;
	private TextView tvSort;
	private ImageView ivCamera;
	private LinearLayout llImg;
	private RelativeLayout rlReleaseTopicTop;
	private TextView tvTitle;

	private SelectInformationPopupWindow selectImgStutasDialog;
	private ReleaseTopicSortPopupWindow releaseTopicSortPopupWindow;
	private BitmapUtil bitmapUtil;
	/**
	 * Images chosen for the topic, in thumbnail order. Its size caps picks at nine and sets how
	 * many upload replies must arrive before submitting.
	 */
	private List<File> files;
	private AlertDialog sureDialog;
	/**
	 * Server names of uploaded images, in the order the replies arrive rather than file order,
	 * joined with commas into the submit request.
	 */
	private List<String> imgNames;
	/** Counts the sends; an upload reply carries the count of its send in arg1. */
	private int sends;
	private Dialog loadingDialog;

	private MyHandler myHandler;
	private int index = 1;
	/**
	 * Message what codes that route a thread's result to the matching case in MyHandler.
	 */
	private static final int UPLOAD_IMG = 1;
	private static final int SUBMIT_TOPIC = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_release_topic);
		// findView must run before initView, which attaches listeners to the views it finds.
		// initData must run before any click can touch files or imgNames.
		this.findView();
		this.initData();
		this.initView();
	}

	private void findView() {
		ivCamera = (ImageView) findViewById(R.id.ivCamera);
		tvSort = (TextView) findViewById(R.id.tvSort);
		edtTitle = (EditText) findViewById(R.id.edtTitle);
		edtContent = (EditText) findViewById(R.id.edtContent);
		llImg = (LinearLayout) findViewById(R.id.llImg);
		rlReleaseTopicTop = (RelativeLayout) findViewById(R.id.rlReleaseTopicTop);
		// The title and release controls are looked up inside the top bar. The release button
		// carries the id btnRegister, which is the case onClick matches for publishing.
		tvTitle = (TextView) rlReleaseTopicTop.findViewById(R.id.tvGetPwd);
		rlBack = (RelativeLayout) rlReleaseTopicTop.findViewById(R.id.rlBack);
		btnRelease = (Button) rlReleaseTopicTop
				.findViewById(R.id.btnRegister);
	}

	private void initData() {
		context = this;
		myHandler = new MyHandler();
		bitmapUtil = BitmapUtil.getInstance(context);
		files = new ArrayList<File>();
		imgNames = new ArrayList<String>();
	}

	private void initView() {
		ivCamera.setOnClickListener(this);
		tvTitle.setVisibility(View.VISIBLE);
		btnRelease.setVisibility(View.VISIBLE);
		btnRelease.setText("发布");
		tvTitle.setText("发布话题");

		btnRelease.setOnClickListener(this);
		tvSort.setOnClickListener(this);
		rlBack.setOnClickListener(this);
	}

	private void selectImgStutas() {
		// The chooser popup is built once and reused on every later tap of the camera icon.
		if (selectImgStutasDialog == null) {
			selectImgStutasDialog = new SelectInformationPopupWindow(this,
					this, getResources()
							.getString(R.string.data_uploadpic),
					getResources()
							.getString(R.string.data_phonepic),
					getResources()
							.getString(R.string.data_takephotos));
		}

		selectImgStutasDialog.showAtLocation(
				(View) findViewById(R.id.llReleaseTopic),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

	}

	/**
	 * Confirms deleting a thumbnail. v is the tapped ImageView and its tag is its File. Removing
	 * v's parent drops the whole inflated item from llImg, and removing the File from files keeps
	 * it out of the upload.
	 */
	private class DeleteImageListener implements
			android.content.DialogInterface.OnClickListener {
		View v;

		DeleteImageListener(View v) {
			this.v = v;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			View viewParent = (View) v.getParent();
			File file = (File) v.getTag();
			llImg.removeView(viewParent);
			files.remove(file);
		}

	}

	/**
	 * Inflates one item, shows the image scaled to user_pic_normal on both sides, appends the file
	 * to files and tags the ImageView with it so a later tap can delete it. It then closes the
	 * source chooser.
	 */
	private void addImageView(File file) {
		@SuppressWarnings("deprecation")
		View view = View.inflate(context, R.layout.image_item, null);
		ImageView ivTopicImage = (ImageView) view
				.findViewById(R.id.ivTopicImage);
		Bitmap bitmap = BitmapUtil.getScaleBitmap(file.getPath(),
				(int) getResources().getDimension(R.dimen.user_pic_normal),
				(int) getResources().getDimension(R.dimen.user_pic_normal));
		ivTopicImage.setImageBitmap(bitmap);
		llImg.addView(view);
		files.add(file);
		ivTopicImage.setTag(file);
		ivTopicImage.setOnClickListener(this);
		if (selectImgStutasDialog.isShowing())
			selectImgStutasDialog.dismiss();
	}

	/**
	 * Called by MyHandler once every image name has arrived. It runs the submit on its own thread.
	 */
	private void submitTopic() {
		new SubmitTopicTread().start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivCamera:
			// Nine is the cap: with eight images chosen the chooser still opens, and with nine
			// only the toast shows.
			if (files.size() < 9) {
				selectImgStutas();
			} else {
				ToastUtil.showToast("最多上传9张", context);
			}
			break;
		// A tap outside the category rows closes the popup and leaves the category unchanged.
		case R.id.llSpace:
			releaseTopicSortPopupWindow.dismiss();
			break;
		case R.id.llSchool:
			// The label set here is what SubmitTopicTread later maps to a category id. The black
			// colour replaces the placeholder's colour.
			tvSort.setText("入园");
			tvSort.setTextColor(getResources().getColor(R.color.black));
			releaseTopicSortPopupWindow.dismiss();
			break;
		case R.id.llMind:
			tvSort.setText("心理");
			tvSort.setTextColor(getResources().getColor(R.color.black));
			releaseTopicSortPopupWindow.dismiss();
			break;
		case R.id.llRear:
			tvSort.setText("养育");
			tvSort.setTextColor(getResources().getColor(R.color.black));
			releaseTopicSortPopupWindow.dismiss();
			break;
		case R.id.llNutri:
			tvSort.setText("营养");
			tvSort.setTextColor(getResources().getColor(R.color.black));
			releaseTopicSortPopupWindow.dismiss();
			break;
		case R.id.tvSort:
			if (releaseTopicSortPopupWindow == null) {
				releaseTopicSortPopupWindow = new ReleaseTopicSortPopupWindow(
						this, this);
			}
			releaseTopicSortPopupWindow
					.showAtLocation((View) findViewById(R.id.llReleaseTopic),
							Gravity.BOTTOM, 0, 0);
			break;
		case R.id.rlBack:
			onBackPressed();
			break;
		case R.id.btnRegister:
			// A category must be chosen (its text differs from the placeholder), the content must
			// have at least 10 characters and the title at least 4. For example, a 3-character
			// title shows data_input_error and sends nothing.
			if (!tvSort.getText().toString()
					.equals("请选择话题分类（必选）")
					&& edtContent.getText().length() >= 10
					&& edtTitle.getText().length() >= 4) {
				if (loadingDialog == null)
					loadingDialog = DialogFactroy.getDialog(context);
				if (!loadingDialog.isShowing())
					loadingDialog.show();
				// With images, one upload thread is started per file and MyHandler submits after
				// the last name arrives; without images, the topic is sent at once. The names
				// start empty on each send, and a reply from an earlier send is dropped.
				sends++;
				imgNames.clear();
				if (files.size() != 0) {
					for (int i = 0; i < files.size(); i++) {
						new UploadTopicImageThread(files.get(i), i, UPLOAD_IMG)
								.start();
					}
				} else {
					new SubmitTopicTread().start();
				}
			} else {
				ToastUtil.showToast(
						getResources().getString(
								R.string.data_input_error), context);
			}
			break;
		// tvAnswer1 and tvAnswer2 are the rows of the chooser popup.
		case R.id.tvAnswer1:// from system
			Intent intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, REQUEST_ALBUMN);
			break;
		case R.id.tvAnswer2: // from camera
			// The camera opens only when external storage is mounted; otherwise the tap does
			// nothing.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Intent intentImg = new Intent(
						"android.media.action.IMAGE_CAPTURE");
				startActivityForResult(intentImg, REQUEST_CAMERA);
			}
			break;
		case R.id.ivTopicImage:
			sureDialog = DialogFactroy.getAlertDialog(context,
					"确定删除????", new DeleteImageListener(v));
			sureDialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An album pick returns a content Uri. Its file path is read from the DATA column of the
		// first row that the media store returns.
		if (requestCode == REQUEST_ALBUMN && resultCode == RESULT_OK
				&& data != null) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaColumns.DATA };
			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			File file = new File(picturePath);
			addImageView(file);
		} else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK
				&& data != null) {
			Uri selectedImage = data.getData();
			if (selectedImage != null) {
				String[] filePathColumn = { MediaColumns.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				File file = new File(picturePath);
				addImageView(file);
			} else {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					SimpleDateFormat sDateFormat = new SimpleDateFormat(
							"yyyyMMddHHmmss");
					Date date = new Date(
							System.currentTimeMillis());
					String filename = sDateFormat.format(date);
					File mediaStorageDir = Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
					File outputImage = new File(mediaStorageDir, filename
							+ ".jpg");
					// Two shots in the same second get the same name, so an existing file is
					// deleted and recreated empty before the bitmap is compressed into it.
					try {
						if (outputImage.exists()) {
							outputImage.delete();
						}
						outputImage.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					Bitmap photo = (Bitmap) bundle.get("data");
					BitmapUtil.compressBmpToFile(photo, outputImage);
					addImageView(outputImage);
				}
			}
		}
	}

	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			switch (msg.what) {
			case UPLOAD_IMG:
				JSONObject jsonResult;
				if (msg.arg1 != sends)
					break;
				try {
					jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					// Code 0 means the upload was stored, and "object" holds the stored name. Any
					// other code closes the dialog and shows the server's "result" text, and this
					// send then never reaches the submit.
					if (code == 0) {
						String imgName = jsonResult.getString("object");
						imgNames.add(imgName);
						// submit once every selected image has been uploaded
						if (imgNames.size() == files.size()) {
							submitTopic();
						}
					} else {
						loadingDialog.dismiss();
						ToastUtil.showToast(jsonResult.getString("result"), context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					loadingDialog.dismiss();
					ToastUtil.showToast(getResources().getString(R.string.socket_time_out), context);
				}
				break;
			case SUBMIT_TOPIC:
				try {
					// The dialog is closed before parsing, so it closes even when the reply cannot
					// be read. Only code 0 finishes the activity; on any other code the form stays
					// open for another try.
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					ToastUtil.showToast(jsonResult.getString("result"), context);
					if (code == 0) {
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}

	}

	private class UploadTopicImageThread extends Thread {
		File file;
		int index;
		int what;
		/**
		 * Captured on the main thread when the thread is constructed, right after onClick
		 * increments sends, so every upload of one send carries the same number back in arg1.
		 */
		int send = sends;

		public UploadTopicImageThread(File file, int index, int what) {
			this.file = file;
			this.index = index;
			this.what = what;
		}

		@Override
		public void run() {
			super.run();
			// The upload index is the file's position in files at the time of the send.
			String result = HttpConnector.uploadTopicImage(index, file);
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.arg1 = send;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * Maps the category label to an id from 1 (养育) to 4 (心理); any other text leaves cat null. The
	 * names are joined with commas and no trailing comma, so ["a","b","c"] gives "a,b,c" and no
	 * images give "".
	 */
	private class SubmitTopicTread extends Thread {
		@Override
		public void run() {
			super.run();
			User user = AppXiaoer.getUser(context);
			String cat = null;
			if (tvSort.getText().toString().equals("养育")) {
				cat = "1";
			} else if (tvSort.getText().toString().equals("营养")) {
				cat = "2";
			} else if (tvSort.getText().toString().equals("入园")) {
				cat = "3";
			} else if (tvSort.getText().toString().equals("心理")) {
				cat = "4";
			}
			String img = "";
			if (imgNames.size() != 0) {
				for (int i = 0; i < imgNames.size(); i++) {

					if (i == imgNames.size() - 1) {
						img += imgNames.get(i);
					} else {
						img += imgNames.get(i) + ",";
					}
				}
			}
			// Reads the title and content from the EditTexts at send time and uses the id of the
			// user returned by AppXiaoer.getUser.
			String result = HttpConnector.sendTopic(edtTitle.getText()
					.toString(), cat, edtContent.getText().toString(),
					user.getId(), img, HttpConnector.SEND_TOPIC);
			Message msg = myHandler.obtainMessage();
			msg.what = SUBMIT_TOPIC;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

}
