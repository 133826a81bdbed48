/*
 * Drives the app's evaluation screens under Robolectric against a running HTTP server. Each test
 * first registers a fresh user through HttpConnector, optionally with a baby of a given age. It
 * then clicks through MainActivity, PrepareToyActivity, LoadWebViewActivity, the history screens
 * and SixTrainActivity, checking labels against what the server returns. Web tests are answered
 * outside the WebView: get fetches the page, takeTest submits it, and tapLink passes a link from
 * the result page to the WebView client. Robolectric does not start or return activities by
 * itself, so tests take each started Intent with getNextStartedActivity or TestSupport.follow and
 * hand results back with returnResult.
 */
package com.elrira.xiaoer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.elrira.xiaoer.entity.Baby;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Evaluation tab: key periods, toys and the stage test, history, six-area training. */
@RunWith(RobolectricTestRunner.class)
public class EvaluationTest {

	/**
	 * takeTest and tapLink prefix this to the relative action and href paths found in the server's
	 * pages, so form submissions and tapped links go to this host and not to
	 * HttpConnector.DOMAIN_NAME.
	 */
	static final String HOST = "http://app-server.example:801";

	@Before
	public void setUp() {
		// Each test registers its own user, so reset only has to clear the stored login and
		// preferences and make sure the server is started.
		TestSupport.reset();
	}

	/** A new user registered by e-mail, logged in, with a baby born daysOld days ago (none when negative). */
	static User newUser(int daysOld) throws Exception {
		// The nanoTime suffix gives every registration in a run its own address; the new account's
		// id is read from the reply's "object".
		String id = new JSONObject(HttpConnector.registerByMail("eva" + System.nanoTime() + "@example.com", "123456",
				HttpConnector.REGISTER_BY_MAIL)).getJSONObject("object").getString("id");
		// The birth date is LocalDate's yyyy-MM-dd text; with daysOld 60 it is sixty days before
		// today. A negative age skips saving a baby, which the no-baby tests rely on.
		if (daysOld >= 0) HttpConnector.saveBabyData(id, "", "小宝", "m", LocalDate.now().minusDays(daysOld).toString(), "", "0",
				HttpConnector.SAVE_BABY_DATA);
		// The user is read back from the server after the baby is saved, so the returned User
		// carries the baby list that testUrl indexes.
		User user = new Gson().fromJson(new JSONObject(HttpConnector.getUserData(id, HttpConnector.GET_USER_DATA))
				.getString("object"), User.class);
		// Setting the app-wide user acts as the login; screens started afterwards read this user.
		AppXiaoer.setUser(user);
		return user;
	}

	static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The "\A" delimiter makes the whole body one token; an empty body would make next() throw
		// NoSuchElementException.
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	static String group(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// Gives the first capturing group of the first match, or null when the pattern does not
		// match.
		return m.find() ? m.group(1) : null;
	}

	/** Answers every question of a test page with the given points and submits its form; gives the result page. */
	static String takeTest(String page, int points) throws Exception {
		// Selects each input whose value equals points, by its name; with points 60, an input
		// name="q1" value="60" contributes q1=60. Questions that do not offer that value are left
		// out of the query.
		Matcher m = Pattern.compile("name=\"(\\w+)\" value=\"" + points + "\"").matcher(page);
		StringBuilder query = new StringBuilder();
		while (m.find()) query.append(query.length() == 0 ? "?" : "&").append(m.group(1)).append('=').append(points);
		// The form's action path is taken from the page and requested with GET; the reply is the
		// result page whose links tapLink follows.
		return get(HOST + group(page, "action=\"([^\"]+)\"") + query);
	}

	static String testUrl(User user, int stage) {
		// Path order is user id, first baby's id, then stage; only the first baby is used, so the
		// user must have been created with a non-negative age.
		return HttpConnector.DOMAIN_NAME + "/eva/test/start/" + user.getId() + "/" + ((Baby) user.getBabys().get(0)).getId() + "/" + stage;
	}

	/** The web view's client is handed the result page's link as a tap on it would. */
	static boolean tapLink(Activity web, int viewId, String page, String path) {
		WebView view = (WebView) web.findViewById(viewId);
		// The client is called directly with the absolute link because the shadow WebView does not
		// navigate. The regex takes the first href under /api/ followed by path. A true return
		// means the client handled the link itself.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, HOST + group(page, "href=\"(/api/" + path + "[^\"]*)\""));
	}

	/** Hands the started child's result back to its parent, as Android does when the child finishes. */
	static void returnResult(Activity parent, Intent request, Activity child) {
		// An unfinished child has not set its final result, so delivering one would hand the
		// parent an incomplete answer.
		assertTrue(child.isFinishing());
		// receiveResult finds the request code Robolectric recorded for this exact Intent and
		// calls the parent's onActivityResult. The request must therefore be the Intent taken from
		// getNextStartedActivity.
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs the lifecycle through resume and makes the window visible, so views are laid
		// out and accept clicks.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static View row(AbsListView list, int position) {
		// A null convertView makes the adapter build a new row from its current data rather than
		// returning the row on screen.
		return list.getAdapter().getView(position, null, list);
	}

	static MainActivity main() {
		return start(MainActivity.class, new Intent().putExtra("fromWhere", MainActivity.FROM_DEFAULT));
	}

	/** The evaluation tab of a new main screen, once the baby's key period has arrived. */
	static MainActivity evaluationTab() throws Exception {
		final MainActivity main = main();
		main.findViewById(R.id.rbEvaluation).performClick();
		// The test is taken as ready once baby_stage is visible; waitFor keeps draining the main
		// looper, where the app's threads post replies.
		TestSupport.waitFor(() -> main.findViewById(R.id.baby_stage).getVisibility() == View.VISIBLE);
		return main;
	}

	@Test
	public void tabShowsKeyPeriodWithPreviousAndNextAndOpensToys() throws Exception {
		// Sixty days old places the baby in the 2nd key period, which the stage label below
		// asserts.
		User user = newUser(60); // week 8: the 2nd key period
		// The same evaluation info is fetched directly so labels can be compared with the server's
		// strings rather than fixed text.
		JSONObject eva = new JSONObject(HttpConnector.getEvaluationInfo(user.getId())).getJSONObject("object");
		final MainActivity main = evaluationTab();
		assertEquals("小宝", text(main, R.id.baby_name));
		assertEquals("第2关键期", text(main, R.id.baby_stage));
		assertEquals(eva.getString("content"), text(main, R.id.stagecontent));
		assertEquals(main.getString(R.string.enterEvaluation), text(main, R.id.enterevaluationbtn));
		assertEquals(View.VISIBLE, main.findViewById(R.id.historyevaluationbtn).getVisibility());
		// The stage image arrives asynchronously; a 64-pixel intrinsic width marks that the
		// downloaded drawable has replaced the initial one.
		TestSupport.waitFor(() -> ((android.widget.ImageView) main.findViewById(R.id.stageimage)).getDrawable().getIntrinsicWidth() == 64);

		// One step forward reaches the last position, so next_stage hides; two steps back from
		// there reach the first position, so last_stage hides. The tab thus shows three positions:
		// previous, current and next.
		main.findViewById(R.id.next_stage).performClick();
		assertEquals("距离下个关键期" + eva.getString("afterday") + "天", text(main, R.id.baby_stage));
		assertEquals(eva.getString("aftercontent"), text(main, R.id.stagecontent));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.next_stage).getVisibility());
		main.findViewById(R.id.last_stage).performClick();
		main.findViewById(R.id.last_stage).performClick();
		assertEquals("超过上个关键期" + eva.getString("preday") + "天", text(main, R.id.baby_stage));
		assertEquals(eva.getString("precontent"), text(main, R.id.stagecontent));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.last_stage).getVisibility());
		assertTrue(main.findViewById(R.id.enterevaluationbtn).isClickable());
		main.findViewById(R.id.enterevaluationbtn).performClick();
		Intent toys = shadowOf(main).getNextStartedActivity();
		assertEquals(PrepareToyActivity.class.getName(), toys.getComponent().getClassName());
		// The toy screen's intent carries currentstage 1 for the period shown as the 2nd, and it
		// has no afterday extra because that period has arrived.
		assertEquals(1, toys.getIntExtra("currentstage", -1));
		assertNull(toys.getStringExtra("afterday"));

		// the next period can be prepared for, but its test opens only when its day comes
		main.findViewById(R.id.next_stage).performClick();
		main.findViewById(R.id.next_stage).performClick();
		assertTrue(main.findViewById(R.id.enterevaluationbtn).isClickable());
		main.findViewById(R.id.enterevaluationbtn).performClick();
		PrepareToyActivity next = TestSupport.follow(main, PrepareToyActivity.class);
		// For a period still to come, the start button shows the afterday count and cannot be
		// clicked.
		assertEquals(eva.getString("afterday") + "天后可以评测", text(next, R.id.startevaluation));
		assertFalse(next.findViewById(R.id.startevaluation).isClickable());
	}

	@Test
	public void tabLeadsToLoginThenToBabyDetailsFirst() throws Exception {
		// The controller is kept so the same activity can be paused and resumed once a user logs
		// in.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("fromWhere", MainActivity.FROM_DEFAULT)).setup();
		MainActivity main = c.get();
		assertEquals(main.getString(R.string.nologin), text(main, R.id.baby_name));
		main.findViewById(R.id.enterevaluationbtn).performClick();
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login intent carries fromWhere 0 when it is opened from this tab.
		assertEquals(0, login.getIntExtra("fromWhere", -1));

		newUser(-1); // profile status 2: no baby yet
		// Pausing and resuming makes the tab read the newly set user, which has no baby, so the
		// button turns into the edit-baby-info action.
		c.pause().resume();
		assertEquals(main.getString(R.string.editbabyinfo), text(main, R.id.enterevaluationbtn));
		main.findViewById(R.id.enterevaluationbtn).performClick();
		assertEquals(CompleteDataActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void toysThenTestPageWhoseResultLinksToHistory() throws Exception {
		User user = newUser(60);
		MainActivity main = evaluationTab();
		main.findViewById(R.id.enterevaluationbtn).performClick();
		final PrepareToyActivity toys = TestSupport.follow(main, PrepareToyActivity.class);
		// Stage "2" toy info is fetched directly to check the grid against it.
		JSONObject tool = new JSONObject(HttpConnector.getToyInfo("2")).getJSONObject("object");
		final AbsListView grid = (AbsListView) toys.findViewById(R.id.toytable);
		// The grid shows at most six toys, so the expected count is min(6, toys returned); with
		// eight toys it waits for six.
		TestSupport.waitFor(() -> grid.getAdapter().getCount() == Math.min(6, tool.getJSONArray("toy").length()));
		assertEquals(tool.getJSONArray("toy").getJSONObject(0).getString("name"), text(row(grid, 0), R.id.toyname));

		toys.findViewById(R.id.startevaluation).performClick();
		Intent request = shadowOf(toys).getNextStartedActivity();
		// The web screen is started from the toys screen's own Intent so its result can later be
		// returned with that request.
		LoadWebViewActivity web = start(LoadWebViewActivity.class, request);
		assertEquals("关键期评测", text(web, R.id.tvGetPwd));
		String url = shadowOf((WebView) web.findViewById(R.id.loadwebview)).getLastLoadedUrl();
		assertEquals(testUrl(user, 2), url);
		String result = takeTest(get(url), 60);
		// The history link finishes the web screen with a result; returning it makes the toys
		// screen open history and finish itself.
		assertTrue(tapLink(web, R.id.loadwebview, result, "eva/history"));
		returnResult(toys, request, web);
		HistoryEvaluationActivity history = TestSupport.follow(toys, HistoryEvaluationActivity.class);
		assertTrue(toys.isFinishing());
		final AbsListView list = (AbsListView) history.findViewById(R.id.historyevaluationlsit);
		TestSupport.waitFor(() -> list.getAdapter() != null);
		// Row 1 is the 2nd key period with the one test just taken; row 0 has none.
		assertEquals("第2关键期", text(row(list, 1), R.id.stagename));
		assertEquals("历史评测1次", text(row(list, 1), R.id.evaluanum));
		assertEquals("历史评测0次", text(row(list, 0), R.id.evaluanum));
	}

	@Test
	public void testPageEndAndRestartStayOnToysAndNursesLinkOpensNurses() throws Exception {
		User user = newUser(60);
		// Started directly at stage 2, bypassing the tab.
		PrepareToyActivity toys = start(PrepareToyActivity.class, new Intent().putExtra("currentstage", 2));
		toys.findViewById(R.id.startevaluation).performClick();
		Intent request = shadowOf(toys).getNextStartedActivity();
		LoadWebViewActivity web = start(LoadWebViewActivity.class, request);
		// This button asks for confirmation before ending the test.
		web.findViewById(R.id.btnRegister).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要结束吗？结束将不保存本次测的数据", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the posted work from the dialog click run, so the web screen finishes before
		// its result is returned.
		shadowOf(Looper.getMainLooper()).idle();
		returnResult(toys, request, web);
		assertFalse(toys.isFinishing());
		// Ending without a result leaves the toys screen open and starts nothing.
		assertNull(shadowOf(toys).getNextStartedActivity());

		// A full-marks test is submitted outside the WebView, then a second web screen is started
		// for the same request to follow its result links.
		String result = takeTest(get(testUrl(user, 2)), 100);
		web = start(LoadWebViewActivity.class, request);
		assertTrue(tapLink(web, R.id.loadwebview, result, "eva/nursers"));
		assertFalse(web.isFinishing());
		// The nurses link opens the nurse list without closing the web screen.
		assertEquals(NurserListsActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tapLink(web, R.id.loadwebview, result, "eva/restart"));
		// Restart sets notfinish to 1 in the result, which keeps the toys screen open and starts
		// nothing.
		assertEquals(1, shadowOf(web).getResultIntent().getIntExtra("notfinish", 0));
		returnResult(toys, request, web);
		assertFalse(toys.isFinishing());
		assertNull(shadowOf(toys).getNextStartedActivity());
	}

	@Test
	public void historyByStageThenPastTestsThenResultPage() throws Exception {
		User user = newUser(60);
		// A stage-2 test is taken beforehand so history has one entry.
		takeTest(get(testUrl(user, 2)), 60);
		MainActivity main = evaluationTab();
		main.findViewById(R.id.historyevaluationbtn).performClick();
		HistoryEvaluationActivity history = TestSupport.follow(main, HistoryEvaluationActivity.class);
		final AbsListView list = (AbsListView) history.findViewById(R.id.historyevaluationlsit);
		TestSupport.waitFor(() -> list.getAdapter() != null);
		list.performItemClick(row(list, 1), 1, 1);
		Intent toDetail = shadowOf(history).getNextStartedActivity();
		HistoryEvaluationDetailActivity detail = start(HistoryEvaluationDetailActivity.class, toDetail);
		assertEquals("第2关键期历史评测", text(detail, R.id.tvGetPwd));
		final AbsListView tests = (AbsListView) detail.findViewById(R.id.historyevaluationlsit);
		TestSupport.waitFor(() -> tests.getAdapter() != null);
		// Exactly one past test for this stage, matching the one taken above.
		assertEquals(1, tests.getAdapter().getCount());
		assertTrue(text(row(tests, 0), R.id.babymonth).startsWith("宝宝"));
		tests.performItemClick(row(tests, 0), 0, 0);
		Intent toResult = shadowOf(detail).getNextStartedActivity();
		LoadWebViewActivity web = start(LoadWebViewActivity.class, toResult);
		assertEquals("评测结果", text(web, R.id.tvGetPwd));
		String url = shadowOf((WebView) web.findViewById(R.id.loadwebview)).getLastLoadedUrl();
		assertTrue(url.startsWith(HttpConnector.DOMAIN_NAME + "/eva/result/"));
		String page = get(url);
		// All answers were 60, so the result page shows an average of 60.
		assertTrue(page.contains("平均分 60"));

		// restart closes the result, the stage's tests and the history
		assertTrue(tapLink(web, R.id.loadwebview, page, "eva/restart"));
		// Results are returned child to parent in order: the result screen to the stage's tests,
		// then those to history, which then finishes.
		returnResult(detail, toResult, web);
		returnResult(history, toDetail, detail);
		assertTrue(history.isFinishing());
	}

	@Test
	public void historyStaysOpenAfterBackFromAStage() throws Exception {
		newUser(60);
		HistoryEvaluationActivity history = start(HistoryEvaluationActivity.class, new Intent());
		final AbsListView list = (AbsListView) history.findViewById(R.id.historyevaluationlsit);
		TestSupport.waitFor(() -> list.getAdapter() != null);
		list.performItemClick(row(list, 0), 0, 0);
		Intent toDetail = shadowOf(history).getNextStartedActivity();
		HistoryEvaluationDetailActivity detail = start(HistoryEvaluationDetailActivity.class, toDetail);
		// Going back from a stage's tests returns without the restart result, so history stays
		// open.
		detail.findViewById(R.id.rlBack).performClick();
		returnResult(history, toDetail, detail);
		assertFalse(history.isFinishing());
	}

	@Test
	public void sixAreasShowLatestScorePickEarlierAndStartTraining() throws Exception {
		User user = newUser(60);
		// Stage 3 is tested at 60 and then stage 2 at 100; the screen shows 100, the score from
		// the later test.
		takeTest(get(testUrl(user, 3)), 60);
		takeTest(get(testUrl(user, 2)), 100);
		MainActivity main = main();
		main.findViewById(R.id.rlMatherTask).performClick();
		SixTrainActivity six = TestSupport.follow(main, SixTrainActivity.class);
		final TextView score = (TextView) six.findViewById(R.id.tvScore);
		TestSupport.waitFor(() -> "100".equals(score.getText().toString()));
		assertEquals("现在开始", text(six, R.id.btnBegin));

		six.findViewById(R.id.btnEvaluation).performClick();
		Intent toOther = shadowOf(six).getNextStartedActivity();
		OtherEvaluationActivity other = start(OtherEvaluationActivity.class, toOther);
		android.view.ViewGroup rows = (android.view.ViewGroup) other.findViewById(R.id.llContent);
		// The earlier-tests list has one row per test taken, two here; row 1 holds the stage-3
		// score of 60.
		assertEquals(2, rows.getChildCount());
		assertEquals("60", text(rows.getChildAt(1), R.id.tvScore));
		rows.getChildAt(1).performClick();
		returnResult(six, toOther, other);
		// Picking an earlier test replaces the shown score and sets the title to
		// this-test's-score.
		assertEquals("60", score.getText().toString());
		assertEquals("本次测评得分", text((View) score.getParent(), R.id.tvTitle));

		six.findViewById(R.id.btnBegin).performClick();
		TrainContentActivity train = TestSupport.follow(six, TrainContentActivity.class);
		String url = shadowOf((WebView) train.findViewById(R.id.wvContent)).getLastLoadedUrl();
		// The training URL joins the picked test's stage 3, the area sport and its score 60 onto
		// SIX_TRAIN.
		assertEquals(HttpConnector.SIX_TRAIN + "3/sport/60", url);
		assertTrue(get(url).contains("大运动训练"));
	}

	@Test
	public void sixAreasWithoutTestsLeadToEvaluationTabAndOfflineSaysSo() throws Exception {
		newUser(60);
		MainActivity main = main();
		main.findViewById(R.id.rlMatherTask).performClick();
		final SixTrainActivity six = TestSupport.follow(main, SixTrainActivity.class);
		// The loading dialog is captured right after the screen starts; its closing marks that the
		// score request has answered.
		final android.app.Dialog loading = ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> !loading.isShowing()); // the scores have arrived
		assertEquals("您的宝宝还没做过评测", text(six, R.id.tvScore));
		six.findViewById(R.id.btnBegin).performClick();
		// With no tests, the begin button finishes this screen, and the main screen then shows the
		// evaluation tab.
		assertTrue(six.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.findViewById(R.id.evaluationtop).isShown());

		// A null active network makes the next six-area screen act offline: it shows the
		// no-network toast and the no-tests text.
		shadowOf((android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		SixTrainActivity offline = start(SixTrainActivity.class, new Intent());
		assertEquals(offline.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertEquals("您的宝宝还没做过评测", text(offline, R.id.tvScore));
	}
}
