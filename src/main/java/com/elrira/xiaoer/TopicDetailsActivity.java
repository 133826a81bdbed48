/*
 * Shows one topic with its expert comment and its comments, and lets the user comment on it,
 * collect it, share it or delete it. onCreate reads the topic id from the intent and starts a
 * worker thread. Each HttpConnector request runs on its own Thread subclass, which posts the raw
 * response string to MyHandler, tagged with one of the request codes below. MyHandler parses the
 * JSON on the main thread and stores topic, expertComment, comments and end. Only after that does
 * it call initView, which fills the views and attaches most listeners. Later comment pages come
 * through onLoadMore using pageNum, and the collect state is kept in the topic's faved value.
 */
package com.elrira.xiaoer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.entity.Baby;
import com.elrira.xiaoer.entity.Comment;
import com.elrira.xiaoer.entity.ExpertComment;
import com.elrira.xiaoer.entity.Topic;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;
import com.elrira.xiaoer.until.NetworkUtil;
import com.elrira.xiaoer.until.RoundCorner;
import com.elrira.xiaoer.until.ShareToFriendsUtil;
import com.elrira.xiaoer.until.TimeUtil;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;
import com.elrira.xiaoer.view.ExpertMorePopupWindow;
import com.elrira.xiaoer.view.PullToRefreshLayout;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class TopicDetailsActivity extends Activity implements View.OnClickListener, TextWatcher,
		PullToRefreshLayout.OnRefreshListener {
	/**
	 * Topic id taken from the "id" intent extra, or -1 when the extra is absent; it is sent as a
	 * string in every topic request.
	 */
	private int id;
	public ExpertComment expertComment;
	public Topic topic;
	public List<Comment> comments;
	/**
	 * Request codes used as Message.what, so that MyHandler knows which response string it has
	 * received.
	 */
	private static final int GET_TOPIC_DETAILS = 1;
	private static final int SEND_COMMENT = 2;
	private static final int GET_COMMENTS = 3;
	private static final int COLLECT_TOPIC = 4;
	private static final int DELETE_TOPIC = 5;
	private static final int CANCLE_COLLECT_TOPIC = 6;
	/**
	 * Used both as the login request code and as the "fromWhere" extra passed to LoginActivity.
	 */
	public static final int TOPIC_LOGIN = 1;

	/**
	 * Paging flag from the last details or comments response: 1 lets onLoadMore fetch another
	 * page, and 0 shows the no-more toast.
	 */
	private int end;

	ShareToFriendsUtil shareutil;

	private PullToRefreshLayout refresh_view;
	private View refreshHead;

	private Context context;
	private MyHandler myHandler;
	private BitmapUtil bitmapUtil;
	private Dialog loadingDialog;

	// 评论展示
	private ImageView ivFace;
	private TextView tvCommentNum;
	private TextView tvCollectNum;

	private LinearLayout llMore;
	private TextView tvTopicTitle;
	private TextView tvUserName;
	private TextView tvUserTitle;
	private TextView tvUserTime;

	private TextView tvUserContent;

	private RelativeLayout rlExpertComment;
	private ImageView ivExpertHead;
	private TextView tvExpertName;
	private TextView tvExpertTitle;
	private TextView tvExpertContent;

	private LinearLayout llCommentContent;
	private LinearLayout llImageContent;
	private ImageView ivUserHead;

	private RelativeLayout rlTopicDetailsTop;
	private RelativeLayout rlBack;
	private TextView tvTitle;

	// 评论内容
	private EditText edtComment;
	private Button btnSend;

	/**
	 * Next comment page to request. It starts at 2 because the details response already carries
	 * the first batch of comments, and it rises only after a page loads successfully.
	 */
	private int pageNum = 2;
	/**
	 * Number of topic images per row in addTopicImage.
	 */
	private int ImageLineNum = 3;

	/**
	 * Popup for collect, delete and share. It is created on the first tap of llMore and reused
	 * after that; the collect and delete handlers dismiss it.
	 */
	private ExpertMorePopupWindow moreView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// findView needs the layout in place, and initData needs the handler and the loading
		// dialog, so these steps must stay in this order.
		this.setContentView(R.layout.activity_topic_details);

		context = this;
		id = this.getIntent().getIntExtra("id", -1);
		myHandler = new MyHandler();
		loadingDialog = DialogFactroy.getDialog(context);
		bitmapUtil = BitmapUtil.getInstance(context);

		findView();
		initData();

		// Only the back button works before the details arrive, because initView attaches the
		// other listeners.
		rlBack.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Session analytics: each onResume call is paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void findView() {

		tvTopicTitle = (TextView) findViewById(R.id.tvTopicTitle);
		tvUserName = (TextView) findViewById(R.id.tvUserName);
		tvUserTitle = (TextView) findViewById(R.id.tvUserTitle);
		tvUserTime = (TextView) findViewById(R.id.tvUserTime);
		tvUserContent = (TextView) findViewById(R.id.tvUserContent);

		tvExpertContent = (TextView) findViewById(R.id.tvExpertContent);
		tvExpertName = (TextView) findViewById(R.id.tvExpertName);
		tvExpertTitle = (TextView) findViewById(R.id.tvExpertTitle);

		tvCommentNum = (TextView) findViewById(R.id.tvCommentNum);
		tvCollectNum = (TextView) findViewById(R.id.tvCollectNum);

		llCommentContent = (LinearLayout) findViewById(R.id.llCommentContent);
		llImageContent = (LinearLayout) findViewById(R.id.llImageContent);
		ivFace = (ImageView) findViewById(R.id.ivFace);
		ivUserHead = (ImageView) findViewById(R.id.ivUserHead);
		ivExpertHead = (ImageView) findViewById(R.id.ivExpertHead);
		btnSend = (Button) findViewById(R.id.btnSend);

		refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		refreshHead = findViewById(R.id.refresh_head);
		rlExpertComment = (RelativeLayout) findViewById(R.id.rlExpertComment);

		edtComment = (EditText) findViewById(R.id.edtComment);

		rlTopicDetailsTop = (RelativeLayout) findViewById(R.id.rlTopicDetailsTop);
		// The title-bar children are looked up inside rlTopicDetailsTop rather than across the
		// whole layout.
		llMore = (LinearLayout) rlTopicDetailsTop.findViewById(R.id.llMore);
		tvTitle = (TextView) rlTopicDetailsTop.findViewById(R.id.tvGetPwd);
		rlBack = (RelativeLayout) rlTopicDetailsTop.findViewById(R.id.rlBack);
	}

	private void initData() {
		String userId = AppXiaoer.getUserId(context);
		// A stored id of "0" is sent as an empty user id, the same value PrepareShare falls back
		// to when no user is logged in.
		if (userId.equals("0")) {
			userId = "";
		}
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		// The response comes back to MyHandler under GET_TOPIC_DETAILS, and that handler dismisses
		// the loading dialog.
		new GetTopicDetailsThread(id + "", userId, GET_TOPIC_DETAILS).start();
	}

	/**
	 * Must run only after MyHandler has set topic and comments, since both are read here without
	 * null checks.
	 */
	private void initView() {
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText("话题详情");
		llMore.setVisibility(View.VISIBLE);

		ivExpertHead.setOnClickListener(this);
		refresh_view.setOnRefreshListener(this);
		// 监听评论输入
		edtComment.addTextChangedListener(this);
		llMore.setOnClickListener(this);

		btnSend.setOnClickListener(this);
		edtComment.setOnClickListener(this);

		tvTopicTitle.setText(topic.getTitle());
		tvUserName.setText(topic.getUname());
		tvUserTitle.setText(topic.getUtitle());
		bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG_MIDDLE + topic.getAvatar(),
				new ImageHandler(ivUserHead), 0);
		tvUserContent.setText(topic.getContent());
		tvCommentNum.setText(topic.getCommentnum() + "");
		tvCollectNum.setText(topic.getFavnum() + "");

		// Image rows are built only when the topic has at least one image.
		if (topic.getImgs().size() > 0) {
			addTopicImage();
		}
		// Server times are parsed in this pattern. If parsing fails, time stays null and the time
		// view is set to null, which TextView shows as empty.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d1 = null;
		String time = null;
		try {
			d1 = sf.parse(topic.getTime());
			time = TimeUtil.friendlyTime(d1);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		tvUserTime.setText(time);

		// The expert block stays in its layout visibility unless the details response held an
		// expert comment.
		if (expertComment != null) {
			rlExpertComment.setVisibility(View.VISIBLE);
			tvExpertContent.setText(expertComment.getContent());
			tvExpertName.setText(expertComment.getName());
			tvExpertTitle.setText(expertComment.getTitle());
			bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG_MIDDLE + expertComment.getAvatar(),
					new ImageHandler(ivExpertHead), 0);
		}

		// Appends the first batch of comments that came with the details, in the server's order.
		addCommentViews(comments);

	}

	/**
	 * Builds one view per image first, then spreads the views over rows of ImageLineNum. Each view
	 * is tagged with its index so that ImageListener can open the pager at that image.
	 */
	private void addTopicImage() {
		ImageListener listener = new ImageListener();
		ArrayList<View> views = new ArrayList<View>();

		for (int i = 0; i < topic.getImgs().size(); i++) {
			View view = View.inflate(context, R.layout.image_item, null);
			ImageView ivTopicImage = (ImageView) view.findViewById(R.id.ivTopicImage);
			bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG + topic.getImgs().get(i), ivTopicImage);
			view.setTag(i);
			view.setOnClickListener(listener);
			views.add(view);
		}

		int count = 0;
		// The float cast avoids integer division. With 7 images and 3 per row, ceil(7 / 3f) gives
		// 3 rows.
		double lines = Math.ceil(topic.getImgs().size() / (float) ImageLineNum);
		for (int i = 0; i < lines; i++) {
			LinearLayout llLine = new LinearLayout(context);
			// Full rows are filled while count is below (lines - 1) * ImageLineNum. With 7 images
			// this adds 3 at count 0 and 3 at count 3, and the last row then gets 7 - 6 = 1 image.
			if (count < (lines - 1) * ImageLineNum) {
				for (int j = 0; j < ImageLineNum; j++) {
					llLine.addView(views.get(count));
					count++;
				}
			} else {
				int remainImgs = topic.getImgs().size() - count;
				for (int j = 0; j < remainImgs; j++) {
					llLine.addView(views.get(count));
					count++;
				}
			}

			llImageContent.addView(llLine);
		}

	}

	/**
	 * Opens ImagePagerActivity with the topic's whole image list and the tapped view's tag as the
	 * starting index.
	 */
	private class ImageListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			List<String> images = topic.getImgs();
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("images", (Serializable) images);
			bundle.putInt("image_index", (Integer) v.getTag());
			intent.putExtras(bundle);
			intent.setClass(context, ImagePagerActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * Receives a Bitmap in msg.obj for one ImageView and shows it rounded by RoundCorner. It is
	 * built on the main thread, so handleMessage runs there.
	 */
	private class ImageHandler extends Handler {

		ImageView imageView;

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
	 * Appends the views in list order below any comment views already shown.
	 */
	private void addCommentViews(List<Comment> comments) {
		for (Comment comment : comments) {
			addCommentView(comment);
		}
	}

	private ImageView ivExpertBg;

	/**
	 * Appends one comment view at the end of llCommentContent and always requests the avatar, even
	 * when it is empty.
	 */
	private void addCommentView(Comment comment) {
		View view = View.inflate(context, R.layout.topic_comment_item, null);
		ImageView ivCommentUserHead = (ImageView) view.findViewById(R.id.ivCommentUserHead);
		TextView tvCommentUserTitle = (TextView) view.findViewById(R.id.tvCommentUserTitle);
		TextView tvCommentUserName = (TextView) view.findViewById(R.id.tvCommentUserName);
		TextView tvCommentUserTime = (TextView) view.findViewById(R.id.tvCommentUserTime);
		TextView tvCommentContent = (TextView) view.findViewById(R.id.tvCommentContent);

		tvCommentUserTitle.setText(comment.getTitle());
		tvCommentUserName.setText(comment.getName());
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d1 = null;
		String time = null;
		try {
			d1 = sf.parse(comment.getTime());
			time = TimeUtil.friendlyTime(d1);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG_MIDDLE + comment.getAvatar(),
				new ImageHandler(ivCommentUserHead), 0);
		tvCommentUserTime.setText(time);
		tvCommentContent.setText(comment.getContent());

		llCommentContent.addView(view);
	}

	/**
	 * Same as the one-argument form, but it inserts at the given position and skips the avatar
	 * request when the avatar is empty. SEND_COMMENT uses index 0 so that a new comment appears
	 * first.
	 */
	private void addCommentView(Comment comment, int index) {
		View view = View.inflate(context, R.layout.topic_comment_item, null);
		ImageView ivCommentUserHead = (ImageView) view.findViewById(R.id.ivCommentUserHead);
		TextView tvCommentUserTitle = (TextView) view.findViewById(R.id.tvCommentUserTitle);
		TextView tvCommentUserName = (TextView) view.findViewById(R.id.tvCommentUserName);
		TextView tvCommentUserTime = (TextView) view.findViewById(R.id.tvCommentUserTime);
		TextView tvCommentContent = (TextView) view.findViewById(R.id.tvCommentContent);

		// A comment built locally after sending may carry no avatar, so no image request is made
		// for it.
		if (!TextUtils.isEmpty(comment.getAvatar())) {
			bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG_MIDDLE + comment.getAvatar(),
					new ImageHandler(ivCommentUserHead), 0);
		}
		tvCommentUserTitle.setText(comment.getTitle());
		tvCommentUserName.setText(comment.getName());
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d1 = null;
		String time = null;
		try {
			d1 = sf.parse(comment.getTime());
			time = TimeUtil.friendlyTime(d1);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		tvCommentUserTime.setText(time);
		tvCommentContent.setText(comment.getContent());

		llCommentContent.addView(view, index);
	}

	/**
	 * Shares the topic title through ShareToFriendsUtil, which is created once and tied to the
	 * current popup. The link is SHARE_URL/topic/<user id or "0">/<topic id>.
	 */
	public void PrepareShare(SHARE_MEDIA platform) {
		if (shareutil == null) {
			shareutil = new ShareToFriendsUtil(this, moreView);
		}

		String shareTitle = "话题：";
		String title = topic.getTitle();
		// An empty title leaves only the prefix as the share title and content.
		if (!TextUtils.isEmpty(title)) {
			shareTitle += title;
		}
		String sharecontent = shareTitle;

		String UserId = "0";
		User user = AppXiaoer.getUser(this);
		if (user != null && !TextUtils.isEmpty(user.getId())) {
			UserId = user.getId();
		}

		shareutil.shareIXfApp(platform, shareTitle, sharecontent,
				HttpConnector.SHARE_URL + "/topic/" + UserId + "/" + id);
	}

	@Override
	public void onClick(View v) {

		// Read once per click. Only btnCollect reads the user again before its check.
		User user = AppXiaoer.getUser(context);
		switch (v.getId()) {
		case R.id.ivExpertHead:
			Intent intent = new Intent();
			intent.setClass(context, ExpertDetailsActivity.class);
			intent.putExtra("expertId", expertComment.getUid());
			startActivity(intent);
			break;
		case R.id.rlBack:
			this.onBackPressed();
			break;
		case R.id.llMore:
			if (moreView == null) {
				moreView = new ExpertMorePopupWindow(this, this);
			}

			// For the topic's owner the collect button is hidden and delete stays. Other logged-in
			// users see a collect label chosen by faved (0 or 1) and have delete hidden, and
			// logged-out users have delete hidden.
			if (user != null) {
				if (user.getId().equals(topic.getUid() + "")) {
					moreView.btnCollect.setVisibility(View.GONE);
				} else {
					if (topic.getFaved() == 0) {
						moreView.btnCollect.setText("收藏");
					} else if (topic.getFaved() == 1) {
						moreView.btnCollect.setText("取消收藏");
					}
					moreView.btnDelete.setVisibility(View.GONE);
				}
			} else {
				moreView.btnDelete.setVisibility(View.GONE);
			}
			// 弹窗
			moreView.showAtLocation((View) findViewById(R.id.llTopicDetails), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
			break;
		case R.id.edtComment:
			// A logged-out user who taps the input is sent to login. For a logged-in user the tap
			// does nothing more.
			if (user == null) {
				intent = new Intent();
				intent.setClass(context, LoginActivity.class);
				intent.putExtra("fromWhere", TOPIC_LOGIN);
				this.startActivityForResult(intent, TOPIC_LOGIN);
			}
			break;
		case R.id.btnSend:
			// Without a network connection the tap does nothing. Otherwise the typed text is sent,
			// and onTextChanged keeps this button disabled while the text is empty.
			boolean hasNetwork = NetworkUtil.checkNetworkInfo(context);
			if (hasNetwork) {
				if (!loadingDialog.isShowing()) {
					loadingDialog.show();
				}
				new SendCommentThread(SEND_COMMENT, edtComment.getText().toString(), AppXiaoer.getUserId(context), id + "").start();
			}
			break;
		// These share rows are clicked inside the popup, which was given this activity as its
		// listener when it was created.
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
				intent = new Intent();
				intent.setClass(context, LoginActivity.class);
				intent.putExtra("fromWhere", TOPIC_LOGIN);
				this.startActivityForResult(intent, TOPIC_LOGIN);
			} else {
				if (!loadingDialog.isShowing()) {
					loadingDialog.show();
				}

				// faved decides which request is sent: 0 collects the topic and 1 cancels the
				// collect. The handlers then flip faved, so the next tap sends the other request.
				int faved = topic.getFaved();
				if (faved == 0) {
					new CollectTopicThread(COLLECT_TOPIC, user.getId(), id + "").start();
				} else if (faved == 1) {
					new CancleCollectTopicThread(CANCLE_COLLECT_TOPIC, user.getId(), id + "").start();
				}
			}

			break;
		case R.id.btnDelete:
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}

			if (user != null) {
				// The delete request sends the numeric topic id, which DeleteTopicThread turns
				// into a string.
				new DeleteTopicThread(DELETE_TOPIC, user.getId(), id).start();
			}

			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result to the Umeng SSO handler registered for this request code, when
		// there is one, so that share authorization can finish.
		UMSsoHandler ssoHandler = AppXiaoer.mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Enables send only while the input holds at least one character.
		if (edtComment.getText().length() > 0) {
			btnSend.setEnabled(true);
		} else {
			btnSend.setEnabled(false);
		}

	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Pull-down refresh reloads nothing; it only ends the refresh with status 1, the same
		// status the load-more failure paths pass.
		refresh_view.refreshFinish(1);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		boolean hasNetwork = NetworkUtil.checkNetworkInfo(context);
		if (hasNetwork) {
			// end is the flag from the last successful response. With end 0 the list is closed at
			// once, and with end 1 GET_COMMENTS closes it in MyHandler.
			if (end == 0) {
				ToastUtil.showToast(getResources().getString(R.string.load_no), context);
				refresh_view.loadmoreFinish(1);
			} else if (end == 1) {
				new GetCommentsThread(GET_COMMENTS).start();
			}
		} else {
			ToastUtil.showToast(getResources().getString(R.string.no_network), context);
			refresh_view.loadmoreFinish(1);
		}
	}

	/**
	 * Fetches the topic details for the given id and user id off the main thread and hands the
	 * response string to MyHandler under the given code.
	 */
	private class GetTopicDetailsThread extends Thread {

		String id;
		String uid;
		int what;

		public GetTopicDetailsThread(String id, String uid, int what) {
			this.id = id;
			this.uid = uid;
			this.what = what;
		}

		@Override
		public void run() {
			super.run();
			String result = HttpConnector.getTopicDetails(id, uid, HttpConnector.GET_TOPICDETAILS);
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

	// 发表评论
	private class SendCommentThread extends Thread {

		int what;
		String content;
		String userid;
		String topicid;

		public SendCommentThread(int what, String content, String userid, String topicid) {
			this.what = what;
			this.content = content;
			this.userid = userid;
			this.topicid = topicid;
		}

		@Override
		public void run() {
			String result = HttpConnector.sendComment(userid, topicid, content,
					HttpConnector.SEND_COMMENT);
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	// 加载话题评论
	private class GetCommentsThread extends Thread {

		int what;

		public GetCommentsThread(int what) {
			this.what = what;
		}

		@Override
		public void run() {
			super.run();
			String result = HttpConnector.getComments(pageNum + "", id + "",
					HttpConnector.GET_COMMENTS);
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * Marks the topic as collected for the user and reports the reply under COLLECT_TOPIC.
	 */
	private class CollectTopicThread extends Thread {
		int what;
		String userId;
		String id;

		public CollectTopicThread(int what, String userId, String id) {
			this.what = what;
			this.userId = userId;
			this.id = id;
		}

		@Override
		public void run() {
			super.run();
			String result = HttpConnector.collectTopic(userId, id, HttpConnector.COLLECT_TOPIC);
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

	/**
	 * Removes the topic from the user's collection and reports the reply under
	 * CANCLE_COLLECT_TOPIC.
	 */
	private class CancleCollectTopicThread extends Thread {
		int what;
		String userId;
		String id;

		public CancleCollectTopicThread(int what, String userId, String id) {
			this.what = what;
			this.userId = userId;
			this.id = id;
		}

		@Override
		public void run() {
			super.run();
			String result = HttpConnector.cancleCollectTopic(userId, id, HttpConnector.CANCLE_COLLECT_TOPIC);
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

	/**
	 * Deletes the topic for the user and reports the reply under DELETE_TOPIC.
	 */
	private class DeleteTopicThread extends Thread {
		int what;
		String userId;
		int id;

		public DeleteTopicThread(int what, String userId, int id) {
			this.what = what;
			this.userId = userId;
			this.id = id;
		}

		@Override
		public void run() {
			super.run();
			String result = HttpConnector.deleteTopic(userId, id + "", HttpConnector.DELETE_TOPIC);
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

	@SuppressWarnings("all")
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			switch (msg.what) {
			case GET_TOPIC_DETAILS:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						JSONObject objObj = new JSONObject(objStr);
						// Stores end first, for onLoadMore. The three parts are then read as
						// strings and mapped to entity objects by Gson.
						end = objObj.getInt("end");
						String expertCommentStr = objObj.getString("expertcomment");
						String topicStr = objObj.getString("topic");
						String commentsStr = objObj.getString("comments");

						expertComment = new Gson().fromJson(expertCommentStr, ExpertComment.class);
						topic = new Gson().fromJson(topicStr, Topic.class);
						comments = new Gson().fromJson(commentsStr, new TypeToken<List<Comment>>() {
						}.getType());

						if (loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						// The dialog is dismissed before the views are built, and on a failure
						// below.
						initView();
					} else {
						loadingDialog.dismiss();
						ToastUtil.showToast(jsonResult.getString("result"), context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					loadingDialog.dismiss();
				}

				break;
			case SEND_COMMENT:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						Comment comment = new Gson().fromJson(objStr, Comment.class);

						// A comment built from the reply lacks the display fields, so they are
						// filled in from the stored user. The title becomes the first baby's
						// month, or "0" when that entry is null, and it is left unset when the
						// user has no babies.
						User user = AppXiaoer.getUser(context);
						if (user.getBabys().size() != 0) {
							Baby baby = user.getBabys().get(0);
							if (baby != null) {
								comment.setTitle(baby.getMonth() + "");
							} else {
								comment.setTitle("0");
							}
						}
						comment.setName(user.getName());

						if (loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						ToastUtil.showToast(jsonResult.getString("result"), context);
						addCommentView(comment, 0);
						// Clearing the input also disables send through onTextChanged.
						edtComment.setText("");
					} else {
						loadingDialog.dismiss();
						ToastUtil.showToast(jsonResult.getString("result"), context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					loadingDialog.dismiss();
				}

				break;
			case GET_COMMENTS:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						JSONObject objObj = new JSONObject(objStr);
						end = objObj.getInt("end");

						String commentsStr = objObj.getString("comments");
						List<Comment> commentsNew = new Gson().fromJson(commentsStr, new TypeToken<List<Comment>>() {
						}.getType());
						// The new comments are shown, then merged into the kept list. pageNum
						// rises only here, so a failed page is requested again on the next
						// load-more.
						addCommentViews(commentsNew);
						comments.addAll(commentsNew);
						pageNum++;
						// Status 0 closes the load-more as successful; every other path here
						// passes 1.
						refresh_view.loadmoreFinish(0);
					} else {
						ToastUtil.showToast(jsonResult.getString("result"), context);
						refresh_view.loadmoreFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.loadmoreFinish(1);
				}

				break;
			case COLLECT_TOPIC:
				try {
					// The dialog is dismissed before parsing, so it closes even when the reply is
					// not valid JSON.
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						ToastUtil.showToast(jsonResult.getString("result"), context);
						// Keeps the local faved value in line with the server, so the popup label
						// and the next btnCollect request change.
						topic.setFaved(1);
						moreView.dismiss();
					} else {
						ToastUtil.showToast(jsonResult.getString("result"), context);
						moreView.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case DELETE_TOPIC:
				try {
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						ToastUtil.showToast(jsonResult.getString("result"), context);
						// On success the activity closes; on failure only the popup is dismissed.
						finish();
						moreView.dismiss();
					} else {
						ToastUtil.showToast(jsonResult.getString("result"), context);
						moreView.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case CANCLE_COLLECT_TOPIC:
				try {
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						ToastUtil.showToast(jsonResult.getString("result"), context);
						// Resets faved to 0, so the next tap on btnCollect sends a collect request
						// again.
						topic.setFaved(0);
						moreView.dismiss();
					} else {
						ToastUtil.showToast(jsonResult.getString("result"), context);
						moreView.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			}
		}

	}
}
