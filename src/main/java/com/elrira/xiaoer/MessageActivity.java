/*
 * Shows the signed-in user's notices and question answers in two tabs, each loaded page by page
 * from the server. Background threads make the blocking HTTP call and post the raw JSON string to
 * MyHandler, tagged with a what code that names the list and the action: first load, pull refresh
 * or load more. On the main thread the handler parses the reply, adds item rows, advances the page
 * counter, stores the end flag and completes the pull-to-refresh layout. MESSAGE_TYPE picks the
 * tab that refresh, load-more and row clicks act on.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.entity.Notice;
import com.elrira.xiaoer.entity.QuestionAnswer;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.NetworkUtil;
import com.elrira.xiaoer.until.TimeUtil;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;
import com.elrira.xiaoer.view.PullToRefreshLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends Activity implements PullToRefreshLayout.OnRefreshListener, View.OnClickListener {
	private RelativeLayout rlBack;
	private RelativeLayout rlMessageTop;
	private LinearLayout llTab;
	private LinearLayout llNotices;
	private LinearLayout llQuestionAnswer;
	private TextView tvNotices;
	private TextView tvQuestionAnswer;
	private PullToRefreshLayout refresh_view;
	private Dialog loadingDialog;
	/**
	 * Hold the list parsed by a first load or refresh; load-more results stay in local lists.
	 * questions stays null until an answers page parses, and onClick checks that to decide whether
	 * opening the answers tab must fetch.
	 */
	List<Notice> notices;
	List<QuestionAnswer> questions;
	private Context context;
	/**
	 * Each worker thread carries one of these codes back in Message.what. Codes 1–2 are first
	 * loads and dismiss the loading dialog, 3–4 are pull refreshes that replace the list, and 5–6
	 * are load-more requests that append to it.
	 */
	private static final int GET_NOTICS = 1;
	private static final int GET_QUESTION_ANSWER = 2;
	private static final int NOTIC_ON_REFRESH = 3;
	private static final int QUESTION_ANSWER_ON_REFRESH = 4;
	private static final int NOTIC_ON_LOAD = 5;
	private static final int QUESTION_ANSWER_ON_LOAD = 6;
	private MyHandler myHandler;
	/**
	 * Page counters start at 1 and rise only after a page parses. Example: first load asks for
	 * page 1 and the counter becomes 2, load more asks for 2 and it becomes 3, then refresh resets
	 * it to 1, fetches page 1 and leaves it at 2.
	 */
	private int noticPageNum = 1;
	private int questionPageNum = 1;
	/**
	 * Copy the server's "end" field. onLoadMore fetches only when the flag is 1, so the initial 0
	 * blocks load-more until a page has arrived.
	 */
	private int noticeEnd = 0;
	private int questionEnd = 0;
	/**
	 * Current tab, compared with NOTIC_TYPE (0) and QUESTION_ANSWER_TYPE (1); starts on notices.
	 */
	private int MESSAGE_TYPE = 0;
	private int NOTIC_TYPE = 0;
	private int QUESTION_ANSWER_TYPE = 1;
	private User user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		context = this;
		user = AppXiaoer.getUser(context);
		// A Handler built with no arguments binds to the current thread's Looper, so creating it
		// here makes handleMessage run on the UI thread; it must exist before initData starts a
		// thread.
		myHandler = new MyHandler();
		// Views must be looked up before initData, because the reply to its request adds rows to
		// llNotices.
		findView();
		initData();
		initView();
	}
	private void findView() {
		rlMessageTop=(RelativeLayout) findViewById(R.id.rlMessageTop);
		llNotices = (LinearLayout) findViewById(R.id.llNotices);
		llQuestionAnswer = (LinearLayout) findViewById(R.id.llQuestionAnswer);
		refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		// The header reuses the ids tvPhoneLogin, tvMailLogin and llLogin for the two tabs, which
		// is why onClick switches on those ids.
		tvNotices = (TextView) rlMessageTop.findViewById(R.id.tvPhoneLogin);
		tvQuestionAnswer = (TextView) rlMessageTop.findViewById(R.id.tvMailLogin);
		llTab = (LinearLayout) rlMessageTop.findViewById(R.id.llLogin);
		rlBack = (RelativeLayout) rlMessageTop.findViewById(R.id.rlBack);
	}

	private void initData() {
		// Without a network, only a toast appears and the notices list stays empty until a pull
		// refresh.
		boolean hasNetwork = NetworkUtil.checkNetworkInfo(context);
		if (hasNetwork) {
			// The dialog is created lazily and shared with the answers tab's first load; both
			// first-load cases in MyHandler dismiss it.
			if (loadingDialog == null) {
				loadingDialog = DialogFactroy.getDialog(context);
			}
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
			new GetNoticsThread(noticPageNum, GET_NOTICS).start();
		} else {
			ToastUtil.showToast(getResources().getString(R.string.no_network), context);
		}
	}

	private void initView() {
		llTab.setVisibility(View.VISIBLE);
		tvNotices.setText("公告");
		tvQuestionAnswer.setText("问答");
		refresh_view.setOnRefreshListener(this);
		tvNotices.setOnClickListener(this);
		tvQuestionAnswer.setOnClickListener(this);
		rlBack.setOnClickListener(this);
	}

	private void addNoticeViews(List<Notice> notices) {
		llNotices.setVisibility(View.VISIBLE);
		for (Notice notice : notices) {
			addNoticeView(notice);
		}
	}

	/**
	 * Each row is tagged with its Notice so onClick can read the id. Status 0 shows the read
	 * label, 1 shows the unread label, and any other value leaves the label as the layout defines
	 * it.
	 */
	private void addNoticeView(Notice notice) {
		View view = View.inflate(context, R.layout.notice_item, null);
		TextView tvNoticeTitle = (TextView) view.findViewById(R.id.tvNoticeTitle);
		TextView tvReadState = (TextView) view.findViewById(R.id.tvReadState);
		ImageView ivTop = (ImageView) view.findViewById(R.id.ivTop);
		TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
		tvNoticeTitle.setText(notice.getTitle());
		int status = notice.getStatus();
		if(status==0){
			tvReadState.setVisibility(View.VISIBLE);
			tvReadState.setText("已读");
			tvReadState.setBackgroundResource(R.drawable.btn_collect);
		}else if (status==1) {
			tvReadState.setVisibility(View.VISIBLE);
			tvReadState.setText("未读");
			tvReadState.setBackgroundResource(R.drawable.btn_delete);
		}
		view.setOnClickListener(this);
		view.setTag(notice);
		// If the time string does not match the pattern, the stack trace is printed and tvTime
		// receives null.
		String time = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date = sdf.parse(notice.getTime());
			time = TimeUtil.friendlyTime(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		tvTime.setText(time);

		// Only istop equal to 1 reveals the pin icon.
		if (notice.getIstop() == 1) {
			ivTop.setVisibility(View.VISIBLE);
		}
		llNotices.addView(view);
	}

	/**
	 * Unlike addNoticeViews, this leaves the container's visibility alone; the tab switch sets it.
	 */
	private void addQuestionViews(List<QuestionAnswer> questions) {
		for (QuestionAnswer question : questions) {
			addQuestionView(question);
		}
	}

	/**
	 * Uses the same row layout as notices, with the title built as answerer name, the fixed phrase
	 * and the question title; the pin icon is never shown here.
	 */
	private void addQuestionView(QuestionAnswer question) {
		View view = View.inflate(context, R.layout.notice_item, null);
		TextView tvNoticeTitle = (TextView) view.findViewById(R.id.tvNoticeTitle);
		TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
		TextView tvReadState = (TextView) view.findViewById(R.id.tvReadState);
		int status = question.getStatus();
		view.setOnClickListener(this);
		view.setTag(question);
		if(status==0){
			tvReadState.setVisibility(View.VISIBLE);
			tvReadState.setText("已读");
			tvReadState.setBackgroundResource(R.drawable.btn_collect);
		}else if (status==1) {
			tvReadState.setVisibility(View.VISIBLE);
			tvReadState.setText("未读");
			tvReadState.setBackgroundResource(R.drawable.btn_delete);
		}
		tvNoticeTitle.setText(question.getName() + "回答了你" + question.getTitle());
		String time = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date = sdf.parse(question.getTime());
			time = TimeUtil.friendlyTime(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		tvTime.setText(time);
		llQuestionAnswer.addView(view);
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		boolean hasNetwork = NetworkUtil.checkNetworkInfo(context);
		if (hasNetwork) {
			if (MESSAGE_TYPE == NOTIC_TYPE) {
				noticPageNum = 1;
				new GetNoticsThread(noticPageNum, NOTIC_ON_REFRESH).start();
			} else {
				questionPageNum = 1;
				new GetMyQuestionsThread(questionPageNum, QUESTION_ANSWER_ON_REFRESH).start();
			}
		} else {
			ToastUtil.showToast(getResources().getString(R.string.no_network), context);
			refresh_view.refreshFinish(1);
		}
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		boolean hasNetwork = NetworkUtil.checkNetworkInfo(context);
		if (hasNetwork) {
			if (MESSAGE_TYPE == NOTIC_TYPE) {
				if (noticeEnd == 1) {
					new GetNoticsThread(noticPageNum, NOTIC_ON_LOAD).start();
				} else {
					refresh_view.loadmoreFinish(1);
				}
			} else {
				if (questionEnd == 1) {
					new GetMyQuestionsThread(questionPageNum, QUESTION_ANSWER_ON_LOAD).start();
				} else {
					refresh_view.loadmoreFinish(1);
				}
			}
		} else {
			ToastUtil.showToast(getResources().getString(R.string.no_network), context);
			refresh_view.loadmoreFinish(1);
		}
	}

	/**
	 * Runs the blocking notices request off the UI thread and hands the unparsed result to
	 * MyHandler. pagenum is fixed at construction, so later changes to noticPageNum do not alter
	 * an in-flight request.
	 */
	private class GetNoticsThread extends Thread {
		int pagenum;
		int what;

		public GetNoticsThread(int pagenum, int what) {
			this.pagenum = pagenum;
			this.what = what;
		}

		public void run() {
			super.run();
			String result = HttpConnector.getNotices(pagenum + "", user.getId() + "", HttpConnector.GET_NOTICE);
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * Every case parses the same envelope: "code" 0 means success, and "object" is a JSON string
	 * whose "notices" or "answers" field holds the list and whose "end" field holds the flag. A
	 * JSONException is caught; in the refresh and load-more cases it also finishes the layout with
	 * 1.
	 */
	private class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			switch (msg.what) {
			case GET_NOTICS:
				// This message is only sent from initData's network branch or the answers-tab
				// click, and both create the dialog first.
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				try {
					JSONObject resultObj = new JSONObject(result);
					int code = resultObj.getInt("code");
					// A non-zero code leaves the list, page counter and end flag unchanged.
					if (code == 0) {
						String objStr = resultObj.getString("object");
						JSONObject objObj = new JSONObject(objStr);
						String noticesStr = objObj.getString("notices");
						notices = new Gson().fromJson(noticesStr, new TypeToken<List<Notice>>() {
						}.getType());
						noticeEnd = objObj.getInt("end");
						addNoticeViews(notices);
						// The counter advances only after success, so a failed page is requested
						// again next time.
						noticPageNum++;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case GET_QUESTION_ANSWER:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				try {
					JSONObject resultObj = new JSONObject(result);
					int code = resultObj.getInt("code");
					if (code == 0) {
						String objStr = resultObj.getString("object");
						JSONObject objObj = new JSONObject(objStr);
						String answersStr = objObj.getString("answers");
						questions = new Gson().fromJson(answersStr, new TypeToken<List<QuestionAnswer>>() {
						}.getType());
						questionEnd = objObj.getInt("end");
						addQuestionViews(questions);
						questionPageNum++;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case NOTIC_ON_REFRESH:
				try {
					JSONObject resultObj = new JSONObject(result);
					int code = resultObj.getInt("code");
					if (code == 0) {
						String objStr = resultObj.getString("object");
						JSONObject objObj = new JSONObject(objStr);
						String noticesStr = objObj.getString("notices");
						// Old rows are cleared only after the envelope parsed with code 0; a
						// failed refresh keeps the current rows.
						llNotices.removeAllViews();
						notices = new Gson().fromJson(noticesStr, new TypeToken<List<Notice>>() {
						}.getType());
						noticeEnd = objObj.getInt("end");
						addNoticeViews(notices);
						noticPageNum++;
						refresh_view.refreshFinish(0);
					} else {
						refresh_view.refreshFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.refreshFinish(1);
				}
				break;
			case QUESTION_ANSWER_ON_REFRESH:
				try {
					JSONObject resultObj = new JSONObject(result);
					int code = resultObj.getInt("code");
					if (code == 0) {
						String objStr = resultObj.getString("object");
						JSONObject objObj = new JSONObject(objStr);
						String answersStr = objObj.getString("answers");
						llQuestionAnswer.removeAllViews();
						questions = new Gson().fromJson(answersStr, new TypeToken<List<QuestionAnswer>>() {
						}.getType());
						addQuestionViews(questions);
						questionEnd = objObj.getInt("end");
						questionPageNum++;
						refresh_view.refreshFinish(0);
					} else {
						refresh_view.refreshFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.refreshFinish(1);
				}
				break;
			case NOTIC_ON_LOAD:
				try {
					JSONObject resultObj = new JSONObject(result);
					int code = resultObj.getInt("code");
					if (code == 0) {
						String objStr = resultObj.getString("object");
						JSONObject objObj = new JSONObject(objStr);
						String noticesStr = objObj.getString("notices");
						// Parsed into a local list, so the notices field still holds the first or
						// refreshed page.
						List<Notice> noticesNew = new Gson().fromJson(noticesStr, new TypeToken<List<Notice>>() {
						}.getType());
						noticeEnd = objObj.getInt("end");
						addNoticeViews(noticesNew);
						noticPageNum++;
						refresh_view.loadmoreFinish(0);
					} else {
						refresh_view.loadmoreFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.loadmoreFinish(1);
				}
				break;
			case QUESTION_ANSWER_ON_LOAD:
				try {
					JSONObject resultObj = new JSONObject(result);
					int code = resultObj.getInt("code");
					if (code == 0) {
						String objStr = resultObj.getString("object");
						JSONObject objObj = new JSONObject(objStr);
						String answersStr = objObj.getString("answers");
						List<QuestionAnswer> questionsNew = new Gson().fromJson(answersStr, new TypeToken<List<QuestionAnswer>>() {
						}.getType());
						questionEnd = objObj.getInt("end");
						addQuestionViews(questionsNew);
						questionPageNum++;
						refresh_view.loadmoreFinish(0);
					} else {
						refresh_view.loadmoreFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.loadmoreFinish(1);
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlBack:
			onBackPressed();
			break;
		
		case R.id.tvPhoneLogin:
			if (MESSAGE_TYPE == QUESTION_ANSWER_TYPE) {
				tvNotices.setBackgroundResource(R.drawable.top_left_selected);
				tvQuestionAnswer.setBackgroundResource(0);
				tvNotices.setTextColor(getResources().getColor(R.color.azure));
				tvQuestionAnswer.setTextColor(getResources().getColor(R.color.white));
				llNotices.setVisibility(View.VISIBLE);
				llQuestionAnswer.setVisibility(View.GONE);
				MESSAGE_TYPE = NOTIC_TYPE;
			}
			break;
		case R.id.tvMailLogin:
			if (MESSAGE_TYPE == NOTIC_TYPE) {
				tvNotices.setBackgroundResource(0);
				tvQuestionAnswer.setBackgroundResource(R.drawable.top_right_selected);
				tvNotices.setTextColor(getResources().getColor(R.color.white));
				tvQuestionAnswer.setTextColor(getResources().getColor(R.color.azure));
				llNotices.setVisibility(View.GONE);
				llQuestionAnswer.setVisibility(View.VISIBLE);
				MESSAGE_TYPE = QUESTION_ANSWER_TYPE;
				// A null list means no answers page has parsed yet, so a failed first fetch is
				// retried on the next switch to this tab; the request uses questionPageNum, which
				// stays 1 until a page succeeds.
				if (questions == null) {
					if (loadingDialog == null) {
						loadingDialog = DialogFactroy.getDialog(context);
					}
					if (!loadingDialog.isShowing()) {
						loadingDialog.show();
					}
					new GetMyQuestionsThread(questionPageNum, GET_QUESTION_ANSWER).start();
				}
			}
			break;
		// Rows from both lists share this id. The tag is cast according to MESSAGE_TYPE, which
		// matches the rows of the visible list.
		case R.id.llNotice:
			Intent intent = new Intent();
			if (MESSAGE_TYPE == NOTIC_TYPE) {
				Notice notice = (Notice) (v.getTag());
				int noticeId = notice.getId();
				String userId = user.getId();
				intent.putExtra("userId", userId);
				intent.putExtra("id", noticeId);
				intent.setClass(context, NoticeActivity.class);
				// The row is marked read locally before the detail screen opens; its status is not
				// refetched here.
				TextView tvReadState=(TextView) v.findViewById(R.id.tvReadState);
				tvReadState.setBackgroundResource(R.drawable.btn_collect);
				tvReadState.setText("已读");
				startActivity(intent);
			} else if (MESSAGE_TYPE == QUESTION_ANSWER_TYPE) {
				QuestionAnswer question = (QuestionAnswer) (v.getTag());
				int id = question.getId();
				intent.setClass(context, ExpertQusDetailsActivity.class);
				intent.putExtra("id", id);
				TextView tvReadState=(TextView) v.findViewById(R.id.tvReadState);
				tvReadState.setBackgroundResource(R.drawable.btn_collect);
				tvReadState.setText("已读");
				startActivity(intent);
			}
			break;
		}
	}
	
	/**
	 * Same worker pattern as GetNoticsThread, calling getMyQuestions with the page and user id
	 * sent as strings.
	 */
	private class GetMyQuestionsThread extends Thread {
		int pagenum;
		int what;

		public GetMyQuestionsThread(int pagenum, int what) {
			this.pagenum = pagenum;
			this.what = what;
		}

		public void run() {
			super.run();
			String result = HttpConnector.getMyQuestions(pagenum + "", user.getId() + "", HttpConnector.GET_MY_QUESTIONS);
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}
}
