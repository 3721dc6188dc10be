/*
 * Runtime permission requests for an Activity, all funneled through the private
 * requestPermissions. It checks each permission with ContextCompat, calls okObserver synchronously
 * when nothing is missing, and otherwise attaches a headless PermissionRequestFragment that
 * carries the missing permissions and both observers, asks the system, and removes itself once the
 * result arrives. Observers are notified through Observer.update with a null Observable: arg is
 * null on success and a List<String> of readable names on denial. Two wrappers skip the request on
 * API levels where the permission is not granted or does not exist.
 */
package com.renvovan.rainbowchat.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.renvovan.rainbowchat.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * 运行时权限申请管理。
 * <p>
 * 每个 requestPermission_* 方法先检查权限：已全部获得时立即（同步）执行“允许”回调；否则向系统申请，
 * 用户全部允许后执行“允许”回调，有任一被拒绝时执行“拒绝”回调（可为null），其 arg 参数为被拒绝权限的
 * 可读名称列表（List&lt;String&gt;）。
 */
public class PermissionManager
{
	private final static String TAG = PermissionManager.class.getSimpleName();

	/** 用于接收系统申请结果的无界面Fragment的tag */
	private final static String FRAGMENT_TAG = "__rainbowchat_permission_request__";

	/**
	 * 申请存储权限。Android 13（API 33）起系统不再授予这两个权限（应用改用分区存储），此时视为已获得。
	 *
	 * @param showDeniedTip true表示被拒绝时同时弹出Toast提示被拒绝的权限
	 */
	public static void requestPermission_STORAGE(Activity activity, Observer okObserver, Observer deniedObserver, boolean showDeniedTip)
	{
		// On API 33 and above okObserver runs at once, so deniedObserver and the denial tip are
		// never used there.
		if(Build.VERSION.SDK_INT >= 33)
		{
			notifyGranted(okObserver);
			return;
		}
		requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}
				, okObserver, deniedObserver, showDeniedTip);
	}

	/**
	 * 申请相机权限。
	 */
	public static void requestPermission_CARMERA(Activity activity, Observer okObserver, Observer deniedObserver)
	{
		requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, okObserver, deniedObserver, false);
	}

	/**
	 * 申请录音权限。
	 */
	public static void requestPermission_RECORD_AUDIO(Activity activity, Observer okObserver, Observer deniedObserver)
	{
		requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, okObserver, deniedObserver, false);
	}

	/**
	 * 同时申请相机和录音权限（视频通话、录短视频用）。
	 */
	public static void requestPermission_CAMERA_$_RECORD_AUDIO(Activity activity, Observer okObserver, Observer deniedObserver)
	{
		requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}
				, okObserver, deniedObserver, false);
	}

	/**
	 * 申请（前台）定位权限。
	 */
	public static void requestPermission_LOCATION(Activity activity, Observer okObserver, Observer deniedObserver)
	{
		requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
				, okObserver, deniedObserver, false);
	}

	/**
	 * 申请后台定位权限。该权限从 Android 10（API 29，即28之后的版本）起才存在，更早的系统上视为已获得。
	 */
	public static void requestPermission_build28_access_background(Activity activity, Observer okObserver, Observer deniedObserver)
	{
		// Build.VERSION_CODES.P is API 28; at 28 and below okObserver runs immediately.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
		{
			notifyGranted(okObserver);
			return;
		}
		requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, okObserver, deniedObserver, false);
	}

	/**
	 * 申请读取通讯录权限。
	 */
	public static void requestPermission_READ_CONTACTS(Activity activity, Observer okObserver, Observer deniedObserver)
	{
		requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, okObserver, deniedObserver, false);
	}

	/**
	 * 检查并（必要时）向系统申请一组权限。
	 */
	private static void requestPermissions(Activity activity, String[] permissions
			, Observer okObserver, Observer deniedObserver, boolean showDeniedTip)
	{
		// Only missing permissions are requested, so with CAMERA already held a camera-and-audio
		// request asks for RECORD_AUDIO alone.
		List<String> notGranted = new ArrayList<String>();
		for(String p : permissions)
		{
			if(ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED)
				notGranted.add(p);
		}

		// 已全部获得：立即执行
		if(notGranted.isEmpty())
		{
			notifyGranted(okObserver);
			return;
		}

		// If the Activity is finishing, neither observer is ever called.
		if(activity.isFinishing())
		{
			Log.w(TAG, "界面已关闭，本次权限申请取消：" + notGranted);
			return;
		}

		// 通过一个无界面的Fragment向系统申请，以便收到申请结果
		PermissionRequestFragment f = new PermissionRequestFragment();
		f.permissions = notGranted.toArray(new String[0]);
		f.okObserver = okObserver;
		f.deniedObserver = deniedObserver;
		f.showDeniedTip = showDeniedTip;
		FragmentManager fm = activity.getFragmentManager();
		// commitAllowingStateLoss lets this commit even after the Activity has saved its state;
		// the system request itself starts in the fragment's onCreate.
		fm.beginTransaction().add(f, FRAGMENT_TAG).commitAllowingStateLoss();
	}

	private static void notifyGranted(Observer okObserver)
	{
		if(okObserver != null)
			okObserver.update(null, null);
	}

	/**
	 * 权限的可读名称。
	 */
	private static String getPermissionName(String permission)
	{
		switch (permission)
		{
			case Manifest.permission.READ_EXTERNAL_STORAGE:
			case Manifest.permission.WRITE_EXTERNAL_STORAGE:
				return "存储";
			case Manifest.permission.CAMERA:
				return "相机";
			case Manifest.permission.RECORD_AUDIO:
				return "麦克风";
			case Manifest.permission.ACCESS_FINE_LOCATION:
			case Manifest.permission.ACCESS_COARSE_LOCATION:
				return "定位";
			case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
				return "后台定位";
			case Manifest.permission.READ_CONTACTS:
				return "通讯录";
			default:
				// Unknown permissions fall back to their raw string; paired permissions share one
				// name, so a denied location pair is reported once as 定位.
				return permission;
		}
	}

	/**
	 * 向系统申请权限并接收申请结果的无界面Fragment（结果处理完即移除自身）。
	 */
	public static class PermissionRequestFragment extends Fragment
	{
		private final static int REQUEST_CODE = 0x5e;

		private String[] permissions = null;
		private Observer okObserver = null;
		private Observer deniedObserver = null;
		private boolean showDeniedTip = false;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			// A fragment created without these fields set calls neither observer.
			super.onCreate(savedInstanceState);
			// 界面重建后申请信息已丢失：直接移除
			if(permissions == null)
				remove();
			else
				requestPermissions(permissions, REQUEST_CODE);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults)
		{
			// Results for other request codes are ignored and leave the fragment attached.
			if(requestCode != REQUEST_CODE)
				return;

			List<String> deniedNames = new ArrayList<String>();
			for(int i = 0; i < perms.length; i++)
			{
				// A permission with no matching grant entry counts as denied. Names are
				// de-duplicated, so denying both storage permissions yields the single entry 存储.
				if(i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED)
				{
					String name = getPermissionName(perms[i]);
					if(!deniedNames.contains(name))
						deniedNames.add(name);
				}
			}
			// 用户中途取消申请时，结果为空数组，视为全部被拒绝
			if(perms.length == 0)
			{
				for(String p : permissions)
				{
					String name = getPermissionName(p);
					if(!deniedNames.contains(name))
						deniedNames.add(name);
				}
			}

			// The Activity is fetched before the fragment removes itself; a null Activity only
			// suppresses the Toast.
			Activity activity = getActivity();
			remove();

			if(deniedNames.isEmpty())
			{
				notifyGranted(okObserver);
			}
			else
			{
				Log.w(TAG, "以下权限被拒绝：" + deniedNames);
				if(showDeniedTip && activity != null)
				{
					// The list is formatted through its toString, such as [相机, 麦克风], into the tip
					// string.
					Toast.makeText(activity, MessageFormat.format(activity.getString(R.string.model_permission_denied_tip), deniedNames)
							, Toast.LENGTH_LONG).show();
				}
				// Denial passes the names as arg: camera allowed and microphone denied gives
				// [麦克风].
				if(deniedObserver != null)
					deniedObserver.update(null, deniedNames);
			}
		}

		private void remove()
		{
			FragmentManager fm = getFragmentManager();
			if(fm != null)
				fm.beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}
}
