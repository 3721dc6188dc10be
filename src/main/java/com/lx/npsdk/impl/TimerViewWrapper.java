package com.lx.npsdk.impl;

import android.app.Activity;
import android.os.Handler;

/**
 * 通话计时：start()后每秒在主线程回调一次timerChanged，文本为"mm:ss"（满一小时为"h:mm:ss"）。
 */
public abstract class TimerViewWrapper {
    private final Handler handler;
    private int seconds = 0;
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            seconds++;
            timerChanged(format(seconds));
            handler.postDelayed(this, 1000);
        }
    };

    public TimerViewWrapper(Activity activity) {
        handler = new Handler(activity.getMainLooper());
    }

    /**
     * 计时文本变化（主线程）。
     */
    protected abstract void timerChanged(String text);

    /**
     * 从00:00开始计时（已在计时的重新开始）。
     */
    public void start() {
        stop();
        seconds = 0;
        running = true;
        timerChanged(format(seconds));
        handler.postDelayed(tick, 1000);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    private static String format(int totalSeconds) {
        int h = totalSeconds / 3600;
        int m = totalSeconds % 3600 / 60;
        int s = totalSeconds % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
    }
}
