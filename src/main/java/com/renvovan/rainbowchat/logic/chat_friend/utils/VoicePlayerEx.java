/*
 * Plays voice clips after routing audio to either the loudspeaker or the earpiece, as chosen at
 * construction.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.content.Context;
import android.media.AudioManager;

import com.selsatec.android.VoicePlayer;

/**
 * 语音留言播放器：在 {@link VoicePlayer} 的基础上，播放前按设定把声音切换到扬声器（外放）
 * 或听筒播放。
 */
public class VoicePlayerEx extends VoicePlayer
{
	/** true表示用扬声器（外放）播放，false表示用听筒播放 */
	private boolean speakerphoneOn = true;

	/**
	 * @param context 上下文
	 * @param speakerphoneOn true表示用扬声器（外放）播放，false表示用听筒播放
	 */
	public VoicePlayerEx(Context context, boolean speakerphoneOn)
	{
		super(context);
		this.speakerphoneOn = speakerphoneOn;
	}

	@Override
	public void play(String filePath) throws Exception
	{
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if(am != null)
		{
			// Routing is set before super.play so the clip starts on the chosen output: normal
			// mode with the speaker on plays aloud, and communication mode with the speaker off
			// uses the earpiece.
			am.setMode(speakerphoneOn ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
			am.setSpeakerphoneOn(speakerphoneOn);
		}
		super.play(filePath);
	}
}
