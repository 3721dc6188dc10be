/*
 * Builds the local folder path and the download URL for profile photos; the folder sits on
 * external storage and the URL carries the logged-in user's uid plus a file name.
 */
package com.renvovan.rainbowchat.logic.profile.photo;

import android.content.Context;
import android.os.Environment;

import com.renvovan.rainbowchat.MyApplication;

import java.io.File;

/**
 * 个人相册照片帮助类：照片的本地保存目录及下载地址（与个人语音留言的 UploadPVoiceHelper 同一模式）。
 */
public class UploadPhotoHelper
{
	/**
	 * 获得照片的本地保存路径（带“/”结尾）。
	 *
	 * @return 如果返回null则表示SD卡不可用或不存在
	 */
	public static String getSendPhotoSavedDirHasSlash(Context context)
	{
		String s = getSendPhotoSavedDir(context);
		// A null folder stays null rather than becoming "null/".
		return s == null ? null : s + "/";
	}

	/**
	 * 获得照片的本地保存路径（位于SD卡上）。
	 *
	 * @return 如果返回null则表示SD卡不可用或不存在
	 */
	public static String getSendPhotoSavedDir(Context context)
	{
		File sdroot = Environment.getExternalStorageDirectory();
		if (sdroot != null && sdroot.exists())
			return sdroot.getAbsolutePath() + "/orangechatx_pro/photo";
		return null;
	}

	/**
	 * 照片的下载地址（缩略图为“th_”+文件名）。
	 *
	 * @return 本地用户信息不存在时返回null
	 */
	public static String getPhotoDownloadURL(Context context, String fileName)
	{
		if (MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo() != null)
		{
			// The uid is always the local user's, and the file name is appended as given, e.g. a
			// thumbnail name for the grid.
			return MyApplication.BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT + "?action=photo_d"
					+ "&user_uid=" + MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid()
					+ "&file_name=" + fileName;
		}
		return null;
	}
}
