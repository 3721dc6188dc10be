/*
 * Builds QR code bitmaps from short JSON texts: one carries the current user's snid, the other
 * describes a group with its gid, uid and nickname. Each method decodes the app logo resource,
 * converts a dp size to pixels and passes the text, size and logo to ZXingUtil.createQRImage.
 */
package com.renvovan.rainbowchat.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.welrilix.baselib.tools.UserPreferences;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.zxing.ZXingUtil;

public class BitmapUtils {

    /**
     * 二维码
     */
    public static Bitmap gernerateQRCodeBitmap(Context ctx) {
        String snid = UserPreferences.getUserSnid();
        Log.d("BitmapUtils", snid);
        // Values are concatenated into the JSON text as they are; an snid of abc gives
        // {"snid":"abc"}.
        String str = "{\"snid\":\"" + snid + "\"}";
        Bitmap logo = BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_logo);
        return ZXingUtil.createQRImage(str,
                ToolKits.dip2px(ctx, 200.0F), ToolKits.dip2px(ctx, 200.0F), logo);
    }

    /**
     * 二维码
     */
    public static Bitmap gernerateGroupQRCodeBitmap(Context ctx, String gid, String uid, String nickName) {
        String str = "{\"gid\":\"" + gid + "\","
                + "\"platform\":\"occhat\","
                + "\"type\":\"group\","
                + "\"code\":\"code\","
                + "\"uid\":\"" + uid + "\","
                + "\"nickname\":\"" + nickName + "\"}";
        Bitmap logo = BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_logo);
        // Group codes are requested at 300dp square, against 200dp for the user's own code.
        return ZXingUtil.createQRImage(str,
                ToolKits.dip2px(ctx, 300.0F), ToolKits.dip2px(ctx, 300.0F), logo);
    }

}
