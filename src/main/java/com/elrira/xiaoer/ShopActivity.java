/*
 * Opens the mall address passed in the "url" extra inside a ProgressWebView with JavaScript
 * enabled, under the title "商城". The page is loaded once in initView, and the back button returns
 * to the previous screen.
 */
package com.elrira.xiaoer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrira.xiaoer.view.ProgressWebView;

/**
 * 商城：在网页中打开首页数据给出的商城地址（extra "url"）
 */
public class ShopActivity extends Activity implements View.OnClickListener{
	private ProgressWebView wvShop;
	private RelativeLayout rlShopTop;
	private RelativeLayout rlBack;
	private TextView tvTitle;
	
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);
		
		// The address is read before initView runs, because initView loads it; without the extra,
		// url is null.
		url = getIntent().getStringExtra("url");
		
		findView();
		initView();
	}

	private void findView() {
		wvShop=(ProgressWebView) findViewById(R.id.wvShop);
		rlShopTop=(RelativeLayout) findViewById(R.id.rlShopTop);
		tvTitle=(TextView) rlShopTop.findViewById(R.id.tvGetPwd);
		rlBack=(RelativeLayout) rlShopTop.findViewById(R.id.rlBack);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		// The title view in the shared top bar is made visible here regardless of its setting in
		// the layout.
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText("商城");
		
		rlBack.setOnClickListener(this);
		
		// JavaScript is switched on before loadUrl, so scripts already run on the first page load.
		wvShop.getSettings().setJavaScriptEnabled(true);
		wvShop.loadUrl(url);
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
