/*
 * Runs a recorded voice file through the shared voice pre-send check, shows the send prompt and,
 * only if the check passes, hands the processed file name to the subclass's processUpload.
 * Context, path and duration are fixed at construction.
 */
package com.renvovan.rainbowchat.logic.profile.voice;

import android.content.Context;

import com.renvovan.rainbowchat.logic.chat_friend.sendvoice.SendVoiceProcessor;
import com.renvovan.rainbowchat.logic.chat_friend.utils.PromtHelper;

import java.util.Observable;
import java.util.Observer;

/**
 * 个人语音发送逻辑基类。
 * <p>
 * 本类用于处理个人说说、个人状态语音文件的发送。
 */
public abstract class UploadPVoiceProcessor
{
	// 实现调试目的
	private static final String TAG = UploadPVoiceProcessor.class.getSimpleName();
	
	/** 本界面UI容器的Context */
	private Context context = null;
	/** 要发送的语音文件本地路径 */
	private String tempVoicePath = null;
	/** 要发送的语音文件时间长度 */
	private long duration = 0L;

	/** 处理后的文件名 */
	private String processedFileName = null;

	public UploadPVoiceProcessor(Context context, String tempVoicePath, long duration)
	{
		this.context = context;
		this.tempVoicePath = tempVoicePath;
		this.duration = duration;
	}

	/**
	 * 开始发送语音文件（先做发送前的预处理，通过后再进行上传处理）。
	 */
	public void doSend()
	{
		if(SendVoiceProcessor.beforeSend(this.context, this.tempVoicePath, this.duration,
				1L, new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				// This observer is the only place processedFileName is set, so processUpload gets
				// the name only if beforeSend notified it before returning true; otherwise null is
				// passed on.
				processedFileName = (String)arg;
			}
		}))
		{
			PromtHelper.voiceSendPromt(this.context);

			// 上传文件
			processUpload(processedFileName);
		}
	}

	/**
	 * 实现具体的文件上传处理。
	 * @param fileName 上传文件名
	 */
	protected abstract void processUpload(String fileName);
}
