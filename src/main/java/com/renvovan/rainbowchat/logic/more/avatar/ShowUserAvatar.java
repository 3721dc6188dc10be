/*
 * Loads one user's avatar into an optional ImageView through AsyncBitmapLoader, using the cache
 * directory, download URL and file name from AvatarHelper. Whether the loader returns a bitmap at
 * once or delivers it later through its callback, the bitmap goes through avatarUpdate, which
 * subclasses can override.
 */
package com.renvovan.rainbowchat.logic.more.avatar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.selsatec.android.widget.AsyncBitmapLoader;

/**
 * 异步显示用户头像：先用本地缓存，没有缓存（或要求忽略缓存）时从服务端下载。
 * <p>
 * 头像加载完成后调用 {@link #avatarUpdate(Bitmap)}（默认把头像设置到 {@link #viewAvatar} 上），
 * 子类可重写它做圆角等处理。
 */
public class ShowUserAvatar
{
	protected Activity activity = null;
	/** 头像所属用户的uid */
	protected String uid = null;
	/** 显示头像的组件，可为null（只需得到头像bitmap时） */
	protected ImageView viewAvatar = null;
	/** true表示总是从服务端下载最新头像（下载失败时才用本地缓存） */
	protected boolean ignoreCache = false;
	/** 期望的头像宽、高（像素，解码时据此缩小） */
	protected int width = 0;
	protected int height = 0;

	public ShowUserAvatar(Activity activity, String uid, ImageView viewAvatar, boolean ignoreCache, int width, int height)
	{
		this.activity = activity;
		this.uid = uid;
		this.viewAvatar = viewAvatar;
		this.ignoreCache = ignoreCache;
		this.width = width;
		this.height = height;
	}

	/**
	 * 开始显示头像（异步）。已知该用户没有设置头像时不加载，保留组件上默认的头像。
	 */
	public void showCahedAvatar()
	{
		if(uid == null)
			return;
		String avatarFileName = AvatarHelper.getUserAvatarFileName(activity, uid);
		// 空串表示该用户没有设置头像；null表示用户信息未知，仍尝试从服务端下载
		if(avatarFileName != null && avatarFileName.length() == 0)
			return;

		AsyncBitmapLoader loader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDirHasSlash(activity));
		// The final argument is !ignoreCache, so with ignoreCache true the loader is told not to
		// use the cached file. Width and height limit the decoded size, e.g. 120 and 120 from
		// MoreActivity.
		Bitmap bm = loader.loadBitmap(viewAvatar, AvatarHelper.getUserAvatarDownloadURL(activity, uid), avatarFileName
				, new AsyncBitmapLoader.ImageCallBack()
				{
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap)
					{
						avatarUpdate(bitmap);
					}
				}, null, width, height, !ignoreCache);
		// A non-null return is a bitmap that is available immediately, so it is shown at once.
		// Otherwise the result arrives later through the callback.
		if(bm != null)
			avatarUpdate(bm);
	}

	/**
	 * 头像加载完成。
	 *
	 * @param bm 头像
	 */
	protected void avatarUpdate(Bitmap bm)
	{
		// A null bitmap leaves the current image in place.
		if(viewAvatar != null && bm != null)
			viewAvatar.setImageBitmap(bm);
	}
}
