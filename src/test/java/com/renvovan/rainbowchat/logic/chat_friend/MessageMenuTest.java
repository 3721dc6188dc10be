/*
 * Drives the friend chat screen under Robolectric against an in-process server. Each test creates
 * accounts, makes them friends, opens a Peer per friend to capture what the app sends, then logs
 * in and opens the chat. On-screen messages are read from the list the messages provider returns,
 * and tests fetch it once and then poll it. The tests cover long-press actions (copy, recall,
 * delete, forward, collect), multi-select actions and resending a failed message. Each action is
 * checked both on screen and in the server's Store.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.im.dto.MsgBody4Friend;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.selectContacts.ContactsSelectActivity;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Peer;
import com.renvovan.rainbowchat.testing.Ui;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import stubserver.Store;

/** 消息长按菜单（复制、撤回、删除、转发、收藏）、多选，以及发送失败消息的重发。 */
@RunWith(RobolectricTestRunner.class)
public class MessageMenuTest
{
	/**
	 * JUnit runs this after every test, including one that failed an assertion.
	 */
	@After
	public void stop()
	{
		App.stop();
	}

	/**
	 * Parses a received protocol's data content as a friend chat body; the tests then read getTy
	 * and getM from the recall notice and from forwarded messages.
	 */
	private static MsgBodyRoot body(Protocal p)
	{
		return new Gson().fromJson(p.getDataContent(), MsgBody4Friend.class);
	}

	/**
	 * Tests call this once per chat and then poll the returned list in waitUntil, so they rely on
	 * later messages appearing in this same list object.
	 */
	private static List<ChatMsgEntity> messages(ChatActivity_Recycleview chat, String uid)
	{
		return MyApplication.getInstance(chat).getIMClientManager().getMessagesProvider().getMessages(chat, uid).getDataList();
	}

	/**
	 * Exact text match over every entry; false for an empty list, and an entry with null text
	 * never matches because equals is called on the argument.
	 */
	private static boolean shows(List<ChatMsgEntity> list, String text)
	{
		for(ChatMsgEntity e : list)
			if(text.equals(e.getText()))
				return true;
		return false;
	}

	/** Picks the friend named nickname on the forward screen and confirms. */
	private static void forwardTo(ChatActivity_Recycleview chat, String nickname)
	{
		// Ui.follow picks up the contacts picker that the chat started from the forward choice.
		ContactsSelectActivity select = Ui.follow(chat, ContactsSelectActivity.class);
		// The friend list fills in asynchronously, so the nickname is awaited before its row (the
		// text view's parent) is clicked.
		Ui.waitUntil("the forward list", () -> Ui.withText(select.getWindow().getDecorView(), nickname) != null);
		((android.view.View)Ui.withText(select.getWindow().getDecorView(), nickname).getParent()).performClick();
		((MaterialDialog)ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		// Gives the app a moment to handle the confirmation before callers wait on the receiving
		// peer.
		Ui.settle(50);
	}

	@Test
	public void longPressCopiesRevokesDeletesForwardsAndCollects() throws Exception
	{
		Store store = App.server().store;
		// Three accounts: the user, the chat friend, and a second friend who only receives
		// forwards.
		Store.User me = App.account("13900030011", "长按我"), f = App.account("13900030012", "长按友"), g = App.account("13900030013", "转发友");
		store.makeFriends(me.uid, f.uid);
		store.makeFriends(me.uid, g.uid);
		// try-with-resources closes both peers even when an assertion inside fails.
		try(Peer pf = new Peer(f); Peer pg = new Peer(g))
		{
			ChatActivity_Recycleview chat = ChatJobs.openChat(App.startAndLogin("13900030011"), "长按友");
			List<ChatMsgEntity> list = messages(chat, f.uid);
			// 一句送达（显示已送达）后再发下一句：第三句把刷新头部推出屏幕
			for(String text : new String[]{"第一句", "第二句", "第三句"})
			{
				// Sending one sentence at a time and awaiting each keeps the list order fixed, so
				// list indexes 0, 1 and 2 are the first, second and third sentence.
				ChatScreen.send(chat, text);
				// Blocks until the friend's peer has received a data packet of type 3.
				pf.awaitData(3);
				// Besides the text being present, the newest row must reach beReceived before the
				// next send.
				Ui.waitUntil(text + " delivered", () -> shows(list, text) && list.get(list.size() - 1).getSendStatus() == ChatMsgEntity.SendStatus.beReceived);
			}
			// The fingerprints are read now, because the third entry leaves the list once it is
			// recalled.
			String firstFp = list.get(0).getFingerPrintOfProtocal(), thirdFp = list.get(2).getFingerPrintOfProtocal();

			ChatScreen.bubble(chat, 0).performLongClick();
			ChatJobs.menu("复制内容");
			// Reads the text back from the system clipboard service.
			assertEquals("第一句", chat.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

			// 两分钟内的自己的消息可撤回（列表在最底部，刷新头部已移出屏幕）：对方收到撤回通知（原消息指纹），
			// 本方列表中不再有它，最底下是撤回的提示，界面照常布局
			ChatScreen.bubble(chat, 2).performLongClick();
			ChatJobs.menu("撤回");
			// The recall goes to the friend as a new data packet, which is parsed like a chat
			// body.
			MsgBodyRoot recall = body(pf.awaitData(3));
			// The test expects type 10 for the recall notice.
			assertEquals(10, recall.getTy());
			// The notice's message carries the recalled message's fingerprint, captured before the
			// recall.
			assertTrue(ChatScreen.plain(recall.getM()).contains(thirdFp));
			assertFalse(shows(list, "第三句"));
			// After the recall, the last row holds the recall notice instead of the message.
			List<String> notice = Ui.texts(ChatScreen.row(chat, list.size() - 1));
			assertTrue(notice.toString(), notice.contains("我撤回了一条消息"));

			// 对方的消息只能删除：本地和服务端都删掉
			String fp = pf.send(me.uid, 3, new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(f.uid, me.uid, "删掉这句", 0)));
			Ui.waitUntil("the friend's message", () -> shows(list, "删掉这句"));
			// The friend's message arrived last, so it is the last row.
			ChatScreen.bubble(chat, list.size() - 1).performLongClick();
			ChatJobs.menu("删除");
			// Local removal is checked at once, with no wait.
			assertFalse(shows(list, "删掉这句"));
			// Server-side deletion happens asynchronously, so the test polls until the fingerprint
			// key disappears.
			Ui.waitUntil("the server to delete it", () -> !store.msgs.containsKey(fp));

			ChatScreen.bubble(chat, 0).performLongClick();
			ChatJobs.menu("转发到个人");
			forwardTo(chat, "转发友");
			// The second friend's peer gets the first sentence as a new message.
			assertEquals("第一句", ChatScreen.plain(body(pg.awaitData(3)).getM()));

			ChatScreen.bubble(chat, 0).performLongClick();
			ChatJobs.menu("收藏");
			// Polls the user's collections until one entry carries the first message's
			// fingerprint.
			Ui.waitUntil("the message in my collection", () -> me.collections.stream().anyMatch(c -> c.fingerprint.equals(firstFp)));
		}
	}

	@Test
	public void multiSelectCollectsForwardsAndDeletes() throws Exception
	{
		Store store = App.server().store;
		Store.User me = App.account("13900030021", "多选我"), f = App.account("13900030022", "多选友"), g = App.account("13900030023", "多选转发友");
		store.makeFriends(me.uid, f.uid);
		store.makeFriends(me.uid, g.uid);
		try(Peer pf = new Peer(f); Peer pg = new Peer(g))
		{
			ChatActivity_Recycleview chat = ChatJobs.openChat(App.startAndLogin("13900030021"), "多选友");
			List<ChatMsgEntity> list = messages(chat, f.uid);
			// Each send is awaited at the friend's peer before the next, keeping 甲 at index 0 and
			// 乙 at index 1.
			ChatScreen.send(chat, "甲");
			pf.awaitData(3);
			ChatScreen.send(chat, "乙");
			pf.awaitData(3);
			Ui.waitUntil("both shown", () -> list.size() == 2);
			// Fingerprints are kept for the server-side delete check, after which the list is
			// empty.
			String fpA = list.get(0).getFingerPrintOfProtocal(), fpB = list.get(1).getFingerPrintOfProtocal();

			// 长按“多选”选中第一条，再点第二条：两条一起收藏
			ChatScreen.bubble(chat, 0).performLongClick();
			ChatJobs.menu("多选");
			// Choosing 多选 on row 0 already selects that row; tapping row 1 adds the second, as
			// both checkbox assertions show.
			ChatScreen.tapRow(chat, 1);
			assertTrue(((android.widget.CheckBox)ChatScreen.row(chat, 0).findViewById(R.id.select)).isChecked());
			assertTrue(((android.widget.CheckBox)ChatScreen.row(chat, 1).findViewById(R.id.select)).isChecked());
			chat.findViewById(R.id.collection).performClick();
			// Two collections on the server means both selected messages were sent in one action.
			Ui.waitUntil("both in my collection", () -> me.collections.size() == 2);
			// Checks that rl_bottom is visible after the collect action.
			assertTrue(chat.findViewById(R.id.rl_bottom).isShown());

			// 两条一起转发给另一位好友
			ChatScreen.bubble(chat, 0).performLongClick();
			ChatJobs.menu("多选");
			ChatScreen.tapRow(chat, 1);
			chat.findViewById(R.id.forward).performClick();
			// The forward button opens a popup first, and 转发给好友 leads to the contacts picker.
			ChatScreen.popupClick("转发给好友");
			forwardTo(chat, "多选转发友");
			// The two forwards arrive in list order: 甲 first, then 乙.
			assertEquals("甲", ChatScreen.plain(body(pg.awaitData(3)).getM()));
			assertEquals("乙", ChatScreen.plain(body(pg.awaitData(3)).getM()));

			// 两条一起删除：本地和服务端
			ChatScreen.bubble(chat, 0).performLongClick();
			ChatJobs.menu("多选");
			ChatScreen.tapRow(chat, 1);
			chat.findViewById(R.id.delete).performClick();
			// The local list empties synchronously on delete; only the server side is awaited
			// below.
			assertTrue(list.isEmpty());
			Ui.waitUntil("the server to delete them", () -> !store.msgs.containsKey(fpA) && !store.msgs.containsKey(fpB));
		}
	}

	/**
	 * The friend's phone logged in to the IM server but out of reach: the server relays messages to
	 * it and no acknowledgement comes back.
	 */
	private static DatagramSocket unreachable(Store.User u) throws Exception
	{
		// Locks the store, as other tests do when they touch Store fields, before giving the user
		// a token if it has none.
		synchronized(App.server().store)
		{
			if(u.token == null)
				u.token = UUID.randomUUID().toString();
		}
		// Port 0 binds an ephemeral loopback port; the server sees this address as the friend's.
		DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// A login protocol with the user's token and uid is sent once; nothing ever reads this
		// socket, so relayed messages get no acknowledgement.
		byte[] b = new Gson().toJson(new Protocal(Protocal.TYPE_LOGIN, u.token, u.uid, "0", false, null, 0)).getBytes(StandardCharsets.UTF_8);
		s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), App.server().im.port()));
		// The caller keeps the socket open for the whole test, so the login stays bound to this
		// address.
		return s;
	}

	@Test
	public void aFailedMessageIsSentAgainFromItsMark() throws Exception
	{
		Store.User me = App.account("13900030031", "重发我"), f = App.account("13900030032", "重发友");
		App.server().store.makeFriends(me.uid, f.uid);
		// Closing the socket at the end of the try releases the unreachable login's port.
		try(DatagramSocket away = unreachable(f))
		{
			ChatActivity_Recycleview chat = ChatJobs.openChat(App.startAndLogin("13900030031"), "重发友");
			List<ChatMsgEntity> list = messages(chat, f.uid);
			// 对方的手机收不到：消息重发几次后仍无应答，显示发送失败的标记
			ChatScreen.send(chat, "在吗");
			// Polls for send status 2, the value the wait's label names as failed; the isEmpty
			// check keeps get(0) from running on an empty list.
			Ui.waitUntil("the message marked failed", () -> !list.isEmpty() && list.get(0).getSendStatus() == 2);
			android.view.View mark = ChatScreen.row(chat, 0).findViewById(R.id.tv_chat_send_faild);
			assertTrue(mark.isShown());

			// 对方又能收到了：点失败标记重发，对方收到，原来失败的那条被新发出的取代
			try(Peer pf = new Peer(f))
			{
				// Clicking the failure mark asks for confirmation, and the positive button
				// resends.
				mark.performClick();
				((MaterialDialog)ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
				// The newly opened Peer now receives the resent text.
				assertEquals("在吗", ChatScreen.plain(body(pf.awaitData(3)).getM()));
				// A list size of 1 shows the resent message replaced the failed entry rather than
				// being added after it.
				Ui.waitUntil("the resent message in place of the failed one", () -> list.size() == 1
						&& "在吗".equals(list.get(0).getText()) && list.get(0).getSendStatus() != 2);
			}
		}
	}
}
