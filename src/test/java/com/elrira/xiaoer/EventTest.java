/*
 * Robolectric tests that drive the event screens in the JVM: the current and past event lists,
 * event details with map, phone, collect, share and apply, the apply form, the registered and
 * collected tabs, the login and profile gates, offline start-up and the stopping of background
 * work on teardown. Each test starts logged out, creates a fresh user through HttpConnector when
 * it needs one, opens real activities, taps views, and waits with TestSupport.waitFor until the
 * asynchronous replies reach the views. The static helpers at the end (login, details, addInfo,
 * pull, text, carousels) hold the steps the tests repeat, and pull reports the tip that the pull
 * layout shows after a drag.
 */
package com.elrira.xiaoer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elrira.xiaoer.adpter.EventListAdpter;
import com.elrira.xiaoer.entity.Event;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.PreferencesUtil;
import com.elrira.xiaoer.view.ExpertMorePopupWindow;
import com.google.gson.Gson;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Robolectric runs the activities, toasts, dialogs and main looper in the JVM, so taps and replies
 * are delivered without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class EventTest {

	/** Logged out before and after: a stored user would outlive the test in PreferencesUtil's cached preferences. */
	@Before
	@After
	public void loggedOut() {
		TestSupport.reset();
	}

	@Test
	public void eventsListCurrentAndHistoryPagedAndOpenTheirScreens() throws Exception {
		// setup() takes the activity through create, start and resume, so the first page of
		// current events is requested while the screen is being built.
		EventActivity events = Robolectric.buildActivity(EventActivity.class).setup().get();
		ViewGroup now = (ViewGroup) events.findViewById(R.id.llNotices);
		// The first page holds two current events, and the checks below depend on that order: the
		// first can be applied to and the second has not opened yet.
		TestSupport.waitFor(() -> now.getChildCount() == 2);
		assertEquals("亲子绘本阅读会", text(now.getChildAt(0), R.id.tvEventTitle));
		assertEquals("可报名", text(now.getChildAt(0), R.id.tvEventType));
		assertEquals("报名未开始", text(now.getChildAt(1), R.id.tvEventType));
		// Makes only the next reply on this path fail, so the first pull-up shows a failure and
		// the second, sent normally, succeeds.
		TestSupport.server().failNext("/index/activity/all", 1);
		assertEquals("加载失败", pull(events, true));
		assertEquals("加载成功", pull(events, true));
		// The successful load-more brings no new rows, so the list still holds the two events from
		// the first page.
		assertEquals(2, now.getChildCount());
		// A further pull-up shows 加载失败 and also toasts load_no.
		assertEquals("加载失败", pull(events, true));
		assertEquals(events.getString(R.string.load_no), ShadowToast.getTextOfLatestToast());
		TestSupport.server().failNext("/index/activity/all", 1);
		assertEquals("刷新失败", pull(events, false));
		// A current-event row opens the detail screen and passes the event id as the int extra
		// "id".
		now.getChildAt(0).performClick();
		Intent open = shadowOf(events).getNextStartedActivity();
		assertEquals(EventDetailsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("id", -1));

		// Tapping tvMailLogin switches to the history tab: llQuestionAnswer fills and the current
		// list is hidden (GONE).
		events.findViewById(R.id.tvMailLogin).performClick();
		ViewGroup his = (ViewGroup) events.findViewById(R.id.llQuestionAnswer);
		TestSupport.waitFor(() -> his.getChildCount() == 1);
		assertEquals(View.GONE, now.getVisibility());
		assertEquals("春季亲子运动会", text(his.getChildAt(0), R.id.tvInformation));
		// A history row opens InformationContentActivity rather than the event detail screen, and
		// passes 11, the id that the history row carries.
		his.getChildAt(0).performClick();
		Intent article = shadowOf(events).getNextStartedActivity();
		assertEquals(InformationContentActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(11, article.getIntExtra("id", -1));
		// The history tab uses its own path, /index/activity/his, so a failure must be armed on
		// that path to reach this list.
		TestSupport.server().failNext("/index/activity/his", 1);
		assertEquals("加载失败", pull(events, true));
		assertEquals("加载成功", pull(events, true));
		assertEquals(1, his.getChildCount());
		TestSupport.server().failNext("/index/activity/his", 1);
		assertEquals("刷新失败", pull(events, false));
	}

	@Test
	public void eventDetailsApplyCollectShareMapAndPhone() throws Exception {
		// A full profile lets apply go straight to the server; a missing phone would send the user
		// to complete the profile first.
		User user = login(true);
		EventDetailsActivity details = details(1);
		Button apply = (Button) details.findViewById(R.id.btnEventApply);
		assertEquals("可报名", apply.getText().toString());
		assertEquals("朝阳区图书馆三楼", text(details, R.id.tvEventAddress));
		// The event has two pictures, so the pager adapter holds two pages and viewGroup holds two
		// indicator children.
		assertEquals(2, ((ViewPager) details.findViewById(R.id.vpEvent)).getAdapter().getCount());
		assertEquals(2, ((ViewGroup) details.findViewById(R.id.viewGroup)).getChildCount());
		android.widget.ImageView picture = (android.widget.ImageView) details.findViewById(R.id.ivEvent);
		// The picture loads asynchronously, so the test waits for a drawable instead of checking
		// it at once.
		TestSupport.waitFor(() -> picture.getDrawable() != null);

		details.findViewById(R.id.ibGps).performClick();
		// TestSupport.follow builds the activity that details just started, so the map screen
		// receives the event's coordinates and shows the latitude.
		assertEquals("纬度：39.92", text(TestSupport.follow(details, MapActivity.class), R.id.tvLat));
		details.findViewById(R.id.ibPhone).performClick();
		// The phone button starts an intent whose data is a tel: URI holding the event's number.
		assertEquals("tel:01065000001", shadowOf(details).getNextStartedActivity().getDataString());

		details.findViewById(R.id.llMore).performClick();
		// moreView is the menu popup held in a field of the activity, and it is read by reflection
		// so that its collect button can be tapped.
		ExpertMorePopupWindow more = ReflectionHelpers.getField(details, "moreView");
		assertEquals("收藏", more.btnCollect.getText().toString());
		more.btnCollect.performClick();
		TestSupport.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		details.findViewById(R.id.llMore).performClick();
		// Reopening the menu after collecting shows the opposite action, so the second tap below
		// removes the collection.
		assertEquals("取消收藏", more.btnCollect.getText().toString());
		more.btnCollect.performClick();
		TestSupport.waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		more.getContentView().findViewById(R.id.llWeChat).performClick();
		assertEquals(SHARE_MEDIA.WEIXIN, AppXiaoer.mController.lastPlatform);
		// The share URL is SHARE_URL, then /activity/, then the user id, then the event id;
		// AppXiaoer.mController records the last platform and URL.
		assertEquals(HttpConnector.SHARE_URL + "/activity/" + user.getId() + "/1", AppXiaoer.mController.lastUrl);

		apply.performClick();
		TestSupport.waitFor(() -> "报名成功".equals(ShadowToast.getTextOfLatestToast()));
		// After a successful apply the button reads 已报名 and is disabled, so the same event cannot
		// be applied to twice.
		assertEquals("已报名", apply.getText().toString());
		assertFalse(apply.isEnabled());
		// After applying, the screen goes on to AddInfoSuccessActivity with fromWhere 2.
		addInfo(details, 2, "信息已提交");
	}

	@Test
	public void applyFormPicksRegionAndStatusAndSubmits() throws Exception {
		User user = login(true);
		// Only id and title are set; the form reads the event from the "event" extra and shows its
		// title.
		Event event = new Gson().fromJson("{\"id\":1,\"title\":\"亲子绘本阅读会\"}", Event.class);
		EventApplyActivity form = Robolectric.buildActivity(EventApplyActivity.class,
				new Intent().putExtra("event", event)).setup().get();
		assertEquals("亲子绘本阅读会", text(form, R.id.tvEventTitle));
		// The phone and region fields are filled from the logged-in user, so the form shows this
		// user's phone and area name.
		assertEquals(user.getPhone(), text(form, R.id.edtEventPhone));
		assertEquals(user.getArea().getName(), text(form, R.id.tvEventRegion));

		// a failed province call closes the loading dialog
		TestSupport.server().failNext("/common/area/root", -1);
		form.findViewById(R.id.rlEventRegion).performClick();
		// The failure is armed with code -1 on the province path; the form shows the
		// service-failure toast and must close its loading dialog.
		TestSupport.waitFor(() -> form.getString(R.string.getpsd_request_failedbyservice).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		form.findViewById(R.id.rlEventRegion).performClick();
		// The region list is fetched before ProvinceActivity starts, so the test waits for the
		// start instead of checking it at once.
		TestSupport.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		Intent pick = shadowOf(form).getNextStartedActivity();
		assertEquals(ProvinceActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(3, pick.getParcelableArrayListExtra("regions").size());
		// Returns the picked region under result code 3; the form joins province, city and area
		// with spaces and keeps the code 440106 for sending.
		shadowOf(form).receiveResult(pick, 3, new Intent().putExtra("code", "440106")
				.putExtra("province", "广东省").putExtra("city", "广州市").putExtra("area", "天河区"));
		assertEquals("广东省 广州市 天河区", text(form, R.id.tvEventRegion));

		form.findViewById(R.id.rlEventStatus).performClick();
		// The status popup is held in the field statusWindow, and its first choice, tvAnswer1,
		// sets the status to 妈妈.
		ReflectionHelpers.<android.widget.PopupWindow>getField(form, "statusWindow").getContentView()
				.findViewById(R.id.tvAnswer1).performClick();
		assertEquals("妈妈", text(form, R.id.tvEventStatus));
		((EditText) form.findViewById(R.id.edtEventNickname)).setText("小米妈妈");
		((EditText) form.findViewById(R.id.edtEventAddress)).setText("天河路1号");
		((EditText) form.findViewById(R.id.edtEventRemark)).setText("两个孩子");
		form.findViewById(R.id.btnRegister).performClick();
		TestSupport.waitFor(() -> form.isFinishing());
		assertEquals("报名成功", ShadowToast.getTextOfLatestToast());
		// the form arrives with the registration
		JSONObject reg = new JSONObject(TestSupport.server().registration(user.getId(), 1));
		// The status 妈妈 arrives as "f" in the title field, and the district is the code from the
		// region picker, not the region names.
		assertEquals("小米妈妈 f " + user.getPhone() + " 天河路1号 两个孩子 440106", reg.getString("nickname") + " "
				+ reg.getString("title") + " " + reg.getString("phone") + " " + reg.getString("address") + " "
				+ reg.getString("remark") + " " + reg.getString("district"));
	}

	@Test
	public void myEventsShowRegisteredAndCollectedTabsPagedAndOpenTheEvent() throws Exception {
		User user = login(true);
		// The registration and collections are seeded straight through HttpConnector, so the tabs
		// have known content when the screen opens.
		HttpConnector.eventApply(user.getId(), "1", HttpConnector.EVENT_APPLY);
		HttpConnector.collectEvent("2", user.getId(), HttpConnector.COLLECT_EVENT);
		HttpConnector.collectEvent("3", user.getId(), HttpConnector.COLLECT_EVENT);
		MyEventActivity mine = Robolectric.buildActivity(MyEventActivity.class).setup().get();
		ViewGroup reg = (ViewGroup) mine.findViewById(R.id.llNotices);
		TestSupport.waitFor(() -> reg.getChildCount() == 1);
		assertEquals("亲子绘本阅读会", text(reg.getChildAt(0), R.id.tvCardTitle));
		// btnGet shows the event's state; on the registered tab the event applied to above reads
		// 已报名.
		assertEquals("已报名", text(reg.getChildAt(0), R.id.btnGet));

		// tvMailLogin switches to the collected tab, which holds events 2 and 3.
		mine.findViewById(R.id.tvMailLogin).performClick();
		ViewGroup fav = (ViewGroup) mine.findViewById(R.id.llQuestionAnswer);
		TestSupport.waitFor(() -> fav.getChildCount() == 2);
		assertEquals("春季亲子运动会", text(fav.getChildAt(0), R.id.tvCardTitle));
		assertEquals("已结束", text(fav.getChildAt(0), R.id.btnGet));
		assertEquals("报名未开始", text(fav.getChildAt(1), R.id.btnGet));
		// the first pull-up asks for page 2, which is empty, so no row repeats
		assertEquals("加载成功", pull(mine, true));
		assertEquals(2, fav.getChildCount());
		// After an empty page, the next pull-up shows 加载失败.
		assertEquals("加载失败", pull(mine, true));
		// A refresh whose reply fails shows 刷新失败, and the next refresh, sent normally, succeeds;
		// failure codes 1 and -1 both end a pull as failed.
		TestSupport.server().failNext("/activity/myfav", 1);
		assertEquals("刷新失败", pull(mine, false));
		assertEquals("刷新成功", pull(mine, false));
		TestSupport.server().failNext("/activity/myfav", -1);
		assertEquals("加载失败", pull(mine, true));
		fav.getChildAt(1).performClick();
		Intent open = shadowOf(mine).getNextStartedActivity();
		assertEquals(EventDetailsActivity.class.getName(), open.getComponent().getClassName());
		// The second collected row is event 2, so its id is what the detail screen receives.
		assertEquals(2, open.getIntExtra("id", -1));
	}

	@Test
	public void guestIsAskedToLogInAndALoginFromCollectLeavesApplyOpen() throws Exception {
		EventDetailsActivity details = details(1);
		details.findViewById(R.id.btnEventApply).performClick();
		// A guest tapping apply gets a dialog asking to log in, and no request is sent.
		assertEquals("请先登录,是否立即登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		details.findViewById(R.id.llMore).performClick();
		ReflectionHelpers.<ExpertMorePopupWindow>getField(details, "moreView").btnCollect.performClick();
		// Collecting as a guest starts LoginActivity for a result instead of showing a dialog.
		ShadowActivity.IntentForResult toLogin = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
		login(true);
		// RESULT_OK arrives with no data; the screen must reload with the now logged-in user and
		// leave apply open and working.
		shadowOf(details).receiveResult(toLogin.intent, Activity.RESULT_OK, null);
		Button apply = (Button) details.findViewById(R.id.btnEventApply);
		assertEquals("可报名", apply.getText().toString());
		apply.performClick();
		TestSupport.waitFor(() -> "报名成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void incompleteProfileIsCompletedBeforeTheEventIsApplied() throws Exception {
		// login(false) leaves the phone empty, so the profile status is "2" and apply is held
		// back.
		login(false);
		EventDetailsActivity details = details(1);
		details.findViewById(R.id.btnEventApply).performClick();
		assertEquals("请先完善资料", ShadowToast.getTextOfLatestToast());
		ShadowActivity.IntentForResult toComplete = shadowOf(details).peekNextStartedActivityForResult();
		// The completion screen is started for a result with fromWhere 2.
		assertEquals(2, toComplete.intent.getIntExtra("fromWhere", -1));
		CompleteDataActivity complete = TestSupport.follow(details, CompleteDataActivity.class);
		((EditText) complete.findViewById(R.id.etPhone)).setText(String.format("136%08d", System.nanoTime() / 1000 % 100000000));
		complete.findViewById(R.id.btnSure).performClick();
		addInfo(complete, 2, "信息已提交");
		// EvaluationTest.returnResult passes the completion screen's result back to details, which
		// then applies the event itself.
		EvaluationTest.returnResult(details, toComplete.intent, complete);
		assertEquals("已报名", text(details, R.id.btnEventApply));
		assertFalse(details.findViewById(R.id.btnEventApply).isEnabled());
	}

	@Test
	public void backingOutOfTheProfileLeavesTheEventOpen() throws Exception {
		login(false);
		EventDetailsActivity details = details(1);
		details.findViewById(R.id.btnEventApply).performClick();
		ShadowActivity.IntentForResult toComplete = shadowOf(details).peekNextStartedActivityForResult();
		CompleteDataActivity complete = TestSupport.follow(details, CompleteDataActivity.class);
		// rlBack leaves the completion screen without saving, so the event must stay open and the
		// button enabled.
		complete.findViewById(R.id.rlBack).performClick();
		EvaluationTest.returnResult(details, toComplete.intent, complete);
		assertEquals("可报名", text(details, R.id.btnEventApply));
		assertTrue(details.findViewById(R.id.btnEventApply).isEnabled());
	}

	@Test
	public void pastEventCannotBeAppliedAndNoNetworkLoadsNothing() throws Exception {
		// Event 3 has ended, so its button reads 已结束 and is disabled.
		EventDetailsActivity past = details(3);
		assertEquals("已结束", text(past, R.id.btnEventApply));
		assertFalse(past.findViewById(R.id.btnEventApply).isEnabled());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the screen see no connection; the detail screen opened
		// next should toast no_network and request nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		EventDetailsActivity offline = Robolectric.buildActivity(EventDetailsActivity.class,
				new Intent().putExtra("id", 1)).setup().get();
		assertEquals(offline.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		// Gives a reply time to arrive; the title being still empty afterwards shows that no
		// detail reply was applied.
		TestSupport.settle(300);
		assertEquals("", text(offline, R.id.tvEventTitle));
	}

	@Test
	public void leavingTheDetailScreensStopsTheirCarouselAndCountdown() throws Exception {
		// The threads already running are counted first, since threads from earlier tests may
		// still be alive and would spoil an absolute count.
		int before = carousels();
		ActivityController<EventDetailsActivity> event = Robolectric.buildActivity(EventDetailsActivity.class,
				new Intent().putExtra("id", 1)).setup();
		ActivityController<RobTicketDetailsAcitivity> ticket = Robolectric.buildActivity(RobTicketDetailsAcitivity.class,
				new Intent().putExtra("event", new Gson().fromJson("{\"id\":11}", Event.class))).setup();
		// Waits until both screens have started their carousel threads and the ticket screen has
		// shown a countdown.
		TestSupport.waitFor(() -> carousels() == before + 2 && text(ticket.get(), R.id.tvTime).length() > 0);
		event.pause().stop().destroy();
		ticket.pause().stop().destroy();
		String left = text(ticket.get(), R.id.tvTime);
		// The main looper is run on two seconds; a countdown still ticking after destroy would
		// change the text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(left, text(ticket.get(), R.id.tvTime));
		// The two carousel threads must end once their screens are destroyed, bringing the count
		// back to the baseline.
		TestSupport.waitFor(() -> carousels() == before);
	}

	@Test
	public void eventRowIsNotBoundOntoARecycledHistoryRow() {
		// Status 2 on a current event is shown as 可报名; the test checks that this label survives
		// reuse of a history row.
		Event event = new Gson().fromJson("{\"id\":1,\"status\":2}", Event.class);
		EventListAdpter adapter = new EventListAdpter(RuntimeEnvironment.getApplication(), java.util.Arrays.asList(event));
		// EVENT_STATUS is static on the adapter and picks the row layout, so it is switched
		// between the two getView calls to build a history row and then reuse it.
		EventListAdpter.EVENT_STATUS = EventListAdpter.BEFORE_STATUS;
		View history = adapter.getView(0, null, null);
		EventListAdpter.EVENT_STATUS = EventListAdpter.NOW_STATUS;
		// Passing the history view as convertView must not keep history content; the row has to
		// show the current event's label.
		assertEquals("可报名", text(adapter.getView(0, history, null), R.id.tvEventType));
	}

	// ---------------------------------------------------------------- helpers

	/** The carousel threads running now, in any test's detail screens. */
	static int carousels() {
		int n = 0;
		// Every live thread's stack is scanned for a frame in whatOption.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getMethodName().equals("whatOption")) {
					n++;
					// break counts a thread once even if whatOption is in several of its frames.
					break;
				}
			}
		}
		return n;
	}

	static String text(Object in, int id) {
		// Accepts an Activity or a View; the found view must be a TextView, which Button and
		// EditText are.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** A fresh user, logged in: with a full profile, or one that lacks only the phone. */
	static User login(boolean complete) throws Exception {
		// Microseconds modulo 100000000, so at most eight digits, used both to make the mail
		// unique and to build the phone.
		long n = System.nanoTime() / 1000 % 100000000;
		String reg = HttpConnector.registerByMail("ev" + n + "@example.com", "123456", HttpConnector.REGISTER_BY_MAIL);
		String id = new JSONObject(reg).getJSONObject("object").getString("id");
		// The phone is "139" plus n padded to eight digits for a full profile and empty otherwise;
		// the other fields are fixed values the server accepts.
		String done = HttpConnector.completeData(id, null, "活动妈妈", null, null, null, "110105", "朝阳路1号",
				complete ? String.format("139%08d", n) : "", null, null, null, null, null, "n", "2030-01-01",
				"妇幼医院", HttpConnector.COMPLETE_DATA);
		User user = new Gson().fromJson(new JSONObject(done).getJSONObject("object").getString("user"), User.class);
		// The server reports profile status "0" for a full profile and "2" when only the phone is
		// missing.
		assertEquals(complete ? "0" : "2", user.getProfileStatus());
		// Storing the user in AppXiaoer is what makes the screens treat the session as logged in.
		AppXiaoer.setUser(user);
		return user;
	}

	static EventDetailsActivity details(int id) throws Exception {
		EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class,
				new Intent().putExtra("id", id)).setup().get();
		// The title fills only when the detail reply has been applied, so callers get a screen
		// with its event loaded.
		TestSupport.waitFor(() -> text(details, R.id.tvEventTitle).length() > 0);
		return details;
	}

	/** Follows to AddInfoSuccessActivity and sends a name and phone there. */
	static void addInfo(Activity from, int fromWhere, String reply) throws Exception {
		// peek rather than get, so that follow below can still take the same started intent.
		TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		assertEquals(fromWhere, shadowOf(from).peekNextStartedActivity().getIntExtra("fromWhere", -1));
		AddInfoSuccessActivity info = TestSupport.follow(from, AddInfoSuccessActivity.class);
		((EditText) info.findViewById(R.id.edtName)).setText("王小丫");
		((EditText) info.findViewById(R.id.edtPhone)).setText("13912345678");
		info.findViewById(R.id.btnSure).performClick();
		TestSupport.waitFor(() -> info.isFinishing());
		assertEquals(reply, ShadowToast.getTextOfLatestToast());
	}

	/** Drags the pull layout down (refresh) or up (load more) and returns the result it shows. */
	static String pull(Activity a, boolean up) throws Exception {
		ViewGroup layout = (ViewGroup) a.findViewById(R.id.refresh_view);
		// The last child of the pull layout is the load-more tip and the one before it is the
		// refresh tip.
		TextView tip = (TextView) layout.getChildAt(layout.getChildCount() - (up ? 1 : 2));
		if (layout.getChildAt(0) instanceof ScrollView) {
			// The content is scrolled to its end or its top first, because the layout takes a drag
			// only when the content is at that edge.
			layout.getChildAt(0).scrollTo(0, up ? 100000 : 0);
		}
		long t = SystemClock.uptimeMillis();
		// Ten moves of 40 px make a 400 px drag, from y 400 to 0 upward or to 800 downward.
		float y = 400, dy = up ? -40 : 40;
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		for (int i = 1; i <= 10; i++) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y + dy * i, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y + dy * 10, 0));
		// Waits until the tip ends in success, failure or 没有更多数据, which marks the end of a pull.
		TestSupport.waitFor(() -> tip.getText().toString().matches(".*(成功|失败|没有更多数据)"));
		String shown = tip.getText().toString();
		// The main looper runs 600 ms more so the layout's delayed work after the result is done
		// before the next pull.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return shown;
	}
}
