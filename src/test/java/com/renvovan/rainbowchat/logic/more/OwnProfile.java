package com.renvovan.rainbowchat.logic.more;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.launch.PortalActivity;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Ui;

import org.robolectric.shadows.ShadowActivity;

import java.util.function.Consumer;

/** The way a user reaches his own profile (portal → "我" tab → the profile row), and its sub-screens. */
public final class OwnProfile
{
	private OwnProfile()
	{
	}

	/** Starts the program, logs in with phone and opens the own profile from the more tab. */
	public static UserActivity open(String phone)
	{
		PortalActivity portal = App.startAndLogin(phone);
		Activity more = Ui.tab(portal, 3);
		more.findViewById(R.id.screens_more_userLL).performClick();
		return Ui.follow(more, UserActivity.class);
	}

	/** Runs the screen that from has just started for a result through use, then hands its result back. */
	public static void forResult(Activity from, Consumer<Activity> use)
	{
		// A one-element array lets the lambda hand out the captured start.
		ShadowActivity.IntentForResult[] got = {null};
		Ui.waitUntil("a screen started for a result by " + from.getClass().getSimpleName(),
				() -> (got[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
		// The Intent that was started is kept so that the result can be matched to it when it is
		// handed back.
		Intent started = got[0].intent;
		Activity to = Ui.open(Ui.nextStarted(from));
		use.accept(to);
		// The screen must have finished itself, otherwise its result code and Intent would not be
		// final.
		assertTrue(to.getClass().getSimpleName() + " closed", to.isFinishing());
		// The opened screen's result code and Intent are delivered to from, as if the user had
		// returned to it.
		shadowOf(from).receiveResult(started, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
	}
}
