/*
 * Robolectric tests drive the gesture lock and the fingerprint lock through the real screens,
 * starting from login and the "more" tab. A lifecycle callback registered before each test tracks
 * which activities are started. background() uses that set to stop them all, move
 * MyApplication.timeStart back by the given seconds, and restart one activity, so the app's
 * away-time check runs without real waiting. draw() turns cell numbers 0-8 into touch events on
 * the lock view. After each test the app helpers stop and timeStart goes back to 0, so a shifted
 * clock does not carry into the next test.
 */
package com.renvovan.rainbowchat.logic.more.safe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.launch.AppStart;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;
import com.renvovan.rainbowchat.logic.launch.PortalActivity;
import com.renvovan.rainbowchat.logic.more.safe.fingerprint.FingerprintActivity;
import com.renvovan.rainbowchat.logic.more.safe.gesture.GsSettingActivity;
import com.renvovan.rainbowchat.logic.more.safe.gesture.LockUtil;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.LinkedHashSet;
import java.util.Set;

/** 手势密码（创建、后台60秒后回来时验证、修改、清除、忘记时退出登录）和指纹锁（开启、启动时验证、关闭）。 */
@RunWith(RobolectricTestRunner.class)
public class LockTest
{
	/**
	 * The lock helpers and the "config" preferences are read through this context, so the asserts
	 * see what the screens wrote.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/** The app's activities that are started (on screen or behind it) now. */
	private final Set<Activity> started = new LinkedHashSet<>();

	/**
	 * Runs before each test, so background() can find every activity that is currently started.
	 * Stopped activities are removed, so the set never holds one that is already off screen.
	 */
	@Before
	public void trackStarted()
	{
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
		{
			public void onActivityCreated(Activity a, Bundle b) { }
			public void onActivityStarted(Activity a) { started.add(a); }
			public void onActivityResumed(Activity a) { }
			public void onActivityPaused(Activity a) { }
			public void onActivityStopped(Activity a) { started.remove(a); }
			public void onActivitySaveInstanceState(Activity a, Bundle b) { }
			public void onActivityDestroyed(Activity a) { }
		});
	}

	@After
	public void stop()
	{
		App.stop();
		// timeStart is static and background() subtracts from it, so it must be reset or the next
		// test would start already "away" for that long.
		MyApplication.timeStart = 0;
	}

	/**
	 * Mode 0 is MODE_PRIVATE. The asserts read the "gesture" and "fingerprint" flags from this
	 * file.
	 */
	private SharedPreferences config()
	{
		return app.getSharedPreferences("config", 0);
	}

	/** The user leaves the app for seconds (home key) and comes back to top. */
	private void background(int seconds, Activity top)
	{
		// Loops over a copy because each stop fires onActivityStopped, which removes that activity
		// from started. Iterating the set itself would throw ConcurrentModificationException.
		for(Activity a : started.toArray(new Activity[0]))
			ShadowInstrumentation.getInstrumentation().callActivityOnStop(a);
		// Uses long arithmetic in milliseconds, so 61 seconds moves timeStart back by 61000. When
		// top restarts, the app sees that much time as spent away.
		MyApplication.timeStart -= seconds * 1000L;
		// Only the given activity is restarted, as when the user returns to the task's top screen.
		ShadowInstrumentation.getInstrumentation().callActivityOnStart(top);
	}

	/** Draws a pattern through the points (0-8, rows left to right) on the lock view. */
	private static void draw(Activity gs, int... points)
	{
		View v = gs.findViewById(R.id.lockView);
		// Treats the pattern grid as a centred square on the view's shorter side, cut into thirds.
		float size = Math.min(v.getWidth(), v.getHeight()), cell = size / 3;
		long t = SystemClock.uptimeMillis();
		for(int i = 0; i < points.length; i++)
		{
			// Example: on a 300×400 view, size is 300 and cell is 100. Point 5 is in column 2, row
			// 1, so x = 0 + 200 + 50 = 250 and y = 50 + 100 + 50 = 200, the centre of that cell.
			float x = (v.getWidth() - size) / 2 + cell * (points[i] % 3) + cell / 2;
			float y = (v.getHeight() - size) / 2 + cell * (points[i] / 3) + cell / 2;
			// The first point is a DOWN and the rest are MOVEs through the cell centres. After the
			// last point an UP ends the gesture, so a one-point pattern gets a DOWN then an UP.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if(i == points.length - 1)
				v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		}
		// Settles the UI before the caller asserts on the lock screen's text or finishing state.
		Ui.settle(0);
	}

	@Test
	public void gestureLockCreatedAskedForOnReturnChangedAndCleared()
	{
		App.account("13900011001", "手势锁");
		PortalActivity portal = App.startAndLogin("13900011001");
		Activity more = Ui.tab(portal, 3);
		CompoundButton lock = more.findViewById(R.id.screens_more_gestureSwitch);

		// With no pattern saved, turning the switch on opens the pattern screen in create mode.
		lock.performClick();
		GsSettingActivity create = Ui.follow(more, GsSettingActivity.class);
		// The first drawing is not saved. Creation needs the same pattern drawn twice.
		draw(create, 0, 1, 2, 5);
		// 第二次画的与第一次不同：提示有误，不保存
		draw(create, 0, 3, 6, 7);
		assertEquals("请输入正确的手势", ((TextView)create.findViewById(R.id.gs_text)).getText().toString());
		assertFalse(create.isFinishing());
		// An empty array means nothing has been stored yet.
		assertEquals(0, LockUtil.getPwd(app).length);
		// The repeat matches the first drawing, so the pattern is saved, the screen closes and the
		// switch shows on.
		draw(create, 0, 1, 2, 5);
		assertTrue(create.isFinishing());
		assertTrue(lock.isChecked());

		// 在后台不到60秒回来不问；60秒以上回来要验证手势密码
		background(30, portal);
		// After only 30 seconds away, no activity has been launched.
		assertEquals(null, shadowOf(app).peekNextStartedActivity());
		background(61, portal);
		GsSettingActivity ask = Ui.follow(portal, GsSettingActivity.class);
		// The screen opened on return carries type 3, the verification mode.
		assertEquals(3, ask.getIntent().getIntExtra("type", 0));
		// A wrong pattern keeps the verification screen open.
		draw(ask, 8, 7, 6, 3);
		assertFalse(ask.isFinishing());
		draw(ask, 0, 1, 2, 5);
		assertTrue(ask.isFinishing());

		// Changing takes three drawings: the old pattern, the new one, and the new one again.
		more.findViewById(R.id.screens_more_changeGestureLL).performClick();
		GsSettingActivity change = Ui.follow(more, GsSettingActivity.class);
		draw(change, 0, 1, 2, 5);
		draw(change, 6, 7, 8, 5);
		// 再次输入的新手势不同：提示有误，不保存
		draw(change, 0, 3, 6, 7);
		assertEquals("请输入正确的手势", ((TextView)change.findViewById(R.id.gs_text)).getText().toString());
		assertFalse(change.isFinishing());
		// The mismatched confirmation leaves the old pattern stored.
		assertArrayEquals(new int[]{0, 1, 2, 5}, LockUtil.getPwd(app));
		draw(change, 6, 7, 8, 5);
		assertTrue(change.isFinishing());
		assertArrayEquals(new int[]{6, 7, 8, 5}, LockUtil.getPwd(app));

		// With a pattern saved, tapping the switch asks for it before clearing.
		lock.performClick();
		GsSettingActivity clear = Ui.follow(more, GsSettingActivity.class);
		draw(clear, 6, 7, 8, 5);
		assertTrue(clear.isFinishing());
		assertFalse(LockUtil.isPwdCreated(app));
		assertFalse(lock.isChecked());
		// The default is true, so false proves the flag was written.
		assertFalse(config().getBoolean("gesture", true));
	}

	@Test
	public void forgottenGestureLogsOut()
	{
		App.account("13900011002", "忘记手势");
		// The lock is set up before launch, so the verification screen follows straight after
		// login.
		LockUtil.setPwdToDisk(app, new int[]{0, 4, 8, 7});
		LockUtil.setPwdStatus(app, true);
		config().edit().putBoolean("gesture", true).apply();

		PortalActivity portal = App.startAndLogin("13900011002");
		GsSettingActivity ask = Ui.follow(portal, GsSettingActivity.class);
		ask.findViewById(R.id.text_forget).performClick();
		// Confirming in the forget dialog signs out to the login screen. It also clears both the
		// pattern and its flag.
		ShadowDialog.getLatestDialog().findViewById(R.id.gs_confirm).performClick();
		Ui.follow(ask, LoginActivity.class);
		assertFalse(LockUtil.isPwdCreated(app));
		assertFalse(config().getBoolean("gesture", true));
	}

	@Test
	public void fingerprintLockTurnedOnAskedForOnStartAndTurnedOff()
	{
		// Hardware detected and one enrolled fingerprint make the fingerprint switch usable.
		ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(app.getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		App.account("13900011101", "指纹锁");
		Activity more = Ui.tab(App.startAndLogin("13900011101"), 3);

		more.findViewById(R.id.screens_more_fingerprintSwitch).performClick();
		FingerprintActivity turnOn = Ui.follow(more, FingerprintActivity.class);
		// Simulates a matching finger, which confirms turning the lock on.
		sensor.authenticationSucceeds();
		assertTrue(turnOn.isFinishing());
		assertTrue(config().getBoolean("fingerprint", false));

		// 再次启动（自动登录）时要验证指纹
		AppStart again = App.launch();
		PortalActivity portal = Ui.follow(again, PortalActivity.class);
		FingerprintActivity ask = Ui.follow(portal, FingerprintActivity.class);
		// While the app waits for a finger, a prompt dialog is showing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		sensor.authenticationSucceeds();
		assertTrue(ask.isFinishing());

		CompoundButton lock = Ui.tab(portal, 3).findViewById(R.id.screens_more_fingerprintSwitch);
		assertTrue(lock.isChecked());
		// Turning the lock off needs no finger. The switch unchecks at once and the flag is
		// written false.
		lock.performClick();
		assertFalse(lock.isChecked());
		assertFalse(config().getBoolean("fingerprint", true));
	}
}
