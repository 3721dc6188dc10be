/*
 * Loads the current user's avatar and, when a friend uid was given, the friend's avatar through
 * ShowUserAvatar, keeping each result in its own field and passing it on to the optional
 * SimpleCallback. refreshAvatar starts both loads, and each result arrives through avatarUpdate,
 * which picks the field by the isLocal flag captured for that request. The context must be an
 * Activity, because it is cast when each loader is built. releaseAvatarBitmap recycles whatever is
 * stored but leaves the fields set.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.welrilix.baselib.interfaces.SimpleCallback;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.more.avatar.ShowUserAvatar;

/**
 * 自己和好友的头像获取帮助类。异步获取自己和好友的头像！
 * 
 * */
public class AvatarGetWrapper
{
	// 存储用户“自己”的头像bitmap信息
	protected Bitmap localAvatarBitmap = null;
	// 存储好友的头像bitmap信息
	protected Bitmap friendAvatarBitmap = null;

	private Context context = null;
	// 当前聊天对话的好友uid
	protected String friendUIDForInit = null;

	/**
	 * Optional; while it is null the two ...Got hooks do nothing unless a subclass overrides them.
	 */
	private SimpleCallback simpleCallback;

	public AvatarGetWrapper(Context context, String currentFriendUid)
	{
		this.context = context;
		this.friendUIDForInit = currentFriendUid;
	}

	public void setSimpleCallback(SimpleCallback simpleCallback) {
		this.simpleCallback = simpleCallback;
	}

	/**
	 * 开始加载自己和好友的头像。
	 */
	public void refreshAvatar(boolean ignoreCache)
	{
		// 获取本地用户信息
		UserElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		// 如果用户信息不为空，则尝试开始获取头像
		if(localUser != null)
			tryToGetAvatar(true, localUser.getUser_uid(), ignoreCache);
		// 好友uid不为空时才获取好友头像
		if(friendUIDForInit != null)
			tryToGetAvatar(false, friendUIDForInit, ignoreCache);
	}

	/**
	 * 执行头像的异步获取。
	 * @param isLocal  是否获取的是自己的头像
	 * @param uid  要获取的哪个用户（自己或好友）的uid（如果要获取好友的就传好友的）
	 * @see ShowUserAvatar
	 */
	private void tryToGetAvatar(final boolean isLocal, String uid, boolean ignoreCache)
	{
		// Each call builds a fresh loader, and the captured isLocal flag lets the single
		// avatarUpdate override route the bitmap to the right field.
		new ShowUserAvatar((Activity)context, uid, null, ignoreCache, 139, 139)
		{
			@Override
			protected void avatarUpdate(Bitmap bm)
			{
				if (isLocal)
				{
					localAvatarBitmap = bm;
					localAvatarGot(localAvatarBitmap);
				}
				else
				{
					friendAvatarBitmap = bm;
					friendAvatarGot(friendAvatarBitmap);
				}
			}
		}.showCahedAvatar();
	}

	/**
	 * 回调方法：自己的头像加载完成时的回调。
	 * 
	 * @param newLocalAvatarBitmap 新的头像bitmap对象
	 */
	protected void localAvatarGot(Bitmap newLocalAvatarBitmap) {
		if (simpleCallback != null) {
			// Local and friend results both reach the same onSuccess, so a subclass overrides
			// these hooks when it must tell them apart.
			simpleCallback.onSuccess(newLocalAvatarBitmap);
		}
	}

	/**
	 * 回调方法：好友的头像加载完成时的回调。
	 * 
	 * @param newFriendAvatarBitmap 新的头像bitmap对象
	 */
	protected void friendAvatarGot(Bitmap newFriendAvatarBitmap) {
		if (simpleCallback != null) {
			simpleCallback.onSuccess(newFriendAvatarBitmap);
		}
	}

	/**
	 * 释放已经加载的头像图片Bitmap对象。
	 */
	public void releaseAvatarBitmap()
	{
		// The fields are not cleared, so the getters keep returning the recycled bitmaps until a
		// later avatarUpdate replaces them.
		if (localAvatarBitmap != null && !localAvatarBitmap.isRecycled())
			localAvatarBitmap.recycle();
		if (friendAvatarBitmap != null && !friendAvatarBitmap.isRecycled())
			friendAvatarBitmap.recycle();
	}

	public Bitmap getLocalAvatarBitmap()
	{
		return localAvatarBitmap;
	}

	public Bitmap getFriendAvatarBitmap()
	{
		return friendAvatarBitmap;
	}
}
