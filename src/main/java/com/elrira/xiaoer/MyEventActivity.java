/*
 * Shows two tabs of the current user's events, registered and collected, as paged lists of cards.
 * Background threads fetch one page each from HttpConnector and post the raw response to
 * MyHandler, tagged with a code that picks the list and the mode: first load, pull-down refresh,
 * or pull-up load more. The handler parses the JSON, stores the server's "end" flag, adds or
 * replaces cards and advances the page counter. EVENT_TYPE records the visible tab and decides
 * which list the refresh and load gestures act on.
 */
package com.elrira.xiaoer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.entity.Event;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;
import com.elrira.xiaoer.view.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyEventActivity extends Activity implements View.OnClickListener, PullToRefreshLayout.OnRefreshListener {

	/**
	 * Each worker thread carries one of these codes into msg.what. Codes 1–2 append a first page,
	 * 3–4 clear the list and then add page 1, and 5–6 append the next page for load more.
	 */
	private final static int GET_REG_EVENT = 1;
	private final static int GET_COLLECT_EVENT = 2;
	private final static int REG_EVENT_ON_REFRESH = 3;// 下拉刷新
	private final static int COLLECT_EVENT_ON_REFRESH = 4;// 下拉刷新
	private final static int REG_EVENT_ON_LOAD = 5; // 上拉加载
	private final static int COLLECT_EVENT_ON_LOAD = 6; // 上拉加载
	/**
	 * Holds the "end" value from the latest page of each list. 1 lets onLoadMore request another
	 * page; 0 makes it finish at once with no request. Both start at 0, so a pull-up before the
	 * first response arrives sends nothing.
	 */
	private int regEventEnd = 0;
	private int collectEventEnd = 0;
	/**
	 * Next page number to request for each list. It starts at 1 and goes up by one after every
	 * page parsed with code 0.
	 */
	private int regEventNum = 1;
	private int collectEventNum = 1;

	private LinearLayout llTab;
	private RelativeLayout rlBack;
	private LinearLayout llMyRegEvent;
	private LinearLayout llMyCollectEvent;
	private TextView tvMyRegEvent;
	private TextView tvMyCollectEvent;

	/**
	 * Current tab: it equals REG_EVENT_TYPE (0) or COLLECT_EVENT_TYPE (1) and starts on the
	 * registered tab. onClick switches it, and onRefresh and onLoadMore branch on it.
	 */
	private int EVENT_TYPE = 0;
	private int REG_EVENT_TYPE = 0;
	private int COLLECT_EVENT_TYPE = 1;

	private RelativeLayout rlMessageTop;
	private PullToRefreshLayout refresh_view;

	private BitmapUtil bitmapUtil;

	private Context context;
	private MyHandler myHandler;
	private User user;

	/**
	 * collectEvents is set only by the GET_COLLECT_EVENT case; the refresh and load-more cases
	 * parse into a local list instead. onClick tests whether collectEvents is empty to decide on
	 * the first collect fetch.
	 */
	List<Event> collectEvents;
	List<Event> regEvents;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The handler, the user and the views must exist before initData starts its thread,
		// because that thread reads user.getId() and its response adds cards to llMyRegEvent. The
		// handler is created here on the main thread, so its messages are handled there.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		context = this;
		user = AppXiaoer.getUser(context);
		myHandler = new MyHandler();
		bitmapUtil = BitmapUtil.getInstance(context);
		findView();
		initData();
		initView();
	}

	/**
	 * The header's two tab labels are tvPhoneLogin and tvMailLogin inside rlMessageTop. The
	 * registered cards go into llNotices and the collected cards into llQuestionAnswer.
	 */
	private void findView() {
		rlMessageTop = (RelativeLayout) findViewById(R.id.rlMessageTop);
		llMyRegEvent = (LinearLayout) findViewById(R.id.llNotices);
		llMyCollectEvent = (LinearLayout) findViewById(R.id.llQuestionAnswer);
		refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);

		tvMyRegEvent = (TextView) rlMessageTop.findViewById(R.id.tvPhoneLogin);
		tvMyCollectEvent = (TextView) rlMessageTop.findViewById(R.id.tvMailLogin);
		llTab = (LinearLayout) rlMessageTop.findViewById(R.id.llLogin);
		rlBack = (RelativeLayout) rlMessageTop.findViewById(R.id.rlBack);
	}

	private void initData() {
		// Only the registered tab is fetched at start. collectEvents begins as an empty list, so
		// opening the collect tab triggers its first request.
		collectEvents = new ArrayList<Event>();
		new GetMyRegEventThread(regEventNum, GET_REG_EVENT).start();
	}

	private void initView() {
		llTab.setVisibility(View.VISIBLE);
		tvMyRegEvent.setText("我报名的");
		tvMyCollectEvent.setText("我收藏的");

		refresh_view.setOnRefreshListener(this);
		tvMyRegEvent.setOnClickListener(this);
		tvMyCollectEvent.setOnClickListener(this);
		rlBack.setOnClickListener(this);
	}

	/**
	 * 添加已报名赛事
	 * @param events
	 */
	private void addRegEventViews(List<Event> events) {
		// The registered container is made visible even when events is null, so the first load
		// shows that tab.
		llMyRegEvent.setVisibility(View.VISIBLE);
		if (events != null) {
			for (Event event : events) {
				addRegEventView(event);
			}
		}
	}

	private void addRegEventView(Event event) {
		// A new card is inflated for each event. The Event is stored as the view tag so onClick
		// can read it back, and the activity is the click listener.
		View view = View.inflate(context, R.layout.card_item, null);
		ImageView ivImg = (ImageView) view.findViewById(R.id.ivImg);
		ImageView ivLine = (ImageView) view.findViewById(R.id.ivLine);
		TextView tvEventTitle = (TextView) view.findViewById(R.id.tvCardTitle);
		TextView tvCardContent = (TextView) view.findViewById(R.id.tvCardContent);
		TextView tvCardPrice = (TextView) view.findViewById(R.id.tvCardPrice);
		Button btnGet = (Button) view.findViewById(R.id.btnGet);
		tvCardContent.setVisibility(View.INVISIBLE);
		tvCardPrice.setVisibility(View.INVISIBLE);
		ivLine.setVisibility(View.VISIBLE);
		tvEventTitle.setText(event.getTitle());
		btnGet.setText("已报名");
		view.setTag(event);
		view.setOnClickListener(this);
		// The image address is the constant prefix followed by the event's url field.
		bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG_MIDDLE + event.getUrl(), ivImg);
		llMyRegEvent.addView(view);
	}

	/**
	 * 添加收藏的赛事
	 * @param evnets
	 */
	private void addCollectEventViews(List<Event> evnets) {
		// As with registered events, a null list adds no cards.
		if (evnets != null) {
			for (Event event : evnets) {
				addCollectEventView(event);
			}
		}
	}

	private void addCollectEventView(Event event) {
		View view = View.inflate(context, R.layout.card_item, null);
		ImageView ivImg = (ImageView) view.findViewById(R.id.ivImg);
		ImageView ivLine = (ImageView) view.findViewById(R.id.ivLine);
		TextView tvEventTitle = (TextView) view.findViewById(R.id.tvCardTitle);
		TextView tvCardContent = (TextView) view.findViewById(R.id.tvCardContent);
		TextView tvCardPrice = (TextView) view.findViewById(R.id.tvCardPrice);
		Button btnGet = (Button) view.findViewById(R.id.btnGet);
		tvCardContent.setVisibility(View.INVISIBLE);
		tvCardPrice.setVisibility(View.INVISIBLE);
		tvEventTitle.setText(event.getTitle());
		ivLine.setVisibility(View.VISIBLE);
		// Only status 2 leaves the button enabled. A status outside 0–6 matches no branch, so the
		// button keeps the text and enabled state it has after inflation.
		if (event.getStatus() == 0) {
			btnGet.setText("未发布");
			btnGet.setEnabled(false);
		} else if (event.getStatus() == 1) {
			btnGet.setEnabled(false);
			btnGet.setText("报名未开始");
		} else if (event.getStatus() == 2) {
			btnGet.setText("可报名");
			btnGet.setEnabled(true);
		} else if (event.getStatus() == 3) {
			btnGet.setEnabled(false);
			btnGet.setText("已报名 ");
		} else if (event.getStatus() == 4) {
			btnGet.setEnabled(false);
			btnGet.setText("已报满");
		} else if (event.getStatus() == 5) {
			btnGet.setEnabled(false);
			btnGet.setText("已截止");
		} else if (event.getStatus() == 6) {
			btnGet.setEnabled(false);
			btnGet.setText("已结束");
		}
		bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG_MIDDLE + event.getUrl(), ivImg);
		view.setOnClickListener(this);
		view.setTag(event);
		llMyCollectEvent.addView(view);
	}

	// 刷新
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {// 下拉刷新
		// A refresh always requests page 1 again. The handler then adds one, so the next load-more
		// asks for page 2.
		if (EVENT_TYPE == REG_EVENT_TYPE) {
			regEventNum = 1;
			new GetMyRegEventThread(regEventNum, REG_EVENT_ON_REFRESH).start();
		} else if (EVENT_TYPE == COLLECT_EVENT_TYPE) {
			collectEventNum = 1;
			new GetMyCollectEventThread(collectEventNum, COLLECT_EVENT_ON_REFRESH).start();
		}
	}

	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {// 上拉加载
		if (EVENT_TYPE == REG_EVENT_TYPE) {
			// Another page is requested only when the last response reported end == 1. Otherwise
			// the load gesture is closed with status 1, the same value used for failed responses.
			if (regEventEnd == 1) {
				new GetMyRegEventThread(regEventNum, REG_EVENT_ON_LOAD).start();
			} else if (regEventEnd == 0) {
				refresh_view.loadmoreFinish(1);
			}
		} else if (EVENT_TYPE == COLLECT_EVENT_TYPE) {
			if (collectEventEnd == 1) {
				new GetMyCollectEventThread(collectEventNum, COLLECT_EVENT_ON_LOAD).start();
			} else if (collectEventEnd == 0) {
				refresh_view.loadmoreFinish(1);
			}
		}
	}

	/**
	 * Runs the blocking request off the main thread and posts the unparsed result together with
	 * its what code. All parsing and view work happens in MyHandler.
	 */
	private class GetMyRegEventThread extends Thread {
		int pagenum;
		int what;

		public GetMyRegEventThread(int pagenum, int what) {
			this.pagenum = pagenum;
			this.what = what;
		}

		@Override
		public void run() {
			super.run();
			// The page number and user id are sent as strings.
			String result = HttpConnector.getMyRegEvent(pagenum + "", user.getId() + "", HttpConnector.GET_MY_REG_EVENT);
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	private class GetMyCollectEventThread extends Thread {
		int pagenum;
		int what;

		public GetMyCollectEventThread(int pagenum, int what) {
			this.pagenum = pagenum;
			this.what = what;
		}

		@Override
		public void run() {
			super.run();
			String result = HttpConnector.getMyCollectEvent(pagenum + "", user.getId() + "", HttpConnector.GET_MY_COLLECT_EVENT);
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * Every case expects a body of the form {"code":0,"object":{"activity":[...],"end":n}}. A
	 * non-zero code or a JSONException is ignored for the first load. For refresh and load more it
	 * is reported with refreshFinish(1) or loadmoreFinish(1), so the gesture still ends.
	 */
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			switch (msg.what) {
			case GET_REG_EVENT:
				try {
					JSONObject resultObj = new JSONObject(result);
					int code = resultObj.getInt("code");
					if (code == 0) {
						// "object" is read through getString and parsed again into a JSONObject
						// before "activity" and "end" are read.
						String objStr = resultObj.getString("object");
						JSONObject objObj = new JSONObject(objStr);

						String activityStr = objObj.getString("activity");
						regEvents = new Gson().fromJson(activityStr, new TypeToken<List<Event>>() {
						}.getType());

						regEventEnd = objObj.getInt("end");

						addRegEventViews(regEvents);
						// Example: the first load sends page 1 and moves the counter to 2. A
						// load-more with end 1 then sends 2, leaving 3. A pull-down refresh resets
						// to 1 and the counter is 2 again after it succeeds.
						regEventNum++;

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			case GET_COLLECT_EVENT:
				try {
					JSONObject resultObj = new JSONObject(result);
					int code = resultObj.getInt("code");
					if (code == 0) {
						String objStr = resultObj.getString("object");
						JSONObject objObj = new JSONObject(objStr);

						String activityStr = objObj.getString("activity");
						collectEvents = new Gson().fromJson(activityStr, new TypeToken<List<Event>>() {
						}.getType());

						collectEventEnd = objObj.getInt("end");

						addCollectEventViews(collectEvents);
						collectEventNum++;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case REG_EVENT_ON_REFRESH: {
				try {
					JSONObject resultObj = new JSONObject(result);
					int code = resultObj.getInt("code");
					if (code == 0) {

						String objStr = resultObj.getString("object");
						JSONObject objObj = new JSONObject(objStr);

						String activityStr = objObj.getString("activity");
						// Existing cards are removed so that page 1 replaces the list instead of
						// being appended to it.
						llMyRegEvent.removeAllViews();
						regEvents = new Gson().fromJson(activityStr, new TypeToken<List<Event>>() {
						}.getType());

						llMyRegEvent.removeAllViews();
						addRegEventViews(regEvents);

						regEventEnd = objObj.getInt("end");
						regEventNum++;

						// Status 0 closes the pull-down header on success; the else branch and the
						// catch close it with 1.
						refresh_view.refreshFinish(0);
					} else {
						refresh_view.refreshFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.refreshFinish(1);
				}

			}
				break;
			case COLLECT_EVENT_ON_REFRESH: {
				try {
					JSONObject resultObj = new JSONObject(result);
					int code = resultObj.getInt("code");
					if (code == 0) {
						String objStr = resultObj.getString("object");
						JSONObject objObj = new JSONObject(objStr);

						String activityStr = objObj.getString("activity");
						List<Event> eventNew = new Gson().fromJson(activityStr, new TypeToken<List<Event>>() {
						}.getType());
						// The parsed page goes into a local list, so collectEvents keeps what the
						// first collect load stored.
						llMyCollectEvent.removeAllViews();
						collectEventEnd = objObj.getInt("end");
						addCollectEventViews(eventNew);
						collectEventNum++;
						refresh_view.refreshFinish(0);
					} else {
						refresh_view.refreshFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.refreshFinish(1);
				}
			}
				break;
			case REG_EVENT_ON_LOAD: {

				try {
					JSONObject resultObj = new JSONObject(result);
					int code = resultObj.getInt("code");
					if (code == 0) {
						String objStr = resultObj.getString("object");
						JSONObject objObj = new JSONObject(objStr);

						String activityStr = objObj.getString("activity");
						regEvents = new Gson().fromJson(activityStr, new TypeToken<List<Event>>() {
						}.getType());

						// Load more appends to the cards already shown and does not clear the
						// container.
						addRegEventViews(regEvents);

						regEventEnd = objObj.getInt("end");
						regEventNum++;
						refresh_view.loadmoreFinish(0);
					} else {
						refresh_view.loadmoreFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.loadmoreFinish(1);
				}

			}
				break;
			case COLLECT_EVENT_ON_LOAD: {
				try {
					JSONObject resultObj = new JSONObject(result);
					int code = resultObj.getInt("code");
					if (code == 0) {
						String objStr = resultObj.getString("object");
						JSONObject objObj = new JSONObject(objStr);

						String activityStr = objObj.getString("activity");
						List<Event> eventNew = new Gson().fromJson(activityStr, new TypeToken<List<Event>>() {
						}.getType());

						collectEventEnd = objObj.getInt("end");

						addCollectEventViews(eventNew);
						collectEventNum++;

						refresh_view.loadmoreFinish(0);
					} else {
						refresh_view.loadmoreFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.loadmoreFinish(1);
				}
			}
				break;

			}

		}
	}

	@Override
	public void onClick(View v) {
		// Handles the back button, both tab labels and the event cards. The cards are matched by
		// view id, and a card's Event is read from its tag.
		switch (v.getId()) {
		case R.id.rlBack:
			onBackPressed();
			break;
		case R.id.tvPhoneLogin://我报名的
			if (EVENT_TYPE == COLLECT_EVENT_TYPE) {
				// Tapping the registered tab acts only while the collect tab is showing. It swaps
				// the highlight drawable and text colours and shows the registered container.
				tvMyRegEvent.setBackgroundResource(R.drawable.top_left_selected);
				tvMyCollectEvent.setBackgroundResource(0);
				tvMyRegEvent.setTextColor(getResources().getColor(R.color.azure));
				tvMyCollectEvent.setTextColor(getResources().getColor(R.color.white));
				llMyRegEvent.setVisibility(View.VISIBLE);
				llMyCollectEvent.setVisibility(View.GONE);
				EVENT_TYPE = REG_EVENT_TYPE;
			}
			break;
		case R.id.tvMailLogin://我收藏的

			if (EVENT_TYPE == REG_EVENT_TYPE) {
				tvMyRegEvent.setBackgroundResource(0);
				tvMyCollectEvent.setBackgroundResource(R.drawable.top_right_selected);
				tvMyRegEvent.setTextColor(getResources().getColor(R.color.white));
				tvMyCollectEvent.setTextColor(getResources().getColor(R.color.azure));
				EVENT_TYPE = COLLECT_EVENT_TYPE;
				llMyRegEvent.setVisibility(View.GONE);
				llMyCollectEvent.setVisibility(View.VISIBLE);
				// Collected events are fetched only the first time this tab is opened while the
				// list is still empty (or null), so switching tabs back and forth reuses the cards
				// already added instead of fetching them again.
				if (collectEvents == null || collectEvents.size() == 0) {
					new GetMyCollectEventThread(collectEventNum, GET_COLLECT_EVENT).start();
				}
			}
			break;
		case R.id.tvItem:
			// Opens EventDetailsActivity, passing the tapped event's id as the "id" extra.
			Event event = (Event) v.getTag();
			Intent intent = new Intent();
			intent.setClass(context, EventDetailsActivity.class);
			intent.putExtra("id", event.getId());
			startActivity(intent);
			break;
		default:
			break;
		}
	}

}
