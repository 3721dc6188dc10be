package com.renvovan.rainbowchat.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the program as a user does under Robolectric: waits for the background work (HTTP, IM)
 * while running the main looper, follows the screens that an activity starts, reads what a screen
 * shows.
 */
public final class Ui
{
	private Ui()
	{
	}

	/**
	 * What the device does for the app: the user allows every permission it asks for (the
	 * manifest's), and binding the app's service hands over that service's binder.
	 */
	public static void host()
	{
		try
		{
			android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
			com.renvovan.rainbowchat.service.GeniusService service =
					Robolectric.buildService(com.renvovan.rainbowchat.service.GeniusService.class).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(
					new android.content.ComponentName(app, service.getClass()), service.onBind(new Intent()));
			String[] perms = app.getPackageManager().getPackageInfo(app.getPackageName(),
					android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
			shadowOf(app).grantPermissions(perms);
		}
		catch(android.content.pm.PackageManager.NameNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until cond holds (background threads go on meanwhile). */
	public static void waitUntil(String what, BooleanSupplier cond)
	{
		long end = System.currentTimeMillis() + 20000;
		while(true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if(cond.getAsBoolean())
				return;
			if(System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try
			{
				Thread.sleep(20);
			}
			catch(InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the main looper for ms of real time. */
	public static void settle(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while(System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(20);
			}
			catch(InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for from to start an activity and returns that intent. */
	public static Intent nextStarted(Activity from)
	{
		Intent[] got = new Intent[1];
		waitUntil("a screen started by " + from.getClass().getSimpleName(),
				() -> (got[0] = shadowOf(from).getNextStartedActivity()) != null);
		return got[0];
	}

	/** Builds and shows the activity that intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent)
	{
		try
		{
			Class<T> cls = (Class<T>)Class.forName(intent.getComponent().getClassName());
			ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
			shadowOf(Looper.getMainLooper()).idle();
			return c.get();
		}
		catch(ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Follows the next screen from started and checks its class. */
	public static <T extends Activity> T follow(Activity from, Class<T> expected)
	{
		Intent i = nextStarted(from);
		if(i.getComponent() == null || !expected.getName().equals(i.getComponent().getClassName()))
			fail("expected " + expected.getSimpleName() + " but " + i + " was started");
		return open(i);
	}

	/**
	 * Shows tab index of a TabActivity and returns the activity in it. (Robolectric's TabHost keeps
	 * the tab specs but doesn't run their activities, so the tab's content intent is started here,
	 * as the device's LocalActivityManager would.)
	 */
	public static Activity tab(android.app.TabActivity host, int index)
	{
		android.widget.TabHost th = host.getTabHost();
		th.setCurrentTab(index);
		return open(shadowOf(shadowOf(th).getCurrentTabSpec()).getContentAsIntent());
	}

	public static String tabTitle(android.app.TabActivity host, int index)
	{
		android.widget.TabHost th = host.getTabHost();
		th.setCurrentTab(index);
		return th.getCurrentTabTag();
	}

	/** Types text into the EditText with id, as the keyboard would. */
	public static void type(Activity a, int id, String text)
	{
		((TextView)a.findViewById(id)).setText(text);
	}

	/** The texts of the visible TextViews (buttons, edits too) under root, in layout order. */
	public static List<String> texts(View root)
	{
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	public static List<String> texts(Activity a)
	{
		return texts(a.getWindow().getDecorView());
	}

	private static void collect(View v, List<String> out)
	{
		if(v.getVisibility() != View.VISIBLE)
			return;
		if(v instanceof TextView)
		{
			CharSequence t = ((TextView)v).getText();
			if(t != null && t.toString().trim().length() > 0)
				out.add(t.toString().trim());
		}
		if(v instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup)v;
			for(int i = 0; i < g.getChildCount(); i++)
				collect(g.getChildAt(i), out);
		}
	}

	/** The first visible view under root that shows exactly text. */
	public static View withText(View root, String text)
	{
		if(root.getVisibility() != View.VISIBLE)
			return null;
		if(root instanceof TextView && text.equals(String.valueOf(((TextView)root).getText()).trim()))
			return root;
		if(root instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup)root;
			for(int i = 0; i < g.getChildCount(); i++)
			{
				View hit = withText(g.getChildAt(i), text);
				if(hit != null)
					return hit;
			}
		}
		return null;
	}

	/** Clicks the view showing text in the activity (or in the dialog on top of it). */
	public static void clickText(Activity a, String text)
	{
		View v = null;
		Dialog d = ShadowDialog.getLatestDialog();
		if(d != null && d.isShowing())
			v = withText(d.getWindow().getDecorView(), text);
		if(v == null)
			v = withText(a.getWindow().getDecorView(), text);
		if(v == null)
			fail("no view shows \"" + text + "\" on " + a.getClass().getSimpleName() + ": " + texts(a));
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
