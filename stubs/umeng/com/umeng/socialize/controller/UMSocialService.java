/* Stand-in for the umeng social SDK's share controller, which can't be had here: a share handed
 * to it is kept as the last share and reported done. */
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMSocialService {
	public interface SnsPostListener {
		void onComplete(SHARE_MEDIA platform, int status);
	}

	public static final int STATUS_SUCCESS = 200;
	private final SocializeConfig config = new SocializeConfig();
	public SHARE_MEDIA lastPlatform;
	public String lastContent;
	public String lastUrl;

	public SocializeConfig getConfig() {
		return config;
	}

	/**
	 * Listener fires synchronously; the SDK reports after sharing.
	 */
	public void postShare(SHARE_MEDIA platform, String content, String url, SnsPostListener listener) {
		lastPlatform = platform;
		lastContent = content;
		lastUrl = url;
		if (listener != null) {
			listener.onComplete(platform, STATUS_SUCCESS);
		}
	}
}
