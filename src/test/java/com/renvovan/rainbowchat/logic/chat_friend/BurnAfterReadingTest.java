/*
 * Robolectric test of burn-after-reading in a one-to-one chat whose other side is a Peer client.
 * After switching to burn mode from the more panel, it checks the wire: a text goes out with body
 * type 10000, and a picture chosen from the album goes out with 10001, its file present in the
 * server's image directory. The peer then sends a burn message. The test waits for message type 31
 * in the provider's list, opens it in BurnReadActivity, and checks that RESULT_OK removes it from
 * the in-memory list and from a fresh load of the stored history.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.im.dto.MsgBody4Friend;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.launch.PortalActivity;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Peer;
import com.renvovan.rainbowchat.testing.Ui;
import com.selsatec.android.BurnReadActivity;
import com.google.gson.Gson;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubserver.Store;

/** 阅后即焚：“更多”里进入阅后即焚模式，发出文字和图片；收到的阅后即焚消息看过一次即被删除。 */
@RunWith(RobolectricTestRunner.class)
public class BurnAfterReadingTest
{
	@After
	public void stop()
	{
		App.stop();
	}

	@Test
	public void burnModeSendsTextAndPictureAndAReceivedOneIsGoneAfterReading() throws Exception
	{
		// Both accounts are made friends directly in the store, so no friend request flow is
		// needed.
		Store.User me = App.account("13900030001", "焚我"), friend = App.account("13900030002", "焚友");
		App.server().store.makeFriends(me.uid, friend.uid);
		try(Peer peer = new Peer(friend))
		{
			PortalActivity portal = App.startAndLogin("13900030001");
			ChatActivity_Recycleview chat = ChatJobs.openChat(portal, "焚友");
			ChatJobs.more(chat, "阅后即焚");

			ChatScreen.send(chat, "看完就焚");
			MsgBodyRoot text = new Gson().fromJson(peer.awaitData(3).getDataContent(), MsgBody4Friend.class);
			assertEquals(10000, text.getTy());
			// ChatScreen.plain turns the body's m field back into the typed text.
			assertEquals("看完就焚", ChatScreen.plain(text.getM()));

			// 阅后即焚模式下表情按钮变为图片按钮：从相册选一张图片发出
			File png = new File(chat.getCacheDir(), "burn.png");
			// Writes a real 40×30 PNG so the app has an image it can decode and upload.
			try(FileOutputStream out = new FileOutputStream(png))
			{
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			chat.findViewById(com.renvovan.rainbowchat.R.id.chatting_list_view_sendImgBtn).performClick();
			Ui.clickText(chat, "从相册选择");
			Intent pick = Ui.nextStarted(chat);
			// Feeds the file's Uri back as the album result for the intent the chat started.
			shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
			MsgBodyRoot pic = new Gson().fromJson(peer.awaitData(3).getDataContent(), MsgBody4Friend.class);
			assertEquals(10001, pic.getTy());
			String fileName = ChatScreen.plain(pic.getM());
			// The message body carries the uploaded file's name, which is looked up in the
			// server's image directory.
			assertTrue("the picture is on the server", new File(new File(App.server().store.dataDir, "image"), fileName).isFile());

			// 好友发来一条阅后即焚文字：点开在阅后即焚界面显示，看过后关闭即被删除
			peer.send(me.uid, 3, new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(friend.uid, me.uid, "只看一次", 10000)));
			// The same list the provider keeps for this friend, so the wait below sees new
			// messages as they arrive.
			List<ChatMsgEntity> list = MyApplication.getInstance(chat).getIMClientManager().getMessagesProvider().getMessages(chat, friend.uid).getDataList();
			Ui.waitUntil("the burn message to arrive", () -> !list.isEmpty() && list.get(list.size() - 1).getMsgType() == 31);
			// Assumes the bubble position in the chat matches the index in the provider's list.
			int at = list.size() - 1;
			ChatMsgEntity burn = list.get(at);
			ChatScreen.bubble(chat, at).performClick();
			Intent read = Ui.nextStarted(chat);
			BurnReadActivity reader = Ui.open(read);
			assertTrue(Ui.texts(reader).contains("只看一次"));
			// Tapping the text closes the reader.
			Ui.clickText(reader, "只看一次");
			assertTrue(reader.isFinishing());
			// Hands RESULT_OK back to the chat as the finished reader would, which triggers the
			// deletion checked next.
			shadowOf(chat).receiveResult(read, Activity.RESULT_OK, null);
			assertFalse(list.contains(burn));
			// 本地聊天记录中也已没有它（重新从数据库载入）
			for(ChatMsgEntity e : MyApplication.getInstance(chat).getIMClientManager().getMessagesProvider()
					.getMessages(chat, friend.uid, null).getDataList())
				assertFalse(e.getMsgType() == 31);
		}
	}
}
