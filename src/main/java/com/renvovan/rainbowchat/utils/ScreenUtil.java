/*
 * Wakes the screen and dismisses a non-secure keyguard for screens that must be seen at once,
 * using the application instance as the Context so no Activity is needed.
 */
package com.renvovan.rainbowchat.utils;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.renvovan.rainbowchat.MyApplication;

/**
 * 屏幕相关工具。
 */
public class ScreenUtil
{
	private final static String TAG = ScreenUtil.class.getSimpleName();

	/**
	 * 点亮屏幕并解除锁屏（用于来电等需要立即被看到的界面）。
	 */
	@SuppressLint({"InvalidWakeLockTag", "WakelockTimeout"})
	public static void wakeUpAndUnlock()
	{
		// Does nothing when the application instance is not available.
		Context context = MyApplication.getInstance2();
		if(context == null)
			return;

		// 点亮屏幕
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if(pm != null && !pm.isInteractive())
		{
			// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. Releasing right
			// after acquire leaves the screen on under its normal timeout, and the 10-second
			// timeout caps how long the lock could be held.
			PowerManager.WakeLock wl = pm.newWakeLock(
					PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "rainbowchat:bright");
			wl.acquire(10 * 1000L);
			wl.release();
		}

		// 解除（非安全）锁屏（需要 DISABLE_KEYGUARD 权限）
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		if(km != null)
		{
			try
			{
				KeyguardManager.KeyguardLock kl = km.newKeyguardLock("rainbowchat:unlock");
				kl.disableKeyguard();
			}
			catch (SecurityException e)
			{
				// A missing permission is only logged; by this point the screen has already been
				// woken.
				Log.w(TAG, "解除锁屏失败：" + e.getMessage());
			}
		}
	}
}
