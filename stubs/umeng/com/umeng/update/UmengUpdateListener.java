/* Stand-in for the umeng update SDK's listener. Status 0 means an update, 1 none, 3 a time-out. */
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int status, UpdateResponse updateInfo);
}
