/*
 * Robolectric tests that drive the account screens end to end against the test server returned by
 * TestSupport.reset. They cover login from several entry points, registration by phone and by
 * mail, password recovery, settings and logout, and third-party login. Helpers create users
 * straight through HttpConnector, type into fields, click views, and poll with TestSupport.waitFor
 * until a toast or a started activity appears, because results arrive after the click returns.
 * Phone numbers and mail names are built from System.nanoTime so each test registers accounts the
 * server does not know yet. The number 13800000001 and a fixed mail account are expected to be
 * registered already.
 */
package com.elrira.xiaoer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.server.Server;
import com.elrira.xiaoer.until.PreferencesUtil;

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

/** Log in, register by phone and e-mail, forgotten password, settings and log out, third-party login. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private Server server;

	@Before
	public void loggedOut() {
		// Runs before each test and keeps the returned server, which is used to read the codes and
		// mails it sent and to make the next call to a path fail.
		server = TestSupport.reset();
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static String newPhone() {
		// Gives 139 plus eight zero-padded digits of the microsecond clock: a reading ending in
		// 1234567 gives 13901234567.
		return "139" + String.format("%08d", System.nanoTime() / 1000 % 100000000L);
	}

	/** Registers a new user through the server (code, check, password) and returns its JSON. */
	static String newUser(String phone, String pwd) throws Exception {
		// Requests a code, checks it with the code the server last sent to that phone, then
		// registers; the object field of the reply is returned as JSON text.
		HttpConnector.sendAuchCodeMsg(phone, HttpConnector.SEND_CODE_MSG, 0);
		HttpConnector.checkoutCode(phone, TestSupport.server().lastCode(phone), HttpConnector.RESET_PWD);
		return new JSONObject(HttpConnector.registerByPhone(phone, pwd, HttpConnector.REGISTER_BY_PHONE))
				.getString("object");
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void waitToast(final String text) throws Exception {
		// Polls until the most recent toast has exactly this text.
		TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static <T extends Activity> T next(final Activity from, Class<T> expected) throws Exception {
		// Waits for the activity to start another one, then follows that intent to an activity of
		// the expected class.
		TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return TestSupport.follow(from, expected);
	}

	/** Types an account and password and waits for the login to end, well or badly. */
	private static void logIn(LoginActivity login, String account, String pwd) throws Exception {
		// Clearing toasts first stops a toast from an earlier attempt from ending the wait at
		// once.
		ShadowToast.reset();
		type(login, R.id.etAccount, account);
		type(login, R.id.etPwd, pwd);
		click(login, R.id.btnLogin);
		// Either outcome ends the wait: success finishes the login screen, and failure shows a
		// toast.
		TestSupport.waitFor(() -> login.isFinishing() || ShadowToast.shownToastCount() > 0);
	}

	static MainActivity mineTab() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("fromWhere", MainActivity.FROM_DEFAULT)).setup().get();
		click(main, R.id.rbMine);
		// Gives the tab switch time to take effect before callers look up the mine view.
		TestSupport.settle(50);
		return main;
	}

	/** The view of the mine tab among the four in the container. */
	static View mine(MainActivity main) {
		ViewGroup container = (ViewGroup) main.findViewById(R.id.fl_main_container);
		for (int i = 0; i < container.getChildCount(); i++) {
			// The mine tab is recognised as the container child that holds a tvEdit view.
			if (container.getChildAt(i).findViewById(R.id.tvEdit) != null) {
				return container.getChildAt(i);
			}
		}
		throw new AssertionError("no mine tab");
	}

	/**
	 * While logged out, tapping my baby asks the user to log in. OK opens the login screen, and a
	 * good login must finish it with RESULT_OK, start nothing else and store the user.
	 */
	@Test
	public void logInFromTheMineTabPromptStoresTheUserAndReturnsOk() throws Exception {
		String phone = newPhone();
		newUser(phone, "secret1");
		MainActivity main = mineTab();
		mine(main).findViewById(R.id.rlMyBaby).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请先登录", shadowOf(prompt).getMessage());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.settle(50);
		LoginActivity login = TestSupport.follow(main, LoginActivity.class);

		logIn(login, phone, "secret1");
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(phone, AppXiaoer.getUser(app()).getPhone());
		// Clearing the in-memory user and reading again checks that the login was also saved where
		// getUser can reload it.
		AppXiaoer.setUser(null);
		assertEquals(phone, AppXiaoer.getUser(app()).getAccount());
	}

	/**
	 * From the guide, the login must open MainActivity with FROM_DEFAULT; from the evaluation
	 * tab's go-login button, it must only finish and leave the seeded user's nickname stored.
	 */
	@Test
	public void logInFromTheGuideOpensMainAndFromTheEvaluationTabJustCloses() throws Exception {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.vpGuide);
		pager.setCurrentItem(3);
		TestSupport.settle(50);
		// Each page the pager keeps has a btnLogin view; only the visible one is clicked.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View button = pager.getChildAt(i).findViewById(R.id.btnLogin);
			if (button.getVisibility() == View.VISIBLE) {
				button.performClick();
			}
		}
		LoginActivity login = TestSupport.follow(guide, LoginActivity.class);
		logIn(login, "mimi@example.com", "123456");
		Intent main = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(MainActivity.FROM_DEFAULT, main.getIntExtra("fromWhere", -1));

		// Clears both the in-memory and the saved user so the tabs open logged out.
		AppXiaoer.setUser(null);
		PreferencesUtil.clearUser(app());
		MainActivity tabs = mineTab();
		click(tabs, R.id.rbEvaluation);
		TestSupport.settle(50);
		Button go = (Button) tabs.findViewById(R.id.enterevaluationbtn);
		assertEquals(tabs.getString(R.string.gologin), go.getText().toString());
		go.performClick();
		login = TestSupport.follow(tabs, LoginActivity.class);
		logIn(login, "13800000001", "123456");
		assertTrue(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("豆豆妈", AppXiaoer.getUser(app()).getNickName());
	}

	/**
	 * Registers a password that contains &, = and +. Logging in with only the part before & must
	 * fail, so success with the whole password shows that those characters reached the server
	 * intact rather than being read as form separators.
	 */
	@Test
	public void aPasswordWithAmpersandEqualsAndPlusArrivesWhole() throws Exception {
		String phone = newPhone();
		newUser(phone, "secret&=+");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(login, phone, "secret");
		assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
		logIn(login, phone, "secret&=+");
		assertTrue(login.isFinishing());
	}

	@Test
	public void logInRefusesAWrongPasswordABadAccountAndNoNetwork() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(login, "13800000001", "wrong!");
		assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(AppXiaoer.getUser(app()));

		logIn(login, "12345", "123456");
		assertEquals("手机号或邮箱格式不正确", ShadowToast.getTextOfLatestToast());
		// Removing the active network lasts for the rest of this test, so it is the last case.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		logIn(login, "13800000001", "123456");
		assertEquals(login.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	/**
	 * Phone registration: the test types the code the server sent and enters a password twice. The
	 * flow must end on the complete-data screen with the user stored, the phone prefilled, and the
	 * password accepted by a direct login.
	 */
	@Test
	public void registerByPhoneLogsInAndOpensCompleteData() throws Exception {
		String phone = newPhone();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.etPhoneMail, phone);
		assertTrue(reg.findViewById(R.id.btnAuthCode).isEnabled());
		click(reg, R.id.btnAuthCode);
		waitToast("验证码已发送");
		type(reg, R.id.etAuchCode, server.lastCode(phone));
		click(reg, R.id.btnReset);
		SetPwdbyPhoneActivity setPwd = next(reg, SetPwdbyPhoneActivity.class);
		type(setPwd, R.id.etPwd, "secret1");
		type(setPwd, R.id.etPwdmore, "secret1");
		click(setPwd, R.id.btnSure);
		CompleteDataActivity complete = next(setPwd, CompleteDataActivity.class);
		assertEquals(phone, AppXiaoer.getUser(app()).getAccount());
		assertEquals(phone, ((EditText) complete.findViewById(R.id.etPhone)).getText().toString());
		assertEquals(0, new JSONObject(HttpConnector.login(phone, "secret1", HttpConnector.USER_LOGIN)).getInt("code"));
	}

	/**
	 * In mail mode the address goes into the etAuchCode field; the test requests no code, and the
	 * mail check alone leads to the password screen.
	 */
	@Test
	public void registerByMailLogsInAndOpensCompleteData() throws Exception {
		String mail = "u" + System.nanoTime() + "@example.com";
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		click(reg, R.id.tvMailLogin);
		type(reg, R.id.etAuchCode, mail);
		click(reg, R.id.btnReset);
		SetPwdbyPhoneActivity setPwd = next(reg, SetPwdbyPhoneActivity.class);
		assertEquals("该邮箱可以使用", ShadowToast.getTextOfLatestToast());
		type(setPwd, R.id.etPwd, "secret2");
		type(setPwd, R.id.etPwdmore, "secret2");
		click(setPwd, R.id.btnSure);
		next(setPwd, CompleteDataActivity.class);
		assertEquals(mail, AppXiaoer.getUser(app()).getAccount());
		// Pulls the account value out of the saved user JSON text; with no account key, replaceAll
		// returns the text unchanged and the comparison fails.
		assertEquals(mail, PreferencesUtil.getUser(app()).replaceAll(".*\"account\":\"([^\"]*)\".*", "$1"));
	}

	@Test
	public void registerKeepsTheScreenOnAWrongCodeOrTakenAccountAndStartsInPhoneMode() throws Exception {
		// a visit that left the e-mail tab does not leave the next visit in e-mail mode
		RegisterActivity first = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		click(first, R.id.tvMailLogin);
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		String phone = newPhone();
		type(reg, R.id.etPhoneMail, phone);
		assertTrue(reg.findViewById(R.id.btnAuthCode).isEnabled());
		click(reg, R.id.btnAuthCode);
		waitToast("验证码已发送");
		String code = server.lastCode(phone);
		// Picks a code that cannot be the real one: 1111 when the server sent 0000, and 0000
		// otherwise.
		type(reg, R.id.etAuchCode, code.equals("0000") ? "1111" : "0000");
		click(reg, R.id.btnReset);
		waitToast("验证码错误");
		assertFalse(reg.isFinishing());
		assertNull(shadowOf(reg).peekNextStartedActivity());
		// a lost connection is reported for each of the three checks
		server.failNext("/user/check/msgcode", -1);
		click(reg, R.id.btnReset);
		waitToast(reg.getString(R.string.socket_time_out));
		// After the injected failure, the real code must still work on the same screen.
		type(reg, R.id.etAuchCode, code);
		click(reg, R.id.btnReset);
		SetPwdbyPhoneActivity setPwd = next(reg, SetPwdbyPhoneActivity.class);
		type(setPwd, R.id.etPwd, "secret1");
		type(setPwd, R.id.etPwdmore, "secret9");
		// A mismatched confirmation and a shorter one both keep the confirm button disabled.
		assertFalse(setPwd.findViewById(R.id.btnSure).isEnabled());
		type(setPwd, R.id.etPwdmore, "secr");
		assertFalse(setPwd.findViewById(R.id.btnSure).isEnabled());

		RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(again, R.id.etPhoneMail, "13800000001");
		click(again, R.id.btnAuthCode);
		waitToast("该手机号已注册");
		// Each failNext makes only the next request to that path fail; -1 is expected to show the
		// timeout toast, and 2 the server-busy toast.
		server.failNext("/user/msg/code", -1);
		click(again, R.id.btnAuthCode);
		waitToast(reg.getString(R.string.socket_time_out));
		click(again, R.id.tvMailLogin);
		type(again, R.id.etAuchCode, "mimi@example.com");
		click(again, R.id.btnReset);
		waitToast("该邮箱已注册");
		server.failNext("/user/check/email", -1);
		click(again, R.id.btnReset);
		waitToast(reg.getString(R.string.socket_time_out));
		server.failNext("/user/check/email", 2);
		click(again, R.id.btnReset);
		waitToast("服务器忙，请稍后再试");
		// Waits so that a late finish from any of the failed checks would show up before the
		// assertion.
		TestSupport.settle(200);
		assertFalse(again.isFinishing());
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// There is no waitToast here: with no network, the toast must appear during the click
		// itself.
		click(again, R.id.btnReset);
		assertEquals(again.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
	}

	@Test
	public void forgottenPasswordByPhoneSetsANewOneAndLogsOutAndByMailSendsAMail() throws Exception {
		String phone = newPhone();
		String userJson = newUser(phone, "oldpw1");
		// Saves the new user so the app starts logged in; reaching the password screen must log it
		// out.
		PreferencesUtil.setUser(app(), userJson);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.tvGetPwdByPhone);
		GetPsdActivity getPsd = TestSupport.follow(login, GetPsdActivity.class);
		type(getPsd, R.id.etPhoneMail, phone);
		click(getPsd, R.id.btnAuthCode);
		waitToast(getPsd.getString(R.string.getpsd_request_success));
		type(getPsd, R.id.etAuchCode, server.lastCode(phone));
		click(getPsd, R.id.btnReset);
		SetPwdbyPhoneActivity setPwd = next(getPsd, SetPwdbyPhoneActivity.class);
		assertNull(AppXiaoer.getUser(app()));
		type(setPwd, R.id.etPwd, "newpw1");
		type(setPwd, R.id.etPwdmore, "newpw1");
		click(setPwd, R.id.btnSure);
		TestSupport.waitFor(() -> setPwd.isFinishing());
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// Checks the server directly: the new password logs in with code 0, and the old one is
		// refused with code 1.
		assertEquals(0, new JSONObject(HttpConnector.login(phone, "newpw1", HttpConnector.USER_LOGIN)).getInt("code"));
		assertEquals(1, new JSONObject(HttpConnector.login(phone, "oldpw1", HttpConnector.USER_LOGIN)).getInt("code"));

		String mail = "m" + System.nanoTime() + "@example.com";
		// The mail account is created straight through HttpConnector; recovery by mail then needs
		// only the address.
		HttpConnector.registerByMail(mail, "mailpw", HttpConnector.REGISTER_BY_MAIL);
		click(login, R.id.tvGetPwdByMail);
		getPsd = TestSupport.follow(login, GetPsdActivity.class);
		type(getPsd, R.id.etAuchCode, mail);
		click(getPsd, R.id.btnReset);
		TestSupport.waitFor(getPsd::isFinishing);
		assertEquals("重置密码邮件已发送至" + mail, ShadowToast.getTextOfLatestToast());
		// The mail recorded by the test server must contain the reset link path.
		assertTrue(server.lastMail(mail).contains("/user/password/email/reset/"));
	}

	@Test
	public void forgottenPasswordShowsAWrongCodeAnUnknownNumberAndAnUnknownMail() throws Exception {
		String phone = newPhone();
		newUser(phone, "oldpw1");
		GetPsdActivity getPsd = Robolectric.buildActivity(GetPsdActivity.class,
				new Intent().putExtra("get_pwd_type", GetPsdActivity.GET_PWD_BY_PHONE)).setup().get();
		// A fresh, unregistered number must get the number-error toast.
		type(getPsd, R.id.etPhoneMail, newPhone());
		click(getPsd, R.id.btnAuthCode);
		waitToast(getPsd.getString(R.string.getpsd_requset_failedbynumerror));
		type(getPsd, R.id.etPhoneMail, phone);
		click(getPsd, R.id.btnAuthCode);
		waitToast(getPsd.getString(R.string.getpsd_request_success));
		String code = server.lastCode(phone);
		type(getPsd, R.id.etAuchCode, code.equals("0000") ? "1111" : "0000");
		click(getPsd, R.id.btnReset);
		waitToast("验证码错误");
		assertFalse(getPsd.isFinishing());

		GetPsdActivity byMail = Robolectric.buildActivity(GetPsdActivity.class,
				new Intent().putExtra("get_pwd_type", GetPsdActivity.GET_PWD_BY_MAIL)).setup().get();
		type(byMail, R.id.etAuchCode, "nobody" + System.nanoTime() + "@example.com");
		click(byMail, R.id.btnReset);
		waitToast("该邮箱未注册");
		assertFalse(byMail.isFinishing());
	}

	@Test
	public void settingsLogOutLeavesTheMineTabLoggedOutAndOpenTheAgreement() throws Exception {
		// Starts logged in through the saved preferences, so the mine tab shows the edit label.
		PreferencesUtil.setUser(app(), newUser(newPhone(), "secret1"));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("fromWhere", MainActivity.FROM_DEFAULT)).setup();
		MainActivity main = controller.get();
		click(main, R.id.rbMine);
		TestSupport.settle(50);
		TextView edit = (TextView) mine(main).findViewById(R.id.tvEdit);
		assertEquals("编辑", edit.getText().toString());
		mine(main).findViewById(R.id.ibImageBtn).performClick();
		AppSetingActivity settings = TestSupport.follow(main, AppSetingActivity.class);

		click(settings, R.id.rlAgreement);
		LoadWebViewActivity web = TestSupport.follow(settings, LoadWebViewActivity.class);
		WebView view = (WebView) web.findViewById(R.id.loadwebview);
		// The agreement page is the app domain plus /agreement, read from the shadow WebView.
		assertEquals(HttpConnector.DOMAIN_NAME + "/agreement", shadowOf(view).getLastLoadedUrl());

		click(settings, R.id.btnLogout);
		assertTrue(settings.isFinishing());
		assertNull(AppXiaoer.getUser(app()));
		// Pausing and resuming main must refresh the same tvEdit view to the logged-out label; the
		// test still holds the old reference.
		controller.pause().resume();
		assertEquals("请登陆", edit.getText().toString());
	}

	@Test
	public void loginByThirdFindsOrCreatesTheUserOfAPlatformAndOpenid() throws Exception {
		// A unique openid per run means the first call must create a user.
		String openid = "qq" + System.nanoTime();
		JSONObject first = new JSONObject(HttpConnector.loginByThird("QQ", "http://q.example/a.png", openid, "小Q", "m"));
		assertEquals(0, first.getInt("code"));
		String id = first.getJSONObject("object").getString("id");
		assertEquals("小Q", first.getJSONObject("object").getString("nickName"));
		JSONObject again = new JSONObject(HttpConnector.loginByThird("QQ", "http://q.example/a.png", openid, "小Q", "m"));
		assertEquals(id, again.getJSONObject("object").getString("id"));
		// The same openid on another platform must give a different user, so users are keyed by
		// platform and openid together.
		JSONObject other = new JSONObject(HttpConnector.loginByThird("SINA", "", openid, "微博", "f"));
		assertNotEquals(id, other.getJSONObject("object").getString("id"));
		// An empty openid and empty other fields must be refused with code 1.
		assertEquals(1, new JSONObject(HttpConnector.loginByThird("QQ", "", "", "", "")).getInt("code"));
	}
}
