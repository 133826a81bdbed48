/*
 * Shows one expert's profile and a paged list of that expert's topics, and lets the user ask the
 * expert a question, share the profile, or collect and uncollect the expert. onCreate reads the
 * expert id from the intent and starts two worker threads, one for the profile and one for page 1
 * of the topics. Each worker thread posts its raw JSON reply string to MyHandler tagged with a
 * what code, and the handler parses it on the main thread and updates the views and fields.
 * Pull-to-refresh and load-more reuse the topic thread with pageNum, and the end flag from the
 * last reply decides whether another page is requested. Several click paths read expert, which
 * stays null until the GET_EXPERT reply has been parsed.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.entity.Expert;
import com.elrira.xiaoer.entity.Topic;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;
import com.elrira.xiaoer.until.NetworkUtil;
import com.elrira.xiaoer.until.RoundCorner;
import com.elrira.xiaoer.until.ShareToFriendsUtil;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;
import com.elrira.xiaoer.view.ExpertMorePopupWindow;
import com.elrira.xiaoer.view.PullToRefreshLayout;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpertDetailsActivity extends Activity implements View.OnClickListener,
		PullToRefreshLayout.OnRefreshListener {

	/**
	 * Message.what codes: worker threads tag their replies with them and MyHandler switches on
	 * them. ON_REFRESH, ON_LOAD and GET_TOPIC all carry the same topic reply format and differ
	 * only in how the list views are updated.
	 */
	private static final int ON_REFRESH = 1;
	private static final int ON_LOAD = 2;
	private static final int GET_EXPERT = 3;
	private static final int GET_TOPIC = 4;
	private static final int COLLECT_EXPERT = 5;
	private static final int CANCEL_COLLECT_EXPERT = 6;
	private LinearLayout llExpertTopic;
	private ImageView ivExpert;
	private RelativeLayout rlExpertDetailsTop;
	private Button btnAsk;
	private TextView tvTitle, tvPraiseNum, tvExpertName, tvExpertTitle, tvExpertAge, tvExpertHospital, tvTopicNum,
			tvFansNum, tvProfessional, tvExpertContent, tvExpertTopics, tvMore;
	private LinearLayout llMore;
	private RelativeLayout rlBack;
	private PullToRefreshLayout refresh_view;
	private Context context;
	/**
	 * 1-based page of topics that GetExpertTopicThread requests. The thread reads this field when
	 * it runs, so callers must set it before starting the thread: refresh resets it to 1 and
	 * load-more increments it.
	 */
	private int pageNum = 1;
	private Expert expert;
	/**
	 * End flag copied from the last topic reply. Load-more asks for another page only while it is
	 * 1. It starts at 1 so that a load-more before any reply is still allowed.
	 */
	private int expertTopicEnd = 1;
	/**
	 * Holds only the last page parsed, not every topic loaded so far; the rows already added to
	 * llExpertTopic are what accumulate.
	 */
	private List<Topic> topics;
	private BitmapUtil bitmapUtil;
	private MyHandler myHandler;
	private Dialog loadingDialog;
	/**
	 * Expert id from the "expertId" intent extra, or -1 if it is missing. It is used for the first
	 * two requests and in the share URL.
	 */
	private int id;
	/**
	 * Logged-in user, or null if there is none. It is read again on the ask and collect clicks and
	 * after onActivityResult, so a login that finishes in another activity is seen here.
	 */
	private User user;
	private AlertDialog loginDialog;
	private ExpertMorePopupWindow moreView;
	/**
	 * Created lazily on the first share, bound to the popup that exists at that moment.
	 */
	ShareToFriendsUtil shareutil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expert_details);
		context = this;
		myHandler = new MyHandler();
		user = AppXiaoer.getUser(context);
		bitmapUtil = BitmapUtil.getInstance(context);
		loadingDialog = DialogFactroy.getDialog(context);
		// findView must run before initData, which sets text on tvTitle and llMore. myHandler and
		// loadingDialog are created above because initData shows the dialog and starts threads
		// that post to the handler.
		findView();
		initData();
		initView();
	}

	protected void onResume() {
		super.onResume();
		// Analytics session tracking; each onResume call is paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void findView() {
		refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		llExpertTopic = (LinearLayout) findViewById(R.id.llExpertTopic);
		ivExpert = (ImageView) findViewById(R.id.ivExpert);
		tvPraiseNum = (TextView) findViewById(R.id.tvPraiseNum);
		tvExpertName = (TextView) findViewById(R.id.tvExpertName);
		tvExpertTitle = (TextView) findViewById(R.id.tvExpertTitle);
		tvExpertAge = (TextView) findViewById(R.id.tvExpertAge);
		tvExpertHospital = (TextView) findViewById(R.id.tvExpertHospital);
		tvTopicNum = (TextView) findViewById(R.id.tvTopicNum);
		tvFansNum = (TextView) findViewById(R.id.tvFansNum);
		tvExpertContent = (TextView) findViewById(R.id.tvExpertContent);
		tvProfessional = (TextView) findViewById(R.id.tvProfessional);
		tvExpertTopics = (TextView) findViewById(R.id.tvExpertTopics);
		rlExpertDetailsTop = (RelativeLayout) findViewById(R.id.rlExpertDetailsTop);
		// Title, more and back are looked up inside the top bar layout, not the whole content
		// view. The title uses that layout's tvGetPwd id.
		tvTitle = (TextView) rlExpertDetailsTop.findViewById(R.id.tvGetPwd);
		llMore = (LinearLayout) rlExpertDetailsTop.findViewById(R.id.llMore);
		rlBack = (RelativeLayout) rlExpertDetailsTop.findViewById(R.id.rlBack);
		btnAsk = (Button) findViewById(R.id.btnAsk);
	}

	private void initData() {
		tvTitle.setText("专家详情");
		tvTitle.setVisibility(View.VISIBLE);
		llMore.setVisibility(View.VISIBLE);
		id = getIntent().getIntExtra("expertId", -1);
		// Only the GET_EXPERT branch of the handler dismisses this dialog; the topic reply does
		// not touch it.
		loadingDialog.show();
		// The two requests run at the same time and their replies can arrive in either order; each
		// one is handled on its own.
		new GetExpertThread(id).start();
		new GetExpertTopicThread(GET_TOPIC, id).start();
	}

	private void initView() {
		llMore.setOnClickListener(this);
	}

	/**
	 * Runs only after the profile has parsed. It also wires the back button, the ask button and
	 * the refresh listener, so those do nothing until the expert is known. Numbers are joined with
	 * "" because TextView.setText(int) would treat an int as a resource id.
	 */
	private void initExpertView() {
		tvPraiseNum.setText(expert.getPopularscore() + "");
		rlBack.setOnClickListener(this);
		btnAsk.setOnClickListener(this);
		tvExpertName.setText(expert.getName());
		tvExpertTitle.setText(expert.getTitle());
		tvExpertAge.setText(expert.getAge() + "岁");
		tvExpertHospital.setText(expert.getHospital());
		tvTopicNum.setText(expert.getTopicnum() + "");
		tvFansNum.setText(expert.getFavnum() + "");
		tvProfessional.setText(expert.getProfessional());
		tvExpertContent.setText(expert.getDes());
		refresh_view.setOnRefreshListener(this);
		// Avatar URL is the GET_HEADER_IMG prefix followed by the expert's avatar value. The
		// loaded Bitmap comes back through ImageHandler.
		bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG + expert.getAvatar(),
				new ImageHandler(ivExpert), 0);

		llMore.setVisibility(View.VISIBLE);

	}

	/**
	 * Handler created on the main thread inside initExpertView. It takes the Bitmap from msg.obj,
	 * rounds its corners and shows it in the given ImageView.
	 */
	private class ImageHandler extends Handler {
		private ImageView imageView;

		ImageHandler(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bitmap bitmap = (Bitmap) msg.obj;
			bitmap = RoundCorner.toRoundBitmap(bitmap);
			imageView.setImageBitmap(bitmap);
		}

	}

	/**
	 * Appends one inflated row per topic in topics to llExpertTopic without clearing it first; a
	 * caller that replaces the list must call removeAllViews beforehand. For example, 10 rows from
	 * page 1 followed by load-more leave page 2's rows below them.
	 */
	private void initTopicView() {
		for (int i = 0; i < topics.size(); i++) {
			View view = View.inflate(context, R.layout.expert_topic_item, null);
			TextView tvTopicTitle = (TextView) view.findViewById(R.id.tvTopicTitle);
			TextView tvCollectNum = (TextView) view.findViewById(R.id.tvCollectNum);
			TextView tvCommentNum = (TextView) view.findViewById(R.id.tvCommentNum);
			final Topic topic = topics.get(i);
			tvTopicTitle.setText(topic.getTitle());
			tvCollectNum.setText(topic.getFavnum() + "");
			tvCommentNum.setText(topic.getCommentnum() + "");
			llExpertTopic.addView(view);
		}
	}

	/**
	 * Builds the share title from a fixed prefix plus the name, then " - " title, then " - "
	 * hospital, skipping empty parts. For example, name "A", no title and hospital "B" gives
	 * prefix + "A - B". The content is the same text. The URL is SHARE_URL + "/expert/" + user id
	 * (or "0") + "/" + id.
	 */
	public void PrepareShare(final SHARE_MEDIA platform) {
		if (shareutil == null) {
			shareutil = new ShareToFriendsUtil(this, moreView);
		}
		String shareTitle = "育儿专家：";
		if (expert == null) {
			ToastUtil.showToast("专家信息获取错误..", context);
		} else {
			String name = expert.getName();
			String title = expert.getTitle();
			String hospital = expert.getHospital();
			if (!TextUtils.isEmpty(name)) {
				shareTitle += name;
			}
			if (!TextUtils.isEmpty(title)) {
				shareTitle += " - " + title;
			}
			if (!TextUtils.isEmpty(hospital)) {
				shareTitle += " - " + hospital;
			}
			String sharecontent = shareTitle;
			String UserId = "0";
			// This local user shadows the field and leaves the field unchanged.
			User user = AppXiaoer.getUser(this);
			if (user != null && !TextUtils.isEmpty(user.getId())) {
				UserId = user.getId();
			}
			shareutil.shareIXfApp(platform, shareTitle, sharecontent, HttpConnector.SHARE_URL + "/expert/"
					+ UserId + "/" + id);

		}
	}

	@Override
	public void onClick(View v) {
		// One listener serves the header, the ask button and the popup's buttons, because
		// ExpertMorePopupWindow is given this activity as its click listener.
		switch (v.getId()) {
		case R.id.btnAsk:
			user = AppXiaoer.getUser(context);
			if (user == null) {
				// The login prompt is built once and reused, and it is shown only when it is not
				// already visible, so repeated taps do not stack dialogs.
				if (loginDialog == null) {
					loginDialog = DialogFactroy.getLoginDialog(this, "请先登录,是否立即登录");
				}
				if (!loginDialog.isShowing()) {
					loginDialog.show();
				}
			} else {
				Intent intent = new Intent();
				// This local id shadows the field and comes from the parsed expert, not from the
				// intent extra.
				int id = expert.getId();
				intent.putExtra("id", id);
				intent.putExtra("expertName", expert.getName());
				intent.setClass(context, ReleaseQuestionActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rlBack:
			onBackPressed();
			break;
		case R.id.llMore:
			// The popup's collect button reads the expert, so it opens only once the expert loaded.
			if (expert == null) {
				break;
			}
			if (moreView == null) {
				moreView = new ExpertMorePopupWindow(this, this);
			}
			// The collect button's label follows faved: 0 and 1 each pick a label, and any other
			// value keeps the label from before.
			if (user != null) {
				if (expert.getFaved() == 0) {
					moreView.btnCollect.setText("收藏");
				} else if (expert.getFaved() == 1) {
					moreView.btnCollect.setText("取消收藏");
				}
				moreView.btnDelete.setVisibility(View.GONE);
			} else {
				moreView.btnDelete.setVisibility(View.GONE);
			}
			moreView.showAtLocation((View) findViewById(R.id.llexpertdetail), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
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
			user = AppXiaoer.getUser(context);
			if (user == null) {
				Intent intent = new Intent();
				intent.setClass(context, LoginActivity.class);
				intent.putExtra("fromWhere", 1);
				// Request code 1; onActivityResult reads the user again afterwards. The collect is
				// not repeated after login, so the user has to tap again.
				startActivityForResult(intent, 1);
			} else {
				// Dismissed by the COLLECT_EXPERT or CANCEL_COLLECT_EXPERT branch of the handler.
				if (!loadingDialog.isShowing()) {
					loadingDialog.show();
				}
				int faved = expert.getFaved();
				if (faved == 0) {// 收藏
					new CollectExpertThread().start();
				} else if (faved == 1) {// 取消收藏
					new CancelCollectExpertThread().start();
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Without a network, refreshFinish(1) ends the spinner in its failed state and no request
		// is sent.
		boolean hasNetwork = NetworkUtil.checkNetworkInfo(context);
		if (hasNetwork) {
			// Reset before the thread starts because the thread reads pageNum when it runs.
			pageNum = 1;
			new GetExpertTopicThread(ON_REFRESH, expert.getId()).start();
		} else {
			ToastUtil.showToast(getResources().getString(R.string.no_network), context);
			refresh_view.refreshFinish(1);
		}

	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		boolean hasNetwork = NetworkUtil.checkNetworkInfo(context);
		if (hasNetwork) {
			if (expertTopicEnd == 1) {
				// Incremented before the request so the thread asks for the next page; for
				// example, after page 1 this requests page 2.
				pageNum++;
				new GetExpertTopicThread(ON_LOAD, expert.getId()).start();
			} else {
				refresh_view.loadmoreFinish(1);
				ToastUtil.showToast(getResources().getString(R.string.load_no), context);
			}
		} else {
			ToastUtil.showToast(getResources().getString(R.string.no_network), context);
			refresh_view.loadmoreFinish(1);
		}
	}

	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject jsonObj;
			JSONObject objObj;
			int code;
			// Every reply has the shape {code, object, result}. A code of 0 means success and
			// object holds the payload; otherwise result holds a message that is shown in a toast.
			String resultStr = (String) msg.obj;
			switch (msg.what) {
			case ON_REFRESH:
				try {
					jsonObj = new JSONObject(resultStr);
					code = jsonObj.getInt("code");
					if (code == 0) {
						// The object field is read as a string and parsed again. It holds the
						// "pubs" topic array and the "end" flag.
						String objStr = jsonObj.getString("object");
						objObj = new JSONObject(objStr);
						String topicStr = objObj.getString("pubs");
						topics = new Gson().fromJson(topicStr, new TypeToken<List<Topic>>() {
						}.getType());
						// Old rows are cleared because refresh loads page 1 again from the start.
						llExpertTopic.removeAllViews();
						initTopicView();
						// Paging starts again from page 1, so the end flag comes from this reply.
						expertTopicEnd = objObj.getInt("end");
						refresh_view.refreshFinish(0);
					} else {
						String result = jsonObj.getString("result");
						ToastUtil.showToast(result, context);
						refresh_view.refreshFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.refreshFinish(1);
				}
				break;

			case ON_LOAD:
				try {
					jsonObj = new JSONObject(resultStr);
					code = jsonObj.getInt("code");
					if (code == 0) {
						String objStr = jsonObj.getString("object");
						objObj = new JSONObject(objStr);
						String topicStr = objObj.getString("pubs");
						topics = new Gson().fromJson(topicStr, new TypeToken<List<Topic>>() {
						}.getType());
						// Load-more appends this page's rows below the ones already shown.
						initTopicView();
						expertTopicEnd = objObj.getInt("end");
						refresh_view.loadmoreFinish(0);
					} else {
						String result = jsonObj.getString("result");
						ToastUtil.showToast(result, context);
						refresh_view.loadmoreFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.loadmoreFinish(1);
				}
				break;
			case GET_EXPERT:
				try {
					jsonObj = new JSONObject(resultStr);
					code = jsonObj.getInt("code");
					// Dismissed before code is checked, so the dialog also closes on a server
					// error reply.
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					if (code == 0) {
						String expertStr = jsonObj.getString("object");
						expert = new Gson().fromJson(expertStr, new TypeToken<Expert>() {
						}.getType());
						initExpertView();
					} else {
						String result = jsonObj.getString("result");
						ToastUtil.showToast(result, context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that cannot be parsed as JSON is shown as a timeout message and
					// closes the activity.
					ToastUtil.showToast(getResources().getString(R.string.socket_time_out), context);
					finish();
				}

				break;
			case GET_TOPIC:
				try {
					jsonObj = new JSONObject(resultStr);
					code = jsonObj.getInt("code");
					if (code == 0) {
						String objStr = jsonObj.getString("object");
						objObj = new JSONObject(objStr);
						String topicStr = objObj.getString("pubs");
						topics = new Gson().fromJson(topicStr, new TypeToken<List<Topic>>() {
						}.getType());
						// First page at startup. On an error code only a toast is shown, and on
						// bad JSON only a log entry.
						expertTopicEnd = objObj.getInt("end");
						initTopicView();
					} else {
						String result = jsonObj.getString("result");
						ToastUtil.showToast(result, context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case COLLECT_EXPERT:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				String result;
				try {
					JSONObject jsonResult = new JSONObject(resultStr);
					code = jsonResult.getInt("code");
					if (code == 0) {// 收藏成功
						// The local faved flag changes only on code 0. The next collect tap then
						// takes the opposite action, and the popup label changes the next time it
						// opens.
						expert.setFaved(1);
					}
					if (moreView != null || moreView.isShowing()) {
						moreView.dismiss();
					}
					result = jsonResult.getString("result");
					ToastUtil.showToast(result, context);
				} catch (JSONException e) {
					if (moreView != null || moreView.isShowing()) {
						moreView.dismiss();
					}
					e.printStackTrace();
				}
				break;
			case CANCEL_COLLECT_EXPERT:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				try {
					JSONObject jsonResult = new JSONObject(resultStr);
					code = jsonResult.getInt("code");
					if (code == 0) {// 取消收藏成功
						expert.setFaved(0);
					}
					if (moreView != null || moreView.isShowing()) {
						moreView.dismiss();
					}
					result = jsonResult.getString("result");
					ToastUtil.showToast(result, context);
				} catch (JSONException e) {
					if (moreView != null || moreView.isShowing()) {
						moreView.dismiss();
					}
					e.printStackTrace();
				}
				break;
			}
		}

	}

	/**
	 * Fetches the profile. It sends the user's id, or an empty string when no one is logged in,
	 * and posts the reply as GET_EXPERT.
	 */
	private class GetExpertThread extends Thread {

		int id;

		GetExpertThread(int id) {
			this.id = id;
		}

		@Override
		public void run() {
			super.run();
			String result;
			if (user == null) {
				result = HttpConnector.getExpertDetails(id + "", "", HttpConnector.GET_EXPERT);
			} else {
				result = HttpConnector.getExpertDetails(id + "", user.getId(),
						HttpConnector.GET_EXPERT);
			}
			Message msg = myHandler.obtainMessage();
			msg.what = GET_EXPERT;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

	/**
	 * Reads the expert and user fields from the worker thread. onClick checks user before starting
	 * it, and the popup only opens once expert is set.
	 */
	private class CollectExpertThread extends Thread {

		@Override
		public void run() {
			super.run();
			String result = HttpConnector.collectExpert(expert.getId() + "", user.getId(),
					HttpConnector.COLLECT_EXPERT);
			Message msg = myHandler.obtainMessage();
			msg.what = COLLECT_EXPERT;
			msg.obj = result;
			myHandler.sendMessage(msg);

		}

	}

	private class CancelCollectExpertThread extends Thread {

		@Override
		public void run() {
			super.run();
			String result = HttpConnector.cancelCollectExpert(expert.getId() + "", user.getId(),
					HttpConnector.CANCEL_COLLECT_EXPERT);
			Message msg = myHandler.obtainMessage();
			msg.what = CANCEL_COLLECT_EXPERT;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

	/**
	 * The what value chosen by the caller decides which handler branch parses the reply; pageNum
	 * is read at run time.
	 */
	private class GetExpertTopicThread extends Thread {

		private int what;
		private int id;

		GetExpertTopicThread(int what, int id) {
			this.id = id;
			this.what = what;
		}

		@Override
		public void run() {
			super.run();
			String result = HttpConnector.getExpertTopic(id + "", pageNum + "",
					HttpConnector.GET_EXPERT_TOPIC);
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO授权回调
		UMSsoHandler ssoHandler = AppXiaoer.mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		// Runs after every result, including a return from LoginActivity, so a new login is used
		// by later clicks.
		user = AppXiaoer.getUser(context);
	}

}
