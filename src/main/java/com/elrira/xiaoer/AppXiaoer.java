/*
 * Holds process-wide state in static fields: the screen width, set in onCreate; one shared
 * UMSocialService; and the logged-in user. getUser fills the user cache lazily by parsing the JSON
 * stored through PreferencesUtil with Gson. setUser replaces the cache, and getUserId builds on
 * getUser, returning "0" when nobody is logged in.
 */
package com.elrira.xiaoer;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.elrira.xiaoer.entity.User;
import com.elrira.xiaoer.until.PreferencesUtil;
import com.umeng.socialize.controller.UMSocialService;

/**
 * 应用程序入口：保存登录用户、屏幕宽度和友盟分享控制器
 *
 */
public class AppXiaoer extends Application {
	/**
	 * 屏幕宽度（像素）
	 */
	public static int WIDTH;
	/**
	 * 友盟分享控制器
	 */
	public static UMSocialService mController = new UMSocialService();
	/**
	 * 登录用户，为空时从本地数据中读取
	 */
	private static User user;

	@Override
	public void onCreate() {
		super.onCreate();
		// WIDTH stays 0 until the Application's onCreate has run.
		WIDTH = getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 返回登录用户，未登录时返回null
	 * @param context
	 * @return
	 */
	public static User getUser(Context context) {
		// While nothing is stored, each call reads preferences again and returns null, so a later
		// login is picked up without a restart.
		if (user == null) {
			String userStr = PreferencesUtil.getUser(context);
			if (userStr != null) {
				user = new Gson().fromJson(userStr, User.class);
			}
		}
		return user;
	}

	/**
	 * 设置登录用户
	 * @param user
	 */
	public static void setUser(User user) {
		AppXiaoer.user = user;
	}

	/**
	 * 返回登录用户的id，未登录时返回"0"
	 * @param context
	 * @return
	 */
	public static String getUserId(Context context) {
		User user = getUser(context);
		if (user == null) {
			return "0";
		}
		return user.getId();
	}
}
