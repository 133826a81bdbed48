/*
 * Robolectric tests for completing the profile, the three-level region picker, the mine tab, the
 * baby list and editing a baby. Users are created through AccountTest helpers and HttpConnector
 * calls, then made current by storing their JSON with PreferencesUtil, which AppXiaoer reads.
 * Popups, date pickers and dialogs are driven through Robolectric shadows, and the screens an
 * activity starts are read from its shadow's started intents. Robolectric does not start those
 * screens itself, so region screens are built by hand from the intents, and back() passes their
 * results up in reverse order. Server failures come from failNext and offline state from a null
 * active network.
 */
package com.elrira.xiaoer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elrira.xiaoer.entity.Baby;
import com.elrira.xiaoer.entity.Card;
import com.elrira.xiaoer.entity.Event;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.net.HttpConnector;
import com.elrira.xiaoer.until.PreferencesUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.json.JSONObject;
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

/** Completing the profile, the region pickers, the mine tab, my babies and editing a baby. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Before
	public void loggedOut() {
		// Clears shared state before every test; each test logs in its own user.
		TestSupport.reset();
	}

	/** Stores the user's JSON as the app does after logging in; AppXiaoer reads it from there. */
	private static User logIn(String userJson) {
		// The user is written where AppXiaoer looks, so the returned User is parsed back from the
		// stored JSON rather than taken from the argument.
		PreferencesUtil.setUser(AccountTest.app(), userJson);
		return AppXiaoer.getUser(AccountTest.app());
	}

	private static String text(Object view, int id) {
		// Takes either an activity or a view. For an activity it searches the decor view, so ids
		// anywhere in the window are found.
		View root = view instanceof Activity ? ((Activity) view).getWindow().getDecorView() : (View) view;
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Picks an answer of the choice popup that shows. */
	private static void choose(int answer) {
		// Only works while a popup opened by the last click is the application's latest popup
		// window.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(answer).performClick();
	}

	/** Sets the date picker that shows and presses OK. */
	private static void pickDate(Calendar date) throws Exception {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The Calendar month is zero-based, as DatePickerDialog expects, so it is passed through
		// unchanged. Settling lets the date listener finish before the shown text is checked.
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.settle(20);
	}

	private static Calendar date(int field, int amount) {
		// Offsets from now; for example, date(Calendar.MONTH, -7) is the same day seven months
		// ago.
		Calendar c = Calendar.getInstance();
		c.add(field, amount);
		return c;
	}

	private static String ymd(Calendar c) {
		// %tF gives year-month-day with zero-padded month and day, the form the screens show and
		// the stored born field holds.
		return String.format("%tF", c);
	}

	/** The request the activity made, once its background thread has made it. */
	private static Intent started(final Activity a) throws Exception {
		// peek does not consume the intent, so polling leaves it in place. The following get then
		// removes it, so the next call waits for a new start.
		TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Gives the finished child's result to the parent that asked for it, as Android would. */
	private static void back(Activity child, Intent request, Activity parent) {
		// The child must have finished. receiveResult delivers its result code and data to the
		// parent's onActivityResult for the given request.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static void tapRow(Activity list, int position) {
		ListView lv = (ListView) list.findViewById(R.id.lvRegion);
		// performItemClick needs a row view, so one is built from the adapter at that position.
		// The position also serves as the id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	private static File png(File file) throws Exception {
		// Parent folders are created because the target path, such as the one an app supplies for
		// its output, may not exist yet.
		file.getParentFile().mkdirs();
		// Writes a blank 8 by 8 RGB PNG, which is enough for decoding and upload.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	@Test
	public void completeTheProfileWithAvatarBabyAndRegionThenOpenTheMineTab() throws Exception {
		String phone = AccountTest.newPhone();
		logIn(AccountTest.newUser(phone, "secret1"));
		// An empty intent carries no fromWhere, so the screen takes its plain completion path,
		// which later goes on to MainActivity.
		CompleteDataActivity c = Robolectric.buildActivity(CompleteDataActivity.class, new Intent()).setup().get();

		click(c, R.id.rlUserHeader);
		// The first answer of the avatar popup must start an ACTION_PICK request.
		choose(R.id.tvAnswer1);
		Intent pick = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File pic = png(File.createTempFile("album", ".png"));
		// Returning the picked file must lead to a crop request for the same Uri. The crop result
		// then carries the bitmap under data, and the upload toast confirms it.
		shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		Intent crop = shadowOf(c).getNextStartedActivity();
		assertEquals(Uri.fromFile(pic), crop.getData());
		shadowOf(c).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", BitmapFactory.decodeFile(pic.getPath())));
		AccountTest.waitToast(c.getString(R.string.data_user_pic_success));

		type(c, R.id.etNickname, "小雨妈");
		click(c, R.id.rlStatus);
		// The second status answer is the one that asks for baby fields; the validation test shows
		// the first answer asks for a due date.
		choose(R.id.tvAnswer2);
		type(c, R.id.etBabyNickname, "小雨");
		click(c, R.id.rlBabyGender);
		choose(R.id.tvAnswer1);
		click(c, R.id.rlBabyBornDate);
		Calendar born = date(Calendar.MONTH, -7);
		pickDate(born);
		assertEquals(ymd(born), text(c, R.id.tvBabyBornDate));

		click(c, R.id.rlRegion);
		// The region screen starts from a background thread, so started() waits for the intent.
		Intent toProvince = started(c);
		ProvinceActivity province = open(ProvinceActivity.class, toProvince);
		tapRow(province, 0);
		Intent toCity = started(province);
		SecondRegionActivity city = open(SecondRegionActivity.class, toCity);
		tapRow(city, 0);
		Intent toArea = started(city);
		ThirdRegionActivity area = open(ThirdRegionActivity.class, toArea);
		// Row 0 is chosen at the first two levels and row 1 at the third, which gives the region
		// text and code checked below.
		tapRow(area, 1);
		// Results pass innermost first, so each level has its child's choice before it returns its
		// own result.
		back(area, toArea, city);
		back(city, toCity, province);
		back(province, toProvince, c);
		assertEquals("北京市 北京市 朝阳区", text(c, R.id.tvRegion));
		type(c, R.id.etAddress, "雨花路3号");

		click(c, R.id.btnSure);
		Intent main = started(c);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(MainActivity.FROM_DATA, main.getIntExtra("fromWhere", -1));
		assertEquals("资料修改成功", ShadowToast.getTextOfLatestToast());
		// After saving, the stored user already holds every field entered above, including a baby
		// with the first gender answer stored as f.
		User user = AppXiaoer.getUser(AccountTest.app());
		assertEquals("小雨妈", user.getNickName());
		assertEquals("110105", user.getArea().getCode());
		assertEquals("雨花路3号", user.getAddress());
		assertTrue(user.getAvatar().startsWith("avatar"));
		assertEquals("y", user.getHasbaby());
		Baby baby = user.getBabys().get(0);
		assertEquals("小雨", baby.getName());
		assertEquals("f", baby.getGender());
		assertEquals(ymd(born), baby.getBorn());

		// MainActivity is built from the same intent the save started. Its mine tab shows the new
		// data, and the age reads 7 months because the baby was born seven months ago.
		View mine = AccountTest.mine(Robolectric.buildActivity(MainActivity.class, main).setup().get());
		assertEquals("小雨妈", text(mine, R.id.tvGetPwd));
		assertEquals("小雨", text(mine, R.id.tvBabyName));
		assertEquals("7个月", text(mine, R.id.tvbabyAge));
		assertEquals("北京市 北京市 朝阳区", text(mine, R.id.tvRegion));
		final ImageView avatar = (ImageView) mine.findViewById(R.id.ivBabyHeader);
		TestSupport.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void savingGoesOnToWhatTheCallerAskedExpectingWithAFutureDueDate() throws Exception {
		String phone = AccountTest.newPhone();
		String id = new JSONObject(AccountTest.newUser(phone, "secret1")).getString("id");
		// The profile is filled on the server and then re-read with getUserData, so the stored
		// user starts out with a nickname and area.
		HttpConnector.completeData(id, "", "小雪妈", "", null, "", "310104", "", phone, "", "", "", "", "", "", "", "",
				HttpConnector.COMPLETE_DATA);
		logIn(new JSONObject(HttpConnector.getUserData(id, HttpConnector.GET_USER_DATA)).getString("object"));

		Event event = new Gson().fromJson("{\"id\":1}", Event.class);
		// fromWhere 2 with an event relabels the button and, on save, goes to the success screen
		// with the same fromWhere and a positive receiveid.
		CompleteDataActivity apply = Robolectric.buildActivity(CompleteDataActivity.class,
				new Intent().putExtra("fromWhere", 2).putExtra("event", event)).setup().get();
		assertEquals(apply.getString(R.string.sureandapply), text(apply, R.id.btnSure));
		click(apply, R.id.rlStatus);
		// The first status answer requires a due date, so one three months ahead is picked.
		choose(R.id.tvAnswer1);
		click(apply, R.id.rlduedatedata);
		Calendar due = date(Calendar.MONTH, 3);
		pickDate(due);
		assertEquals(ymd(due), text(apply, R.id.tvduedate));
		type(apply, R.id.etantenatalhospital, "妇幼保健院");
		click(apply, R.id.btnSure);
		Intent success = started(apply);
		assertEquals(AddInfoSuccessActivity.class.getName(), success.getComponent().getClassName());
		assertEquals(2, success.getIntExtra("fromWhere", -1));
		assertTrue(success.getIntExtra("receiveid", -1) > 0);
		open(AddInfoSuccessActivity.class, success);
		// Checked only after the success screen has been opened.
		assertEquals("妇幼保健院", AppXiaoer.getUser(AccountTest.app()).getDueHospital());

		Card card = new Gson().fromJson("{\"id\":1}", Card.class);
		// fromWhere 3 with a card follows the same success path; the fields saved above already
		// satisfy validation.
		CompleteDataActivity claim = Robolectric.buildActivity(CompleteDataActivity.class,
				new Intent().putExtra("fromWhere", 3).putExtra("card", card)).setup().get();
		click(claim, R.id.btnSure);
		success = started(claim);
		assertEquals(AddInfoSuccessActivity.class.getName(), success.getComponent().getClassName());
		assertEquals(3, success.getIntExtra("fromWhere", -1));
		assertTrue(success.getIntExtra("receiveid", -1) > 0);

		CompleteDataActivity ticket = Robolectric.buildActivity(CompleteDataActivity.class,
				new Intent().putExtra("fromWhere", 4).putExtra("eventId", 11)).setup().get();
		assertEquals(ticket.getString(R.string.sureget), text(ticket, R.id.btnSure));
		click(ticket, R.id.btnSure);
		TestSupport.waitFor(ticket::isFinishing);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("抢票成功"));

		CompleteDataActivity edit = Robolectric.buildActivity(CompleteDataActivity.class,
				new Intent().putExtra("fromWhere", 1)).setup().get();
		assertEquals(ymd(due), text(edit, R.id.tvduedate));
		click(edit, R.id.btnSure);
		TestSupport.waitFor(edit::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		assertNull(shadowOf(edit).getNextStartedActivity());
	}

	@Test
	public void completeDataRefusesBadFieldsAndAFutureBirthdayAndSkipOpensMain() throws Exception {
		logIn(AccountTest.newUser(AccountTest.newPhone(), "secret1"));
		CompleteDataActivity c = Robolectric.buildActivity(CompleteDataActivity.class, new Intent()).setup().get();
		// A one-character nickname is the first refusal.
		type(c, R.id.etNickname, "雨");
		click(c, R.id.btnSure);
		assertEquals(c.getString(R.string.data_input_nickname_short), ShadowToast.getTextOfLatestToast());
		type(c, R.id.etNickname, "小雨妈");
		click(c, R.id.rlStatus);
		choose(R.id.tvAnswer2);
		// The second status answer with no baby name is refused next.
		click(c, R.id.btnSure);
		assertEquals(c.getString(R.string.data_input_babynickname), ShadowToast.getTextOfLatestToast());
		click(c, R.id.rlBabyBornDate);
		// A birthday two days ahead is refused and leaves the date field empty.
		pickDate(date(Calendar.DAY_OF_MONTH, 2));
		assertEquals(c.getString(R.string.data_date_error), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(c, R.id.tvBabyBornDate));
		click(c, R.id.rlStatus);
		// The first status answer with no due date is refused.
		choose(R.id.tvAnswer1);
		click(c, R.id.btnSure);
		assertEquals(c.getString(R.string.data_input_duedate), ShadowToast.getTextOfLatestToast());
		click(c, R.id.rlStatus);
		choose(R.id.tvAnswer2);
		type(c, R.id.etBabyNickname, "小雨");
		click(c, R.id.rlBabyBornDate);
		pickDate(date(Calendar.YEAR, -1));
		click(c, R.id.rlBabyGender);
		choose(R.id.tvAnswer2);
		// With every other field valid, a five-digit phone is refused.
		type(c, R.id.etPhone, "12345");
		click(c, R.id.btnSure);
		assertEquals(c.getString(R.string.data_phone_error), ShadowToast.getTextOfLatestToast());
		// An empty phone passes the phone check, so the next refusal comes from the network check,
		// and nothing is started.
		type(c, R.id.etPhone, "");
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(c, R.id.btnSure);
		assertEquals(c.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(c).getNextStartedActivity());

		click(c, R.id.btnRegister);
		// Confirming the dialog opened by btnRegister goes to MainActivity with FROM_DATA and
		// finishes this screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.settle(20);
		Intent main = shadowOf(c).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(MainActivity.FROM_DATA, main.getIntExtra("fromWhere", -1));
		assertTrue(c.isFinishing());
	}

	@Test
	public void aFailedRegionLoadClosesItsDialog() throws Exception {
		logIn(AccountTest.newUser(AccountTest.newPhone(), "secret1"));
		CompleteDataActivity c = Robolectric.buildActivity(CompleteDataActivity.class, new Intent()).setup().get();
		// With a failure code of 1, the province load toasts the busy message and its loading
		// dialog must be closed.
		TestSupport.server().failNext("/common/area/root", 1);
		click(c, R.id.rlRegion);
		AccountTest.waitToast("服务器忙，请稍后再试");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		click(c, R.id.rlRegion);
		ProvinceActivity province = open(ProvinceActivity.class, started(c));
		// Clearing toasts keeps waitToast from matching the earlier toast.
		ShadowToast.reset();
		TestSupport.server().failNext("/common/area/node", 1);
		tapRow(province, 0);
		AccountTest.waitToast("服务器忙，请稍后再试");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		tapRow(province, 0);
		SecondRegionActivity city = open(SecondRegionActivity.class, started(province));
		ShadowToast.reset();
		// With -1 only the closed dialog and the absence of a started screen are checked; no toast
		// is awaited.
		TestSupport.server().failNext("/common/area/node", -1);
		tapRow(city, 0);
		TestSupport.settle(300);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(city).getNextStartedActivity());
	}

	@Test
	public void mineTabShowsTheUserAndEachEntryOpensItsScreen() throws Exception {
		// Logs in to an account the test server already holds, whose nickname, baby and area are
		// checked below.
		JSONObject reply = new JSONObject(HttpConnector.login("13800000001", "123456", HttpConnector.USER_LOGIN));
		User user = logIn(reply.getString("object"));
		MainActivity main = AccountTest.mineTab();
		View mine = AccountTest.mine(main);
		assertEquals("豆豆妈", text(mine, R.id.tvGetPwd));
		assertEquals(user.getArea().getName(), text(mine, R.id.tvRegion));
		assertEquals("豆豆", text(mine, R.id.tvBabyName));
		assertEquals(user.getBabys().get(0).getMonth() + "个月", text(mine, R.id.tvbabyAge));
		final ImageView avatar = (ImageView) mine.findViewById(R.id.ivBabyHeader);
		TestSupport.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);

		int[] entries = { R.id.rlMyMsg, R.id.rlMyEvent, R.id.rlMyCollect, R.id.rlMyTopic, R.id.rlMyCard, R.id.rlMyBaby,
				R.id.tvEdit };
		Class<?>[] screens = { MessageActivity.class, MyEventActivity.class, MyCollectActivity.class,
				MyTopicActivity.class, MyCardActivity.class, MyBabyAcitivity.class, CompleteDataActivity.class };
		// Entries are paired with screens by index; each click must start exactly that activity.
		for (int i = 0; i < entries.length; i++) {
			mine.findViewById(entries[i]).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void myBabiesAddsABabyAndEditsOneWithAPhoto() throws Exception {
		String userJson = AccountTest.newUser(AccountTest.newPhone(), "secret1");
		String id = new JSONObject(userJson).getString("id");
		// The baby is saved after the user JSON was taken, so the single row can only come from
		// the list's own load.
		HttpConnector.saveBabyData(id, "", "大宝", "m", "2023-1-5", "", "0", HttpConnector.SAVE_BABY_DATA);
		logIn(userJson);
		ActivityController<MyBabyAcitivity> controller = Robolectric.buildActivity(MyBabyAcitivity.class).setup();
		MyBabyAcitivity my = controller.get();
		final ViewGroup rows = (ViewGroup) my.findViewById(R.id.llMyBaby);
		TestSupport.waitFor(() -> rows.getChildCount() == 1);
		assertEquals("大宝", text(rows.getChildAt(0), R.id.tvBabyName));
		assertEquals("男宝宝", text(rows.getChildAt(0), R.id.tvBabyGender));
		assertEquals("默认宝宝", text(rows.getChildAt(0), R.id.tvAcquiesce));

		click(my, R.id.rlAddBaby);
		EditBabyDataActivity add = TestSupport.follow(my, EditBabyDataActivity.class);
		type(add, R.id.edtNickName, "二宝");
		click(add, R.id.rlBabyGender);
		choose(R.id.tvAnswer2);
		click(add, R.id.rlBabyData);
		pickDate(date(Calendar.MONTH, -2));
		((CompoundButton) add.findViewById(R.id.switchBtn)).setChecked(false);
		click(add, R.id.btnRegister);
		TestSupport.waitFor(add::isFinishing);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// Pausing and resuming reloads the list, which then has two rows.
		controller.pause().resume();
		TestSupport.waitFor(() -> rows.getChildCount() == 2);
		assertEquals("二宝", text(rows.getChildAt(1), R.id.tvBabyName));
		assertEquals("女宝宝", text(rows.getChildAt(1), R.id.tvBabyGender));
		assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.tvAcquiesce).getVisibility());

		rows.getChildAt(0).performClick();
		EditBabyDataActivity edit = TestSupport.follow(my, EditBabyDataActivity.class);
		// The first row is the default baby, so its editor opens with the switch on.
		assertTrue(((CompoundButton) edit.findViewById(R.id.switchBtn)).isChecked());
		click(edit, R.id.rlBabyHeader);
		choose(R.id.tvAnswer1);
		// The first photo answer here starts a request on the external images Uri with an output
		// Uri extra. The test writes a PNG to that path and returns RESULT_OK with an empty
		// intent, so the image is read from the output file.
		Intent album = shadowOf(edit).getNextStartedActivity();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, album.getData());
		png(new File(((Uri) album.getParcelableExtra("output")).getPath()));
		shadowOf(edit).receiveResult(album, Activity.RESULT_OK, new Intent());
		AccountTest.waitToast("头像上传成功");
		type(edit, R.id.edtNickName, "大宝贝");
		click(edit, R.id.btnRegister);
		TestSupport.waitFor(edit::isFinishing);
		// the stored user already holds the change before the list syncs again
		Baby saved = AppXiaoer.getUser(AccountTest.app()).getBabys().get(0);
		assertEquals("大宝贝", saved.getName());
		assertTrue(saved.getIcon().startsWith("baby"));
		// The stored JSON itself holds the new name, not only the parsed User.
		assertTrue(PreferencesUtil.getUser(AccountTest.app()).contains("大宝贝"));
		controller.pause().resume();
		TestSupport.waitFor(() -> "大宝贝".equals(text(rows.getChildAt(0), R.id.tvBabyName)));
	}

	@Test
	public void editingABabyKeepsTheDefaultShownAndAFailedSaveClosesTheDialog() throws Exception {
		String userJson = AccountTest.newUser(AccountTest.newPhone(), "secret1");
		String id = new JSONObject(userJson).getString("id");
		HttpConnector.saveBabyData(id, "", "大宝", "m", "2023-1-5", "", "0", HttpConnector.SAVE_BABY_DATA);
		// The second baby is saved with 1 as its last argument and the user is fetched after both
		// saves, so the stored user lists both babies. The save reply's object becomes the Baby
		// passed to the editor.
		String second = HttpConnector.saveBabyData(id, "", "二宝", "f", "2024-1-5", "", "1", HttpConnector.SAVE_BABY_DATA);
		logIn(new JSONObject(HttpConnector.getUserData(id, HttpConnector.GET_USER_DATA)).getString("object"));
		Baby baby = new Gson().fromJson(new JSONObject(second).getString("object"), Baby.class);

		EditBabyDataActivity edit = Robolectric.buildActivity(EditBabyDataActivity.class,
				new Intent().putExtra("baby", baby)).setup().get();
		// This baby is not the default, so its switch opens off.
		assertFalse(((CompoundButton) edit.findViewById(R.id.switchBtn)).isChecked());
		click(edit, R.id.rlBabyData);
		// A date three days ahead is refused.
		pickDate(date(Calendar.DAY_OF_MONTH, 3));
		assertEquals(edit.getString(R.string.data_date_error), ShadowToast.getTextOfLatestToast());
		type(edit, R.id.edtNickName, "二");
		// A one-character name is refused before any request is made.
		click(edit, R.id.btnRegister);
		assertEquals("宝宝资料不正确", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.edtNickName, "二宝宝");
		click(edit, R.id.btnRegister);
		TestSupport.waitFor(edit::isFinishing);
		User user = AppXiaoer.getUser(AccountTest.app());
		// The server still has the first baby with its original name and 0 in acquiesce, so saving
		// the second baby changes only that baby. The stored user holds the new name.
		assertEquals(0, new JSONObject(HttpConnector.getUserData(id, HttpConnector.GET_USER_DATA))
				.getJSONObject("object").getJSONArray("babys").getJSONObject(0).getInt("acquiesce"));
		assertEquals("大宝", new JSONObject(HttpConnector.getUserData(id, HttpConnector.GET_USER_DATA))
				.getJSONObject("object").getJSONArray("babys").getJSONObject(0).getString("name"));
		assertEquals("二宝宝", user.getBabys().get(1).getName());

		// a baby that is not this user's: the server refuses and the screen stays usable
		Baby other = new Gson().fromJson("{\"id\":\"1\",\"name\":\"豆豆\",\"gender\":\"m\",\"born\":\"2024-01-01\",\"acquiesce\":0}",
				Baby.class);
		EditBabyDataActivity wrong = Robolectric.buildActivity(EditBabyDataActivity.class,
				new Intent().putExtra("baby", other)).setup().get();
		click(wrong, R.id.btnRegister);
		TestSupport.waitFor(() -> "宝宝信息不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(wrong.isFinishing());

		// a failed sync builds the list from the stored user, and back works
		TestSupport.server().failNext("/user/sync", 1);
		// With the sync failed, the list is built from the two babies in the stored user, and back
		// still finishes the screen.
		MyBabyAcitivity synced = Robolectric.buildActivity(MyBabyAcitivity.class).setup().get();
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, ((ViewGroup) synced.findViewById(R.id.llMyBaby)).getChildCount());
		click(synced, R.id.rlBack);
		assertTrue(synced.isFinishing());

		// without network the list is built from the stored user
		shadowOf((ConnectivityManager) edit.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With the network turned off, the list is built from the stored user, and its second row
		// shows the name saved above.
		MyBabyAcitivity my = Robolectric.buildActivity(MyBabyAcitivity.class).setup().get();
		ViewGroup rows = (ViewGroup) my.findViewById(R.id.llMyBaby);
		assertEquals(2, rows.getChildCount());
		assertEquals("二宝宝", text(rows.getChildAt(1), R.id.tvBabyName));
	}
}
