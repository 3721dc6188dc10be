package com.renvovan.rainbowchat;

import android.app.Activity;
import android.content.Intent;

import com.renvovan.rainbowchat.logic.launch.AppStart;
import com.renvovan.rainbowchat.logic.launch.HelpActivity;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;
import com.renvovan.rainbowchat.logic.launch.PortalActivity;
import com.renvovan.rainbowchat.testing.TestServer;
import com.renvovan.rainbowchat.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;
import stubserver.StubServer;

/**
 * The program's start (README): the server replacement runs, the launcher AppStart is built with
 * the real MyApplication, and each screen it goes to is shown with its visible texts. After the
 * first-run guide and the login screen it logs in with a demo account made on the server
 * replacement (phone +86 13800000000, password 123456) and shows the portal's tabs.
 * Run: mvn -B test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram
{
	@Test
	public void start()
	{
		StubServer server = TestServer.get();
		// The demo account is added only if the store does not already hold it, so reruns against
		// the same store add no second user with this phone.
		if(server.store.userByPhone("+86", "13800000000") == null)
			server.store.addUser("+86", "13800000000", Store.md5("123456"), "演示用户", "1", null);

		Ui.host();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Started with the launcher intent, as the home screen would start it.
		AppStart splash = Robolectric.buildActivity(AppStart.class, launcher).setup().get();
		show(splash);

		HelpActivity guide = Ui.follow(splash, HelpActivity.class);
		show(guide);
		// Taps "next" until the guide finishes itself, printing every page on the way. The loop
		// ends only when the last page closes the guide.
		while(!guide.isFinishing())
		{
			guide.findViewById(R.id.screens_help_nextBtn).performClick();
			show(guide);
		}

		LoginActivity login = Ui.follow(guide, LoginActivity.class);
		show(login);
		Ui.type(login, R.id.et_phone, "13800000000");
		Ui.type(login, R.id.et_password, "123456");
		login.findViewById(R.id.btn_next).performClick();

		PortalActivity portal = Ui.follow(login, PortalActivity.class);
		// Gives the portal time to load its tabs before the first one is read.
		Ui.settle(1000);
		// Four tabs, each printed under its title, then with its texts.
		for(int tab = 0; tab < 4; tab++)
		{
			Activity content = Ui.tab(portal, tab);
			Ui.settle(1000);
			System.out.println("==== PortalActivity: " + Ui.tabTitle(portal, tab) + " ====");
			show(content);
		}
	}

	private static void show(Activity a)
	{
		System.out.println("==== " + a.getClass().getSimpleName() + " ====");
		for(String t : Ui.texts(a))
			System.out.println("  " + t);
	}
}
