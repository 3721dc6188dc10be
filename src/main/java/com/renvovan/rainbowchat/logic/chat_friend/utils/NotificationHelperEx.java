package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selsatec.android.NotificationHelper;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

/**
 * Notification wrapper that applies the app's own message-tone setting.
 */
public class NotificationHelperEx {

    /**
     * 添加一个Notificaction（消息通知）.
     * <p>
     * 在NotificationHelper的基础上，最后一个参数由应用的消息提示音设置
     * （PreferencesToolkits.isAPPMsgToneOpen）决定.
     * <p>
     *
     * @param nid       通知id
     * @param context   启动本通知的Activity
     * @param i         想要启动的Intent.
     * @param iconId    本Notification来自那个app标识图标资源id
     * @param appTitle  本Notification来自那个app的标题
     * @param title     本Notification的标题
     * @param tickerMsg 本Notification在手机状态通知栏上显示的内容文字描述
     * @param vibrate   是否启用震动
     * @param canCancel 是否可被取消
     * @return 本方法将返回NotificationManager的实例，方便外部操作
     */
    public static NotificationManager addNotificaction(int nid,
                                                       Context context,
                                                       Intent i,
                                                       int iconId,
                                                       String appTitle,
                                                       String title,
                                                       String tickerMsg,
                                                       boolean vibrate, boolean canCancel) {
        // When the app's message tone is turned off, deny is true and is passed on as
        // NotificationHelper's final argument.
        boolean deny = !PreferencesToolkits.isAPPMsgToneOpen(context);
        return NotificationHelper.addNotificaction(nid, context, i, iconId, appTitle, title, tickerMsg, vibrate, canCancel, deny);
    }


}
