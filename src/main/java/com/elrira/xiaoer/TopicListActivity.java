/*
 * Shows one of several paged lists, chosen by the "topic" intent extra: topics in category 1 to 4,
 * all topics (5), all expert questions (6) or the signed-in user's own questions (7). Each request
 * runs on a worker thread that calls HttpConnector with the current pagenum and posts the raw
 * response string to MyHandler under a message code naming the mode and the action: first load,
 * pull-down refresh or load more. MyHandler runs on the main thread, where it parses the JSON,
 * builds or feeds the list adapter, and updates the shared end and pagenum fields. Refresh resets
 * pagenum to 1 first, and load more only starts a request once a response has set end to 1.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.adpter.QuestionListAdpter;
import com.elrira.xiaoer.adpter.TopicSortListAdpter;
import com.elrira.xiaoer.entity.QuestionAnswer;
import com.elrira.xiaoer.entity.Topic;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.PullToRefreshLayout;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own pull-to-refresh listener and back-button click listener, so onRefresh,
 * onLoadMore and onClick are driven by refresh_view and rlBack.
 */
public class TopicListActivity extends Activity implements
		PullToRefreshLayout.OnRefreshListener, View.OnClickListener {

	private PullToRefreshLayout refresh_view;
	private TextView tvTitle;
	private RelativeLayout rlTopicListTop, rlBack;
	private ListView lvTopic;
	private TopicSortListAdpter topicAdpter;
	private QuestionListAdpter questionAdpter;
	private Button btnBack;
	/**
	 * Message codes for a first load; MyHandler switches on them, and each thread class copies one
	 * into msg.what.
	 */
	public final static int TOPIC_SORT = 1, GET_TOPIC_ALL = 2,
			GET_EXPERT_QUESTION = 3;
	/**
	 * Message codes for refresh and load more in each mode; the two first-load-style code
	 * GET_MY_ALL_QUESTION also lives here.
	 */
	public final static int TOPIC_SORT_ON_REFRESH = 4,
			TOPIC_SORT_ON_LOAD = 5, TOPIC_ALL_ON_REFRESH = 6,
			TOPIC_ALL_ON_LOAD = 7, EXPERT_ON_REFRESH = 8,
			EXPERT_ON_LOAD = 9, GET_MY_ALL_QUESTION = 10,MY_ALL_QUESTION_ON_REFRESH = 11,MY_ALL_QUESTION_ON_LOAD = 12;
	/**
	 * end is written only from a successful response's "end" field and gates load more (1 allows
	 * it). pagenum is the next page to ask for: it starts at 1, rises by one after each successful
	 * parse and goes back to 1 on refresh.
	 */
	private int end = 0, pagenum = 1;
	/**
	 * Static, so the value is shared by every instance of this activity; it is assigned only when
	 * TOPIC_TYPE is 1 to 4.
	 */
	private static int cat = 0;
	/**
	 * Defaults to -1 when the intent has no "topic" extra; such a value matches no branch, so no
	 * title is set and no request starts.
	 */
	private int TOPIC_TYPE;
	private MyHandler myHandler;
	private Context context;
	private List<Topic> topics;
	private List<QuestionAnswer> questionAnswers;
	/**
	 * Filled only in mode 7, where onRefresh and onLoadMore reuse it for the user id.
	 */
	private User user;
	
	/**
	 * findView must run before initData, because initData writes the title into tvTitle and
	 * registers the listener on refresh_view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_list);
		TOPIC_TYPE = getIntent().getIntExtra("topic", -1);
		myHandler = new MyHandler();
		context = this;
		findView();
		initData();
		initView();
	}

	/**
	 * The back area and title are looked up inside the top bar layout rather than the whole
	 * window, and the title view is forced visible.
	 */
	private void findView() {
		refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		rlTopicListTop = (RelativeLayout) findViewById(R.id.rlTopicListTop);
		rlBack = (RelativeLayout) rlTopicListTop.findViewById(R.id.rlBack);
		tvTitle = (TextView) rlTopicListTop.findViewById(R.id.tvGetPwd);
		lvTopic = (ListView) findViewById(R.id.lvTopic);
		tvTitle.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the title and starts the first-page request for the mode. Out-of-range values still
	 * register the refresh listener, but no list is ever loaded.
	 */
	private void initData() {
		if (TOPIC_TYPE < 5 && TOPIC_TYPE > 0) {
			cat = TOPIC_TYPE;
			if (cat == 1) {
				tvTitle.setText("养育话题");
			} else if (cat == 2) {
				tvTitle.setText("营养话题");
			} else if (cat == 3) {
				tvTitle.setText("入园话题");
			} else if (cat == 4) {
				tvTitle.setText("心理话题");
			}
		} else if (TOPIC_TYPE == 5) {
			tvTitle.setText("全部话题");
		}else if(TOPIC_TYPE == 6){
			tvTitle.setText("全部问答");
		}else if(TOPIC_TYPE == 7){
			tvTitle.setText("我的问答");
		}
		
		// pagenum is still 1 here, so each first request asks for page 1.
		if (TOPIC_TYPE == 5) {
			new GetAllTopicThread(GET_TOPIC_ALL).start();
		}else if (TOPIC_TYPE == 6){
			new GetAllExpertQuestion(GET_EXPERT_QUESTION).start();
		} else if (TOPIC_TYPE == 2
				|| TOPIC_TYPE == 1 || TOPIC_TYPE == 4 || TOPIC_TYPE == 3) {
			// For modes 1 to 4 the category equals TOPIC_TYPE.
			new GetTopicBySortThread(cat, TOPIC_SORT).start();
		}else if(TOPIC_TYPE == 7){
			// Read once and kept in the field, so later refreshes and loads send the same user id.
			user = AppXiaoer.getUser(context);
			new GetMyAllQuestionThread(GET_MY_ALL_QUESTION,user.getId()).start();
		}
		
		// Registered after the first request starts, so a pull can begin while that request is
		// still running.
		refresh_view.setOnRefreshListener(this);
	}

	private void initView() {
		rlBack.setOnClickListener(this);
	}

	/**
	 * Builds a fresh adapter over the current topics list and replaces whatever adapter the
	 * ListView held.
	 */
	private void initTopicView() {
		topicAdpter = new TopicSortListAdpter(topics, context);
		lvTopic.setAdapter(topicAdpter);
	}
	
	/**
	 * Same as initTopicView, but for question lists in modes 6 and 7.
	 */
	private void initQuestionView() {
		questionAdpter = new QuestionListAdpter(questionAnswers, context);
		lvTopic.setAdapter(questionAdpter);
	}

	/**
	 * Every case follows one shape. It parses the string, and if "code" is 0 it reads "object",
	 * which is a JSON string parsed a second time, then pulls the "topics" or "questions" array
	 * from it with Gson. Any other code shows the "result" text as a toast. Refresh and load-more
	 * cases also finish the pull gesture, with 0 on success and 1 on failure.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			switch (msg.what) {
			// 获取分类下的话题
			case TOPIC_SORT:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						// "object" arrives as a string rather than a nested object, so it is
						// wrapped in a new JSONObject before fields are read.
						String objStr = jsonResult.getString("object");
						JSONObject objObj = new JSONObject(objStr);
						String topicsStr = objObj.getString("topics");
						topics = new Gson().fromJson(topicsStr,new TypeToken<List<Topic>>() {}.getType());
						// The first page builds a new adapter. The refresh cases below build it
						// when this first load failed; load more waits for a page (end == 1).
						initTopicView();
						// Example: after the first page, pagenum goes from 1 to 2, so a later load
						// more asks for page 2, provided end came back as 1.
						end = objObj.getInt("end");
						pagenum += 1;
					} else {
						String resultStr = jsonResult.getString("result");
						ToastUtil.showToast(resultStr, context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Refresh of a category list; the thread asked for page 1 because onRefresh reset
			// pagenum.
			case TOPIC_SORT_ON_REFRESH:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						JSONObject objObj = new JSONObject(objStr);
						String topicsStr = objObj.getString("topics");
						List<Topic> topicsNew = new Gson().fromJson(topicsStr,
								new TypeToken<List<Topic>>() {
								}.getType());
						// Only when no first load has succeeded; the new list then becomes the
						// adapter's backing list before it is also handed to setRefreshTopic.
						if (topicAdpter == null) {
							topics = topicsNew;
							initTopicView();
						}
						topicAdpter.setRefreshTopic(topicsNew);
						topicAdpter.notifyDataSetChanged();
						end = objObj.getInt("end");
						pagenum += 1;
						// refreshFinish is always called, with 1 on error, so the pull-down header
						// is always released.
						refresh_view
								.refreshFinish(0);
					} else {
						String resultStr = jsonResult.getString("result");
						ToastUtil.showToast(resultStr, context);
						refresh_view
								.refreshFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.refreshFinish(1);
				}
				break;
			// Runs only after onLoadMore saw end == 1, and only successful parses set end, so
			// topicAdpter already exists here.
			case TOPIC_SORT_ON_LOAD:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						JSONObject objObj = new JSONObject(objStr);
						String topicsStr = objObj.getString("topics");
						List<Topic> topicsNew = new Gson().fromJson(topicsStr,
								new TypeToken<List<Topic>>() {
								}.getType());
						// Hands the new page to the existing adapter instead of rebuilding it,
						// then notifies the list so it redraws.
						topicAdpter.setLoadTopic(topicsNew);
						topicAdpter.notifyDataSetChanged();
						end = objObj.getInt("end");
						pagenum += 1;
						refresh_view
								.loadmoreFinish(0);
					} else {
						String resultStr = jsonResult.getString("result");
						ToastUtil.showToast(resultStr, context);
						refresh_view
								.loadmoreFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.loadmoreFinish(1);
				}
				break;
			// Mode 5 first load; it matches TOPIC_SORT except for which thread produced the
			// response.
			case GET_TOPIC_ALL:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						JSONObject objObj = new JSONObject(objStr);
						String topicsStr = objObj.getString("topics");
						topics = new Gson().fromJson(topicsStr,
								new TypeToken<List<Topic>>() {
								}.getType());
						initTopicView();
						end = objObj.getInt("end");
						pagenum += 1;
					} else {
						String resultStr = jsonResult.getString("result");
						ToastUtil.showToast(resultStr, context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case TOPIC_ALL_ON_REFRESH:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						JSONObject objObj = new JSONObject(objStr);
						String topicsStr = objObj.getString("topics");
						List<Topic> topicsNew = new Gson().fromJson(topicsStr,
								new TypeToken<List<Topic>>() {
								}.getType());
						if (topicAdpter == null) {
							topics = topicsNew;
							initTopicView();
						}
						topicAdpter.setRefreshTopic(topicsNew);
						topicAdpter.notifyDataSetChanged();
						// Here the refresh is finished before end and pagenum change; both happen
						// on this one thread within the same message, so the order has no visible
						// effect.
						refresh_view
								.refreshFinish(0);
						end = objObj.getInt("end");
						pagenum += 1;
					} else {
						String resultStr = jsonResult.getString("result");
						ToastUtil.showToast(resultStr, context);
						refresh_view
								.refreshFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view
							.refreshFinish(1);
				}
				break;
			// Mode 5 load more, appending through setLoadTopic like the category case.
			case TOPIC_ALL_ON_LOAD:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						JSONObject objObj = new JSONObject(objStr);
						String topicsStr = objObj.getString("topics");
						List<Topic> topicsNew = new Gson().fromJson(topicsStr,
								new TypeToken<List<Topic>>() {
								}.getType());
						topicAdpter.setLoadTopic(topicsNew);
						topicAdpter.notifyDataSetChanged();
						end = objObj.getInt("end");
						pagenum += 1;
						refresh_view
								.loadmoreFinish(0);
					} else {
						String resultStr = jsonResult.getString("result");
						ToastUtil.showToast(resultStr, context);
						refresh_view
								.loadmoreFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.loadmoreFinish(1);
				}
				break;
			// Mode 6 first load: reads "questions" instead of "topics" and builds a
			// QuestionListAdpter.
			case GET_EXPERT_QUESTION:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						JSONObject objObj = new JSONObject(objStr);
						String questionsStr = objObj.getString("questions");
						questionAnswers = new Gson().fromJson(questionsStr,new TypeToken<List<QuestionAnswer>>() {}.getType());
						initQuestionView();
						end = objObj.getInt("end");
						pagenum += 1;
					} else {
						String resultStr = jsonResult.getString("result");
						ToastUtil.showToast(resultStr, context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case EXPERT_ON_REFRESH:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						JSONObject objObj = new JSONObject(objStr);
						String questionsStr = objObj.getString("questions");
						List<QuestionAnswer> questionAnswersNew = new Gson().fromJson(questionsStr,new TypeToken<List<QuestionAnswer>>() {}.getType());
						// As with topics, a refresh that arrives before any successful first load
						// creates the question adapter here.
						if (questionAdpter == null) {
							questionAnswers = questionAnswersNew;
							initQuestionView();
						}
						questionAdpter.setRefreshQuestion(questionAnswersNew);
						questionAdpter.notifyDataSetChanged();
						refresh_view
								.refreshFinish(0);
						end = objObj.getInt("end");
						pagenum += 1;
					} else {
						String resultStr = jsonResult.getString("result");
						ToastUtil.showToast(resultStr, context);
						refresh_view
								.refreshFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view
							.refreshFinish(1);
				}
				break;
			// Mode 6 load more, passing the page to setLoadQuestion on the existing question
			// adapter.
			case EXPERT_ON_LOAD:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						JSONObject objObj = new JSONObject(objStr);
						String questionsStr = objObj.getString("questions");
						List<QuestionAnswer> questionAnswersNew = new Gson().fromJson(questionsStr,new TypeToken<List<QuestionAnswer>>() {}.getType());
						questionAdpter.setLoadQuestion(questionAnswersNew);
						questionAdpter.notifyDataSetChanged();
						refresh_view
								.loadmoreFinish(0);
						end = objObj.getInt("end");
						pagenum += 1;
					} else {
						String resultStr = jsonResult.getString("result");
						ToastUtil.showToast(resultStr, context);
						refresh_view
								.loadmoreFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.loadmoreFinish(1);
				}
				break;
			// Mode 7 first load; the response shape matches mode 6, so it shares the question
			// adapter type.
			case GET_MY_ALL_QUESTION:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						JSONObject objObj = new JSONObject(objStr);
						String questionsStr = objObj.getString("questions");
						questionAnswers = new Gson().fromJson(questionsStr,new TypeToken<List<QuestionAnswer>>() {}.getType());
						initQuestionView();
						end = objObj.getInt("end");
						pagenum += 1;
					} else {
						String resultStr = jsonResult.getString("result");
						ToastUtil.showToast(resultStr, context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Mode 7 refresh, with the same null-adapter handling as the other refresh cases.
			case MY_ALL_QUESTION_ON_REFRESH:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						JSONObject objObj = new JSONObject(objStr);
						String questionsStr = objObj.getString("questions");
						List<QuestionAnswer> questionAnswersNew = new Gson().fromJson(questionsStr,new TypeToken<List<QuestionAnswer>>() {}.getType());
						if (questionAdpter == null) {
							questionAnswers = questionAnswersNew;
							initQuestionView();
						}
						questionAdpter.setRefreshQuestion(questionAnswersNew);
						questionAdpter.notifyDataSetChanged();
						refresh_view
								.refreshFinish(0);
						end = objObj.getInt("end");
						pagenum += 1;
					} else {
						String resultStr = jsonResult.getString("result");
						ToastUtil.showToast(resultStr, context);
						refresh_view
								.refreshFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view
							.refreshFinish(1);
				}
				break;
			// Mode 7 load more; the request was started with the id of the user stored in
			// initData.
			case MY_ALL_QUESTION_ON_LOAD:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						JSONObject objObj = new JSONObject(objStr);
						String questionsStr = objObj.getString("questions");
						List<QuestionAnswer> questionAnswersNew = new Gson().fromJson(questionsStr,new TypeToken<List<QuestionAnswer>>() {}.getType());
						questionAdpter.setLoadQuestion(questionAnswersNew);
						questionAdpter.notifyDataSetChanged();
						refresh_view
								.loadmoreFinish(0);
						end = objObj.getInt("end");
						pagenum += 1;
					} else {
						String resultStr = jsonResult.getString("result");
						ToastUtil.showToast(resultStr, context);
						refresh_view
								.loadmoreFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.loadmoreFinish(1);
				}
				break;
			}
		}
	}

	/**
	 * Fetches one page of a category's topics off the main thread and delivers the raw result to
	 * MyHandler under the message code it was built with.
	 */
	private class GetTopicBySortThread extends Thread {
		int what, cat;

		public GetTopicBySortThread(int cat, int what) {
			this.cat = cat;
			this.what = what;
		}

		@Override
		public void run() {
			super.run();
			// pagenum is read when the thread runs, not when it is constructed, so the reset in
			// onRefresh must come before start().
			String result = HttpConnector.getTopicBySort(cat + "",
					pagenum + "", HttpConnector.GET_TOPIC_BY_SORT);
			// obtainMessage takes a Message from the handler's pool and targets it at myHandler,
			// so sendMessage queues it for handleMessage on the main thread.
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * Same pattern for the all-topics list; it needs no category, only the page number.
	 */
	private class GetAllTopicThread extends Thread {
		int what;

		public GetAllTopicThread(int what) {
			this.what = what;
		}

		@Override
		public void run() {
			super.run();
			String result = HttpConnector.getAllTopic(pagenum + "",
					HttpConnector.GET_ALL_TOPIC);
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * Same pattern for the all-expert-questions list of mode 6.
	 */
	private class GetAllExpertQuestion extends Thread {
		int what;

		public GetAllExpertQuestion(int what) {
			this.what = what;
		}

		@Override
		public void run() {
			super.run();
			String result = HttpConnector.getAllExpertQuestion(pagenum + "",
					HttpConnector.GET_ALL_EXPERT_QUESTION);
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Same pattern for mode 7, also sending the user id captured at construction.
	 */
	private class GetMyAllQuestionThread extends Thread {
		int what;
		String userid;
		
		public GetMyAllQuestionThread(int what, String userid) {
			this.what = what;
			this.userid = userid;
		}

		@Override
		public void run() {
			super.run();
			String result = HttpConnector.getMyAllQuestion(pagenum + "",
					userid,HttpConnector.GET_ALL_MY_QUESTIONS);
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * Each branch sets pagenum to 1 before starting the thread, which reads it inside run(); the
	 * handler then raises it to 2 on success.
	 */
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		if (TOPIC_TYPE == 5) {
			pagenum = 1;
			new GetAllTopicThread(TOPIC_ALL_ON_REFRESH).start();
		}else if (TOPIC_TYPE == 6){
			pagenum = 1;
			new GetAllExpertQuestion(EXPERT_ON_REFRESH).start();
		} else if (TOPIC_TYPE == 2
				|| TOPIC_TYPE == 1 || TOPIC_TYPE == 4 || TOPIC_TYPE == 3) {
			pagenum = 1;
			new GetTopicBySortThread(cat, TOPIC_SORT_ON_REFRESH).start();
		} else if (TOPIC_TYPE == 7) {
			pagenum = 1;
			new GetMyAllQuestionThread(MY_ALL_QUESTION_ON_REFRESH,user.getId()).start();
		}
	}

	/**
	 * Starts a fetch of the next page only when the last successful response set end to 1.
	 * Otherwise it shows the load_no string and calls loadmoreFinish(1) at once, so the footer is
	 * released without a request.
	 */
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		if (TOPIC_TYPE == 5) {
			if (end == 1) {
				new GetAllTopicThread(TOPIC_ALL_ON_LOAD).start();
			} else {
				ToastUtil.showToast(getResources().getString(R.string.load_no), context);
				refresh_view.loadmoreFinish(1);
			}
		} else if (TOPIC_TYPE == 6){
			if (end == 1) {
				new GetAllExpertQuestion(EXPERT_ON_LOAD).start();
			} else {
				ToastUtil.showToast(getResources().getString(R.string.load_no), context);
				refresh_view.loadmoreFinish(1);
			}
		}else if (TOPIC_TYPE == 2
				|| TOPIC_TYPE == 1 || TOPIC_TYPE == 4 || TOPIC_TYPE == 3) {
			if (end == 1) {
				new GetTopicBySortThread(cat, TOPIC_SORT_ON_LOAD).start();
			} else {
				ToastUtil.showToast(getResources().getString(R.string.load_no), context);
				refresh_view.loadmoreFinish(1);
			}
		} else if(TOPIC_TYPE == 7) {
			if (end == 1) {
				new GetMyAllQuestionThread(MY_ALL_QUESTION_ON_LOAD,user.getId()).start();
			}else{
				ToastUtil.showToast(getResources().getString(R.string.load_no), context);
				refresh_view.loadmoreFinish(1);
			}
		}
	}

	/**
	 * Only the back area has a listener here; tapping it behaves like the system back button.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlBack:
			onBackPressed();
			break;

		default:
			break;
		}
	}
}
