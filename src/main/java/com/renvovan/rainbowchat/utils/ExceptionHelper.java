/*
 * Installs a process-wide uncaught exception handler that writes each crash's stack trace to a
 * daily log file and then calls LoginActivity.systemExit. Nothing is installed until init() runs.
 * The static log helpers share logPath, which stays null until the first crash is handled, so
 * messages passed to them before that point are dropped.
 */
package com.renvovan.rainbowchat.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ExceptionHelper implements Thread.UncaughtExceptionHandler {

    /**
     * Default handler captured by init; it is used only when handleException returns false.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private volatile static ExceptionHelper INSTANCE;

    /**
     * Lazily creates the single instance; the volatile field and the second null check under the
     * lock stop concurrent callers from building two.
     */
    public static ExceptionHelper getInstance() {
        if (INSTANCE == null) {
            synchronized (ExceptionHelper.class) {
                if (INSTANCE == null) {
                    synchronized (ExceptionHelper.class) {
                        INSTANCE = new ExceptionHelper();
                    }
                }
            }
        }
        return INSTANCE;
    }

    private ExceptionHelper() {
    }

    /**
     * The current default is captured before it is replaced, so cases this class does not handle
     * can still reach it.
     */
    public void init() {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // Every non-null throwable is logged and counts as handled, so the saved default handler
        // sees only a null throwable.
        boolean result = handleException(exception);
        if (result) {
            LoginActivity.systemExit(MyApplication.getInstance2(),true,false);
        } else {
            if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(thread, exception);
            }
        }

    }

    /**
     * 自定义异常处理
     *
     * @param throwable
     * @return true：已经处理 false：没有处理
     */
    private boolean handleException(Throwable throwable) {
        if (null == throwable) {
            return false;
        }
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.close();
        final String stackTrace = sw.toString();
        // logPath has to be set before e() runs, because writeToFile returns without writing while
        // it is null; this is the only place it is assigned.
        logPath = getFilePath(MyApplication.getInstance2()) + "/Logs";
        e(stackTrace);
        return true;
    }

    /**
     * 重启程序
     *
     * @param context
     */
    private void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context
                .getPackageName());
        PendingIntent restartIntent = PendingIntent.getActivity(
                context, 0, intent, 0);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm has to be scheduled before System.exit, since nothing in this process runs
        // after that; RTC fires at wall-clock time without waking the device.
        mgr.set(AlarmManager.RTC,
                System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用
        System.exit(0);
    }

    private static SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
    private static Date date = new Date();

    private static String logPath;

    private static String getFilePath(Context context) {
        String cachePath = null;
        // Uses the app-specific external files directory when primary external storage is built in
        // and that directory is available, and internal storage otherwise; a removable primary
        // volume therefore always gives getFilesDir().
        if (!Environment.isExternalStorageRemovable()) {
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null) {
                cachePath = externalFilesDir.getPath();
            } else {
                cachePath = context.getFilesDir().getPath();
            }

        } else {
            cachePath = context.getFilesDir().getPath();
        }
        return cachePath;
    }

    static void d(String msg) {
        writeToFile("bool_debug:::", msg);
    }

    static void i(String msg) {
        writeToFile("bool_info:::", msg);
    }

    static void w(String msg) {
        writeToFile("bool_warn:::", msg);
    }

    static void e(String msg) {
        writeToFile("bool_error:::", msg);
    }

    private static void writeToFile(String flags, String msg) {
        if (null == logPath) {
            return;
        }
        // There is one file per calendar day, named like logPath/log_yyyy-MM-dd.log; the append
        // flag below makes every entry from that day land in the same file.
        String fileName = logPath + "/" + "log_" + dFormat.format(new Date()) + ".log";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(dateFormat.format(date)).append(" ").append(flags).append(" ").append("\t").append(msg);
        String log = stringBuilder.toString();
        log += "\n\n----------------------------------------------------------------------\n\n";
        File logFile = new File(logPath);
        // Creates the Logs directory and any missing parent directories on the first write.
        if (!logFile.exists()) {
            logFile.mkdirs();
        }
        BufferedWriter bw = null;
        try {
            FileOutputStream fos = new FileOutputStream(fileName, true);
            bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(log);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    // Closing the BufferedWriter flushes it and closes the wrapped stream; write
                    // and close errors are printed and swallowed.
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
