/*
 * Shows one card's details by loading a server page into a ProgressWebView under a title taken
 * from the card. The Card arrives as the Serializable extra "card"; onCreate reads it before
 * findView and initView, because initView needs it.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrira.xiaoer.entity.Card;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.view.ProgressWebView;

/**
 * 卡券详情
 *
 */
public class CardDetailsActivity extends Activity implements View.OnClickListener {
	private ProgressWebView wvContent;
	private RelativeLayout rlCardDetailsTop;
	private RelativeLayout rlBack;
	private TextView tvTitle;

	private Card card;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_details);
		// Without a "card" extra, card is null and initView fails at getTitle.
		card = (Card) getIntent().getSerializableExtra("card");
		findView();
		initView();
	}

	private void findView() {
		wvContent = (ProgressWebView) findViewById(R.id.wvContent);
		rlCardDetailsTop = (RelativeLayout) findViewById(R.id.rlCardDetailsTop);
		tvTitle = (TextView) rlCardDetailsTop.findViewById(R.id.tvGetPwd);
		rlBack = (RelativeLayout) rlCardDetailsTop.findViewById(R.id.rlBack);
	}

	private void initView() {
		tvTitle.setText(card.getTitle());
		rlBack.setOnClickListener(this);
		// The numeric id is appended as decimal text; for example, id 42 loads GET_MY_CARD_DEATILS
		// + "42".
		wvContent.loadUrl(HttpConnector.GET_MY_CARD_DEATILS + card.getId());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlBack:
			onBackPressed();
			break;
		}
	}

}
