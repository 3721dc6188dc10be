/*
 * Turns millisecond timestamps given as text into dates in the device's default locale and time
 * zone, through one shared helper.
 */
package com.welrilix.baselib.tools;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间戳（毫秒，文本形式）格式化。
 */
public class DateFormatUtil {

    /**
     * 格式化为"yyyy-MM-dd HH:mm"。不是数字时原样返回。
     */
    public static String timeStamp2Date(String timeStamp) {
        return format(timeStamp, "yyyy-MM-dd HH:mm");
    }

    /**
     * 格式化为"yyyy-MM-dd"。不是数字时原样返回。
     */
    public static String timeStamp2Day(String timeStamp) {
        return format(timeStamp, "yyyy-MM-dd");
    }

    private static String format(String timeStamp, String pattern) {
        // Empty or null input returns an empty string, not null.
        if (TextUtils.isEmpty(timeStamp))
            return "";
        long time;
        try {
            time = Long.parseLong(timeStamp.trim());
        } catch (NumberFormatException e) {
            return timeStamp;
        }
        // A new SimpleDateFormat is made on each call, since its instances must not be shared
        // across threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
