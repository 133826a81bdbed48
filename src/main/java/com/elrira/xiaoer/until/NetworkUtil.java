/*
 * Reports whether the device has a connected network; when there is no active network at all, the
 * result is false.
 */
package com.elrira.xiaoer.until;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具类
 *
 */
public class NetworkUtil {
	/**
	 * 检查网络是否可用
	 * @param context
	 * @return true 有可用的网络
	 */
	public static boolean checkNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
