/*
 * Shows a paged list of ticket events from the server, with pull-to-refresh and load-more. Every
 * onResume resets to page 1 and refetches. GetTicketListThread fetches one page and posts the
 * reply to MyHandler, tagged with a what code that decides how the reply is applied: the first
 * load and a refresh replace the adapter's contents, and load-more appends to them. Each reply's
 * "end" flag, kept in pageEnd, decides whether load-more fetches another page. Tapping a row opens
 * the details screen with that Event.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.adpter.TicketListAdpter;
import com.elrira.xiaoer.entity.Event;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;
import com.elrira.xiaoer.view.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RobTicketActivity extends Activity implements PullToRefreshLayout.OnRefreshListener,
		AdapterView.OnItemClickListener, View.OnClickListener {

	private ListView lvTicket;
	private PullToRefreshLayout refresh_view;

	private TextView tvTitle;
	private RelativeLayout rlTop;
	private RelativeLayout rlBack;

	private List<Event> tickets;
	private Context context;

	private Dialog loadingDialog;
	private MyHandler myHandler;

	private TicketListAdpter myAdpter;
	private User user;

	/**
	 * pageNum is the last page requested, starting at 1. pageEnd is the "end" value of the last
	 * successful reply, and 1 means a further page may be fetched.
	 */
	private int pageNum = 1;
	private int pageEnd = 0;

	/**
	 * What codes telling MyHandler whether a reply is the first load, a refresh or a load-more.
	 */
	private static final int GET_TICKET_LIST = 1;
	private static final int TICKET_LIST_REFRESH = 2;
	private static final int TICKET_LIST_ONLOAD = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycard);
		myHandler = new MyHandler();
		context = this;
		findView();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The user is re-read and the list rebuilt on every resume, so returning from the details
		// screen reloads from page 1.
		user = AppXiaoer.getUser(context);
		initData();
		initView();
	}

	private void findView() {
		refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		lvTicket = (ListView) findViewById(R.id.lvMyCard);
		rlTop = (RelativeLayout) findViewById(R.id.rlMyCardTop);
		tvTitle = (TextView) rlTop.findViewById(R.id.tvGetPwd);
		rlBack = (RelativeLayout) rlTop.findViewById(R.id.rlBack);
	}

	/**
	 * Each call creates a new list and adapter, shows the loading dialog and fetches page 1. The
	 * user's id is sent when a user exists, otherwise an empty string.
	 */
	private void initData() {
		pageNum = 1;
		tickets = new ArrayList<Event>();
		myAdpter = new TicketListAdpter(tickets, context);
		lvTicket.setAdapter(myAdpter);
		if (loadingDialog == null)
			loadingDialog = DialogFactroy.getDialog(context);
		if (!loadingDialog.isShowing())
			loadingDialog.show();
		if (user != null) {
			new GetTicketListThread(pageNum, user.getId(), GET_TICKET_LIST)
					.start();
		} else {
			new GetTicketListThread(pageNum, "", GET_TICKET_LIST).start();
		}
	}

	private void initView() {
		lvTicket.setOnItemClickListener(this);
		lvTicket.setDividerHeight(1);
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText("抢票");
		refresh_view.setOnRefreshListener(this);
		rlBack.setOnClickListener(this);
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			switch (msg.what) {
			// The dialog closes before parsing, so it closes on any reply. A non-zero code or
			// unreadable reply leaves the list empty without a message.
			case GET_TICKET_LIST:
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				JSONObject jsonResult;
				try {
					jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						JSONObject objObj;
						String objStr = jsonResult.getString("object");
						objObj = new JSONObject(objStr);
						// The reply's "object" is itself a JSON string holding "end" and the
						// "activity" array, which Gson turns into Events.
						pageEnd = objObj.getInt("end");
						String activityStr = objObj.getString("activity");
						tickets = new Gson().fromJson(activityStr,
								new TypeToken<List<Event>>() {
								}.getType());

						myAdpter.refreshList(tickets);
						myAdpter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Replaces the list contents. refreshFinish(0) reports success to the layout, and
			// refreshFinish(1) reports a bad code or unreadable reply.
			case TICKET_LIST_REFRESH:
				try {
					jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						JSONObject objObj;
						String objStr = jsonResult.getString("object");
						objObj = new JSONObject(objStr);
						pageEnd = objObj.getInt("end");
						String activityStr = objObj.getString("activity");
						tickets = new Gson().fromJson(activityStr,
								new TypeToken<List<Event>>() {
								}.getType());
						myAdpter.refreshList(tickets);
						myAdpter.notifyDataSetChanged();
						refresh_view.refreshFinish(0);
					} else {
						refresh_view.refreshFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.refreshFinish(1);
				}

				break;
			// Same parsing as a refresh, but loadList adds the new page to the adapter instead of
			// replacing it.
			case TICKET_LIST_ONLOAD:
				try {
					jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						JSONObject objObj;
						String objStr = jsonResult.getString("object");
						objObj = new JSONObject(objStr);
						pageEnd = objObj.getInt("end");
						String activityStr = objObj.getString("activity");
						tickets = new Gson().fromJson(activityStr,
								new TypeToken<List<Event>>() {
								}.getType());
						myAdpter.loadList(tickets);
						myAdpter.notifyDataSetChanged();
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
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// A refresh always restarts from page 1.
		pageNum = 1;
		if (user != null) {
			new GetTicketListThread(pageNum, user.getId(), TICKET_LIST_REFRESH)
					.start();
		} else {
			new GetTicketListThread(pageNum, "", TICKET_LIST_REFRESH).start();
		}
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// Fetches the next page only when the last reply had end 1; for example, after page 1 it
		// requests page 2. Otherwise the load-more spinner ends in its failure state and the
		// load_no message shows.
		if (pageEnd == 1) {
			pageNum++;
			if (user != null) {
				new GetTicketListThread(pageNum, user.getId(),
						TICKET_LIST_ONLOAD).start();
			} else {
				new GetTicketListThread(pageNum, "", TICKET_LIST_ONLOAD)
						.start();
			}
		} else {
			refresh_view.loadmoreFinish(1);
			ToastUtil.showToast(
					getResources()
							.getString(
									R.string.load_no),
					context);
		}
	}

	private class GetTicketListThread extends Thread {
		int pagenum;
		String userid;
		int what;

		GetTicketListThread(int pagenum, String userid, int what) {
			this.pagenum = pagenum;
			this.userid = userid;
			this.what = what;
		}

		@Override
		public void run() {
			super.run();
			// The page number goes to the server as a decimal string.
			String result = HttpConnector
					.getTicketList(pagenum + "", userid,
							HttpConnector.GET_EVENTS);
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped Event is passed to RobTicketDetailsAcitivity under the extra key "event".
		Event ticket = (Event) myAdpter.getItem(position);
		Intent intent = new Intent();
		intent.setClass(context, RobTicketDetailsAcitivity.class);
		intent.putExtra("event", ticket);
		startActivity(intent);
	}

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
