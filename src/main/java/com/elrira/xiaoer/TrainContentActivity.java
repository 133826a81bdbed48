/*
 * Shows a training-content page by loading SIX_TRAIN plus the path from the "mUrl" extra into a
 * ProgressWebView with JavaScript enabled. The path is read in onCreate before initView builds the
 * address; the back button closes the screen.
 */
package com.elrira.xiaoer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.view.ProgressWebView;

/**
 * 训练内容
 */
public class TrainContentActivity extends Activity implements View.OnClickListener{
	private ProgressWebView wvContent;
	private RelativeLayout rlTrainTop;
	private RelativeLayout rlBack;
	private TextView tvTitle;

	// "stage/cat/score", put by SixTrainActivity
	private String mUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_content);

		// The key "mUrl" must match the key the sending screen uses, or the path is null.
		mUrl = getIntent().getStringExtra("mUrl");

		findView();
		initView();
	}

	private void findView() {
		wvContent=(ProgressWebView) findViewById(R.id.wvContent);
		rlTrainTop=(RelativeLayout) findViewById(R.id.rlTrainTop);
		tvTitle=(TextView) rlTrainTop.findViewById(R.id.tvGetPwd);
		rlBack=(RelativeLayout) rlTrainTop.findViewById(R.id.rlBack);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText("训练内容");

		rlBack.setOnClickListener(this);

		wvContent.getSettings().setJavaScriptEnabled(true);
		// The path is appended as is; for example, mUrl "1/2/80" loads SIX_TRAIN + "1/2/80".
		wvContent.loadUrl(HttpConnector.SIX_TRAIN + mUrl);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.rlBack:
				onBackPressed();
				break;
		}
	}

}
