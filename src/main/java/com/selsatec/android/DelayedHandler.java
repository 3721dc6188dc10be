/*
 * Posts one delayed message to a Handler on the main looper during construction, so the countdown
 * starts at once and fireRun runs on the UI thread unless stop removes the pending message first.
 */
package com.selsatec.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 延时执行器：构造后即开始计时，到时后在主线程中执行 {@link #fireRun()}；
 * 调用 {@link #stop()} 可在到时前取消。
 */
public abstract class DelayedHandler extends Handler
{
	private static final int MSG_FIRE = 1;

	/**
	 * @param delayMillis 延时（毫秒）
	 */
	public DelayedHandler(long delayMillis)
	{
		super(Looper.getMainLooper());
		sendEmptyMessageDelayed(MSG_FIRE, delayMillis);
	}

	@Override
	public void handleMessage(Message msg)
	{
		if(msg.what == MSG_FIRE)
			fireRun();
	}

	/**
	 * 取消尚未执行的延时任务。
	 */
	public void stop()
	{
		removeCallbacksAndMessages(null);
	}

	/**
	 * 到时后要执行的动作（在主线程中执行）。
	 */
	protected abstract void fireRun();
}
