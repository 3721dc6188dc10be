/*
 * Independent helpers for the soft keyboard, the clipboard, duration text, a video's first frame
 * and the app's label; none keeps state between calls.
 */
package com.selsatec.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 常用的界面和系统工具方法。
 */
public class ToolKits
{
	private static final String TAG = ToolKits.class.getSimpleName();

	/**
	 * 隐藏输入法（软键盘）。
	 *
	 * @param view 当前持有输入焦点的组件，为 null 时取界面当前的焦点组件
	 */
	public static void hideInputMethod(Activity activity, View view)
	{
		if(activity == null)
			return;
		// Any view in the window supplies the window token that hideSoftInputFromWindow needs.
		// With no given view and nothing focused there is no token, so nothing is done.
		View v = view != null ? view : activity.getCurrentFocus();
		if(v == null)
			return;
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null)
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * 让组件获得焦点并显示输入法（软键盘）。
	 */
	public static void showInputMethod(Activity activity, View view)
	{
		if(activity == null || view == null)
			return;
		// Focus comes first because showSoftInput only acts on the view that currently has focus.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null)
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * 复制文本到系统剪贴板。
	 */
	public static void copyTextToClipborad(Context context, String text)
	{
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if(cm != null)
			cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	/**
	 * 把秒数格式化为 "分:秒"（如 75 秒为 "01:15"），满一小时的为 "时:分:秒"。
	 */
	public static String durationFormatToString(long seconds)
	{
		if(seconds < 0)
			seconds = 0;
		// Example: 3725 seconds gives h 1, m 125 / 60 = 2 and s 5, so "01:02:05". Negative input
		// has been clamped and prints "00:00".
		long h = seconds / 3600, m = (seconds % 3600) / 60, s = seconds % 60;
		if(h > 0)
			return String.format("%02d:%02d:%02d", h, m, s);
		return String.format("%02d:%02d", m, s);
	}

	/**
	 * 取视频文件的第一帧图像，失败时返回 null。
	 */
	public static Bitmap getFirstFrameForVideo(String videoFilePath)
	{
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try
		{
			mmr.setDataSource(videoFilePath);
			// OPTION_CLOSEST_SYNC at time 0 returns the sync frame nearest the start.
			return mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		}
		catch (Exception e)
		{
			Log.w(TAG, "取视频" + videoFilePath + "的第一帧失败：" + e.getMessage(), e);
			return null;
		}
		finally
		{
			// release runs on success and failure alike; an error from release itself is swallowed
			// so it cannot replace the result.
			try
			{
				mmr.release();
			}
			catch (Exception e)
			{
				// ignore
			}
		}
	}

	/**
	 * 取本应用的名称。
	 */
	public static String getAppName(Context context)
	{
		ApplicationInfo ai = context.getApplicationInfo();
		CharSequence label = context.getPackageManager().getApplicationLabel(ai);
		return label == null ? "" : label.toString();
	}
}
