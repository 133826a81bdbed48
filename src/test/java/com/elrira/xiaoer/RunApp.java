/*
 * Launches StartAcitivity twice as the launcher would, photographing the splash and then whatever
 * screen it opens next. Each screen is rendered to a 480×800 PNG under target/screens, and its
 * visible texts are printed. No reset happens between the two launches, so the second launch sees
 * whatever preferences the first left behind.
 */
package com.elrira.xiaoer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric is the app's host here. Starts the server stand-in, launches StartAcitivity as the launcher
 * would, lets the splash time pass, follows each screen it opens and saves a PNG of each under target/screens/.
 * Run with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void start() throws Exception {
		// Only the server is started here; there is no reset, so stored preferences carry over
		// between launches.
		TestSupport.server();
		// first launch: splash, then the guide
		Activity guide = launch("1-first-launch");
		// a later launch: splash, then the main screen
		Activity main = launch("2-later-launch");
		System.out.println("screens: " + guide.getClass().getSimpleName() + ", " + main.getClass().getSimpleName());
	}

	private Activity launch(String name) throws Exception {
		Activity splash = Robolectric.buildActivity(StartAcitivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		shoot(splash, name + "-splash");
		Intent next = null;
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to ten seconds of wall time in 100 ms steps until the splash starts
		// something. If nothing starts, next stays null and the following line throws
		// NullPointerException.
		while (next == null && System.currentTimeMillis() < end) {
			TestSupport.settle(100);
			next = shadowOf(splash).getNextStartedActivity();
		}
		// The screen's class is loaded from the intent's component name and started with that
		// intent.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		// Three seconds let the screen's background loads post their results before the picture is
		// taken.
		TestSupport.settle(3000);
		shoot(screen, name + "-" + screen.getClass().getSimpleName());
		return screen;
	}

	private void shoot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view is measured and laid out at exactly the bitmap's 480×800, so the drawing
		// fills it.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println(activity.getClass().getSimpleName() + " -> " + file + " shows:" + texts);
	}

	private void collectTexts(View view, StringBuilder texts) {
		// Views that are not VISIBLE are skipped along with all their children, so only shown text
		// is collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
