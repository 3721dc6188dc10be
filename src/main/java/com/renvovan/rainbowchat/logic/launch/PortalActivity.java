/*
 * Main tab container opened after login. onCreate first runs a health check that may restart the
 * app and stop there; otherwise it registers with AppManager, builds four tabs that each host an
 * activity, binds GeniusService, and may open the gesture or fingerprint lock screens based on the
 * "config" preferences. onResume installs video and voice chat request observers on the IM
 * listener when none are set. onDestroy unbinds the service and removes this activity from
 * AppManager.
 */
package com.renvovan.rainbowchat.logic.launch;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.AppManager;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.WidgetUtils;
import com.welrilix.baselib.tools.UserPreferences;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.alarm.AlarmsActivity;
import com.renvovan.rainbowchat.logic.chat_friend.RosterActivity_2_5;
import com.renvovan.rainbowchat.logic.chat_friend.impl.ObserverProvider;
import com.renvovan.rainbowchat.logic.more.MoreActivity;
import com.renvovan.rainbowchat.logic.more.safe.fingerprint.FingerprintActivity;
import com.renvovan.rainbowchat.logic.more.safe.gesture.GsSettingActivity;
import com.renvovan.rainbowchat.logic.more.safe.gesture.LockUtil;
import com.renvovan.rainbowchat.logic.sns_group.GroupsActivity;
import com.renvovan.rainbowchat.service.GeniusService;

import java.util.Observer;

/**
 * 启动（登陆后）界面：主窗口各功能项容器界面。
 * 
 */
@SuppressWarnings("deprecation")
public class PortalActivity extends TabActivity
{
	private final String TAG = PortalActivity.class.getSimpleName();
	/**
	 * Two days in milliseconds: 24*60*60*1000*2 = 172800000, which fits in an int.
	 */
	private final int hours = 24 * 60 * 60 * 1000 * 2;
	/** 用于导航首页的tab及其容器管理 */
	private TabHost tabNavigator;


	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/** 对后台service的绑定引用 */
	private GeniusService boundService;
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/** 此observer只用于观察实时语音聊天请求，且目前仅处于不在聊天界面时使用 */
	private Observer realTimeVoiceChatRequestForNotIntChatUIObserver = new ObserverProvider.RealTimeVoiceChatRequestForNotIntChatUIObserver(this);
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When the check restarts the app, this returns before init, so no tabs or service binding
		// exist; doUnbindService then fails quietly in onDestroy.
		if (appHearthCheckInvalid()) return;

		AppManager.getAppManager().addActivity(this);

		init();

		doBindService();

		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		// Both flags default to false; if both are on, the gesture screen is started first and the
		// fingerprint screen after it.
		boolean isGestureOn = sp.getBoolean("gesture", false);
		boolean isFingerOn = sp.getBoolean("fingerprint", false);
		// The gesture screen opens only when a pattern has also been stored, not on the flag
		// alone.
		if (isGestureOn && LockUtil.isPwdCreated(this)) {
			GsSettingActivity.jumpTo(this, 3);
		}

		if (isFingerOn) {
			FingerprintActivity.jumpTo(this, true);
		}



	}

	@Override
	protected void onResume()
	{
		// Set only when absent, so an observer installed elsewhere is not replaced on each resume.
		if(MyApplication.getInstance(this).getIMClientManager().getTransDataListener().getVideoChatRequestObserver() == null) {
			MyApplication.getInstance(this).getIMClientManager().getTransDataListener()
					.setVideoChatRequestObserver(new ObserverProvider.VideoChatRequestObserver(this));
		}
		if(MyApplication.getInstance(this).getIMClientManager().getTransDataListener().getVoiceChatRequestObserver() == null) {
			MyApplication.getInstance(this).getIMClientManager().getTransDataListener()
					.setVoiceChatRequestObserver(new ObserverProvider.VoiceChatRequestObserver(this));
		}

		super.onResume();
	}

	/**
	 * 初始化ui表面相关 。
	 */
	private void init()
	{
		setContentView(R.layout.main_portal);

		//=== 开始初始化导航条中按钮的标题和图片
		String tab_title_local = getString(R.string.portal_activity_news);
		String tab_title_online = getString(R.string.portal_activity_partner);
		String tab_title_group = getString(R.string.portal_activity_group);
		String tab_title_more = getString(R.string.portal_activity_more);

		// ========================================================================================================
		tabNavigator = getTabHost();

		// The order of these four calls fixes the tab indices 0 to 3 that setCurrentTab takes.
		tabNavigator.addTab(getTabSpec(tab_title_local, R.drawable.main_portal_tab_bg_mynotice, new Intent(this, AlarmsActivity.class)));
		tabNavigator.addTab(getTabSpec(tab_title_online, R.drawable.main_portal_tab_bg_myfunctions, new Intent(this, RosterActivity_2_5.class)));
		tabNavigator.addTab(getTabSpec(tab_title_group, R.drawable.main_portal_tab_bg_groups, new Intent(this, GroupsActivity.class)));
		tabNavigator.addTab(getTabSpec(tab_title_more, R.drawable.main_portal_tab_bg_moreitems, new Intent(this, MoreActivity.class)));

		initListeners();
		initDatasForSystem();

		// ========================================================================================================
		this.setTitle(getString(R.string.portal_activity_news) +
				"");

		// 弹出公告
		String txt = UserPreferences.getAnnouncement();
		// The notice shows only when the flag equals 1, the text is non-null, and more than two
		// days have passed since the stored time; a stored time of 0 always passes.
		if (UserPreferences.getShowAnnouncement() == 1 && txt != null &&
				(System.currentTimeMillis() - UserPreferences.getTag4TodayDate()) > hours) {//距上次弹窗超过两天才再次弹出
			new MaterialDialog.Builder(this)
					.title("公告")
					.content(txt)
					.canceledOnTouchOutside(false)
					.positiveText(R.string.copy)
					.onPositive((dialog, which) -> {
						ToolKits.copyTextToClipborad(dialog.getContext(), txt);
						WidgetUtils.showToast(dialog.getContext(), "复制成功", WidgetUtils.ToastType.OK);
					})
					.show();
			// Saved right after showing, whether or not the user presses the button, which starts
			// the next two-day wait.
			UserPreferences.setTag4TodayDate(System.currentTimeMillis());//保存弹窗的时间
		}
	}

	private TabHost.TabSpec getTabSpec(String title, int res, Intent intent)
	{
		// The title also serves as the tab's tag.
		TabHost.TabSpec ts = tabNavigator.newTabSpec(title).setIndicator(getTabItemView(res, title)).setContent(intent);
		return ts;
	}

	private View getTabItemView(int imgResId, String title)
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.main_portal_tab_item, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.main_portal_tab_item_iconView);
		// Null checks let a tab layout without the icon or text view still inflate without
		// crashing.
		if (imageView != null)
			imageView.setImageResource(imgResId);
		TextView textView = (TextView) view.findViewById(R.id.main_portal_tab_item_textView);
		if (textView != null)
			textView.setText(title);

		return view;
	}

	private void initDatasForSystem()
	{
	}

	private void initListeners()
	{
	}

	/**
	 * 检查APP是否处于异常现场，若是则重启到闪屏入口界面、结束本界面并返回true。
	 *
	 */
	private boolean appHearthCheckInvalid()
	{
		try
		{
			String cls = this.getClass().getSimpleName();
			// A flag of -1 marks an abnormal state: the launcher activity is restarted with
			// CLEAR_TOP|NEW_TASK from the application context, then systemExit runs and this
			// activity finishes.
			if(MyApplication.appHearthCheckFlag == -1)
			{
				Log.w(TAG, "【APP异常现场检查-主】已在" + cls + "中检测到APP异常现场，马上进入异常重启逻辑（即接力跳转到闪屏入口界面【第2/2步】）。。。");
				Context mContext = MyApplication.getInstance2();
				Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
				LoginActivity.systemExit(mContext, false,false);
				finish();
				return true;
			}
			else
				Log.d(TAG, "【APP异常现场检查-主】在" + cls + "中未检测到APP异常现场，什么也不需要做！（MyApplication.appHearthCheckFlag="+MyApplication.appHearthCheckFlag+"）");
		}
		catch (Exception e)
		{
			// Any exception is logged and false is returned, so onCreate carries on normally.
			Log.w(TAG, e);
		}
		return false;
	}

	public void setCurrentTab(int indext){
		tabNavigator.setCurrentTab(indext);
	}

	/**
	 * boundService is non-null only between onServiceConnected and onServiceDisconnected.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// 将本地Service暴露的IBinder强转为具体的实现，这里是GeniusService.LocalBinder
			GeniusService.LocalBinder binder = (GeniusService.LocalBinder) service;
			// 通过getService()方法拿到Service实体，这样就可以调用Service中的方法了
			boundService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			boundService = null;
		}
	};

	/**
	 * The binding is made on the application context, so unbinding must use the same context, as
	 * doUnbindService does.
	 */
	protected void doBindService()
	{
		// 开启Service，如果调用的多次bindService，则只执行一次onCreate。如果Service没有启动，则多有绑定该Service的组件被销毁时，Service也必须随之关闭
		getApplicationContext().bindService(new Intent(getApplicationContext(), GeniusService.class), serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	protected void doUnbindService()
	{
		try
		{
			// Throws, for example, when no binding was made because onCreate returned early; that
			// exception is swallowed.
			getApplicationContext().unbindService(serviceConnection);
		}
		catch (Exception e)
		{
			// 未绑定等情况下解绑失败，忽略
		}
	}

	@Override
	protected void onDestroy()
	{
		doUnbindService();

		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
	}
}
