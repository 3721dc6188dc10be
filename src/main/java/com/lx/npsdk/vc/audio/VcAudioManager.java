/*
 * Opens the phone's microphone and earpiece as 8 kHz mono 16-bit PCM devices for a call, and can
 * mute either side. initAudio must return true before startAudio does anything, because startAudio
 * only acts when both devices exist. stopAudio releases both devices and clears the fields, and
 * initAudio calls it first, so only one pair of devices is held at a time. Input mute goes through
 * the system AudioManager, while output mute sets the volume of the current track.
 */
package com.lx.npsdk.vc.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * 通话音频设备：话筒录音（AudioRecord）与听筒放音（AudioTrack），8kHz单声道16位PCM。
 */
public class VcAudioManager {
    private static final String TAG = "VcAudioManager";

    private static final int SAMPLE_RATE = 8000;
    /** 取不到系统最小缓冲时用的缓冲大小（100ms） */
    private static final int DEFAULT_BUFFER = SAMPLE_RATE * 2 / 10;

    private AudioRecord audioRecord = null;
    private AudioTrack audioTrack = null;
    private AudioManager systemAudioManager = null;

    /**
     * 创建录音和放音设备，两者都可用时返回true。
     */
    public boolean initAudio(Context context, int audioType) {
        stopAudio();
        systemAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // getMinBufferSize returns a negative error code when the format is unsupported, so the
        // Math.max below falls back to 1600 bytes in that case.
        int inBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int outBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(inBuffer, DEFAULT_BUFFER));
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(outBuffer, DEFAULT_BUFFER),
                    AudioTrack.MODE_STREAM);
        } catch (Exception e) {
            Log.e(TAG, "【VV】initAudio fail", e);
            stopAudio();
            return false;
        }
        // A constructor can return without throwing but leave the device unusable, so the state is
        // checked as well as the exception.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Log.e(TAG, "【VV】initAudio fail, audio device not initialized");
            stopAudio();
            return false;
        }
        return true;
    }

    public void startAudio() {
        if (audioRecord == null || audioTrack == null) {
            Log.w(TAG, "【VV】startAudio|audio not initialized");
            return;
        }
        try {
            // If startRecording throws, play is skipped and the track stays idle.
            audioRecord.startRecording();
            audioTrack.play();
        } catch (IllegalStateException e) {
            Log.e(TAG, "【VV】startAudio fail", e);
        }
    }

    public void stopAudio() {
        if (audioRecord != null) {
            try {
                // stop is called only while recording, and release runs even if stop throws, so
                // the native device is always freed and the field is always cleared.
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "【VV】stop record fail", e);
            }
            audioRecord.release();
            audioRecord = null;
        }
        if (audioTrack != null) {
            try {
                if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    audioTrack.stop();
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "【VV】stop track fail", e);
            }
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * 话筒静音（系统话筒静音开关）。
     */
    public void setAudioInputMute(boolean mute) {
        // The mute is system-wide, and this field is not cleared by stopAudio, so it keeps working
        // after the devices are released.
        if (systemAudioManager != null) {
            systemAudioManager.setMicrophoneMute(mute);
        }
    }

    /**
     * 听筒静音（放音设备的音量）。
     */
    public void setAudioOutputMute(boolean mute) {
        if (audioTrack != null) {
            // The mute state is not stored, so a track created by a later initAudio starts unmuted
            // and must be muted again.
            audioTrack.setVolume(mute ? 0f : AudioTrack.getMaxVolume());
        }
    }
}
