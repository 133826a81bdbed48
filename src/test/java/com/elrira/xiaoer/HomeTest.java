/*
 * Robolectric tests for the home tab of MainActivity. Each test starts from TestSupport.reset, may
 * register and log in a user through HttpConnector, and then calls home(), which launches
 * MainActivity and finds the home tab's view by its top bar. Tests click banners and tiles, then
 * take the next started intent from the activity's shadow to check which screen and which extras
 * each one opens. Other tests use the server's failNext, a lock held on the server object, or a
 * null active network to cover retry, late replies and offline behaviour. They check that the
 * banner loop stops by counting threads whose stack passes through FragmentMain.
 */
package com.elrira.xiaoer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.fragment.FragmentMain;
import com.elrira.xiaoer.net.HttpConnector;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The home tab (FragmentMain in MainActivity): summary, banners, tiles, and the shop and notice pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Runs before every test so no user or server state carries over; only the tests that call
	 * login have a user.
	 */
	@Before
	public void loggedOut() {
		TestSupport.reset();
	}

	/** A new user registered by mail, with a baby of 14 months when asked, logged in. */
	static User login(boolean withBaby) throws Exception {
		// nanoTime makes each address unique, so repeated registrations in one run never hit an
		// existing account.
		String mail = "home" + System.nanoTime() + "@example.com";
		// The id inside the registration reply's object is needed to attach a baby before logging
		// in.
		String id = new JSONObject(HttpConnector.registerByMail(mail, "123456", HttpConnector.REGISTER_BY_MAIL))
				.getJSONObject("object").getString("id");
		if (withBaby) {
			// The birth date is 14 months and 3 days back, so a whole-month count gives 14. For
			// example, on the 20th the birth date falls on the 17th fourteen months earlier. The
			// first test relies on this when it checks the month text.
			HttpConnector.saveBabyData(id, "", "乐乐", "m", LocalDate.now().minusMonths(14).minusDays(3).toString(),
					"baby1.png", "0", HttpConnector.SAVE_BABY_DATA);
		}
		// Logging in after the baby is saved means the returned user object already lists that
		// baby.
		String user = new JSONObject(HttpConnector.login(mail, "123456", HttpConnector.USER_LOGIN)).getString("object");
		// AppXiaoer holds the logged-in user that MainActivity reads later. The return value is
		// read back from there through the application context.
		AppXiaoer.setUser(new Gson().fromJson(user, User.class));
		return AppXiaoer.getUser(RuntimeEnvironment.getApplication());
	}

	/**
	 * Set by home(), so tests can drive pause, stop and destroy on the same activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	/** The later launch opens MainActivity on the home tab; returns the home tab's view. */
	private View home() {
		// FROM_DEFAULT is passed explicitly as fromWhere, so the launch takes its normal path onto
		// the home tab.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fromWhere", MainActivity.FROM_DEFAULT);
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = controller.get();
		// The container holds one child per tab. The loop picks whichever child contains
		// rlMainTop, so the tab order does not matter.
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.fl_main_container);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (tabs.getChildAt(i).findViewById(R.id.rlMainTop) != null) {
				return tabs.getChildAt(i);
			}
		}
		// Fails the calling test when no child holds the home top bar.
		throw new AssertionError("no home tab");
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void assertStarts(Class<?> expected) {
		// getNextStartedActivity removes the intent it returns, so each call checks exactly one
		// start.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
	}

	@Test
	public void homeShowsBabySummaryAndBannersOpenArticleAndNotice() throws Exception {
		login(true);
		final View home = home();
		// The summary fills in only after the server replies, so the test waits on the baby name
		// before reading the other fields.
		TestSupport.waitFor(() -> "乐乐".equals(text(home, R.id.tvBabyName)));
		assertEquals("14个月", text(home, R.id.tvMonth));
		// The mail count must be one or more digits followed by the unit string from resources.
		assertTrue(text(home, R.id.tvMailNum).matches("\\d+" + main.getString(R.string.main_msg_num)));
		final ImageView avatar = (ImageView) home.findViewById(R.id.ivBabyHeader);
		TestSupport.waitFor(() -> avatar.getDrawable().getIntrinsicWidth() == 64);

		final ViewPager banners = (ViewPager) home.findViewById(R.id.adv_pager);
		// Both the adapter and at least one page view must exist before pages can be counted or
		// clicked.
		TestSupport.waitFor(() -> banners.getAdapter() != null && banners.getChildCount() > 0);
		assertEquals(3, banners.getAdapter().getCount());
		// seeded banners: an article (cat 1, id=1), an article (cat 2, id=4), a notice (cat 5, id=1)
		banners.setOffscreenPageLimit(2);
		// With the offscreen limit of 2 set above, all three pages are attached as children at
		// once. Settling lets the pager lay them out before they are clicked.
		TestSupport.settle(50);
		// A set is used because child order need not match page order. Each entry is the short
		// class name plus the id extra, or -1 when the extra is missing.
		Set<String> opened = new HashSet<String>();
		for (int i = 0; i < banners.getChildCount(); i++) {
			banners.getChildAt(i).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			opened.add(next.getComponent().getShortClassName() + " " + next.getIntExtra("id", -1));
		}
		assertEquals(new HashSet<String>(Arrays.asList(".InformationContentActivity 1", ".InformationContentActivity 4",
				".NoticeActivity 1")), opened);
	}

	/** Threads that run the home banners' rolling loop (the only FragmentMain code left running once replies are in). */
	private static int rolling() {
		// Counts threads rather than frames: the prefix match also covers FragmentMain's inner
		// classes, and the break counts each thread at most once.
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if (e.getClassName().startsWith(FragmentMain.class.getName())) {
					n++;
					break;
				}
			}
		}
		return n;
	}

	@Test
	public void theBannerRollingStopsWhenTheHomeGoes() throws Exception {
		// The baseline is taken first because threads from earlier tests may still be alive.
		final int before = rolling();
		final ViewPager banners = (ViewPager) home().findViewById(R.id.adv_pager);
		TestSupport.waitFor(() -> banners.getAdapter() != null);
		// Gives the rolling loop time to start after the adapter is set, so exactly one new thread
		// is expected.
		TestSupport.settle(300);
		assertEquals(before + 1, rolling());
		// Tears the activity down fully; the wait then requires the count to fall back to the
		// baseline.
		controller.pause().stop().destroy();
		TestSupport.waitFor(() -> rolling() == before);
	}

	@Test
	public void aLostBannerRequestShowsTheRetryViewThatLoadsThemAgain() throws Exception {
		// Only the next banner request is failed, so the home shows the load-fail view in place of
		// the pager.
		TestSupport.server().failNext("/index/banner", -1);
		final View home = home();
		TestSupport.waitFor(() -> home.findViewById(R.id.llLoadFail) != null);
		assertEquals(View.GONE, home.findViewById(R.id.adv_pager).getVisibility());
		// Clicking the fail view requests the banners again. That request is not failed, so the
		// pager shows and the fail view is hidden.
		home.findViewById(R.id.llLoadFail).performClick();
		final ViewPager banners = (ViewPager) home.findViewById(R.id.adv_pager);
		TestSupport.waitFor(() -> banners.getAdapter() != null && banners.isShown());
		assertEquals(View.GONE, home.findViewById(R.id.llLoadFail).getVisibility());
	}

	@Test
	public void repliesThatComeAfterTheHomeHasGoneStartNothing() throws Exception {
		login(true);
		final int before = rolling();
		synchronized (TestSupport.server()) { // the server answers once the home has gone
			home();
			controller.pause().stop().destroy();
		}
		// Leaving the synchronized block lets the held replies through; the settle gives them time
		// to be handled. The count must equal the baseline, meaning no reply started a rolling
		// thread for the destroyed home.
		TestSupport.settle(500);
		assertEquals(before, rolling());
	}

	@Test
	public void tilesOpenTheirScreens() throws Exception {
		login(true);
		View home = home();
		int[] infoTiles = { R.id.rlRecipe, R.id.rlRear, R.id.rlAttention, R.id.rlCustom };
		// Paired with infoTiles by index; each value is the information extra that
		// InformationActivity must receive.
		int[] types = { 1, 2, 5, 6 };
		for (int i = 0; i < infoTiles.length; i++) {
			home.findViewById(infoTiles[i]).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(InformationActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(types[i], next.getIntExtra("information", -1));
		}
		int[] tiles = { R.id.rlEvent, R.id.rlExpert, R.id.rlShakedown, R.id.rlCard, R.id.rlMatherTask, R.id.rlMail,
				R.id.rlHistoryEvaluation };
		Class<?>[] screens = { EventActivity.class, ExpertActivity.class, RobTicketActivity.class, MyCardActivity.class,
				SixTrainActivity.class, MessageActivity.class, HistoryEvaluationActivity.class };
		for (int i = 0; i < tiles.length; i++) {
			home.findViewById(tiles[i]).performClick();
			assertStarts(screens[i]);
		}
		// The evaluation tile switches tabs and starts no activity. The static rbEvaluation button
		// becomes checked, the evaluation view shows, and the home view is hidden.
		home.findViewById(R.id.rlEvaluation).performClick();
		TestSupport.settle(50);
		assertTrue(MainActivity.rbEvaluation.isChecked());
		assertTrue(main.findViewById(R.id.evaluationtop).isShown());
		assertTrue(!home.isShown());
	}

	@Test
	public void shopTileOpensTheMallThatHomeDataNames() throws Exception {
		final View home = home();
		// No user is logged in. Waiting for the logged-out name ensures the home data reply, which
		// holds the mall address, has been handled.
		TestSupport.waitFor(() -> "请登录".equals(text(home, R.id.tvBabyName)));
		home.findViewById(R.id.rlShop).performClick();
		ShopActivity shop = TestSupport.follow(main, ShopActivity.class);
		// The address must match DOMAIN_NAME plus /mall, both in the intent extra and in the URL
		// the web view loads.
		assertEquals(HttpConnector.DOMAIN_NAME + "/mall", shop.getIntent().getStringExtra("url"));
		assertEquals("商城", text(shop.findViewById(R.id.rlShopTop), R.id.tvGetPwd));
		WebView web = (WebView) shop.findViewById(R.id.wvShop);
		assertEquals(HttpConnector.DOMAIN_NAME + "/mall", shadowOf(web).getLastLoadedUrl());
		shop.findViewById(R.id.rlBack).performClick();
		assertTrue(shop.isFinishing());
	}

	@Test
	public void noticeOpensFromABannerAndFromAMessage() throws Exception {
		// Launched directly with id 1 and nobody logged in, the loaded URL ends in userid=null.
		// The second half logs in, so userid becomes the real id.
		Intent fromBanner = new Intent(RuntimeEnvironment.getApplication(), NoticeActivity.class).putExtra("id", 1);
		NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class, fromBanner).setup().get();
		assertEquals("公告详情", text(notice.findViewById(R.id.rlNoticeTop), R.id.tvGetPwd));
		WebView web = (WebView) notice.findViewById(R.id.wvContent);
		assertEquals(HttpConnector.NOTICE_DETAILS + "id=1&userid=null", shadowOf(web).getLastLoadedUrl());

		User user = login(false);
		View home = home();
		home.findViewById(R.id.rlMail).performClick();
		final MessageActivity messages = TestSupport.follow(main, MessageActivity.class);
		final View rows = messages.findViewById(R.id.llNotices);
		// Notice rows are added after the message list loads, so the test waits for the first one.
		TestSupport.waitFor(() -> rows.findViewById(R.id.llNotice) != null);
		rows.findViewById(R.id.llNotice).performClick();
		notice = TestSupport.follow(messages, NoticeActivity.class);
		web = (WebView) notice.findViewById(R.id.wvContent);
		// The expected URL uses whatever id the first notice row passed on, not a fixed value.
		int id = notice.getIntent().getIntExtra("id", -1);
		assertEquals(HttpConnector.NOTICE_DETAILS + "id=" + id + "&userid=" + user.getId(), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void loggedOutHomeAsksToLogInForTheUserTiles() throws Exception {
		final View home = home();
		// The mail count shows the login prompt once the logged-out home data is handled.
		TestSupport.waitFor(() -> "请登录".equals(text(home, R.id.tvMailNum)));
		assertEquals("请登录", text(home, R.id.tvBabyName));
		// Each of these tiles must show the same login dialog and start nothing; the dialog is
		// dismissed before the next click.
		for (int tile : new int[] { R.id.rlCard, R.id.rlMatherTask, R.id.rlMail, R.id.rlHistoryEvaluation }) {
			home.findViewById(tile).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("注册或登录后可查看宝宝训练计划，我的信箱，宝宝历史评测成绩", shadowOf(dialog).getMessage().toString());
			assertNull(shadowOf(main).getNextStartedActivity());
			dialog.dismiss();
		}
		// The latest alert dialog is the last one shown in the loop; its positive button must lead
		// to LoginActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.settle(50);
		assertStarts(LoginActivity.class);
	}

	@Test
	public void withoutNetworkHomeOnlySaysSo() throws Exception {
		login(true);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection before home() launches.
		shadowOf(cm).setActiveNetworkInfo(null);
		View home = home();
		// Gives the launch time to show its toast; the baby name must not be filled from the
		// server.
		TestSupport.settle(500);
		assertEquals(main.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertTrue(!"乐乐".equals(text(home, R.id.tvBabyName)));
		home.findViewById(R.id.rlShop).performClick(); // no home data, so no mall to open
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
