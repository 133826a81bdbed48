/* Stand-in for the umeng update SDK's settings, which can't be had here. */
package com.umeng.update;

public class UpdateConfig {
	public static boolean debug;

	public static void setDebug(boolean isDebug) {
		debug = isDebug;
	}
}
