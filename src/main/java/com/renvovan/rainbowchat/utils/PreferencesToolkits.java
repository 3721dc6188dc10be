/*
 * Keeps boolean settings in one private SharedPreferences file and wraps the app-wide and
 * per-group new-message tone switches, both reading as on until saved.
 */
package com.renvovan.rainbowchat.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本应用的本地偏好设置（SharedPreferences）读写工具。
 */
public class PreferencesToolkits
{
	/** 偏好设置文件名 */
	private final static String SHARED_PREFERENCES_NAME = "rainbowchat_preferences";

	/** App全局新消息声音提醒开关的key */
	private final static String KEY_APP_MSG_TONE_OPEN = "__app_msg_tone_open__";
	/** 群聊新消息声音提醒开关的key前缀（后接群id） */
	private final static String KEY_GROUP_MSG_TONE_OPEN_PREFIX = "__group_msg_tone_open__";

	private static SharedPreferences getSharedPreferences(Context context)
	{
		return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 保存一个布尔值设置。
	 */
	public static void set(Context context, String key, boolean value)
	{
		// commit() writes to disk synchronously and blocks the calling thread until it finishes;
		// its success result is ignored.
		getSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * 读取一个布尔值设置。
	 *
	 * @param defaultValue 尚未保存过时的默认值
	 */
	public static boolean is(Context context, String key, boolean defaultValue)
	{
		return getSharedPreferences(context).getBoolean(key, defaultValue);
	}

	/**
	 * App全局新消息声音提醒是否打开（默认打开）。
	 */
	public static boolean isAPPMsgToneOpen(Context context)
	{
		return is(context, KEY_APP_MSG_TONE_OPEN, true);
	}

	/**
	 * 指定群（世界频道的gid为"-1"）的新消息声音提醒是否打开（默认打开）。
	 */
	public static boolean isGroupMsgToneOpen(Context context, String gid)
	{
		// The per-group key is the prefix plus the gid, e.g. gid "12" gives
		// "__group_msg_tone_open__12"; a null gid concatenates as "null".
		return is(context, KEY_GROUP_MSG_TONE_OPEN_PREFIX + gid, true);
	}

	/**
	 * 设置指定群的新消息声音提醒开关。
	 */
	public static void setGroupMsgToneOpen(Context context, boolean open, String gid)
	{
		set(context, KEY_GROUP_MSG_TONE_OPEN_PREFIX + gid, open);
	}
}
