/*
 * Posts message notifications and builds ongoing service notifications. From Android 8.0 each
 * notification needs a channel, so both paths first make sure their channel exists and then build
 * through newBuilder. newBuilder uses the channel-aware constructor only where the platform has
 * it. Message notifications choose between a normal channel and a low-importance silent one by the
 * deny flag.
 */
package com.selsatec.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 系统通知栏通知的辅助方法。
 */
public class NotificationHelper
{
	/** 普通消息通知使用的通知渠道 */
	private static final String CHANNEL_MESSAGE = "selsatec_message";
	/** 消息提示音被关闭时使用的（静音）通知渠道 */
	private static final String CHANNEL_MESSAGE_SILENT = "selsatec_message_silent";
	/** 常驻通知使用的通知渠道 */
	private static final String CHANNEL_SERVICE = "selsatec_service";

	/**
	 * 在通知栏中显示一条通知，点击后启动 intent。
	 *
	 * @param nid 通知 id（相同 id 的通知会被替换）
	 * @param context 上下文
	 * @param intent 点击通知后要启动的 Activity 的 Intent
	 * @param iconId 通知的小图标
	 * @param appTitle 通知来自的应用的标题
	 * @param title 通知的标题
	 * @param tickerMsg 通知的内容文字
	 * @param vibrate 是否震动
	 * @param canCancel 是否可以被用户清除（点击后也会自动清除）
	 * @param deny true 表示不发出提示音（如用户关闭了消息提示音）
	 * @return NotificationManager 的实例，方便外部操作
	 */
	public static NotificationManager addNotificaction(int nid, Context context, Intent intent, int iconId
			, String appTitle, String title, String tickerMsg, boolean vibrate, boolean canCancel, boolean deny)
	{
		NotificationManager nm = NotificationCreator.getNotificationManager(context);
		// Silence comes from two places that must agree: the silent channel from Android 8.0,
		// where the channel governs sound, and leaving DEFAULT_SOUND out of the defaults below for
		// older versions.
		String channel = deny ? CHANNEL_MESSAGE_SILENT : CHANNEL_MESSAGE;
		NotificationCreator.ensureChannel(nm, channel, appTitle
				, deny ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT);

		// nid doubles as the request code, so each notification id gets its own PendingIntent.
		// FLAG_UPDATE_CURRENT replaces its extras when the same nid is posted again, and a
		// mutability flag is required from Android 12.
		PendingIntent pi = PendingIntent.getActivity(context, nid, intent
				, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder b = NotificationCreator.newBuilder(context, channel)
				.setSmallIcon(iconId)
				.setContentTitle(title)
				.setContentText(tickerMsg)
				.setTicker(tickerMsg)
				.setSubText(appTitle)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pi)
				.setAutoCancel(canCancel)
				.setOngoing(!canCancel);
		// Example: deny false and vibrate true give DEFAULT_SOUND | DEFAULT_VIBRATE, while deny
		// true and vibrate false give 0.
		int defaults = 0;
		if(!deny)
			defaults |= Notification.DEFAULT_SOUND;
		if(vibrate)
			defaults |= Notification.DEFAULT_VIBRATE;
		b.setDefaults(defaults);

		nm.notify(nid, b.build());
		return nm;
	}

	/**
	 * 通知的创建工具。
	 */
	public static class NotificationCreator
	{
		public static NotificationManager getNotificationManager(Context context)
		{
			return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		/**
		 * 创建一个常驻（不可清除）的通知，如前台服务的通知。
		 *
		 * @param contentIntent 点击通知后的动作
		 * @param title 标题
		 * @param text 内容文字
		 * @param iconResId 小图标
		 */
		public static Notification createNotification(Context context, PendingIntent contentIntent
				, String title, String text, int iconResId)
		{
			ensureChannel(getNotificationManager(context), CHANNEL_SERVICE, title, NotificationManager.IMPORTANCE_LOW);
			return newBuilder(context, CHANNEL_SERVICE)
					.setSmallIcon(iconResId)
					.setContentTitle(title)
					.setContentText(text)
					.setContentIntent(contentIntent)
					.setOngoing(true)
					.setWhen(System.currentTimeMillis())
					.build();
		}

		static Notification.Builder newBuilder(Context context, String channelId)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				return new Notification.Builder(context, channelId);
			return new Notification.Builder(context);
		}

		static void ensureChannel(NotificationManager nm, String channelId, String name, int importance)
		{
			// A channel is created only when none with that id exists, so the first call fixes its
			// name and importance; later calls with another title or importance leave it
			// unchanged.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null && nm.getNotificationChannel(channelId) == null)
				nm.createNotificationChannel(new NotificationChannel(channelId, name == null ? channelId : name, importance));
		}
	}
}
