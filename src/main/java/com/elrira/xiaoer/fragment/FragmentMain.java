/*
 * Shows the app's home screen: a rolling banner pager, a header with the first baby's name, age in
 * months and photo, and a grid of tiles that open other screens. Creating the view fetches banners
 * once on a background thread, and each resume fetches home data on another. Both threads post the
 * raw reply string to MyHandler on the main thread, which parses it with org.json and Gson and
 * then fills the header or builds the pager. A rolling thread moves the pager every five seconds
 * through viewHandler; touches pause it through the static isContinue flag. Some tiles need a
 * logged-in user and otherwise show one shared login dialog.
 */
package com.elrira.xiaoer.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.AppXiaoer;
import com.elrira.xiaoer.EventActivity;
import com.elrira.xiaoer.ExpertActivity;
import com.elrira.xiaoer.HistoryEvaluationActivity;
import com.elrira.xiaoer.InformationActivity;
import com.elrira.xiaoer.InformationContentActivity;
import com.elrira.xiaoer.MainActivity;
import com.elrira.xiaoer.MessageActivity;
import com.elrira.xiaoer.MyCardActivity;
import com.elrira.xiaoer.NoticeActivity;
import com.elrira.xiaoer.R;
import com.elrira.xiaoer.RobTicketActivity;
import com.elrira.xiaoer.ShopActivity;
import com.elrira.xiaoer.SixTrainActivity;
import com.elrira.xiaoer.entity.Baby;
import com.elrira.xiaoer.entity.Banner;
import com.elrira.xiaoer.entity.MainData;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.BitmapUtil;
import com.elrira.xiaoer.until.NetworkUtil;
import com.elrira.xiaoer.until.RoundCorner;
import com.elrira.xiaoer.until.StringUtil;
import com.elrira.xiaoer.until.ToastUtil;
import com.elrira.xiaoer.view.DialogFactroy;
import com.elrira.xiaoer.view.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMain extends Fragment implements View.OnClickListener,
		PullToRefreshLayout.OnRefreshListener {

	private View mainView;
	private Context context;
	private RelativeLayout rlRecipe;// 育儿宝典
	private RelativeLayout rlRear;// 科学喂养
	private RelativeLayout rlEvaluation;// 宝宝评测
	private RelativeLayout rlExpert;// 小儿专家
	private RelativeLayout rlEvent;// 活动
	private RelativeLayout rlShop;// 跳转商城
	private RelativeLayout rlMatherTask;// 六个任务
	private RelativeLayout rlMail;// 我的信箱
	private RelativeLayout rlShakedown;// 摇一摇
	private RelativeLayout rlHistoryEvaluation;// 宝宝历史评测
	private RelativeLayout rlCard;// 宝宝训练计划
	private RelativeLayout rlAttention;// 关注
	private RelativeLayout rlCustom;// 分龄训练
	private TextView tvMonth;// 宝宝月龄
	private TextView tvBabyName;// 宝宝名字
	private ImageView ivBabyHeader;// 宝宝头像
	private TextView tvMailNum;// 信箱短息条数
	private ViewGroup group;// 广告中的点
	private User user;// 登陆用户
	private BitmapUtil bitmapUtil;
	/**
	 * Last parsed home data; it stays null until a reply with code 0 arrives, and the shop tile
	 * reads it.
	 */
	private MainData mainData;
	private Button btnBack;// 返回按钮
	private TextView tvTitle;
	private MyHandler myHandler;
	private RelativeLayout rlMainTop;
	/**
	 * Built on the first tap of a tile that needs login, then reused by all four such tiles.
	 */
	private AlertDialog loginDialog;
	private ImageView ivXiaoer;
	private RelativeLayout rlAd;
	private View loadFailView;
	private List<Banner> banners;// 广告数据
	private static final int GET_ADD = 1;// 获取广告
	private ViewPager adPager;// 广告轮播条
	private static final int GET_MAIN_DATA = 0;// 获取首页数据
	/**
	 * Page index the rolling thread posts next; whatOption advances it and wraps it to 0 past the
	 * last dot.
	 */
	private AtomicInteger what = new AtomicInteger(0);
	/**
	 * The rolling thread of the banners shown now; interrupted when they load again or the view goes.
	 */
	private Thread rollThread;
	public static boolean stopRoll = true;
	/**
	 * Set by the pager's touch listener: false while pressed or dragged, true on release. Being
	 * static, one value is shared by every instance of this fragment.
	 */
	public static boolean isContinue = true;
	/**
	 * One indicator dot per banner, in page order; its length is the bound the rolling index wraps
	 * at.
	 */
	private ImageView[] imageViews = null;
	private ImageView imageView = null;
	/**
	 * Built with no Looper argument, so it runs on the thread that created the fragment; msg.what
	 * carries a page index, not a message type.
	 */
	private final Handler viewHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			adPager.setCurrentItem(msg.what);
			super.handleMessage(msg);

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_main, null);

		// The host activity serves as the Context for toasts, inflation and intents throughout.
		context = getActivity();
		// Must exist before either worker thread starts, since both post their replies through it.
		myHandler = new MyHandler();

		findView();
		initView();
		// Banners load once per view creation or on a retry tap, while home data reloads on every
		// resume.
		new GetAddThread().start();
		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onCreateView, so the views bound by findView are present.
		initData();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Interrupting ends the rolling loop, including when it is asleep in whatOption.
		if (rollThread != null) {
			rollThread.interrupt();
		}
	}

	/**
	 * 处理获取到的首页数据和广告数据
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.what tells which worker posted; msg.obj is that worker's raw reply string.
			switch (msg.what) {
			case GET_MAIN_DATA://获取首页接口
				String result = (String) msg.obj;
				try {
					JSONObject jsonObj = new JSONObject(result);
					int code = jsonObj.getInt("code");
					// Code 0 means success; any other code toasts the reply's "result" text. A
					// missing key throws JSONException, which is only printed.
					if (code == 0) {
						String objStr = jsonObj.getString("object");
						mainData = new Gson().fromJson(objStr, MainData.class);
						// Runs only after mainData is set, since init reads mainData.
						init();
					} else {
						String resultMsg = jsonObj.getString("result");
						ToastUtil.showToast(resultMsg, context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Only a JSON parse failure shows the retry view; a failed request also lands here,
			// as its reply is "" and new JSONObject("") throws.
			case GET_ADD://获取广告
				// A reply that comes after the view has gone starts no rolling thread for it.
				if (getView() == null) {
					break;
				}
				String objStr = (String) msg.obj;
				try {
					JSONObject obj = new JSONObject(objStr);
					String addResult = obj.getString("object");
					// The "object" field holds the JSON array of banners, turned into a List
					// through the TypeToken.
					banners = new Gson().fromJson(addResult,
							new TypeToken<List<Banner>>() {
							}.getType());
					initViewPager();
				} catch (JSONException e) {
					e.printStackTrace();
					getAddDataFail();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 根据id找控件
	 */
	private void findView() {
		adPager = (ViewPager) mainView.findViewById(R.id.adv_pager);
		rlRecipe = (RelativeLayout) mainView.findViewById(R.id.rlRecipe);
		rlRear = (RelativeLayout) mainView.findViewById(R.id.rlRear);
		rlEvaluation = (RelativeLayout) mainView.findViewById(R.id.rlEvaluation);
		rlExpert = (RelativeLayout) mainView.findViewById(R.id.rlExpert);
		rlEvent = (RelativeLayout) mainView.findViewById(R.id.rlEvent);
		rlShop = (RelativeLayout) mainView.findViewById(R.id.rlShop);
		rlMatherTask = (RelativeLayout) mainView.findViewById(R.id.rlMatherTask);
		rlMail = (RelativeLayout) mainView.findViewById(R.id.rlMail);
		rlHistoryEvaluation = (RelativeLayout) mainView
				.findViewById(R.id.rlHistoryEvaluation);
		rlShakedown = (RelativeLayout) mainView.findViewById(R.id.rlShakedown);
		rlCard = (RelativeLayout) mainView.findViewById(R.id.rlCard);
		rlAttention = (RelativeLayout) mainView.findViewById(R.id.rlAttention);
		rlCustom = (RelativeLayout) mainView.findViewById(R.id.rlCustom);
		tvMonth = (TextView) mainView.findViewById(R.id.tvMonth);
		tvBabyName = (TextView) mainView.findViewById(R.id.tvBabyName);
		tvMailNum = (TextView) mainView.findViewById(R.id.tvMailNum);
		group = (ViewGroup) mainView.findViewById(R.id.viewGroup);
		rlMainTop = (RelativeLayout) mainView.findViewById(R.id.rlMainTop);
		// The back button and the title are looked up inside the top bar; the title is the view
		// with id tvGetPwd.
		btnBack = (Button) rlMainTop.findViewById(R.id.btnBack);
		tvTitle = (TextView) rlMainTop.findViewById(R.id.tvGetPwd);
		ivBabyHeader = (ImageView) mainView.findViewById(R.id.ivBabyHeader);
		ivXiaoer = (ImageView) mainView.findViewById(R.id.ivXiaoer);
		rlAd = (RelativeLayout) mainView.findViewById(R.id.rlAd);
	}

	private void initView() {
		// All thirteen tiles send their taps to this fragment's onClick, which switches on view
		// id.
		rlRecipe.setOnClickListener(this);
		rlRear.setOnClickListener(this);
		rlEvaluation.setOnClickListener(this);
		rlExpert.setOnClickListener(this);
		rlEvent.setOnClickListener(this);
		rlShop.setOnClickListener(this);
		rlMatherTask.setOnClickListener(this);
		rlMail.setOnClickListener(this);
		rlShakedown.setOnClickListener(this);
		rlHistoryEvaluation.setOnClickListener(this);
		rlCard.setOnClickListener(this);
		rlAttention.setOnClickListener(this);
		rlCustom.setOnClickListener(this);
	}

	/**
	 * 初始化获取首页所需的控件
	 */
	private void initData() {
		// Read again on each resume, so the login checks in onClick follow logins or logouts made
		// elsewhere; null means no one is logged in.
		user = AppXiaoer.getUser(context);
		bitmapUtil = BitmapUtil.getInstance(context);
		btnBack.setVisibility(View.INVISIBLE);
		ivXiaoer.setVisibility(View.VISIBLE);
		tvTitle.setText(getString(R.string.app_name));
		// Without a network only a toast is shown and no request is made.
		boolean hasNetwork = NetworkUtil.checkNetworkInfo(context);
		if (hasNetwork) {
			if (user != null) {
				new GetMainDataThread(user.getId()).start();
			}else {
				// A guest still requests home data, with a null id.
				new GetMainDataThread(null).start();
			}
		} else {
			ToastUtil.showToast(getString(R.string.no_network), context);
		}
	}

	/**
	 * 为控件赋值
	 */
	private void init() {
		// The user is read again when the reply arrives; with no user, login prompts replace the
		// mail count and name.
		user = AppXiaoer.getUser(context);
		if (user == null) {
			tvBabyName.setText("请登录");
			tvMailNum.setText("请登录");
			ivBabyHeader.setImageResource(R.drawable.baby_head_default);
		} else {
			// Shows the message count with a localized suffix appended.
			tvMailNum.setText(mainData.getMsgnum()
					+ context.getString(R.string.main_msg_num));
			List<Baby> babys = mainData.getBabys();
			// Only the first baby is shown; an empty list leaves the header as it was.
			if (babys.size() != 0) {
				Baby baby = babys.get(0);
				if (baby.getIcon() != null) {
					// The photo goes through ImageHandler, which rounds its corners before
					// display; a null icon keeps the old image.
					bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG + baby.getIcon(), new ImageHandler(ivBabyHeader), 0);
				}
				// A name longer than 9 characters is passed through StringUtil.subString with
				// limit 9; both branches show the age as the month plus "个月", e.g. 6 gives "6个月".
				if (!TextUtils.isEmpty(baby.getName())&&baby.getName().length()>9) {
					String str = StringUtil.subString(baby.getName(), 9);
					tvBabyName.setText(str);
					tvMonth.setVisibility(View.VISIBLE);
					tvMonth.setText(baby.getMonth()+"个月");
				} else {
					tvBabyName.setText(baby.getName());
					tvMonth.setVisibility(View.VISIBLE);
					tvMonth.setText(baby.getMonth()+"个月");
				}
			}
		}
	}

	/**
	 * 获取广告失败
	 */
	private void getAddDataFail() {
		// Hides the pager and dots and shows the retry view, whose taps reach onClick.
		adPager.setVisibility(View.GONE);
		group.setVisibility(View.GONE);
		// The retry view is inflated and added to rlAd only once; later failures just make it
		// visible again.
		if (loadFailView == null) {
			loadFailView = View.inflate(context, R.layout.load_fail_item, null);
			loadFailView.setOnClickListener(this);
			rlAd.addView(loadFailView);
		}else {
			loadFailView.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * 给广告赋值
	 */
	private void initViewPager() {
		// A success needs to restore the pager and dots only if a failure view was shown before.
		if (loadFailView!=null) {
			loadFailView.setVisibility(View.GONE);
			adPager.setVisibility(View.VISIBLE);
			group.setVisibility(View.VISIBLE);
		}
		imageViews = new ImageView[banners.size()];
		for (int i = 0; i < banners.size(); i++) {
			imageView = new ImageView(context);
			// Each dot is 20 by 20 with 20 px padding on each side; only the first starts in the
			// focused style.
			imageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
			imageView.setPadding(20, 0, 20, 0);
			imageViews[i] = imageView;
			if (i == 0) {
				imageViews[i].setBackgroundResource(R.drawable.banner_dian_focus);
			} else {
				imageViews[i].setBackgroundResource(R.drawable.banner_dian_blur);
			}
			group.addView(imageViews[i]);
		}
		adPager.setAdapter(new AdvAdapter(banners));
		adPager.setOnPageChangeListener(new GuidePageChangeListener());
		// Returning false lets the pager still handle the swipe; the listener only toggles
		// isContinue.
		adPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isContinue = false;
					break;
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
				return false;
			}
		});
		// 开启轮询
		if (rollThread != null) {
			rollThread.interrupt();
		}
		rollThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop runs until the thread is interrupted; it only pauses through the
				// five-second sleep in whatOption while isContinue is true, and each pass posts the
				// current page index to viewHandler.
				while (!Thread.currentThread().isInterrupted()) {
					if (isContinue) {
						// Posts the current index first and advances it after, so the first pass
						// shows page 0. With 3 banners the pages go 0, 1, 2, 0, and so on, five
						// seconds apart.
						viewHandler.sendEmptyMessage(what.get());
						whatOption();
					}
				}
			}
		});
		rollThread.start();
	}

	/**
	 * 动态设置广告显示的第几张图片
	 */
	private void whatOption() {
		what.incrementAndGet();
		// Wraps after the last dot: with 3 dots, index 2 plus one gives 3, which exceeds 2 and is
		// reset to 0.
		if (what.get() > imageViews.length - 1) {
			what.set(0);
		}
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			// Kept, so the rolling loop sees it and ends.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * ViewPager的PagerAdapter
	 */
	private final class AdvAdapter extends PagerAdapter {
		/**
		 * The adapter's own list of banners, separate from the fragment field of the same name.
		 */
		private List<Banner> banners = null;
		/**
		 * Caches one page view per position. A new view is appended whenever a position lies past
		 * the end, so list index equals position when positions are first asked in rising order.
		 */
		private List<View> viewItems;

		public AdvAdapter(List<Banner> banners) {
			this.banners = banners;
			this.viewItems = new ArrayList<View>();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view leaves the container but stays in viewItems to be reused.
			container.removeView((View) object);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			// Pages match banners one to one, the same count as imageViews, so the rolling index
			// is always a valid page.
			return banners.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view;
			ViewHolder holder = new ViewHolder();
			if (position > viewItems.size() - 1) {
				view = View.inflate(context, R.layout.banner_item, null);
				view.setOnClickListener(new PageOnClickListenser());
				holder.ivBanner = (ImageView) view.findViewById(R.id.ivBanner);
				viewItems.add(view);
				view.setTag(holder);
			} else {
				view = viewItems.get(position);
				holder = (ViewHolder) view.getTag();
			}
			Banner banner = banners.get(position);
			// The holder's banner is updated each time the page is shown, so a tap reads the
			// banner now on it.
			holder.banner = banner;
			bitmapUtil.loadBitmap(HttpConnector.GET_HEADER_IMG + banner.getUrl(), holder.ivBanner);
			// A view that already has a parent would make addView throw, so an attached view is
			// not added again.
			if (view.getParent() == null) {
				container.addView(view);
			}
			return view;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page's key object is its view itself, as instantiateItem returns it.
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		private class ViewHolder {
			ImageView ivBanner;
			Banner banner;
		}

		/*
		 * 广告的页面点击监听
		 */
		private class PageOnClickListenser implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				final int cat1 = 1;
				final int cat2 = 2;
				final int cat3 = 3;
				final int cat4 = 4;
				final int cat5 = 5;
				ViewHolder holder = (ViewHolder) v.getTag();
				Banner banner = holder.banner;
				int cat = banner.getCat();
				// The banner id must have the form "key=number"; the text after the first '=' is
				// parsed, so "id=42" gives 42. With no '=', or a non-numeric part, this throws.
				String[] strs = banner.getId().split("=");
				int id = Integer.parseInt(strs[1]);
				Intent intent = new Intent();
				intent.putExtra("id", id);
				// Categories 1 to 4 open InformationContentActivity, 5 opens NoticeActivity, and
				// any other value starts nothing.
				if (cat == cat1 || cat == cat2||cat==cat3||cat==cat4) {
					intent.setClass(context,InformationContentActivity.class);
					startActivity(intent);
				}else if (cat == cat5) {
					intent.setClass(context, NoticeActivity.class);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.rlEvent:
			intent.setClass(context, EventActivity.class);
			startActivity(intent);
			break;
		case R.id.rlExpert:
			intent.setClass(context, ExpertActivity.class);
			startActivity(intent);
			break;
		case R.id.rlRear:
			intent.setClass(context, InformationActivity.class);
			// The "information" extra picks the section: 2 here, 1 for rlRecipe, 5 for
			// rlAttention, 6 for rlCustom.
			intent.putExtra("information", 2);
			startActivity(intent);
			break;
		case R.id.rlRecipe:
			intent.setClass(context, InformationActivity.class);
			intent.putExtra("information", 1);
			startActivity(intent);
			break;
		case R.id.rlEvaluation:
			// Starts no activity; it switches MainActivity to its evaluation view.
			// setEvaluationShow runs while evaluationState is 0, which is then set to 1.
			MainActivity.evaluationState = 0;
			MainActivity.rbEvaluation.setChecked(true);
			MainActivity.setEvaluationShow();
			MainActivity.evaluationState = 1;
			break;
		case R.id.rlShop:
			intent.setClass(context, ShopActivity.class);
			// The mall URL comes from mainData, which is set only after a successful home data
			// response; until then the tile opens nothing.
			if (mainData == null) {
				break;
			}
			intent.putExtra("url", mainData.getMallurl());
			startActivity(intent);
			break;
		case R.id.rlShakedown:
			intent.setClass(context, RobTicketActivity.class);
			startActivity(intent);
			break;
		case R.id.rlCard:
			// user comes from the last initData or init; the four gated tiles share this check and
			// the lazily built dialog.
			if (user == null) {
				if (loginDialog == null) {
					loginDialog = DialogFactroy.getLoginDialog(getActivity(),
							"注册或登录后可查看宝宝训练计划，我的信箱，宝宝历史评测成绩");
				}
				loginDialog.show();
			} else {
				intent.setClass(context, MyCardActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rlMatherTask:
			if (user == null) {
				if (loginDialog == null) {
					loginDialog = DialogFactroy.getLoginDialog(getActivity(),
							"注册或登录后可查看宝宝训练计划，我的信箱，宝宝历史评测成绩");
				}
				loginDialog.show();
			} else {
				intent.setClass(context, SixTrainActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rlMail:
			if (user == null) {
				if (loginDialog == null) {
					loginDialog = DialogFactroy.getLoginDialog(getActivity(),
							"注册或登录后可查看宝宝训练计划，我的信箱，宝宝历史评测成绩");

				}
				loginDialog.show();
			} else {
				intent.setClass(context, MessageActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rlHistoryEvaluation:
			if (user == null) {
				if (loginDialog == null) {
					loginDialog = DialogFactroy.getLoginDialog(getActivity(),
							"注册或登录后可查看宝宝训练计划，我的信箱，宝宝历史评测成绩");
				}
				loginDialog.show();
			} else {
				intent.setClass(context, HistoryEvaluationActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rlAttention:
			intent.setClass(context, InformationActivity.class);
			intent.putExtra("information", 5);
			startActivity(intent);
			break;
		case R.id.rlCustom:
			intent.setClass(context, InformationActivity.class);
			intent.putExtra("information", 6);
			startActivity(intent);
			break;
		case R.id.llLoadFail:
			// A tap on the retry view fetches the banners again.
			new GetAddThread().start();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		
	}

	private final class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			for (int i = 0; i < imageViews.length; i++) {
				// arg0 is the selected page, used as an index into imageViews; after the loop only
				// that dot is focused and all others are blurred.
				imageViews[arg0].setBackgroundResource(R.drawable.banner_dian_focus);
				if (arg0 != i) {
					imageViews[i].setBackgroundResource(R.drawable.banner_dian_blur);
				}
			}

		}

	}

	/**
	 * 获取广告
	 *
	 */
	private class GetAddThread extends Thread {
		@Override
		public void run() {
			super.run();
			String url = HttpConnector.GET_BANNER;
			// Runs the network call off the main thread and hands the reply to myHandler as
			// GET_ADD.
			String result = HttpConnector.getBanners(url);
			Message msg = myHandler.obtainMessage();
			msg.what = GET_ADD;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 获取首页数据
	 *
	 */
	private class GetMainDataThread extends Thread {
		String id;
		public GetMainDataThread(String id) {
			this.id = id;
		}
		@Override
		public void run() {
			super.run();
			String url = HttpConnector.GET_MAIN_DATA;
			// id is null for a guest; the reply goes to myHandler as GET_MAIN_DATA.
			String result = HttpConnector.getMainData(id, url);
			Message msg = myHandler.obtainMessage();
			msg.what = GET_MAIN_DATA;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 图片显示
	 *
	 */
	private class ImageHandler extends Handler {
		ImageView imageView;
		public ImageHandler(ImageView imageView) {
			this.imageView = imageView;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.obj must be a Bitmap; its corners are rounded with radius 20 before it is set on
			// the target view.
			Bitmap bitmap = RoundCorner.toRoundCorner((Bitmap) msg.obj, 20);
			imageView.setImageBitmap(bitmap);
		}
	}
	
}
