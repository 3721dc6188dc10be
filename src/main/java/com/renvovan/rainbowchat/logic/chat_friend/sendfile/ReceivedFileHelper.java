/*
 * Works out where received big files are saved on external storage, and builds the HTTP URL that
 * fetches one file by md5 for the logged-in user from a given byte offset. Both return null when
 * their source is not available.
 */
package com.renvovan.rainbowchat.logic.chat_friend.sendfile;

import android.content.Context;
import android.os.Environment;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.bean.UserElementEntity;

import java.io.File;

/**
 * IM收到的“大”文件说明工具类。
 *
 */
public class ReceivedFileHelper
{
	/**
	 * 获取收到的“大”文件保存的绝对路径（后面带“/”后缀）。
	 * 
	 * @return 保存路径，外部存储不可用时返回null
	 */
	public static String getReceivedFileSavedDirHasSlash()
	{
		String dir = getReceivedFileSavedDir();
		// Adds a trailing slash for callers that append a file name directly; a null directory
		// passes through as null.
		return dir == null ? null : (dir + "/");
	}

	/**
	 * 获取收到的“大”文件保存的绝对路径（后面不带“/”后缀）。
	 * 
	 * @return 保存路径，外部存储不可用时返回null
	 */
	public static String getReceivedFileSavedDir()
	{
		// 取外部存储卡路径
		File sdcard = Environment.getExternalStorageDirectory();
		if (sdcard != null && sdcard.exists())
		{
			// A fixed subfolder under the external storage root; this method does not check that
			// the subfolder itself exists.
			return sdcard.getAbsolutePath() + "/orangechatx_pro/file";
		}
		return null;
	}
	
	/**
	 * 获取收到的“大”文件的HTTP下载地址。
	 *
	 * @param iContext 上下文
	 * @param fileMd5  文件md5码
	 * @param skipLength 跳过的文件长度（0表示从头下载）
	 * @return 下载地址，本地用户信息不存在时返回null
	 */
	public static String getBigFileDownloadURL(Context iContext, String fileMd5, long skipLength) {
		UserElementEntity ue = MyApplication.getInstance(iContext).getIMClientManager().getLocalUserInfo();
		if(ue != null) {
			// skip_length is the byte offset to resume from, e.g. 400 after 400 bytes were already
			// saved; user_uid comes from the IM client's local user info.
			return MyApplication.BIG_FILE_DOWNLOADER_CONTROLLER_URL_ROOT + "?user_uid=" 
							+ ue.getUser_uid() + "&file_md5=" + fileMd5 + "&skip_length=" + skipLength;	
		}
		
		return null;
	}
}
