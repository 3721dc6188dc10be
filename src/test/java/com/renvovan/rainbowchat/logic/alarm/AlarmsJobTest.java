/*
 * Robolectric scenario on the portal's first tab, the conversation list. Three friends and a
 * stranger, each with their own peer IM client, message the logged-in user. The test checks row
 * order, the last message and the unread badges, then pinning, opening (which clears the unread
 * count), and deleting while the list reorders under an open menu. It finally checks that a
 * stranger's messages sent before the temporary chat first opens each appear once. Rows are found
 * by the text they show, so index assertions reflect the adapter's current order.
 */
package com.renvovan.rainbowchat.logic.alarm;

import static com.renvovan.rainbowchat.logic.chat_friend.ChatJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.renvovan.rainbowchat.R;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.logic.chat_friend.ChatActivity_Recycleview;
import com.renvovan.rainbowchat.logic.chat_guest.TempChattingActivity;
import com.renvovan.rainbowchat.logic.launch.PortalActivity;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Peer;
import com.renvovan.rainbowchat.testing.Ui;
import com.welrilix.baselib.tools.DESEncryptUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.Store;

/** 首页“消息”页：会话列表（最后一条消息、未读数），打开、置顶、删除会话。 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsJobTest
{
	@After
	public void stop()
	{
		App.stop();
	}

	@Test
	public void conversationsShowLastMessageAndUnreadAndAreOpenedPinnedDeleted() throws Exception
	{
		Store.User me = App.account("13900020011", "消息甲");
		// try-with-resources closes every peer client at the end, even when an assertion fails.
		try(Peer yi = friend(me, "13900020012", "消息乙"); Peer bing = friend(me, "13900020013", "消息丙");
				Peer wu = friend(me, "13900020015", "消息戊");
				Peer stranger = new Peer(App.account("13900020014", "路人丁")))
		{
			PortalActivity portal = App.startAndLogin("13900020011");
			AlarmsActivity alarms = (AlarmsActivity)Ui.tab(portal, 0);
			ListView lv = alarms.findViewById(R.id.main_alarms_list_listView);
			peerSends(yi, me.uid, 0, "乙的第一句");
			peerSends(yi, me.uid, 0, "乙的第二句");
			// Waiting for the second message ensures both have been counted before the unread
			// badge of 2 is checked.
			Ui.waitUntil("乙's conversation with 2 unread", () -> row(lv, "乙的第二句") >= 0);
			peerSends(bing, me.uid, 0, "丙来了");
			Ui.waitUntil("丙's conversation", () -> row(lv, "丙来了") >= 0);

			// 最新的会话在前，各显示最后一条消息与未读数
			assertEquals(0, row(lv, "消息丙"));
			// Re-reads the row by name because row positions change as conversations arrive.
			List<String> yiRow = Ui.texts(rowView(lv, row(lv, "消息乙")));
			assertTrue(yiRow.toString(), yiRow.containsAll(Arrays.asList("消息乙", "乙的第二句", "2")));
			assertTrue(Ui.texts(rowView(lv, 0)).containsAll(Arrays.asList("消息丙", "丙来了", "1")));

			// 置顶乙：排到最前，丙的新消息也不再排到它前面
			longPress(lv, row(lv, "消息乙"));
			menu("置顶聊天");
			// The pinned conversation moves to the top right away.
			assertEquals(0, row(lv, "消息乙"));
			assertEquals(View.VISIBLE, rowView(lv, 0).findViewById(R.id.main_alarms_list_item_alwayTopIconView).getVisibility());
			peerSends(bing, me.uid, 0, "丙又来了");
			Ui.waitUntil("丙's new message", () -> row(lv, "丙又来了") >= 0);
			assertEquals(0, row(lv, "消息乙"));
			// A new message moves 丙's conversation only to just behind the pinned one.
			assertEquals(1, row(lv, "丙又来了"));

			// 打开乙的会话：看到两句话；回到列表未读数清零
			click(lv, row(lv, "消息乙"));
			ChatActivity_Recycleview chat = Ui.follow(alarms, ChatActivity_Recycleview.class);
			assertTrue(Ui.texts(chat).containsAll(Arrays.asList("乙的第一句", "乙的第二句")));
			chat.finish();
			// Lets the list refresh after the chat closes, before the cleared unread badge is
			// checked.
			Ui.settle(50);
			assertTrue(Ui.texts(rowView(lv, 0)).containsAll(Arrays.asList("消息乙", "乙的第二句")));
			assertEquals(View.GONE, rowView(lv, 0).findViewById(R.id.main_alarms_list_item_flagNumView).getVisibility());

			// 删除丙的会话：菜单开着时戊的消息到达、排到丙前面，删的仍是丙
			longPress(lv, row(lv, "消息丙"));
			// This arrives while the long-press menu is open and moves 丙 down one row, so the
			// later delete must still target 丙 and not the row now at its old index.
			peerSends(wu, me.uid, 0, "戊来了");
			// Index 1 because the pinned conversation stays at 0.
			Ui.waitUntil("戊's conversation before 丙's", () -> row(lv, "戊来了") == 1);
			menu("删除");
			assertEquals(-1, row(lv, "消息丙"));
			assertEquals(Arrays.asList(0, 1), Arrays.asList(row(lv, "消息乙"), row(lv, "消息戊")));
			// Only the pinned conversation and 戊's remain.
			assertEquals(2, lv.getAdapter().getCount());

			// 陌生人的两句话在临时聊天首次打开前到达：打开后各显示一次
			for(String m : new String[]{"路人的第一句", "路人的第二句"})
				stranger.send("0", 42, new Gson().toJson(MsgBody4Guest.constructGuestChatMsgBody(0, stranger.uid, "路人丁", me.uid, DESEncryptUtil.encode(key(), m))));
			// Waits for both guest messages, encrypted with the shared key like friend messages,
			// to be counted in the stranger's row.
			Ui.waitUntil("the stranger's conversation with 2 unread", () -> row(lv, "路人的第二句") >= 0 && Ui.texts(rowView(lv, row(lv, "路人丁"))).contains("2"));
			click(lv, row(lv, "路人丁"));
			TempChattingActivity temp = Ui.follow(alarms, TempChattingActivity.class);
			List<String> shown = Ui.texts(temp);
			// Exactly one copy of each message, with none shown twice.
			assertEquals(shown.toString(), 1, Collections.frequency(shown, "路人的第一句"));
			assertEquals(shown.toString(), 1, Collections.frequency(shown, "路人的第二句"));
		}
	}
}
