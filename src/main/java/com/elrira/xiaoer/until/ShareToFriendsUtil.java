/*
 * Posts a share through the app-wide social controller. When the platform reports back, it shows a
 * success or failure toast and closes the share menu it was given.
 */
package com.elrira.xiaoer.until;

import android.app.Activity;
import android.widget.PopupWindow;

import com.elrira.xiaoer.AppXiaoer;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

/**
 * 分享到新浪、微信、朋友圈、QQ
 *
 */
public class ShareToFriendsUtil {
	private Activity activity;
	/**
	 * 分享菜单，分享完成后关闭
	 */
	private PopupWindow popupWindow;

	public ShareToFriendsUtil(Activity activity, PopupWindow popupWindow) {
		this.activity = activity;
		this.popupWindow = popupWindow;
	}

	/**
	 * 分享
	 * @param platform 分享平台
	 * @param title 标题
	 * @param content 内容
	 * @param url 链接
	 */
	public void shareIXfApp(SHARE_MEDIA platform, String title, String content, String url) {
		AppXiaoer.mController.postShare(platform, content, url, new UMSocialService.SnsPostListener() {

			// Any status other than STATUS_SUCCESS is reported as failure; the popup may be null
			// or already dismissed, hence the check before dismiss.
			@Override
			public void onComplete(SHARE_MEDIA platform, int status) {
				if (status == UMSocialService.STATUS_SUCCESS) {
					ToastUtil.showToast("分享成功", activity);
				} else {
					ToastUtil.showToast("分享失败", activity);
				}
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
	}
}
