/*
 * Robolectric tests drive the login flow against a stub server, covering update prompts, password,
 * account and SMS-code login, logout, and being kicked off when the same account connects from a
 * Peer. Each test creates its account with App.account and reaches the login screen with
 * App.toLogin, or logs in straight away with App.startAndLogin. It then checks both the screen
 * (dialogs, toasts, started intents) and the server-side Store.User, whose online flag shows
 * whether an IM session exists. Update behaviour is chosen through stub.* system properties, which
 * stop() clears after every test.
 */
package com.renvovan.rainbowchat.logic.launch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Peer;
import com.renvovan.rainbowchat.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import stubserver.Store;

/** 登录（密码、帐号、短信验证码）、退出登录、在别处登录被踢下线。 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	/**
	 * Runs after each test, so a test that fails halfway still leaves the app stopped and the stub
	 * properties cleared.
	 */
	@After
	public void stop()
	{
		App.stop();
		// System properties outlive the test instance, so an update version left set here would
		// make every later login show the update dialog.
		for(String setting : new String[]{"stub.apk.version", "stub.apk.file", "stub.must.version", "stub.must.desc"})
			System.clearProperty(setting);
	}

	/** Waits for a dialog that shows text on top; returns its texts. */
	private static List<String> dialogShowing(String text)
	{
		// Checking isShowing as well as the text keeps an older, dismissed dialog that still holds
		// the text from satisfying the wait.
		Ui.waitUntil("a dialog with " + text, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && Ui.withText(d.getWindow().getDecorView(), text) != null;
		});
		// After the wait, the latest dialog is the one that matched, so its texts are what is
		// returned.
		return Ui.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	@Test
	public void updateOfferDownloadsTheServedApkAndOpensTheInstaller() throws Exception
	{
		// 200 KiB of bytes from a fixed seed (7), so the download can be compared byte for byte
		// with what the stub serves.
		byte[] apk = new byte[200 * 1024];
		new Random(7).nextBytes(apk);
		File served = File.createTempFile("rainbowchat-2", ".apk");
		served.deleteOnExit();
		Files.write(served.toPath(), apk);
		// Version 2 is served as the newest, which is higher than the app's version 1, so login
		// first offers the update.
		System.setProperty("stub.apk.version", "2");
		System.setProperty("stub.apk.file", served.getPath());
		// Reports that this app may request package installs, so the app's check for that
		// permission passes.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
		App.account("13900010205", "版本更新");
		LoginActivity login = App.toLogin();

		// 应用版本（1）低于最新版本：提示更新，下载服务端给出的安装包后打开安装界面
		App.submitLogin(login, "13900010205", App.PSW);
		dialogShowing("立即更新");
		Ui.clickText(login, "立即更新");
		// The installer intent carries the APK MIME type; its data names the downloaded file by
		// its last path segment, which is looked up in the external cache dir.
		Intent install = Ui.nextStarted(login);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File downloaded = new File(login.getExternalCacheDir(), install.getData().getLastPathSegment());
		assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
	}

	@Test
	public void ignoredUpdateLogsInUnlessTheUserMustUpdate()
	{
		// With both the newest and the user's required minimum at 2, ignoring the update must not
		// let the login go through.
		System.setProperty("stub.apk.version", "2");
		System.setProperty("stub.must.version", "2");
		// This text is served to the app and must appear in the dialog that explains why ignoring
		// is refused.
		System.setProperty("stub.must.desc", "请先升级到2.0版");
		Store.User u = App.account("13900010206", "忽略更新");
		LoginActivity login = App.toLogin();

		// 用户要求的最低版本高于应用版本：忽略后说明原因，再次提示更新，不登录
		App.submitLogin(login, "13900010206", App.PSW);
		dialogShowing("忽略");
		Ui.clickText(login, "忽略");
		assertTrue(dialogShowing("知道了").contains("请先升级到2.0版"));
		Ui.clickText(login, "知道了");
		dialogShowing("立即更新");
		// Still false, since no IM session was opened after the refusal.
		assertFalse(u.online);

		// 不再要求时，忽略更新就继续登录
		ShadowDialog.getLatestDialog().cancel();
		System.clearProperty("stub.must.version");
		login.findViewById(R.id.btn_next).performClick();
		dialogShowing("忽略");
		Ui.clickText(login, "忽略");
		Ui.follow(login, PortalActivity.class);
		assertTrue(u.online);
	}

	@Test
	public void passwordLoginIsCheckedThenLogsInToTheImServer()
	{
		Store.User u = App.account("13900010201", "密码登录");
		LoginActivity login = App.toLogin();

		// "654321" differs from App.PSW, so the stub server refuses it and no screen may be
		// started.
		App.submitLogin(login, "13900010201", "654321");
		Ui.waitUntil("the refusal", () -> "登录失败，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());

		// 其他登录方式 → 账号登录：不选区号，用帐号（uid）登录
		login.findViewById(R.id.bt_other_login).performClick();
		Ui.clickText(login, "账号登录");
		// In account mode the area code is hidden, because the uid typed in is not a phone number.
		assertEquals(View.GONE, login.findViewById(R.id.tv_area_code).getVisibility());
		App.submitLogin(login, u.uid, App.PSW);
		Ui.follow(login, PortalActivity.class);
		assertTrue("IM session", u.online);
		// The IM client's local user must be the account that just logged in by uid.
		assertEquals(u.uid, MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid());
	}

	@Test
	public void smsCodeLogin()
	{
		Store.User u = App.account("13900010202", "验证码登录");
		LoginActivity login = App.toLogin();
		login.findViewById(R.id.bt_other_login).performClick();
		Ui.clickText(login, "验证码登录");
		// The other-login form lives in the fragment under LOGIN_OTHER_TAG, so its fields are
		// found through that fragment's view, not the activity.
		View form = login.getSupportFragmentManager().findFragmentByTag(LoginActivity.LOGIN_OTHER_TAG).getView();

		((TextView)form.findViewById(R.id.et_phone)).setText("13900010202");
		form.findViewById(R.id.tv_get_phone_code).performClick();
		// The stub store records the code it issued under area and phone; the test reads it back
		// instead of receiving an SMS.
		Ui.waitUntil("the SMS code", () -> App.server().store.smsCode(App.AREA, "13900010202") != null);
		((TextView)form.findViewById(R.id.et_phone_code)).setText(App.server().store.smsCode(App.AREA, "13900010202"));
		form.findViewById(R.id.btn_next).performClick();
		Ui.follow(login, PortalActivity.class);
		assertTrue(u.online);
	}

	@Test
	public void logoutReturnsToLoginAndEndsTheSavedLogin()
	{
		Store.User u = App.account("13900010203", "退出登录");
		PortalActivity portal = App.startAndLogin("13900010203");
		// Tab 3 is the "我" screen that holds the logout button.
		Activity more = Ui.tab(portal, 3);
		more.findViewById(R.id.screens_more_logoutBtn).performClick();
		((MaterialDialog)ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

		// The login screen is looked for among the activities started through the application.
		Ui.waitUntil("the login screen", () -> {
			android.content.Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return i != null && LoginActivity.class.getName().equals(i.getComponent().getClassName());
		});
		// The IM logout reaches the server asynchronously, so it is waited for rather than
		// asserted at once.
		Ui.waitUntil("the IM logout", () -> !u.online);
		// 再次启动时不再自动登录
		assertTrue(Ui.nextStarted(App.launch()).getComponent().getClassName().endsWith("LoginActivity"));
	}

	@Test
	public void secondLoginElsewhereKicksBackToLogin() throws Exception
	{
		Store.User u = App.account("13900010204", "被踢下线");
		App.startAndLogin("13900010204");
		// A second connection as the same user; try-with-resources closes it when the checks are
		// done.
		try(Peer elsewhere = new Peer(u))
		{
			// A one-element array lets the lambda hand the captured intent out to the test.
			android.content.Intent[] got = new android.content.Intent[1];
			Ui.waitUntil("the login screen", () -> (got[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
			assertEquals(10086, got[0].getIntExtra("code", 0));
			// Ui.open creates the login screen from the captured intent so its reminder dialog can
			// be checked.
			LoginActivity login = Ui.open(got[0]);
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d.isShowing());
			assertTrue(Ui.texts(d.getWindow().getDecorView()).contains(login.getString(R.string.re_login_reminder)));
			// The login screen stays open under the reminder rather than closing itself.
			assertFalse(login.isFinishing());
		}
	}
}
