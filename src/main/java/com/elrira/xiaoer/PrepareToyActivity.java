/*
 * Shows the toy package for one evaluation stage and starts that stage's evaluation. The stage
 * number and the days until evaluation come from the launching Intent. GetToyDataThread fetches
 * the stage's toy data off the main thread and posts the raw reply to ToyHandler, which fills
 * mShowToyArrayList, the list the grid adapter reads. The start button opens a web view with
 * request code 1003, and onActivityResult handles its reply.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.adpter.ToyListAdapter;
import com.elrira.xiaoer.entity.ToyData;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.ToastUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PrepareToyActivity extends Activity implements View.OnClickListener{
	private RelativeLayout mEvaluationTop,btnBack;
	private TextView tvTitle;
	private ImageButton imgbut;
	private ImageView mStageIcon;
	private GridView mToyTable;
	private Button mStartEvaluation;
	private ToyListAdapter mToyListAdapter;
	private ToyHandler mHandler;
	private ToyData mToyData;
	private ArrayList<ToyData> mToyArrayList,mShowToyArrayList;
	private int mCurrentStage;
	private String  mToyPackageBuyUrl,mAfterDay;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preparetoy);
		// A missing "currentstage" extra falls back to stage 1.
		mCurrentStage = getIntent().getIntExtra("currentstage",1);
		mAfterDay = getIntent().getStringExtra("afterday");
		FindAllView();
		InitAllView();
		new GetToyDataThread().start();
	}
	
	private void FindAllView(){
		mEvaluationTop = (RelativeLayout)findViewById(R.id.preparetop);
		tvTitle=(TextView)mEvaluationTop.findViewById(R.id.tvGetPwd);
		btnBack = (RelativeLayout)mEvaluationTop.findViewById(R.id.rlBack);
		imgbut = (ImageButton)mEvaluationTop.findViewById(R.id.ibImageBtn);
		mStageIcon = (ImageView)findViewById(R.id.stageicon);
		mToyTable = (GridView) findViewById(R.id.toytable);
		mStartEvaluation = (Button) findViewById(R.id.startevaluation);
	}
	private void InitAllView(){
		btnBack.setVisibility(View.VISIBLE);
		imgbut.setVisibility(View.VISIBLE);
		imgbut.setImageResource(R.drawable.notice_icon);
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText(R.string.evaluation);
		
		SetStageImage();
		mHandler = new ToyHandler();
		mShowToyArrayList = new ArrayList<ToyData>();
		mToyListAdapter = new ToyListAdapter(mShowToyArrayList, this);
		mToyTable.setAdapter(mToyListAdapter);
		btnBack.setOnClickListener(this);
		imgbut.setOnClickListener(this);
		mStartEvaluation.setOnClickListener(this);
		// When present, afterday must be numeric text. For example, "3" shows 3天后可以评测 on a grey
		// button that ignores taps. setClickable(false) has to come after the setOnClickListener
		// call above, since setting a listener makes the view clickable again.
		if (!TextUtils.isEmpty(mAfterDay) && Integer.valueOf(mAfterDay) > 0){
			mStartEvaluation.setText(String.valueOf(mAfterDay)+"天后可以评测");
			mStartEvaluation.setBackgroundResource(R.drawable.btn_collect_forbid);
			mStartEvaluation.setClickable(false);
		}
	}
	
	private void SetStageImage(){
		// Stages 1 to 8 each pick their own package image; any other value leaves the image the
		// layout already has.
		switch (mCurrentStage) {
		case 1:
			mStageIcon.setImageResource(R.drawable.toypackage1);
			break;
		case 2:
			mStageIcon.setImageResource(R.drawable.toypackage2);
			break;
		case 3:
			mStageIcon.setImageResource(R.drawable.toypackage3);
			break;
		case 4:
			mStageIcon.setImageResource(R.drawable.toypackage4);
			break;
		case 5:
			mStageIcon.setImageResource(R.drawable.toypackage5);
			break;
		case 6:
			mStageIcon.setImageResource(R.drawable.toypackage6);
			break;
		case 7:
			mStageIcon.setImageResource(R.drawable.toypackage7);
			break;
		case 8:
			mStageIcon.setImageResource(R.drawable.toypackage8);
			break;
		default:
			break;
		}
	}
	
	private class GetToyDataThread extends Thread{
		@Override
		public void run() {
			super.run();
			User user = AppXiaoer.getUser(PrepareToyActivity.this);
			// With no stored user nothing is fetched or posted, so the grid stays empty.
			if(user != null){
			String result = HttpConnector.getToyInfo(String.valueOf(mCurrentStage));
			Message msg = new Message();
            msg.what = 1;
            msg.obj = result;
            mHandler.sendMessage(msg);
			}
		}
	}
	
	private class ToyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject jsonObj;
			switch (msg.what) {
			case 1:
				String result = (String) msg.obj;
				try {
					jsonObj = new JSONObject(result);
					int code = jsonObj.getInt("code");
					if(code == 0){
						JSONObject objObj =  jsonObj.getJSONObject("object");
						mToyPackageBuyUrl = objObj.getString("url");
						mToyArrayList  = (ArrayList<ToyData>) new Gson().fromJson(objObj.getString("toy"), new TypeToken<ArrayList<ToyData>>() {}.getType());
						// At most six toys are shown. With 8 toys the loop copies indices 0
						// through 5; with 5 or fewer toys, all of them are copied.
						if(mToyArrayList.size()>5){
							for (int i = 0; i <= 5; i++) {
								mShowToyArrayList.add(mToyArrayList.get(i));
							}
						}else{
							mShowToyArrayList.addAll(mToyArrayList);
						}
						// The adapter was built on mShowToyArrayList, so notifying it is enough to
						// draw the new toys.
						SetToyData();
					}else{
						ToastUtil.showToast(jsonObj.getString("result"),
								PrepareToyActivity.this);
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

	private void SetToyData(){
		mToyListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		 // 1003 is the request code of the evaluation page; RESULT_CANCELED with "notfinish" equal to 0
		 // opens the history screen and closes this one.
		 if(resultCode == RESULT_CANCELED && requestCode == 1003){
			if (data == null) {

				return;
			}
			// A missing "notfinish" extra counts as 1, so only an explicit 0 moves on to the
			// history screen.
			int notfinish = data.getIntExtra("notfinish", 1);
			if (notfinish == 0) {
				Intent intent = new Intent();
				intent.setClass(this, HistoryEvaluationActivity.class);
				startActivity(intent);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlBack:
			finish();
			break;
		case R.id.ibImageBtn:
			Intent informationIntent = new Intent(this, InformationActivity.class);
			// InformationActivity is started without a request code, so no result from it comes
			// back here.
			informationIntent.putExtra("information", 3);
			startActivity(informationIntent);
			break;
		case R.id.startevaluation:
			Intent intent=new Intent();
			// The stage goes as a string under "Stage", and "From" names this screen;
			// onActivityResult matches the reply on request code 1003.
			intent.setClass(this,LoadWebViewActivity.class);
			intent.putExtra("From","PrepareToyActivity");
			intent.putExtra("Stage",String.valueOf(mCurrentStage));
			startActivityForResult(intent, 1003);
			break;
		default:
			break;
		}
	}
}
