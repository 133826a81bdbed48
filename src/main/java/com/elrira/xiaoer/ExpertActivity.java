/*
 * Shows a paged list of experts fetched over HTTP, with pull-to-refresh and load-more. onCreate
 * shows a loading dialog and starts a background thread for the first page. That thread sends the
 * raw response string to MyHandler on the main thread, tagged with a what code that chooses how
 * the result is parsed. The first result, success or not, builds the adapter and registers the
 * refresh listener, so refresh and load-more can only start after that first fetch has answered.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.adpter.ExpertListAdpter;
import com.elrira.xiaoer.entity.Expert;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;
import com.elrira.xiaoer.view.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpertActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ListView lvExpert;
	private List<Expert> experts = new ArrayList<Expert>();
	private RelativeLayout rlBack;
	private ExpertListAdpter expertListAdpter;
	private Context context;
	private Dialog loadingDialog;

	private static final int GET_EXPERTS = 1;
	private MyHandler myHandler;
	private PullToRefreshLayout refresh_view;
	private TextView tvExpertTitle;
	private static final int ON_REFRESH = 2;
	private static final int ON_LOAD = 3;
	/**
	 * refreshPageNum is never changed, so each refresh asks for page 1. loadPageNum is the next
	 * page for load-more: it starts at 2 because page 1 comes from the first fetch, goes back to 2
	 * after a refresh and goes up by one after each page that loads.
	 */
	private int refreshPageNum = 1;
	private int loadPageNum = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expert);
		myHandler = new MyHandler();
		context = this;
		loadingDialog=DialogFactroy.getDialog(context);
		findView();
		// This must run after findView, because initData uses tvExpertTitle.
		initData();
	}

	private void findView() {
		refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		lvExpert = (ListView) findViewById(R.id.lvExpert);

		// The title view is looked up inside the top bar layout, not the whole content view.
		tvExpertTitle = (TextView) ((RelativeLayout)findViewById(R.id.rlExpertTop)).findViewById(R.id.tvGetPwd);
		rlBack = (RelativeLayout) findViewById(R.id.rlBack);

	}

	private void initData() {
		tvExpertTitle.setVisibility(View.VISIBLE);
		tvExpertTitle.setText(getString(R.string.expert_child));
		loadingDialog.show();
		new GetExpertsThread(GET_EXPERTS, refreshPageNum).start();
	}

	private void initView() {
		rlBack.setOnClickListener(this);
		expertListAdpter = new ExpertListAdpter(experts, context, this);
		lvExpert.setAdapter(expertListAdpter);
		refresh_view.setOnRefreshListener(new OnRefreshLiStener());

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlBack:
			onBackPressed();
			break;
		default:
			break;
		}

	}

	/**
	 * Runs one request off the main thread and carries the what code back with it, so the handler
	 * can tell an initial fetch, a refresh and a load-more apart.
	 */
	private class GetExpertsThread extends Thread {
		int what;
		int pageNum;

		public GetExpertsThread(int what, int pageNum) {
			super();
			this.what = what;
			this.pageNum = pageNum;
		}

		@Override
		public void run() {
			super.run();
			// The page number is sent as a string, so page 2 becomes "2".
			String result = HttpConnector.getExperts(pageNum + "",
					HttpConnector.GET_EXPERTS);
			// myHandler was created in onCreate, so this message is handled on the main thread,
			// where touching the views is allowed.
			Message msg = myHandler.obtainMessage();
			msg.what = this.what;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			switch (msg.what) {
			case GET_EXPERTS:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				try {
					// The response must hold an int "code". When code is 0, "object" is itself a
					// JSON string whose "experts" array Gson turns into a list of Expert. Any
					// other code shows the server's "result" text.
					JSONObject resultObj = new JSONObject(result);
					int code = resultObj.getInt("code");
					if (code == 0) {
						String objectStr = resultObj.getString("object");
						JSONObject objObj = new JSONObject(objectStr);
						String expertStr = objObj.getString("experts");
						// This replaces the experts field, and initView then passes the new list
						// to the adapter.
						experts = new Gson().fromJson(expertStr,
								new TypeToken<List<Expert>>() {
								}.getType());
					} else {
						ToastUtil.showToast(resultObj.getString("result"), context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showToast(getResources().getString(R.string.socket_time_out), context);
				}
				// The adapter, listeners and refresh callbacks are wired after a failed fetch
				// too, over an empty list, so the back button works and a pull down retries.
				initView();
				break;
			case ON_REFRESH:// 医疗顾问信息下拉刷新
				try {
					JSONObject resultObj = new JSONObject(result);
					int code = resultObj.getInt("code");
					if (code == 0) {
						String objectStr = resultObj.getString("object");
						JSONObject objObj = new JSONObject(objectStr);
						String expertStr = objObj.getString("experts");
						experts = new Gson().fromJson(expertStr,
								new TypeToken<List<Expert>>() {
								}.getType());
						// The list comes back from a new page 1, so it is handed to the adapter
						// with setRefreshExperts rather than setLoadExperts.
						expertListAdpter.setRefreshExperts(experts);
						expertListAdpter.notifyDataSetChanged();
						// After a refresh, the next load-more asks for page 2 again.
						loadPageNum = 2;
						// The success path passes 0, and the error-code path and parse-failure
						// path pass 1.
						refresh_view.refreshFinish(0);
					} else {
						refresh_view.refreshFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.refreshFinish(1);
				}
				break;
			case ON_LOAD:// 医疗顾问信息上拉加载
				try {
					JSONObject resultObj = new JSONObject(result);
					int code = resultObj.getInt("code");
					if (code == 0) {
						String objectStr = resultObj.getString("object");
						JSONObject objObj = new JSONObject(objectStr);
						int end = objObj.getInt("end");
						// Experts are read only when the end flag is 1. Any other value shows the
						// load_no message and finishes with 5, and the page is not advanced.
						if (end == 1) {
							String expertStr = objObj.getString("experts");
							experts = new Gson().fromJson(expertStr,
									new TypeToken<List<Expert>>() {
									}.getType());
							expertListAdpter.setLoadExperts(experts);
							expertListAdpter.notifyDataSetChanged();
							refresh_view
									.loadmoreFinish(0);
							// The page advances only after a page has been given to the adapter,
							// so a failed load asks for the same page next time.
							loadPageNum += 1;
						} else {
							ToastUtil.showToast(getString(R.string.load_no),
									context);
							refresh_view
									.loadmoreFinish(5);
						}
					} else {
						refresh_view.loadmoreFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.loadmoreFinish(1);
				}
				break;
			default:
				break;
			}

		}

	}

	private class OnRefreshLiStener implements
			PullToRefreshLayout.OnRefreshListener {
		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			new GetExpertsThread(ON_REFRESH, refreshPageNum).start();
		}

		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			new GetExpertsThread(ON_LOAD, loadPageNum).start();
		}
	}
}
