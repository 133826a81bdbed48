/*
 * Robolectric tests of the article screens: InformationActivity, whose pager holds one list
 * fragment per stage, and InformationContentActivity, the single article page. open starts the
 * list screen for an article type, list waits for a stage fragment's first rows, pull drives a
 * PullToRefreshLayout with touch events and waits for its tip text, and tap clicks a row and
 * returns the intent it started. Server failures are injected with TestSupport.server().failNext,
 * and two tests hold the server object's monitor so its replies arrive only after the block, as
 * their own comments state. Collected state on the article page is read from the private
 * whetherCollect field by reflection.
 */
package com.elrira.xiaoer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrira.xiaoer.entity.Information;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.fragment.FragmentStageEight;
import com.elrira.xiaoer.fragment.FragmentStageFive;
import com.elrira.xiaoer.fragment.FragmentStageTwo;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.view.PullToRefreshLayout;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Articles by stage (InformationActivity and its eight stage lists) and the article page. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {

	@Before
	public void loggedOut() {
		// Tests that need a user log in through HomeTest.login themselves.
		TestSupport.reset();
	}

	private static InformationActivity open(int type) {
		// The type goes in the "information" extra; these tests use 2, 5 and 6.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InformationActivity.class).putExtra("information", type);
		return Robolectric.buildActivity(InformationActivity.class, intent).setup().get();
	}

	/** The list of the stage fragment on page i, once its first page has come. */
	private static ListView list(InformationActivity activity, int i) throws Exception {
		// FragmentPagerAdapter tags each fragment it adds as "android:switcher:<pager
		// id>:<position>", so the stage fragment for page i can be found by position.
		final String tag = "android:switcher:" + R.id.vpInformation + ":" + i;
		// A lambda cannot assign a local variable, so a one-element array carries the found
		// fragment out of the wait condition.
		final Fragment[] f = new Fragment[1];
		// The fragment may not exist yet, may have no view yet, and its list may still be empty;
		// all three must pass before the list is returned.
		TestSupport.waitFor(() -> (f[0] = activity.getSupportFragmentManager().findFragmentByTag(tag)) != null
				&& f[0].getView() != null && ((ListView) f[0].getView().findViewById(R.id.lvInformation)).getChildCount() > 0);
		return (ListView) f[0].getView().findViewById(R.id.lvInformation);
	}

	/**
	 * A finger drags the list's pull-to-refresh layout down (refresh) or up (load more) and lets go; waits
	 * until the layout shows the given result, then until it goes back.
	 */
	private static void pull(ListView list, boolean down, final String result) throws Exception {
		// The list's direct parent is the pull-to-refresh layout.
		final PullToRefreshLayout layout = (PullToRefreshLayout) list.getParent();
		// For load-more the list is first scrolled to its last row and the looper idled 100 ms, so
		// the layout sees the bottom reached before the upward drag.
		if (!down) {
			list.setSelection(list.getCount() - 1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		long t = SystemClock.uptimeMillis();
		// Down drags from y 100 through 130 to 400, up from 300 through 270 to 0: a 300 px move
		// either way, with a small first step before the long one.
		float[] ys = down ? new float[] { 100, 130, 400 } : new float[] { 300, 270, 0 };
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, ys[1], 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, ys[2], 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, ys[2], 0));
		// the layout's children: the list, the head tip, the foot tip
		final TextView tip = (TextView) layout.getChildAt(down ? 1 : 2);
		TestSupport.waitFor(() -> result.equals(tip.getText().toString()));
		// A fixed second of looper time lets the layout return to rest before the caller's next
		// pull.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static Intent tap(ListView list, int position) {
		// performItemClick needs a row view, so a fresh one is built with no view to recycle;
		// position doubles as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// The intent is read from the application's shadow, so the helper needs no reference to
		// the activity hosting the fragment.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void stageTabsOpenOnTheBabysStageAndARowOpensItsArticle() throws Exception {
		HomeTest.login(true); // 14 months: stage 6, "1-1.5岁"
		InformationActivity activity = open(2);
		assertEquals("养育", ((TextView) activity.findViewById(R.id.rlInformationTop).findViewById(R.id.tvGetPwd)).getText());
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.vpInformation);
		// Pages count from 0 while the tabs are rl1 to rl8, so the sixth stage is page 5.
		TestSupport.waitFor(() -> pager.getCurrentItem() == 5);
		ViewGroup tab = (ViewGroup) activity.findViewById(R.id.rl6);
		assertEquals("1-1.5岁", ((TextView) tab.getChildAt(0)).getText());
		// Child 0 of a tab is its label and child 1 is the mark that shows on the chosen tab.
		assertEquals(View.VISIBLE, tab.getChildAt(1).getVisibility());
		assertEquals("0-1个月", ((TextView) ((ViewGroup) activity.findViewById(R.id.rl1)).getChildAt(0)).getText());

		ListView list = list(activity, 5);
		assertEquals(1, list.getCount());
		Information row = (Information) list.getItemAtPosition(0);
		assertEquals("学走路不必急于求成", row.getTitle());
		// Opening a row passes the article's id and title as the "id" and "title" extras.
		Intent article = tap(list, 0);
		assertEquals(InformationContentActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(4, article.getIntExtra("id", -1));
		assertEquals("学走路不必急于求成", article.getStringExtra("title"));

		// The pager is already on page 1 right after the click, with no wait.
		activity.findViewById(R.id.rl2).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("宝宝夜里总醒怎么办", ((Information) list(activity, 1).getItemAtPosition(0)).getTitle());
	}

	@Test
	public void everyStageListPagesOnAfterARefreshAndOpensRowsOfLaterPages() throws Exception {
		// 好习惯 has 11 articles in every stage: a page of 10, then one, then none
		InformationActivity activity = open(6);
		// Tabs are found by name, "rl1" to "rl8", through getId.
		for (int i = 0; i < 8; i++) {
			activity.findViewById(getId("rl" + (i + 1))).performClick();
			ListView list = list(activity, i);
			assertEquals(10, list.getCount());
			// A refresh reloads page 1 rather than appending, so the count stays at 10.
			pull(list, true, "刷新成功");
			assertEquals(10, list.getCount());
			pull(list, false, "加载成功");
			assertEquals("stage " + (i + 1), 11, list.getCount());
			// The third pull finds nothing more: the tip and the load_no toast show and the count
			// stays at 11.
			pull(list, false, "没有更多数据");
			assertEquals(activity.getString(R.string.load_no), ShadowToast.getTextOfLatestToast());
			assertEquals(11, list.getCount());

			Information last = (Information) list.getItemAtPosition(10);
			// Row 10 is the one row from page 2, so this checks that rows of later pages open
			// their own article.
			Intent article = tap(list, 10);
			assertEquals("stage " + (i + 1), last.getId(), article.getIntExtra("id", -1));
			assertEquals("stage " + (i + 1), last.getTitle(), article.getStringExtra("title"));
		}
	}

	@Test
	public void aStageListWhoseFirstPageFailedFillsLaterAndFailedPullsFinish() throws Exception {
		// These fragments sit in a plain FragmentActivity, not InformationActivity, so the static
		// type is set by hand rather than through open.
		InformationActivity.INFORMATION_TYPE = 6;
		Fragment[] stages = { new FragmentStageTwo(), new FragmentStageEight() };
		for (int i = 0; i < stages.length; i++) {
			// The first list request fails, so the fragment shows an empty list once its loading
			// dialog closes.
			TestSupport.server().failNext("/index/info/list", 1);
			FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
			host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, stages[i]).commit();
			host.getSupportFragmentManager().executePendingTransactions();
			// The loading dialog is the latest dialog once the fragment's transaction has run.
			final Dialog loading = ShadowDialog.getLatestDialog();
			TestSupport.waitFor(() -> !loading.isShowing());
			ListView list = (ListView) stages[i].getView().findViewById(R.id.lvInformation);
			assertEquals(0, list.getCount());
			// the first pull brings page 1, whichever way it goes
			pull(list, i == 0, i == 0 ? "刷新成功" : "加载成功");
			assertEquals(10, list.getCount());
			TestSupport.server().failNext("/index/info/list", 1);
			pull(list, true, "刷新失败");
			TestSupport.server().failNext("/index/info/list", 1);
			// The failed load-more must not move the page counter, or the next successful load
			// would skip to page 3 and the count would not reach 11.
			pull(list, false, "加载失败");
			pull(list, false, "加载成功");
			assertEquals(11, list.getCount()); // page 2, not page 1 again
		}
	}

	@Test
	public void aNoMoreReplyThatComesAfterTheListHasGoneIsHarmless() throws Exception {
		// Set by hand for the same reason as in the test above.
		InformationActivity.INFORMATION_TYPE = 6;
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentStageFive stage = new FragmentStageFive();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, stage).commit();
		host.get().getSupportFragmentManager().executePendingTransactions();
		final ListView list = (ListView) stage.getView().findViewById(R.id.lvInformation);
		// Ten rows means the first page of type 6 has arrived.
		TestSupport.waitFor(() -> list.getCount() == 10);
		pull(list, false, "加载成功");
		synchronized (TestSupport.server()) { // the server answers once the screen has been left
			// Called directly with the list's parent layout, as a pull would; with all 11 articles
			// of type 6 already shown, the held reply is the no-more case.
			stage.onLoadMore((PullToRefreshLayout) list.getParent());
			host.pause().stop().destroy();
		}
		// The held reply lands on the destroyed fragment here; there is no assertion, so the test
		// fails only if handling it throws.
		TestSupport.settle(300);
	}

	private static int getId(String name) {
		// getIdentifier resolves an id by its resource name in the app's own package.
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
	}

	@Test
	public void withoutABabyTheTabsStillComeFromTheServer() throws Exception {
		HomeTest.login(false);
		InformationActivity activity = open(5);
		final ViewGroup first = (ViewGroup) activity.findViewById(R.id.rl1);
		// With no baby the tabs still get their labels from the server, so the test waits for the
		// first label rather than reading it at once.
		TestSupport.waitFor(() -> "0-1个月".equals(((TextView) first.getChildAt(0)).getText().toString()));
		assertEquals(View.VISIBLE, first.getChildAt(1).getVisibility());
		// Without a baby the pager stays on the first stage.
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.vpInformation)).getCurrentItem());
		assertEquals("从追视开始培养专注力", ((Information) list(activity, 0).getItemAtPosition(0)).getTitle());
		activity.findViewById(R.id.rlBack).performClick();
		assertTrue(activity.isFinishing());
	}

	private static InformationContentActivity article(int id, String title) {
		// The title may be null, as the missing-article test passes.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InformationContentActivity.class)
				.putExtra("id", id).putExtra("title", title);
		return Robolectric.buildActivity(InformationContentActivity.class, intent).setup().get();
	}

	/** Opens the page's "more" menu. */
	private static View more(InformationContentActivity page) {
		// Each call opens the menu anew and returns the popup's content view, so callers see the
		// buttons as built for that opening.
		page.findViewById(R.id.llMore).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	@Test
	public void articlePageCollectsUncollectsAndShares() throws Exception {
		// The returned user's id is part of the share URL checked below.
		User user = HomeTest.login(true);
		open(2); // the list sets the article type that the share text names
		InformationContentActivity page = article(3, "宝宝夜里总醒怎么办");
		assertEquals("资讯详情", ((TextView) page.findViewById(R.id.rlInformationTop).findViewById(R.id.tvGetPwd)).getText());
		// The page URL is INFORMAITON_URL with the article id appended, e.g. id 3 gives
		// INFORMAITON_URL + "3".
		assertEquals(HttpConnector.INFORMAITON_URL + 3, shadowOf((WebView) page.findViewById(R.id.wvContent)).getLastLoadedUrl());
		// Lets the page's first collected-status reply arrive before the menu opens.
		TestSupport.settle(300);

		final View menu = more(page);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btnCollect).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.btnDelete).getVisibility());
		menu.findViewById(R.id.btnCollect).performClick();
		TestSupport.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// The same menu view swaps its buttons after the collect reply without being opened again.
		assertEquals(View.GONE, menu.findViewById(R.id.btnCollect).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btnDelete).getVisibility());

		// opened again, the page asks the server, which now says collected
		page = article(3, "宝宝夜里总醒怎么办");
		// whetherCollect is private, so it is read by reflection and polled until the server's
		// "collected" answer sets it to 1.
		final Field collected = InformationContentActivity.class.getDeclaredField("whetherCollect");
		collected.setAccessible(true);
		final InformationContentActivity second = page;
		TestSupport.waitFor(() -> collected.getInt(second) == 1);
		View again = more(page);
		assertEquals(View.GONE, again.findViewById(R.id.btnCollect).getVisibility());
		assertEquals("取消收藏", ((TextView) again.findViewById(R.id.btnDelete)).getText());
		again.findViewById(R.id.btnDelete).performClick();
		TestSupport.waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, again.findViewById(R.id.btnCollect).getVisibility());

		// Parallel arrays: tapping rows[i] shares through platforms[i].
		int[] rows = { R.id.llSina, R.id.llWeChat, R.id.llFriend, R.id.llQQ };
		SHARE_MEDIA[] platforms = { SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ };
		for (int i = 0; i < rows.length; i++) {
			// The menu is opened again for each platform.
			more(page).findViewById(rows[i]).performClick();
			// AppXiaoer.mController keeps the last platform, text and URL it was asked to share,
			// which the asserts read back.
			assertEquals(platforms[i], AppXiaoer.mController.lastPlatform);
			assertEquals("养育知识：宝宝夜里总醒怎么办", AppXiaoer.mController.lastContent);
			// Built as DOMAIN_NAME + "/share//info/" + user id + "/" + article id, double slash
			// included.
			assertEquals(HttpConnector.DOMAIN_NAME + "/share//info/" + user.getId() + "/3", AppXiaoer.mController.lastUrl);
			assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aMenuOpenedBeforeTheCollectedReplyShowsCancelWhenOpenedAgain() throws Exception {
		User user = HomeTest.login(false);
		// Collects article 3 directly before the page opens, so the page's status request answers
		// "collected".
		HttpConnector.collectInformation(user.getId(), "3", HttpConnector.COLLECT_INFORMATION);
		final InformationContentActivity page;
		synchronized (TestSupport.server()) { // the server answers once the menu has been opened
			page = article(3, "宝宝夜里总醒怎么办");
			// While the reply is held, a menu opened now still shows only the collect button.
			assertEquals(View.GONE, more(page).findViewById(R.id.btnDelete).getVisibility());
		}
		// The menu must be closed so that more() builds it again from the updated state.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		final Field collected = InformationContentActivity.class.getDeclaredField("whetherCollect");
		collected.setAccessible(true);
		TestSupport.waitFor(() -> collected.getInt(page) == 1);
		View menu = more(page);
		assertEquals(View.GONE, menu.findViewById(R.id.btnCollect).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btnDelete).getVisibility());
	}

	@Test
	public void aFailedCollectLeavesItUncollectedAndLoggedOutAsksToLogIn() throws Exception {
		HomeTest.login(false);
		// Article 999 has no title; its collect request fails with the server's "资讯不存在" message.
		InformationContentActivity page = article(999, null);
		TestSupport.settle(300);
		more(page).findViewById(R.id.btnCollect).performClick();
		TestSupport.waitFor(() -> "资讯不存在".equals(ShadowToast.getTextOfLatestToast()));
		View menu = more(page);
		// After the failure the reopened menu still offers collect, not cancel.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btnCollect).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.btnDelete).getVisibility());

		// With no user stored, collect opens a log-in alert instead of sending a request.
		AppXiaoer.setUser(null);
		page = article(3, "宝宝夜里总醒怎么办");
		menu = more(page);
		assertEquals(View.GONE, menu.findViewById(R.id.btnDelete).getVisibility());
		menu.findViewById(R.id.btnCollect).performClick();
		assertEquals("请登录后查看", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
