/* Stand-in for the umeng social SDK's platforms. */
package com.umeng.socialize.bean;

/**
 * SDK lists more platforms.
 */
public enum SHARE_MEDIA {
	SINA, QQ, WEIXIN, WEIXIN_CIRCLE
}
