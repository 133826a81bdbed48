package com.elrira.xiaoer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.elrira.xiaoer.server.Server;
import com.elrira.xiaoer.until.PreferencesUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Shared by the tests: the server stand-in, and waiting for the app's background threads. */
public class TestSupport {

	public static Server server() {
		return Server.start();
	}

	/** A fresh start for each test: server up, nobody logged in, no stored settings, the clock at today. */
	public static Server reset() {
		Context app = RuntimeEnvironment.getApplication();
		// PreferencesUtil keeps the first test's SharedPreferences in a static field
		PreferencesUtil.getPreferences(app).edit().clear().commit();
		AppXiaoer.setUser(null);
		// Moves Robolectric's SystemClock to the current wall time.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		return server();
	}

	/** Runs the main looper until the condition holds (the app's threads post their replies there). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Ten seconds of wall time. The looper is idled before each check, so a condition that is
		// already met returns without sleeping.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// A real sleep gives the app's background threads time to run and post.
			Thread.sleep(20);
		}
	}

	/** Lets background threads run for a while, delivering what they post. */
	public static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// do-while, so even settle(0) idles once. The last idle delivers what was posted during
		// the final sleep.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that the given one asked for, as Android would. */
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		// getNextStartedActivity takes the intent off the queue, so each started screen can be
		// followed only once.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " but got " + next);
		}
		return Robolectric.buildActivity(expected, next).setup().get();
	}
}
