/*
 * Records microphone audio into a file. While recording, a refresher on the main looper runs every
 * REFRESH_INTERVAL, computes the elapsed time, reads the peak amplitude and passes both to the
 * subclass callbacks. start publishes the recorder and arms the refresher only after the recorder
 * has started. stop disarms the refresher, fixes the final duration and frees the recorder.
 */
package com.selsatec.android;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

/**
 * 语音录制器：用麦克风录制 AAC（ADTS）格式的音频文件。录制中每隔一小段时间在主线程中回调当前音量
 * （{@link #volumnCaptured(double)}，为采样振幅 0~32767）和已录时长（{@link #durationChanged(long)}，毫秒）。
 */
public abstract class VoiceRecorder
{
	private static final String TAG = VoiceRecorder.class.getSimpleName();

	/** 回调音量和时长的间隔（毫秒） */
	private static final long REFRESH_INTERVAL = 100;

	protected Activity activity;
	private MediaRecorder recorder = null;
	private String filePath = null;
	private boolean recording = false;
	private long startTime = 0;
	/** 录音时长（毫秒） */
	private long duration = 0;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable refresher = new Runnable()
	{
		@Override
		public void run()
		{
			if(!recording)
				return;
			duration = SystemClock.elapsedRealtime() - startTime;
			double volumn = 0;
			try
			{
				// The field is copied to a local so that stop clearing it between the check and
				// the call cannot cause a null dereference.
				MediaRecorder r = recorder;
				if(r != null)
					volumn = r.getMaxAmplitude();
			}
			catch (Exception e)
			{
				// 录音器状态不对时不汇报音量
			}
			volumnCaptured(volumn);
			durationChanged(duration);
			// The refresher re-posts itself; the chain ends when recording is false or
			// removeCallbacks drops the pending post.
			handler.postDelayed(this, REFRESH_INTERVAL);
		}
	};

	public VoiceRecorder(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * 开始录音（正在录音时先停止之前的录音）。
	 *
	 * @param filePath 录音文件的保存路径
	 * @throws Exception 录音无法开始（如没有录音权限或麦克风被占用）
	 */
	public synchronized void start(String filePath) throws Exception
	{
		if(recording)
			stop();

		File f = new File(filePath);
		if(f.getParentFile() != null && !f.getParentFile().exists())
			f.getParentFile().mkdirs();

		MediaRecorder r = new MediaRecorder();
		try
		{
			// MediaRecorder needs this order: source, output format, encoder, output file, then
			// prepare and start; a different order throws IllegalStateException.
			r.setAudioSource(MediaRecorder.AudioSource.MIC);
			r.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			r.setOutputFile(filePath);
			r.prepare();
			r.start();
		}
		catch (Exception e)
		{
			r.release();
			throw e;
		}

		this.recorder = r;
		this.filePath = filePath;
		this.recording = true;
		this.duration = 0;
		// elapsedRealtime is unaffected by wall-clock changes. Example: if stop runs 2500 ms after
		// this value, getDuration returns 2500.
		this.startTime = SystemClock.elapsedRealtime();
		handler.post(refresher);
	}

	/**
	 * 停止录音。
	 *
	 * @return 录音文件的保存路径（没有在录音时返回 null）
	 */
	public synchronized String stop()
	{
		if(!recording)
			return null;
		recording = false;
		handler.removeCallbacks(refresher);
		duration = SystemClock.elapsedRealtime() - startTime;
		try
		{
			// stop can throw when too little audio was captured, such as right after start. The
			// error is only logged, the recorder is still freed, and the path is still returned.
			recorder.stop();
		}
		catch (Exception e)
		{
			Log.w(TAG, "停止录音时出错了：" + e.getMessage(), e);
		}
		finally
		{
			recorder.release();
			recorder = null;
		}
		return filePath;
	}

	public boolean isRecording()
	{
		return recording;
	}

	/**
	 * 本次（或最近一次）录音的时长（毫秒）。
	 */
	public long getDuration()
	{
		return duration;
	}

	/**
	 * 把录音时长清零。
	 */
	public void resetDuration()
	{
		duration = 0;
	}

	/**
	 * 录音中汇报当前音量（在主线程中调用）。
	 *
	 * @param volumn 最近一段时间的最大采样振幅 0~32767
	 */
	protected abstract void volumnCaptured(double volumn);

	/**
	 * 录音中汇报已录时长（在主线程中调用）。
	 *
	 * @param duration 毫秒
	 */
	protected abstract void durationChanged(long duration);
}
