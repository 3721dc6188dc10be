package com.renvovan.rainbowchat.testing;

import android.app.Activity;
import android.content.Intent;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VVP2PProvider;
import com.renvovan.rainbowchat.logic.launch.AppStart;
import com.renvovan.rainbowchat.logic.launch.HelpActivity;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;
import com.renvovan.rainbowchat.logic.launch.PortalActivity;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

import org.robolectric.Robolectric;

import stubserver.Store;
import stubserver.StubServer;

/**
 * Starts the program as its user does (launcher → AppStart → first-run guide → login → portal)
 * against the server replacement, and makes the accounts a test needs on that server.
 */
public final class App
{
	public static final String AREA = "+86";
	public static final String PSW = "123456";

	private App()
	{
	}

	public static StubServer server()
	{
		return TestServer.get();
	}

	/** A registered account (phone +86 phone, password PSW) on the server replacement. */
	public static Store.User account(String phone, String nickname)
	{
		Store s = server().store;
		Store.User u = s.userByPhone(AREA, phone);
		return u != null ? u : s.addUser(AREA, phone, Store.md5(PSW), nickname, "1", null);
	}

	/** Taps the launcher icon: builds AppStart as the system does. */
	public static AppStart launch()
	{
		server();
		Ui.host();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(AppStart.class, launcher).setup().get();
	}

	/** From the launcher to the login screen (through the first-run guide the first time). */
	public static LoginActivity toLogin()
	{
		AppStart splash = launch();
		Intent next = Ui.nextStarted(splash);
		Activity a = Ui.open(next);
		if(a instanceof HelpActivity)
		{
			while(!a.isFinishing())
				a.findViewById(R.id.screens_help_nextBtn).performClick();
			a = Ui.open(Ui.nextStarted(a));
		}
		return (LoginActivity)a;
	}

	/** Types phone and password on the login screen and taps "登录". */
	public static void submitLogin(LoginActivity login, String phone, String psw)
	{
		Ui.type(login, R.id.et_phone, phone);
		Ui.type(login, R.id.et_password, psw);
		login.findViewById(R.id.btn_next).performClick();
	}

	/** Starts the program and logs in with phone; returns the portal. */
	public static PortalActivity startAndLogin(String phone)
	{
		LoginActivity login = toLogin();
		submitLogin(login, phone, PSW);
		PortalActivity portal = Ui.follow(login, PortalActivity.class);
		Ui.settle(300);
		return portal;
	}

	/**
	 * Ends what a test's program leaves in this JVM (the IM link; the P2P provider that holds the
	 * test's application), as a process that ends would.
	 */
	public static void stop()
	{
		ClientCoreSDK.getInstance().release();
		try
		{
			java.lang.reflect.Field f = VVP2PProvider.class.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		catch(ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
