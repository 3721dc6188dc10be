// Stand-in for the FloatMenu library's popup menu (com.noober.floatmenu.FloatMenu, JavaNoober/FloatMenu),
// which no package registry serves. A small working popup built on android.widget.PopupWindow:
// it shows the items given to items(...) one per row (icon + text), either at a screen point
// (show(Point)), under the anchor view given to the constructor (show()), or through PopupWindow's
// own showAsDropDown; a tap dismisses it and reports the row's position to the listener.
package com.noober.floatmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FloatMenu extends PopupWindow {

    public interface OnItemClickListener {
        void onClick(View v, int position);
    }

    private final Context context;
    private final View anchorView;
    private final LinearLayout menuLayout;
    private final List<MenuItem> menuItems = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public FloatMenu(Context context) {
        this(context, null);
    }

    public FloatMenu(Context context, View anchorView) {
        super(context);
        this.context = context;
        this.anchorView = anchorView;
        menuLayout = new LinearLayout(context);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        menuLayout.setBackgroundColor(Color.WHITE);
        setContentView(menuLayout);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    public void items(List<MenuItem> items) {
        menuItems.clear();
        if (items != null)
            menuItems.addAll(items);
        menuLayout.removeAllViews();
        int padH = dp(16), padV = dp(10);
        for (int i = 0; i < menuItems.size(); i++) {
            final int position = i;
            MenuItem item = menuItems.get(i);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padH, padV, padH, padV);
            row.setMinimumWidth(dp(120));
            if (item.getItemResId() != 0) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(item.getItemResId());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(20), dp(20));
                lp.rightMargin = dp(10);
                row.addView(icon, lp);
            }
            TextView text = new TextView(context);
            text.setText(item.getItem());
            text.setTextColor(Color.BLACK);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            row.addView(text);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (onItemClickListener != null)
                        onItemClickListener.onClick(v, position);
                }
            });
            menuLayout.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /** Shows the menu under the anchor view given to the constructor. */
    public void show() {
        if (anchorView != null)
            showAsDropDown(anchorView);
    }

    /**
     * Shows the menu with its top-left corner at the given screen point, moved left/up when it
     * would run past the right/bottom edge of the screen.
     */
    public void show(Point point) {
        View parent = context instanceof Activity ? ((Activity) context).getWindow().getDecorView() : anchorView;
        if (parent == null)
            return;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        menuLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = point.x, y = point.y;
        if (x + menuLayout.getMeasuredWidth() > dm.widthPixels)
            x = Math.max(0, x - menuLayout.getMeasuredWidth());
        if (y + menuLayout.getMeasuredHeight() > dm.heightPixels)
            y = Math.max(0, y - menuLayout.getMeasuredHeight());
        showAtLocation(parent, Gravity.TOP | Gravity.START, x, y);
    }

    private int dp(float v) {
        return (int) (v * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
