/*
 * Main navigation screen: four tab fragments are stacked in one container and switched with
 * hide/show transactions driven by a bottom RadioGroup. Views, fragments and the FragmentManager
 * are held in static fields, so the static setEvaluationShow can switch tabs from elsewhere, but
 * only after onCreate has run. onCreate reads a launch-origin code from the intent, then wires
 * views and fragments and starts an update check. Back must be pressed twice within three seconds
 * to leave.
 */
package com.elrira.xiaoer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elrira.xiaoer.fragment.FragmentEvaluation;
import com.elrira.xiaoer.fragment.FragmentExpert;
import com.elrira.xiaoer.fragment.FragmentMain;
import com.elrira.xiaoer.fragment.FragmentMine;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateConfig;
import com.umeng.update.UpdateResponse;

/**
 * 主导航界面
 */
public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener{
	private Context context;
	/**
	 * Static so the static setEvaluationShow and setDefaultColor can reach them; all are null
	 * until onCreate runs findView and init.
	 */
	private static RadioGroup rgMenu;
	public static RadioButton rbMain,rbEvaluation,rbExpert,rbMine;
	private static Fragment fragmentMain,fragmentEvaluation,fragmentExpert,fragmentMine;
	private static FragmentManager fm;
	/**
	 * Starts at -1, so the first back press is always more than three seconds after it and only
	 * shows the toast.
	 */
	private long lastClickBackTime = -1;
	private static final int QUIT_CONFIRM_TIME = 3000;
	/**
	 * When not 1, selecting the evaluation tab switches no fragment.
	 */
	public static int evaluationState = 1;
	/**
	 * Launch-origin codes compared against fromWhere in init.
	 */
	public static int FROM_DATA = 0;
	public static int FROM_DEFAULT = 1;
	public static int FROM_LOOK = 2;
	public static int fromWhere;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_main);
		context = this;
		Intent intent = this.getIntent();
		// The launching intent must carry extras; a missing "fromWhere" key reads as 0, which
		// matches FROM_DATA.
		fromWhere = intent.getExtras().getInt("fromWhere");
		findView();
		init();
	}
	
	private void findView(){
		rgMenu = (RadioGroup) this.findViewById(R.id.rgMenu);
		rbMain = (RadioButton) findViewById(R.id.rbMain);
		rbEvaluation = (RadioButton) findViewById(R.id.rbEvaluation);
		rbExpert = (RadioButton) findViewById(R.id.rbExpert);
		rbMine = (RadioButton) findViewById(R.id.rbMine);
	}
	
	private void init(){
		// Registered before the setChecked calls below, so those calls run onCheckedChanged, which
		// hides the other fragments and shows the matching one.
		rgMenu.setOnCheckedChangeListener(this);
		
		fragmentMain = new FragmentMain();
		fragmentEvaluation = new FragmentEvaluation();
		fragmentExpert = new FragmentExpert();
		fragmentMine = new FragmentMine();
		
		fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// All four fragments share one container and are never replaced, so each keeps its state;
		// which one is visible depends only on show/hide calls.
		ft.add(R.id.fl_main_container, fragmentMain);
		ft.add(R.id.fl_main_container, fragmentEvaluation);
		ft.add(R.id.fl_main_container, fragmentExpert);
		ft.add(R.id.fl_main_container, fragmentMine);
		
		if (fromWhere == FROM_DATA) {
			ft.show(fragmentMain);
			ft.commit();
			rbMine.setChecked(true);
		} else if (fromWhere == FROM_DEFAULT) {
			ft.show(fragmentMain);
			rbMain.setChecked(true);
			ft.commit();
			rbMain.setChecked(true);
		} else if(fromWhere == FROM_LOOK){
			ft.show(fragmentMine);
			ft.commit();
			rbMain.setChecked(true);
		}
		/***友盟检查更新***/
		UpdateConfig.setDebug(true);
		// The update check runs on any network, not just Wi-Fi, and update results pop up
		// automatically.
		UmengUpdateAgent.setUpdateCheckConfig(true);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
        UmengUpdateAgent.setUpdateAutoPopup(true);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			
			@Override
			public void onUpdateReturned(int status, UpdateResponse updateInfo) {
				// Only status 3 gives feedback; every other status is ignored here.
				switch (status) {
	            case 3: // time out
	                Toast.makeText(MainActivity.this, "检测更新超时", Toast.LENGTH_SHORT).show();
	                break;
	            default:
	            	break;
	            }
			}
		});
	}

	/** 切换至预评估的界面 */
	public static void setEvaluationShow() {
		// Uses commitAllowingStateLoss, so it does not throw if called after the activity's state
		// is saved, but the switch may be lost on restore.
		FragmentTransaction ft = fm.beginTransaction();
		ft.hide(fragmentMain);
		ft.hide(fragmentExpert);
		ft.hide(fragmentMine);
		ft.show(fragmentEvaluation);
		ft.commitAllowingStateLoss();
	}
	
	private static void setDefaultColor(){
		rbMain.setBackgroundResource(R.color.white);
		rbEvaluation.setBackgroundResource(R.color.white);
		rbExpert.setBackgroundResource(R.color.white);
		rbMine.setBackgroundResource(R.color.white);
	}
	
	@Override
	public void onBackPressed() {
		// Example: a press at 10000 ms shows the toast; a second at 12000 (2000 < 3000) exits,
		// while one at 14000 (4000 ≥ 3000) shows the toast again.
		long curTime = System.currentTimeMillis();
		if (curTime - lastClickBackTime >= QUIT_CONFIRM_TIME) {
			lastClickBackTime = curTime;
			Toast.makeText(context, getString(R.string.press_again_to_quit),
					Toast.LENGTH_SHORT).show();
		} else {
			super.onBackPressed();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCheckedChanged(RadioGroup arg0, int id) {
		// Every tab change resets all four buttons to a white background before switching
		// fragments.
		setDefaultColor();
		FragmentTransaction ft = fm.beginTransaction();
		switch (id) {
		case R.id.rbMain:
			ft.hide(fragmentEvaluation);ft.hide(fragmentExpert);ft.hide(fragmentMine);
			ft.show(fragmentMain);
			ft.commit();
			break;
		case R.id.rbEvaluation:
			// The transaction is started but left uncommitted here, so the visible fragment stays
			// as it was.
			if (evaluationState == 1) {
				ft.hide(fragmentMain);ft.hide(fragmentExpert);ft.hide(fragmentMine);
				ft.show(fragmentEvaluation);
				ft.commit();
			}
			break;
		case R.id.rbExpert:
			ft.hide(fragmentMain);ft.hide(fragmentEvaluation);ft.hide(fragmentMine);
			ft.show(fragmentExpert);
			ft.commit();
			break;
		case R.id.rbMine:
			ft.hide(fragmentMain);ft.hide(fragmentEvaluation);ft.hide(fragmentExpert);
			ft.show(fragmentMine);
			ft.commit();
			break;

		default:
			break;
		}

	}

}
