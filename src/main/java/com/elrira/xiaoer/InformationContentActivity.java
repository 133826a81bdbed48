/*
 * Shows one information item in a WebView, loaded by appending the "id" extra to a base URL. A
 * "more" popup offers sharing to four platforms and collecting or uncollecting the item. When a
 * user is logged in, initData starts a thread that asks whether the item is collected. That thread
 * and the collect and cancel threads each send their raw JSON response to MyHandler with a what
 * code. The handler then updates whetherCollect and the popup buttons on the main thread. The
 * share title prefix comes from InformationActivity's static type, and Umeng analytics and SSO
 * results are forwarded from lifecycle hooks.
 */
package com.elrira.xiaoer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.ShareToFriendsUtil;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;
import com.elrira.xiaoer.view.ExpertMorePopupWindow;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class InformationContentActivity extends Activity implements View.OnClickListener{
	
	private WebView wvContent;
	private ExpertMorePopupWindow popupWindow;
	
	/**
	 * These are message what codes that tell MyHandler which request a response answers.
	 */
	private static final int WHETHER_COLLECT_INFORMATION = 0;
	private static final int COLLECT_INFORMATION = 1;
	private static final int CANCEL_COLLECT_INFORMATION = 2;
	
	private RelativeLayout rlBack;
	private RelativeLayout rlTop;
	private TextView tvTitle;
	private LinearLayout llMore;
	private Context context;
	private int INFORMATION_TYPE;
	/**
	 * -1 when the intent carries no "id" extra.
	 */
	private int id;
	private MyHandler myHandler;
	/**
	 * Holds 1 when the server reports the item collected and 0 when it does not; it stays 0 until
	 * the status check answers successfully.
	 */
	private int whetherCollect;
	User user;
	private AlertDialog loginDialog;
	ShareToFriendsUtil shareutil;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information_content);
		Intent data = getIntent();
		id = data.getIntExtra("id", -1);
		title = data.getStringExtra("title");
		context = this;
		// Copied once at creation, so a later change to the static field does not affect this
		// screen.
		INFORMATION_TYPE = InformationActivity.INFORMATION_TYPE;
		findView();
		// initData creates myHandler before any request thread can post to it.
		initData();
		initView();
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
		wvContent = (WebView) findViewById(R.id.wvContent);
		rlTop = (RelativeLayout) findViewById(R.id.rlInformationTop);
		llMore = (LinearLayout) rlTop.findViewById(R.id.llMore);
		rlBack = (RelativeLayout) rlTop.findViewById(R.id.rlBack);
		tvTitle = (TextView) rlTop.findViewById(R.id.tvGetPwd);
	}
	
	private void initData() {
		myHandler = new MyHandler();
		user = AppXiaoer.getUser(context);
		if(user != null) {
			new WhetherCollectThread(user.getId(), id).start();
		}
	}
	
	
	private void initView() {
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText("资讯详情");
		
		llMore.setVisibility(View.VISIBLE);
		llMore.setOnClickListener(this);
		rlBack.setOnClickListener(this);
		wvContent.getSettings().setJavaScriptEnabled(true);
		// The named bridge object is removed before the page loads.
		wvContent.removeJavascriptInterface("searchBoxJavaBridge_");
		WebSettings settings = wvContent.getSettings();
		// Network images are blocked while the page loads and unblocked in onPageFinished, so the
		// text renders before the images.
		settings.setBlockNetworkImage(true);
		wvContent.loadUrl(HttpConnector.INFORMAITON_URL + id);
		wvContent.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				wvContent.getSettings().setBlockNetworkImage(false);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			// The user is re-read after any returned result, so later collect and share actions
			// use the current login.
			user = AppXiaoer.getUser(context);
		/**使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = AppXiaoer.mController.getConfig().getSsoHandler(requestCode) ;
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Builds the share text and link. For example, type 2, title "X", user "u1" and id 42 give the
	 * title "养育知识：X" and the URL SHARE_URL + "/info/u1/42". With no user, or an empty user id, "0"
	 * is used in the URL. For type 4 or any unlisted type, shareTitle stays null.
	 */
	public void PrepareShare(SHARE_MEDIA platform) {
	    // Created on the first share and reused after that.
	    if (shareutil == null) {
	    	shareutil = new ShareToFriendsUtil(InformationContentActivity.this, popupWindow);	
	    }
	    String shareTitle = null;
	    String shareUrl = "";
		if(TextUtils.isEmpty(title)){
			title = "";
		}
		if (INFORMATION_TYPE == 1) {
			shareTitle = "食谱知识：" + title;
		} else if (INFORMATION_TYPE == 2) {
			shareTitle = "养育知识：" + title;
		} else if (INFORMATION_TYPE == 3) {
			shareTitle = "测评知识：" + title;
		}else if (INFORMATION_TYPE == 5) {
			shareTitle = "专注力："+title;
		}else if (INFORMATION_TYPE == 6) {
			shareTitle = "好习惯：" +title;
		}
		String sharecontent = shareTitle;	
		
		String UserId = "0";
		if(user!=null){
			if(!TextUtils.isEmpty(user.getId())){
				UserId = user.getId();
			}
		}
		shareUrl = HttpConnector.SHARE_URL + "/info/" + UserId + "/" + id;
		shareutil.shareIXfApp(platform, shareTitle, sharecontent, shareUrl);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlBack:
			this.onBackPressed();
			break;
		case R.id.llMore:
			// The popup is built once and reused, so each open sets both buttons for the current
			// collected state.
			if(popupWindow == null){
				popupWindow = new ExpertMorePopupWindow(this, this);
			}
			popupWindow.btnDelete.setText("取消收藏");
			// Without a user, the cancel button is hidden; tapping collect then shows the login
			// dialog instead of sending a request.
			if(user == null) {
				popupWindow.btnDelete.setVisibility(View.GONE);
			} else {
				if(whetherCollect == 1) {
					popupWindow.btnCollect.setVisibility(View.GONE);
					popupWindow.btnDelete.setVisibility(View.VISIBLE);
				} else if(whetherCollect == 0) {
					popupWindow.btnDelete.setVisibility(View.GONE);
					popupWindow.btnCollect.setVisibility(View.VISIBLE);
				}
			}
			// The popup is anchored to the screen's root layout, at the bottom centre.
			popupWindow.showAtLocation((View) findViewById(R.id.llInforamtion), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
			
		case R.id.llSina:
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
			if(user != null) {
				new CollectInformationThread(user.getId(), id).start();
			} else {
				// The login dialog is built once and shown again on later taps.
				if(loginDialog == null) {
					loginDialog = DialogFactroy.getLoginDialog(this, "请登录后查看");
				}
				loginDialog.show();
			}
			// The popup closes whether a request was sent or the login dialog was shown.
			popupWindow.dismiss();
			break;
		case R.id.btnDelete:
			new CancelCollectInformationThread(user.getId(), id).start();
			popupWindow.dismiss();
			break;
		default:
			break;
		}
		
	}
	
	
	/**
	 * Sends the collect request off the main thread and tags the reply COLLECT_INFORMATION.
	 */
	private class CollectInformationThread extends Thread{

		String userid;
		int id;
		CollectInformationThread(String userid,int id){
			this.userid = userid;
			this.id = id;
		}
		@Override
		public void run() {
			super.run();
			String result = HttpConnector.collectInformation(user.getId(), id + "", HttpConnector.COLLECT_INFORMATION);
			Message msg = myHandler.obtainMessage();
			msg.what = COLLECT_INFORMATION;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
		
	}
	/**
	 * Sends the cancel request off the main thread and tags the reply CANCEL_COLLECT_INFORMATION.
	 */
	private class CancelCollectInformationThread extends Thread{
		String userid;
		int id;
		
		CancelCollectInformationThread(String userid,int id){
			this.userid = userid;
			this.id = id;
		}
		
		@Override
		public void run() {
			super.run();
			String result = HttpConnector.cancelCollectInformation(userid, id + "", HttpConnector.CANCEL_COLLECT_INFORMATION);
			Message msg = myHandler.obtainMessage();
			msg.what = CANCEL_COLLECT_INFORMATION;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
		
	}
	
	/**
	 * Runs on the main thread. Each case parses the reply and treats code 0 as success. The
	 * collect and cancel cases show the server's "result" text for any reply that parses, whatever
	 * its code. A JSONException is printed, and the state is left unchanged.
	 */
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			switch (msg.what) {
			case WHETHER_COLLECT_INFORMATION:
				try {
					JSONObject jsonObj = new JSONObject(result);
					int code = jsonObj.getInt("code");
					// Only a successful reply updates whetherCollect; otherwise it stays 0, and
					// the popup offers collect.
					if(code == 0) {
						whetherCollect = jsonObj.getInt("object");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;

			case COLLECT_INFORMATION:
				try {
					JSONObject jsonObj = new JSONObject(result);
					int code = jsonObj.getInt("code");
					// On success the open popup swaps to the cancel button, and whetherCollect
					// becomes 1, so the next popup opening shows the same state.
					if(code == 0) {
						popupWindow.btnCollect.setVisibility(View.GONE);
						popupWindow.btnDelete.setVisibility(View.VISIBLE);
						whetherCollect = 1;
					}
					ToastUtil.showToast(jsonObj.getString("result"), context);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
				
			case CANCEL_COLLECT_INFORMATION:
				try {
					JSONObject jsonObj = new JSONObject(result);
					int code = jsonObj.getInt("code");
					// On success the open popup swaps back to the collect button, and
					// whetherCollect becomes 0.
					if(code == 0) {
						popupWindow.btnDelete.setVisibility(View.GONE);
						popupWindow.btnCollect.setVisibility(View.VISIBLE);
						whetherCollect = 0;
					}
					ToastUtil.showToast(jsonObj.getString("result"), context);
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
	 * Asks the server whether this user has collected this item; it is started only from initData,
	 * and only when a user exists.
	 */
	private class WhetherCollectThread extends Thread{

		String userid;
		int id;
		private WhetherCollectThread(String userid,int id){
			this.userid = userid;
			this.id = id;
		}
		@Override
		public void run() {
			super.run();
			String result = HttpConnector.whetherCollectInformation(userid, id + "", HttpConnector.WHETHER_COLLECT_INFORMATION);
			Message msg = myHandler.obtainMessage();
			msg.what = WHETHER_COLLECT_INFORMATION;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
		
	}
	
	

}
