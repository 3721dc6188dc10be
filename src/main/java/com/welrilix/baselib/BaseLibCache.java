/*
 * Static holder shared by the whole library for the app context, the uid and the message key.
 * Nothing here is synchronized, and the key getter reads saved preferences when its field is
 * empty.
 */
package com.welrilix.baselib;

import android.content.Context;
import android.text.TextUtils;

import com.welrilix.baselib.tools.UserPreferences;

/**
 * 基础库的全局缓存：应用上下文、当前登录用户的uid和聊天消息的DES密钥。
 * <p>
 * 上下文由Application在onCreate时设置，本库的工具类（UserPreferences、DisplayUtil等）都从这里取。
 */
public class BaseLibCache {

    private static Context context;
    private static String uid;
    private static String encryp;

    public static void setContext(Context context) {
        BaseLibCache.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static void setUid(String uid) {
        BaseLibCache.uid = uid;
    }

    /**
     * 设置聊天内容加解密用的DES密钥（登录成功后由服务端下发的种子换算而来）。
     */
    public static void setEncryp(String encryp) {
        BaseLibCache.encryp = encryp;
    }

    /**
     * 取DES密钥。内存中没有时（比如进程重启后尚未重新登录）读取上次登录时保存的密钥。
     */
    public static String getEncryp() {
        // The context check matters because UserPreferences opens preferences through this
        // context. If the saved key is also absent, the field stays null and each call reads the
        // preferences again.
        if (TextUtils.isEmpty(encryp) && context != null) {
            encryp = UserPreferences.getEncrypToken();
        }
        return encryp;
    }
}
