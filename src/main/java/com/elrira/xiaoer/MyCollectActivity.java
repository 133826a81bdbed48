/*
 * Shows the current user's saved information articles and saved experts as two tabbed lists with
 * pull-to-refresh and load-more. Worker threads fetch one page from HttpConnector and post the raw
 * JSON to MyHandler, tagging the message with a code that says which list it is for and whether it
 * is a first load, a refresh or a load-more. The handler parses the page and appends rows to the
 * matching container. Page numbers and "end" flags are kept separately for each list, and
 * COLLECT_TYPE decides which list a tab click, refresh or load-more acts on.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.entity.Expert;
import com.elrira.xiaoer.entity.Information;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;
import com.elrira.xiaoer.until.RoundCorner;
import com.elrira.xiaoer.until.StringUtil;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.PullToRefreshLayout;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCollectActivity extends Activity implements
		PullToRefreshLayout.OnRefreshListener, View.OnClickListener{
	
	private Context context;
	private TextView tvInformation,tvExpert;
	private LinearLayout llInformation,llExpert,llTab;
	private PullToRefreshLayout refresh_view;
	private BitmapUtil bitmapUtil ;
	private User user;
	/**
	 * Page sent with the next information request. It is reset to 1 on refresh and raised by one
	 * before each load-more, so the first load-more asks for page 2.
	 */
	private int informationPageNum = 1; //资讯分页码（从1开始）
	private int expertPageNum = 1; //专家分页码（从1开始）
	/**
	 * Copied from the "end" field of each successful information response. onLoadMore only asks
	 * for another page while this is 1.
	 */
	private int informationEnd = 1;//资讯是否还能继续加载（为1时可继续加载）
	private int expertEnd = 1;//专家是否还能继续加载（为1时可继续加载）
	/**
	 * Which tab is showing. It starts at 0, so the information tab is active until the expert tab
	 * is clicked.
	 */
	private int COLLECT_TYPE = 0; //收藏类型（0：资讯，1：专家）
	private int INFORMATION_TYPE = 0;
	private int EXPERT_TYPE = 1;
	private RelativeLayout rlCollectTop,rlBack;

	/**
	 * Codes the worker threads put in Message.what. Each one picks which list the handler parses,
	 * whether it clears that list first, and which refresh_view method it finishes.
	 */
	private static final int GET_INFORMATION = 1;
	private static final int GET_EXPERT = 2;
	private static final int INFORMATION_ON_REFRESH = 3;
	private static final int INFORMATION_ON_LOAD = 4;
	private static final int EXPERT_ON_REFRESH = 5;
	private static final int EXPERT_ON_LOAD = 6;
	/**
	 * Holds only the most recently received page, not every row shown. experts stays null until an
	 * expert page has been parsed, and onClick relies on that.
	 */
	private List<Information> informations;
	private List<Expert> experts;
	private MyHandler myHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout's notices container holds the information rows, its question-answer container
		// holds the expert rows, and its two login labels serve as the tabs.
		setContentView(R.layout.activity_message);
		
		context = this;
		user = AppXiaoer.getUser(context);
		bitmapUtil = BitmapUtil.getInstance(context);
		myHandler = new MyHandler();
		
		findView();
		
		// Only the information list is fetched at start. The expert list waits until its tab is
		// first chosen.
		initData();
		
		initView();
		
		
	}
	
	
	private void findView(){
		rlCollectTop = (RelativeLayout) findViewById(R.id.rlMessageTop);
		llInformation = (LinearLayout) findViewById(R.id.llNotices);
		llExpert = (LinearLayout) findViewById(R.id.llQuestionAnswer);
		refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		
		tvInformation = (TextView) rlCollectTop.findViewById(R.id.tvPhoneLogin);
		tvExpert = (TextView) rlCollectTop.findViewById(R.id.tvMailLogin);
		llTab = (LinearLayout) rlCollectTop.findViewById(R.id.llLogin);
		rlBack = (RelativeLayout) rlCollectTop.findViewById(R.id.rlBack);
		
	}
	
	private void initData(){
		new GetCollectInformationThread(informationPageNum, GET_INFORMATION).start();
	}
	
	private void initView(){
		llTab.setVisibility(View.VISIBLE);
		tvInformation.setText("资讯");
		tvExpert.setText("专家");
		
		tvInformation.setOnClickListener(this);
		tvExpert.setOnClickListener(this);
		
		refresh_view.setOnRefreshListener(this);
		
		rlBack.setOnClickListener(this);
	}
	
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there and may change views.
	 * Each branch reads {"code", "object": {"infos" or "experts", "end"}} and acts only when code
	 * is 0.
	 */
	private class MyHandler extends Handler{
        @Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);
            String json = (String)msg.obj;
            JSONObject obj;
    		try {
    			// The two first-load branches rely on the outer catch, which only logs. The
    			// refresh and load branches catch on their own so refresh_view is always finished
    			// with status 1 on a parse failure, and its spinner closes.
    			switch(msg.what){
    			case GET_INFORMATION://获取资讯列表
    				obj = new JSONObject(json);
    				int code = obj.getInt("code");
    				if(code == 0){
    					String object = obj.getString("object");
    					JSONObject objectData = new JSONObject(object);
    					String info = objectData.getString("infos");
    					informations = new Gson().fromJson(info, new TypeToken<List<Information>>() {
    					}.getType());
    					informationEnd = objectData.getInt("end");
    					addInformationViews(informations);
    				}
    				break;
    			case GET_EXPERT://获取专家列表
    				obj = new JSONObject(json);
    				code = obj.getInt("code");
    				if(code == 0){
    					String object = obj.getString("object");
    					JSONObject objectData = new JSONObject(object);
    					String expertsStr = objectData.getString("experts");
    					experts = new Gson().fromJson(expertsStr, new TypeToken<List<Expert>>() {
    					}.getType());
    					expertEnd = objectData.getInt("end");
    					addExpertViews(experts);
    				}
    				break;
    			case INFORMATION_ON_REFRESH://刷新资讯列表
    				try {
    					obj = new JSONObject(json);
    					code = obj.getInt("code");
    					if(code == 0){
    						String object = obj.getString("object");
    						JSONObject objectData = new JSONObject(object);
    						String info = objectData.getString("infos");
    						// Clearing before adding makes a refreshed page 1 replace the rows of
    						// all earlier pages instead of adding to them.
    						llInformation.removeAllViews();
    						informations = new Gson().fromJson(info, new TypeToken<List<Information>>() {
    						}.getType());
    						addInformationViews(informations);
    						informationEnd = objectData.getInt("end");
    						refresh_view.refreshFinish(0);
    					}else{
    						refresh_view.refreshFinish(1);
    					}
    				} catch (JSONException e) {
    					e.printStackTrace();
    					refresh_view.refreshFinish(1);
    				}
    				break;
    			case INFORMATION_ON_LOAD://加载资讯列表
    				try {
    					obj = new JSONObject(json);
    					code = obj.getInt("code");
    					if(code == 0){
    						String object = obj.getString("object");
    						JSONObject objectData = new JSONObject(object);
    						String info = objectData.getString("infos");
    						informations = new Gson().fromJson(info, new TypeToken<List<Information>>() {
    						}.getType());
    						// Load-more keeps the existing rows and appends the new page below
    						// them.
    						addInformationViews(informations);
    						informationEnd = objectData.getInt("end");
    						refresh_view.loadmoreFinish(0);
    					}else{
    						refresh_view.loadmoreFinish(1);
    					}
    				} catch (JSONException e) {
    					e.printStackTrace();
    					refresh_view.loadmoreFinish(1);
    				}
    				break;
    			case EXPERT_ON_REFRESH:
    				try {
    					obj = new JSONObject(json);
    					code = obj.getInt("code");
    					if(code == 0){
    						String object = obj.getString("object");
    						JSONObject objectData = new JSONObject(object);
    						String expertsStr = objectData.getString("experts");
    						experts = new Gson().fromJson(expertsStr, new TypeToken<List<Expert>>() {
    						}.getType());
    						expertEnd = objectData.getInt("end");
    						llExpert.removeAllViews();
    						addExpertViews(experts);
    						refresh_view.refreshFinish(0);
    					}else{
    						refresh_view.refreshFinish(1);
    					}
    				} catch (JSONException e) {
    					e.printStackTrace();
    					refresh_view.refreshFinish(1);
    				}
    				break;
    			case EXPERT_ON_LOAD:
    				try {
    					obj = new JSONObject(json);
    					code = obj.getInt("code");
    					if(code == 0){
    						String object = obj.getString("object");
    						JSONObject objectData = new JSONObject(object);
    						String expertsStr = objectData.getString("experts");
    						experts = new Gson().fromJson(expertsStr, new TypeToken<List<Expert>>() {
    						}.getType());
    						expertEnd = objectData.getInt("end");
    						addExpertViews(experts);
    						refresh_view.loadmoreFinish(0);
    					}else{
    						refresh_view.loadmoreFinish(1);
    					}
    				} catch (JSONException e) {
    					e.printStackTrace();
    					refresh_view.loadmoreFinish(1);
    				}
    				break;
    			}
    		}catch(JSONException e){
    			e.printStackTrace();
    		}
        }
	}
	
	/**
	 * 添加多条资讯
	 * @param informations
	 */
	private void addInformationViews(List<Information> informations){
		llInformation.setVisibility(View.VISIBLE);
		for(Information information : informations){
			addInformationView(information);
		}
	}
	
	/**
	 * 添加单条资讯
	 * @param information
	 */
	private void addInformationView(Information information){
		// Each row is inflated fresh and tagged with its Information. onClick reads the tag back
		// to get the id to open.
		View view = View.inflate(context, R.layout.topic_item, null);
		TextView tvTopicTitle = (TextView) view.findViewById(R.id.tvTopicTitle);
		ImageView ivImg = (ImageView) view.findViewById(R.id.ivImg);
		tvTopicTitle.setText(information.getTitle());
		
		view.setOnClickListener(this);
		view.setTag(information);
		// The URL is the HttpConnector prefix followed by imgurl. The bitmap goes straight into
		// the ImageView, while expert avatars pass through ImageHandler to be rounded.
		bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG_MIDDLE+information.getImgurl(), ivImg);
		llInformation.addView(view);
	}
	
	/**
	 * 添加多名专家
	 * @param experts
	 */
	private void addExpertViews(List<Expert> experts){
		for(Expert expert : experts){
			addExpertView(expert);
		}
	}
	
	/**
	 * 添加单名专家
	 * @param expert
	 */
	private void addExpertView(Expert expert){
		View view = View.inflate(context, R.layout.question_item, null);
		TextView tvTopicTitle = (TextView) view.findViewById(R.id.tvTopicTitle);
		TextView tvCommentNum = (TextView) view.findViewById(R.id.tvCommentNum);
		TextView tvTime = (TextView) view.findViewById(R.id.tvtime);
		TextView tvUserName = (TextView) view.findViewById(R.id.tvUserName);
		TextView tvBabyMonth = (TextView) view.findViewById(R.id.tvBabyMonth);
		ImageView ivImg = (ImageView) view.findViewById(R.id.ivImg);
		tvCommentNum.setVisibility(View.GONE);
		tvTime.setVisibility(View.VISIBLE);
		
		// The tag carries the Expert whose id onClick passes to ExpertDetailsActivity.
		view.setTag(expert);
		tvTopicTitle.setText(expert.getTitle());
		tvUserName.setText(expert.getName());
		// A hospital name longer than 9 characters is passed to StringUtil.subString with 9. For
		// example, a 12-character name goes through subString, while an 8-character, empty or null
		// value is set unchanged.
		if(!TextUtils.isEmpty(expert.getHospital()) && expert.getHospital().length()>9){
			String str = StringUtil.subString(expert.getHospital(), 9);
			tvBabyMonth.setText(str);
		}else{
			tvBabyMonth.setText(expert.getHospital());
		}
		// The loaded avatar reaches a per-row ImageHandler as a message, not this ImageView, so it
		// can be rounded before display.
		bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG+expert.getAvatar(), new ImageHandler(ivImg),0);
		view.setOnClickListener(this);
		llExpert.addView(view);
	}
	
	/**
	 * 获取到的头像制成圆角形
	 *
	 */
	private class ImageHandler extends Handler {

		/**
		 * The single avatar view this handler writes to. One handler is made per row, so each
		 * bitmap lands on its own row.
		 */
		ImageView imageView;

		ImageHandler(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Expects msg.obj to hold the Bitmap loaded by bitmapUtil.
			Bitmap bitmap = (Bitmap) msg.obj;
			bitmap = RoundCorner.toRoundBitmap(bitmap);
			imageView.setImageBitmap(bitmap);
		}

	}
	
	@Override
	public void onClick(View v) {
		// The tabs, back button and list rows all share this listener. Rows reach the
		// llQuestionItem and llTopicItem cases only if those are the root ids of the inflated row
		// layouts.
		switch(v.getId()){
		case R.id.tvPhoneLogin:
			// Acts only when switching from the expert tab. Clicking the tab already showing does
			// nothing.
			if(EXPERT_TYPE == COLLECT_TYPE){
				tvInformation.setBackgroundResource(R.drawable.top_left_selected);
				tvExpert.setBackgroundResource(0);
				tvInformation.setTextColor(getResources().getColor(R.color.azure));
				tvExpert.setTextColor(getResources().getColor(R.color.white));
				llInformation.setVisibility(View.VISIBLE);
				llExpert.setVisibility(View.GONE);
				
				COLLECT_TYPE = INFORMATION_TYPE;
			}
			break;
		case R.id.tvMailLogin:
			if(INFORMATION_TYPE == COLLECT_TYPE){
				tvInformation.setBackgroundResource(0);
				tvExpert.setBackgroundResource(R.drawable.top_right_selected);
				tvInformation.setTextColor(getResources().getColor(R.color.white));
				tvExpert.setTextColor(getResources().getColor(R.color.azure));
				llInformation.setVisibility(View.GONE);
				llExpert.setVisibility(View.VISIBLE);
				
				COLLECT_TYPE = EXPERT_TYPE;
				
				// The expert list is fetched only on first use. If that fetch returned a non-zero
				// code, experts is still null and the next switch tries again.
				if(experts == null){
					new GetCollectExpertThread(expertPageNum, GET_EXPERT).start();
				}
			}
			break;
		case R.id.llQuestionItem://专家列表项
			Expert expert = (Expert) v.getTag();
			Intent expertIntent = new Intent();
			expertIntent.setClass(context, ExpertDetailsActivity.class);
			expertIntent.putExtra("expertId", expert.getId());
			startActivity(expertIntent);
			break;
		case R.id.llTopicItem://资讯列表项
			Information information = (Information) v.getTag();
			int informationId = information.getId();//取到资讯id
			
			Intent informationIntent = new Intent();
			informationIntent.setClass(context, InformationContentActivity.class);
			informationIntent.putExtra("id", informationId);
			startActivity(informationIntent);
			break;
		case R.id.rlBack:
			onBackPressed();
			break;
		}
	}
	
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Refresh applies only to the list currently shown and always restarts it from page 1.
		if(COLLECT_TYPE == INFORMATION_TYPE){
			informationPageNum =1;
			new GetCollectInformationThread(informationPageNum, INFORMATION_ON_REFRESH).start();
		}else if(COLLECT_TYPE == EXPERT_TYPE){
			expertPageNum = 1;
			new GetCollectExpertThread(expertPageNum, EXPERT_ON_REFRESH).start();
		}
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		if(COLLECT_TYPE == INFORMATION_TYPE){//资讯列表加载更多
			// With informationEnd at 1 and page 1 loaded, this asks for page 2. Otherwise the
			// spinner is closed with status 1 and a toast says there is nothing more to load.
			if(informationEnd == 1){
				informationPageNum++;
				new GetCollectInformationThread(informationPageNum, INFORMATION_ON_LOAD).start();
			}else{
				refresh_view.loadmoreFinish(1);
				 ToastUtil.showToast(getResources().getString(R.string.load_no), context);
			}
		}else if(COLLECT_TYPE == EXPERT_TYPE){
			// The expert list follows the same rule, using expertEnd and expertPageNum.
			if(expertEnd == 1){
				expertPageNum++;
				new GetCollectExpertThread(expertPageNum, EXPERT_ON_LOAD).start();
			}else{
				refresh_view.loadmoreFinish(1);
				 ToastUtil.showToast(getResources().getString(R.string.load_no), context);
			}
		}
	}
	
	/**
	 * 获取资讯
	 *
	 */
	private class GetCollectInformationThread extends Thread {

		int pagenum;
		int what;

		public GetCollectInformationThread(int pagenum,int what) {
			this.pagenum = pagenum;
			this.what = what;
		}

		@Override
		public void run() {
			super.run();
			// The page number is sent as a string together with the current user's id. The reply
			// string is passed on unchanged, and the handler does all parsing.
			String result = HttpConnector.getMyCollectInformation(pagenum+"", user.getId(),HttpConnector.GET_MY_COLLECT_INFORMATION);
			// The message comes from myHandler, so sendMessage queues it on the main thread for
			// handleMessage.
			Message msg = myHandler.obtainMessage();
			msg.obj = result;
			msg.what = what;          
            // what decides whether the handler treats the reply as a first load, a refresh or a
            // load-more.
            myHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 获取专家
	 *
	 */
	private class GetCollectExpertThread extends Thread {

		int pagenum;
		int what;

		public GetCollectExpertThread(int pagenum,int what) {
			this.pagenum = pagenum;
			this.what = what;
		}

		@Override
		public void run() {
			super.run();
			// Works the same way as the information thread but calls the expert endpoint, and its
			// reply is read from the "experts" field.
			String result = HttpConnector.getMyCollectExpert(pagenum+"", user.getId(),HttpConnector.GET_MY_COLLECT_EXPERT);
			Message msg = myHandler.obtainMessage();
			msg.obj = result;
			msg.what = what;          
            // Its what code is GET_EXPERT, EXPERT_ON_REFRESH or EXPERT_ON_LOAD, which picks the
            // matching handler branch.
            myHandler.sendMessage(msg);
		}
	}

}
