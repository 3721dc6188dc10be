/*
 * Thin wrappers over one private SharedPreferences file: each save method writes a single key, and
 * each getter reads it back. Missing strings read as null, and the numeric entries have fixed
 * defaults. Strings go through putString and getString, while the login type, the announcement
 * flags and the announcement time use int or long calls directly. Every access opens the file
 * through BaseLibCache's context, so that context must be set before any call.
 */
package com.welrilix.baselib.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrilix.baselib.BaseLibCache;

/**
 * 登录用户的本地信息（SharedPreferences）：登录用户JSON、uid、token、登录方式、账号、区号、密码、
 * 指纹登录令牌、消息密钥、公告等。退出登录时由clearSharedPreferences整体清空。
 * <p>
 * 使用BaseLibCache中的应用上下文。
 */
public class UserPreferences {

    /**
     * Every key below lives in this one file, so clearing it wipes all of them together.
     */
    private static final String PREFERENCES_NAME = "baselib_user_preferences";

    /**
     * The key strings are the names stored on disk. Changing one makes values saved under the old
     * name unreadable, which for a logged-in user looks like having no saved data.
     */
    private static final String KEY_USER = "user";
    private static final String KEY_UID = "uid";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_ENCRYP_TOKEN = "encryp_token";
    private static final String KEY_LOGIN_TYPE = "login_type";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_AREA_CODE = "area_code";
    private static final String KEY_PWD = "pwd";
    private static final String KEY_SNID = "snid";
    private static final String KEY_FINGER = "user_finger";
    private static final String KEY_ANNOUNCEMENT = "announcement";
    private static final String KEY_SHOW_ANNOUNCEMENT = "show_announcement";
    private static final String KEY_EDIT_ANNOUNCEMENT = "edit_announcement";
    private static final String KEY_TAG_TODAY_DATE = "tag_today_date";

    /**
     * Android caches the instance per file name, so calling this on every access is cheap.
     */
    private static SharedPreferences sp() {
        return BaseLibCache.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static void putString(String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // following getString in the same process already sees the new value.
        sp().edit().putString(key, value).apply();
    }

    private static String getString(String key) {
        // Returns null for a key that was never saved or was removed by a clear.
        return sp().getString(key, null);
    }

    /** 登录成功时服务端返回的用户信息JSON（authed_info） */
    public static void saveUser(String userJson) {
        putString(KEY_USER, userJson);
    }

    public static String getKeyUser() {
        return getString(KEY_USER);
    }

    public static void saveUserUid(String uid) {
        putString(KEY_UID, uid);
    }

    public static String getUserUid() {
        return getString(KEY_UID);
    }

    public static void saveUserToken(String token) {
        putString(KEY_TOKEN, token);
    }

    public static String getUserToken() {
        return getString(KEY_TOKEN);
    }

    /** 聊天消息DES密钥 */
    public static void saveEncrypToken(String token) {
        putString(KEY_ENCRYP_TOKEN, token);
    }

    /**
     * BaseLibCache.getEncryp falls back to this when its field is empty. After
     * clearSharedPreferences this returns null, so that fallback yields null too.
     */
    public static String getEncrypToken() {
        return getString(KEY_ENCRYP_TOKEN);
    }

    /**
     * 保存登录方式：0 手机号+密码，1 手机验证码，2 账号+密码，3 指纹令牌。
     */
    public static void saveLoginType(int loginType) {
        // Stored as an int, unlike most entries here, so it must be read with getInt; reading it
        // with getString throws ClassCastException.
        sp().edit().putInt(KEY_LOGIN_TYPE, loginType).apply();
    }

    /**
     * 登录方式，没有保存过登录信息时为-1。
     */
    public static int getKeyLoginType() {
        // The -1 default lets callers tell "nothing saved" apart from login type 0.
        return sp().getInt(KEY_LOGIN_TYPE, -1);
    }

    public static void saveUserAccount(String account) {
        putString(KEY_ACCOUNT, account);
    }

    public static String getUserAccount() {
        return getString(KEY_ACCOUNT);
    }

    public static void saveUserAreaCode(String areaCode) {
        putString(KEY_AREA_CODE, areaCode);
    }

    public static String getUserAreaCode() {
        return getString(KEY_AREA_CODE);
    }

    /** 登录密码（与登录时提交的形式相同） */
    public static void savePwd(String pwd) {
        putString(KEY_PWD, pwd);
    }

    public static String getKeyPwd() {
        return getString(KEY_PWD);
    }

    public static void saveUserSnid(String snid) {
        putString(KEY_SNID, snid);
    }

    public static String getUserSnid() {
        return getString(KEY_SNID);
    }

    /** 指纹/一键登录使用的令牌（服务端返回的user_finger） */
    public static void saveFingerPrint(String userFinger) {
        putString(KEY_FINGER, userFinger);
    }

    public static String getFingerPrint() {
        return getString(KEY_FINGER);
    }

    public static void saveAnnouncement(String announcement) {
        putString(KEY_ANNOUNCEMENT, announcement);
    }

    public static String getAnnouncement() {
        return getString(KEY_ANNOUNCEMENT);
    }

    /** 是否弹出公告：1 弹出 */
    public static void saveShowAnnouncement(int show) {
        sp().edit().putInt(KEY_SHOW_ANNOUNCEMENT, show).apply();
    }

    public static int getShowAnnouncement() {
        // Defaults to 0, so with no saved value the announcement counts as not to be shown, since
        // only 1 means show.
        return sp().getInt(KEY_SHOW_ANNOUNCEMENT, 0);
    }

    public static void saveEditAnnouncement(int edit) {
        sp().edit().putInt(KEY_EDIT_ANNOUNCEMENT, edit).apply();
    }

    /** 上次弹出公告的时间（毫秒） */
    public static void setTag4TodayDate(long time) {
        sp().edit().putLong(KEY_TAG_TODAY_DATE, time).apply();
    }

    /**
     * Returns 0L when no time was ever saved.
     */
    public static long getTag4TodayDate() {
        return sp().getLong(KEY_TAG_TODAY_DATE, 0L);
    }

    /**
     * 清空本地保存的全部登录用户信息。
     */
    public static void clearSharedPreferences() {
        // 退出登录后可能马上结束进程，所以同步写入
        sp().edit().clear().commit();
    }
}
