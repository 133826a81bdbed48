/* Stand-in for the umeng update check, which can't be had here: it always answers that there is
 * no update (status 1). */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	public static final int NO_UPDATE = 1;
	private static UmengUpdateListener listener;

	public static void setUpdateCheckConfig(boolean check) {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	/**
	 * Answers at once; the SDK checks asynchronously.
	 */
	public static void update(Context context) {
		if (listener != null) {
			listener.onUpdateReturned(NO_UPDATE, new UpdateResponse());
		}
	}
}
