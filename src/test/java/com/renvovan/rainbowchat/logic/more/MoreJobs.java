package com.renvovan.rainbowchat.logic.more;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;

import com.renvovan.rainbowchat.logic.launch.PortalActivity;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Ui;

import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** What the tests of the jobs reached from the more tab ("我") need besides Ui and App. */
public final class MoreJobs
{
	private MoreJobs()
	{
	}

	/** Starts the program, logs in as phone and shows the more tab (tab 3, "我"). */
	public static MoreActivity startAtMore(String phone)
	{
		return more(App.startAndLogin(phone));
	}

	public static MoreActivity more(PortalActivity portal)
	{
		return (MoreActivity)Ui.tab(portal, 3);
	}

	/** Taps the row of the more tab that shows text and follows to the screen it opens. */
	public static <T extends Activity> T open(MoreActivity more, String text, Class<T> expected)
	{
		tap(more, text);
		return Ui.follow(more, expected);
	}

	/** Taps the row or button that shows text on a screen (its clickable part: the label or a parent). */
	public static void tap(Activity a, String text)
	{
		// On failure the message lists every text on the screen, to show what was there instead.
		if(!tap(a.getWindow().getDecorView(), text))
			fail("no view shows \"" + text + "\" on " + a.getClass().getSimpleName() + ": " + Ui.texts(a));
	}

	/** Taps the entry showing text in the window on top (a long-press menu, a dialog). */
	public static void tapInPopup(String text)
	{
		List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
		// Window roots are walked from last to first, so when several windows show the text, the
		// one added last (the one on top) is tapped.
		for(int i = roots.size() - 1; i >= 0; i--)
		{
			if(tap(roots.get(i), text))
				return;
		}
		fail("no window shows \"" + text + "\"");
	}

	/** Long-presses the item that shows text under root (its long-clickable part). */
	public static void longPress(View root, String text)
	{
		View v = Ui.withText(root, text);
		if(v == null)
			fail("no view shows \"" + text + "\": " + Ui.texts(root));
		// The climb stops at the nearest long-clickable ancestor; if there is none, the topmost
		// view reached is long-pressed.
		while(!v.isLongClickable() && v.getParent() instanceof View)
			v = (View)v.getParent();
		v.performLongClick();
		Ui.settle(0);
	}

	/** Taps the row of a list that shows text. */
	public static void tapRow(AdapterView<?> list, String text)
	{
		Ui.waitUntil("a row showing \"" + text + "\"", () -> Ui.withText(list, text) != null);
		for(int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			if(Ui.withText(row, text) != null)
			{
				// The children cover only the visible rows, so the adapter position is the first
				// visible position plus the child index.
				int pos = list.getFirstVisiblePosition() + i;
				list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
				Ui.settle(0);
				return;
			}
		}
	}

	private static boolean tap(View root, String text)
	{
		View v = Ui.withText(root, text);
		if(v == null)
			return false;
		// The climb stops at the nearest ancestor with a click listener; if there is none, the
		// topmost view reached is clicked.
		while(!v.hasOnClickListeners() && v.getParent() instanceof View)
			v = (View)v.getParent();
		v.performClick();
		Ui.settle(0);
		return true;
	}

	/** The value of a private field (for what the host holds and a test must stand in for). */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name)
	{
		// The class chain is searched from the object's own class upward, so a private field
		// declared in a superclass is found, and a field in a subclass hides a superclass field of
		// the same name.
		for(Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T)f.get(o);
			}
			catch(NoSuchFieldException e)
			{
				// look in the superclass
			}
			catch(IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalStateException("no field " + name + " in " + o.getClass());
	}

	/** Waits for a toast that shows text. */
	public static void awaitToast(String text)
	{
		// The description is built once, before waiting, so "latest" names the toast seen when the
		// wait began.
		Ui.waitUntil("toast \"" + text + "\" (latest: " + ShadowToast.getTextOfLatestToast() + ")",
				() -> ShadowToast.showedToast(text));
	}
}
