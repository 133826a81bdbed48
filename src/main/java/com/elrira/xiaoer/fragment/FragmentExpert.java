/*
 * Shows a two-tab "expert talk" screen: hot topics and expert questions. Each tab's list is
 * fetched on a background thread, which posts the raw JSON string to MyHandler on the main thread.
 * The handler parses it with org.json and Gson and builds one LinearLayout block per tab inside
 * llContent. Switching tabs hides or shows the cached blocks and fetches only a block that does
 * not exist yet. Pull-to-refresh refetches the current tab and rebuilds its block. Taps on tiles,
 * rows and buttons start activities, passing one of the public TOPIC_* codes under the TOPIC
 * extra. Posting and "my Q&A" need a logged-in user; otherwise a login dialog is shown.
 */
package com.elrira.xiaoer.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.AppXiaoer;
import com.elrira.xiaoer.ExpertActivity;
import com.elrira.xiaoer.ExpertQusDetailsActivity;
import com.elrira.xiaoer.R;
import com.elrira.xiaoer.ReleaseTopicAcitivity;
import com.elrira.xiaoer.TopicDetailsActivity;
import com.elrira.xiaoer.TopicListActivity;
import com.elrira.xiaoer.entity.QuestionAnswer;
import com.elrira.xiaoer.entity.Topic;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;
import com.elrira.xiaoer.until.RoundCorner;
import com.elrira.xiaoer.until.TimeUtil;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;
import com.elrira.xiaoer.view.PullToRefreshLayout;
import com.elrira.xiaoer.view.ReleaseTopicPopupWindow;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentExpert extends Fragment implements View.OnClickListener, PullToRefreshLayout.OnRefreshListener {

	/**
	 * Message codes shared by the fetch threads and MyHandler. GET_* builds a tab's block the
	 * first time, while *_ON_REFRESH replaces it and ends the pull-to-refresh animation.
	 */
	private static final int GET_HOT_TOPIC = 1;
	private static final int HOT_TOPIC_ON_LOAD = 2;
	private static final int HOT_TOPIC_ON_REFRESH = 3;
	private static final int GET_EXPERT_TOPIC = 4;
	private static final int EXPERT_TOPIC_ON_LOAD = 5;
	private static final int EXPERT_TOPIC_ON_REFRESH = 6;
	/**
	 * Extra key read by the started activities. Its value is one of the codes below and picks
	 * which list TopicListActivity shows.
	 */
	public static final String TOPIC = "topic";
	public static final int TOPIC_REAR = 1;
	public static final int TOPIC_NUTRI = 2;
	public static final int TOPIC_SCHOOL = 3;
	public static final int TOPIC_MIND = 4;
	public static final int TOPIC_ALL = 5;
	public static final int EXPERT_QUESTION = 6;
	public static final int MY_ALL_QUESTION = 7;
	private Context context;
	private MyHandler myHandler;
	private RelativeLayout rlNutri;
	private RelativeLayout rlRear;
	private RelativeLayout rlMind;
	private RelativeLayout rlSchool;
	private List<Topic> hotTopics;
	private ImageView ivRelease;
	private LinearLayout llContent;
	private LinearLayout hotTopicView;
	private LinearLayout expertTopicView;
	private View mainView;
	private BitmapUtil bitmapUtil;
	private RelativeLayout rlHotTopic;
	private RelativeLayout rlExpertTopic;

	private TextView tvHotTopic;
	private TextView tvExpertTopic;
	/**
	 * Tab ids for TOPIC_TYPE, the tab currently selected. It starts on the hot tab and decides
	 * what refresh, the footer button and newly built blocks do.
	 */
	private int HOT_TOPIC = 1;
	private int EXPERT_TOPIC = 2;
	private int TOPIC_TYPE = HOT_TOPIC;
	private PullToRefreshLayout refresh_view;
	private RelativeLayout rlLoad;
	/**
	 * Reassigned each time a block is built, so it points at the button of the most recently built
	 * block. Both footer buttons share myListenser, which acts on TOPIC_TYPE rather than on which
	 * button was tapped.
	 */
	private Button btnGetAll;

	private int HotTopicPageNum = 1;
	private int ExpertTopicPageNum = 1;
	private int expertTopicEnd;
	private int hotTopicEnd;
	private RelativeLayout rlExpertTalkTop;
	private TextView tvTitle;
	private TextView tvMyQuestion;
	private ViewOnClickListenser myListenser;
	/**
	 * Created on the first tap of the release icon and reused afterwards. It receives this
	 * fragment as listener, so its llReleaseTopic and llAskExpert rows come back through onClick.
	 */
	private ReleaseTopicPopupWindow releaseView;
	private TextView tvLeft;
	private Button btnBack;
	/**
	 * Created lazily and shared by the release icon and the "my Q&A" text, so at most one login
	 * dialog is shown at a time.
	 */
	private Dialog loginDialog;
	private List<QuestionAnswer> expertTopics;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_experttalk, null);
		// Created here, so it handles messages on the thread running onCreateView. The fetch
		// threads rely on this to deliver results where views may be touched.
		myHandler = new MyHandler();
		context = getActivity();
		// findView must run first because the next two calls use its fields. The thread started by
		// initData is answered through the handler only after this method returns, by which time
		// initView has created myListenser, which addHotTopics attaches to the footer button.
		findView();
		initData();
		initView();
		return mainView;
	}

	private void findView() {

		rlNutri = (RelativeLayout) mainView.findViewById(R.id.rlNutri);
		rlRear = (RelativeLayout) mainView.findViewById(R.id.rlRear);
		rlMind = (RelativeLayout) mainView.findViewById(R.id.rlMind);
		rlSchool = (RelativeLayout) mainView.findViewById(R.id.rlSchool);
		rlHotTopic = (RelativeLayout) mainView.findViewById(R.id.rlHotTopic);
		rlExpertTopic = (RelativeLayout) mainView.findViewById(R.id.rlExpertTopic);
		rlLoad = (RelativeLayout) mainView.findViewById(R.id.rlLoad);
		refresh_view = (PullToRefreshLayout) mainView.findViewById(R.id.refresh_view);

		tvHotTopic = (TextView) mainView.findViewById(R.id.tvHotTopic);
		tvExpertTopic = (TextView) mainView.findViewById(R.id.tvExpertTopic);
		rlExpertTalkTop = (RelativeLayout) mainView.findViewById(R.id.rlExpertTalkTop);

		// The title-bar widgets are looked up inside rlExpertTalkTop rather than the whole layout.
		btnBack = (Button) rlExpertTalkTop.findViewById(R.id.btnBack);
		tvTitle = (TextView) rlExpertTalkTop.findViewById(R.id.tvGetPwd);
		ivRelease = (ImageView) rlExpertTalkTop.findViewById(R.id.ivRelease);
		tvLeft = (TextView) rlExpertTalkTop.findViewById(R.id.tvLeft);

		refresh_view.setOnRefreshListener(this);
		llContent = (LinearLayout) mainView.findViewById(R.id.llContent);
	}

	private void initData() {
		bitmapUtil = BitmapUtil.getInstance(context);
		// Only the hot tab is fetched at start; the expert tab is first fetched when the user
		// switches to it.
		new GetHotTopicThread(GET_HOT_TOPIC).start();
	}

	private void initView() {
		tvLeft.setText("我的问答");
		btnBack.setVisibility(View.GONE);
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText("专家聊");
		ivRelease.setVisibility(View.VISIBLE);
		myListenser = new ViewOnClickListenser();
		rlHotTopic.setOnClickListener(myListenser);
		rlExpertTopic.setOnClickListener(myListenser);
		ivRelease.setOnClickListener(this);
		rlNutri.setOnClickListener(this);
		rlRear.setOnClickListener(this);
		rlSchool.setOnClickListener(this);
		rlMind.setOnClickListener(this);
		tvLeft.setOnClickListener(this);

	}

	/**
	 * Builds the block only when none exists, so a second GET reply is ignored. Refresh clears
	 * hotTopicView first so that this method rebuilds it.
	 */
	private void addHotTopics() {
		if (hotTopicView == null) {
			hotTopicView = (LinearLayout) View.inflate(context, R.layout.topic_comment, null);
			addHotView();
			// The "view all" footer is appended after the topic rows, so it stays last.
			View HotTopicgetAll = View.inflate(context, R.layout.topic_btn_item, null);
			btnGetAll = (Button) HotTopicgetAll.findViewById(R.id.btnGetAll);
			btnGetAll.setText("点击查看全部话题");
			hotTopicView.addView(HotTopicgetAll);
			btnGetAll.setOnClickListener(myListenser);
			// A reply that arrives after the user switched tabs builds the block hidden.
			if (TOPIC_TYPE != HOT_TOPIC) {
				hotTopicView.setVisibility(View.GONE);
			}
			llContent.addView(hotTopicView);
		}
	}

	/**
	 * Needs hotTopics to be non-null. Each row is tagged with its Topic, which onClick reads back
	 * to get the id for the details screen.
	 */
	private void addHotView() {
		for (int i = 0; i < hotTopics.size(); i++) {
			View topicItem = View.inflate(context, R.layout.topic_item, null);
			TextView tvTopicTitle = (TextView) topicItem.findViewById(R.id.tvTopicTitle);
			TextView tvCommentNum = (TextView) topicItem.findViewById(R.id.tvCommentNum);
			TextView tvUserName = (TextView) topicItem.findViewById(R.id.tvUserName);
			TextView tvBabyMonth = (TextView) topicItem.findViewById(R.id.tvBabyMonth);
			ImageView ivImg = (ImageView) topicItem.findViewById(R.id.ivImg);
			topicItem.setTag(hotTopics.get(i));
			// The thumbnail is loaded through BitmapUtil from the server prefix plus the topic's
			// thumbnail name.
			bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG_MIDDLE + hotTopics.get(i).getThumbnail(), ivImg);
			tvTopicTitle.setText(hotTopics.get(i).getTitle());
			// For example, a comment count of 12 shows as "12评论".
			tvCommentNum.setText(hotTopics.get(i).getCommentnum() + "评论");
			tvUserName.setText(hotTopics.get(i).getUname());
			tvBabyMonth.setText("宝宝" + hotTopics.get(i).getUtitle());
			topicItem.setOnClickListener(this);
			hotTopicView.addView(topicItem);
		}
	}

	/**
	 * Same once-only building as addHotTopics, but for the expert questions list.
	 */
	private void addExpertTopic() {
		if (expertTopicView == null) {
			expertTopicView = (LinearLayout) View.inflate(context, R.layout.topic_comment, null);
			addExpertView();
			View ExpertQuestiongetAll = View.inflate(context, R.layout.topic_btn_item, null);
			btnGetAll = (Button) ExpertQuestiongetAll.findViewById(R.id.btnGetAll);
			btnGetAll.setText("点击查看全部专家问答");
			expertTopicView.addView(ExpertQuestiongetAll);
			btnGetAll.setOnClickListener(myListenser);
			if (TOPIC_TYPE != EXPERT_TOPIC) {
				expertTopicView.setVisibility(View.GONE);
			}
			llContent.addView(expertTopicView);
		}
	}

	private void addExpertView() {
		for (int i = 0; i < expertTopics.size(); i++) {
			View topicItem = View.inflate(context, R.layout.question_item, null);
			TextView tvTopicTitle = (TextView) topicItem.findViewById(R.id.tvTopicTitle);
			TextView tvCommentNum = (TextView) topicItem.findViewById(R.id.tvCommentNum);
			TextView tvTime = (TextView) topicItem.findViewById(R.id.tvtime);
			TextView tvUserName = (TextView) topicItem.findViewById(R.id.tvUserName);
			TextView tvBabyMonth = (TextView) topicItem.findViewById(R.id.tvBabyMonth);
			ImageView ivImg = (ImageView) topicItem.findViewById(R.id.ivImg);
			// Reuses the question row layout with the comment count hidden and the time shown in
			// its place.
			tvCommentNum.setVisibility(View.GONE);
			tvTime.setVisibility(View.VISIBLE);
			topicItem.setTag(expertTopics.get(i));
			tvTopicTitle.setText(expertTopics.get(i).getTitle());
			tvUserName.setText(expertTopics.get(i).getName());
			tvBabyMonth.setText(expertTopics.get(i).getUtitle());
			// The avatar is delivered to an ImageHandler, which rounds the bitmap before showing
			// it.
			bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG + expertTopics.get(i).getAvatar(), new ImageHandler(ivImg), 0);
			String time = null;
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
			try {
				// If the server time does not match the pattern, the exception is printed and time
				// stays null, so the row's time text is set to null.
				time = TimeUtil.friendlyTime(df.parse(expertTopics.get(i).getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			tvTime.setText(time);
			topicItem.setOnClickListener(this);
			expertTopicView.addView(topicItem);
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {

		// Only the tab currently shown is refetched. Each branch finishes the refresh in
		// MyHandler.
		if (TOPIC_TYPE == EXPERT_TOPIC) {
			new GetExpertTopicThread(EXPERT_TOPIC_ON_REFRESH).start();
		} else if (TOPIC_TYPE == HOT_TOPIC) {
			new GetHotTopicThread(HOT_TOPIC_ON_REFRESH).start();
		}
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// There is no paging: load-more is reported finished at once with result 1.
		refresh_view.loadmoreFinish(1);
	}

	@Override
	public void onClick(View v) {
		// One Intent serves every case; each branch sets the target class and any extras before
		// starting it.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.rlNutri:
			intent.setClass(context, TopicListActivity.class);
			intent.putExtra(TOPIC, TOPIC_NUTRI);
			startActivity(intent);
			break;
		case R.id.rlRear:
			intent.setClass(context, TopicListActivity.class);
			intent.putExtra(TOPIC, TOPIC_REAR);
			startActivity(intent);
			break;
		case R.id.rlMind:
			intent.setClass(context, TopicListActivity.class);
			intent.putExtra(TOPIC, TOPIC_MIND);
			startActivity(intent);
			break;
		case R.id.rlSchool:
			intent.setClass(context, TopicListActivity.class);
			intent.putExtra(TOPIC, TOPIC_SCHOOL);
			startActivity(intent);
			break;
		// A hot-topic row: its tag holds the Topic set in addHotView.
		case R.id.llTopicItem:
			Topic topic = (Topic) v.getTag();
			intent.setClass(context, TopicDetailsActivity.class);
			int topicId = topic.getId();
			intent.putExtra("id", topicId);
			startActivity(intent);
			break;
		case R.id.ivRelease:
			// Without a logged-in user the popup is not shown; the shared login dialog opens
			// instead.
			User hasLogin = AppXiaoer.getUser(context);
			if (hasLogin != null) {
				if (releaseView == null) {
					releaseView = new ReleaseTopicPopupWindow(getActivity(), this);
				}
				releaseView.showAtLocation((View) mainView.findViewById(R.id.llExpertTalk), Gravity.FILL_HORIZONTAL, 0, 0);
			} else {
				if (loginDialog == null) {
					loginDialog = DialogFactroy.getLoginDialog(getActivity(), "请登陆");
				}
				if (!loginDialog.isShowing()) {
					loginDialog.show();
				}
			}
			break;
		// These ids come only from the popup, which exists by the time they can be tapped, so
		// releaseView is set here.
		case R.id.llReleaseTopic:
			releaseView.dismiss();
			intent.setClass(context, ReleaseTopicAcitivity.class);
			startActivity(intent);
			break;
		case R.id.llAskExpert:
			releaseView.dismiss();
			intent.setClass(context, ExpertActivity.class);
			startActivity(intent);
			break;
		// An expert-question row: its tag holds the QuestionAnswer set in addExpertView.
		case R.id.llQuestionItem:
			QuestionAnswer questionAnswer = (QuestionAnswer) v.getTag();
			int id = questionAnswer.getId();
			intent.setClass(context, ExpertQusDetailsActivity.class);
			intent.putExtra("id", id);
			startActivity(intent);
			break;
		// "My Q&A" also requires login and then opens TopicListActivity with MY_ALL_QUESTION.
		case R.id.tvLeft:
			User user = AppXiaoer.getUser(context);
			if (user == null) {
				if (loginDialog == null) {
					loginDialog = DialogFactroy.getLoginDialog(getActivity(), "请登陆");
				}
				if (!loginDialog.isShowing()) {
					loginDialog.show();
				}
			} else {
				intent.setClass(context, TopicListActivity.class);
				intent.putExtra(TOPIC, MY_ALL_QUESTION);
				startActivity(intent);
			}

			break;
		}
	}

	/**
	 * Fetches hot topics off the main thread. The constructor's code becomes msg.what, so the same
	 * thread serves both the first load and a refresh.
	 */
	private class GetHotTopicThread extends Thread {
		int what;

		public GetHotTopicThread(int what) {
			this.what = what;
		}

		@Override
		public void run() {
			super.run();
			String result = HttpConnector.getHotTopic(HttpConnector.GET_HOT_TOPIC);
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

	/**
	 * Same pattern as GetHotTopicThread, for the expert Q&A list.
	 */
	private class GetExpertTopicThread extends Thread {

		int what;

		public GetExpertTopicThread(int what) {
			this.what = what;
		}

		@Override
		public void run() {
			super.run();
			String result = HttpConnector.getExpertQaTopic(HttpConnector.GET_EXPERTQA_TOPIC);
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			myHandler.sendMessage(msg);

		}
	}

	/**
	 * Each branch reads "code"; 0 means success, and any other value shows the "result" field as a
	 * toast. On success "object" is itself a JSON string: it is parsed again, and its "topics" or
	 * "questions" array is turned into a list by Gson.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			switch (msg.what) {
			case GET_HOT_TOPIC:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						String topicsStr = new JSONObject(objStr).getString("topics");
						hotTopics = new Gson().fromJson(topicsStr, new TypeToken<List<Topic>>() {
						}.getType());
						addHotTopics();
					} else {
						ToastUtil.showToast(jsonResult.getString("result"), context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case GET_EXPERT_TOPIC:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						String topicsStr = new JSONObject(objStr).getString("questions");
						expertTopics = new Gson().fromJson(topicsStr, new TypeToken<List<QuestionAnswer>>() {
						}.getType());
						addExpertTopic();
					} else {
						ToastUtil.showToast(jsonResult.getString("result"), context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case HOT_TOPIC_ON_REFRESH:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						String topicsStr = new JSONObject(objStr).getString("topics");
						List<Topic> hotTopicsNew = new Gson().fromJson(topicsStr, new TypeToken<List<Topic>>() {
						}.getType());
						// hotTopics is still null if the first load failed. The list is cleared
						// and refilled in place so that addHotView reads the new content.
						if (hotTopics == null) {
							hotTopics = new ArrayList<Topic>();
						}
						hotTopics.clear();
						hotTopics.addAll(hotTopicsNew);
						// The old block is removed and nulled because addHotTopics builds only
						// when hotTopicView is null.
						llContent.removeView(hotTopicView);
						hotTopicView = null;
						addHotTopics();
						rlLoad.setVisibility(View.INVISIBLE);
						// refreshFinish receives 0 on success and 1 on a server error or
						// unparsable reply.
						refresh_view.refreshFinish(0);
					} else {
						ToastUtil.showToast(jsonResult.getString("result"), context);
						refresh_view.refreshFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.refreshFinish(1);
				}
				break;

			case EXPERT_TOPIC_ON_REFRESH:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						String topicsStr = new JSONObject(objStr).getString("questions");
						List<QuestionAnswer> expertTopicsNew = new Gson().fromJson(topicsStr, new TypeToken<List<QuestionAnswer>>() {
						}.getType());
						// Refilled in place when it exists; otherwise the parsed list is used
						// directly.
						if (expertTopics != null) {
							expertTopics.clear();
							expertTopics.addAll(expertTopicsNew);
						} else {
							expertTopics = expertTopicsNew;
						}
						llContent.removeView(expertTopicView);
						expertTopicView = null;
						addExpertTopic();
						rlLoad.setVisibility(View.INVISIBLE);
						refresh_view.refreshFinish(0);
					} else {
						ToastUtil.showToast(jsonResult.getString("result"), context);
						refresh_view.refreshFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.refreshFinish(1);
				}
				break;

			}
		}
	}

	/**
	 * Runs on the thread that created it, the main thread inside addExpertView. It replaces the
	 * avatar with a rounded copy of the delivered bitmap.
	 */
	private class ImageHandler extends Handler {

		ImageView imageView;

		private ImageHandler(ImageView imageView) {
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
	 * Handles the two tab headers and the footer buttons. Each tab branch acts only when the other
	 * tab is active, so tapping the selected tab does nothing.
	 */
	private class ViewOnClickListenser implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rlHotTopic:
				if (TOPIC_TYPE == EXPERT_TOPIC) {
					if (expertTopicView != null) {
						expertTopicView.setVisibility(View.GONE);
					}
					if (hotTopicView == null) {
						// Fetches only if this block was never built; otherwise the cached block
						// is shown again. The reply is handled after TOPIC_TYPE is set below, so
						// the new block is built visible.
						new GetHotTopicThread(GET_HOT_TOPIC).start();
					} else {
						hotTopicView.setVisibility(View.VISIBLE);
					}
					tvHotTopic.setBackgroundResource(R.drawable.experttalk_selected);
					tvExpertTopic.setBackgroundResource(0);
					tvHotTopic.setTextColor(getResources().getColor(R.color.white));
					tvExpertTopic.setTextColor(getResources().getColor(R.color.gray));
					TOPIC_TYPE = HOT_TOPIC;
				}
				break;
			case R.id.rlExpertTopic:
				if (TOPIC_TYPE == HOT_TOPIC) {
					if (hotTopicView != null) {
						hotTopicView.setVisibility(View.GONE);
					}
					tvExpertTopic.setBackgroundResource(R.drawable.experttalk_selected);
					tvHotTopic.setBackgroundResource(0);
					tvHotTopic.setTextColor(getResources().getColor(R.color.gray));
					tvExpertTopic.setTextColor(getResources().getColor(R.color.white));
					// TOPIC_TYPE is set before the fetch starts, so addExpertTopic builds the
					// block visible; a reply arriving after the user switched back builds it
					// hidden.
					TOPIC_TYPE = EXPERT_TOPIC;
					if (expertTopicView == null) {
						new GetExpertTopicThread(GET_EXPERT_TOPIC).start();
					} else {
						expertTopicView.setVisibility(View.VISIBLE);
					}
				}
				break;
			case R.id.btnGetAll:
				Intent intent = new Intent();

				// The current tab picks the full list to open: all topics for the hot tab, all
				// expert questions for the expert tab.
				if (TOPIC_TYPE == HOT_TOPIC) {
					intent.setClass(context, TopicListActivity.class);
					intent.putExtra(TOPIC, TOPIC_ALL);
					startActivity(intent);
				} else if (TOPIC_TYPE == EXPERT_TOPIC) {
					intent.setClass(context, TopicListActivity.class);
					intent.putExtra(TOPIC, EXPERT_QUESTION);
					startActivity(intent);
				}
				break;
			}
		}
	}

}
