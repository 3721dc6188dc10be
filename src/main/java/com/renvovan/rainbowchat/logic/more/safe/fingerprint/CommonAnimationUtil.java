/*
 * Signals a wrong input by shaking a view sideways and vibrating for 100 ms.
 */
package com.renvovan.rainbowchat.logic.more.safe.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * 输入错误时的提示动画（左右抖动并短振动）。
 */
public class CommonAnimationUtil
{
	private final Activity activity;

	public CommonAnimationUtil(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * 让指定的View左右抖动一下（同时短振动一下）。
	 */
	public void setShakeAnimation(View view)
	{
		// Moves the view 10 px to the right and back. CycleInterpolator(5) repeats this five times
		// within the 500 ms duration, so each swing takes 100 ms.
		TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
		shake.setInterpolator(new CycleInterpolator(5));
		shake.setDuration(500);
		view.startAnimation(shake);

		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// On devices without a vibrator, only the shake is shown.
		if(vibrator != null && vibrator.hasVibrator())
			vibrator.vibrate(100);
	}
}
