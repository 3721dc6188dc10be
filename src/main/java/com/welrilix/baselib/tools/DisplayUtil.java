/*
 * Converts dp to pixels, using BaseLibCache's context when it is set and the system metrics
 * otherwise.
 */
package com.welrilix.baselib.tools;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.welrilix.baselib.BaseLibCache;

/**
 * 尺寸换算。
 */
public class DisplayUtil {

    /**
     * dp换算成px（四舍五入），使用应用的屏幕密度。
     */
    public static int dip2px(float dpValue) {
        DisplayMetrics dm = BaseLibCache.getContext() != null
                ? BaseLibCache.getContext().getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
        // Example: 15dp at density 1.5 gives 22.5; adding 0.5 and truncating gives 23.
        return (int) (dpValue * dm.density + 0.5f);
    }
}
