/*
 * Shows an event's details fetched from the server and lets a logged-in user grab a ticket,
 * favourite or unfavourite the event, open its location on a map, or dial its contact phone. Each
 * resume re-reads the user, shows a loading dialog and starts a worker thread. Worker threads call
 * HttpConnector and post the raw response string to MyHandler under a what code, and MyHandler
 * parses the JSON on the main thread and updates the views. A successful details load replaces
 * event and geo, builds the image carousel once, then binds the text and the apply button, whose
 * state follows the event status and a one-second countdown in TimerHandler. A background thread
 * pages the ViewPager through viewHandler every eight seconds while the pager is not being
 * touched.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elrira.xiaoer.entity.Event;
import com.elrira.xiaoer.entity.Geo;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;
import com.elrira.xiaoer.until.NetworkUtil;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class RobTicketDetailsAcitivity extends Activity implements View.OnClickListener {
	/**
	 * The what codes MyHandler switches on; each worker thread tags the response it posts with one
	 * of these.
	 */
	private final static int COLLECT_EVENT = 0;
	private final static int CANCEL_COLLECT_EVENT = 1;
	private final static int GET_EVENT_DETAILS = 2;
	private final static int TIMER = 3;
	private final static int ROB_TICEKT = 4;

	private Context context;
	private MyHandler myHandler;
	private TextView tvEventTitle;
	private TextView tvEventAddress;
	private TextView tvEventDate;
	private TextView tvEventContact;
	private TextView tvEventPhone;
	private TextView tvEventRegnum;
	private TextView tvEventMinnum;
	private TextView tvEventDes;
	private TextView tvEventTotalnum;
	private Button btnEventApply;
	private ViewPager vpEvent;
	private TextView tvCountDown; // 倒计时字样
	private TextView tvTime; // 倒计时
	private BitmapUtil bitmapUtil;
	private RelativeLayout rlEventDetailsTop;
	private ImageButton ibImageButton;
	private ImageButton ibGps;
	private ImageButton ibPhone;
	private RelativeLayout rlBack;

	private ViewGroup group;
	private User user;
	private Event event;
	public Geo geo;
	private TimerHandler timerHandler;
	/**
	 * Copied from the loaded event by initView and read by setApplyStatus; being static it is
	 * shared by every instance of this activity.
	 */
	private static int EVENT_STATUS;
	/**
	 * Seconds left until the ticket window opens and closes, decremented once per second by
	 * TimerHandler.
	 */
	private long startsecond;
	private long endsecond;
	private long seconds;
	/**
	 * Hold the last split done by getTime or getShowTime.
	 */
	private long minutes;
	private long hours;
	/**
	 * Static, so every instance of this activity shares it; the touch listener clears it while a
	 * finger is down or moving on the pager.
	 */
	public static boolean isContinue = true;
	/**
	 * Index of the next carousel page, advanced by whatOption on the carousel thread.
	 */
	private AtomicInteger what = new AtomicInteger(0);
	private ImageView[] imageViews = null;
	private ImageView imageView = null;
	/**
	 * Written on the main thread in onDestroy and read by the carousel loop on another thread;
	 * volatile makes that write visible to the loop.
	 */
	private volatile boolean destroyed = false;
	Dialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_robticket);
		context = this;
		findView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on every resume so a login done while the screen was hidden is picked up
		// before reloading.
		user = AppXiaoer.getUser(context);
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the carousel thread and the countdown.
		destroyed = true;
		if (timerHandler != null) {
			timerHandler.removeCallbacksAndMessages(null);
		}
	}

	private void findView() {
		tvEventTitle = (TextView) findViewById(R.id.tvEventTitle);
		tvEventAddress = (TextView) findViewById(R.id.tvEventAddress);
		tvEventDate = (TextView) findViewById(R.id.tvEventDate);
		tvEventContact = (TextView) findViewById(R.id.tvEventContact);
		tvEventPhone = (TextView) findViewById(R.id.tvEventPhone);
		tvEventRegnum = (TextView) findViewById(R.id.tvEventRegnum);
		tvEventMinnum = (TextView) findViewById(R.id.tvEventMinnum);
		tvEventDes = (TextView) findViewById(R.id.tvEventDes);
		tvEventTotalnum = (TextView) findViewById(R.id.tvEventTotalnum);
		tvTime = (TextView) findViewById(R.id.tvTime);
		tvCountDown = (TextView) findViewById(R.id.tvCountDown);
		rlEventDetailsTop = (RelativeLayout) findViewById(R.id.rlEventDetailsTop);
		// Looked up inside the top bar, so this is the favourite button of that bar.
		ibImageButton = (ImageButton) rlEventDetailsTop.findViewById(R.id.ibImageBtn);
		rlBack = (RelativeLayout) findViewById(R.id.rlBack);
		group = (ViewGroup) findViewById(R.id.viewGroup);
		ibGps = (ImageButton) findViewById(R.id.ibGps);
		ibPhone = (ImageButton) findViewById(R.id.ibPhone);
		btnEventApply = (Button) findViewById(R.id.btnEventApply);
		vpEvent = (ViewPager) findViewById(R.id.vpEvent);

	}

	private void initData() {
		// A new dialog is made on each call, and MyHandler dismisses whichever one this field
		// points to when the response arrives.
		loadingDialog = DialogFactroy.getDialog(context);
		// The intent's event only supplies the id for the request; MyHandler replaces it with the
		// server's copy.
		event = (Event) getIntent().getSerializableExtra("event");
		myHandler = new MyHandler();
		bitmapUtil = BitmapUtil.getInstance(context);
		boolean hasNetWork = NetworkUtil.checkNetworkInfo(context);
		if (hasNetWork) {
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
			new GetEventDetailsThread(event).start();
		} else {
			// Without network no request runs, so initView is never called and the buttons get no
			// click listeners.
			ToastUtil.showToast(getString(R.string.no_network), context);

		}

	}

	/**
	 * Needs event to be the server-parsed copy; only MyHandler calls it, after a successful
	 * details response.
	 */
	private void initView() {
		rlBack.setOnClickListener(this);
		tvEventAddress.setText(event.getAddress());
		tvEventContact.setText(event.getContact());
		tvEventDate.setText(event.getBegintime() + "到" + event.getEndtime());
		tvEventDes.setText(event.getDes());
		tvEventMinnum.setText("最少" + event.getMinnum() + "人");
		tvEventPhone.setText(event.getPhone());
		tvEventRegnum.setText("已报名" + event.getRegnum() + "人");
		tvEventTitle.setText(event.getTitle());
		tvEventTotalnum.setText("最多" + event.getTotalnum() + "人");
		ibImageButton.setVisibility(View.VISIBLE);
		// A faved value other than 0 or 1 leaves the icon as it was.
		if (event.getFaved() == 1) {
			ibImageButton.setImageResource(R.drawable.had_collect);
		} else if (event.getFaved() == 0) {
			ibImageButton.setImageResource(R.drawable.no_collect);
		}
		ibImageButton.setOnClickListener(this);
		EVENT_STATUS = event.getStatus();
		setApplyStatus();
		ibPhone.setOnClickListener(this);
		ibGps.setOnClickListener(this);
		btnEventApply.setOnClickListener(this);

	}

	private void setApplyStatus() {
		// A reload stops the countdown of the previous load before a new one starts.
		if (timerHandler != null) {
			timerHandler.removeCallbacksAndMessages(null);
		}
		// Disabled first so that only status 2 enables it; a status outside 1 to 5 keeps it
		// disabled with its previous label.
		btnEventApply.setEnabled(false);
		if (EVENT_STATUS == 1) {
			btnEventApply.setText("抢票未开始");
		} else if (EVENT_STATUS == 2) {
			btnEventApply.setText("可抢");
			btnEventApply.setEnabled(true);
			setTime();

		} else if (EVENT_STATUS == 3) {
			btnEventApply.setText("已抢 ");
			tvCountDown.setText("抢票码");
			tvTime.setText(event.getRegcode());
		} else if (EVENT_STATUS == 4) {
			btnEventApply.setText("已抢满");
			tvCountDown.setText("报名人数");
			tvTime.setText(event.getRegnum()+"");
		} else if (EVENT_STATUS == 5) {
			btnEventApply.setText("已截止");
			tvCountDown.setText("报名人数");
			tvTime.setText(event.getRegnum()+"");
		}
	}

	/**
	 * @des 判断是否为报名中的或进行中的活动
	 */
	private void setTime() {

		String startsecondStr = event.getStartsecond();
		String endsecondStr = event.getEndsecond();
		// Long.parseLong throws NumberFormatException for a null or non-numeric string.
		startsecond = Long.parseLong(startsecondStr);
		endsecond = Long.parseLong(endsecondStr);
		// When neither time is positive no countdown starts, and the button keeps the enabled
		// state setApplyStatus gave it.
		if (startsecond <= 0 && endsecond <= 0) {

		} else {
			// The start countdown takes priority; TimerHandler moves on to the end countdown once
			// it reaches zero.
			if (startsecond > 0) {
				tvCountDown.setText("抢票倒计时");
				getTime(startsecond);
				timerHandler = new TimerHandler();
				Message message = timerHandler.obtainMessage(1);
				timerHandler.sendMessageDelayed(message, 1000);
				// Stays disabled until the start countdown reaches zero, where TimerHandler
				// enables it.
				btnEventApply.setEnabled(false);
			} else if (endsecond > 0) {
				tvCountDown.setText("结束倒计时");
				getTime(endsecond);
				timerHandler = new TimerHandler();
				Message message = timerHandler.obtainMessage(2);
				timerHandler.sendMessageDelayed(message, 1000);
			}
		}
	}

	private void getTime(long diff) {
		try {
			// Splits seconds into hours, minutes and seconds: 3725 gives hours 1, minutes (3725 -
			// 3600) / 60 = 2, seconds 5.
			hours = (diff) / 3600;
			minutes = (diff - hours * 3600) / 60;
			seconds = diff - hours * 3600 - minutes * 60;
			tvTime.setText(hours + "小时" + minutes + "分" + seconds + "秒");
		}
		catch (Exception e) {
		}
	}

	/**
	 * Same split as getTime, called by TimerHandler on each tick.
	 */
	private void getShowTime(long diff) {

		hours = (diff) / 3600;
		minutes = (diff - hours * 3600) / 60;
		seconds = diff - hours * 3600 - minutes * 60;
		tvTime.setText(hours + "小时" + minutes + "分" + seconds + "秒");

	}

	private void initViewPager() {

		// One 20 by 20 dot per image, added to the indicator group beside the pager.
		imageViews = new ImageView[event.getImgs().size()];
		for (int i = 0; i < event.getImgs().size(); i++) {

			imageView = new ImageView(context);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
			imageView.setPadding(20, 0, 20, 0);

			imageViews[i] = imageView;
			// The first dot starts focused to match page 0, which the pager shows first.
			if (i == 0) {
				imageViews[i].setBackgroundResource(R.drawable.banner_dian_focus);
			} else {
				imageViews[i].setBackgroundResource(R.drawable.banner_dian_blur);
			}

			group.addView(imageViews[i]);

		}

		vpEvent.setAdapter(new VpEventAdapter(event.getImgs()));
		vpEvent.setOnPageChangeListener(new GuidePageChangeListener());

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
				// Returning false lets the ViewPager still receive the touch, so swiping keeps
				// working.
				return false;
			}
		});

		// Rotates the carousel until the activity is destroyed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Posts the current index and then lets whatOption advance it and sleep; while a
				// touch is in progress the page is not advanced.
				while (!destroyed) {
					if (isContinue) {
						// The message's what field carries the page index itself.
						viewHandler.sendEmptyMessage(what.get());
						whatOption();
					}
				}
			}
		}).start();

	}

	private class GetEventDetailsThread extends Thread {
		Event event;

		GetEventDetailsThread(Event event) {
			this.event = event;
		}

		public void run() {
			super.run();
			String result;
			// Read here rather than from the field; with no user an empty user id is sent.
			User user = AppXiaoer.getUser(context);
			if (user == null) {
				result = HttpConnector.getTicketDetails(event.getId() + "", "",
						HttpConnector.GET_EVENT_DETAILS);
			} else {
				result = HttpConnector.getTicketDetails(event.getId() + "", user.getId() + "",
						HttpConnector.GET_EVENT_DETAILS);
			}
			Message msg = myHandler.obtainMessage();
			msg.obj = result;
			msg.what = GET_EVENT_DETAILS;
			myHandler.sendMessage(msg);

		}
	}

	/**
	 * Uses the user field, so it must only start after onClick has checked that user is not null.
	 */
	private class CollectEventThread extends Thread {
		public void run() {
			super.run();
			String result = HttpConnector.collectEvent(event.getId() + "", user.getId(),
					HttpConnector.COLLECT_EVENT);
			Message msg = myHandler.obtainMessage();
			msg.what = COLLECT_EVENT;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	private class CancelCollectEventThread extends Thread {
		public void run() {
			super.run();
			String result = HttpConnector.cancelCollectEvent(event.getId() + "", user.getId(),
					HttpConnector.CANCEL_COLLECT_EVENT);
			Message msg = myHandler.obtainMessage();
			msg.what = CANCEL_COLLECT_EVENT;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every case here treats obj as the response string.
			String result = (String) msg.obj;
			switch (msg.what) {

			case GET_EVENT_DETAILS:
				// Dismissed before parsing, so a parse error or a nonzero code still closes the
				// dialog.
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					// A nonzero code leaves the screen unchanged and shows no message.
					if (code == 0) {
						String jsonObj = jsonResult.getString("object");
						// Parsed twice: Gson maps the whole object onto Event, and the JSONObject
						// copy is used to pull out geo on its own.
						JSONObject objObj = new JSONObject(jsonObj);
						event = new Gson().fromJson(jsonObj, Event.class);
						String geoStr = objObj.getString("geo");
						geo = new Gson().fromJson(geoStr, Geo.class);
						// onResume reloads the details: the dots and the carousel thread are made once.
						if (imageViews == null) {
							initViewPager();
						}
						initView();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case COLLECT_EVENT:
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						// The local flag and icon change only on success; the server's result text
						// is shown either way.
						event.setFaved(1);
						ibImageButton.setImageResource(R.drawable.had_collect);
					}
					ToastUtil.showToast(jsonResult.getString("result"), context);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case CANCEL_COLLECT_EVENT:

				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if (code == 0) {
						event.setFaved(0);
						ibImageButton.setImageResource(R.drawable.no_collect);
					}
					ToastUtil.showToast(jsonResult.getString("result"), context);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case ROB_TICEKT:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				try {
					JSONObject jsonResult = new JSONObject(result);
					int code = jsonResult.getInt("code");
					if(code == 0){
						// A successful grab closes this screen; the toast still shows the server's
						// message.
						finish();
					}
					ToastUtil.showToast(jsonResult.getString("result"), context);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from a started activity closes this screen, whatever the request and result
		// codes.
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibGps:
			Intent intentMap = new Intent();
			intentMap.setClass(context, MapActivity.class);
			// geo stays null until a details response has been parsed.
			intentMap.putExtra("geo", geo);
			startActivity(intentMap);
			break;

		case R.id.ibPhone:

			// Taken from the view, so nothing is dialled while the text is empty.
			String phoneNum = tvEventPhone.getText().toString();
			if (phoneNum.length() != 0) {
				// ACTION_CALL dials at once rather than opening the dialer, which Android allows
				// only with the CALL_PHONE permission.
				Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phoneNum));
				startActivity(phoneIntent);
			}
			break;
		case R.id.btnEventApply:
			if (user == null) {
				if (loginDialog == null) {
					loginDialog = DialogFactroy.getLoginDialog(this, "请先登录,是否立即登录");
				}
				if (!loginDialog.isShowing())
					loginDialog.show();
				return;
			}
			// Read again so the profile status is current; only status "0" goes on to apply, and
			// any other value shows the complete-profile dialog.
			user = AppXiaoer.getUser(context);
			if(user.getProfileStatus().equals("0")){
					if (loadingDialog == null) {
						loadingDialog = DialogFactroy.getDialog(context);	
					}
					if (!loadingDialog.isShowing()) {
						loadingDialog.show();
			}
					new RobTicketThread().start();
			}else{
				if(completeDialog == null){
					// Made once and reused, carrying this event's id.
					completeDialog = DialogFactroy.getCompleteDataDialog(this, event.getId(), "您的资料不完整，请先完善资料");
				}
				if(!completeDialog.isShowing()){
					completeDialog.show();
				}
			}
			break;
		case R.id.rlBack:
			onBackPressed();
			break;
		case R.id.ibImageBtn:
			if (user == null) {
				if(loginDialog == null){
					loginDialog = DialogFactroy.getLoginDialog(this, "请先登录,是否立即登录");
				}
					
			    if(!loginDialog.isShowing()){
			    	loginDialog.show();
			    }
			return;
			}

			// The current faved flag decides the request; a value other than 0 or 1 sends nothing.
			if (event.getFaved() == 1) {
				new CancelCollectEventThread().start();
			} else if(event.getFaved() == 0){
				new CollectEventThread().start();
			}

		}
	}

	private AlertDialog loginDialog;
	private AlertDialog completeDialog;
	Dialog chooseDialog;

	private class RobTicketThread extends Thread {
		@Override
		public void run() {
			super.run();
			String result = HttpConnector.eventApply(user.getId() + "", event.getId() + "",
					HttpConnector.EVENT_APPLY);
			Message msg = myHandler.obtainMessage();
			msg.what = ROB_TICEKT  ;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * Message 1 counts down startsecond and message 2 counts down endsecond, each re-posting
	 * itself one second later; with startsecond 2 the ticks show 1, then 0, and then switch to the
	 * end countdown.
	 */
	private class TimerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 1:
				startsecond--;
				getShowTime(startsecond);
				if (startsecond > 0) {
					// Goes through the timerHandler field, the same object setApplyStatus clears
					// on reload.
					Message message = timerHandler.obtainMessage(1);
					timerHandler.sendMessageDelayed(message, 1000);
				} else {
					tvCountDown.setText("结束倒计时");
					getTime(endsecond);
					// A fresh handler is stored in the field so later ticks and setApplyStatus's
					// cleanup act on the end countdown.
					timerHandler = new TimerHandler();
					Message message = timerHandler.obtainMessage(2);
					timerHandler.sendMessageDelayed(message, 1000);
					btnEventApply.setEnabled(true);
				}
				break;

			case 2:
				endsecond--;
				getShowTime(endsecond);
				if (endsecond > 0) {
					Message message = timerHandler.obtainMessage(2);
					timerHandler.sendMessageDelayed(message, 1000);
				}
				break;
			}
		}
	}

	/**
	 * Caches each inflated page view in viewItems and its ViewHolder in the view's tag, and loads
	 * the page's image on every instantiateItem.
	 */
	private final class VpEventAdapter extends PagerAdapter {

		ViewHolder holder;
		private List imgs = null;
		private List<View> viewItems;
		ImageHandler imgHandler;
		Map<String, Bitmap> maps;

		public VpEventAdapter(List imgs) {
			this.imgs = imgs;
			viewItems = new ArrayList<View>();
			imgHandler = new ImageHandler();
			maps = new HashMap<String, Bitmap>();
		}

		public void destroyItem(ViewGroup container, int position, Object object) {

			container.removeView((View) object);
		}

		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {

			return imgs.size();

		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {

			View view;
			String url;
			holder = new ViewHolder();
			// A position past the end of the cache inflates a new page and appends it; other
			// positions reuse the cached view.
			if (position > viewItems.size() - 1) {
				view = View.inflate(context, R.layout.event_img_item, null);
				holder.ivEvent = (ImageView) view.findViewById(R.id.ivEvent);
				viewItems.add(view);
				view.setTag(holder);
			} else {
				view = viewItems.get(position);
				holder = (ViewHolder) view.getTag();
			}
			url = (String) imgs.get(position);
			// The stored image path is appended to the HttpConnector.GET_HEADER_IMG prefix.
			bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG + url, holder.ivEvent);
			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view == object;
		}

		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		public Parcelable saveState() {

			return null;
		}

		public void startUpdate(View container) {

		}

		/**
		 * Stores a bitmap in maps under its what index and shows it in the holder of the most
		 * recently instantiated page.
		 */
		private class ImageHandler extends Handler {

			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				int i = msg.what;
				Bitmap bitmap = (Bitmap) msg.obj;
				maps.put(i + "", bitmap);
				holder.ivEvent.setImageBitmap(bitmap);
			}
		}

		private class ViewHolder {
			ImageView ivEvent;
		}
	}

	/**
	 * Created with the activity, so its messages run on the main thread and setCurrentItem is
	 * called there even when posted from the carousel thread.
	 */
	private final Handler viewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			vpEvent.setCurrentItem(msg.what);
			super.handleMessage(msg);
		}
	};

	// 轮换机制,到最后一张后回到第一张
	private void whatOption() {
		// Wraps past the last page: with three images the index goes 0, 1, 2, 0.
		what.incrementAndGet();
		if (what.get() > imageViews.length - 1) {
			what.set(0);
		}
		try {
			// Runs on the carousel thread and sets the eight-second interval between page changes.
			Thread.sleep(8000);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * 指引页面改监听器
	 */
	private final class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Marks the selected page's dot as focused and every other dot as blurred.
			for (int i = 0; i < imageViews.length; i++) {
				imageViews[position].setBackgroundResource(R.drawable.banner_dian_focus);
				if (position != i) {
					imageViews[i].setBackgroundResource(R.drawable.banner_dian_blur);
				}
			}
		}
	}
}
