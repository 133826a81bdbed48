/*
 * Splash screen that turns on the analytics library's crash capture, waits DELAY milliseconds on a
 * Timer, then forwards to the next screen and finishes. The Timer thread only posts an empty
 * message; MyHandler, created on the main thread, picks GuideActivity or MainActivity from a
 * stored preference flag.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elrira.xiaoer.until.PreferencesUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class StartAcitivity extends Activity {

	/**
	 * Splash duration in milliseconds, so the switch happens about 2 seconds after onCreate.
	 */
	private static int DELAY = 2000;
	private MyHandler myHandler;
	private Timer timer;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		context = this;
		MobclickAgent.setCatchUncaughtExceptions(true);
		MobclickAgent.updateOnlineConfig(this);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking needs the onResume and onPause calls as a pair.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void init() {
		myHandler = new MyHandler();
		timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// TimerTask runs on the Timer's own thread, so it hands off to the main-thread
				// handler instead of starting activities itself.
				myHandler.sendEmptyMessage(0);
			}
		};
		timer.schedule(task, DELAY);
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Intent intent = new Intent();
			// first launch shows the guide once, later launches go straight to the main screen
			boolean hasInstalled = PreferencesUtil.hasInstalled(context);
			if (hasInstalled) {
				intent.setClass(context, GuideActivity.class);
				startActivity(intent);
				// The flag is cleared after the guide starts, so later launches take the
				// MainActivity branch.
				PreferencesUtil.setInstalled(context, false);
				finish();
			} else {
				intent.setClass(context, MainActivity.class);
				intent.putExtra("fromWhere", MainActivity.FROM_DEFAULT);
				startActivity(intent);
				finish();
			}
		}
	}
}
