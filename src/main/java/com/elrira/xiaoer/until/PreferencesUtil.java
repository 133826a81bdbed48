package com.elrira.xiaoer.until;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 本地数据存储工具类
 *
 */
public class PreferencesUtil {
	/**
	 * Cached after the first call; later calls reuse it whatever Context they pass.
	 */
	private static SharedPreferences preferences;
	public  static  String IS_FIRST_INSTALLATION="is_first_installation_";//首次安装标识
	public static String USER="user";//登录用户
	public static String MSG_TITLE="msg_title";//消息
	/**
	 * 获取本地数据
	 * @param context
	 * @return
	 */
	public static SharedPreferences getPreferences(Context context){
		if(preferences==null){
			preferences=PreferenceManager.getDefaultSharedPreferences(context);
		}
		return preferences;
	}
	/**
	 * 获取编辑器
	 * @param context
	 * @return
	 */
	private static SharedPreferences.Editor getEditor(Context context){
		return getPreferences(context).edit();
	}
	/**
	 * 获取应用是否第一次打开状态的标识
	 * @param context
	 * @return
	 */
	public static boolean hasInstalled(Context context){
		// Defaults to true when the key was never written, so a fresh install reads as true.
		return getPreferences(context).getBoolean(IS_FIRST_INSTALLATION, true);
	}
	/**
	 * 设置是否已经打开
	 * @param context
	 * @param installed 
	 */
	public static void setInstalled(Context context,boolean installed){
		SharedPreferences.Editor editor=getEditor(context);
		editor.putBoolean(IS_FIRST_INSTALLATION, installed);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
	/**
	 * 返回登录用户
	 * @param context
	 * @return
	 */
	public static String getUser(Context context){
		// Returns null when no user is stored.
		return getPreferences(context).getString(USER, null);
	}
	/**
	 * 设置登录用户
	 * @param context
	 * @param user
	 */
	public static void setUser(Context context,String user){
		SharedPreferences.Editor editor=getEditor(context);
		editor.putString(USER, user);
		editor.commit();
	}
	/**
	 * 清空登录用户数据
	 * @param context
	 */
	public static void clearUser(Context context){
		SharedPreferences.Editor editor=getEditor(context);
		// Storing null removes the key, so getUser returns null afterwards.
		editor.putString(USER, null);
		editor.commit();
	}
	
	/**
	 * 获取消息标题
	 * @param context
	 * @return
	 */
	public static String getMsgTitles(Context context){
		return getPreferences(context).getString(MSG_TITLE, null);
	}
	/**
	 * 设置消息标题
	 * @param context
	 * @param msgTitles
	 */
	public static void setMsgTitles(Context context,String msgTitles){
		SharedPreferences.Editor editor=getEditor(context);
		editor.putString(MSG_TITLE, msgTitles);
		editor.commit();
	}
}
