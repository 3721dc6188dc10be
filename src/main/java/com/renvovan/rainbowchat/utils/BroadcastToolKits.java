/*
 * Wraps an in-process LocalBroadcastManager channel that tells listeners to reset a cached group
 * avatar. Callers register a receiver, send broadcasts carrying the affected gid, and unregister
 * the receiver when they are done. Delivery depends on the register filter and the sent intent
 * using the same action constant.
 */
package com.renvovan.rainbowchat.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BroadcastToolKits {

    private static final String TAG = "BroadcastToolKits";

    private final static String BROADCAST_ACTION_RESETGROUPAVATARCACHE = "__bc_action_resetgroupavatarcache__";

    /**
     * 注册”重置群组头像cache“通知广播
     */
    public static void resetGroupAvatarCache_REGISTER(Context context, BroadcastReceiver br) {
        if (br != null) {
            try {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(BROADCAST_ACTION_RESETGROUPAVATARCACHE);

                // A null receiver is skipped, and a registration failure is only logged, so the
                // caller never sees an error.
                LocalBroadcastManager.getInstance(context).registerReceiver(br, intentFilter);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /**
     * 取消注册”重置群组头像cache“通知广播
     */
    public static void resetGroupAvatarCache_UNREGISTER(Context context, BroadcastReceiver br) {
        if (br != null) {
            try {
                // This removes the receiver from every filter it was registered with in this
                // manager, not just this action.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(br);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /**
     * “重置群组头像cache”广播发送方法的封装。
     *
     * @param context 本参数不可为null
     */
    public static void resetGroupAvatarCache_SEND(Context context, String gid) {
        Intent intent = new Intent(BROADCAST_ACTION_RESETGROUPAVATARCACHE);
        // Receivers read the group id from the "gid" extra; unlike registration, failures here
        // reach the caller.
        intent.putExtra("gid", gid);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
