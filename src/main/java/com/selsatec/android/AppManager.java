/*
 * Keeps a process-wide registry of open activities in a stack, guarded by the singleton's own
 * monitor, so screens can be found by class, closed by class, or all closed before the process is
 * killed. Registration and removal run entirely under the lock. The finish methods copy the
 * matching entries out and drop them from the stack while locked, then call finish() after
 * releasing the lock, so no activity callback runs while the registry is held.
 */
package com.selsatec.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 应用程序中 Activity 的管理类：记录已打开的界面，便于按类查找、关闭某类界面、关闭全部界面或退出程序。
 * <p>
 * 本框架的 {@link com.selsatec.android.widget.ActivityRoot} 和 {@link com.selsatec.android.widget.BaseActivity}
 * 在 onCreate 时自动登记、在 onDestroy 时自动注销，其它 Activity 可自行调用 {@link #addActivity(Activity)}
 * 和 {@link #removeActivity(Activity)}。
 */
public class AppManager
{
	private static final String TAG = AppManager.class.getSimpleName();

	/**
	 * Created lazily in getAppManager; the synchronized getter keeps two threads from creating two
	 * instances.
	 */
	private static AppManager instance = null;

	/** 已登记的 Activity（栈顶为最后打开的） */
	private final Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager()
	{
	}

	public static synchronized AppManager getAppManager()
	{
		if(instance == null)
			instance = new AppManager();
		return instance;
	}

	/**
	 * 登记一个 Activity（已登记的不会重复登记）。
	 */
	public synchronized void addActivity(Activity activity)
	{
		// The contains check means registering the same activity again still leaves a single
		// entry.
		if(activity != null && !activityStack.contains(activity))
			activityStack.add(activity);
	}

	/**
	 * 注销一个 Activity（不会关闭它）。
	 */
	public synchronized void removeActivity(Activity activity)
	{
		if(activity != null)
			activityStack.remove(activity);
	}

	/**
	 * 取最后登记的、类型为 cls 的 Activity（仍未被销毁的），没有时返回 null。
	 */
	public synchronized Activity getActivity(Class<?> cls)
	{
		// Scans from the top of the stack down, so with two live instances of one class the
		// later-registered one wins; finishing instances are skipped but stay registered.
		for(int i = activityStack.size() - 1; i >= 0; i--)
		{
			Activity a = activityStack.get(i);
			if(a != null && a.getClass().equals(cls) && !a.isFinishing())
				return a;
		}
		return null;
	}

	/**
	 * 关闭所有类型为 cls 的 Activity。
	 */
	public void finishActivity(Class<?> cls)
	{
		ArrayList<Activity> toFinish = new ArrayList<Activity>();
		synchronized (this)
		{
			for(Activity a : activityStack)
			{
				if(a != null && a.getClass().equals(cls))
					toFinish.add(a);
			}
			activityStack.removeAll(toFinish);
		}
		for(Activity a : toFinish)
			a.finish();
	}

	/**
	 * 关闭所有已登记的 Activity。
	 */
	public void finishAllActivity()
	{
		ArrayList<Activity> toFinish;
		synchronized (this)
		{
			// Taking a snapshot and clearing under the lock means activities registered while the
			// loop below runs stay registered.
			toFinish = new ArrayList<Activity>(activityStack);
			activityStack.clear();
		}
		for(Activity a : toFinish)
		{
			if(a != null && !a.isFinishing())
				a.finish();
		}
	}

	/**
	 * 退出应用程序：关闭所有界面并结束本程序所在的进程。
	 */
	public void AppExit(Context context)
	{
		try
		{
			finishAllActivity();
		}
		catch (Exception e)
		{
			Log.w(TAG, e.getMessage(), e);
		}
		// The process is killed even when finishing failed, because the exception above is only
		// logged.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
