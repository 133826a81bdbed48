/*
 * Shows eight paged fragments under a row of eight tab headers, with a screen title chosen by an
 * integer type passed in the launching intent. onCreate binds the views, then initData sets the
 * title and starts a background thread that fetches tab titles for the user's first baby. The
 * thread hands the raw response to MyHandler on the main thread, which parses it with Gson and
 * fills the headers through initTitles. Tapping a header moves the pager to the matching page, and
 * each page change recolors the headers and scrolls the header strip. The type is kept in a public
 * static field that InformationContentActivity also reads.
 */
package com.elrira.xiaoer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrira.xiaoer.adpter.InformationAdpter;
import com.elrira.xiaoer.entity.Baby;
import com.elrira.xiaoer.entity.MsgTitle;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.fragment.FragmentStageEight;
import com.elrira.xiaoer.fragment.FragmentStageFive;
import com.elrira.xiaoer.fragment.FragmentStageFour;
import com.elrira.xiaoer.fragment.FragmentStageOne;
import com.elrira.xiaoer.fragment.FragmentStageSeven;
import com.elrira.xiaoer.fragment.FragmentStageSix;
import com.elrira.xiaoer.fragment.FragmentStageThree;
import com.elrira.xiaoer.fragment.FragmentStageTwo;
import com.elrira.xiaoer.net.HttpConnector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationActivity extends FragmentActivity implements View.OnClickListener{

	private ImageView iv1;
	private ImageView iv2;
	private ImageView iv3;
	private ImageView iv4;
	private ImageView iv5;
	private ImageView iv6;
	private ImageView iv7;
	private ImageView iv8;

	private RelativeLayout rl1;
	private RelativeLayout rl2;
	private RelativeLayout rl3;
	private RelativeLayout rl4;
	private RelativeLayout rl5;
	private RelativeLayout rl6;
	private RelativeLayout rl7;
	private RelativeLayout rl8;

	private RelativeLayout rlInformationTop;
	private LinearLayout llMonth;

	/**
	 * Set from the "information" intent extra in onCreate, or -1 when the extra is absent; static
	 * so that InformationContentActivity can read the type this screen was opened with.
	 */
	public static int INFORMATION_TYPE;
	 
	/**
	 * Holds the header containers rl1..rl8 in order, so an entry's index is the pager page that
	 * the header selects.
	 */
	private List<View> views; 
	private RelativeLayout rlBack;
	private TextView tvTitle;
	private HorizontalScrollView hsvMonth;
	private ViewPager vpInformation;
	private ViewPager vpMonth;

	private InformationAdpter pagerAdpter;

	/**
	 * Written only by the page-change listener.
	 */
	private int currentIndex = 0;

	private Context context;
	private MyHandler myHandler;
	/**
	 * Null until MyHandler parses a server response.
	 */
	private List<MsgTitle> titles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);
		INFORMATION_TYPE = getIntent().getIntExtra("information", -1);
		context = this;
		// The handler must exist before initData starts the fetch thread, which posts to it.
		myHandler = new MyHandler();
		views = new ArrayList<View>();
		// findView must run first, because initData and initView both dereference the views it
		// binds.
		findView();
		initData();
		initView();
	}


	private void findView() {
		rl1 = (RelativeLayout) findViewById(R.id.rl1);
		rl2 = (RelativeLayout) findViewById(R.id.rl2);
		rl3 = (RelativeLayout) findViewById(R.id.rl3);
		rl4 = (RelativeLayout) findViewById(R.id.rl4);
		rl5 = (RelativeLayout) findViewById(R.id.rl5);
		rl6 = (RelativeLayout) findViewById(R.id.rl6);
		rl7 = (RelativeLayout) findViewById(R.id.rl7);
		rl8 = (RelativeLayout) findViewById(R.id.rl8);
		llMonth = (LinearLayout) findViewById(R.id.llMonth);
		
		rlInformationTop = (RelativeLayout) findViewById(R.id.rlInformationTop);
		// The title and back button are looked up inside the top-bar layout rather than the whole
		// window.
		tvTitle = (TextView) rlInformationTop.findViewById(R.id.tvGetPwd);
		rlBack = (RelativeLayout) rlInformationTop.findViewById(R.id.rlBack);
		tvTitle.setVisibility(View.VISIBLE);

		iv1 = (ImageView) findViewById(R.id.iv1);
		iv2 = (ImageView) findViewById(R.id.iv2);
		iv3 = (ImageView) findViewById(R.id.iv3);
		iv4 = (ImageView) findViewById(R.id.iv4);
		iv5 = (ImageView) findViewById(R.id.iv5);
		iv6 = (ImageView) findViewById(R.id.iv6);
		iv7 = (ImageView) findViewById(R.id.iv7);
		iv8 = (ImageView) findViewById(R.id.iv8);
		vpInformation = (ViewPager) findViewById(R.id.vpInformation);
		hsvMonth = (HorizontalScrollView) findViewById(R.id.hsvMonth);
	}

	/**
	 * Sets the title for the known types (4 has no branch) and starts the tab-title fetch with the
	 * first baby's id, or an empty id when there is no user or no first baby.
	 */
	private void initData() {
		if (INFORMATION_TYPE == 1) {
			tvTitle.setText("食谱");
		} else if(INFORMATION_TYPE == 2){
			tvTitle.setText("养育");
		} else if(INFORMATION_TYPE == 3) {
			tvTitle.setText("评测");
		} else if(INFORMATION_TYPE == 5) {
			tvTitle.setText("专注力");
		} else if(INFORMATION_TYPE == 6) {
			tvTitle.setText("好习惯");
		}
		
		// Exactly one fetch thread is started on every path, so the headers are filled in once per
		// creation.
		User user = AppXiaoer.getUser(context);
		if(user != null){
			List<Baby> babys = user.getBabys();
			if(babys != null && babys.size() != 0) {
				Baby baby = babys.get(0);
				if(baby != null) {
					String babyId = baby.getId();
					new GetMsgTitleThread(babyId).start();
				} else {
					new GetMsgTitleThread("").start();
				}
			} else {
				new GetMsgTitleThread("").start();
			}
		} else {
			new GetMsgTitleThread("").start();
		}
		
	}

	private void initView() {
		rl1.setOnClickListener(this);
		rl2.setOnClickListener(this);
		rl3.setOnClickListener(this);
		rl4.setOnClickListener(this);
		rl5.setOnClickListener(this);
		rl6.setOnClickListener(this);
		rl7.setOnClickListener(this);
		rl8.setOnClickListener(this);

		addViews();
		// Keeps currentIndex and the header highlight in step with the pager, whether the page
		// changed by swipe, header tap or initTitles.
		vpInformation.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				currentIndex = position;
				changeTitles(position);
				float titleWidth = getResources().getDimension(R.dimen.information_title);
				float screenWidth = AppXiaoer.WIDTH;
				// A header's right edge is (position + 1) * titleWidth. For example, with
				// titleWidth 100 and screen width 720, page 7 gives 800 > 720, so the strip steps
				// right, while page 6 gives 700 and steps left. arrowScroll steps in one
				// direction; it does not scroll to a computed offset.
				if((position + 1) * titleWidth > screenWidth) {
					hsvMonth.arrowScroll(HorizontalScrollView.FOCUS_RIGHT);
				} else {
					hsvMonth.arrowScroll(HorizontalScrollView.FOCUS_LEFT);
				}
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			public void onPageScrollStateChanged(int arg0) {}
		});

		// Tabs are added in the same order as the headers, so page i matches views index i.
		pagerAdpter = new InformationAdpter(this);
		// The back button shares onClick with the headers and is picked out by its id.
		rlBack.setOnClickListener(this);
		pagerAdpter.addTab(FragmentStageOne.class, null);
		pagerAdpter.addTab(FragmentStageTwo.class, null);
		pagerAdpter.addTab(FragmentStageThree.class, null);
		pagerAdpter.addTab(FragmentStageFour.class, null);
		pagerAdpter.addTab(FragmentStageFive.class, null);
		pagerAdpter.addTab(FragmentStageSix.class, null);
		pagerAdpter.addTab(FragmentStageSeven.class, null);
		pagerAdpter.addTab(FragmentStageEight.class, null);
		vpInformation.setAdapter(pagerAdpter);
	}

	private void addViews() {
		views.add(rl1);
		views.add(rl2);
		views.add(rl3);
		views.add(rl4);
		views.add(rl5);
		views.add(rl6);
		views.add(rl7);
		views.add(rl8);
	}

	/**
	 * Compares views by identity and returns -1 for a view that is not one of the eight headers.
	 */
	private int getViewsPosition(View v) {
		for (int i = 0; i < views.size(); i++) {
			if(views.get(i) == v) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Expects llMonth to have at least eight RelativeLayout children, each with its text at child
	 * 0 and an indicator at child 1. Every header is reset to gray with a hidden indicator before
	 * the chosen one is made azure.
	 */
	private void changeTitles(int position) {

		for(int i = 0;i < 8; i++) {
			RelativeLayout view = (RelativeLayout) llMonth.getChildAt(i);
			view.getChildAt(1).setVisibility(View.INVISIBLE);
			TextView tv = (TextView) view.getChildAt(0);
			tv.setTextColor(getResources().getColor(R.color.gray));
		}
		RelativeLayout view = (RelativeLayout) llMonth.getChildAt(position);
		view.getChildAt(1).setVisibility(View.VISIBLE);
		TextView tv = (TextView) view.getChildAt(0);
		tv.setTextColor(getResources().getColor(R.color.azure));
		view.setFocusable(true);
	}
	
	/**
	 * Runs on the main thread after a successful parse. It sets one header's text per returned
	 * title and highlights the headers whose entry is selected. Unlike changeTitles, it does not
	 * reset the other headers first.
	 */
	private void initTitles() {
		boolean hasSelected = false;
		for (int i = 0; i < titles.size(); i++) {
			RelativeLayout view = (RelativeLayout) llMonth.getChildAt(i);
			TextView tv = (TextView) view.getChildAt(0);
			tv.setText(titles.get(i).getTitle());
			// A selected value of 0 marks the active tab. For titles [a:1, b:0, c:1], header 1 is
			// highlighted and the pager moves to page 1. If several entries are 0, all of them are
			// highlighted and the pager ends on the last one.
			if(titles.get(i).getSelected() == 0) {
				view.getChildAt(1).setVisibility(View.VISIBLE);
				tv.setTextColor(getResources().getColor(R.color.azure));
				hasSelected = true;
				vpInformation.setCurrentItem(i);
			}
		}
		
		// With no selected entry, the first header is highlighted and the pager goes to page 0.
		if(!hasSelected) {
			RelativeLayout view = (RelativeLayout) llMonth.getChildAt(0);
			TextView tv = (TextView) view.getChildAt(0);
			tv.setText(titles.get(0).getTitle());
			view.getChildAt(1).setVisibility(View.VISIBLE);
			tv.setTextColor(getResources().getColor(R.color.azure));
			vpInformation.setCurrentItem(0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlBack:
			this.onBackPressed();
			break;

		default:
			// Any other registered view is one of the headers, so its list index is the page to
			// show.
			int position = getViewsPosition(v);
			vpInformation.setCurrentItem(position);
			break;
		}

	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// finish is called after the default back handling.
		finish();
	}
	
	/**
	 * Created in onCreate on the main thread, so it is bound to the main looper and handleMessage
	 * can touch views. It expects msg.obj to be a JSON string whose "object" key holds a MsgTitle
	 * array. A JSONException is printed, and titles is left as it was.
	 */
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			try {
				JSONObject json = new JSONObject(result);
				String objStr = json.getString("object");
				Gson gson = new Gson();
				titles = gson.fromJson(objStr, new TypeToken<List<MsgTitle>>(){}.getType());
				initTitles();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Runs the blocking HTTP title request off the main thread; babyid is empty when no first baby
	 * is known.
	 */
	private class GetMsgTitleThread extends Thread{

		String babyid;
		public GetMsgTitleThread(String babyid){
			this.babyid = babyid;
		}
		@Override
		public void run() {
			super.run();
			String result = HttpConnector.getTitles(babyid, HttpConnector.GET_TITLE);
			// obtainMessage takes a pooled Message already targeted at myHandler.
			Message msg = myHandler.obtainMessage();
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
		
	}
}
