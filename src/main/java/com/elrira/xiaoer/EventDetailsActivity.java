/*
 * Shows one event's details, fetched by the id in the launching intent, and lets the user call,
 * open a map, register, collect or share it. Each network request runs on a short-lived thread
 * that posts its JSON string to MyHandler with a what code. MyHandler parses the string on the
 * main thread and updates the shared fields event, geo and user. The details response comes first
 * in practice: it fills event and geo and builds the image carousel, and only then wires the
 * phone, map, apply and more-menu listeners. A separate thread drives the carousel through
 * viewHandler until destroyed is set.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elrira.xiaoer.entity.Event;
import com.elrira.xiaoer.entity.Geo;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;
import com.elrira.xiaoer.until.NetworkUtil;
import com.elrira.xiaoer.until.ShareToFriendsUtil;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;
import com.elrira.xiaoer.view.ExpertMorePopupWindow;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动详情
 */
public class EventDetailsActivity extends Activity implements View.OnClickListener{
	/**
	 * Shown before the details and collect requests and dismissed by MyHandler when their results
	 * arrive; the apply request never shows it.
	 */
	Dialog loadingDialog;
	private TextView tvEventTitle,tvEventAddress,tvEventDate,tvEventContact,tvEventPhone,tvEventRegnum,tvEventMinnum,tvEventDes,tvEventTotalnum;
	private ImageButton ibPhone,ibGps;
	private Button btnEventApply;
	private ViewPager vpEvent;
	private RelativeLayout rlBack,rlEventDetailsTop;
	private LinearLayout llMore;
	/**
	 * Created in initData before any worker thread starts, so every thread can post its result to
	 * it.
	 */
	private MyHandler myHandler;
	/**
	 * Message codes that tell MyHandler which request a result string belongs to; each worker
	 * thread sets exactly one of them.
	 */
	private static final int COLLECT_EVENT = 0;					//收藏活动
	private static final int CANCEL_COLLECT_EVENT = 1;			//取消收藏活动
	private static final int GET_EVENT_DETAILS = 2;				//获取活动详情
	private static final int EVENT_APPLY = 3;					//活动报名
	private BitmapUtil bitmapUtil;
	/**
	 * Event id read from the intent extra "id" by GetEventDetailsThread, -1 when the extra is
	 * absent; PrepareShare also puts it in the share link.
	 */
	private int id;
	private Context context;
	private Event event;
	/**
	 * Cached logged-in user, null for a guest; refreshed in onActivityResult and again before each
	 * collect click.
	 */
	private User user;
	private ExpertMorePopupWindow moreView;
	private AlertDialog loginDialog;
	/**
	 * Static, so every instance of this activity shares it; only setApplyStatus writes it.
	 */
	private static int EVENT_STATUS;							//活动状态
	private ShareToFriendsUtil shareutil;						//分享工具
	/**
	 * Parsed separately from the "geo" member of the details object and passed on to MapActivity.
	 */
	private Geo geo;											//	经纬度
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_details);
		context=this;
		// Read before the views are bound, so the login state is known before any click can
		// happen.
		user=AppXiaoer.getUser(context);
		findView();
		initData();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports the page to the analytics agent; onPause makes the matching call.
		MobclickAgent.onResume(this);
	}


	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the carousel thread.
		destroyed = true;
	}
	

	private void findView(){
		tvEventTitle=(TextView) findViewById(R.id.tvEventTitle);
		tvEventAddress=(TextView) findViewById(R.id.tvEventAddress);
		tvEventDate=(TextView) findViewById(R.id.tvEventDate);
		tvEventContact=(TextView) findViewById(R.id.tvEventContact);
		tvEventPhone=(TextView) findViewById(R.id.tvEventPhone);
		tvEventRegnum=(TextView) findViewById(R.id.tvEventRegnum);
		tvEventMinnum=(TextView) findViewById(R.id.tvEventMinnum);
		tvEventDes=(TextView) findViewById(R.id.tvEventDes);
		tvEventTotalnum=(TextView) findViewById(R.id.tvEventTotalnum);
		rlEventDetailsTop=(RelativeLayout) findViewById(R.id.rlEventDetailsTop);
		// Looked up inside the top bar; it stays hidden until initView makes it visible.
		llMore=(LinearLayout) rlEventDetailsTop.findViewById(R.id.llMore);
		rlBack=(RelativeLayout) findViewById(R.id.rlBack);
		group = (ViewGroup)findViewById(R.id.viewGroup);
		ibGps=(ImageButton) findViewById(R.id.ibGps);
		ibPhone=(ImageButton) findViewById(R.id.ibPhone);
		btnEventApply=(Button) findViewById(R.id.btnEventApply);
		vpEvent=(ViewPager) findViewById(R.id.vpEvent);
		// Only back is wired here; the other listeners wait for initView, so they cannot fire
		// before event is set.
		rlBack.setOnClickListener(this);
	}
	
	private void initData(){
		loadingDialog=DialogFactroy.getDialog(context);
		getIntent();
		myHandler=new MyHandler();
		bitmapUtil=BitmapUtil.getInstance(context);
		// Without a network the request never starts, so the page keeps its empty layout and only
		// back responds.
		boolean hasNetWork=NetworkUtil.checkNetworkInfo(context);
		if (hasNetWork) {
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
			new GetEventDetailsThread().start();
		}else {
			ToastUtil.showToast(getString(R.string.no_network), context);
		}
	}
	
	/**
	 * 设置UI
	 */
	private void initView(){
		// Called from MyHandler only after event has been parsed, so event is non-null here; the
		// date field shows the end time.
		tvEventAddress.setText(event.getAddress());
		tvEventContact.setText(event.getContact());
		tvEventDate.setText(event.getEndtime());
		tvEventDes.setText(event.getDes());
		tvEventMinnum.setText("最少"+event.getMinnum()+"人");
		tvEventPhone.setText(event.getPhone());
		tvEventRegnum.setText("已报名"+event.getRegnum()+"人");
		tvEventTitle.setText(event.getTitle());
		tvEventTotalnum.setText("最多"+event.getTotalnum()+"人");
		
		// The more menu appears only now, because its click handler reads event.getFaved().
		llMore.setVisibility(View.VISIBLE);
		llMore.setOnClickListener(this);
		setApplyStatus();
		ibPhone.setOnClickListener(this);
		ibGps.setOnClickListener(this);
		btnEventApply.setOnClickListener(this);
	}
	
	
	
	/**
	 * 根据活动状态设置UI
	 */
	private void setApplyStatus() {
		if (event!=null) {
			EVENT_STATUS=event.getStatus();
			// The button starts disabled for every status and only status 2 enables it again, so a
			// status outside 0 to 6 leaves it disabled with its layout text.
			btnEventApply.setEnabled(false);
			if (EVENT_STATUS==0) {
				btnEventApply.setText("未发布");
			}else if (EVENT_STATUS==1) {
				btnEventApply.setText("报名未开始");
			}else if (EVENT_STATUS==2) {
				btnEventApply.setText("可报名");
				btnEventApply.setEnabled(true);
			}else if (EVENT_STATUS==3) {
				btnEventApply.setText("已报名 ");
			}else if (EVENT_STATUS==4) {
				btnEventApply.setText("已报满");
			}else if (EVENT_STATUS==5) {
				btnEventApply.setText("已截止");
			}else if (EVENT_STATUS==6) {
				btnEventApply.setText("已结束");
			}
		}
	}
	//******************************************************************************
	//	轮播图=>start
	//******************************************************************************
	private ViewGroup group  ;  
    /**
     * Index of the next page to show; the carousel thread reads and advances it, hence atomic.
     */
    private AtomicInteger what = new AtomicInteger(0); 
    /**
     * Public static, so every instance shares it; the touch listener clears it during a drag to
     * stop auto-advance.
     */
    public static boolean isContinue = true;      
    /**
     * Indicator dots, one per image, kept in page order so onPageSelected can index them by
     * position.
     */
    private ImageView[] imageViews = null;  
    private ImageView imageView = null;  
    /**
     * Volatile so the carousel thread sees the write made on the main thread in onDestroy.
     */
    private volatile boolean destroyed = false;
	
	private void initViewPager(){
		// 将点点加入到ViewGroup中    
        imageViews = new ImageView[event.getImgs().size()];    
        for (int i = 0; i < event.getImgs().size(); i++) {    
            imageView = new ImageView(context);    
            // These sizes are raw pixels, not density-scaled.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));    
            imageView.setPadding(20, 0, 20, 0);    
            imageViews[i] = imageView;    
            if (i == 0) {    
                imageViews[i].setBackgroundResource(R.drawable.banner_dian_focus);    
            } else {    
                imageViews[i].setBackgroundResource(R.drawable.banner_dian_blur);    
            }    
                
            group.addView(imageViews[i]);    
        }    
        vpEvent.setAdapter(new VpEventAdapter(event.getImgs()));    
        vpEvent.setOnPageChangeListener(new GuidePageChangeListener()); 
        // Returning false lets the pager still handle the gesture; the listener only pauses
        // auto-advance from finger down through move and resumes it on up or any other action.
        vpEvent.setOnTouchListener(new View.OnTouchListener() {  
              
            @Override  
            public boolean onTouch(View v, MotionEvent event) {  
                switch (event.getAction()) {  
                case MotionEvent.ACTION_DOWN:  
                case MotionEvent.ACTION_MOVE:  
                    isContinue = false;  
                    break;  
                case MotionEvent.ACTION_UP:  
                    isContinue = true;  
                    break;  
                default:  
                    isContinue = true;  
                    break;  
                }  
                  
                return false;  
            }  
        });  
        // Rotates the carousel on a background thread. The loop ends once the activity is
        // destroyed and only pauses while isContinue is false. With a single image, what always
        // wraps back to 0.
        new Thread(new Runnable() {  
      
            @Override  
            public void run() {  
            	while (!destroyed) {  
                    if (isContinue) {  
                        // Posts the current index before advancing and sleeping, so page 0 shows
                        // at once and each later page 8 seconds after the previous one.
                        viewHandler.sendEmptyMessage(what.get());  
                        whatOption();  
                    }  
                }  
            }  
        }).start(); 
	}
	
	
	//********************************************************************************************
	
	
	private final class GuidePageChangeListener implements ViewPager.OnPageChangeListener {    
        
        @Override    
        public void onPageScrollStateChanged(int arg0) {    
    
        }    
    
        @Override    
        public void onPageScrolled(int arg0, float arg1, int arg2) {    
    
        }    
    
        @Override    
        public void onPageSelected(int arg0) {    
            // Marks the selected dot focused and every other dot blurred, so exactly one dot is
            // highlighted.
            for (int i = 0; i < imageViews.length; i++) {    
                imageViews[arg0].setBackgroundResource(R.drawable.banner_dian_focus);     
                if (arg0 != i) {    
                    imageViews[i].setBackgroundResource(R.drawable.banner_dian_blur);    
                }    
            }   
        }    
            
    }    
    
	/**
	 * Created on the main thread, so setCurrentItem runs there even though the carousel thread
	 * sends the messages; msg.what carries the page index.
	 */
	private final Handler viewHandler = new Handler() {    
		
        @Override    
        public void handleMessage(Message msg) {    
            vpEvent.setCurrentItem(msg.what);    
            super.handleMessage(msg);    
        }    
            
    };    
      
    /**
     * Builds one page per image URL and caches each inflated page view in viewItems, so a page
     * that comes back is reused rather than inflated again.
     */
    private final class VpEventAdapter extends PagerAdapter{
    	private List imgs=null;
    	private List<View> viewItems;
    	ViewHolder holder;
    	ImageHandler imgHandler;
    	Map<String,Bitmap> maps;
    	public VpEventAdapter(List imgs){
    		this.imgs=imgs;
    		viewItems=new ArrayList<View>();
    		imgHandler=new ImageHandler();
    		maps=new HashMap<String, Bitmap>();
    	}

		@Override
		public void destroyItem(View container, int position, Object object) {
			if (position<viewItems.size()-1) {
				View view=viewItems.get(position);
			      ((ViewPager)container).removeView(view);
			}
		}

		@Override
		public void finishUpdate(View container) {
			
		}

		@Override
		public int getCount() {
			return imgs.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			holder=new ViewHolder();
			View view;
			// A position past the end of the cache is new: with two cached pages, position 2 gives
			// 2 > 1, so it is inflated and appended as index 2.
			if (position>viewItems.size()-1) {
				view=View.inflate(context, R.layout.event_img_item, null);
				holder.ivEvent=(ImageView) view.findViewById(R.id.ivEvent);
				viewItems.add(view);
	            view.setTag(holder);
	            ((ViewGroup)container).addView(view);
			}else{
				view=viewItems.get(position);
				holder=(ViewHolder) view.getTag();
				// A cached view that destroyItem detached has no parent and is attached again;
				// adding a view that still has a parent would throw.
				if (view.getParent()==null) {
					((ViewGroup)container).addView(view);
				}
			}
			String url=(String) imgs.get(position);
			// The image loads again on each instantiation, from the server prefix followed by the
			// stored path.
			bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG+url, holder.ivEvent);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page uses its own view as the key object that instantiateItem returns.
			return view==object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so a recreated pager starts from its defaults.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
		
		private class ViewHolder{
			ImageView ivEvent;
		}
		
		private class ImageHandler extends Handler{
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int i=msg.what;
				Bitmap bitmap=(Bitmap) msg.obj;
				maps.put(i+"", bitmap);
				holder.ivEvent.setImageBitmap(bitmap);
			}
		}
    }
    
    /**
     * Advances the index with wrap-around, then blocks the carousel thread. With 3 images, what
     * goes 1, then 2, then 3 > 2 resets it to 0.
     */
    private void whatOption() {    
        what.incrementAndGet();    
        if (what.get() > imageViews.length - 1) {    
            what.set(0);    
        }    
        try {    
            // An interrupt is swallowed, so the wait just ends early and the loop goes on.
            Thread.sleep(8000);    
        } catch (InterruptedException e) {    
        }    
    }    
	
	private class GetEventDetailsThread extends Thread{
		@Override
		public void run() {
			super.run();
			// Reads the user again rather than the field; a logged-in user's id is sent, a guest
			// sends an empty string.
			User user=AppXiaoer.getUser(context);
			Intent intent=getIntent();
			String result=null;
			// Written from this worker thread; PrepareShare reads it later on the main thread.
			id=intent.getIntExtra("id", -1);
			if (user==null) {
				//未登录
				result=HttpConnector.getEventDetails(id+"", "",HttpConnector.GET_EVENT_DETAILS);
			}else{
				result=HttpConnector.getEventDetails(id+"", user.getId()+"",HttpConnector.GET_EVENT_DETAILS);
			}
			// obtainMessage binds the message to myHandler, so the result is handled on the main
			// thread.
			Message message=myHandler.obtainMessage();
			message.obj=result;
			message.what=GET_EVENT_DETAILS;
			myHandler.sendMessage(message);
		}
	}
	
	private class EventApplyThread extends Thread{
		@Override
		public void run() {
			super.run();
			String result;
			// Started only for a logged-in user whose profile status is "0", so user is non-null
			// here.
			result=HttpConnector.eventApply(user.getId(),event.getId()+"",HttpConnector.EVENT_APPLY);
			Message message=myHandler.obtainMessage();
			message.obj=result;
			message.what=EVENT_APPLY;
			myHandler.sendMessage(message);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/**使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = AppXiaoer.mController.getConfig().getSsoHandler(requestCode) ;
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		// Request code 2 comes back from profile completion, which registers the event only when
		// it ends with RESULT_OK. Request code 1 is the login from the collect button. Either way
		// the cached user is refreshed.
		if(requestCode==2&&resultCode==RESULT_OK){
			btnEventApply.setEnabled(false);
			btnEventApply.setText("已报名");
		}
		user=AppXiaoer.getUser(context);
	}
	
	/**
	 * Builds the share text from the event title and a link SHARE_URL/activity/<userId>/<id>, with
	 * userId "0" for guests; user 15 sharing event 42 gives .../activity/15/42.
	 */
	public void PrepareShare(SHARE_MEDIA platform){
		// Created lazily once, bound to whatever moreView is at that moment.
		if(shareutil ==null){
			shareutil = new ShareToFriendsUtil(this, moreView);
		}	
		String shareTitle = "活动：";
		// event is still null until the details response has been parsed.
		if(event == null){
			ToastUtil.showToast("活动信息获取错误..", context);
		}else{
			String title = event.getTitle();
			if(!TextUtils.isEmpty(title)){
				// An empty title leaves the share text as the bare prefix.
				shareTitle = shareTitle+ " - " + title;
			}
			String sharecontent = shareTitle;
			String UserId = "0";
			User user = AppXiaoer.getUser(this);
			if(user != null &&!TextUtils.isEmpty(user.getId())){
				UserId = user.getId();
			}
			shareutil.shareIXfApp(platform,shareTitle,sharecontent,HttpConnector.SHARE_URL + "/activity/"+UserId+"/"+id);
		}		
	}

	@Override
	public void onClick(View v) {
		// One listener serves this page's views and the share and collect button ids.
		switch (v.getId()) {
		case R.id.ibGps://导航
			Intent intentMap=new Intent();
			intentMap.setClass(context, MapActivity.class);
			// Passes the geo parsed with the details response.
			intentMap.putExtra("geo", geo);
			startActivity(intentMap);
			break;
		case R.id.ibPhone://拨打电话
			// The number is read from the text view, so an empty phone field makes no call.
			String phoneNum=tvEventPhone.getText().toString();
			if (phoneNum.length()!=0) {
				// ACTION_CALL dials at once rather than opening the dialer, and it needs the
				// CALL_PHONE permission.
				Intent phoneIntent=new Intent("android.intent.action.CALL",Uri.parse("tel:"+phoneNum));
				startActivity(phoneIntent);
			}
			break;
		case R.id.btnEventApply://申请活动
			Intent intentApply=new Intent();
			if (user==null) {
				// The login prompt is built once and reused; a second tap while it is showing does
				// nothing.
				if (loginDialog==null) {
					loginDialog=DialogFactroy.getLoginDialog(this,"请先登录,是否立即登录");
				}
				if (!loginDialog.isShowing()) {
					loginDialog.show();
				}
			}else{
				// Profile status "0" means the profile is complete and registration goes ahead.
				// Otherwise the user completes their data first, and the result comes back with
				// request code 2.
				if (user.getProfileStatus().equals("0")) {
					new EventApplyThread().start();
				}else {
					ToastUtil.showToast("请先完善资料", context);
					intentApply.setClass(context,CompleteDataActivity.class);
	    			intentApply.putExtra("event", event);
	    			intentApply.putExtra("fromWhere", 2);
	    			startActivityForResult(intentApply, 2);
				}
			}
			break;
		case R.id.rlBack://返回
			onBackPressed();
			break;
		case R.id.llMore://更多按钮
			// The popup is built once and reused for every later tap.
			if (moreView==null) {
				moreView=new ExpertMorePopupWindow(this,this) ;
			}
			if(user != null){
				// The label follows the faved flag, 0 for not collected and 1 for collected; any
				// other value keeps the previous label.
				if(event.getFaved() == 0 ){
					moreView.btnCollect.setText("收藏");
				}else if (event.getFaved() == 1){
					moreView.btnCollect.setText("取消收藏");
				}
				moreView.btnDelete.setVisibility(View.GONE);
			}else{
				moreView.btnDelete.setVisibility(View.GONE);
			}
			moreView.showAtLocation((View) findViewById(R.id.lleventdetail), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0) ;	
			break;
		case R.id.llSina://新浪分享
			PrepareShare(SHARE_MEDIA.SINA);
			break;
		case R.id.llWeChat:
			PrepareShare(SHARE_MEDIA.WEIXIN);
			break;
		case R.id.llFriend:
			PrepareShare(SHARE_MEDIA.WEIXIN_CIRCLE);
			break;
		case R.id.llQQ:
			PrepareShare(SHARE_MEDIA.QQ);
			break;
		case R.id.btnCollect:
			// Reads the user again so that a login finished elsewhere takes effect; a guest is
			// sent to login with request code 1.
			user=AppXiaoer.getUser(context);
			if (user==null) {
				Intent intent=new Intent();
				intent.setClass(context,LoginActivity.class);
				intent.putExtra("fromWhere", 1);
				startActivityForResult(intent, 1);
			}else {
				if (!loadingDialog.isShowing()) {
					loadingDialog.show();
				}
				// The faved flag picks the request, 0 to collect and 1 to cancel; any other value
				// shows the loading dialog but starts no request.
				int status= event.getFaved();
				if (status==0) {//未收藏
					new CollectEventThread().start();
				}else if (status==1) {//已收藏
					new CancelCollectEventThread().start();
				}
				
			}
			break;
		}
	}
	private class CollectEventThread extends Thread{
		@Override
		public void run() {
			super.run();
			String result;
			// Posts with COLLECT_EVENT; on code 0 MyHandler sets the faved flag to 1.
			result=HttpConnector.collectEvent(event.getId()+"",user.getId(),HttpConnector.COLLECT_EVENT);
			Message message=myHandler.obtainMessage();
			message.what=COLLECT_EVENT;
			message.obj=result;
			myHandler.sendMessage(message);
		}
	}
	
	private class CancelCollectEventThread extends Thread{
		@Override
		public void run() {
			super.run();
			String result;
			// Posts with CANCEL_COLLECT_EVENT; on code 0 MyHandler sets the faved flag back to 0.
			result=HttpConnector.cancelCollectEvent(event.getId()+"",user.getId(),HttpConnector.CANCEL_COLLECT_EVENT);
			Message message=myHandler.obtainMessage();
			message.what=CANCEL_COLLECT_EVENT;
			message.obj=result;
			myHandler.sendMessage(message);
		}
	}
	
	/**
	 * Created on the main thread in initData, so every result is parsed there; each body is JSON
	 * with an integer code, where 0 means success.
	 */
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int code;
			String result=(String) msg.obj;
			switch (msg.what) {
			 case GET_EVENT_DETAILS: //获取活动信息
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					try {
						// A malformed body raises JSONException, which is caught and leaves the
						// page unfilled.
						JSONObject jsonResult=new JSONObject(result);
						code=jsonResult.getInt("code");
						if (code==0) {
							String jsonObj=jsonResult.getString("object");
							// geo comes from the same object string as event; initViewPager and
							// initView follow because both read event.
							String geoStr=new JSONObject(jsonObj).getString("geo");
							geo = new Gson().fromJson(geoStr, Geo.class);
							event=new Gson().fromJson(jsonObj, Event.class);
							initViewPager();
							initView();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				break;
			 case COLLECT_EVENT:	//收藏活动
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				try {
					JSONObject jsonResult=new JSONObject(result);
					code=jsonResult.getInt("code");
					if (code==0) {
						// Only the local flag changes; the popup label catches up the next time
						// the menu opens.
						event.setFaved(1);
					}
					if(moreView!=null || moreView.isShowing()){
						moreView.dismiss();
					}
					ToastUtil.showToast(jsonResult.getString("result"),context);
				} catch (JSONException e) {
					if(moreView!=null || moreView.isShowing()){
						moreView.dismiss();
					}
					e.printStackTrace();
				}
				break;
			case CANCEL_COLLECT_EVENT: //取消收藏活动
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				try {
					JSONObject jsonResult=new JSONObject(result);
					code=jsonResult.getInt("code");
					if (code==0) {
						event.setFaved(0);
					}
					if(moreView!=null || moreView.isShowing()){
						moreView.dismiss();
					}
					ToastUtil.showToast(jsonResult.getString("result"),context);
				} catch (JSONException e) {
					if(moreView!=null || moreView.isShowing()){
						moreView.dismiss();
					}
					e.printStackTrace();
				}
				break;
			case EVENT_APPLY: //活动报名
				try {
					JSONObject jsonResult=new JSONObject(result);
					code=jsonResult.getInt("code");
					// The server's result text is shown whether or not the code is 0.
					ToastUtil.showToast(jsonResult.getString("result"),context);
					if (code==0) {
						btnEventApply.setEnabled(false);
						btnEventApply.setText("已报名");
						Intent intent=new Intent();
						intent.setClass(context, AddInfoSuccessActivity.class);
						intent.putExtra("fromWhere", 2);
						// On success the button is locked and a success screen opens with the id
						// returned in object.
						intent.putExtra("receiveid", jsonResult.getInt("object"));
						startActivity(intent);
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
	
	
	
}
