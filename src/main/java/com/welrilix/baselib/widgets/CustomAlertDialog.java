/*
 * Dialog whose whole content is one vertical layout built in code: a title view as its first
 * child, then one text row per addItem call. Everything sits in a 280dp-wide window that closes on
 * an outside touch. Both setTitle overloads feed the same view and hide it for empty text.
 */
package com.welrilix.baselib.widgets;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrilix.baselib.tools.DisplayUtil;

/**
 * 带标题的选项列表对话框：每个选项一行，点选后先关闭对话框再执行该选项的动作。
 */
public class CustomAlertDialog extends Dialog {

    /**
     * 选项被点选时执行的动作。
     */
    public interface OnAlertItemClickListener {
        /**
         * Runs after the dialog has already been dismissed.
         */
        void onClick();
    }

    private final TextView titleView;
    private final LinearLayout itemsLayout;

    public CustomAlertDialog(Context context) {
        super(context);
        // 标题由自己的TextView显示，不依赖窗口主题是否带标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        int pad = DisplayUtil.dip2px(20);
        titleView.setPadding(pad, pad, pad, DisplayUtil.dip2px(8));
        // Hidden until a non-empty title is set, so a dialog without a title starts directly with
        // its items.
        titleView.setVisibility(View.GONE);
        itemsLayout.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // This must follow requestWindowFeature, because requesting a feature after the content is
        // set throws AndroidRuntimeException.
        setContentView(itemsLayout, new ViewGroup.LayoutParams(
                DisplayUtil.dip2px(280), ViewGroup.LayoutParams.WRAP_CONTENT));
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        // Routes through the text overload so the same empty-hides rule applies.
        setTitle(getContext().getText(titleId));
    }

    /**
     * 添加一个选项（按添加顺序自上而下排列）。
     */
    public void addItem(String itemText, final OnAlertItemClickListener listener) {
        TextView tv = new TextView(getContext());
        tv.setText(itemText);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int padH = DisplayUtil.dip2px(20);
        int padV = DisplayUtil.dip2px(14);
        tv.setPadding(padH, padV, padH, padV);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first lets the listener open another dialog without this one still on
                // screen; a null listener just closes it.
                dismiss();
                if (listener != null)
                    listener.onClick();
            }
        });
        itemsLayout.addView(tv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
