/*
 * Shows one notice's detail page in a web view. The notice id and user id arrive as intent extras
 * and are appended as query parameters to the notice details address, and the page loads with
 * JavaScript enabled. Downloads started by the page go to another app only for plain http links.
 */
package com.elrira.xiaoer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.view.ProgressWebView;

public class NoticeActivity extends Activity implements View.OnClickListener{
	private ProgressWebView wvContent;
	private RelativeLayout rlNoticeTop;
	private RelativeLayout rlBack;
	private TextView tvTitle;
	
	private int noticeId;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		
		Intent data=getIntent();
		// A missing id becomes -1, and a missing userId is appended to the query as the text null.
		noticeId=data.getIntExtra("id", -1);
		userId = data.getStringExtra("userId");
		
		findView();
		initView();
	}

	private void findView() {
		wvContent=(ProgressWebView) findViewById(R.id.wvContent);
		rlNoticeTop=(RelativeLayout) findViewById(R.id.rlNoticeTop);
		// The title reuses the shared header's tvGetPwd view, which initView shows and relabels.
		tvTitle=(TextView) findViewById(R.id.tvGetPwd);
		rlBack=(RelativeLayout) rlNoticeTop.findViewById(R.id.rlBack);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText("公告详情");
		
		rlBack.setOnClickListener(this);
		
		wvContent.getSettings().setJavaScriptEnabled(true);
		
		//下载
		wvContent.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,
					long contentLength) {
				if(url != null && url.startsWith("http://")){
		               Intent intent = new Intent(Intent.ACTION_VIEW, 
		                       Uri.parse(url));
		              startActivity(intent);
		           }
				
			}
		});
		wvContent.loadUrl(HttpConnector.NOTICE_DETAILS + "id="+noticeId+"&userid="+userId);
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
