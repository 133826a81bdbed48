/*
 * Robolectric tests drive the topic screens (category, all and question lists, a topic's detail
 * page, the post form and the my-topics screen) against the test server reached through
 * HttpConnector. Each test seeds data by calling the server directly, then opens a screen and
 * waits on TestSupport.waitFor for its asynchronous reply before asserting on rows, toasts, header
 * and footer texts, or the intents the screen starts. Failure cases arm
 * TestSupport.server().failNext with a request path. They then check that the screen shows the
 * BUSY toast, closes its dialog and recovers on a later pull or press. Seeding must come before
 * the screen opens or before the pull that should pick the data up.
 */
package com.elrira.xiaoer;

import static com.elrira.xiaoer.ExpertTalkTest.BUSY;
import static com.elrira.xiaoer.ExpertTalkTest.ask;
import static com.elrira.xiaoer.ExpertTalkTest.failPulls;
import static com.elrira.xiaoer.ExpertTalkTest.header;
import static com.elrira.xiaoer.ExpertTalkTest.loaded;
import static com.elrira.xiaoer.ExpertTalkTest.login;
import static com.elrira.xiaoer.ExpertTalkTest.next;
import static com.elrira.xiaoer.ExpertTalkTest.open;
import static com.elrira.xiaoer.ExpertTalkTest.pickImage;
import static com.elrira.xiaoer.ExpertTalkTest.pull;
import static com.elrira.xiaoer.ExpertTalkTest.releaseTwice;
import static com.elrira.xiaoer.ExpertTalkTest.number;
import static com.elrira.xiaoer.ExpertTalkTest.row;
import static com.elrira.xiaoer.ExpertTalkTest.footer;
import static com.elrira.xiaoer.ExpertTalkTest.inWindow;
import static com.elrira.xiaoer.ExpertTalkTest.tapInWindow;
import static com.elrira.xiaoer.ExpertTalkTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.fragment.FragmentExpert;
import com.elrira.xiaoer.net.HttpConnector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Topics: the lists, a topic's page, posting one, and my topics. */
@RunWith(RobolectricTestRunner.class)
public class TopicTest {

	/**
	 * Runs before every test, so no user, topic or armed failure carries over; tests that need a
	 * user call login() themselves.
	 */
	@Before
	public void loggedOut() {
		TestSupport.reset();
	}

	/** Posts a topic for the user through the server, as the post screen would. */
	static void post(User user, String cat, String title) throws Exception {
		// Sends a topic with fixed content through the same connector call the post screen uses,
		// so it lands in the user's published list and in the category lists.
		String reply = HttpConnector.sendTopic(title, cat, "话题内容写在这里", user.getId(), "", HttpConnector.SEND_TOPIC);
		// A code of 0 is taken as success; checking it here makes a rejected post fail at the
		// seeding step rather than later in a list assertion.
		assertEquals(0, new JSONObject(reply).getInt("code"));
	}

	@Test
	public void listsShowTopicsByCategoryAllAndQuestionsAndOpenDetails() throws Exception {
		// The "topic" extra picks which list the activity shows; TOPIC_MIND gives the category
		// titled 心理话题.
		TopicListActivity mind = open(TopicListActivity.class, "topic", FragmentExpert.TOPIC_MIND);
		ListView list = loaded(mind, R.id.lvTopic);
		assertEquals("心理话题", text(mind.findViewById(R.id.rlTopicListTop), R.id.tvGetPwd));
		View last = row(list, list.getAdapter().getCount() - 1);
		assertEquals("宝宝特别黏妈妈", text(last, R.id.tvContent));
		last.performClick();
		assertEquals(4, next(mind, TopicDetailsActivity.class).getIntExtra("id", -1));
		// The boolean picks the gesture: false pulls down to refresh and is reported in the
		// header, true pulls up to load more and is reported in the footer.
		pull(mind.findViewById(R.id.refresh_view), false);
		TestSupport.waitFor(() -> "刷新成功".equals(ExpertTalkTest.header(mind)));
		pull(mind.findViewById(R.id.refresh_view), true);
		TestSupport.waitFor(() -> "加载成功".equals(footer(mind)));
		// After the second page there is nothing left, so this pull-up ends with the load_no toast
		// instead of a footer text.
		pull(mind.findViewById(R.id.refresh_view), true);
		assertEquals(mind.getString(R.string.load_no), ShadowToast.getTextOfLatestToast());

		TopicListActivity all = open(TopicListActivity.class, "topic", FragmentExpert.TOPIC_ALL);
		assertEquals("全部话题", text(all.findViewById(R.id.rlTopicListTop), R.id.tvGetPwd));
		// The all list mixes categories, so it holds at least the four seeded rows.
		assertTrue(loaded(all, R.id.lvTopic).getAdapter().getCount() >= 4);

		User user = login();
		// One question to the expert gives both question lists a first row; unanswered questions
		// carry the 【未回答】 prefix.
		ask(user, "2", "宝宝几点睡合适", "1", "");
		for (int mode : new int[] { FragmentExpert.EXPERT_QUESTION, FragmentExpert.MY_ALL_QUESTION }) {
			TopicListActivity qa = open(TopicListActivity.class, "topic", mode);
			View first = row(loaded(qa, R.id.lvTopic), 0);
			assertEquals("向李强教授提问", text(first, R.id.tvUserName));
			assertEquals("【未回答】宝宝几点睡合适", text(first, R.id.tvContent));
			first.performClick();
			// Question rows open ExpertQusDetailsActivity, not the topic detail page.
			next(qa, ExpertQusDetailsActivity.class);
		}
	}

	@Test
	public void topicPageShowsImagesExpertAndCommentsAndTakesCommentsFavouritesShareAndDelete() throws Exception {
		User user = login();
		TopicDetailsActivity page = open(TopicDetailsActivity.class, "id", 1);
		// topic is filled only when the detail reply arrives, so waiting on it makes sure the
		// views below are populated.
		TestSupport.waitFor(() -> page.topic != null);
		assertEquals("宝宝六个多月了还不会翻身正常吗", text(page.getWindow().getDecorView(), R.id.tvTopicTitle));
		assertEquals("王丽", text(page.getWindow().getDecorView(), R.id.tvExpertName));
		ViewGroup comments = (ViewGroup) page.findViewById(R.id.llCommentContent);
		assertTrue(comments.getChildCount() >= 1);

		((ViewGroup) ((ViewGroup) page.findViewById(R.id.llImageContent)).getChildAt(0)).getChildAt(0).performClick();
		// Tapping the first thumbnail starts the pager at index 0.
		Intent images = next(page, ImagePagerActivity.class);
		assertEquals(0, images.getIntExtra("image_index", -1));
		// The pager is built from the captured intent; one page means seeded topic 1 carries a
		// single image.
		ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, images).setup().get();
		assertEquals(1, ((ViewPager) pager.findViewById(R.id.vpImage)).getAdapter().getCount());
		page.findViewById(R.id.ivExpertHead).performClick();
		assertEquals(1, next(page, ExpertDetailsActivity.class).getIntExtra("expertId", -1));

		((EditText) page.findViewById(R.id.edtComment)).setText("多练习趴着");
		// Sending puts the new comment at position 0, so the list shows newest first.
		page.findViewById(R.id.btnSend).performClick();
		TestSupport.waitFor(() -> "多练习趴着".equals(text(comments.getChildAt(0), R.id.tvCommentContent)));
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// Pull-up on the detail page loads further comments.
		pull(page.findViewById(R.id.refresh_view), true);
		TestSupport.waitFor(() -> "加载成功".equals(footer(page)));

		// llMore opens a popup window; tapInWindow reaches buttons inside that window rather than
		// the activity layout.
		page.findViewById(R.id.llMore).performClick();
		tapInWindow(page, R.id.btnCollect);
		TestSupport.waitFor(() -> page.topic.getFaved() == 1);
		page.findViewById(R.id.llMore).performClick();
		assertEquals("取消收藏", ((TextView) inWindow(page, R.id.btnCollect)).getText().toString());
		tapInWindow(page, R.id.btnCollect);
		TestSupport.waitFor(() -> page.topic.getFaved() == 0);
		page.findViewById(R.id.llMore).performClick();
		tapInWindow(page, R.id.llWeChat);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		// The share link is SHARE_URL, then /topic/, the user id and the topic id; for user 5 and
		// topic 1 that ends in /topic/5/1.
		assertEquals(HttpConnector.SHARE_URL + "/topic/" + user.getId() + "/1", AppXiaoer.mController.lastUrl);

		// Category "4" is listed under TOPIC_MIND, and as the newest topic it becomes the first
		// row there.
		post(user, "4", "我的话题要删除");
		TopicListActivity mine = open(TopicListActivity.class, "topic", FragmentExpert.TOPIC_MIND);
		row(loaded(mine, R.id.lvTopic), 0).performClick();
		// follow returns the started activity itself, where next only returns its intent.
		TopicDetailsActivity own = TestSupport.follow(mine, TopicDetailsActivity.class);
		TestSupport.waitFor(() -> own.topic != null);
		own.findViewById(R.id.llMore).performClick();
		tapInWindow(own, R.id.btnDelete);
		// Deleting one's own topic finishes the page before the success toast is checked.
		TestSupport.waitFor(own::isFinishing);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void commentsOfOneUserAllShowItsAvatar() throws Exception {
		User user = login();
		// The uploaded png is the 8-pixel-wide avatar that the final wait looks for.
		HttpConnector.uploadAvatar(user.getId(), "", ExpertTalkTest.png());
		post(user, "4", "两条评论同一个头像");
		TopicListActivity mind = open(TopicListActivity.class, "topic", FragmentExpert.TOPIC_MIND);
		row(loaded(mind, R.id.lvTopic), 0).performClick();
		int id = next(mind, TopicDetailsActivity.class).getIntExtra("id", -1);
		// Two comments by the same user give two rows that both need the same avatar.
		HttpConnector.sendComment(user.getId(), id + "", "第一条", HttpConnector.SEND_COMMENT);
		HttpConnector.sendComment(user.getId(), id + "", "第二条", HttpConnector.SEND_COMMENT);
		TopicDetailsActivity page;
		// Holding the server lock keeps the detail reply from being served until open has
		// returned.
		synchronized (TestSupport.server()) { // the page's reply comes after it has opened
			page = open(TopicDetailsActivity.class, "id", id);
		}
		// Polls every 20 ms for at most 500 rounds, about 10 seconds, until the main looper has
		// work queued, that is, until the page's reply has been posted.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(20);
		}
		// Running the queued work under the lock makes both rows request the avatar before the
		// server can answer either, so the test covers overlapping requests for one image.
		synchronized (TestSupport.server()) { // every row asks for the avatar before it arrives
			shadowOf(Looper.getMainLooper()).idle();
		}
		ViewGroup comments = (ViewGroup) page.findViewById(R.id.llCommentContent);
		// the uploaded avatar is 8 pixels wide, the default one 48
		TestSupport.waitFor(() -> comments.getChildCount() == 2 && avatarWidth(comments, 0) == 8 && avatarWidth(comments, 1) == 8);
	}

	/**
	 * Reads the pixel width of the bitmap shown in a comment row's head image; the cast expects
	 * the image to hold a BitmapDrawable.
	 */
	private static int avatarWidth(ViewGroup comments, int row) {
		ImageView head = (ImageView) comments.getChildAt(row).findViewById(R.id.ivCommentUserHead);
		return ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void postingATopicWithImagesShowsItInTheListsAndMyTopics() throws Exception {
		login();
		// setup() runs the activity through create, start and resume, so the form is ready for
		// clicks.
		ReleaseTopicAcitivity form = Robolectric.buildActivity(ReleaseTopicAcitivity.class).setup().get();
		form.findViewById(R.id.tvSort).performClick();
		tapInWindow(form, R.id.llNutri);
		assertEquals("营养", text(form.getWindow().getDecorView(), R.id.tvSort));
		((EditText) form.findViewById(R.id.edtTitle)).setText("辅食可以加盐吗");
		((EditText) form.findViewById(R.id.edtContent)).setText("一岁以内的宝宝辅食要不要加盐");
		// pickImage adds one gallery image to the form.
		pickImage(form);
		// External storage must report mounted for the camera option to start the capture intent.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		form.findViewById(R.id.ivCamera).performClick();
		// tvAnswer2 in the popup is the camera choice; the form starts ACTION_IMAGE_CAPTURE for a
		// result.
		tapInWindow(form, R.id.tvAnswer2);
		Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// The camera result returns an 8×8 bitmap in the "data" extra, which adds the second image
		// row.
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertEquals(2, ((ViewGroup) form.findViewById(R.id.llImg)).getChildCount());
		form.findViewById(R.id.btnRegister).performClick();
		TestSupport.waitFor(form::isFinishing);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

		TopicListActivity nutri = open(TopicListActivity.class, "topic", FragmentExpert.TOPIC_NUTRI);
		row(loaded(nutri, R.id.lvTopic), 0).performClick();
		TopicDetailsActivity page = TestSupport.follow(nutri, TopicDetailsActivity.class);
		TestSupport.waitFor(() -> page.topic != null);
		assertEquals("辅食可以加盐吗", page.topic.getTitle());
		// Both the gallery image and the camera photo reach the posted topic.
		assertEquals(2, page.topic.getImgs().size());
		MyTopicActivity mine = Robolectric.buildActivity(MyTopicActivity.class).setup().get();
		final ViewGroup published = (ViewGroup) mine.findViewById(R.id.llNotices);
		TestSupport.waitFor(() -> published.getChildCount() == 1);
		// My topics prefixes each title with its category in brackets.
		assertEquals("【营养】辅食可以加盐吗", text(published.getChildAt(0), R.id.tvContent));
	}

	@Test
	public void myTopicsShowPublishedAndFavouritedTopics() throws Exception {
		User user = login();
		post(user, "1", "我发布的第一个话题");
		// Favouriting topic 2 fills the second tab checked below.
		HttpConnector.collectTopic(user.getId(), "2", HttpConnector.COLLECT_TOPIC);
		MyTopicActivity mine = Robolectric.buildActivity(MyTopicActivity.class).setup().get();
		final ViewGroup published = (ViewGroup) mine.findViewById(R.id.llNotices);
		TestSupport.waitFor(() -> published.getChildCount() == 1);
		assertEquals("【教育】我发布的第一个话题", text(published.getChildAt(0), R.id.tvContent));
		published.getChildAt(0).findViewById(R.id.llTopic).performClick();
		next(mine, TopicDetailsActivity.class);

		// tvMailLogin switches the screen to the favourites list in llQuestionAnswer.
		mine.findViewById(R.id.tvMailLogin).performClick();
		final ViewGroup favourites = (ViewGroup) mine.findViewById(R.id.llQuestionAnswer);
		TestSupport.waitFor(() -> favourites.getChildCount() == 1);
		assertEquals("【营养】一岁半挑食怎么办", text(favourites.getChildAt(0), R.id.tvContent));
		favourites.getChildAt(0).findViewById(R.id.llTopic).performClick();
		assertEquals(2, next(mine, TopicDetailsActivity.class).getIntExtra("id", -1));
	}

	@Test
	public void refreshedListsShowTheNewRows() throws Exception {
		User user = login();
		TopicListActivity school = open(TopicListActivity.class, "topic", FragmentExpert.TOPIC_SCHOOL);
		final ListView topics = loaded(school, R.id.lvTopic);
		// Building the first row before posting means the refresh must replace existing rows, not
		// just fill an empty list.
		row(topics, 0);
		post(user, "3", "刚发的入园话题");
		pull(school.findViewById(R.id.refresh_view), false);
		TestSupport.waitFor(() -> "刚发的入园话题".equals(text(row(topics, 0), R.id.tvContent)));

		ask(user, "1", "第一个问题", "1", "");
		TopicListActivity asked = open(TopicListActivity.class, "topic", FragmentExpert.MY_ALL_QUESTION);
		final ListView questions = loaded(asked, R.id.lvTopic);
		row(questions, 0);
		ask(user, "1", "第二个问题", "1", "");
		pull(asked.findViewById(R.id.refresh_view), false);
		// The question list refreshes to the newest question first.
		TestSupport.waitFor(() -> "【未回答】第二个问题".equals(text(row(questions, 0), R.id.tvContent)));
	}

	@Test
	public void allTopicsLoadTheNextPageAndMyTopicsFinishLoading() throws Exception {
		User user = login();
		// Eleven posts overflow one page: the first page shows 10 rows and a pull-up adds the
		// rest.
		for (int i = 0; i < 11; i++) {
			post(user, "2", "分页话题" + i);
		}
		TopicListActivity all = open(TopicListActivity.class, "topic", FragmentExpert.TOPIC_ALL);
		final ListView list = loaded(all, R.id.lvTopic);
		assertEquals(10, list.getAdapter().getCount());
		pull(all.findViewById(R.id.refresh_view), true);
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 10);
		// Row 10 is the oldest of the eleven, 分页话题0, because the first page held the ten newest.
		assertEquals("分页话题0", text(row(list, 10), R.id.tvContent));

		MyTopicActivity mine = Robolectric.buildActivity(MyTopicActivity.class).setup().get();
		final ViewGroup published = (ViewGroup) mine.findViewById(R.id.llNotices);
		// My topics also pages by 10, and the pull-up adds the eleventh and reports 加载成功.
		TestSupport.waitFor(() -> published.getChildCount() == 10);
		pull(mine.findViewById(R.id.refresh_view), true);
		TestSupport.waitFor(() -> published.getChildCount() == 11);
		assertEquals("加载成功", footer(mine));
	}

	@Test
	public void postFormChecksItsInputAndKeepsAtMostNineImages() throws Exception {
		login();
		ReleaseTopicAcitivity form = Robolectric.buildActivity(ReleaseTopicAcitivity.class).setup().get();
		((EditText) form.findViewById(R.id.edtTitle)).setText("标题够长");
		((EditText) form.findViewById(R.id.edtContent)).setText("内容也已经有十个字了吧");
		// With title and content filled but no category picked, the form rejects the post with
		// data_input_error.
		form.findViewById(R.id.btnRegister).performClick();
		assertEquals(form.getString(R.string.data_input_error), ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.tvSort).performClick();
		tapInWindow(form, R.id.llMind);
		((EditText) form.findViewById(R.id.edtTitle)).setText("短");
		form.findViewById(R.id.btnRegister).performClick();
		assertEquals(form.getString(R.string.data_input_error), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		ViewGroup images = (ViewGroup) form.findViewById(R.id.llImg);
		for (int i = 0; i < 9; i++) {
			pickImage(form);
		}
		// With nine images in place the camera button only shows the limit toast.
		form.findViewById(R.id.ivCamera).performClick();
		assertEquals("最多上传9张", ShadowToast.getTextOfLatestToast());
		// Tapping an image asks for confirmation; the positive button removes it, leaving eight.
		images.getChildAt(0).findViewById(R.id.ivTopicImage).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> images.getChildCount() == 8);

		TopicDetailsActivity page = open(TopicDetailsActivity.class, "id", 2);
		TestSupport.waitFor(() -> page.topic != null);
		// The send button stays disabled until the comment box has text.
		assertFalse(page.findViewById(R.id.btnSend).isEnabled());
		((EditText) page.findViewById(R.id.edtComment)).setText("好");
		assertTrue(page.findViewById(R.id.btnSend).isEnabled());
	}

	@Test
	public void aFailedImageUploadSendsNoTopic() throws Exception {
		User user = login();
		ReleaseTopicAcitivity form = Robolectric.buildActivity(ReleaseTopicAcitivity.class).setup().get();
		form.findViewById(R.id.tvSort).performClick();
		tapInWindow(form, R.id.llRear);
		((EditText) form.findViewById(R.id.edtTitle)).setText("上传失败的话题");
		((EditText) form.findViewById(R.id.edtContent)).setText("这张图片已经找不到了哦");
		File image = pickImage(form);
		// Deleting the picked file before sending makes the image upload fail.
		assertTrue(image.delete());
		form.findViewById(R.id.btnRegister).performClick();
		// Gives the send 1.5 seconds; the form must still be open and the server must hold no
		// topic for the user.
		TestSupport.settle(1500);
		assertFalse(form.isFinishing());
		String mine = HttpConnector.getMyReleaseTopics("1", user.getId(), HttpConnector.GET_MY_RELEASE_TOPIC);
		assertEquals(0, new JSONObject(mine).getJSONObject("object").getJSONArray("pubs").length());
	}

	@Test
	public void topicScreensGetOverFailedReplies() throws Exception {
		User user = login();
		TestSupport.server().failNext("/topic/detail", 1);
		open(TopicDetailsActivity.class, "id", 2);
		TestSupport.waitFor(() -> BUSY.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		TopicDetailsActivity page = open(TopicDetailsActivity.class, "id", 2);
		TestSupport.waitFor(() -> page.topic != null);
		ShadowToast.reset();
		// The comment commit fails once, which must also end with BUSY and no dialog showing.
		TestSupport.server().failNext("/comment/commit", 1);
		((EditText) page.findViewById(R.id.edtComment)).setText("发不出去的评论");
		page.findViewById(R.id.btnSend).performClick();
		TestSupport.waitFor(() -> BUSY.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		ask(user, "2", "宝宝几点睡合适", "1", "");
		int[] modes = { FragmentExpert.TOPIC_MIND, FragmentExpert.EXPERT_QUESTION, FragmentExpert.MY_ALL_QUESTION };
		// Each mode's request path, index for index with modes.
		String[] paths = { "/topic/cat", "/qa/publist", "/qa/asklist" };
		for (int i = 0; i < modes.length; i++) {
			ShadowToast.reset();
			// The first load fails, then a pull-down must still refresh to a non-empty list.
			TestSupport.server().failNext(paths[i], 1);
			TopicListActivity list = open(TopicListActivity.class, "topic", modes[i]);
			TestSupport.waitFor(() -> BUSY.equals(ShadowToast.getTextOfLatestToast()));
			pull(list.findViewById(R.id.refresh_view), false);
			TestSupport.waitFor(() -> "刷新成功".equals(header(list)));
			assertTrue(loaded(list, R.id.lvTopic).getAdapter().getCount() > 0);
			// With the path armed again, the next pull-down ends in the failure header 刷新失败.
			TestSupport.server().failNext(paths[i], -1);
			pull(list.findViewById(R.id.refresh_view), false);
			TestSupport.waitFor(() -> "刷新失败".equals(header(list)));
		}
	}

	@Test
	public void myTopicsEndEveryPull() throws Exception {
		User user = login();
		post(user, "1", "我发布的话题");
		HttpConnector.collectTopic(user.getId(), "2", HttpConnector.COLLECT_TOPIC);
		MyTopicActivity mine = Robolectric.buildActivity(MyTopicActivity.class).setup().get();
		final ViewGroup published = (ViewGroup) mine.findViewById(R.id.llNotices);
		TestSupport.waitFor(() -> published.getChildCount() == 1);
		failPulls(mine, "/topic/mypub", 1, 1);
		mine.findViewById(R.id.tvMailLogin).performClick();
		final ViewGroup favourites = (ViewGroup) mine.findViewById(R.id.llQuestionAnswer);
		TestSupport.waitFor(() -> favourites.getChildCount() == 1);
		failPulls(mine, "/topic/myfav", 1, 1);
		pull(mine.findViewById(R.id.refresh_view), true);
		// A pull-up after those failures must still end with the success footer.
		TestSupport.waitFor(() -> "加载成功".equals(footer(mine)));
	}

	@Test
	public void aFailedUploadSaysSoAndARejectedPostCanBeSentAgain() throws Exception {
		login();
		ReleaseTopicAcitivity form = Robolectric.buildActivity(ReleaseTopicAcitivity.class).setup().get();
		form.findViewById(R.id.tvSort).performClick();
		tapInWindow(form, R.id.llSchool);
		((EditText) form.findViewById(R.id.edtTitle)).setText("第二次才发出去");
		((EditText) form.findViewById(R.id.edtContent)).setText("第一次发送被服务器拒绝了");
		pickImage(form);
		// The image upload fails on the first press, before the topic itself is sent.
		TestSupport.server().failNext("/topic/img", 1);
		form.findViewById(R.id.btnRegister).performClick();
		TestSupport.waitFor(() -> BUSY.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ShadowToast.reset();
		TestSupport.server().failNext("/topic/send", 1);
		form.findViewById(R.id.btnRegister).performClick();
		TestSupport.waitFor(() -> BUSY.equals(ShadowToast.getTextOfLatestToast()));
		form.findViewById(R.id.btnRegister).performClick();
		TestSupport.waitFor(form::isFinishing);

		// a release that is backed out of and sent again carries the second send's images alone
		ReleaseTopicAcitivity twice = Robolectric.buildActivity(ReleaseTopicAcitivity.class).setup().get();
		twice.findViewById(R.id.tvSort).performClick();
		tapInWindow(twice, R.id.llSchool);
		((EditText) twice.findViewById(R.id.edtTitle)).setText("点了两次发布");
		((EditText) twice.findViewById(R.id.edtContent)).setText("第一次的图片还没传完又点了发布");
		// releaseTwice returns a mark number; every image of the stored topic must parse to a
		// number above it.
		int mark = releaseTwice(twice);
		String mine = HttpConnector.getMyReleaseTopics("1", AppXiaoer.getUser(twice).getId(), HttpConnector.GET_MY_RELEASE_TOPIC);
		// The newest published topic is first in pubs, so index 0 is the one just sent.
		JSONObject topic = new JSONObject(mine).getJSONObject("object").getJSONArray("pubs").getJSONObject(0);
		assertEquals("点了两次发布", topic.getString("title"));
		for (int i = 0; i < 2; i++) {
			assertTrue(number(topic.getJSONArray("imgs").getString(i)) > mark);
		}
	}
}
