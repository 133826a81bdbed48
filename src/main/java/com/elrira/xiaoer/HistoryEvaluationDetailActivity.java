/*
 * Lists the past evaluation results of one stage, given in the querystage extra, and opens a web
 * view for a tapped result. It uses the same layout as the all-history screen and loads data the
 * same way. GetHistoryThread sends the user id, first baby id and stage to the server. It then
 * posts what 0 to show the loading dialog and what 1 with the JSON reply, which MyHandler parses
 * into mHistoryStageDetailList and binds through a new adapter. Results go back through
 * lastIntent, the intent that started this screen, so the list screen can decide whether to close
 * too.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.adpter.HistoryEvaluationDetailListAdapter;
import com.elrira.xiaoer.entity.HistoryStageDetailData;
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
 * 历史评测详情列表
 *
 */
public class HistoryEvaluationDetailActivity extends Activity  implements AdapterView.OnItemClickListener,View.OnClickListener,PullToRefreshLayout.OnRefreshListener{

	private PullableListView mHistoryEvaluationList;
	private RelativeLayout mEvaluationTop;
	private HistoryEvaluationDetailListAdapter mHistoryDetailAdapter;
	/**
	 * Replaced on each successful fetch and shared with the adapter; onItemClick reads the tapped
	 * row's id from it by position.
	 */
	private ArrayList<HistoryStageDetailData> mHistoryStageDetailList;
	private User mUser;
	private MyHandler myHandler;
	private Dialog loading;
	private TextView tvTitle;
	private RelativeLayout btnBack;
	/**
	 * Overwritten in onCreate by the querystage extra before the title or the request uses it.
	 */
	private String mQueryStage = "1";
	private Intent lastIntent ;
	private PullToRefreshLayout refresh_view;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.historyevaluation);
		// Kept so it can be returned as result data on back and after the web view closes.
		lastIntent = getIntent();
		mQueryStage = lastIntent.getStringExtra("querystage");
		findView();
		// initView needs mQueryStage for the title and creates myHandler, so both must be ready
		// before the thread below starts.
		initView();
		
		mUser = AppXiaoer.getUser(HistoryEvaluationDetailActivity.this);
		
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
		mHistoryDetailAdapter = new HistoryEvaluationDetailListAdapter(mHistoryStageDetailList,this);
		mHistoryEvaluationList.setAdapter(mHistoryDetailAdapter);
	}
	
	private void initView() {
		myHandler = new MyHandler();
		tvTitle.setVisibility(View.VISIBLE);
		// The title embeds the stage, so stage "3" gives 第3关键期历史评测.
		tvTitle.setText("第"+mQueryStage+"关键期历史评测");
		btnBack.setOnClickListener(this);
		mHistoryEvaluationList.setOnItemClickListener(this);
		refresh_view.setOnRefreshListener(this);
		loading = DialogFactroy.getDialog(this);
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
		Intent intent = new Intent();
		intent.setClass(this,LoadWebViewActivity.class);
		intent.putExtra("From", "HistoryEvaluationDetailActivity");
		// Sends the clicked row's id as ResultId, with From naming this screen. 2003 is the
		// request code checked in onActivityResult.
		intent.putExtra("ResultId", mHistoryStageDetailList.get(position).getId());
		startActivityForResult(intent, 2003);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlBack:
			// Back returns RESULT_OK, which the list screen ignores, so it stays open.
			setResult(RESULT_OK, lastIntent);
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		//监控/拦截/屏蔽返回键
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Behaves like the on-screen back button: it returns RESULT_OK with lastIntent and
			// finishes. Other keys get the default handling.
			setResult(RESULT_OK, lastIntent);
			finish();
		    return false;
		}else{
		    return super.onKeyDown(keyCode, event); 
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_CANCELED &&
				requestCode == 2003) {

			// Without result data the method returns before super and this screen stays open.
			if(data==null) return ;
			// The web view's notfinish value is copied into lastIntent and returned with RESULT_CANCELED.
			// The list screen then decides whether to close as well, while this screen always
			// closes here.
			int notfinish = data.getIntExtra("notfinish", 0);
			lastIntent.putExtra("notfinish", notfinish);
			setResult(RESULT_CANCELED, lastIntent);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		new GetHistoryThread().start();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// This list has no paging, so load-more is closed at once with status 1.
		refresh_view.loadmoreFinish(1);
	}
	
	
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			// Each message first hides the dialog. What 0 then shows it again, and what 1 leaves
			// it hidden.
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
						// On code 0 the object text is parsed as a list of HistoryStageDetailData
						// and the refresh ends with status 0. Otherwise the result text is shown
						// as a toast and the refresh ends with status 1.
						String objStr = jsonResult.getString("object");
						mHistoryStageDetailList = new Gson().fromJson(objStr, new TypeToken<List<HistoryStageDetailData>>(){}.getType());
						initData();
						refresh_view.refreshFinish(0);
					}else{
						ToastUtil.showToast(jsonResult.getString("result"), HistoryEvaluationDetailActivity.this);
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
			// With no user, or no baby, nothing is sent and the list stays as it was.
			if(mUser != null && mUser.getBabys() != null && mUser.getBabys().size() > 0) {
				Message loadmsg = new Message();
				loadmsg.what = 0;
				myHandler.sendMessage(loadmsg);
				// The request uses the user id, the first baby's id and the stage taken from the
				// intent.
				String result = HttpConnector.getHistoryEvaDetailListInfo( mUser.getId(), mUser.getBabys().get(0).getId() ,
						mQueryStage);
				Message msg = myHandler.obtainMessage();
				msg.what = 1;
				msg.obj = result;
				myHandler.sendMessage(msg);
			}
		}
		
	}
	
}
