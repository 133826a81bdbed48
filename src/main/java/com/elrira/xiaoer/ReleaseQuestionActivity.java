/*
 * Lets the user write a question to one expert, attach up to nine pictures from the gallery or
 * camera, mark it public or not, and send it. A send uploads each attached file on its own thread.
 * MyHandler collects the replies on the main thread, and once every file has a returned name it
 * starts SubmitQuestionTread, which sends the comma-joined names with the text. The submit reply
 * closes the screen when its code is 0. The files list, the imgNames list and the sends counter
 * are shared by the click handler, the worker threads and the handler, and onCreate must wire the
 * views before any click arrives.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
 * 新建问题
 */
public class ReleaseQuestionActivity extends Activity implements View.OnClickListener {
	private EditText edtTitle;
	private EditText edtContent;
	private RelativeLayout rlReleaseQuestionTop;
	private TextView tvTitle;
	private RelativeLayout rlBack;
	private Button btnRelease;
	private LinearLayout llImg;
	private SelectInformationPopupWindow selectImgStutasDialog;
	private ImageView ivCamera;
	/** 系统相册请求码 */
	private final int REQUEST_ALBUMN = 0;
	/** 系统相机请求码 */
	private final int REQUEST_CAMERA = 1;

	/**
	 * Read from the "id" extra, with -1 when it is absent, and sent as a string with the question.
	 */
	private int expertId;
	private String expertName;
	/**
	 * Pictures currently attached, in the order their thumbnails were added; its size caps
	 * attachments at nine and decides when enough upload replies have arrived.
	 */
	private List<File> files;
	/**
	 * Created in onCreate on the main thread, so handleMessage runs on the UI thread and can touch
	 * views and lists there.
	 */
	private MyHandler myHandler;
	private BitmapUtil bitmapUtil;
	private Context context;
	private AlertDialog sureDialog;
	private static final int UPLOAD_IMG = 1;
	private static final int SUBMIT_QUESTION = 2;
	/**
	 * Names returned by successful uploads of the current send; SubmitQuestionTread joins them
	 * into the img parameter.
	 */
	private List<String> imgNames;
	/** Counts the sends; an upload reply carries the count of its send in arg1. */
	private int sends;
	private Dialog loadingDialog;
	private RelativeLayout rlPublic;
	private ImageView ivPublic;
	private TextView tvPublic;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_release_question);
		Intent data = getIntent();
		expertId = data.getIntExtra("id", -1);
		expertName = data.getStringExtra("expertName");

		// findView must run before initView, which sets text and listeners on the views it finds;
		// initData creates the lists that onClick uses.
		findView();
		initData();
		initView();
	}

	private void findView() {
		rlReleaseQuestionTop = (RelativeLayout) findViewById(R.id.rlReleaseQuestionTop);
		rlPublic = (RelativeLayout) findViewById(R.id.rlPublic);
		ivPublic = (ImageView) findViewById(R.id.ivPublic);
		tvPublic = (TextView) findViewById(R.id.tvPublic);
		edtTitle = (EditText) findViewById(R.id.edtTitle);
		edtContent = (EditText) findViewById(R.id.edtContent);
		ivCamera = (ImageView) findViewById(R.id.ivCamera);
		tvTitle = (TextView) rlReleaseQuestionTop.findViewById(R.id.tvGetPwd);
		rlBack = (RelativeLayout) rlReleaseQuestionTop.findViewById(R.id.rlBack);
		tvTitle.setVisibility(View.VISIBLE);
		// The top bar's btnRegister view serves as the release button here, which is why onClick
		// handles release under R.id.btnRegister.
		btnRelease = (Button) rlReleaseQuestionTop.findViewById(R.id.btnRegister);
		btnRelease.setVisibility(View.VISIBLE);
		llImg = (LinearLayout) findViewById(R.id.llImg);
	}

	private void initData() {
		context = this;
		myHandler = new MyHandler();
		bitmapUtil = BitmapUtil.getInstance(context);
		files = new ArrayList<File>();
		imgNames = new ArrayList<String>();
	}

	private void initView() {
		btnRelease.setText("发布");
		tvTitle.setText("向" + expertName + "发问");
		btnRelease.setOnClickListener(this);
		ivCamera.setOnClickListener(this);
		rlPublic.setOnClickListener(this);
		rlBack.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivCamera:
			// The picker opens only while fewer than nine pictures are attached, so the tenth tap
			// shows a toast instead.
			if (files.size() < 9) {
				selectImgStutas();
			} else {
				ToastUtil.showToast("最多上传9张", context);
			}
			break;
		case R.id.rlPublic:
			setPulicView();
			
			break;
		case R.id.rlBack:
			onBackPressed();
			break;
		case R.id.btnRegister:
			if (loadingDialog == null) {
				loadingDialog = DialogFactroy.getDialog(context);
			}
			// The same loading dialog is reused, so a second tap does not show it twice. It is
			// dismissed when the submit reply or a failed upload's reply arrives.
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
			// Each file gets its own upload thread, so they run in parallel. Replies can arrive in
			// any order, so imgNames keeps reply order, not the order of files. It starts empty
			// on each send, and a reply from an earlier send is dropped.
			sends++;
			imgNames.clear();
			// With three files, three threads start with indexes 0, 1 and 2, and the question is
			// sent after the third successful reply; with none, it is sent at once with an empty
			// img string.
			if (files.size() != 0) {
				for (int i = 0; i < files.size(); i++) {
					new UploadQuestionImageThread(files.get(i), i, UPLOAD_IMG).start();
				}
			} else {
				new SubmitQuestionTread().start();
			}
			break;
		case R.id.tvAnswer1:
			// The gallery result comes back to onActivityResult under REQUEST_ALBUMN as a content
			// Uri.
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, REQUEST_ALBUMN);
			break;
		case R.id.tvAnswer2:
			// When external storage is not mounted this case does nothing and no camera opens.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				intent = new Intent("android.media.action.IMAGE_CAPTURE");
				startActivityForResult(intent, REQUEST_CAMERA);
			}
			break;
		case R.id.ivTopicImage:
			// 每次为当前点击的图片创建确认框
			sureDialog = DialogFactroy.getAlertDialog(context, "确定删除????", new DeleteImageListener(v));
			sureDialog.show();
			break;
		default:
			break;
		}
	}

	private void setPulicView() {
		// The label text is the only record of the choice; SubmitQuestionTread reads it too, and
		// text other than these two values leaves the view unchanged.
		if(tvPublic.getText().toString().equals("公开")){
			tvPublic.setText("非公开");
			BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.dispublic_bg);
			Bitmap bitmap = bitmapDrawable.getBitmap();
			ivPublic.setImageBitmap(bitmap);
		}else if(tvPublic.getText().toString().equals("非公开")){
			tvPublic.setText("公开");
			BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.public_bg);
			Bitmap bitmap = bitmapDrawable.getBitmap();
			ivPublic.setImageBitmap(bitmap);
		}
	}

	/** 选择图片来源 */
	private void selectImgStutas() {
		// Built once and reused on every later tap.
		if (selectImgStutasDialog == null) {
			selectImgStutasDialog = new SelectInformationPopupWindow(this, this,
					getResources().getString(R.string.data_uploadpic),
					getResources().getString(R.string.data_phonepic),
					getResources().getString(R.string.data_takephotos));
		}
		selectImgStutasDialog.showAtLocation((View) findViewById(R.id.llReleaseQuestion), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/** 获取本地和相机照片成功后操作 */
	private void addImageView(File file) {
		// The decoded bitmap is shown, and the file is passed to compressBmpToFile before it is
		// stored, so a later upload reads the file after that call.
		Bitmap bitmap = BitmapUtil.getBitmapFromFile(file);
		BitmapUtil.compressBmpToFile(bitmap, file);

		View view = View.inflate(context, R.layout.image_item, null);
		ImageView ivTopicImage = (ImageView) view.findViewById(R.id.ivTopicImage);
		ivTopicImage.setImageBitmap(bitmap);

		llImg.addView(view);
		files.add(file);

		// The tag links the thumbnail to its File, so DeleteImageListener can remove the same
		// entry from files.
		ivTopicImage.setTag(file);
		ivTopicImage.setOnClickListener(this);
		if (selectImgStutasDialog.isShowing()) {
			selectImgStutasDialog.dismiss();
		}
	}

	/** 提交问题 */
	private void submitQuestion() {
		new SubmitQuestionTread().start();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ALBUMN && resultCode == Activity.RESULT_OK && data != null) {
			Uri selectedImage = data.getData();
			// The picked Uri is resolved through the DATA column to a file path on the device.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = this.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			File file = new File(picturePath);
			addImageView(file);
		} else if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK && data != null) {
			// A camera result may carry a content Uri; when it does not, the picture is taken from
			// the "data" bitmap in the extras.
			Uri selectedImage = data.getData();
			if (selectedImage != null) {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = this.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				File file = new File(picturePath);
				addImageView(file);
			} else {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// The name has fourteen digits, from year to second, so a second photo within
					// the same second replaces the first file.
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
					Date date = new Date(System.currentTimeMillis());
					String filename = format.format(date);
					File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
					File file = new File(path, filename + ".jpg");
					try {
						if (file.exists()) {
							file.delete();
						}
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The extras bitmap is written into the new file before addImageView decodes
					// it again.
					Bitmap photo = (Bitmap) bundle.get("data");
					BitmapUtil.compressBmpToFile(photo, file);
					addImageView(file);
				}
			}
		}
	}

	private class MyHandler extends Handler {

		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			String result = (String) msg.obj;
			switch (msg.what) {
			case UPLOAD_IMG:
				// A reply from an earlier send is ignored: after two taps sends is 2, and a reply
				// whose arg1 is 1 changes nothing.
				if (msg.arg1 != sends) {
					break;
				}
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String imgName = jsonResult.getString("object");
						imgNames.add(imgName);
						// The question goes out only when the count of names matches the count of
						// files, so one failed upload stops the submit for that send.
						if (imgNames.size() == files.size()) {
							submitQuestion();
						}
					} else {
						loadingDialog.dismiss();
						ToastUtil.showToast(jsonResult.getString("result"), context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					loadingDialog.dismiss();
					// A reply that is not valid JSON is reported with the socket time-out message.
					ToastUtil.showToast(getResources().getString(R.string.socket_time_out), context);
				}
				break;
			case SUBMIT_QUESTION:
				try {
					// The loading dialog closes before parsing, so it is gone even when the reply
					// cannot be parsed.
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					ToastUtil.showToast(jsonResult.getString("result"), context);
					// Only code 0 closes the screen; any other code keeps the input so the user
					// can send again.
					if (code == 0) {
						finish();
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

	private class UploadQuestionImageThread extends Thread {
		File file;
		int index;
		int what;
		/**
		 * Set when the thread object is built on the main thread, so it keeps this send's count
		 * even if another tap raises sends before the reply.
		 */
		int send = sends;

		public UploadQuestionImageThread(File file, int index, int what) {
			this.file = file;
			this.index = index;
			this.what = what;
		}

		public void run() {
			super.run();
			String result = HttpConnector.uploadTopicImage(index, file);
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			// arg1 carries the send count that handleMessage compares with sends.
			msg.arg1 = send;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	private class SubmitQuestionTread extends Thread {
		public void run() {
			super.run();
			// Runs off the main thread and reads imgNames, the edit texts and the public label
			// directly.
			User user = AppXiaoer.getUser(context);
			String img = "";
			// Joins the names with commas and no trailing comma: ["a", "b"] gives "a,b", and an
			// empty list gives "".
			if (imgNames.size() != 0) {
				for (int i = 0; i < imgNames.size(); i++) {
					if (i == imgNames.size() - 1) {
						img = img + imgNames.get(i);
					} else {
						img = img + imgNames.get(i) + ",";
					}
				}
			}
			int overt = 0 ;
			// The label text decides the flag: "公开" sends 1 and anything else sends 0.
			if(tvPublic.getText().toString().equals("公开")){
				overt = 1;
			}else{
				overt = 0;
			}
			// The expert id and the public flag are passed as strings, for example "1" for a
			// public question.
			String result = HttpConnector.sendQuestion(user.getId(), expertId + "", edtTitle.getText().toString(),
					edtContent.getText().toString(),overt+"", img, HttpConnector.SEND_QUESTION);
			Message msg = myHandler.obtainMessage();
			msg.what = SUBMIT_QUESTION;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	private class DeleteImageListener implements DialogInterface.OnClickListener {
		View v;

		DeleteImageListener(View v) {
			this.v = v;
		}

		public void onClick(DialogInterface arg0, int arg1) {
			// The clicked image sits inside the inflated image_item view, so removing its parent
			// from llImg drops the whole thumbnail, and removing the tagged File keeps files in
			// step with what is shown.
			View viewParent = (View) v.getParent();
			File file = (File) v.getTag();
			llImg.removeView(viewParent);
			files.remove(file);
		}
	}

}
