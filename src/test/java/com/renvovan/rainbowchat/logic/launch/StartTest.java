/*
 * Covers the first start (guide, login, announcement dialog with copy) and a later start that logs
 * in by itself from saved credentials into the four-tab portal.
 */
package com.renvovan.rainbowchat.logic.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;

import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** 首次启动：引导页后进入登录（有公告时登录后弹出）；之后再启动时用保存的登录信息自动登录并进入主界面。 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@After
	public void stop()
	{
		App.stop();
		// The announcement property is global, so it is cleared here to keep it out of other
		// tests.
		System.clearProperty("stub.announcement");
	}

	@Test
	public void firstStartGuidesToLoginAndLaterStartLogsInByItself()
	{
		App.account("13900000101", "启动测试");
		LoginActivity login = App.toLogin();
		assertTrue(Ui.texts(login).contains("登录"));

		// 服务端设置了公告：登录后弹出，可复制
		System.setProperty("stub.announcement", "今晚十点停机维护");
		App.submitLogin(login, "13900000101", App.PSW);
		PortalActivity first = Ui.follow(login, PortalActivity.class);
		assertTrue(Ui.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("今晚十点停机维护"));
		Ui.clickText(first, "复制");
		ClipboardManager clipboard = first.getSystemService(ClipboardManager.class);
		assertEquals("今晚十点停机维护", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// 再次点击桌面图标：不再显示引导页，直接自动登录进入四个页签的主界面
		AppStart again = App.launch();
		PortalActivity portal = Ui.follow(again, PortalActivity.class);
		String[] tabs = new String[4];
		// Titles are read by index 0 to 3 and compared in order.
		for(int i = 0; i < 4; i++)
			tabs[i] = Ui.tabTitle(portal, i);
		assertEquals(Arrays.asList("消息", "通讯录", "群聊", "我"), Arrays.asList(tabs));
	}
}
