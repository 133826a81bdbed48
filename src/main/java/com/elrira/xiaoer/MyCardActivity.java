/*
 * Shows the user's cards in a paged ListView inside a pull-to-refresh layout. Every request runs
 * on a GetMyCardsThread, which posts the raw JSON reply to MyHandler tagged as a first load, a
 * refresh or a load-more. A first load builds a new adapter, a refresh resets to page 1 and gives
 * the adapter the new list, and a load-more asks for the next page and passes it to the adapter.
 * The server's end flag, stored after each successful reply, decides whether a later load-more
 * makes a request. Tapping a card opens its detail screen with the card as an extra.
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
import com.elrira.xiaoer.adpter.MyCardListAdpter;
import com.elrira.xiaoer.entity.Card;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;
import com.elrira.xiaoer.view.PullToRefreshLayout;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCardActivity extends Activity implements AdapterView.OnItemClickListener,
		PullToRefreshLayout.OnRefreshListener, View.OnClickListener {
	/**
	 * The three codes tell MyHandler how to apply a reply: build the list, replace it, or add a
	 * page.
	 */
	private static final int GET_MY_CARDS = 1;
	private static final int MY_CARDS_ON_REFRESH = 2;
	private static final int MY_CARDS_ON_LOAD = 3;
	private ListView lvCard;
	private User user;
	private List<Card> cps;
	private MyHandler myHandler;
	private MyCardListAdpter listAdpter;
	private Context context;
	private PullToRefreshLayout refresh_view;
	/**
	 * pagenum is the last page requested; end is 1 when onLoadMore may fetch another page, and it
	 * stays 0 until a reply sets it.
	 */
	private int pagenum = 1, end = 0;
	private RelativeLayout rlBack, rlTop;
	private TextView tvTitle;
	private Dialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycard);
		context = this;
		myHandler = new MyHandler();
		user = AppXiaoer.getUser(context);
		findView();
		// The back listener is set once here, while the refresh listener is set again on every
		// resume.
		rlBack.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume shows the dialog and fetches the list again from page 1.
		initData();
		initView();
	}

	private void findView() {
		refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		lvCard = (ListView) findViewById(R.id.lvMyCard);
		rlTop = (RelativeLayout) findViewById(R.id.rlMyCardTop);
		tvTitle = (TextView) rlTop.findViewById(R.id.tvGetPwd);
		rlBack = (RelativeLayout) rlTop.findViewById(R.id.rlBack);
	}

	private void initData() {
		// Each resume starts again from page 1.
		pagenum = 1;
		if (loadingDialog == null) {
			loadingDialog = DialogFactroy.getDialog(context);
		}
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		new GetMyCardsThread(pagenum, GET_MY_CARDS).start();
	}

	private void initView() {
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText("全部卡包");
		refresh_view.setOnRefreshListener(this);
	}

	/**
	 * Builds a new adapter from the current cps, replacing any earlier one.
	 */
	private void initListView() {
		lvCard.setDividerHeight(1);
		listAdpter = new MyCardListAdpter(cps, context);
		lvCard.setAdapter(listAdpter);
		lvCard.setOnItemClickListener(this);
	}

	private class GetMyCardsThread extends Thread {
		/**
		 * The page and code are copied in, so later changes to the outer pagenum do not alter this
		 * request.
		 */
		int pagenum;
		int what;

		public GetMyCardsThread(int pagenum, int what) {
			this.pagenum = pagenum;
			this.what = what;
		}

		@Override
		public void run() {
			super.run();
			// The page number and user id are sent as strings.
			String result = HttpConnector.getMyCards(pagenum + "", user
					.getId() + "", HttpConnector.GET_MY_CARDS);
			Message msg = myHandler.obtainMessage();
			msg.what = what;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}

	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// After pages 1 to 3 have loaded, pagenum drops from 3 to 1, so the next load-more asks
		// for page 2.
		pagenum = 1;
		new GetMyCardsThread(pagenum, MY_CARDS_ON_REFRESH).start();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// With pagenum 1 and end 1, this requests page 2; any other end value ends the gesture at
		// once and shows the no-more toast.
		if (end == 1) {
			pagenum += 1;
			new GetMyCardsThread(pagenum, MY_CARDS_ON_LOAD).start();
		} else {
			refresh_view.loadmoreFinish(1);
			ToastUtil.showToast(getResources().getString(R.string.load_no),
					context);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The card comes from the adapter, so the position matches what the list shows.
		Card card = (Card) listAdpter.getItem(position);
		Intent intent = new Intent();
		intent.setClass(context, CardDetailsActivity.class);
		intent.putExtra("card", card);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int code;
			// Every case reads the reply string from msg.obj.
			String result = (String) msg.obj;
			switch (msg.what) {
			case GET_MY_CARDS:
				// The dialog is closed before parsing so that it cannot stay open on an error.
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				try {
					JSONObject jsonResult = new JSONObject(result);
					code = jsonResult.getInt("code");
					// A non-zero code leaves the list as it was.
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						JSONObject jsonObj = new JSONObject(objStr);
						String cpsStr = jsonObj.getString("cps");
						cps = new Gson().fromJson(cpsStr,
								new TypeToken<List<Card>>() {
								}.getType());
						// Kept for onLoadMore's next check.
						end = jsonObj.getInt("end");
						initListView();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case MY_CARDS_ON_REFRESH:
				try {
					JSONObject jsonResult = new JSONObject(result);
					code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						JSONObject jsonObj = new JSONObject(objStr);
						String cpsStr = jsonObj.getString("cps");
						cps = new Gson().fromJson(cpsStr,
								new TypeToken<List<Card>>() {
								}.getType());
						System.out.println(cps.size());
						end = jsonObj.getInt("end");
						// A first load that failed built no adapter, so the refresh builds it.
						if (listAdpter == null) {
							initListView();
						} else {
							listAdpter.setOnRefreshCps(cps);
							listAdpter.notifyDataSetChanged();
						}
						// 0 is passed on success and 1 on a non-zero code or parse error.
						refresh_view.refreshFinish(0);
					} else {
						refresh_view.refreshFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.refreshFinish(1);
				}
				break;
			case MY_CARDS_ON_LOAD:
				try {
					JSONObject jsonResult = new JSONObject(result);
					code = jsonResult.getInt("code");
					if (code == 0) {
						String objStr = jsonResult.getString("object");
						JSONObject jsonObj = new JSONObject(objStr);
						String cpsStr = jsonObj.getString("cps");
						cps = new Gson().fromJson(cpsStr,
								new TypeToken<List<Card>>() {
								}.getType());
						// The end flag is updated from each page, so the last page stops further
						// load-more requests.
						end = jsonObj.getInt("end");
						listAdpter.setOnLoadCps(cps);
						listAdpter.notifyDataSetChanged();
						refresh_view.loadmoreFinish(0);
					} else {
						refresh_view.loadmoreFinish(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh_view.loadmoreFinish(1);
				}
				break;
			default:
				break;
			}
		}

	}

	@Override
	public void onClick(View v) {
		// rlBack is the only view registered with this listener.
		switch (v.getId()) {
		case R.id.rlBack:
			onBackPressed();
			break;

		default:
			break;
		}

	}
}
