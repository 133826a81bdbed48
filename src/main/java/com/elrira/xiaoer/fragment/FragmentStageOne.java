/*
 * Fetches and shows stage 1 Information items in a pull-to-refresh list, a page at a time, and
 * opens InformationContentActivity for a tapped item. Every fetch is a GetInformationThread
 * calling HttpConnector off the main thread and posting the reply string to MyHandler, with
 * Message.what naming the request. MyHandler reads the JSON on the main thread, adjusts pagenum,
 * creates or updates the adapter and finishes the layout's pull with a status code. The view and
 * first fetch are set up in the first onCreateView only; later calls return the kept view.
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

public class FragmentStageOne extends Fragment implements PullToRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
	/**
	 * Values of Message.what that route each reply to its handling branch.
	 */
	private static final int ON_LOAD = 0;
	private static final int ON_REFRESH = 1;
	private static final int GET_INFORMATION = 2;
	
	/**
	 * Goes into every request as the stage argument.
	 */
	private int stage = 1;
	/**
	 * Page for the next load-more. The first fetch asks for 1 and sets 2 on success, load-more
	 * adds one per success, refresh resets to 2; after pages 1 and 2 it is 3.
	 */
	private int pagenum = 1;
	
	private ListView lvInformation;
	private PullToRefreshLayout refresh_view;
	private Dialog loadingDialog;
	
	/**
	 * Holds only the latest parsed page, which the adapter is given.
	 */
	private List<Information> informations;
	private InformationListAdtper lvAdpter;
	/**
	 * Taken from InformationActivity once, when the view is first created.
	 */
	private int INFORMATION_TYPE;
	private MyHandler myHandler;
	private Context context;
	private boolean isFirstLoading = true;
	
	private View viewFragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The first call builds everything and starts the fetch; on later calls the cached view is
		// detached from its old parent and reused with its data.
		if (viewFragment == null) {
			viewFragment = inflater.inflate(R.layout.information_list, null);
			context = getActivity();
			INFORMATION_TYPE = InformationActivity.INFORMATION_TYPE;
			// Made on the main thread, where onCreateView runs, so replies are handled there and
			// can change views.
			myHandler = new MyHandler();
			findView();
			initData();
			// Comes after findView and initData, which provide the dialog and views the request
			// and reply rely on.
			getInformations();
		} else {
			ViewGroup parent = (ViewGroup) viewFragment.getParent();
			if (parent != null) {
				parent.removeAllViewsInLayout();
			}
		}
		return viewFragment;
	}

	private void findView() {
		refresh_view = (PullToRefreshLayout) viewFragment
				.findViewById(R.id.refresh_view);
		lvInformation = (ListView) viewFragment
				.findViewById(R.id.lvInformation);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (isFirstLoading) {
			isFirstLoading = false;
		}
	}
	
	private void initData() {
		loadingDialog = DialogFactroy.getDialog(context);
		
		refresh_view.setOnRefreshListener(this);
	}

	private void getInformations() {
		// Only this first fetch shows the dialog; each reply branch closes it if it is open.
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		GetInformationThread getInformationThread = new GetInformationThread(GET_INFORMATION);
		getInformationThread.start();
	}

	/**
	 * Here the adapter is set before the click listener. It runs on the first successful
	 * response, or on the first successful refresh or load-more when the first fetch failed.
	 */
	private void initView() {
		lvAdpter = new InformationListAdtper(informations, context);
		lvInformation.setAdapter(lvAdpter);
		lvInformation.setOnItemClickListener(this);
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
		// pagenum is read when the thread runs and changes only after its reply is handled.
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
	 * Runs a single request in the background and posts its reply, with the stored what, to
	 * myHandler.
	 */
	private class GetInformationThread extends Thread {
		int what;

		public GetInformationThread(int what) {
			this.what = what;
		}

		@Override
		public void run() {
			super.run();
			// Page 1 for a refresh, pagenum for the first fetch and load-more; every argument is
			// passed as a string.
			String result = HttpConnector.getInformaitons((what == ON_REFRESH ? 1 : pagenum) + "", stage+"",
					INFORMATION_TYPE + "",
					HttpConnector.GET_INFORMATIONS);
			// A pooled Message already targeting myHandler, queued for the main thread by
			// sendMessage.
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
			// Each branch parses the reply as JSON; a code of 0 is success, any other code a
			// failed reply.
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
						// Only end == 1 counts as a page with items; any other value keeps
						// pagenum, so the next load-more repeats this page.
						int end = jsonObj.getInt("end");
						if (end == 1) {
							// Bumped before infos is read, so a JSONException further on still
							// leaves the next page chosen.
							pagenum++;

							String infosStr = jsonObj.getString("infos");
							Gson gson = new Gson();
							// The TypeToken subclass carries List<Information> so Gson builds
							// Information elements.
							informations = gson.fromJson(infosStr,
									new TypeToken<List<Information>>() {
									}.getType());
							// A null adapter means the first fetch failed; this page then starts
							// the list.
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
							// 5 signals "no more data". 0 is success and 1 is a failure.
							refresh_view.loadmoreFinish(5);
						}
					} else {
						refresh_view.loadmoreFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.loadmoreFinish(1);
				}
				// Reached whatever the outcome, parse errors included.
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				break;
			case ON_REFRESH:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						// Page 1 has just been reloaded, so load-more restarts from page 2
						// regardless of its earlier position.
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
					// When this fails, nothing is built and no pull is ended, since none was
					// started; a later successful refresh or load-more fills the list.
					if (code == 0) {
						pagenum++;
						String objStr = jsonResult.getString("object");
						JSONObject jsonObject = new JSONObject(objStr);
						String infosStr = jsonObject.getString("infos");
						Gson gson = new Gson();
						informations = gson.fromJson(infosStr,
								new TypeToken<List<Information>>() {
								}.getType());
						// GET_INFORMATION is sent once per fragment instance, only by
						// getInformations, so the adapter is first created here.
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
