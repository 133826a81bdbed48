/*
 * Settings screen with a client-agreement entry and a logout button, both handled by a single
 * onClick. The agreement row opens LoadWebViewActivity. Logout clears both the stored user and the
 * cached user in AppXiaoer before closing the screen.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.elrira.xiaoer.until.PreferencesUtil;
import com.elrira.xiaoer.until.ToastUtil;

/**
 * 设置页面（“我的”右上角）：客户端协议、退出登录
 */
public class AppSetingActivity extends Activity implements View.OnClickListener {

	private Context context;
	private RelativeLayout rlBack;
	private RelativeLayout rlAgreement;
	private Button btnLogout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appseting);
		context = this;
		findView();
		initData();
	}

	private void findView() {
		// The back button is part of the included top bar, so it is looked up inside that view.
		View rlLoginTop = findViewById(R.id.rlLoginTop);
		rlBack = (RelativeLayout) rlLoginTop.findViewById(R.id.rlBack);
		rlAgreement = (RelativeLayout) findViewById(R.id.rlAgreement);
		btnLogout = (Button) findViewById(R.id.btnLogout);
	}

	private void initData() {
		rlBack.setOnClickListener(this);
		rlAgreement.setOnClickListener(this);
		btnLogout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlBack:
			onBackPressed();
			break;
		// 客户端协议
		case R.id.rlAgreement:
			Intent intent = new Intent();
			intent.setClass(context, LoadWebViewActivity.class);
			intent.putExtra("From", "AboutXiaoErActivity");
			startActivity(intent);
			break;
		// 退出登录：清除保存的用户，回到“我的”后显示未登录的界面
		case R.id.btnLogout:
			// Both copies of the user must be cleared. AppXiaoer.getUser reloads from preferences
			// whenever its cache is null, so clearing only the cache would bring the user back on
			// the next call, and clearing only the preferences would leave the cached user logged
			// in.
			PreferencesUtil.clearUser(context);
			AppXiaoer.setUser(null);
			ToastUtil.showToast("已退出登录", context);
			finish();
			break;
		default:
			break;
		}
	}
}
