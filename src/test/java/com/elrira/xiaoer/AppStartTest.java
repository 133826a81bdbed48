/*
 * Robolectric tests of the app's start flow, each run from TestSupport.reset. afterSplash builds
 * StartAcitivity, waits for it to queue a next screen and follows it to the expected activity. On
 * a first launch that screen is GuideActivity, whose four-page pager ends in a button that opens
 * MainActivity with fromWhere set to FROM_LOOK and finishes the guide. After
 * PreferencesUtil.setInstalled(..., false) the splash leads to MainActivity instead, whose tab
 * buttons swap which single child of fl_main_container is visible, and where back must be pressed
 * twice to leave.
 */
package com.elrira.xiaoer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.elrira.xiaoer.until.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Runs before every test, so the first-launch test sees whatever state reset leaves and sets
	 * nothing itself.
	 */
	@Before
	public void fresh() {
		TestSupport.reset();
	}

	private <T extends android.app.Activity> T afterSplash(Class<T> expected) throws Exception {
		final StartAcitivity splash = Robolectric.buildActivity(StartAcitivity.class).setup().get();
		// peekNextStartedActivity leaves the intent queued, so TestSupport.follow can still read
		// it and return the started activity as T.
		TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return TestSupport.follow(splash, expected);
	}

	@Test
	public void firstLaunchShowsGuideWhoseLastPageOpensMain() throws Exception {
		GuideActivity guide = afterSplash(GuideActivity.class);
		assertFalse(PreferencesUtil.hasInstalled(guide));
		ViewPager pager = (ViewPager) guide.findViewById(R.id.vpGuide);
		assertEquals(4, pager.getAdapter().getCount());
		// Index 3 is the last of the four pages, counted from 0.
		pager.setCurrentItem(3);
		TestSupport.settle(100);
		View start = null;
		// The pager holds several page views at once and each holds its own btnRightNow; the one
		// left visible is the one the last page shows.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View button = pager.getChildAt(i).findViewById(R.id.btnRightNow);
			if (button.getVisibility() == View.VISIBLE) {
				start = button;
			}
		}
		start.performClick();
		// getNextStartedActivity takes the intent off the queue.
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(MainActivity.FROM_LOOK, next.getIntExtra("fromWhere", -1));
		assertTrue(guide.isFinishing());
	}

	@Test
	public void laterLaunchOpensHomeTabAndTabsSwitchAndBackTwiceLeaves() throws Exception {
		// With this flag stored before the splash runs, the splash goes straight to MainActivity
		// rather than the guide.
		PreferencesUtil.setInstalled(RuntimeEnvironment.getApplication(), false);
		MainActivity main = afterSplash(MainActivity.class);
		// Each tab is recognised by a top-bar view that only its own layout contains.
		assertTrue(visible(main).findViewById(R.id.rlMainTop) != null);
		main.findViewById(R.id.rbExpert).performClick();
		TestSupport.settle(50);
		assertTrue(visible(main).findViewById(R.id.rlExpertTalkTop) != null);
		main.findViewById(R.id.rbMine).performClick();
		TestSupport.settle(50);
		assertTrue(visible(main).findViewById(R.id.rlLoginTop) != null);
		main.findViewById(R.id.rbEvaluation).performClick();
		TestSupport.settle(50);
		assertTrue(visible(main).findViewById(R.id.evaluationtop) != null);

		// The first back only shows the press_again_to_quit toast and keeps the activity; the
		// second back finishes it.
		main.onBackPressed();
		assertEquals(main.getString(R.string.press_again_to_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** The one tab view of the container that shows. */
	private View visible(MainActivity main) {
		// Asserts that at most one child is visible and returns it, or null if none is.
		ViewGroup container = (ViewGroup) main.findViewById(R.id.fl_main_container);
		View shown = null;
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
				assertTrue("only one tab shows", shown == null);
				shown = container.getChildAt(i);
			}
		}
		return shown;
	}
}
