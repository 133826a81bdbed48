/*
 * Shows a pull-to-refresh list of information items for stage 2 and opens an item's detail screen
 * when it is tapped. Each fetch (first load, refresh, load more) runs an HTTP call on a new thread
 * and posts the JSON string to MyHandler, which runs on the thread that created it in
 * onCreateView. MyHandler parses the reply, updates pagenum and the adapter, and finishes any
 * active pull state and the loading dialog. pagenum is the shared page counter: the first load and
 * each load more request it and raise it on success, while a refresh always asks for page 1. The
 * view is inflated once and reused on later onCreateView calls.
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

public class FragmentStageTwo extends Fragment implements
		PullToRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
	/**
	 * Inflated once and kept, so coming back to this fragment reuses the same list and its loaded
	 * pages instead of fetching again.
	 */
	private View viewFragment;
	private PullToRefreshLayout refresh_view;
	private ListView lvInformation;
	private List<Information> informations;
	private Context context;
	/**
	 * Sent as the stage parameter of every request.
	 */
	private int stage=2;
	/**
	 * Next page to request on the first load and on load more; it starts at 1, so the first
	 * successful load makes it 2 and each successful load more adds one.
	 */
	private int pagenum=1;
	/**
	 * Read from InformationActivity's static field once, when the view is first built; a later
	 * change there does not reach this fragment.
	 */
	private int INFORMATION_TYPE;
	private InformationListAdtper lvAdpter;
	private Dialog loadingDialog;
	private boolean isFirstLoading=true;//是否第一次加载
	
	/**
	 * Message codes: each thread carries one so the handler knows which reply it got and which
	 * finish call to make.
	 */
	private static final int ON_LOAD=0;
	private static final int ON_REFRESH=1;
	private static final int GET_INFORMATION=2;
	
	
	private MyHandler myHandler;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(viewFragment==null){
			viewFragment=inflater.inflate(R.layout.information_list, null);
			context=getActivity();
			INFORMATION_TYPE=InformationActivity.INFORMATION_TYPE;
			// Created here on the UI thread, so the worker threads' replies are handled on the
			// thread where views may be touched.
			myHandler=new MyHandler();
			findView();
			initData();
			// Must follow findView and initData, because the dialog and refresh layout it relies
			// on are set up there.
			getInformations();
		}else{
			// The kept view may still sit in the container of an earlier call; removing every
			// child of that parent lets it be returned and attached again.
			ViewGroup parent=(ViewGroup) viewFragment.getParent();
			if(parent!=null){
				parent.removeAllViewsInLayout();
			}
		}
		return viewFragment;
	}
	@Override
	public void onStart() {
		super.onStart();
		if(isFirstLoading){
			isFirstLoading=false;
		}
	}
	private void findView() {
		refresh_view=(PullToRefreshLayout)viewFragment.findViewById(R.id.refresh_view);
		lvInformation=(ListView)viewFragment.findViewById(R.id.lvInformation);
	}
	private void initData() {
		loadingDialog=DialogFactroy.getDialog(context);
		refresh_view.setOnRefreshListener(this);
	}
	/**
	 * First load: the list and adapter are built when this result arrives; if it fails, the first
	 * successful refresh or load-more builds them.
	 */
	private void getInformations() {
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		new GetInformationThread(GET_INFORMATION).start();
	}
	/**
	 * Called on the first successful reply of any kind; it builds a new adapter over informations,
	 * which at that moment holds only the page just received.
	 */
	private void initView() {
		lvInformation.setOnItemClickListener(this);
		lvAdpter=new InformationListAdtper(informations, context);
		lvInformation.setAdapter(lvAdpter);
	}
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// The refresh fetches page 1 and leaves pagenum alone; only a successful reply sets it to 2,
		// so after a failed refresh the next load-more still asks for the page after the list.
		new GetInformationThread(ON_REFRESH).start();
	}
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// Asks for page pagenum; pagenum rises only when the reply has code 0 and end 1, so a
		// failed or empty load asks for the same page next time.
		new GetInformationThread(ON_LOAD).start();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long rowId) {
		// The row is taken from the adapter, which holds every page loaded so far.
		Information information=(Information) parent.getItemAtPosition(position);
		int id=information.getId();
		String title=information.getTitle();
		Intent intent=new Intent();
		intent.putExtra("id", id);
		intent.putExtra("title", title);
		intent.setClass(context, InformationContentActivity.class);
		// Starts the detail screen through the fragment's activity context, with the item's id and
		// title as extras.
		context.startActivity(intent);
	}
	/**
	 * 获取资讯信息
	 */
	private class GetInformationThread extends Thread{
		int what;
		
		public GetInformationThread(int what) {
			super();
			this.what = what;
		}

		@Override
		public void run() {
			super.run();
			// For a refresh the page is fixed at 1; otherwise pagenum is read here on the worker
			// thread. All four arguments are sent as strings.
			String result=HttpConnector.getInformaitons(
					(what==ON_REFRESH ? 1 : pagenum)+"", stage+"", INFORMATION_TYPE+"", HttpConnector.GET_INFORMATIONS);
			Message msg=myHandler.obtainMessage();
			msg.what=what;
			msg.obj=result;
			// Hands the raw reply to the UI thread; nothing is parsed here.
			myHandler.sendMessage(msg);
		}
		
	}
	// 结束状态：0成功 1失败 5没有更多
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result=(String) msg.obj;
			switch (msg.what) {
			case ON_LOAD:
				try {
					JSONObject jsonResult=new JSONObject(result);
					int code=jsonResult.getInt("code");
					if(code==0){//访问接口成功
						String objStr=jsonResult.getString("object");
						JSONObject jsonObj=new JSONObject(objStr);
						// end 1 means the page has items, so the counter moves on and the page is
						// passed on; any other value shows the no-more toast and finishes with 5
						// without changing pagenum. E.g. after asking for page 3, end 1 sets
						// pagenum to 4.
						int end=jsonObj.getInt("end");
						if(end==1){
							pagenum++;
							String infosStr=jsonObj.getString("infos");
							// informations is replaced with this page alone, so the adapter's load
							// method receives just the new rows.
							informations=new Gson().fromJson(infosStr, new TypeToken<List<Information>>(){}.getType());
							if(lvAdpter==null){
								initView();
							}else{
								lvAdpter.setLoadInformations(informations);
								lvAdpter.notifyDataSetChanged();
							}
							refresh_view.loadmoreFinish(0);
						}else{
							ToastUtil.showToast(context.getString(R.string.load_no), context);
							refresh_view.loadmoreFinish(5);
						}
					}else{
						refresh_view.loadmoreFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.loadmoreFinish(1);
				}
				// Only the first load shows the dialog, but every branch closes it, so whichever
				// reply arrives first dismisses it.
				if(loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				break;
			case ON_REFRESH:
				try {
					JSONObject jsonResult=new JSONObject(result);
					int code=jsonResult.getInt("code");
					if(code==0){//访问接口成功
						// A successful refresh holds page 1, so the next load more asks for page 2
						// whatever pagenum was before.
						pagenum=2;
						String objStr=jsonResult.getString("object");
						String infosStr=new JSONObject(objStr).getString("infos");
						informations=new Gson().fromJson(infosStr, new TypeToken<List<Information>>(){}.getType());
						if(lvAdpter==null){
							initView();
						}else{
							// The refresh method receives only page 1.
							lvAdpter.setRefreshInformations(informations);
							lvAdpter.notifyDataSetChanged();
						}
						refresh_view.refreshFinish(0);
					}else{
						refresh_view.refreshFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.refreshFinish(1);
				}
				if(loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				break;
			// The first load has no pull gesture to finish; on failure it only closes the dialog,
			// and the list stays empty until the user pulls.
			case GET_INFORMATION:
				try {
					JSONObject jsonResult=new JSONObject(result);
					int code=jsonResult.getInt("code");
					if(code==0){//访问接口成功
						// Goes from 1 to 2 on success, so the first load more asks for page 2.
						pagenum++;
						String objStr=jsonResult.getString("object");
						String infosStr=new JSONObject(objStr).getString("infos");
						informations=new Gson().fromJson(infosStr, new TypeToken<List<Information>>(){}.getType());
						// initView builds the adapter; if this response fails, lvAdpter stays null
						// until a refresh or load-more reply builds it.
						initView();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				break;
			default:
				break;
			}
		}
			
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		System.out.println("");
	}
	
}
