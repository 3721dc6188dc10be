/*
 * Builds a business card dialog in code: a vertical layout with the name above a 220dp square QR
 * image, shown in an AlertDialog. The share button saves the bitmap to the cache through
 * BitmapUtil and hands that path to ShareToOtherApp. The save button writes it to the gallery and
 * shows a toast with the outcome; close only dismisses.
 */
package com.welrilix.baselib.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvovan.rainbowchat.R;

/**
 * 常用对话框。
 */
public class DialogUtil {

    /**
     * 显示个人名片（二维码）对话框，可以保存到相册或分享给其他应用。
     *
     * @param name   显示在二维码上方的昵称
     * @param bitmap 二维码图片
     */
    public static void showShareDialog(final Context context, String name, final Bitmap bitmap) {
        int pad = DisplayUtil.dip2px(16);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(pad, pad, pad, pad);

        TextView tvName = new TextView(context);
        tvName.setText(name);
        tvName.setTextSize(18);
        tvName.setGravity(Gravity.CENTER);
        content.addView(tvName);

        ImageView ivQr = new ImageView(context);
        ivQr.setImageBitmap(bitmap);
        int size = DisplayUtil.dip2px(220);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.topMargin = pad;
        content.addView(ivQr, lp);

        new AlertDialog.Builder(context)
                .setTitle(R.string.baselib_share_dialog_title)
                .setView(content)
                .setPositiveButton(R.string.baselib_share_dialog_share, (dialog, which) -> {
                    // The file name is always the same, so each share overwrites the previous
                    // card. If saving fails, the path is null and only the text is shared.
                    String path = BitmapUtil.getInstance().saveBitmap(bitmap, "my_business_card");
                    // The name is passed as both subject and text.
                    ShareToOtherApp.shareMsg(context,
                            context.getString(R.string.baselib_share_dialog_title), name, name, path);
                })
                .setNeutralButton(R.string.baselib_share_dialog_save, (dialog, which) -> {
                    boolean ok = BitmapUtil.getInstance().saveBitmapTwo(context, bitmap);
                    // saveBitmapTwo also returns false for a null bitmap, so that case shows the
                    // failure toast.
                    ToastUtil.show(context, ok ? R.string.baselib_save_success : R.string.baselib_save_failed);
                })
                .setNegativeButton(R.string.baselib_close, null)
                .show();
    }
}
