/* Stand-in for the umeng update SDK's reply: whether a newer version exists. */
package com.umeng.update;

public class UpdateResponse {
	public boolean hasUpdate;
}
