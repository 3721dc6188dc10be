/*
 * Static helpers that name short-video files and their first-frame thumbnails, give the local save
 * directory, and build download URLs. A video is named duration_md5.mp4. Its local thumbnail is
 * th_ plus that name with a .jpg extension, while the server thumbnail is th_ plus the md5 with
 * .jpg. Both URLs append the local user's uid to fixed roots from MyApplication, and both return
 * null when there is no local user.
 */
package com.renvovan.rainbowchat.logic.chat_friend.sendshortvideo;

import android.content.Context;
import android.os.Environment;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.bean.UserElementEntity;

import java.io.File;

/**
 * 短视频文件的命名、本地保存目录及下载地址帮助类（发送和接收共用）。
 * <p>
 * 短视频文件名为“时长毫秒_md5.mp4”（与语音留言同样的格式，接收方可从文件名中得知时长）；
 * 首帧预览图在本地以“th_”+短视频文件名（扩展名换为.jpg）保存，在服务端以“th_”+md5+“.jpg”保存，
 * 因此内容相同的短视频在服务端共用一张预览图。
 */
public class ReceivedShortVideoHelper
{
	/** 首帧预览图文件名前缀 */
	public final static String THUMB_FILE_NAME_PREFIX = "th_";

	/**
	 * 获取短视频（含首帧预览图）保存的绝对路径（后面带“/”后缀）。
	 *
	 * @return 保存路径，外部存储不可用时返回null
	 */
	public static String getReceivedShortVideoSavedDirHasSlash()
	{
		String dir = getReceivedShortVideoSavedDir();
		// A null directory is passed through, so callers must handle storage being unavailable.
		return dir == null ? null : (dir + "/");
	}

	/**
	 * 获取短视频（含首帧预览图）保存的绝对路径（后面不带“/”后缀）。
	 *
	 * @return 保存路径，外部存储不可用时返回null
	 */
	public static String getReceivedShortVideoSavedDir()
	{
		File sdcard = Environment.getExternalStorageDirectory();
		// Returns null when the external storage directory is null or does not exist.
		if (sdcard != null && sdcard.exists())
			return sdcard.getAbsolutePath() + "/orangechatx_pro/video";
		return null;
	}

	/**
	 * 构造短视频文件名：时长毫秒_md5.mp4。
	 *
	 * @param duration 时长（毫秒）
	 * @param fileMd5 视频文件内容的md5
	 */
	public static String constructShortVideoFileName(long duration, String fileMd5)
	{
		// Example: a duration of 5300 and md5 abc give 5300_abc.mp4.
		return String.valueOf(duration) + "_" + fileMd5 + ".mp4";
	}

	/**
	 * 构造首帧预览图在本地保存的文件名：“th_”+短视频文件名（扩展名换为.jpg）。
	 *
	 * @param shortVideoFileName 短视频文件名
	 */
	public static String constructShortVideoThumbName_localSaved(String shortVideoFileName)
	{
		if (shortVideoFileName == null)
			return null;
		int dot = shortVideoFileName.lastIndexOf('.');
		// Only the text after the last dot is dropped. For example, 5300_abc.mp4 gives
		// th_5300_abc.jpg. A name with no dot, or one that only starts with a dot, is kept whole.
		String nameNoExt = (dot > 0 ? shortVideoFileName.substring(0, dot) : shortVideoFileName);
		return THUMB_FILE_NAME_PREFIX + nameNoExt + ".jpg";
	}

	/**
	 * 构造首帧预览图在服务端存储的文件名：“th_”+md5+“.jpg”。
	 *
	 * @param shortVideoFileMd5 短视频文件内容的md5
	 */
	public static String constructShortVideoThumbName_toServer(String shortVideoFileMd5)
	{
		return THUMB_FILE_NAME_PREFIX + shortVideoFileMd5 + ".jpg";
	}

	/**
	 * 短视频的下载地址。
	 *
	 * @param fileName 短视频文件名
	 * @param fileMd5 短视频文件内容的md5（服务端按它找到文件）
	 * @return 本地用户信息不存在时返回null
	 */
	public static String getShortVideoDownloadURL(Context context, String fileName, String fileMd5)
	{
		UserElementEntity ue = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if (ue == null)
			return null;
		// The parameters are concatenated as given.
		return MyApplication.SHORTVIDEO_DOWNLOADER_CONTROLLER_URL_ROOT + "?user_uid=" + ue.getUser_uid()
				+ "&file_name=" + fileName + "&file_md5=" + fileMd5;
	}

	/**
	 * 短视频首帧预览图的下载地址。
	 *
	 * @param thumbFileName 首帧预览图在本地保存的文件名（下载后以此名保存，不参与地址）
	 * @param fileMd5 短视频文件内容的md5（服务端的预览图文件名由它构造）
	 * @return 本地用户信息不存在时返回null
	 */
	public static String getShortVideoThumbDownloadURL(Context context, String thumbFileName, String fileMd5)
	{
		UserElementEntity ue = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if (ue == null)
			return null;
		// thumbFileName is not part of the URL; the server-side name is built from the md5.
		return MyApplication.SHORTVIDEO_THUMB_DOWNLOADER_CONTROLLER_URL_ROOT + "?user_uid=" + ue.getUser_uid()
				+ "&file_name=" + constructShortVideoThumbName_toServer(fileMd5);
	}
}
