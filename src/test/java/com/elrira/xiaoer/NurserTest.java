/*
 * Tests NurserListsActivity against the running server. The list's first page is compared with
 * what HttpConnector.getNursersInfoList returns, and each row's apply button label follows that
 * user's binding state. Touches sent to the pull-to-refresh layout reload the list or load the
 * next page. User creation and view helpers come from EvaluationTest, and setUp resets login and
 * preferences before every test.
 */
package com.elrira.xiaoer;

import static com.elrira.xiaoer.EvaluationTest.newUser;
import static com.elrira.xiaoer.EvaluationTest.row;
import static com.elrira.xiaoer.EvaluationTest.start;
import static com.elrira.xiaoer.EvaluationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The nurse list of the evaluation tab: paging and applying to bind a nurse. */
@RunWith(RobolectricTestRunner.class)
public class NurserTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	static JSONArray nursers() throws Exception {
		// Fetches the first page as the server returns it; loaded uses its length as the row count
		// to wait for, and tests read row data from it.
		return new JSONObject(HttpConnector.getNursersInfoList("", "1")).getJSONObject("object").getJSONArray("nursers");
	}

	/** The list once its first page has arrived. */
	static AbsListView loaded(NurserListsActivity nurses) throws Exception {
		final AbsListView list = (AbsListView) nurses.findViewById(R.id.nurserinfolistview);
		final int count = nursers().length();
		// Waits until the adapter holds as many rows as the server's first page.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == count);
		return list;
	}

	static String label(AbsListView list, int position) {
		return text(row(list, position), R.id.btnapplybinding);
	}

	/** A finger drags the pull-to-refresh layout by dy pixels: down to refresh, up to load more. */
	static void pull(NurserListsActivity nurses, int dy) {
		ViewGroup layout = (ViewGroup) nurses.findViewById(R.id.refresh_view);
		// The gesture starts at the layout's centre and steps a quarter of dy before the full dy,
		// so the layout sees movement before the release. With dy 300 the y values are y, y+75,
		// y+300, y+300.
		int x = layout.getWidth() / 2, y = layout.getHeight() / 2;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		int[] ys = { y, y + dy / 4, y + dy, y + dy };
		long t = SystemClock.uptimeMillis();
		// All four events share one timestamp, so the layout gets a drag with no elapsed time.
		for (int i = 0; i < actions.length; i++) layout.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], x, ys[i], 0));
	}

	static String footer(NurserListsActivity nurses) {
		ViewGroup layout = (ViewGroup) nurses.findViewById(R.id.refresh_view);
		// The footer is read as the layout's last child, cast to TextView.
		return ((TextView) layout.getChildAt(layout.getChildCount() - 1)).getText().toString();
	}

	@Test
	public void nursesListedThenApplyingShowsAppliedAndConfirmedShowsBound() throws Exception {
		User user = newUser(60);
		MainActivity main = EvaluationTest.main();
		// The left button of the evaluation header opens the nurse list.
		main.findViewById(R.id.evaluationtop).findViewById(R.id.tvLeft).performClick();
		NurserListsActivity nurses = TestSupport.follow(main, NurserListsActivity.class);
		assertEquals("晓儿育婴师", text(nurses, R.id.tvGetPwd));
		final AbsListView list = loaded(nurses);
		JSONObject first = nursers().getJSONObject(0);
		assertEquals(first.getString("name"), text(row(list, 0), R.id.nursername));
		assertEquals("上岗编号：" + first.getString("worknum"), text(row(list, 0), R.id.nurserworknum));
		assertTrue(text(row(list, 0), R.id.nurserage).matches("\\d+岁"));
		assertEquals("申请绑定", label(list, 0));

		row(list, 0).findViewById(R.id.btnapplybinding).performClick();
		TestSupport.waitFor(() -> "已申请".equals(label(list, 0)));
		assertEquals("申请已提交，请等待" + first.getString("name") + "确认", ShadowToast.getTextOfLatestToast());
		// The server confirms the binding directly, and a downward pull then reloads the list so
		// the label turns to bound.
		assertTrue(TestSupport.server().confirmNurser(user.getId(), first.getString("id")));
		pull(nurses, 300);
		TestSupport.waitFor(() -> "已绑定".equals(label(list, 0)));
	}

	@Test
	public void loggedOutApplyLogsInAndReloadsTheUsersStatesAndReusedRowsRelabel() throws Exception {
		User user = newUser(60);
		// The application is made while logged in, then the user is cleared, so the logged-out
		// list still offers apply.
		HttpConnector.ApplyBindingNursers(user.getId(), nursers().getJSONObject(0).getString("id"));
		AppXiaoer.setUser(null);
		NurserListsActivity nurses = start(NurserListsActivity.class, new Intent());
		final AbsListView list = loaded(nurses);
		assertEquals("申请绑定", label(list, 0));
		row(list, 0).findViewById(R.id.btnapplybinding).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("绑定育婴师需登录，是否登录？", shadowOf(ask).getMessage().toString());
		// Accepting the login prompt starts LoginActivity; once it finishes, its result makes the
		// list reload this user's states.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent toLogin = shadowOf(nurses).getNextStartedActivity();
		final LoginActivity login = start(LoginActivity.class, toLogin);
		((EditText) login.findViewById(R.id.etAccount)).setText(user.getAccount());
		((EditText) login.findViewById(R.id.etPwd)).setText("123456");
		login.findViewById(R.id.btnLogin).performClick();
		TestSupport.waitFor(login::isFinishing);
		EvaluationTest.returnResult(nurses, toLogin, login);
		TestSupport.waitFor(() -> "已申请".equals(label(list, 0)));

		// a row last used for an applied nurse, reused for one who can be applied to
		assertEquals("申请绑定", text(list.getAdapter().getView(1, row(list, 0), list), R.id.btnapplybinding));
	}

	@Test
	public void noBabyAsksToAddOneAndPullingUpPastTheLastPageEnds() throws Exception {
		// A user with no baby gets the add-baby prompt instead of applying.
		newUser(-1);
		final NurserListsActivity nurses = start(NurserListsActivity.class, new Intent());
		final AbsListView list = loaded(nurses);
		row(list, 0).findViewById(R.id.btnapplybinding).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("绑定育婴师需添加宝宝，是否去添加？", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CompleteDataActivity.class.getName(),
				shadowOf(nurses).getNextStartedActivityForResult().intent.getComponent().getClassName());

		final int count = list.getAdapter().getCount();
		// Scrolling to the last row is what lets an upward pull load more.
		list.setSelection(count - 1); // scrolled to the end
		shadowOf(Looper.getMainLooper()).idle();
		pull(nurses, -300);
		TestSupport.waitFor(() -> "加载成功".equals(footer(nurses)));
		assertEquals("暂无育婴师数据返回", ShadowToast.getTextOfLatestToast());
		// The server had no further page, so the toast reports no data and the row count is
		// unchanged.
		assertEquals(count, list.getAdapter().getCount());
		// Advancing the looper clock by one second lets delayed posts run before the second pull.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pull(nurses, -300);
		assertEquals("没有更多的数据", ShadowToast.getTextOfLatestToast());
		assertEquals("加载失败", footer(nurses));
	}
}
