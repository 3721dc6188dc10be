package com.renvovan.rainbowchat.logic.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.alarm.AlarmsActivity;
import com.renvovan.rainbowchat.logic.chat_friend.ChatActivity_Recycleview;
import com.renvovan.rainbowchat.logic.launch.PortalActivity;
import com.renvovan.rainbowchat.logic.more.collection.CollectionActivity;
import com.renvovan.rainbowchat.logic.more.collection.MsgDesActivity;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Peer;
import com.renvovan.rainbowchat.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;

/** 收藏：在聊天中长按好友发来的消息收藏它，在“我 → 我的收藏”中看到并打开详情，再删除。 */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest
{
	@After
	public void stop()
	{
		App.stop();
	}

	@Test
	public void collectMessageInChatThenListOpenAndDeleteIt() throws Exception
	{
		Store.User me = App.account("13900050011", "收藏者");
		Store.User friend = App.account("13900050012", "好友甲");
		App.server().store.makeFriends(me.uid, friend.uid);
		PortalActivity portal = App.startAndLogin("13900050011");
		String text = "明天上午十点开会";
		try(Peer peer = new Peer(friend))
		{
			peer.send(me.uid, 3, "{\"cy\":0,\"f\":\"" + friend.uid + "\",\"t\":\"" + me.uid + "\",\"m\":\"" + text + "\",\"ty\":0}");

			// 消息页签中点开好友的消息进入聊天，长按消息 → 收藏
			AlarmsActivity alarms = (AlarmsActivity)Ui.tab(portal, 0);
			MoreJobs.tapRow((ListView)alarms.findViewById(R.id.main_alarms_list_listView), "好友甲");
			ChatActivity_Recycleview chat = Ui.follow(alarms, ChatActivity_Recycleview.class);
			Ui.waitUntil("the message in the chat", () -> Ui.withText(chat.getWindow().getDecorView(), text) != null);
			MoreJobs.longPress(chat.getWindow().getDecorView(), text);
			MoreJobs.tapInPopup("收藏");
			MoreJobs.awaitToast("收藏成功");
		}

		// 我 → 我的收藏：列表中有这条消息，点开看详情
		CollectionActivity collection = MoreJobs.open(MoreJobs.more(portal), "我的收藏", CollectionActivity.class);
		Ui.waitUntil("the collected message listed", () -> Ui.withText(collection.getWindow().getDecorView(), text) != null);
		MoreJobs.tap(collection, text);
		MsgDesActivity detail = Ui.follow(collection, MsgDesActivity.class);
		assertEquals(text, Ui.texts(detail.findViewById(R.id.tv_content)).get(0));

		// 长按 → 删除：从列表和服务端的收藏中去掉
		MoreJobs.longPress(collection.getWindow().getDecorView(), text);
		MoreJobs.tapInPopup("删除");
		Ui.waitUntil("the row removed", () -> Ui.withText(collection.getWindow().getDecorView(), text) == null);
		synchronized(App.server().store)
		{
			assertTrue(me.collections.isEmpty());
		}
	}
}
