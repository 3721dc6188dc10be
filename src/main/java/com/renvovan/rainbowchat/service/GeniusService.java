package com.renvovan.rainbowchat.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.selsatec.android.NotificationHelper;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.launch.AppStart;

import java.text.MessageFormat;

/**
 * 前台服务：运行期间在通知栏显示常驻通知.<br>
 *
 */
public class GeniusService extends Service {
	static final String TAG = "GeniusService";

	// Binder given to clients
	private final IBinder mBinder = new LocalBinder();

	private NotificationManager mNM;

	/**
	 * Class for clients to access. Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with
	 * IPC.
	 */
	public class LocalBinder extends Binder {
		public GeniusService getService() {
			// Hands out the service object directly, so this works only for clients in the same
			// process.
			return GeniusService.this;
		}
	}

	@Override
	public void onCreate() {
		// The manager is fetched before showNotification() runs.
		mNM = NotificationHelper.NotificationCreator.getNotificationManager(this);

		// 显示通知栏图标
		showNotification();
	}

	@Override
	public void onDestroy() {
		// Passing true also removes the persistent notification, so it does not outlive the
		// service.
		stopForeground(true);

		Log.d(TAG, "服务Destroy了哦！");
	}

	/**
	 * When binding to the service, we return the local binder
	 * so that clients can access this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Show a notification while this service is running.
	 */
	private void showNotification() {

		MyApplication instance = MyApplication.getInstance(this);

		// 此Intent是一个用于启动APP程序的系统Intent
		Intent startAppIntent = new Intent(Intent.ACTION_MAIN);
		startAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		startAppIntent.setClass(this, AppStart.class); // 指定通知栏点击后启动App的“首屏”
		// NEW_TASK is needed because a Service is not an Activity context. REORDER_TO_FRONT brings
		// an existing AppStart to the front instead of stacking a new one.
		startAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// The PendingIntent to launch our activity if the user selects this notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				startAppIntent, 0);

		// 取出本地登录用户信息，用于在通知标题中显示昵称
		UserElementEntity localUiuserInfo = instance.getIMClientManager().getLocalUserInfo();
		// Both the notification id and the foreground id are this string resource id, which is
		// never 0, as startForeground requires. {0} in the title becomes " [nickname] ", or stays
		// empty while no local user is loaded yet.
		startForeground(R.string.ident_genius_services_started,
				NotificationHelper.NotificationCreator.createNotification(instance
						, contentIntent
						, MessageFormat.format(instance.getString(R.string.app_notification_content_title)
								, (localUiuserInfo != null ? " ["+localUiuserInfo.getNickname()+"] " : ""))
						, instance.getString(R.string.app_notification_content_text)
						, R.mipmap.ic_logo
				));
	}

}
