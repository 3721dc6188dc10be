/*
 * Tests that changing the password refuses a wrong old password and, once it succeeds, sends the
 * user back to login with the new one. The blacklist test puts one user on the server-side
 * blacklist, opens the blacklist screen from the user's profile, removes that user through the
 * confirm dialog, and waits for both the store and the list to reflect it.
 */
package com.renvovan.rainbowchat.logic.safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;
import com.renvovan.rainbowchat.logic.launch.PortalActivity;
import com.renvovan.rainbowchat.logic.more.OwnProfile;
import com.renvovan.rainbowchat.logic.more.UserActivity;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** 修改密码（核对原密码）后重新登录；黑名单：查看、移出一人。 */
@RunWith(RobolectricTestRunner.class)
public class SafetyTest
{
	@After
	public void stop()
	{
		App.stop();
	}

	@Test
	public void changePasswordChecksTheOldOneThenLogsInAgain()
	{
		App.account("13900010601", "改密码");
		UserActivity me = OwnProfile.open("13900010601");
		Ui.clickText(me, "修改密码");
		ReChangePwdActivity pwd = Ui.follow(me, ReChangePwdActivity.class);

		// "000000" is not the account's password, so saving is refused with a toast and the screen
		// stays.
		Ui.type(pwd, R.id.user_info_update_user_psw_old_psw, "000000");
		Ui.type(pwd, R.id.user_info_update_user_psw_new_psw, "abcdef");
		Ui.type(pwd, R.id.user_info_update_user_psw_repeat_new_psw, "abcdef");
		Ui.clickText(pwd, "保存");
		Ui.waitUntil("the refusal", () -> "原密码不正确".equals(ShadowToast.getTextOfLatestToast()));

		// App.PSW is accepted as the current password, so only the old-password field needs
		// retyping.
		Ui.type(pwd, R.id.user_info_update_user_psw_old_psw, App.PSW);
		Ui.clickText(pwd, "保存");
		// A successful change ends on the login screen, where the new password must be used.
		LoginActivity login = Ui.follow(pwd, LoginActivity.class);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		App.submitLogin(login, "13900010601", "abcdef");
		Ui.follow(login, PortalActivity.class);
	}

	@Test
	public void blacklistShowsTheBlockedAndRemovesOne()
	{
		Store.User u = App.account("13900010901", "拉黑者");
		Store.User bad = App.account("13900010902", "被拉黑的人");
		// Holds the store's lock while editing, since the stub server is already running.
		synchronized(App.server().store)
		{
			u.blacklist.add(bad.uid);
		}
		UserActivity me = OwnProfile.open("13900010901");
		Ui.clickText(me, "黑名单");
		BlacklistActivity list = Ui.follow(me, BlacklistActivity.class);
		// A one-element array lets the lambda hand the found view out of the wait.
		View[] row = new View[1];
		Ui.waitUntil("the blocked user in the list", () -> (row[0] = Ui.withText(list.getWindow().getDecorView(), "被拉黑的人")) != null);

		((View)row[0].getParent()).performClick();
		((MaterialDialog)ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		Ui.waitUntil("the removal", () -> "已移出黑名单".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(u.blacklist.contains(bad.uid));
		// The row leaves the list after the server confirms the removal.
		Ui.waitUntil("the row to go", () -> Ui.withText(list.getWindow().getDecorView(), "被拉黑的人") == null);
	}
}
