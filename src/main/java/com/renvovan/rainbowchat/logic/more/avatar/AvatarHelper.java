/*
 * Static helpers that locate and show user avatars. Cached avatar files live in one directory on
 * external storage, each under the user's avatar file name. Downloads go through one URL keyed by
 * uid, and getUserAvatarFileName resolves a file name from the local user or the roster.
 * showAvatarImage combines these: it opens the cached file when it exists and otherwise hands the
 * viewer the download URL.
 */
package com.renvovan.rainbowchat.logic.more.avatar;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.impl.RosterProvider;

import java.io.File;

/**
 * 用户头像帮助类：头像的本地缓存目录、下载地址及查看大图。
 * <p>
 * 头像文件在本地缓存目录中以用户的头像文件名（UserElementEntity.getUserAvatarFileName()）保存，
 * 头像更换后文件名随之改变，因此缓存不会过期。
 */
public class AvatarHelper
{
	/**
	 * 头像的本地缓存目录（后面不带“/”）。
	 *
	 * @return 外部存储不可用时返回null
	 */
	public static String getUserAvatarSavedDir(Context context)
	{
		// Both directory getters return null when the external storage root is missing, so callers
		// must handle a missing cache directory.
		File sdcard = Environment.getExternalStorageDirectory();
		if(sdcard != null && sdcard.exists())
			return sdcard.getAbsolutePath() + "/orangechatx_pro/avatar";
		return null;
	}

	/**
	 * 头像的本地缓存目录（后面带“/”）。
	 *
	 * @return 外部存储不可用时返回null
	 */
	public static String getUserAvatarSavedDirHasSlash(Context context)
	{
		String dir = getUserAvatarSavedDir(context);
		return dir == null ? null : (dir + "/");
	}

	/**
	 * 指定用户头像的下载地址（服务端返回该用户当前的头像）。
	 *
	 * @param uid 头像所属用户的uid
	 */
	public static String getUserAvatarDownloadURL(Context context, String uid)
	{
		// Only the uid varies, e.g. uid "10001" gives the controller root followed by
		// "?user_uid=10001". The uid is appended as is.
		return MyApplication.AVATAR_DOWNLOAD_CONTROLLER_URL_ROOT + "?user_uid=" + uid;
	}

	/**
	 * 取用户的头像文件名：本地用户或好友时返回其头像文件名（没有头像时为空串），
	 * 其它用户（信息未知）返回null。
	 */
	public static String getUserAvatarFileName(Context context, String uid)
	{
		if(uid == null)
			return null;
		UserElementEntity ue = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		// The local user is checked first. Any other uid is looked up among friends, and a missing
		// roster counts as an unknown user.
		if(ue == null || !uid.equals(ue.getUser_uid()))
		{
			RosterProvider rp = MyApplication.getInstance(context).getIMClientManager().getRosterProvider();
			ue = (rp == null ? null : rp.getFriendInfoByUid(uid));
		}
		if(ue == null)
			return null;
		// A known user with no avatar name gets "", which callers can tell apart from null, the
		// marker for an unknown user.
		return ue.getUserAvatarFileName() == null ? "" : ue.getUserAvatarFileName();
	}

	/**
	 * 查看用户头像的大图：本地已缓存时直接打开本地文件，否则从服务端下载查看。
	 *
	 * @param uid 头像所属用户的uid
	 * @param avatarFileName 头像文件名，为null时按uid取（本地用户或好友）
	 */
	public static void showAvatarImage(Activity activity, String uid, String avatarFileName)
	{
		if(uid == null)
			return;
		String fileName = (avatarFileName != null ? avatarFileName : getUserAvatarFileName(activity, uid));
		String dirHasSlash = getUserAvatarSavedDirHasSlash(activity);
		// An empty name (no avatar), a missing directory or a missing file all fall back to the
		// server.
		if(!TextUtils.isEmpty(fileName) && dirHasSlash != null && new File(dirHasSlash + fileName).exists())
		{
			activity.startActivity(com.selsatec.android.IntentFactory.createImageViewActivityIntent_fromFile(activity, dirHasSlash + fileName));
		}
		else
		{
			activity.startActivity(com.selsatec.android.IntentFactory.createImageViewActivityIntent_fromUrl(activity
					, getUserAvatarDownloadURL(activity, uid), getUserAvatarSavedDir(activity)));
		}
	}
}
