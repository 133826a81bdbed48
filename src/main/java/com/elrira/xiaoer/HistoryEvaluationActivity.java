/*
 * Lists all past evaluations for the signed-in user's first baby and opens the per-stage detail
 * screen when a row is tapped. GetHistoryThread fetches the list off the UI thread and posts two
 * messages to MyHandler. A message with what 0 shows the loading dialog, and one with what 1
 * carries the raw JSON reply, which is parsed with Gson into mHistoryStageList and bound through a
 * fresh adapter. The fetch runs on create and on every pull-to-refresh, and load-more is ended at
 * once. A cancel result from the detail screen may close this list as well.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.adpter.HistoryEvaluationListAdapter;
import com.elrira.xiaoer.entity.HistoryStageData;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;
import com.elrira.xiaoer.view.PullToRefreshLayout;
import com.elrira.xiaoer.view.PullableListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史评测列表
 */
public class HistoryEvaluationActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener,PullToRefreshLayout.OnRefreshListener{

	private PullableListView mHistoryEvaluationList;
	private RelativeLayout mEvaluationTop;
	private HistoryEvaluationListAdapter mHistoryAdapter;
	/**
	 * Replaced as a whole on each successful fetch and shared with the adapter, so onItemClick
	 * reads the same rows the list shows.
	 */
	private ArrayList<HistoryStageData> mHistoryStageList;
	private User mUser;
	private MyHandler myHandler;
	private Dialog loading;
	private TextView tvTitle;
	private RelativeLayout btnBack;
	private PullToRefreshLayout refresh_view;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.historyevaluation);

		// Order matters here. findView must come before initView, which puts listeners on the
		// found views. initView must create myHandler, and mUser must be set, before the thread
		// starts, because the thread reads both.
		findView();
		initView();
		mUser = AppXiaoer.getUser(HistoryEvaluationActivity.this);
		new GetHistoryThread().start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void findView() {
		mHistoryEvaluationList = (PullableListView) findViewById(R.id.historyevaluationlsit);
		mEvaluationTop = (RelativeLayout) findViewById(R.id.historyevaTop);
		tvTitle = (TextView) mEvaluationTop.findViewById(R.id.tvGetPwd);
		btnBack = (RelativeLayout) mEvaluationTop.findViewById(R.id.rlBack);
		refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		
	}

	private void initData() {
		// A new adapter is built on every load instead of updating the old one, so the list shows
		// exactly the latest reply.
		mHistoryAdapter = new HistoryEvaluationListAdapter(mHistoryStageList,this);
		mHistoryEvaluationList.setAdapter(mHistoryAdapter);
	}
	
	private void initView() {
		myHandler = new MyHandler();
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText("全部历史评测");
		btnBack.setOnClickListener(this);
		mHistoryEvaluationList.setOnItemClickListener(this);
		refresh_view.setOnRefreshListener(this);
		
		loading = DialogFactroy.getDialog(this);
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
		Intent intent = new Intent();
		intent.setClass(this,HistoryEvaluationDetailActivity.class);
		// Sends the clicked row's stage as querystage. Request code 1003 is the one matched in
		// onActivityResult.
		intent.putExtra("querystage", mHistoryStageList.get(position).getStage());
		startActivityForResult(intent, 1003);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlBack:
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The detail screen returns RESULT_CANCELED with a notfinish extra, and when that is 1
		// this list closes too, so the whole chain unwinds.
		if(resultCode == RESULT_CANCELED &&
				requestCode == 1003) {
			// Without result data the method returns before calling super.
			if(data==null) return ;
			if(data.getIntExtra("notfinish", 0) == 1) {
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		new GetHistoryThread().start();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// This list has no paging, so load-more is closed right away with status 1.
		refresh_view.loadmoreFinish(1);
	}
	
		
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			// Every message first hides the dialog. A what 0 message then shows it again, and a
			// what 1 message leaves it hidden.
			if(loading.isShowing()){
				loading.dismiss();
			}
			switch (msg.what) {
			case 0:
				loading.show();
				break;
			case 1:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if(code == 0){
						// For a reply such as {"code":0,"object":[...]}, the array text under
						// object becomes a list of HistoryStageData. Any other code shows the
						// result text as a toast instead.
						String objStr = jsonResult.getString("object");
						mHistoryStageList = new Gson().fromJson(objStr, new TypeToken<List<HistoryStageData>>(){}.getType());
						initData();
						// The success path ends the refresh with status 0, and the error path ends
						// it with 1.
						refresh_view.refreshFinish(0);
					}else{
						ToastUtil.showToast(jsonResult.getString("result"), HistoryEvaluationActivity.this);
						refresh_view.refreshFinish(1);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					
				}
				
			default:
				break;
			}
		}
	}
	
	private class GetHistoryThread extends Thread{

		@Override
		public void run() {
			super.run();
			// With no user, or a user without babies, no message is sent and no request is made.
			if(mUser != null && mUser.getBabys() != null && mUser.getBabys().size() > 0) {
				Message loadmsg = new Message();
				loadmsg.what = 0;
				myHandler.sendMessage(loadmsg);
				// Only the first baby's id is queried.
				String result = HttpConnector.getHistoryEvaListInfo( mUser.getId(), mUser.getBabys().get(0).getId() );
				Message msg = myHandler.obtainMessage();
				msg.what = 1;
				msg.obj = result;
				myHandler.sendMessage(msg);
			}
		}
		
	}

}
