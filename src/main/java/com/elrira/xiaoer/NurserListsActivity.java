/*
 * Shows a paged, pull-to-refresh list of nursers fetched from the server and lets the user apply
 * to bind one. Worker threads call HttpConnector and post the raw response string to MyHandler,
 * which parses it on the main thread and updates the shared mNurserInfoList behind the adapter.
 * mCurrentPage is set before each fetch thread starts, and the handler reads it again to decide
 * whether to replace or append rows and which pull gesture to finish. The adapter is handed the
 * same handler, and a message of kind 2 starts the binding request whose reply arrives as kind 3.
 */
package com.elrira.xiaoer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.adpter.NurserInfoListAdapter;
import com.elrira.xiaoer.entity.NurserInfo;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;
import com.elrira.xiaoer.view.PullToRefreshLayout;
import com.elrira.xiaoer.view.PullableListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NurserListsActivity extends Activity implements View.OnClickListener,PullToRefreshLayout.OnRefreshListener{
	private PullableListView mNurserInfoListView;
	private RelativeLayout mNurserTop,btnBack;
	private TextView tvTitle;
	private NurserInfoListAdapter mNurserInfoListAdapter;
	private User user;
	private PullToRefreshLayout refresh_view;
	private Dialog loading;
	private MyHandler myHandler;
	/**
	 * mCurrentPage starts at 1 and is reset to 1 on any reload; mIsEndPage holds the server's
	 * "end" value, and only the value 1 lets a pull-up fetch the next page.
	 */
	private int mCurrentPage = 1,mIsEndPage = 1;
	/**
	 * Stays true until the first response is handled, so the initial load, which no pull gesture
	 * started, does not finish a refresh.
	 */
	private boolean isfirstenter = true;
	private LinearLayout mNoNurserLayout;
	private ArrayList<NurserInfo> mNurserInfoList;
	/**
	 * List position of the row whose binding request is in flight, or -1 when there is none.
	 */
	private int mCurrentDealPosition = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nurserlists);
		findView();
		initView();
		// The first page loads right away, and isfirstenter keeps its reply from finishing a pull
		// gesture.
		new GetNursersThread().start();
	}
	private void findView() {
		mNurserInfoListView = (PullableListView) findViewById(R.id.nurserinfolistview);
		mNurserTop = (RelativeLayout) findViewById(R.id.nurserTop);
		tvTitle=(TextView) mNurserTop.findViewById(R.id.tvGetPwd);
		btnBack = (RelativeLayout) mNurserTop.findViewById(R.id.rlBack);
		refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		mNoNurserLayout = (LinearLayout) findViewById(R.id.nonurserlayout);
	}
	private void initView() {
		myHandler = new MyHandler();
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText("晓儿育婴师");
		btnBack.setOnClickListener(this);
		refresh_view.setOnRefreshListener(this);
		loading = DialogFactroy.getDialog(this);
		mNurserInfoList = new ArrayList<NurserInfo>();
		// The adapter is given mNurserInfoList itself, so changes to that list show after
		// notifyDataSetChanged; it is also handed myHandler.
		mNurserInfoListAdapter = new NurserInfoListAdapter(mNurserInfoList, this, myHandler);
		mNurserInfoListView.setAdapter(mNurserInfoListAdapter);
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
		// Only result code 100 reloads, restarting from page 1 so the handler replaces the list
		// instead of appending to it.
		if (resultCode == 100){
			mCurrentPage = 1;
			new GetNursersThread().start();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		mCurrentPage = 1;
		new GetNursersThread().start();
	}
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// With end equal to 1 the page number advances, for example from 2 to 3, and the handler
		// appends that page; any other value shows a no-more-data toast and finishes the pull-up
		// at once with status 1.
		if (mIsEndPage ==1 ){
			mCurrentPage ++;
			new GetNursersThread().start();
		}else {
			ToastUtil.showToast("没有更多的数据", this);
			refresh_view.loadmoreFinish(1);
		}
		
	}
	 @SuppressLint("HandlerLeak")
	 private class MyHandler extends  Handler {
	        @Override
	        public void handleMessage(Message msg) {
	        	super.handleMessage(msg);
	        	String result = (String) msg.obj;
	        	// Every message first hides the loading dialog and kind 0 shows it again, so the
	        	// dialog stays up from a thread's kind 0 message until its result message arrives.
	        	if (loading.isShowing())loading.dismiss();
				switch (msg.what) {
				case 0:
					loading.show();
					break;
				case 1://获取育婴师列表
					JSONObject jsonResult;
					try {					
						jsonResult = new JSONObject(result);
						int code = jsonResult.getInt("code");
						if (code == 0){
							JSONObject objObj =  jsonResult.getJSONObject("object");
							mIsEndPage = objObj.getInt("end");
							ArrayList<NurserInfo> _nurserInfoList  = (ArrayList<NurserInfo>) new Gson().fromJson(objObj.getString("nursers"), new TypeToken<List<NurserInfo>>() {}.getType());
							// Page 1 replaces the rows; later pages append to them.
							if (mCurrentPage == 1)mNurserInfoList.clear();
							if(_nurserInfoList!=null && _nurserInfoList.size() > 0){
								mNurserInfoList.addAll(_nurserInfoList);
							}else {
								ToastUtil.showToast("暂无育婴师数据返回", NurserListsActivity.this);
							}
							mNurserInfoListAdapter.notifyDataSetChanged();
							// The empty-state layout follows the whole list, not just this page,
							// so an empty later page keeps the earlier rows and hides the
							// placeholder.
							if (mNurserInfoList != null && mNurserInfoList.size() >0){
								mNoNurserLayout.setVisibility(View.GONE);
							}else {
								mNoNurserLayout.setVisibility(View.VISIBLE);
							}
							// On the first load no pull gesture started, so there is nothing to
							// finish; after that, a page past 1 finishes the pull-up, page 1 the
							// pull-down.
							if (!isfirstenter){
								if (mCurrentPage > 1) refresh_view.loadmoreFinish(0); else refresh_view.refreshFinish(0);
							}
						} else {
							ToastUtil.showToast(jsonResult.getString("result"), NurserListsActivity.this);
							mNoNurserLayout.setVisibility(View.VISIBLE);
							if (!isfirstenter){
								if (mCurrentPage > 1) refresh_view.loadmoreFinish(1); else refresh_view.refreshFinish(1);
							}
						}
						// Cleared only once a response has been parsed, so an early failure still
						// skips the finish call except in the catch.
						isfirstenter = false;
					} catch (JSONException e) {
						e.printStackTrace();
						mNoNurserLayout.setVisibility(View.VISIBLE);
						// Unlike the branches above, a parse failure finishes the gesture even on
						// first entry.
						if (mCurrentPage > 1) refresh_view.loadmoreFinish(1); else refresh_view.refreshFinish(1);
						isfirstenter = false;
						ToastUtil.showToast("解析数据发生错误..", NurserListsActivity.this);
					}
					break;
				case 2:
					//arg2为列表中的位置
					mCurrentDealPosition = msg.arg2;
					// A position outside the current list, for example 5 when only 3 rows exist,
					// gives the failure toast instead of starting a request.
					if (mCurrentDealPosition >= 0 && mNurserInfoList != null && mNurserInfoList.size() >= 0 && mNurserInfoList.size() > mCurrentDealPosition){
						new applyBindingThread(mNurserInfoList.get(mCurrentDealPosition).getId()).start();
					}else {
						ToastUtil.showToast("获取育婴师资料错误，申请失败", NurserListsActivity.this);
					}
					break;
				case 3://返回申请绑定的数据
					try {
						jsonResult = new JSONObject(result);
						int code = jsonResult.getInt("code");
						if (code == 0){
							//刷新按钮状态
							if (mCurrentDealPosition >= 0 && mNurserInfoList.size() > mCurrentDealPosition){
								mNurserInfoList.get(mCurrentDealPosition).setStatus("2");
								mNurserInfoListAdapter.notifyDataSetChanged();
							}
							String resultMsg =  jsonResult.getString("result");
							mCurrentDealPosition = -1;
							ToastUtil.showToast(resultMsg, NurserListsActivity.this);
						} else {
							ToastUtil.showToast(jsonResult.getString("result"), NurserListsActivity.this);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
	        }
	    }
	 /**
	  * Sends the binding request for one nurser id, but only when a user is stored; with no user
	  * nothing is posted and no dialog appears.
	  */
	 private class applyBindingThread extends Thread{
		 private String nurserId;
		 public applyBindingThread(String nurserid) {
			 nurserId = nurserid;
		}
		 @Override
		public void run() {
			super.run();
			user = AppXiaoer.getUser(NurserListsActivity.this);
			if (user !=  null){
				Message loadmsg = new Message();
     	        loadmsg.what = 0;
     	        myHandler.sendMessage(loadmsg);
                String result = HttpConnector.ApplyBindingNursers(user.getId(), nurserId);
                Message msg = myHandler.obtainMessage();
                msg.what = 3;
                msg.obj = result;
                myHandler.sendMessage(msg);
			}
		}
	 }
	 /**
	  * Fetches page mCurrentPage; with no stored user the request still goes out, with an empty
	  * user id.
	  */
	 private class GetNursersThread extends Thread{
			@Override
			public void run() {
				super.run();
				user = AppXiaoer.getUser(NurserListsActivity.this);
				String userid = "";
				if (user != null) userid = user.getId();
				Message loadmsg = new Message();
     	        loadmsg.what = 0;
     	        myHandler.sendMessage(loadmsg);
				// mCurrentPage is read here on the worker thread, so callers set it before calling
				// start(), as each caller in this class does.
				String result = HttpConnector.getNursersInfoList(userid,String.valueOf(mCurrentPage));
				Message msg = myHandler.obtainMessage();
	            msg.what = 1;
	            msg.obj = result;
	            myHandler.sendMessage(msg);
			}
		}
}
