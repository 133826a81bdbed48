/*
 * Shows an event location's latitude and longitude as text under the title "活动地点". The Geo comes
 * from the Serializable extra "geo" and is read in onCreate before initView uses it; the back
 * button returns to the previous screen.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrira.xiaoer.entity.Geo;

/**
 * 活动地点（经纬度）
 *
 */
public class MapActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rlMapTop;
	private RelativeLayout rlBack;
	private TextView tvTitle;
	private TextView tvLat;
	private TextView tvLng;

	private Geo geo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		geo = (Geo) getIntent().getSerializableExtra("geo");
		findView();
		initView();
	}

	private void findView() {
		rlMapTop = (RelativeLayout) findViewById(R.id.rlMapTop);
		tvTitle = (TextView) rlMapTop.findViewById(R.id.tvGetPwd);
		rlBack = (RelativeLayout) rlMapTop.findViewById(R.id.rlBack);
		tvLat = (TextView) findViewById(R.id.tvLat);
		tvLng = (TextView) findViewById(R.id.tvLng);
	}

	private void initView() {
		tvTitle.setText("活动地点");
		rlBack.setOnClickListener(this);
		// Each coordinate is appended in Java's double-to-text form; for example, a latitude of
		// 31.23 shows as "纬度：31.23".
		tvLat.setText("纬度：" + geo.getLat());
		tvLng.setText("经度：" + geo.getLng());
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
