/*
 * Robolectric tests of the ticket list (RobTicketActivity), a ticket's detail screen
 * (RobTicketDetailsAcitivity), the user's cards (MyCardActivity) and the profile completion they
 * lead to. login, pull and text come from EventTest. list waits for lvMyCard, which both list
 * screens use, to hold a given row count, and row builds a fresh row view from the adapter.
 * ticketScreen starts the detail screen from an Event that carries only an id and waits for its
 * title, and seconds turns a shown countdown into a number for comparing ticks.
 */
package com.elrira.xiaoer;

import static com.elrira.xiaoer.EventTest.login;
import static com.elrira.xiaoer.EventTest.pull;
import static com.elrira.xiaoer.EventTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elrira.xiaoer.entity.Event;
import com.elrira.xiaoer.entity.Geo;
import com.elrira.xiaoer.until.PreferencesUtil;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CardTicketTest {

	/** Logged out before and after: a stored user would outlive the test in PreferencesUtil's cached preferences. */
	@Before
	@After
	public void loggedOut() {
		TestSupport.reset();
	}

	@Test
	public void ticketListShowsEachStatusPagedAndOpensTheTappedTicket() throws Exception {
		// The controller is kept so the screen can be paused and resumed later.
		ActivityController<RobTicketActivity> controller = Robolectric.buildActivity(RobTicketActivity.class).setup();
		RobTicketActivity tickets = controller.get();
		ListView list = list(tickets, 4);
		// Rows 0, 1 and 2 show the open, not-yet-open and closed states, as the asserts below
		// check.
		View open = row(list, 0), later = row(list, 1), closed = row(list, 2);
		assertEquals("海洋馆亲子票", text(open, R.id.tvTitle));
		assertEquals("抢票", text(open, R.id.btnRobTicket));
		assertTrue(text(open, R.id.tvNum).endsWith("人已抢"));
		assertEquals("抢", text(later, R.id.btnRobTicket));
		// A closed ticket shows its state image and hides the content block.
		assertEquals(View.VISIBLE, closed.findViewById(R.id.ivStateImg).getVisibility());
		assertEquals(View.GONE, closed.findViewById(R.id.llContent).getVisibility());

		// Here the first pull returns "加载成功" and the second "加载失败"; the list keeps its 4 rows.
		assertEquals("加载成功", pull(tickets, true));
		assertEquals("加载失败", pull(tickets, true));
		assertEquals(4, list.getAdapter().getCount());
		list.performItemClick(row(list, 2), 2, 2);
		Intent details = shadowOf(tickets).getNextStartedActivity();
		assertEquals(RobTicketDetailsAcitivity.class.getName(), details.getComponent().getClassName());
		// The started intent carries the whole tapped Event, here id 13.
		assertEquals(13, ((Event) details.getSerializableExtra("event")).getId());
		// coming back reloads from page 1
		controller.pause().resume();
		// list waits until the reloaded adapter holds the 4 rows again.
		list(tickets, 4);
	}

	@Test
	public void ticketDetailsCountDownCollectAndGrabShowsTheCode() throws Exception {
		login(true);
		RobTicketDetailsAcitivity details = ticket(11);
		assertEquals("可抢", text(details, R.id.btnEventApply));
		assertEquals("结束倒计时", text(details, R.id.tvCountDown));
		String left = text(details, R.id.tvTime);
		// Two seconds of looper time must change the countdown text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(left.equals(text(details, R.id.tvTime)));
		// viewGroup holds one child for this ticket.
		assertEquals(1, ((ViewGroup) details.findViewById(R.id.viewGroup)).getChildCount());

		details.findViewById(R.id.ibGps).performClick();
		// Compared with delta 0, so the latitude must equal 31.22 exactly.
		assertEquals(31.22, ((Geo) shadowOf(details).getNextStartedActivity().getSerializableExtra("geo")).getLat(), 0);
		details.findViewById(R.id.ibPhone).performClick();
		assertEquals("tel:02162000011", shadowOf(details).getNextStartedActivity().getDataString());
		details.findViewById(R.id.ibImageBtn).performClick();
		TestSupport.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));

		// A successful grab finishes the details screen, so the wait is on isFinishing.
		details.findViewById(R.id.btnEventApply).performClick();
		TestSupport.waitFor(() -> details.isFinishing());
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("抢票成功"));
		RobTicketDetailsAcitivity again = ticket(11);
		// Note the trailing space in the expected text.
		assertEquals("已抢 ", text(again, R.id.btnEventApply));
		assertEquals("抢票码", text(again, R.id.tvCountDown));
		// The code shown on reopening must be the one named in the grab toast.
		assertTrue(toast.contains(text(again, R.id.tvTime)));
	}

	@Test
	public void myCardsClaimAnOpenCardAndOpenADetail() throws Exception {
		login(true);
		ActivityController<MyCardActivity> controller = Robolectric.buildActivity(MyCardActivity.class).setup();
		MyCardActivity cards = controller.get();
		ListView list = list(cards, 3);
		View open = row(list, 0);
		assertEquals("早教体验课券", text(open, R.id.tvCardTitle));
		assertEquals("可领用", text(open, R.id.btnGet));
		// Used-up and expired cards have their button disabled.
		assertEquals("领用完", text(row(list, 1), R.id.btnGet));
		assertFalse(row(list, 1).findViewById(R.id.btnGet).isEnabled());
		assertEquals("已过期", text(row(list, 2), R.id.btnGet));
		assertFalse(row(list, 2).findViewById(R.id.btnGet).isEnabled());

		open.findViewById(R.id.btnGet).performClick();
		TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("领取成功"));
		// The claim updates the very row view held by the test, not only later views.
		assertEquals("已领用", text(open, R.id.btnGet));
		assertFalse(open.findViewById(R.id.btnGet).isEnabled());

		assertEquals("加载成功", pull(cards, true));
		list.performItemClick(row(list, 0), 0, 0);
		CardDetailsActivity card = TestSupport.follow(cards, CardDetailsActivity.class);
		assertEquals("早教体验课券", text(card, R.id.tvGetPwd));
		// coming back reloads from page 1
		ListAdapter shown = list.getAdapter();
		controller.pause().resume();
		TestSupport.waitFor(() -> list.getAdapter() != shown);
		// After the reload the server reports card 0 as claimed.
		assertEquals("已领用", text(row(list(cards, 3), 0), R.id.btnGet));
	}

	@Test
	public void claimWithIncompleteProfileCompletesItThenSendsTheAddedInfo() throws Exception {
		login(false);
		MyCardActivity cards = Robolectric.buildActivity(MyCardActivity.class).setup().get();
		row(list(cards, 3), 0).findViewById(R.id.btnGet).performClick();
		// Without a full profile the claim shows a toast and starts the completion screen with
		// fromWhere 3.
		assertEquals("完善资料才能领取", ShadowToast.getTextOfLatestToast());
		assertEquals(3, shadowOf(cards).peekNextStartedActivity().getIntExtra("fromWhere", -1));
		CompleteDataActivity complete = TestSupport.follow(cards, CompleteDataActivity.class);
		((EditText) complete.findViewById(R.id.etPhone)).setText(String.format("137%08d", System.nanoTime() / 1000 % 100000000));
		complete.findViewById(R.id.btnSure).performClick();
		EventTest.addInfo(complete, 3, "领取信息已提交");
		assertTrue(complete.isFinishing());
		// Once the completion is sent, the stored user's profile status reads "0".
		assertEquals("0", AppXiaoer.getUser(cards).getProfileStatus());
	}

	@Test
	public void grabAsksGuestsToLogInAndIncompleteProfilesToCompleteAndWaitsForStartOrEnd() throws Exception {
		ActivityController<RobTicketDetailsAcitivity> guest = ticketScreen(11);
		RobTicketDetailsAcitivity incomplete = guest.get();
		incomplete.findViewById(R.id.btnEventApply).performClick();
		// A guest tapping grab gets a log-in alert.
		assertEquals("请先登录,是否立即登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// back from logging in: the screen reloads with one carousel and one countdown
		login(false);
		guest.pause().resume();
		// The loading dialog closing marks the reload as done.
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Still one child, so the reload does not add a second carousel.
		assertEquals(1, ((ViewGroup) incomplete.findViewById(R.id.viewGroup)).getChildCount());
		long left = seconds(text(incomplete, R.id.tvTime));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// 1.5 s of looper time takes exactly one second off, e.g. "1小时2分3秒" is 3723 and becomes
		// 3722.
		assertEquals(left - 1, seconds(text(incomplete, R.id.tvTime)));
		incomplete.findViewById(R.id.btnEventApply).performClick();
		AlertDialog complete = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的资料不完整，请先完善资料", shadowOf(complete).getMessage().toString());
		complete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> shadowOf(incomplete).peekNextStartedActivity() != null);
		Intent toComplete = shadowOf(incomplete).getNextStartedActivity();
		// From a ticket the completion screen gets fromWhere 4 and the ticket's eventId, unlike
		// the 3 used from a card.
		assertEquals(4, toComplete.getIntExtra("fromWhere", -1));
		assertEquals(11, toComplete.getIntExtra("eventId", -1));

		RobTicketDetailsAcitivity soon = ticket(14);
		assertEquals("抢票倒计时", text(soon, R.id.tvCountDown));
		// A ticket not yet open counts down to its start with the grab button disabled.
		assertFalse(soon.findViewById(R.id.btnEventApply).isEnabled());
		RobTicketDetailsAcitivity over = ticket(13);
		assertEquals("已截止", text(over, R.id.btnEventApply));
		// A finished ticket shows "40" in tvTime.
		assertEquals("40", text(over, R.id.tvTime));
		assertEquals("抢票未开始", text(ticket(12), R.id.btnEventApply));
	}

	@Test
	public void recycledRowsShowTheirOwnState() throws Exception {
		login(true);
		ListView tickets = list(Robolectric.buildActivity(RobTicketActivity.class).setup().get(), 4);
		// Row 2's view is closed-state; rebinding it to row 0 must show the content again and hide
		// the state image.
		View row = tickets.getAdapter().getView(0, row(tickets, 2), tickets);
		assertEquals(View.GONE, row.findViewById(R.id.ivStateImg).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.llContent).getVisibility());
		ListView cards = list(Robolectric.buildActivity(MyCardActivity.class).setup().get(), 3);
		// Row 0's enabled claim button, reused for row 1, must become disabled with the used-up
		// text.
		row = cards.getAdapter().getView(1, row(cards, 0), cards);
		assertEquals("领用完", text(row, R.id.btnGet));
		assertFalse(row.findViewById(R.id.btnGet).isEnabled());
	}

	@Test
	public void refreshAfterAFailedFirstLoadShowsTheCards() throws Exception {
		login(true);
		// The first card list request fails, so the screen opens with no rows.
		TestSupport.server().failNext("/cp/list", 1);
		MyCardActivity cards = Robolectric.buildActivity(MyCardActivity.class).setup().get();
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// A pull on the empty list brings the three cards.
		assertEquals("刷新成功", pull(cards, false));
		list(cards, 3);
	}

	// ---------------------------------------------------------------- helpers

	private static ListView list(android.app.Activity a, int rows) throws Exception {
		ListView list = (ListView) a.findViewById(R.id.lvMyCard);
		// Waits until an adapter is set and holds exactly the given number of rows.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	private static View row(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// No view is passed to recycle, so each call builds a new view for the position.
		return adapter.getView(position, null, list);
	}

	private static RobTicketDetailsAcitivity ticket(int id) throws Exception {
		return ticketScreen(id).get();
	}

	private static ActivityController<RobTicketDetailsAcitivity> ticketScreen(int id) throws Exception {
		// Gson fills only the id; the detail screen loads the rest from the server.
		Event event = new Gson().fromJson("{\"id\":" + id + "}", Event.class);
		ActivityController<RobTicketDetailsAcitivity> details = Robolectric.buildActivity(RobTicketDetailsAcitivity.class,
				new Intent().putExtra("event", event)).setup();
		// A non-empty title marks the detail reply as arrived.
		TestSupport.waitFor(() -> text(details.get(), R.id.tvEventTitle).length() > 0);
		return details;
	}

	/** The seconds of a countdown shown as "H小时M分S秒". */
	private static long seconds(String shown) {
		// Splitting on runs of non-digits gives the three numbers, e.g. "1小时2分3秒" gives 1, 2 and
		// 3, which is 1*3600 + 2*60 + 3 = 3723.
		String[] p = shown.split("[^0-9]+");
		return Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Long.parseLong(p[2]);
	}
}
