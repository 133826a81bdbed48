/*
 * Shows one of three server pages in a progress-showing WebView, chosen by the "From" extra
 * together with the "Stage" and "ResultId" extras. onCreate reads the extras, binds the header
 * views, wires listeners and the custom WebViewClient, and only then builds and loads the URL. The
 * client intercepts special evaluation links to either close with a result for the caller or open
 * the nurse list. The back button and back key both walk the WebView's history before closing the
 * activity.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;
import com.elrira.xiaoer.view.ProgressWebView;
import com.umeng.analytics.MobclickAgent;

public class LoadWebViewActivity extends Activity implements View.OnClickListener {
	private ProgressWebView mLoadWebview;
	private RelativeLayout mEvaluationTop;
	private RelativeLayout btnBack;//返回按钮
	private TextView tvTitle;//标题
	private Button mBtnRegister;//结束按钮
	private AlertDialog finishDialog;

	private String mUrl;
	private String mFromActivityName;
	private String mResultId;
	private String mStage;
	/**
	 * Kept so the WebViewClient can add the "notfinish" extra to it and hand it back through
	 * setResult.
	 */
	private Intent lastIntent;
	private User mUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loadwebview);
		lastIntent = getIntent();
		mFromActivityName = lastIntent.getStringExtra("From");
		mResultId = lastIntent.getStringExtra("ResultId");
		mStage = lastIntent.getStringExtra("Stage");

		// findView must run first because initView and initData use the views it binds. initView
		// must run before initData so the client is set before loadUrl.
		findView();
		initView();
		initData();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking, paired with the onPause call below.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	private void findView() {
		mEvaluationTop = (RelativeLayout) findViewById(R.id.historyevaTop);
		tvTitle = (TextView) mEvaluationTop.findViewById(R.id.tvGetPwd);
		btnBack = (RelativeLayout) mEvaluationTop.findViewById(R.id.rlBack);
		mBtnRegister = (Button) mEvaluationTop.findViewById(R.id.btnRegister);
		mLoadWebview = (ProgressWebView) findViewById(R.id.loadwebview);
	}

	private void initData() {
		if (mFromActivityName == null
				|| mFromActivityName.equals("")) {
			ToastUtil.showToast("请求参数获取失败", this);
			finish();
			return;
		}
		// Either a non-empty stage or a non-empty result id selects the evaluation pages. With
		// both empty, only the agreement page is allowed.
		if ((mStage != null && !mStage.equals(""))
				|| (mResultId != null && !mResultId.equals(""))) {
			mUser = AppXiaoer.getUser(this);
			if (mFromActivityName.equals("PrepareToyActivity")) {
				tvTitle.setText("关键期评测");
				btnBack.setVisibility(View.INVISIBLE);
				mBtnRegister.setVisibility(View.VISIBLE);
				mBtnRegister.setText("结束");
				// For example, user id 7, first baby id 12 and stage 3 give DOMAIN_NAME +
				// "/eva/test/start/7/12/3". Only the first baby in the user's list is used.
				mUrl = HttpConnector.DOMAIN_NAME
						+ "/eva/test/start/" + mUser.getId() + "/"
						+ mUser.getBabys().get(0).getId() + "/" + mStage;

			} else if (mFromActivityName.equals("HistoryEvaluationDetailActivity")) {
				tvTitle.setText("评测结果");
				btnBack.setVisibility(View.VISIBLE);
				mBtnRegister.setVisibility(View.INVISIBLE);
				mUrl = HttpConnector.DOMAIN_NAME + "/eva/result/"
						+ mResultId;
			}

		}else if (mFromActivityName.equals("AboutXiaoErActivity")) { 
			tvTitle.setText("客户端协议");
			btnBack.setVisibility(View.VISIBLE);
			mBtnRegister.setVisibility(View.INVISIBLE);
			mUrl = HttpConnector.DOMAIN_NAME + "/agreement";
		} else {
			ToastUtil.showToast("请求参数获取失败", this);
			finish();
		}
		mLoadWebview.loadUrl(mUrl);
	}

	private void initView() {
		tvTitle.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		mBtnRegister.setOnClickListener(this);
		mLoadWebview.getSettings().setJavaScriptEnabled(true);
		mLoadWebview.setWebViewClient(new MyWebViewClient());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rlBack:
				// Steps back through pages first and closes only when there is no page history
				// left.
				if (mLoadWebview.canGoBack()) {
					mLoadWebview.goBack();
				} else {
					finish();
				}
				break;
			case R.id.btnRegister:
				// The dialog is built lazily on the first tap and reused afterwards.
				if(finishDialog == null) {
					finishDialog = DialogFactroy.getEvaluationFinishDialog(this,"您确定要结束吗？结束将不保存本次测的数据");
				}
				finishDialog.show();
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Only the back key with available history is consumed here. Every other key goes to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mLoadWebview.canGoBack()) {
			mLoadWebview.goBack();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			//拦截历史测试
			if (url != null
					&& url.contains("api/eva/history")) {
				// A history link returns "notfinish" 0 and a restart link returns 1. Both use
				// RESULT_CANCELED and close the page.
				lastIntent.putExtra("notfinish", 0);
				setResult(RESULT_CANCELED,lastIntent);
				finish();
				//拦截重测
			} else if (url != null
					&& url.contains("api/eva/restart")) {
				lastIntent.putExtra("notfinish", 1);
				setResult(RESULT_CANCELED,lastIntent);
				finish();
				//拦截联系护士
			} else if (url != null
					&& url.contains("api/eva/nursers")) {
				// Opens the nurse list on top while keeping this page open.
				Intent mIntent = new Intent(LoadWebViewActivity.this,NurserListsActivity.class);
				startActivity(mIntent);
			} else if (url != null
					&& url.contains("====")) {
				// Links containing "====" act as an in-page back step.
				if (mLoadWebview.canGoBack()) {
					mLoadWebview.goBack();
				}
				// 本应用内跳转
			} else {
				// Any other link is loaded inside this WebView rather than handed to another app.
				view.loadUrl(url);
				return super.shouldOverrideUrlLoading(view, url);
			}
			// Returning true marks the intercepted link as handled, so the WebView does not
			// navigate to it.
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

	}

}
