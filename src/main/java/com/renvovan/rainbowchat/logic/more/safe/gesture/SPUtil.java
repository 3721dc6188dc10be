/*
 * Stores and reads single preference values in the "kxb_config" file. The typed SharedPreferences
 * call is chosen from the runtime class of the value, or of the default. The preferences handle is
 * opened on first use from whichever context is passed, and both methods then reuse it.
 */
package com.renvovan.rainbowchat.logic.more.safe.gesture;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SP工具类
 */
public class SPUtil {
    private static final String FILE_NAME = "kxb_config";
    /**
     * Once set, this handle is kept for every later call, and context arguments from then on are
     * ignored.
     */
    private static SharedPreferences sharedPreferences = null;

    /**
     * 写入数据
     *
     * @param context 上下文环境
     * @param key     键
     * @param object  值
     */
    public static void saveData(Context context, String key, Object object) {

        // A null object throws NullPointerException here; a type other than Integer, Boolean,
        // String, Float or Long writes nothing, though commit still runs.
        String type = object.getClass().getSimpleName();
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) object);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) object);
        } else if ("String".equals(type)) {
            editor.putString(key, (String) object);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) object);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) object);
        }

        // commit writes synchronously and blocks until the file is saved.
        editor.commit();
    }

    /**
     * 读取数据
     *
     * @param context       上下文环境
     * @param key           键
     * @param defaultObject 默认值
     */
    public static Object getData(Context context, String key, Object defaultObject) {

        // The default decides the type: e.g. getData(ctx, "k", 0) boxes 0 to Integer and calls
        // getInt; an unsupported type returns null.
        String type = defaultObject.getClass().getSimpleName();
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
        if ("Integer".equals(type)) {
            return sharedPreferences.getInt(key, (Integer) defaultObject);
        } else if ("Boolean".equals(type)) {
            return sharedPreferences.getBoolean(key, (Boolean) defaultObject);
        } else if ("String".equals(type)) {
            return sharedPreferences.getString(key, (String) defaultObject);
        } else if ("Float".equals(type)) {
            return sharedPreferences.getFloat(key, (Float) defaultObject);
        } else if ("Long".equals(type)) {
            return sharedPreferences.getLong(key, (Long) defaultObject);
        }
        return null;
    }
}
