/*
 * Shows a paged, pull-to-refresh list of Information items for stage 5 and opens the content
 * screen for a tapped row. Each request runs on a GetInformationThread, which calls HttpConnector
 * with a page number, the stage and the information type, then posts the raw reply to MyHandler,
 * tagged with the request kind. MyHandler parses the JSON, moves pagenum, builds or feeds the
 * adapter and reports to PullToRefreshLayout how the pull ended. The view is inflated and the
 * first fetch started only once; later onCreateView calls return the cached view.
 */
package com.elrira.xiaoer.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.InformationActivity;
import com.elrira.xiaoer.InformationContentActivity;
import com.elrira.xiaoer.R;
import com.elrira.xiaoer.adpter.InformationListAdtper;
import com.elrira.xiaoer.entity.Information;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;
import com.elrira.xiaoer.view.PullToRefreshLayout;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentStageFive extends Fragment implements
		PullToRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
	/**
	 * Request kinds carried in Message.what from the worker thread to MyHandler, where they pick
	 * the branch that handles the reply.
	 */
	private static final int ON_LOAD = 0;
	private static final int ON_REFRESH = 1;
	private static final int GET_INFORMATION = 2;

	private int stage = 5;
	/**
	 * Next page for load-more: 1 for the first fetch, 2 once it succeeds, plus one per successful
	 * load-more, back to 2 after a successful refresh; e.g. first fetch page 1, load-mores pages 2
	 * and 3, leaving 4.
	 */
	private int pagenum = 1;

	private static boolean isFirstLoading = true;
	private ListView lvInformation;
	private PullToRefreshLayout refresh_view;
	private Dialog loadingDialog;

	/**
	 * Holds only the page parsed from the latest reply; the adapter is handed each page.
	 */
	private List<Information> informations;
	private InformationListAdtper lvAdpter;
	/**
	 * Copied once when the view is first built, so later changes to the InformationActivity static
	 * are not seen here.
	 */
	private int INFORMATION_TYPE;
	private MyHandler myHandler;
	private Context context;

	private View viewFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only the first call inflates, wires and fetches; later calls detach the cached view from
		// its old parent so it can be returned again with its list intact.
		if (viewFragment == null) {
			viewFragment = inflater
					.inflate(R.layout.information_list, null);
			context = getActivity();
			INFORMATION_TYPE = InformationActivity.INFORMATION_TYPE;
			// Created on the thread running onCreateView, the main thread, so handleMessage runs
			// there and may touch views.
			myHandler = new MyHandler();
			findView();
			initData();
			// Must follow findView and initData, which set up the dialog and views this request
			// and its reply use.
			getInformations();
		} else {
			ViewGroup parent = (ViewGroup) viewFragment.getParent();
			if (parent != null) {
				parent.removeAllViewsInLayout();
			}
		}
		return viewFragment;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (isFirstLoading) {
			isFirstLoading = false;
		}
	}

	private void findView() {
		refresh_view = (PullToRefreshLayout) viewFragment
				.findViewById(R.id.refresh_view);
		lvInformation = (ListView) viewFragment
				.findViewById(R.id.lvInformation);
	}

	private void initData() {
		loadingDialog = DialogFactroy.getDialog(context);
		
		refresh_view.setOnRefreshListener(this);
	}
	
	private void getInformations() {
		// Only the first fetch shows the dialog; every reply branch dismisses it if still showing.
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		GetInformationThread getInformationThread = new GetInformationThread(GET_INFORMATION);
		getInformationThread.start();
	}

	/**
	 * This runs after the first fetch succeeds, so lvAdpter stays null until then. If that fetch
	 * failed, the first successful refresh or load-more runs it instead.
	 */
	private void initView() {
		lvInformation.setOnItemClickListener(this);
		lvAdpter = new InformationListAdtper(informations,
				context);
		lvInformation.setAdapter(lvAdpter);
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// The refresh fetches page 1 and leaves pagenum alone; only a successful reply sets it to 2,
		// so after a failed refresh the next load-more still asks for the page after the list.
		GetInformationThread getInformationThread = new GetInformationThread(
				ON_REFRESH);
		getInformationThread.start();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// The page asked for is pagenum as read when the thread runs; it changes only once the
		// reply is handled.
		GetInformationThread getInformationThread = new GetInformationThread(
				ON_LOAD);
		getInformationThread.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long rowId) {
		// The row is taken from the adapter, which holds every page loaded so far.
		Information information = (Information) parent.getItemAtPosition(position);
		int id = information.getId();
		String title = information.getTitle();
		Intent intent = new Intent();
		intent.putExtra("id", id);
		intent.putExtra("title", title);
		intent.setClass(context, InformationContentActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Makes one network request off the main thread and hands the reply text to myHandler; what
	 * records the request kind.
	 */
	private class GetInformationThread extends Thread {
		int what;

		public GetInformationThread(int what) {
			this.what = what;
		}

		@Override
		public void run() {
			super.run();
			// Refresh always asks for page 1; the first fetch and load-more use the current
			// pagenum. Every argument is sent as a string.
			String result = HttpConnector.getInformaitons((what == ON_REFRESH ? 1 : pagenum) + "", stage+"",
					INFORMATION_TYPE + "",
					HttpConnector.GET_INFORMATIONS);
			// obtainMessage takes a pooled Message already aimed at myHandler, and sendMessage
			// queues it for the main thread.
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
			// Each branch parses this reply as JSON and treats an integer code of 0 as success,
			// anything else as a failed reply.
			String result = (String) msg.obj;
			switch (msg.what) {
			case ON_LOAD:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						// Alert no more data!
						JSONObject jsonObj = new JSONObject(objStr);
						// Only end == 1 is handled as a page with items; any other value leaves
						// pagenum unchanged, so the same page is asked for next time.
						int end = jsonObj.getInt("end");
						if (end == 1) {
							// Advanced before infos is read, so a JSONException after this point
							// still moves on a page.
							pagenum++;

							String infosStr = jsonObj.getString("infos");
							Gson gson = new Gson();
							// The TypeToken subclass keeps the generic List<Information> type for
							// Gson, which a plain class literal would lose.
							informations = gson.fromJson(infosStr,
									new TypeToken<List<Information>>() {
									}.getType());
							// Still null only if the first fetch failed; this page then becomes
							// the list's first contents.
							if (lvAdpter == null) {
								initView();
							} else {
								lvAdpter.setLoadInformations(informations);
								lvAdpter.notifyDataSetChanged();
							}
							refresh_view.loadmoreFinish(0);
						} else {
							ToastUtil.showToast(context.getString(R.string.load_no),
									context);
							// The value 5 is passed straight to the layout for the no-more-data
							// case. 0 means success and 1 means a failed reply or a parse failure.
							refresh_view.loadmoreFinish(5);
						}
					} else {
						refresh_view.loadmoreFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.loadmoreFinish(1);
				}
				// Runs after every outcome, parse errors included.
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				break;
			case ON_REFRESH:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						// Set rather than incremented: page 1 was just reloaded, so load-more
						// continues from page 2 whatever page it had reached.
						pagenum = 2;
						String objStr = jsonResult.getString("object");
						JSONObject jsonObject = new JSONObject(objStr);
						String infosStr = jsonObject.getString("infos");
						Gson gson = new Gson();
						informations = gson.fromJson(infosStr,
								new TypeToken<List<Information>>() {
								}.getType());
						if (lvAdpter == null) {
							initView();
						} else {
							lvAdpter.setRefreshInformations(informations);
							lvAdpter.notifyDataSetChanged();
						}
						refresh_view.refreshFinish(0);
					} else {
						refresh_view.refreshFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.refreshFinish(1);
				}
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				break;
			case GET_INFORMATION:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					// On a failed first fetch no adapter is built and no pull is finished, as none
					// is in progress; the list stays empty until a refresh or load-more succeeds.
					if (code == 0) {
						pagenum++;
						String objStr = jsonResult.getString("object");
						JSONObject jsonObject = new JSONObject(objStr);
						String infosStr = jsonObject.getString("infos");
						Gson gson = new Gson();
						informations = gson.fromJson(infosStr,
								new TypeToken<List<Information>>() {
								}.getType());
						// This branch runs once per fragment instance, since only getInformations
						// sends GET_INFORMATION, so a new adapter is made here.
						initView();
					}
				} catch (JSONException e) {
				    e.printStackTrace();
				}
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				break;
			default:
				break;
			}
		}
	}
}
