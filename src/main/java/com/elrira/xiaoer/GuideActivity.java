/*
 * Shows the first-run guide: a ViewPager filled by a GuideAdpter that is handed a shared click
 * listener, and that listener opens login, registration or the main screen and then closes the
 * guide. onCreate sets the layout, binds the pager, loads four title and text pairs from string
 * resources, and then attaches the adapter.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elrira.xiaoer.adpter.GuideAdpter;

import java.util.ArrayList;

/**
 *引导页Activity
 */
public class GuideActivity extends Activity {
	/**
	 * Holds this activity; it is passed to the adapter and used by the listener to build intents.
	 */
	private Context context;
	private ViewPager vpGuide;
	private ArrayList<String> titles;
	private ArrayList<String> contents;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_guide);
		findView();
		initData();
		init();
		
		
	}
	
	/**
	 * 初始化所需数据
	 */
	private void initData() {
		titles = new ArrayList<String>();
		contents = new ArrayList<String>();
		
		// Titles and contents are added in the same order, so entry i of one pairs with entry i of
		// the other, four entries each.
		titles.add(getResources().getString(R.string.guide_family));
		titles.add(getResources().getString(R.string.guide_expert));
		titles.add(getResources().getString(R.string.guide_wisdom));
		titles.add(getResources().getString(R.string.start_xiaoer));
		
		contents.add(getResources().getString(R.string.guide_family_text));
		contents.add(getResources().getString(R.string.guide_expert_text));
		contents.add(getResources().getString(R.string.guide_wisdom_text));
		contents.add(getResources().getString(R.string.start_text1));
		
	}

	private void findView() {
		vpGuide = (ViewPager) findViewById(R.id.vpGuide);
	}
	
	@SuppressWarnings("deprecation")
	private void init() {
		// The adapter receives a new instance of the listener defined below.
		GuideAdpter guideAdpter = new GuideAdpter(context,new MyBtnOnClickListenser()); 
		vpGuide.setAdapter(guideAdpter);
	}
	
	
	/**
	 * Routes a click by view id. Each known id starts its target screen and then finishes the
	 * guide, so Back does not return here. Any other id does nothing.
	 */
	public class MyBtnOnClickListenser implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.btnLogin:
				intent.setClass(context, LoginActivity.class);
				startActivity(intent);
				GuideActivity.this.finish();
				break;
			case R.id.btnRegister:
				intent.setClass(context, RegisterActivity.class);
				startActivity(intent);
				GuideActivity.this.finish();
				break;
			// btnRightNow and btnLook take the same path: MainActivity with fromWhere set to
			// MainActivity.FROM_LOOK.
			case R.id.btnRightNow:
				intent.setClass(context, MainActivity.class);
				intent.putExtra("fromWhere",MainActivity.FROM_LOOK);
				startActivity(intent);
				GuideActivity.this.finish();
				break;
			case R.id.btnLook:
				intent.setClass(context, MainActivity.class);
				intent.putExtra("fromWhere",MainActivity.FROM_LOOK);
				startActivity(intent);
				GuideActivity.this.finish();
				break;
			default:
				break;
			}
			
		}
		
	}
}
