/*
 * Shows a paged list of Information items for stage 7 and the current information type, fetched
 * from the server. onCreateView inflates the layout once and starts the first fetch;
 * pull-to-refresh and load-more each start a GetInformationThread, which calls HttpConnector off
 * the UI thread and posts the raw reply to MyHandler, tagged ON_LOAD, ON_REFRESH or
 * GET_INFORMATION. MyHandler parses the reply, updates the shared informations list and pagenum,
 * feeds the adapter and ends the refresh view's spinner. Tapping a row opens
 * InformationContentActivity with that item's id and title.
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

public class FragmentStageSeven extends Fragment implements PullToRefreshLayout.OnRefreshListener,
		AdapterView.OnItemClickListener {
	/**
	 * The three codes are both request kinds and message codes: each GetInformationThread carries
	 * one, and MyHandler switches on it to choose how the reply is applied.
	 */
	private static final int ON_LOAD = 0;
	private static final int ON_REFRESH = 1;
	private static final int GET_INFORMATION = 2;
	private View viewFragment;
	private ListView lvInformation;
	private PullToRefreshLayout refresh_view;
	private InformationListAdtper lvAdpter;
	private Context context;
	private Dialog loadingDialog;
	private MyHandler myHandler;
	/**
	 * Sent as the stage parameter with every request.
	 */
	private int stage = 7;
	private List<Information> informations;
	/**
	 * Next page for load-more, starting at 1: a successful first load makes it 2, and each
	 * successful load-more whose end is 1 adds one.
	 */
	private int pagenum = 1;
	/**
	 * Copied once from the static field in InformationActivity when the view is first built, so
	 * later changes to that field are not seen here.
	 */
	private int INFORMATION_TYPE;
	private boolean isFirstLoading = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built and the first fetch started only once per fragment instance; on later
		// calls the cached view's old parent has its children cleared so the view can be attached
		// again.
		if (viewFragment == null) {
			viewFragment = inflater.inflate(R.layout.information_list, null);
			context = getActivity();
			INFORMATION_TYPE = InformationActivity.INFORMATION_TYPE;
			// Created on the UI thread, so handleMessage runs on the main looper and may touch
			// views.
			myHandler = new MyHandler();
			// findView must run before initData, which registers this fragment as listener on
			// refresh_view.
			findView();
			initData();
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
		refresh_view = (PullToRefreshLayout) viewFragment.findViewById(R.id.refresh_view);
		lvInformation = (ListView) viewFragment.findViewById(R.id.lvInformation);
	}

	private void initData() {
		loadingDialog = DialogFactroy.getDialog(context);
		refresh_view.setOnRefreshListener(this);
	}

	private void getInformations() {
		// Guarded so a dialog already on screen is not shown a second time.
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		// The reply arrives as GET_INFORMATION, which builds the adapter; until then lvAdpter is
		// null, and if this reply fails the first successful refresh or load-more builds it.
		new GetInformationThread(GET_INFORMATION).start();
	}

	/**
	 * Called only once informations holds a parsed page; the click listener is registered together
	 * with the adapter.
	 */
	private void initView() {
		lvInformation.setOnItemClickListener(this);
		lvAdpter = new InformationListAdtper(informations, context);
		lvInformation.setAdapter(lvAdpter);
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// The request asks for page 1 and leaves pagenum alone; a successful reply then sets it to 2
		// for the next load-more, and a failed one keeps the page after the list.
		new GetInformationThread(ON_REFRESH).start();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// Asks for page pagenum as read on the worker thread; pagenum only advances when a
		// successful reply is handled.
		new GetInformationThread(ON_LOAD).start();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// The row is taken from the adapter, which holds every page loaded so far.
		Information information = (Information) arg0.getItemAtPosition(position);
		int id = information.getId();
		String title = information.getTitle();

		Intent intent = new Intent();
		intent.putExtra("id", id);
		intent.putExtra("title", title);

		intent.setClass(context, InformationContentActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Runs on the UI thread. Each case expects an object with an int "code", 0 meaning success,
	 * and an "object" field re-parsed from its string form, whose "infos" array Gson maps to a
	 * list of Information.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			switch (msg.what) {
			case ON_LOAD:
				try {
					JSONObject jsonResult = new JSONObject(result);
					// A nonzero code or an unparsable reply ends load-more with state 1 and leaves
					// pagenum and the list as they were.
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						JSONObject jsonObj = new JSONObject(objStr);
						int end = jsonObj.getInt("end");
						if (end == 1) {//服务器未加载完毕
							// Only here does load-more advance the page, e.g. from 2 to 3, before
							// the rows are passed to setLoadInformations.
							pagenum++;
							String infosStr = jsonObj.getString("infos");
							informations = new Gson().fromJson(infosStr, new TypeToken<List<Information>>() {
							}.getType());
							if (lvAdpter == null) {
								initView();
							} else {
								lvAdpter.setLoadInformations(informations);
								lvAdpter.notifyDataSetChanged();
							}

							// State 0 marks success and 1 marks a failed reply or a parse failure.
							refresh_view.loadmoreFinish(0);
						} else {
							ToastUtil.showToast(context.getString(R.string.load_no), context);
							// Ends load-more with state 5, distinct from the 0 and 1 used for
							// success and failure; pagenum is left unchanged.
							refresh_view.loadmoreFinish(5);
						}
					} else {
						refresh_view.loadmoreFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.loadmoreFinish(1);
				}

				// Reached after every outcome, including a JSONException, because the catch does
				// not return.
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				break;
			case ON_REFRESH:
				try {
					// Unlike load-more, a refresh reply is not checked for "end"; its page goes to
					// setRefreshInformations.
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						// Page 1 came back, so the next load-more asks for page 2.
						pagenum = 2;
						String objStr = jsonResult.getString("object");
						JSONObject jsonObj = new JSONObject(objStr);
						String infosStr = jsonObj.getString("infos");
						informations = new Gson().fromJson(infosStr, new TypeToken<List<Information>>() {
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
				// Failures here are silent: no toast and no refresh-view call, since this load was
				// not started from the refresh view.
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						// Moves pagenum from 1 to 2, so the first load-more asks for page 2.
						pagenum++;
						String objStr = jsonResult.getString("object");
						JSONObject jsonObj = new JSONObject(objStr);
						String infosStr = jsonObj.getString("infos");
						informations = new Gson().fromJson(infosStr, new TypeToken<List<Information>>() {
						}.getType());
						// The adapter is created here after the first successful reply; a failed
						// first load leaves it to the first successful refresh or load-more.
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

	/**
	 * Does the network call off the UI thread, then hands the reply string to myHandler tagged
	 * with its request kind.
	 */
	private class GetInformationThread extends Thread {
		int what;

		public GetInformationThread(int what) {
			this.what = what;
		}

		@Override
		public void run() {
			super.run();
			String url = HttpConnector.GET_INFORMATIONS;
			// Refresh always asks for page 1; the other kinds ask for pagenum, e.g. page 3 after a
			// successful first load and one successful load-more. Every parameter is sent as a
			// string.
			String result = HttpConnector.getInformaitons((what == ON_REFRESH ? 1 : pagenum) + "", stage + "",
					INFORMATION_TYPE + "", url);
			// obtainMessage returns a pooled Message already targeted at myHandler; sendMessage
			// queues it for the UI thread.
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}
}
