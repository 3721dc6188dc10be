/*
 * Plays sounds from a raw resource id, a File or a Uri, and switches audio routing to the
 * speakerphone for calls. One shared instance keeps the Context it was first given, and every
 * player and the AudioManager are built from it. Each play call creates a new MediaPlayer, starts
 * it only if creation succeeded, and lets the player release itself when playback ends.
 */
package com.selsatec.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class MediaPlayerHelper {
    private static final String TAG = "MediaPlayerHelper";

    private static MediaPlayerHelper instance;

    /**
     * Only the first call's context is stored; later calls return the same instance and ignore
     * their argument.
     */
    public static MediaPlayerHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MediaPlayerHelper(context);
        }
        return instance;
    }

    private Context context;

    private MediaPlayerHelper(Context context) {
        this.context = context;
    }

    /**
     * No player is returned, so a started sound cannot be stopped from here; it runs to the end
     * and then releases itself.
     */
    public void play(int resId) {
        MediaPlayer mediaPlayer = createMediaPlayer(resId);
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public MediaPlayer createMediaPlayer(int resId) {
        try {
            // MediaPlayer.create returns null on failure, so the next line throws
            // NullPointerException, which the catch turns into a logged error and a null result.
            MediaPlayer mediaPlayer = MediaPlayer.create(context, resId);
            // Once playback finishes the player is released, so callers must not use it after
            // completion.
            mediaPlayer.setOnCompletionListener(mediaPlayer1 -> {
                mediaPlayer.release();
            });
            return mediaPlayer;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    public void play(File file) {
        MediaPlayer mediaPlayer = createMediaPlayer(file);
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Failures here return null without being logged.
     */
    private MediaPlayer createMediaPlayer(File file) {
        try {
            MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.fromFile(file));
            mediaPlayer.setOnCompletionListener(mediaPlayer1 -> {
                mediaPlayer.release();
            });
            return mediaPlayer;
        } catch (Exception e) {
        }
        return null;
    }

    private MediaPlayer createMediaPlayer(Uri uri) {
        try {
            MediaPlayer mediaPlayer = MediaPlayer.create(context, uri);
            mediaPlayer.setOnCompletionListener(mediaPlayer1 -> {
                mediaPlayer.release();
            });
            return mediaPlayer;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    public void play(Uri uri) {
        MediaPlayer mediaPlayer = createMediaPlayer(uri);
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public AudioManager createAudioManager() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager;
    }

    public void audioSpeakerphoneOn() {
        AudioManager audioManager = createAudioManager();
        if (audioManager == null) {
            return;
        }
        // The mode is set to communication before the microphone is unmuted and output goes to the
        // speakerphone.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(true);
    }

}
