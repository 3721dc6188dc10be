/*
 * Wraps the VcController shared by VVP2PProvider for a voice session owned by one Activity. init
 * must run first: it fetches and initialises the controller and registers a headset-plug receiver
 * on the activity. audioStart then initialises and starts audio. release unregisters the receiver,
 * uninitialises the controller and turns the speakerphone back on.
 */
package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.lx.npsdk.vc.core.VcController;

public class VoiceAloneProvider
{
	// 日志标签
	private static final String TAG = "VoiceAloneProvider";
	
	/**
	 * Non-null only between init and release; release uses that to unregister at most once.
	 */
	private BroadcastsHandler mBoardcaseHandler = null;
	// 音频播放管理类
	protected AudioManager mAudioManager = null;
	
	protected Activity parentActivity = null;

	/** 声录控制器.*/
	protected VcController myController = null;


	public VoiceAloneProvider(Activity parent) {
		super();
		this.parentActivity = parent;
	}

	/**
	 * 初始化
	 */
	protected void init() {
		mAudioManager = (AudioManager) parentActivity.getSystemService(Context.AUDIO_SERVICE);
		
		// 获取声录控制器
		myController = VVP2PProvider.getInstance(this.parentActivity).getVcController();
		// 声录控制器初始化
		myController.init(parentActivity.getApplicationContext());
		
		//注册插拔耳机广播接收者
		mBoardcaseHandler = new BroadcastsHandler();
		IntentFilter filter = new IntentFilter(); 
	    filter.addAction("android.intent.action.HEADSET_PLUG"); 
	    // Registered on the parent activity, so release must run before that activity is
	    // destroyed.
	    parentActivity.registerReceiver(mBoardcaseHandler, filter);  
	}

	private class BroadcastsHandler extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(
					Intent.ACTION_HEADSET_PLUG)) {
				// A state of 1 means a headset was plugged in, so sound is routed away from the
				// speaker. Any other value, including a missing extra, turns the speaker on.
				int state = intent.getIntExtra("state", 0);
				if (state == 1) {
					Log.d(TAG, "broadcasts speakerphone off");
					mAudioManager.setSpeakerphoneOn(false);
				} else {
					Log.d(TAG, "broadcasts speakerphone on");
					mAudioManager.setSpeakerphoneOn(true);
				}
			}
		}
	}
	
	/**
	 * 释放资源
	 */
	protected void release() {
		Log.i(TAG, "RealTimeVoiceProvider.release begin...");
		if (mBoardcaseHandler != null){
			parentActivity.unregisterReceiver(mBoardcaseHandler);
		    mBoardcaseHandler = null;
		}

		if (myController != null){
			myController.uninit();
		}

		// Leaves the speakerphone on whatever the headset state was, then drops the manager.
		if (mAudioManager != null) {
			mAudioManager.setSpeakerphoneOn(true);
			mAudioManager = null;
		}

		Log.i(TAG, "RealTimeVoiceProvider.release end...");
	}

	/**启动语音组件.*/
	protected boolean audioStart() {
		boolean res = false;
		if(myController != null) {
			// 音频初始化
			res = myController.initAudio(parentActivity.getApplicationContext(), 0);
			if (res)
				myController.startAudio();
		}
		else
		{
			Log.e(TAG, "audioStart fail,myController is null");
		}
		return res;
	}
}
