/*
 * Shows six training categories as ViewPager pages and, for the page in view, the child's latest
 * evaluation score, with a button that either starts an evaluation or opens training content.
 * initData builds four parallel six-entry lists (page images, button backgrounds, colours,
 * titles). When a network is available it also starts GetTrainThread, which fetches the user's
 * categories and hands the reply to MyHandler on the main thread, where it is parsed into cats.
 * initScoreView is the shared step that redraws the score area and button for a page; page
 * changes, the server reply and onActivityResult all feed it or overwrite what it shows. Index
 * alignment matters throughout: page position, list index and cats index must refer to the same
 * category.
 */
package com.elrira.xiaoer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.adpter.SixTrainPageAdpter;
import com.elrira.xiaoer.entity.TrainCat;
import com.elrira.xiaoer.entity.TrainResult;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.NetworkUtil;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SixTrainActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Message code shared by GetTrainThread and MyHandler for the training-category reply.
	 */
	private static final int GET_TRAIN = 0;
	private Context context;
	private ViewPager vpTrain;
	private Button btnBegin, btnOtherEvaluation;
	private List<Drawable> imgs, btnImgs;
	private List<Integer> colors;
	private List<String> titles;
	private List<TrainCat> cats;
	private ImageView ivLeft, ivRight, ivBack;
	/**
	 * currentIndex mirrors the ViewPager page; currentResult indexes the current category's
	 * results list and is read by the "现在开始" branch in onClick.
	 */
	private int currentIndex = 0, currentResult = 0;
	private TextView tvScore, tvTitle;
	private Dialog loadingDialog;

	private MyHandler myHandler;
	private User user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_six_train);
		context = this;
		findView();
		// initData runs before initView because the adapter needs the filled lists. The server
		// reply is only handled after onCreate returns, so the views are already set up when
		// initScoreView runs from MyHandler.
		initData();
		initView();
	}

	private void findView() {
		vpTrain = (ViewPager) findViewById(R.id.vpTrain);
		btnBegin = (Button) findViewById(R.id.btnBegin);
		ivLeft = (ImageView) findViewById(R.id.ivLeft);
		ivRight = (ImageView) findViewById(R.id.ivRight);
		tvScore = (TextView) findViewById(R.id.tvScore);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		ivBack = (ImageView) findViewById(R.id.ivBack);
		btnOtherEvaluation = (Button) findViewById(R.id.btnEvaluation);
	}

	@SuppressWarnings("deprecation")
	private void initData() {
		user = AppXiaoer.getUser(context);
		// Created on the main thread, so its handleMessage runs on the UI thread and may touch
		// views.
		myHandler = new MyHandler();
		imgs = new ArrayList<Drawable>();
		btnImgs = new ArrayList<Drawable>();
		colors = new ArrayList<Integer>();
		titles = new ArrayList<String>();
		
		// Each list is indexed by page position; all four need the same six entries in the same
		// order, and onPageSelected treats position 5 as the last page.
		imgs.add(getResources().getDrawable(R.drawable.big_train_img));
		imgs.add(getResources().getDrawable(R.drawable.hand_elaboration_img));
		imgs.add(getResources().getDrawable(R.drawable.adapt_img));
		imgs.add(getResources().getDrawable(R.drawable.language_img));
		imgs.add(getResources().getDrawable(R.drawable.social_img));
		imgs.add(getResources().getDrawable(R.drawable.attention_img));

		btnImgs.add(getResources().getDrawable(R.drawable.btn_big_train_bg));
		btnImgs.add(getResources().getDrawable(R.drawable.btn_hand_elaboration_bg));
		btnImgs.add(getResources().getDrawable(R.drawable.btn_adapt_bg));
		btnImgs.add(getResources().getDrawable(R.drawable.btn_language_bg));
		btnImgs.add(getResources().getDrawable(R.drawable.btn_social_bg));
		btnImgs.add(getResources().getDrawable(R.drawable.btn_attention_bg));

		colors.add(getResources().getColor(R.color.big_train));
		colors.add(getResources().getColor(R.color.hand_elaboration));
		colors.add(getResources().getColor(R.color.adapt));
		colors.add(getResources().getColor(R.color.language));
		colors.add(getResources().getColor(R.color.social));
		colors.add(getResources().getColor(R.color.attention));

		titles.add("大运动训练");
		titles.add("手精细训练");
		titles.add("适应训练");
		titles.add("语言训练");
		titles.add("社交训练");
		titles.add("注意力训练");
		
		// true when a network connection is available
		boolean hasNetwork = NetworkUtil.checkNetworkInfo(context);
		// Offline the page keeps the "no evaluation yet" state.
		if (hasNetwork) {
			// The dialog is created once and reused. GetTrainThread, and with it the dismiss in
			// MyHandler, only runs on this path, so the handler never sees a null dialog.
			if (loadingDialog == null) {
				loadingDialog = DialogFactroy.getDialog(context);
			}
			loadingDialog.show();
			new GetTrainThread().start();
		} else {
			ToastUtil.showToast(getResources().getString(R.string.no_network), context);
		}
	}

	private void initView() {
		vpTrain.setAdapter(new SixTrainPageAdpter(context, imgs, colors, titles));
		vpTrain.setOnPageChangeListener(this);
		ivLeft.setOnClickListener(this);
		ivBack.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		btnBegin.setOnClickListener(this);
		btnOtherEvaluation.setOnClickListener(this);
		// cats is still null here because the fetch has not answered yet, so the first page starts
		// in the "not evaluated" state.
		initScoreView(0);
	}

	/**
	 * Resets currentResult to 0 on every call, so a result picked earlier in
	 * OtherEvaluationActivity is dropped when the page changes or new data arrives.
	 */
	private void initScoreView(int position) {
		tvTitle.setText("最近一次测评得分");
		currentResult = 0;
		// A page index past the end of cats, or a category whose results list is null or empty,
		// shows the "not evaluated" state.
		if (cats != null && cats.size()>0) {
			int catsSize = cats.size();
			if(position < catsSize){
				List<TrainResult> trainResult = cats.get(position).getResults();
				if (trainResult != null && trainResult.size() > 0) {
					// Shows the first result. For example, results with scores 80 and 65 show
					// "80", matching currentResult 0.
					tvScore.setText(trainResult.get(0).getScore() + "");
					btnOtherEvaluation.setVisibility(View.VISIBLE);
					btnBegin.setText("现在开始");
				} else {
					tvScore.setText("您的宝宝还没做过评测");
					btnBegin.setText("现在开始评测");
					btnOtherEvaluation.setVisibility(View.INVISIBLE);
				}
			}else{
				tvScore.setText("您的宝宝还没做过评测");
				btnBegin.setText("现在开始评测");
				btnOtherEvaluation.setVisibility(View.INVISIBLE);
			}
		} else {
			tvScore.setText("您的宝宝还没做过评测");
			btnBegin.setText("现在开始评测");
			btnOtherEvaluation.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
		
	}

	@SuppressLint("NewApi")
	@Override
	public void onPageSelected(int position) {
		currentIndex = position;
		// On page 0 only the right arrow shows, and on page 5 only the left. This keeps the arrow
		// clicks in onClick within 0..5.
		if (position == 0) {
			ivLeft.setVisibility(View.GONE);
		} else {
			ivLeft.setVisibility(View.VISIBLE);
		}
		if (position == 5) {
			ivRight.setVisibility(View.GONE);
		} else {
			ivRight.setVisibility(View.VISIBLE);
		}
		// View.setBackground needs a newer API level than the project's minimum, hence the NewApi
		// suppression.
		btnBegin.setBackground(btnImgs.get(position));
		initScoreView(position);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			onBackPressed();
			break;
		case R.id.ivLeft:
			// The arrow changes currentIndex first; setCurrentItem then fires onPageSelected,
			// which writes the same value back and redraws the score.
			currentIndex--;
			vpTrain.setCurrentItem(currentIndex);
			break;
		case R.id.ivRight:
			currentIndex++;
			vpTrain.setCurrentItem(currentIndex);
			break;
		case R.id.btnEvaluation:
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// This button is visible only when initScoreView found results for the current page,
			// so cats.get(currentIndex) exists here. The whole TrainCat is passed as a
			// Serializable.
			bundle.putSerializable("results", cats.get(currentIndex));
			intent.putExtras(bundle);
			intent.setClass(context, OtherEvaluationActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.btnBegin:
			// The action is chosen by the button's label, so these strings must stay identical to
			// the ones set in initScoreView.
			String strTitle = ((TextView) v).getText().toString();
			if (strTitle.equals("现在开始评测")) {
				this.finish();
				// evaluationState is set to 0 before the tab is checked and setEvaluationShow
				// runs, then set to 1 afterwards. The static MainActivity members are used
				// directly.
				MainActivity.evaluationState = 0;
				MainActivity.rbEvaluation.setChecked(true);
				MainActivity.setEvaluationShow();
				MainActivity.evaluationState = 1;
			} else if (strTitle.equals("现在开始")) {
				TrainCat trainCat = cats.get(currentIndex);
				String cat = trainCat.getCat();
				// currentResult is the result picked in OtherEvaluationActivity, else the first
				// one. The button shows "现在开始" only when that list is non-empty.
				TrainResult trainResult = trainCat.getResults().get(currentResult);
				int stage = trainResult.getStage();
				int score = trainResult.getScore();
				// Builds stage/cat/score; for example stage 3, cat "x" and score 75 give "3/x/75",
				// passed to TrainContentActivity as "mUrl".
				String urlPath = stage + "/" + cat + "/" + score;
				Intent trainIntent = new Intent();
				trainIntent.putExtra("mUrl", urlPath);
				trainIntent.setClass(this, TrainContentActivity.class);
				startActivity(trainIntent);
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null data intent leaves the display and currentResult unchanged. Otherwise the
		// returned score replaces the shown one and "index" (default 0) chooses which result
		// "现在开始" will use.
		if(data != null){
			TrainResult trainResult = (TrainResult) data.getSerializableExtra("trainResult");
			tvScore.setText(trainResult.getScore() + "");
			tvTitle.setText("本次测评得分");
			currentResult = data.getIntExtra("index", 0);
		}
	}

	private class GetTrainThread extends Thread {

		@Override
		public void run() {
			super.run();
			// The blocking network call runs off the main thread; its string reply travels in
			// msg.obj.
			String result = HttpConnector.getTrain(user.getId(), HttpConnector.GET_TRAIN);
			Message msg = myHandler.obtainMessage();
			msg.what = GET_TRAIN;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}
	
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GET_TRAIN:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				String result = (String) msg.obj;
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					// Code 0 means "object" holds a JSON array of TrainCat. Any other code toasts
					// the server's "result" text and redraws using whatever cats already held.
					if (code == 0) {
						String jsonObj = jsonResult.getString("object");
						cats = new Gson().fromJson(jsonObj, new TypeToken<List<TrainCat>>() {
						}.getType());
						initScoreView(currentIndex);
					} else {
						ToastUtil.showToast(jsonResult.getString("result"), context);
						initScoreView(currentIndex);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showToast(getResources().getString(R.string.socket_time_out), context);
				}
				break;
			}
		}
	}
}
