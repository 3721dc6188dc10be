/*
 * Plays one audio file at a time through the MediaPlayer kept in mediaPlayer. play frees any
 * current player before creating a new one, and sets the field only after start succeeds. Natural
 * end and playback errors both go through finishPlaying, which frees the player and notifies the
 * observer; stop frees it without notifying.
 */
package com.selsatec.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.Observer;

/**
 * 语音（音频文件）播放器：同一时间只播放一个文件，播放完成时通知设置的观察者。
 */
public class VoicePlayer
{
	private static final String TAG = VoicePlayer.class.getSimpleName();

	protected Context context;
	private MediaPlayer mediaPlayer = null;
	/** 播放完成（或播放出错结束）时被通知，update 的参数均为 null */
	private Observer onCompletionObserver = null;

	public VoicePlayer(Context context)
	{
		this.context = context;
	}

	public void setOnCompletionObserver(Observer onCompletionObserver)
	{
		this.onCompletionObserver = onCompletionObserver;
	}

	/**
	 * 播放音频文件（先停止正在播放的）。
	 *
	 * @param filePath 音频文件的完整路径
	 * @throws Exception 文件无法播放
	 */
	public void play(String filePath) throws Exception
	{
		stop();

		final MediaPlayer mp = new MediaPlayer();
		try
		{
			mp.setDataSource(filePath);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer player)
				{
					finishPlaying(player);
				}
			});
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				@Override
				public boolean onError(MediaPlayer player, int what, int extra)
				{
					Log.w(TAG, "播放出错了：what=" + what + ", extra=" + extra);
					finishPlaying(player);
					// Returning true marks the error handled, so MediaPlayer does not also call
					// the completion listener and the observer is told once.
					return true;
				}
			});
			mp.prepare();
			mp.start();
			mediaPlayer = mp;
		}
		catch (Exception e)
		{
			// The half-built player is freed before rethrowing; mediaPlayer is still null because
			// stop cleared it.
			mp.release();
			throw e;
		}
	}

	private void finishPlaying(MediaPlayer player)
	{
		// A callback from a player that is no longer current is ignored, for example one replaced
		// by stop or a newer play.
		if(player == mediaPlayer)
		{
			player.release();
			mediaPlayer = null;
			if(onCompletionObserver != null)
				onCompletionObserver.update(null, null);
		}
	}

	/**
	 * 是否正在播放。
	 */
	public boolean isPlaying()
	{
		try
		{
			return mediaPlayer != null && mediaPlayer.isPlaying();
		}
		catch (IllegalStateException e)
		{
			return false;
		}
	}

	/**
	 * 停止播放（不通知观察者）。
	 */
	public void stop()
	{
		if(mediaPlayer != null)
		{
			try
			{
				mediaPlayer.stop();
			}
			catch (IllegalStateException e)
			{
				// 尚未开始或已结束
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * 释放播放器（停止播放），不再使用时调用。
	 */
	public void release()
	{
		stop();
	}
}
