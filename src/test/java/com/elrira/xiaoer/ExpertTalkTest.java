/*
 * Robolectric tests for the expert talk part of the app: the expert tab, the expert list and
 * pages, asking an expert, question pages, collections and messages, and their handling of failed
 * replies and of no network. Tests register fresh users and seed questions, answers and
 * collections straight through HttpConnector, then open the screens and check what they show and
 * which activity they start next. Helpers tap views inside popup and dialog windows through the
 * shadow window manager, fake an album pick with a cursor that points at a real PNG, and drag the
 * pull layout with touch events. A test arms one failed reply on a path with
 * TestSupport.server().failNext, and TestSupport.waitFor waits until a reply reaches the views.
 */
package com.elrira.xiaoer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrira.xiaoer.entity.QuestionAnswer;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.fragment.FragmentExpert;
import com.elrira.xiaoer.net.HttpConnector;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

/** Expert talk: the tab, experts, asking them, questions, collections and messages (topics are in TopicTest). */
@RunWith(RobolectricTestRunner.class)
public class ExpertTalkTest {

	@Before
	public void loggedOut() {
		TestSupport.reset();
	}

	/** A fresh user, registered through the server and logged in. */
	static User login() throws Exception {
		// nanoTime in the mail makes each registration a new user.
		String mail = "talk" + System.nanoTime() + "@example.com";
		JSONObject reply = new JSONObject(HttpConnector.registerByMail(mail, "123456", HttpConnector.REGISTER_BY_MAIL));
		// The user comes from the "object" of the registration reply and is stored as the
		// logged-in user.
		User user = new Gson().fromJson(reply.getString("object"), User.class);
		AppXiaoer.setUser(user);
		return user;
	}

	static <T extends Activity> T open(Class<T> type, String key, int value) {
		// setup() creates and resumes the screen with one int extra, so its first requests are
		// already sent when it returns.
		return Robolectric.buildActivity(type, new Intent().putExtra(key, value)).setup().get();
	}

	/** Asks an expert through the server, as the ask screen would; returns the new question's id. */
	static int ask(User user, String expert, String title, String overt, String imgs) throws Exception {
		// The content is fixed to 问题的详细内容, which the question page test checks; overt is passed
		// through as given.
		HttpConnector.sendQuestion(user.getId(), expert, title, "问题的详细内容", overt, imgs, HttpConnector.SEND_QUESTION);
		JSONObject mine = new JSONObject(HttpConnector.getMyAllQuestion("1", user.getId(), HttpConnector.GET_ALL_MY_QUESTIONS));
		// The new question is taken as the first entry of the user's first page of questions.
		return mine.getJSONObject("object").getJSONArray("questions").getJSONObject(0).getInt("id");
	}

	/** Pulls the content down (refresh) or, scrolled to its end, up (load more), as a finger would. */
	static void pull(View layout, boolean up) throws Exception {
		// One second of main-looper time first, so earlier replies and layout work are done before
		// the drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View content = ((ViewGroup) layout).getChildAt(0);
		if (up && content instanceof ListView) {
			((ListView) content).setSelection(((ListView) content).getCount() - 1);
		} else if (up) {
			// Other content is scrolled by the height of its first child, which reaches its end.
			content.scrollTo(0, ((ViewGroup) content).getChildAt(0).getHeight());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		float y = 400, d = up ? -30 : 30;
		long t = SystemClock.uptimeMillis();
		// Down at y, one move of d, a jump to 20 times d, then up there; upward this is 400, 370
		// and -200.
		float[][] moves = { { MotionEvent.ACTION_DOWN, y }, { MotionEvent.ACTION_MOVE, y + d }, { MotionEvent.ACTION_MOVE, y + 20 * d },
				{ MotionEvent.ACTION_UP, y + 20 * d } };
		for (float[] m : moves) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) m[0], 100, m[1], 0));
		}
	}

	/** The tip under a pulled-up list (the last child of the pull layout). */
	static String footer(Activity activity) {
		ViewGroup layout = (ViewGroup) activity.findViewById(R.id.refresh_view);
		// The pull layout's last child is the load-more tip.
		return ((TextView) layout.getChildAt(layout.getChildCount() - 1)).getText().toString();
	}

	static String header(Activity activity) {
		ViewGroup layout = (ViewGroup) activity.findViewById(R.id.refresh_view);
		// The child before the last is the refresh tip.
		return ((TextView) layout.getChildAt(layout.getChildCount() - 2)).getText().toString();
	}

	/** The view with this id in the newest window (popup or dialog) that has one. */
	static View inWindow(Activity activity, int id) {
		// Every view that the activity's window manager has added; popups and dialogs come later
		// in the list than the screen itself.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		// Searching from the end makes the newest window win when several hold the same id.
		for (int i = windows.size() - 1; i >= 0; i--) {
			View v = windows.get(i).findViewById(id);
			if (v != null) {
				return v;
			}
		}
		// The error names the id's resource entry so a failure shows which view was missing.
		throw new AssertionError("no window shows " + activity.getResources().getResourceEntryName(id));
	}

	static void tapInWindow(Activity activity, int id) {
		inWindow(activity, id).performClick();
	}

	static File png() throws Exception {
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic" + System.nanoTime() + ".png");
		// An 8 by 8 RGB image written to the cache dir under a nanoTime name, so each call makes a
		// new file.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		return png;
	}

	/** Picks a small PNG from the album for the screen, handed back as the album app would. */
	static File pickImage(Activity screen) throws Exception {
		// The camera button opens a chooser window whose first entry, tvAnswer1, starts the album
		// pick.
		screen.findViewById(R.id.ivCamera).performClick();
		tapInWindow(screen, R.id.tvAnswer1);
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		final File png = png();
		Uri uri = Uri.fromFile(png);
		// Any query on the picked URI returns this cursor; every column holds the PNG path, so the
		// screen reads a real file.
		shadowOf(screen.getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public int getColumnIndex(String column) {
				return 0;
			}

			@Override
			public String getString(int column) {
				return png.getPath();
			}
		});
		// The pick returns RESULT_OK with the file URI as its data, as the album would.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		return png;
	}

	/** The list once its first page is in. */
	static ListView loaded(Activity screen, int id) throws Exception {
		final ListView list = (ListView) screen.findViewById(id);
		// The adapter is set once the first page has arrived, so a non-null adapter means the list
		// is loaded.
		TestSupport.waitFor(() -> list.getAdapter() != null);
		return list;
	}

	static View row(ListView list, int i) {
		// Builds a new row view with no convertView, so the row shows the adapter's item even if
		// it is off screen.
		return list.getAdapter().getView(i, null, list);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** What the server stand-in answers when a test makes a call fail. */
	static final String BUSY = "服务器忙，请稍后再试";

	/** A refresh and then a load more whose replies fail with these codes each end their pull. */
	static void failPulls(Activity screen, String path, int refreshCode, int loadCode) throws Exception {
		// The refresh runs first and then the load more; each failNext arms one failed reply, so
		// the pull right after it fails.
		for (boolean up : new boolean[] { false, true }) {
			TestSupport.server().failNext(path, up ? loadCode : refreshCode);
			pull(screen.findViewById(R.id.refresh_view), up);
			// A failed load more shows 加载失败 in the footer and a failed refresh shows 刷新失败 in the
			// header.
			TestSupport.waitFor(() -> up ? "加载失败".equals(footer(screen)) : "刷新失败".equals(header(screen)));
		}
	}

	static Intent next(Activity from, Class<?> expected) {
		// getNextStartedActivity removes the intent, so successive calls check successive starts.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void expertTabShowsHotTopicsAndQaAndOpensTheLists() throws Exception {
		login();
		MainActivity main = open(MainActivity.class, "fromWhere", MainActivity.FROM_DEFAULT);
		// The rbExpert button switches the main screen to the expert tab, which loads its blocks
		// into llContent.
		main.findViewById(R.id.rbExpert).performClick();
		final View tab = main.findViewById(R.id.llExpertTalk);
		final ViewGroup content = (ViewGroup) tab.findViewById(R.id.llContent);
		TestSupport.waitFor(() -> content.getChildCount() > 0);
		// The hot-topics block is the first child of llContent.
		ViewGroup hot = (ViewGroup) content.getChildAt(0);
		assertEquals("宝宝六个多月了还不会翻身正常吗", text(hot.getChildAt(0), R.id.tvTopicTitle));
		pull(tab.findViewById(R.id.refresh_view), false);
		// After a refresh the hot block is a new view, so a check on the same object shows the
		// refresh replaced it.
		TestSupport.waitFor(() -> content.getChildAt(0) != null && content.getChildAt(0) != hot);
		content.getChildAt(0).findViewById(R.id.llTopicItem).performClick();
		assertEquals(1, next(main, TopicDetailsActivity.class).getIntExtra("id", -1));

		tab.findViewById(R.id.rlNutri).performClick();
		// Each entry opens TopicListActivity with a FragmentExpert constant in "topic" that picks
		// which list it shows.
		assertEquals(FragmentExpert.TOPIC_NUTRI, next(main, TopicListActivity.class).getIntExtra("topic", -1));
		tab.findViewById(R.id.btnGetAll).performClick();
		assertEquals(FragmentExpert.TOPIC_ALL, next(main, TopicListActivity.class).getIntExtra("topic", -1));

		tab.findViewById(R.id.rlExpertTopic).performClick();
		// Tapping rlExpertTopic adds the question-and-answer block as the second child.
		TestSupport.waitFor(() -> content.getChildCount() == 2);
		ViewGroup qa = (ViewGroup) content.getChildAt(1);
		assertTrue(qa.getChildCount() > 1);
		// The last child of that block holds btnGetAll, which opens the full list of expert
		// questions.
		qa.getChildAt(qa.getChildCount() - 1).findViewById(R.id.btnGetAll).performClick();
		assertEquals(FragmentExpert.EXPERT_QUESTION, next(main, TopicListActivity.class).getIntExtra("topic", -1));
		qa.getChildAt(0).performClick();
		next(main, ExpertQusDetailsActivity.class);

		tab.findViewById(R.id.tvLeft).performClick();
		assertEquals(FragmentExpert.MY_ALL_QUESTION, next(main, TopicListActivity.class).getIntExtra("topic", -1));
		// The release button opens a popup with two choices: release a topic or ask an expert.
		tab.findViewById(R.id.ivRelease).performClick();
		tapInWindow(main, R.id.llReleaseTopic);
		next(main, ReleaseTopicAcitivity.class);
		tab.findViewById(R.id.ivRelease).performClick();
		tapInWindow(main, R.id.llAskExpert);
		next(main, ExpertActivity.class);
	}

	@Test
	public void expertListOpensAnExpertAndTheirConsultForm() throws Exception {
		login();
		ExpertActivity experts = Robolectric.buildActivity(ExpertActivity.class).setup().get();
		final ListView list = loaded(experts, R.id.lvExpert);
		assertEquals(experts.getString(R.string.expert_child), text(experts.findViewById(R.id.rlExpertTop), R.id.tvGetPwd));
		// The second row of the expert list is 李强, whose id is 2.
		View row = row(list, 1);
		assertEquals("李强", text(row, R.id.tvEXpertName));
		assertEquals("擅长领域 ： 婴幼儿营养", text(row, R.id.tvContent));
		row.findViewById(R.id.rlExpert).performClick();
		assertEquals(2, next(experts, ExpertDetailsActivity.class).getIntExtra("expertId", -1));
		// The consult button passes the expert's id and name to the ask form.
		row.findViewById(R.id.btnRefer).performClick();
		Intent consult = next(experts, ReleaseQuestionActivity.class);
		assertEquals(2, consult.getIntExtra("id", -1));
		assertEquals("李强", consult.getStringExtra("expertName"));
	}

	@Test
	public void expertPageShowsProfileAndTopicsAndIsCollectedSharedAndAsked() throws Exception {
		User user = login();
		// Expert 3 is 陈静; the page loads the profile and the expert's topics separately, so the
		// wait covers both.
		ExpertDetailsActivity page = open(ExpertDetailsActivity.class, "expertId", 3);
		final View root = page.getWindow().getDecorView();
		final ViewGroup topics = (ViewGroup) page.findViewById(R.id.llExpertTopic);
		TestSupport.waitFor(() -> "陈静".equals(text(root, R.id.tvExpertName)) && topics.getChildCount() > 0);
		assertEquals("36岁", text(root, R.id.tvExpertAge));
		assertEquals("入园前三个月可以做哪些准备", text(topics.getChildAt(0), R.id.tvTopicTitle));

		page.findViewById(R.id.llMore).performClick();
		tapInWindow(page, R.id.btnCollect);
		TestSupport.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		page.findViewById(R.id.llMore).performClick();
		// The collect button in the menu popup reads 取消收藏 once collected, so the next tap removes
		// the collection.
		assertEquals("取消收藏", ((TextView) inWindow(page, R.id.btnCollect)).getText().toString());
		tapInWindow(page, R.id.btnCollect);
		TestSupport.waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		page.findViewById(R.id.llMore).performClick();
		tapInWindow(page, R.id.llSina);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		// The share URL is SHARE_URL, then /expert/, then the user id, then the expert id.
		assertEquals(HttpConnector.SHARE_URL + "/expert/" + user.getId() + "/3", AppXiaoer.mController.lastUrl);

		page.findViewById(R.id.btnAsk).performClick();
		// The ask button passes this expert's id and name to the ask form.
		Intent ask = next(page, ReleaseQuestionActivity.class);
		assertEquals(3, ask.getIntExtra("id", -1));
		assertEquals("陈静", ask.getStringExtra("expertName"));
	}

	/**
	 * Releases the form with two images, backs out of the loading dialog while both upload replies
	 * still wait, and releases again. Returns a mark that every upload of the second send is above.
	 */
	static int releaseTwice(Activity form) throws Exception {
		pickImage(form);
		pickImage(form);
		// The main looper's queue is read so the test can tell when the first send's messages have
		// arrived.
		ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
		// Three more messages than now: the dialog's and the two upload replies.
		int queued = queue.internalGetSize() + 3; // the dialog's message and the two upload replies
		form.findViewById(R.id.btnRegister).performClick();
		// Real time is used because the upload replies come from other threads; the wait stops
		// after ten seconds even if they have not all arrived.
		for (long end = System.currentTimeMillis() + 10000; queue.internalGetSize() < queued && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		// Backing out of the loading dialog drops the first send while its upload replies are
		// still queued.
		ShadowDialog.getLatestDialog().onBackPressed();
		// An upload made here, between the two sends, gives the stored number that the second
		// send's images must be above.
		int mark = number(new JSONObject(HttpConnector.uploadTopicImage(0, png())).getString("object"));
		form.findViewById(R.id.btnRegister).performClick();
		TestSupport.waitFor(form::isFinishing);
		return mark;
	}

	/** The server numbers what it stores: "topic1010.png" is 1010. */
	static int number(String image) {
		// Every non-digit is removed before parsing; a name with no digits would throw
		// NumberFormatException.
		return Integer.parseInt(image.replaceAll("\\D", ""));
	}

	static ReleaseQuestionActivity askForm(int expert, String name, String title) {
		// The expert id and name arrive as extras, and the form shows the name in its title.
		ReleaseQuestionActivity form = Robolectric.buildActivity(ReleaseQuestionActivity.class,
				new Intent().putExtra("id", expert).putExtra("expertName", name)).setup().get();
		((EditText) form.findViewById(R.id.edtTitle)).setText(title);
		((EditText) form.findViewById(R.id.edtContent)).setText("一天只喝几口水怎么办");
		return form;
	}

	@Test
	public void askingAnExpertShowsInMyQuestionsAndTheAnswerInMessages() throws Exception {
		login();
		ReleaseQuestionActivity form = askForm(2, "李强", "宝宝不爱喝水");
		// The form's top bar reads 向 plus the expert's name plus 发问.
		assertEquals("向李强发问", text(form.findViewById(R.id.rlReleaseQuestionTop), R.id.tvGetPwd));
		pickImage(form);
		form.findViewById(R.id.btnRegister).performClick();
		TestSupport.waitFor(form::isFinishing);
		// The success toast names the expert the question went to.
		assertEquals("提问成功，请等待李强回答", ShadowToast.getTextOfLatestToast());

		TopicListActivity mine = open(TopicListActivity.class, "topic", FragmentExpert.MY_ALL_QUESTION);
		ListView list = loaded(mine, R.id.lvTopic);
		// An unanswered question is listed with the prefix 【未回答】 before its title.
		assertEquals("【未回答】宝宝不爱喝水", text(row(list, 0), R.id.tvContent));
		QuestionAnswer question = (QuestionAnswer) list.getAdapter().getItem(0);
		// The server records an answer to the question, which makes it appear on the answers tab
		// of the messages screen.
		assertTrue(TestSupport.server().answer(question.getId(), "少量多次地喂水"));

		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		// tvMailLogin switches the messages screen to its answers tab.
		messages.findViewById(R.id.tvMailLogin).performClick();
		final ViewGroup answers = (ViewGroup) messages.findViewById(R.id.llQuestionAnswer);
		TestSupport.waitFor(() -> answers.getChildCount() == 1);
		// The answer message joins the expert's name, 回答了你 and the question title.
		assertEquals("李强回答了你宝宝不爱喝水", text(answers.getChildAt(0), R.id.tvNoticeTitle));
	}

	@Test
	public void questionPageShowsQuestionAndAnswerWithImages() throws Exception {
		User user = login();
		// The image is uploaded first so the question can refer to its stored name.
		String image = new JSONObject(HttpConnector.uploadTopicImage(0, png())).getString("object");
		int id = ask(user, "1", "宝宝身高偏矮怎么办", "1", image);
		TestSupport.server().answer(id, "定期测量，保证睡眠");
		ExpertQusDetailsActivity page = open(ExpertQusDetailsActivity.class, "id", id);
		final View root = page.getWindow().getDecorView();
		TestSupport.waitFor(() -> "宝宝身高偏矮怎么办".equals(text(root, R.id.tvUserQusTitle)));
		assertEquals("问题的详细内容", text(root, R.id.tvUserQusContent));
		// The asker's name is left empty on this question, while question 1 below shows the
		// asker's name with 的提问:.
		assertEquals("", text(root, R.id.tvUserName));
		assertEquals("王丽", text(root, R.id.tvExpertName));
		assertEquals("定期测量，保证睡眠", text(root, R.id.tvExpertContent));
		((ViewGroup) ((ViewGroup) page.findViewById(R.id.llUserQusImageContent)).getChildAt(0)).getChildAt(0).performClick();
		Intent images = next(page, ImagePagerActivity.class);
		assertEquals(image, ((List<?>) images.getSerializableExtra("images")).get(0));
		assertEquals(0, images.getIntExtra("image_index", -1));
		page.findViewById(R.id.ivExpertHead).performClick();
		// The expert's head opens that expert's page; the question was asked of expert 1.
		assertEquals(1, next(page, ExpertDetailsActivity.class).getIntExtra("expertId", -1));

		ExpertQusDetailsActivity other = open(ExpertQusDetailsActivity.class, "id", 1);
		final View otherRoot = other.getWindow().getDecorView();
		TestSupport.waitFor(() -> "豆豆妈的提问:".equals(text(otherRoot, R.id.tvUserName)));
	}

	@Test
	public void myCollectionsShowArticlesAndExpertsAndOpenThem() throws Exception {
		User user = login();
		// An article and an expert are collected straight through HttpConnector so both tabs have
		// one item.
		HttpConnector.collectInformation(user.getId(), "3", HttpConnector.COLLECT_INFORMATION);
		HttpConnector.collectExpert("1", user.getId(), HttpConnector.COLLECT_EXPERT);
		MyCollectActivity page = Robolectric.buildActivity(MyCollectActivity.class).setup().get();
		final ViewGroup articles = (ViewGroup) page.findViewById(R.id.llNotices);
		TestSupport.waitFor(() -> articles.getChildCount() == 1);
		assertEquals("宝宝夜里总醒怎么办", text(articles.getChildAt(0), R.id.tvTopicTitle));
		articles.getChildAt(0).performClick();
		assertEquals(3, next(page, InformationContentActivity.class).getIntExtra("id", -1));

		// tvMailLogin switches to the collected-experts tab.
		page.findViewById(R.id.tvMailLogin).performClick();
		final ViewGroup experts = (ViewGroup) page.findViewById(R.id.llQuestionAnswer);
		TestSupport.waitFor(() -> experts.getChildCount() == 1);
		assertEquals("王丽", text(experts.getChildAt(0), R.id.tvUserName));
		experts.getChildAt(0).performClick();
		assertEquals(1, next(page, ExpertDetailsActivity.class).getIntExtra("expertId", -1));
	}

	@Test
	public void messagesShowNoticesAndAnswersAndOpenThem() throws Exception {
		User user = login();
		int id = ask(user, "3", "孩子不肯去幼儿园", "1", "");
		TestSupport.server().answer(id, "告别要简短");
		MessageActivity page = Robolectric.buildActivity(MessageActivity.class).setup().get();
		final ViewGroup notices = (ViewGroup) page.findViewById(R.id.llNotices);
		// At least two notices; the first is 晓儿新版上线啦 and starts unread.
		TestSupport.waitFor(() -> notices.getChildCount() >= 2);
		View notice = notices.getChildAt(0);
		assertEquals("晓儿新版上线啦", text(notice, R.id.tvNoticeTitle));
		assertEquals("未读", text(notice, R.id.tvReadState));
		notice.performClick();
		Intent open = next(page, NoticeActivity.class);
		assertEquals(1, open.getIntExtra("id", -1));
		// Opening a notice passes its id and the user's id, and the row then reads 已读.
		assertEquals(user.getId(), open.getStringExtra("userId"));
		assertEquals("已读", text(notice, R.id.tvReadState));

		page.findViewById(R.id.tvMailLogin).performClick();
		final ViewGroup answers = (ViewGroup) page.findViewById(R.id.llQuestionAnswer);
		TestSupport.waitFor(() -> answers.getChildCount() == 1);
		assertEquals("陈静回答了你孩子不肯去幼儿园", text(answers.getChildAt(0), R.id.tvNoticeTitle));
		assertEquals("未读", text(answers.getChildAt(0), R.id.tvReadState));
		answers.getChildAt(0).performClick();
		// An answer row opens the question page for that question's id.
		assertEquals(id, next(page, ExpertQusDetailsActivity.class).getIntExtra("id", -1));
	}

	@Test
	public void loggedOutUsersAreAskedToLogIn() throws Exception {
		MainActivity main = open(MainActivity.class, "fromWhere", MainActivity.FROM_DEFAULT);
		main.findViewById(R.id.rbExpert).performClick();
		// As a guest, both the release button and tvLeft show a 请登陆 dialog and start nothing.
		for (int id : new int[] { R.id.ivRelease, R.id.tvLeft }) {
			main.findViewById(R.id.llExpertTalk).findViewById(id).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("请登陆", shadowOf(dialog).getMessage());
			dialog.dismiss();
			assertEquals(null, shadowOf(main).getNextStartedActivity());
		}

		ExpertActivity experts = Robolectric.buildActivity(ExpertActivity.class).setup().get();
		final ListView list = loaded(experts, R.id.lvExpert);
		row(list, 0).findViewById(R.id.btnRefer).performClick();
		// The consult button in the expert list shows a different dialog, whose positive button
		// leads to LoginActivity.
		assertEquals("登录后才可向专家咨询", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click is handled through the main looper, so it is idled before the started activity
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		next(experts, LoginActivity.class);

		TopicDetailsActivity page = open(TopicDetailsActivity.class, "id", 2);
		// The test waits for the topic to load so the comment box and menu act on a loaded topic.
		TestSupport.waitFor(() -> page.topic != null);
		page.findViewById(R.id.edtComment).performClick();
		// Tapping the comment box as a guest starts login with fromWhere TOPIC_LOGIN.
		assertEquals(TopicDetailsActivity.TOPIC_LOGIN, next(page, LoginActivity.class).getIntExtra("fromWhere", -1));
		page.findViewById(R.id.llMore).performClick();
		// A guest's menu hides the delete button.
		assertEquals(View.GONE, inWindow(page, R.id.btnDelete).getVisibility());
		tapInWindow(page, R.id.btnCollect);
		next(page, LoginActivity.class);
	}

	@Test
	public void onlyQuestionsLeftPublicShowInThePublicList() throws Exception {
		login();
		ReleaseQuestionActivity closed = askForm(3, "陈静", "不公开的问题");
		// rlPublic toggles the question to private, shown as 非公开.
		closed.findViewById(R.id.rlPublic).performClick();
		assertEquals("非公开", text(closed.findViewById(R.id.rlPublic), R.id.tvPublic));
		closed.findViewById(R.id.btnRegister).performClick();
		TestSupport.waitFor(closed::isFinishing);
		ReleaseQuestionActivity open = askForm(3, "陈静", "公开的问题");
		open.findViewById(R.id.btnRegister).performClick();
		TestSupport.waitFor(open::isFinishing);

		// The public list and the user's own list are checked in turn; the newest question, the
		// public one, comes first in both.
		for (int mode : new int[] { FragmentExpert.EXPERT_QUESTION, FragmentExpert.MY_ALL_QUESTION }) {
			TopicListActivity screen = open(TopicListActivity.class, "topic", mode);
			ListView list = loaded(screen, R.id.lvTopic);
			String first = text(row(list, 0), R.id.tvContent);
			String second = text(row(list, 1), R.id.tvContent);
			assertEquals("【未回答】公开的问题", first);
			// The private question is second only in the user's own list.
			assertEquals(mode == FragmentExpert.MY_ALL_QUESTION, second.equals("【未回答】不公开的问题"));
		}

		ReleaseQuestionActivity empty = askForm(3, "陈静", "");
		pickImage(empty);
		empty.findViewById(R.id.btnRegister).performClick();
		// An empty title is refused with a toast even when an image is attached, and the form
		// stays open.
		TestSupport.waitFor(() -> "请填写问题标题和内容".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(empty.isFinishing());
		((EditText) empty.findViewById(R.id.edtTitle)).setText("补上标题的问题");
		empty.findViewById(R.id.btnRegister).performClick();
		TestSupport.waitFor(empty::isFinishing);
		User user = AppXiaoer.getUser(empty);
		int id = new JSONObject(HttpConnector.getMyAllQuestion("1", user.getId(), HttpConnector.GET_ALL_MY_QUESTIONS))
				.getJSONObject("object").getJSONArray("questions").getJSONObject(0).getInt("id");
		JSONObject asked = new JSONObject(HttpConnector.getQusDetail(id + "", user.getId(), HttpConnector.GET_QUS_DETAIL))
				.getJSONObject("question");
		assertEquals("补上标题的问题", asked.getString("title"));
		// The question sent after filling the title in carries the one image picked before.
		assertEquals(1, asked.getJSONArray("imgs").length());

		// a release that is backed out of and sent again carries the second send's images alone
		ReleaseQuestionActivity twice = askForm(3, "陈静", "点了两次发布");
		int mark = releaseTwice(twice);
		id = new JSONObject(HttpConnector.getMyAllQuestion("1", user.getId(), HttpConnector.GET_ALL_MY_QUESTIONS))
				.getJSONObject("object").getJSONArray("questions").getJSONObject(0).getInt("id");
		asked = new JSONObject(HttpConnector.getQusDetail(id + "", user.getId(), HttpConnector.GET_QUS_DETAIL))
				.getJSONObject("question");
		assertEquals("点了两次发布", asked.getString("title"));
		for (int i = 0; i < 2; i++) {
			// Both images of the stored question are numbered above the mark, so none of them came
			// from the dropped first send.
			assertTrue(number(asked.getJSONArray("imgs").getString(i)) > mark);
		}
	}

	@Test
	public void expertListsLoadOnlyPagesTheyHaveNotShown() throws Exception {
		// No login: the expert list loads for guests too.
		ExpertActivity experts = Robolectric.buildActivity(ExpertActivity.class).setup().get();
		final ListView list = loaded(experts, R.id.lvExpert);
		assertEquals(3, list.getAdapter().getCount());
		pull(experts.findViewById(R.id.refresh_view), true);
		// The three experts fit on one page; a pull-up shows 没有更多数据, adds nothing and toasts
		// load_no.
		TestSupport.waitFor(() -> "没有更多数据".equals(footer(experts)));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(experts.getString(R.string.load_no), ShadowToast.getTextOfLatestToast());

		ExpertDetailsActivity page = open(ExpertDetailsActivity.class, "expertId", 3);
		final ViewGroup topics = (ViewGroup) page.findViewById(R.id.llExpertTopic);
		// The expert's first page holds ten topics and the next pull-up adds the eleventh.
		TestSupport.waitFor(() -> topics.getChildCount() == 10);
		pull(page.findViewById(R.id.refresh_view), true);
		TestSupport.waitFor(() -> topics.getChildCount() == 11);
		pull(page.findViewById(R.id.refresh_view), true);
		// The following page is empty, and the pull still reports 加载成功.
		TestSupport.waitFor(() -> "加载成功".equals(footer(page)));
		pull(page.findViewById(R.id.refresh_view), true);
		// The next pull-up is checked with no wait: 加载失败 is shown and load_no is toasted right
		// away.
		assertEquals("加载失败", footer(page));
		assertEquals(page.getString(R.string.load_no), ShadowToast.getTextOfLatestToast());
		// a refresh starts again from page 1, so the next pages load again
		((ViewGroup) page.findViewById(R.id.refresh_view)).getChildAt(0).scrollTo(0, 0);
		pull(page.findViewById(R.id.refresh_view), false);
		TestSupport.waitFor(() -> "刷新成功".equals(header(page)));
		// A refresh brings back only the first ten topics, and the next pull-up loads the eleventh
		// again.
		assertEquals(10, topics.getChildCount());
		pull(page.findViewById(R.id.refresh_view), true);
		TestSupport.waitFor(() -> topics.getChildCount() == 11);
	}

	@Test
	public void withoutNetworkNothingIsSent() throws Exception {
		login();
		TopicDetailsActivity page = open(TopicDetailsActivity.class, "id", 2);
		TestSupport.waitFor(() -> page.topic != null);
		ViewGroup comments = (ViewGroup) page.findViewById(R.id.llCommentContent);
		int shown = comments.getChildCount();
		ConnectivityManager network = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network, sending a comment must not add a row to the comment list.
		shadowOf(network).setActiveNetworkInfo(null);
		((EditText) page.findViewById(R.id.edtComment)).setText("没有网络的评论");
		page.findViewById(R.id.btnSend).performClick();
		TestSupport.settle(500);
		assertEquals(shown, comments.getChildCount());
		pull(page.findViewById(R.id.refresh_view), true);
		// A pull-up without network toasts no_network.
		assertEquals(page.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());

		// Toasts are cleared so the toast checked next can only come from the messages screen
		// opening offline.
		ShadowToast.reset();
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		assertEquals(messages.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void expertScreensGetOverFailedReplies() throws Exception {
		login();
		// A failed first load shows BUSY, and a refresh afterwards loads all three experts.
		TestSupport.server().failNext("/index/expert", 1);
		ExpertActivity experts = Robolectric.buildActivity(ExpertActivity.class).setup().get();
		TestSupport.waitFor(() -> BUSY.equals(ShadowToast.getTextOfLatestToast()));
		pull(experts.findViewById(R.id.refresh_view), false);
		TestSupport.waitFor(() -> "刷新成功".equals(header(experts)));
		assertEquals(3, ((ListView) experts.findViewById(R.id.lvExpert)).getAdapter().getCount());
		failPulls(experts, "/index/expert", 1, 1);
		experts.findViewById(R.id.rlBack).performClick();
		assertTrue(experts.isFinishing());

		ShadowToast.reset();
		TestSupport.server().failNext("/expert/detail", 1);
		ExpertDetailsActivity failed = open(ExpertDetailsActivity.class, "expertId", 3);
		final ViewGroup topics = (ViewGroup) failed.findViewById(R.id.llExpertTopic);
		// When the expert detail fails, the topic list still loads and BUSY is toasted.
		TestSupport.waitFor(() -> BUSY.equals(ShadowToast.getTextOfLatestToast()) && topics.getChildCount() > 0);
		// The menu is tapped on the screen whose expert detail failed to load.
		failed.findViewById(R.id.llMore).performClick();
		ExpertDetailsActivity page = open(ExpertDetailsActivity.class, "expertId", 3);
		final ViewGroup shown = (ViewGroup) page.findViewById(R.id.llExpertTopic);
		TestSupport.waitFor(() -> "陈静".equals(text(page.getWindow().getDecorView(), R.id.tvExpertName)) && shown.getChildCount() > 0);
		TestSupport.server().failNext("/topic/mypub", 1);
		pull(page.findViewById(R.id.refresh_view), false);
		TestSupport.waitFor(() -> "刷新失败".equals(header(page)));

		ReleaseQuestionActivity form = askForm(3, "陈静", "图片传不上去");
		pickImage(form);
		// A failed image upload (code -1) toasts socket_time_out and must close the loading
		// dialog.
		TestSupport.server().failNext("/topic/img", -1);
		form.findViewById(R.id.btnRegister).performClick();
		TestSupport.waitFor(() -> form.getString(R.string.socket_time_out).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aReplyForTheOtherTabStaysHidden() throws Exception {
		MainActivity main = open(MainActivity.class, "fromWhere", MainActivity.FROM_DEFAULT);
		main.findViewById(R.id.rbExpert).performClick();
		View tab = main.findViewById(R.id.llExpertTalk);
		final ViewGroup content = (ViewGroup) tab.findViewById(R.id.llContent);
		final ViewGroup layout = (ViewGroup) tab.findViewById(R.id.refresh_view);
		TestSupport.waitFor(() -> content.getChildCount() == 1);
		// The refresh is started on the hot tab and the tab is switched before the reply arrives.
		pull(layout, false);
		tab.findViewById(R.id.rlExpertTopic).performClick();
		TestSupport.waitFor(() -> content.getChildCount() == 2
				&& "刷新成功".equals(((TextView) layout.getChildAt(layout.getChildCount() - 2)).getText().toString()));
		for (int i = 0; i < 2; i++) {
			View block = content.getChildAt(i);
			// The question-and-answer block is told apart by its 点击查看全部专家问答 button; only it stays
			// visible and the hot block is GONE.
			boolean qa = "点击查看全部专家问答".equals(text(block, R.id.btnGetAll));
			assertEquals(qa ? View.VISIBLE : View.GONE, block.getVisibility());
		}
	}

	@Test
	public void messagesAndCollectionsEndPullsThatFail() throws Exception {
		User user = login();
		TestSupport.server().answer(ask(user, "3", "晚上总醒", "1", ""), "白天多活动");
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		final ViewGroup notices = (ViewGroup) messages.findViewById(R.id.llNotices);
		TestSupport.waitFor(() -> notices.getChildCount() >= 2);
		// The notices and the answers use their own paths and failure codes, and each tab's pulls
		// must end on failure.
		failPulls(messages, "/notice/list", -1, 1);
		messages.findViewById(R.id.tvMailLogin).performClick();
		final ViewGroup answers = (ViewGroup) messages.findViewById(R.id.llQuestionAnswer);
		TestSupport.waitFor(() -> answers.getChildCount() == 1);
		failPulls(messages, "/qa/answers", 1, -1);

		HttpConnector.collectInformation(user.getId(), "3", HttpConnector.COLLECT_INFORMATION);
		HttpConnector.collectExpert("1", user.getId(), HttpConnector.COLLECT_EXPERT);
		MyCollectActivity collected = Robolectric.buildActivity(MyCollectActivity.class).setup().get();
		final ViewGroup articles = (ViewGroup) collected.findViewById(R.id.llNotices);
		TestSupport.waitFor(() -> articles.getChildCount() == 1);
		// Articles and experts in the collections use the paths /info/myfav and /expert/myfav; a
		// failed reply on each must end its pull.
		failPulls(collected, "/info/myfav", 1, 1);
		collected.findViewById(R.id.tvMailLogin).performClick();
		final ViewGroup experts = (ViewGroup) collected.findViewById(R.id.llQuestionAnswer);
		TestSupport.waitFor(() -> experts.getChildCount() == 1);
		failPulls(collected, "/expert/myfav", 1, 1);
	}
}
