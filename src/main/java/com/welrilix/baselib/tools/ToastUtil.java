/*
 * Shows short toasts from text or a string resource, and silently does nothing when the context or
 * view is null.
 */
package com.welrilix.baselib.tools;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * 短时Toast提示。
 */
public class ToastUtil {

    public static void show(Context context, String msg) {
        if (context == null)
            return;
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 用控件所在界面的上下文提示（如输入框内容不合要求时）。
     */
    public static void show(View view, String msg) {
        if (view == null)
            return;
        // Uses the view's own context, so the toast follows that screen.
        show(view.getContext(), msg);
    }

    public static void show(Context context, int resId) {
        if (context == null)
            return;
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
