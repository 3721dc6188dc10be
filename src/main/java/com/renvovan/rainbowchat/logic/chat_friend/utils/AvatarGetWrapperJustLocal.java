/*
 * Loads only the current user's avatar through ShowUserAvatar, keeps the latest result in
 * localAvatarBitmap and hands it to the localAvatarGot hook, which does nothing unless a subclass
 * overrides it. refreshAvatar does nothing when no local user info is available, and the stored
 * context is cast to Activity when the loader is built.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.more.avatar.ShowUserAvatar;

/**
 *  自己的头像获取帮助类。异步获取自己的头像！
 *  
 * 
 * */
public class AvatarGetWrapperJustLocal {
	// 存储用户“自己”的头像bitmap信息
	protected Bitmap localAvatarBitmap = null;

	private Context context = null;

	public AvatarGetWrapperJustLocal(Context context) {
		this.context = context;
	}

	/**
	 * 开始加载头像。
	 */
	public void refreshAvatar(boolean ignoreCache) {
		// 获取本地用户信息
		final UserElementEntity localUser = MyApplication.getInstance(context)
				.getIMClientManager().getLocalUserInfo();
		// 如果用户信息不为空，则尝试开始获取头像
		if (localUser != null)
			tryToGetAvatar(localUser.getUser_uid(), ignoreCache);
	}

	/**
	 * 执行头像的异步获取。
	 * @param uid  要获取的哪个用户（自己或好友）的uid（如果要获取好友的就传好友的）
	 * @see ShowUserAvatar
	 */
	private void tryToGetAvatar(String uid, boolean ignoreCache) {
		// Each refresh builds a new loader, and every bitmap it delivers overwrites the field
		// before the hook runs, so the hook and getLocalAvatarBitmap see the same object.
		new ShowUserAvatar((Activity) context, uid, null, ignoreCache, 139, 139) {
			@Override
			protected void avatarUpdate(Bitmap bm) {
				localAvatarBitmap = bm;

				localAvatarGot(localAvatarBitmap);
			}
		}.showCahedAvatar();
	}

	// 默认空实现，子类可重写以处理加载完成的头像
	protected void localAvatarGot(Bitmap newLocalAvatarBitmap) {
	}

	/**
	 * 释放已经加载的头像图片Bitmap对象。
	 */
	public void releaseAvatarBitmap() {
		// The isRecycled check makes a second release harmless, but the field keeps the recycled
		// bitmap afterwards.
		if (localAvatarBitmap != null && !localAvatarBitmap.isRecycled())
			localAvatarBitmap.recycle();
	}

	public Bitmap getLocalAvatarBitmap() {
		return localAvatarBitmap;
	}
}
