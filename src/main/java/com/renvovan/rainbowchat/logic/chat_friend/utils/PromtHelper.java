/*
 * Plays the app's sound and vibration prompts. Most event prompts play the system default
 * notification sound through a shared media player helper. The new-message prompt adds a short
 * vibration and is skipped entirely when the app's message tone setting is off. The two calling
 * prompts start the default ringtone looping on a fresh MediaPlayer. The caller owns each looping
 * player that is returned and must pass it to stop, which stops and releases it; a null return
 * means nothing is playing.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import com.selsatec.android.MediaPlayerHelper;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

/**
 * 声音及震动提示帮助类。
 * <p>
 * 提示音使用系统默认的通知音和来电铃声；新消息提示受本APP的“消息提示音”设置
 * （PreferencesToolkits.isAPPMsgToneOpen）控制。
 */
public class PromtHelper
{
	private final static String TAG = PromtHelper.class.getSimpleName();

	/** 新消息提示时的震动时长（毫秒） */
	private final static long MESSAGE_VIBRATE_MILLIS = 200;

	/**
	 * 收到新消息时的提示：声音+震动。本APP的消息提示音关闭时不作任何提示。
	 */
	public static void messagePromt(Context context)
	{
		// The setting is checked first, so when the tone is off neither the sound nor the
		// vibration happens.
		if(!PreferencesToolkits.isAPPMsgToneOpen(context))
			return;
		playNotificationSound(context);
		vibrate(context, MESSAGE_VIBRATE_MILLIS);
	}

	/**
	 * 加好友成功（新好友到达）时的提示音。
	 */
	public static void newFriendAddSucessPromt(Context context)
	{
		playNotificationSound(context);
	}

	/**
	 * 一般性提醒（如加好友请求被拒、消息发送失败）的提示音。
	 */
	public static void tixintPromt(Context context)
	{
		playNotificationSound(context);
	}

	/**
	 * 语音留言发送时的提示音。
	 */
	public static void voiceSendPromt(Context context)
	{
		playNotificationSound(context);
	}

	/**
	 * 开始录制语音留言时的提示音。
	 */
	public static void voiceRecordingPromt(Context context)
	{
		playNotificationSound(context);
	}

	/**
	 * 礼品兑换积分成功时的提示音。
	 */
	public static void toJifenPromt(Context context)
	{
		playNotificationSound(context);
	}

	/**
	 * 通话结束（挂断、被拒、超时等）时的提示音。
	 */
	public static void playendPromt(Context context)
	{
		playNotificationSound(context);
	}

	/**
	 * 视频通话呼叫中（呼出或来电）循环播放的铃声。
	 *
	 * @return 正在播放的播放器，调用者用 {@link #stop(Context, MediaPlayer)} 停止；无法播放时返回null
	 */
	public static MediaPlayer callingPromt(Context context)
	{
		// Each call creates a new player, so two calls without a stop in between leave two
		// ringtones looping.
		return playLooping(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
	}

	/**
	 * 实时语音通话呼叫中（呼出或来电）循环播放的铃声。
	 *
	 * @return 正在播放的播放器，调用者用 {@link #stop(Context, MediaPlayer)} 停止；无法播放时返回null
	 */
	public static MediaPlayer calling2Promt(Context context)
	{
		return playLooping(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
	}

	/**
	 * 停止并释放由 {@link #callingPromt(Context)} 或 {@link #calling2Promt(Context)} 返回的播放器。
	 *
	 * @param mp 可为null
	 */
	public static void stop(Context context, MediaPlayer mp)
	{
		if(mp == null)
			return;
		try
		{
			if(mp.isPlaying())
				mp.stop();
		}
		catch (Exception e)
		{
			Log.w(TAG, "停止铃声时出错了："+e.getMessage());
		}
		// Release runs even when stop threw, so the player's resources are freed either way; the
		// player must not be used after this.
		mp.release();
	}

	private static void playNotificationSound(Context context)
	{
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// When no default notification URI is returned, nothing plays and no error is raised.
		if(uri != null)
			MediaPlayerHelper.getInstance(context).play(uri);
	}

	private static MediaPlayer playLooping(Context context, Uri uri)
	{
		if(uri == null)
			return null;
		try
		{
			// MediaPlayer.create returns null when the source cannot be prepared, and that null is
			// passed back to the caller unchanged.
			MediaPlayer mp = MediaPlayer.create(context, uri);
			if(mp != null)
			{
				mp.setLooping(true);
				mp.start();
			}
			return mp;
		}
		catch (Exception e)
		{
			Log.w(TAG, "播放铃声时出错了："+e.getMessage());
			return null;
		}
	}

	private static void vibrate(Context context, long millis)
	{
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Devices without vibration hardware get the sound only.
		if(vibrator != null && vibrator.hasVibrator())
			vibrator.vibrate(millis);
	}
}
