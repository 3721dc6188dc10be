/*
 * Drives the gift popup of a friend chat against the in-process server. The test seeds the user's
 * score and gift package in the Store under its lock. It sends a gift through the popup, then
 * checks the friend's peer, the toast and the Store. It reopens the popup, switches to the user's
 * own package and exchanges it for score. Store fields are always read and written inside
 * synchronized(store).
 */
package com.renvovan.rainbowchat.logic.chat_friend.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AdapterView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.logic.chat_friend.ChatActivity_Recycleview;
import com.renvovan.rainbowchat.logic.chat_friend.ChatJobs;
import com.renvovan.rainbowchat.logic.chat_friend.ChatScreen;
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

import stubserver.Store;

/** 礼物：在与好友的聊天中经“+”里的“礼物”送出一件礼物（扣积分），再把自己礼包里收到的礼物兑换成积分。 */
@RunWith(RobolectricTestRunner.class)
public class GiftTest
{
	@After
	public void stop()
	{
		App.stop();
	}

	/** "+" → "礼物": the gift tools shown over the chat, once their score has come. */
	private static View giftTools(ChatActivity_Recycleview chat, String score)
	{
		// Opens "+" and chooses 礼物; the popup it shows is the application's latest popup window.
		ChatJobs.more(chat, "礼物");
		View tools = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The score arrives asynchronously, so the expected value appearing in the popup's texts
		// means the balance has loaded.
		Ui.waitUntil("the score " + score, () -> Ui.texts(tools).contains(score));
		return tools;
	}

	/** Taps the grid item showing name in the gift tools, and "是" in the dialog it asks with. */
	private static void tapAndConfirm(View tools, String name)
	{
		// Item text loads asynchronously, so it is awaited before being looked up.
		Ui.waitUntil(name + " shown", () -> Ui.withText(tools, name) != null);
		View item = Ui.withText(tools, name);
		// Climbs from the text view to the ancestor that is a direct child of an AdapterView, so
		// the click goes through the grid's item-click path.
		while(!(item.getParent() instanceof AdapterView))
			item = (View)item.getParent();
		ChatScreen.clickRow((AdapterView<?>)item.getParent(), item);
		((MaterialDialog)ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
	}

	@Test
	public void giftSentWithScoreAndPackageExchanged() throws Exception
	{
		Store.User me = App.account("13900060011", "送礼我"), f = App.account("13900060012", "收礼友");
		Store store = App.server().store;
		store.makeFriends(me.uid, f.uid);
		synchronized(store)
		{
			me.score = 100; // 我有100积分，礼包里有朋友早先送的一块蛋糕（30积分）
			// Package keys are gift ids as strings, mapped to counts.
			me.giftPackage.put("2", 1);
		}
		try(Peer pf = new Peer(f))
		{
			ChatActivity_Recycleview chat = ChatJobs.openChat(App.startAndLogin("13900060011"), "收礼友");

			// 送一束鲜花（10积分）：服务端扣我的积分、放进朋友的礼包，朋友收到送礼消息
			tapAndConfirm(giftTools(chat, "100"), "鲜花");
			// The friend's peer receives the gift as a type-3 data packet.
			MsgBodyRoot b = ChatJobs.body(pf.awaitData(3));
			assertEquals(3, b.getTy());
			// The message carries "1", the same key later found in the friend's gift package.
			assertEquals("1", b.getM());
			assertEquals("礼物“鲜花”已送出", ShadowToast.getTextOfLatestToast());
			synchronized(store)
			{
				// 100 minus the flower's 10 leaves 90.
				assertEquals(90, me.score);
				assertEquals(Integer.valueOf(1), f.giftPackage.get("1"));
			}

			// 我的礼包：蛋糕一块，兑换成积分
			View tools = giftTools(chat, "90");
			// radio2 switches the popup from the gift grid to the user's own package.
			tools.findViewById(R.id.radio2).performClick();
			Ui.waitUntil("my package", () -> Ui.texts(tools).contains("蛋糕") && Ui.texts(tools).contains("×1"));
			tools.findViewById(R.id.chatting_gift_main_popup_duihuanBtn).performClick();
			((MaterialDialog)ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
			// 90 plus the cake's 30 gives 120.
			Ui.waitUntil("the new score", () -> Ui.texts(tools).contains("120"));
			assertEquals("兑换积分成功", ShadowToast.getTextOfLatestToast());
			Ui.waitUntil("the package emptied", () -> !Ui.texts(tools).contains("蛋糕"));
			synchronized(store)
			{
				assertEquals(120, me.score);
				// The single cake was exchanged, so the package map is empty.
				assertTrue(me.giftPackage.isEmpty());
			}
		}
	}
}
