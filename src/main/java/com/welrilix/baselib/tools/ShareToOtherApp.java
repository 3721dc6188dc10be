/*
 * Builds one ACTION_SEND intent and opens the system chooser. When the image path names an
 * existing file, the file is first copied into the media store; otherwise the share falls back to
 * plain text.
 */
package com.welrilix.baselib.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

/**
 * 通过系统分享面板把文字或图片分享给其他应用。
 */
public class ShareToOtherApp {

    /**
     * @param activityTitle 分享面板的标题
     * @param msgTitle      分享内容的主题
     * @param msgText       分享的文字
     * @param imgPath       要分享的图片文件路径，为空时只分享文字
     */
    public static void shareMsg(Context context, String activityTitle, String msgTitle, String msgText, String imgPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri imageUri = null;
        if (!TextUtils.isEmpty(imgPath) && new File(imgPath).isFile()) {
            // 其他应用读不到本应用的私有文件，先把图片放进媒体库再用其content地址分享
            try {
                String u = MediaStore.Images.Media.insertImage(context.getContentResolver(), imgPath,
                        new File(imgPath).getName(), null);
                // insertImage returns null or throws when the copy fails; both leave imageUri
                // null, which gives a text-only share.
                if (u != null)
                    imageUri = Uri.parse(u);
            } catch (Exception e) {
                imageUri = null;
            }
        }
        if (imageUri == null) {
            intent.setType("text/plain");
        } else {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Subject and text are sent in both cases, so an image share still carries the text.
        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
        intent.putExtra(Intent.EXTRA_TEXT, msgText);
        Intent chooser = Intent.createChooser(intent, activityTitle);
        // Starting an activity from a context that is not an Activity, such as the application
        // context, requires a new task.
        if (!(context instanceof android.app.Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
