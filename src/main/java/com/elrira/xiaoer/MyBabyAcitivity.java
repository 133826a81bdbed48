/*
 * Shows the signed-in user's babies as one inflated row per baby and opens the baby editor to add
 * a baby or change one. On each resume with a network connection, a background thread fetches
 * fresh user data and posts the JSON reply to MyHandler on the main thread, which stores the new
 * user and rebuilds the rows. Without a network connection, the rows are built at once from the
 * user loaded in onCreate. Each row carries its Baby as the view tag, so the click handler can
 * read the baby back.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elrira.xiaoer.entity.Baby;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;
import com.elrira.xiaoer.until.NetworkUtil;
import com.elrira.xiaoer.until.PreferencesUtil;
import com.elrira.xiaoer.until.RoundCorner;
import com.elrira.xiaoer.view.DialogFactroy;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBabyAcitivity extends Activity implements View.OnClickListener {
	/**
	 * Set as msg.what by GetUserDataThread; MyHandler switches on it.
	 */
	private static final int GET_USER_DATA = 0;
	private BitmapUtil bitmapUtil;
	private RelativeLayout rlAddBaby;
	private LinearLayout llMyBaby;
	/**
	 * Starts as the stored user's babies and is replaced after a successful sync; onClick looks up
	 * row positions in it.
	 */
	private List<Baby> babys;
	private Context context;
	private RelativeLayout rlBack, rlMyBabyTop;
	private TextView tvTitle;
	private MyHandler myHandler;
	/**
	 * Supplies the id for the fetch and is replaced by the parsed server user on success.
	 */
	private User user;
	/**
	 * Created on the first networked resume and reused on later ones.
	 */
	private Dialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mybaby);
		context = this;
		bitmapUtil = BitmapUtil.getInstance(context);
		user = AppXiaoer.getUser(context);
		myHandler = new MyHandler();
		findView();
		// No rows or listeners are set up here; onResume calls initView, either directly or once
		// the fetch returns.
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean hasNetwork = NetworkUtil.checkNetworkInfo(context);
		if (hasNetwork) {
			// Shown only if it is not already up, so a repeated resume does not show it twice.
			if (loadingDialog == null) {
				loadingDialog = DialogFactroy.getDialog(context);
			}
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
			new GetUserDataThread().start();
		} else {
			// Without a network connection, the rows come from the list loaded in initData.
			initView();
		}
	}

	private void findView() {
		rlMyBabyTop = (RelativeLayout) findViewById(R.id.rlMyBabyTop);
		// The title and back button are looked up inside the top bar, not the whole window.
		tvTitle = (TextView) rlMyBabyTop.findViewById(R.id.tvGetPwd);
		llMyBaby = (LinearLayout) findViewById(R.id.llMyBaby);
		rlAddBaby = (RelativeLayout) findViewById(R.id.rlAddBaby);
		rlBack = (RelativeLayout) rlMyBabyTop.findViewById(R.id.rlBack);
	}

	private void initData() {
		// Reads the user again through AppXiaoer into a local, separate from the user field.
		User user = AppXiaoer.getUser(context);
		babys = user.getBabys();
	}

	private void initView() {
		tvTitle.setText("我的宝宝");
		tvTitle.setVisibility(View.VISIBLE);
		rlAddBaby.setOnClickListener(this);
		rlBack.setOnClickListener(this);
		addBabyView();
	}

	private void addBabyView() {
		// Rows are cleared first because this runs on every resume; with two babies, a second
		// resume would otherwise show four rows.
		if (llMyBaby.getChildCount() != 0) {
			llMyBaby.removeAllViews();
		}
		if (babys == null || babys.size() == 0) {
			return;
		}
		for (int i = 0; i < babys.size(); i++) {
			View view = View.inflate(context, R.layout.baby_item, null);
			ImageView ivBabyHeader = (ImageView) view.findViewById(R.id.ivBabyHeader);
			TextView tvBabyName = (TextView) view.findViewById(R.id.tvBabyName);
			TextView tvBabyDate = (TextView) view.findViewById(R.id.tvBabyDate);
			TextView tvBabyGender = (TextView) view.findViewById(R.id.tvBabyGender);
			TextView tvAcquiesce = (TextView) view.findViewById(R.id.tvAcquiesce);
			Baby baby = babys.get(i);
			// An icon is loaded only when one is set, and the bitmap reaches this row's image view
			// through its own ImageHandler.
			if (baby.getIcon() != null && !TextUtils.isEmpty(baby.getIcon())) {
				bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG_MIDDLE
						+ baby.getIcon(), new ImageHandler(ivBabyHeader), 0);
			}
			tvBabyName.setText(baby.getName());
			// A month value of 5, for example, shows as "5个月".
			tvBabyDate.setText(baby.getMonth() + "个月");
			// Only "m" and "f" set the text; any other value leaves the layout's text.
			if (baby.getGender().equals("m")) {
				tvBabyGender.setText("男宝宝");
			} else if (baby.getGender().equals("f")) {
				tvBabyGender.setText("女宝宝");
			}
			// 0 marks the default baby and 1 hides the label; other values leave it as inflated.
			if (baby.getAcquiesce() == 0) {
				tvAcquiesce.setText("默认宝宝");
			} else if (baby.getAcquiesce() == 1) {
				tvAcquiesce.setVisibility(View.GONE);
			}
			// Lets onClick get the Baby object back from the clicked row.
			view.setTag(baby);
			view.setOnClickListener(this);
			llMyBaby.addView(view);
		}
	}

	@Override
	public void onClick(View v) {
		// The add and edit paths share this intent; only editing adds the baby and index extras.
		Intent intent = new Intent();
		intent.setClass(context, EditBabyDataActivity.class);
		switch (v.getId()) {
		case R.id.rlAddBaby:
			startActivity(intent);
			break;
		case R.id.rlBack:
			onBackPressed();
			break;
		case R.id.llBabyItem:
			Baby baby = (Baby) v.getTag();
			// The tag holds the same object that was taken from babys, so indexOf finds its
			// position.
			int index = babys.indexOf(baby);
			intent.putExtra("baby", baby);
			intent.putExtra("index", index);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	/**
	 * Bound to one row's ImageView, so each bitmap lands on the row that asked for it.
	 */
	private class ImageHandler extends Handler {
		ImageView imageView;

		private ImageHandler(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bitmap bitmap = (Bitmap) msg.obj;
			bitmap = RoundCorner.toRoundBitmap(bitmap);
			imageView.setImageBitmap(bitmap);
		}
	}

	private class GetUserDataThread extends Thread {

		@Override
		public void run() {
			super.run();
			// The network call runs here, off the main thread; the raw reply string is handed to
			// MyHandler.
			String result = HttpConnector.getUserData(user.getId(),
					HttpConnector.GET_USER_DATA);
			Message msg = myHandler.obtainMessage();
			msg.what = GET_USER_DATA;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

	/**
	 * Created in onCreate on the main thread, so handleMessage runs there and may update views.
	 */
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GET_USER_DATA:
				String result = (String) msg.obj;
				// The dialog is closed before parsing, so a bad reply still closes it.
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					// Only code 0 replaces the user. The new user is stored in AppXiaoer and in
					// preferences before the rows are rebuilt. A failed sync builds them from the
					// stored user.
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						user = new Gson().fromJson(objStr, User.class);
						AppXiaoer.setUser(user);
						PreferencesUtil.setUser(context, objStr);
						babys = user.getBabys();
						initView();
					} else {
						initView();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					initView();
				}
			default:
				break;
			}
		}

	}
}
