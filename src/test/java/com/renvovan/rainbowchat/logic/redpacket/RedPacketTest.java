package com.renvovan.rainbowchat.logic.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.RedPacketBean;
import com.renvovan.rainbowchat.im.dto.MsgBody4Friend;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.logic.chat_friend.ChatActivity_Recycleview;
import com.renvovan.rainbowchat.logic.chat_friend.ChatJobs;
import com.renvovan.rainbowchat.logic.chat_friend.ChatScreen;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_group.GroupChattingActivity_Recyclerview;
import com.renvovan.rainbowchat.logic.sns.FriendInfoActivity;
import com.renvovan.rainbowchat.logic.sns_group.GroupJobsTest;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Peer;
import com.renvovan.rainbowchat.testing.Ui;
import com.welrilix.baselib.bean.ResultBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.Store;

/** 红包：在聊天中发红包（“+”里的“红包”），拆开好友发来的红包（钱进钱包），查看领取记录。 */
@RunWith(RobolectricTestRunner.class)
public class RedPacketTest
{
	@After
	public void stop()
	{
		App.stop();
	}

	@Test
	public void redPacketSentAndAReceivedOneOpenedWithItsRecords() throws Exception
	{
		Store.User me = App.account("13900030071", "红包我"), f = App.account("13900030072", "红包友");
		App.server().store.makeFriends(me.uid, f.uid);
		// Balances are in hundredths of a yuan: 1000 is 10 yuan, and a 2-yuan packet is 200.
		f.balance = 1000; // 两人的钱包都已充值10元
		me.balance = 1000;
		// Try-with-resources closes the friend's connection even when an assert fails.
		try(Peer pf = new Peer(f))
		{
			ChatActivity_Recycleview chat = ChatJobs.openChat(App.startAndLogin("13900030071"), "红包友");
			// This is the chat's live message list. The waits below poll it as messages arrive.
			List<ChatMsgEntity> list = MyApplication.getInstance(chat).getIMClientManager().getMessagesProvider().getMessages(chat, f.uid).getDataList();

			// 我发2元红包：填金额和祝福语，钱从钱包扣出，好友收到红包消息
			ChatJobs.more(chat, "红包");
			payRedPacket(chat, "2", "生日快乐");
			// Waits for the friend's client to receive data with type code 3, the same code the
			// friend uses below to chat to me.
			MsgBodyRoot b = ChatJobs.body(pf.awaitData(3));
			// Body type 7 carries a RedPacketBean as JSON, as the friend's own packet message
			// below does too.
			assertEquals(7, b.getTy());
			RedPacketBean mine = new Gson().fromJson(b.getM(), RedPacketBean.class);
			assertEquals("生日快乐", mine.getDesc());
			Store.RedPacket p = App.server().store.redPackets.get(mine.getRedpack_id());
			// The three fields are joined in one string so a failure shows all of them. Chat type
			// 1 is one-to-one, and 200 is the 2 yuan typed.
			assertEquals(f.uid + " 1 200", p.targetId + " " + p.chatType + " " + p.amount); // 发给好友的一对一红包
			// 1000 - 200 = 800.
			assertEquals(800, me.balance);

			// 好友在他的手机上发来3元红包：他的客户端先向服务端发红包，再以聊天消息告诉我
			RedPacketBean send = new RedPacketBean();
			send.setUser_uid(f.uid);
			send.setMis_user_uid(me.uid);
			send.setChat_type(1);
			send.setType("0");
			send.setNumber("1");
			send.setAmount("300");
			send.setDesc("恭喜发财");
			// The HTTP reply wraps a ResultBean in JSON. Its result value is the new packet's id,
			// which the chat message must carry.
			String id = new Gson().fromJson(HttpRestHelper.submitSendRedPacketToServer(send).getReturnValue().toString(), ResultBean.class).getResultValue();
			RedPacketBean msg = new RedPacketBean();
			msg.setRedpack_id(id);
			msg.setDesc("恭喜发财");
			// The packet travels inside a friend chat body of type 7, sent with code 3.
			pf.send(me.uid, 3, new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(f.uid, me.uid, new Gson().toJson(msg), 7)));
			// On my side the incoming packet shows as message type 18.
			Ui.waitUntil("the red packet in the chat", () -> !list.isEmpty() && list.get(list.size() - 1).getMsgType() == 18);

			ChatScreen.bubble(chat, list.size() - 1).performClick();
			Dialog packet = ShadowDialog.getLatestDialog();
			assertTrue(Ui.texts(packet.getWindow().getDecorView()).contains("恭喜发财"));
			// Opening the packet claims it and leads to the records screen.
			packet.findViewById(R.id.model_redpacket_open).performClick();
			RedPacketRecondsActvity records = Ui.follow(chat, RedPacketRecondsActvity.class);
			Ui.waitUntil("the records", () -> Ui.texts(records).contains("红包我"));
			// The claimed 300 is shown as 3.0 yuan.
			assertTrue(Ui.texts(records).toString(), Ui.texts(records).contains("￥3.0元"));
			assertTrue(Ui.texts(records).contains("红包友发的红包"));
			// Me: 800 + 300 = 1100. Friend: 1000 - 300 = 700.
			assertEquals(1100, me.balance);
			assertEquals(700, f.balance);
		}
	}

	/** 群红包：在群聊里点成员头像、进他的一对一聊天再回来，点自己发的群红包仍是领取框（不当成一对一里发出的红包，直接看记录）。 */
	@Test
	public void groupPacketTappedAfterAMembersChatStillOpensTheClaimDialog() throws Exception
	{
		Store.User me = App.account("13900030081", "群包我"), f = App.account("13900030082", "群包友");
		App.server().store.makeFriends(me.uid, f.uid);
		Store.Group g = App.server().store.addGroup("红包群", me.uid);
		g.members.add(f.uid);
		me.balance = 1000;
		try(Peer pf = new Peer(f))
		{
			GroupChattingActivity_Recyclerview chat = GroupJobsTest.openGroup(App.startAndLogin("13900030081"), "红包群");
			List<ChatMsgEntity> list = MyApplication.getInstance(chat).getIMClientManager().getGroupsMessagesProvider().getMessages(chat, g.gid).getDataList();

			// 我在群里发2元红包（“+”里的“红包”）
			GroupJobsTest.more(chat, "红包");
			payRedPacket(chat, "2", "群里抢");
			// My own group packet appears as message type 17.
			Ui.waitUntil("my packet in the group", () -> !list.isEmpty() && list.get(list.size() - 1).getMsgType() == 17);
			ChatMsgEntity packet = list.get(list.size() - 1);

			// 好友在群里说话；我点他的头像，在他的资料里进入一对一聊天，再返回群聊
			pf.send("0", 44, GroupJobsTest.groupText(f, g.gid, "看红包"));
			// A size of 2 puts his message right after my packet, at index 1.
			Ui.waitUntil("his message", () -> list.size() == 2);
			groupRow(chat, 1).findViewById(R.id.iv_userhead).performClick();
			FriendInfoActivity info = Ui.follow(chat, FriendInfoActivity.class);
			Ui.clickText(info, "进入聊天界面");
			// Both screens are finished by hand to come back to the group chat.
			Ui.follow(info, ChatActivity_Recycleview.class).finish();
			info.finish();

			groupRow(chat, 0).findViewById(R.id.tv_chatcontent_main_layout).performClick();
			// Status 0 shows the packet is still unclaimed.
			assertEquals(0, new Gson().fromJson(packet.getText(), RedPacketBean.class).getStatus());
			// No records screen was launched, so the tap did not treat the packet as one already
			// sent one-to-one.
			assertNull(shadowOf(chat).peekNextStartedActivity()); // 不是直接打开领取记录
			assertTrue(Ui.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("群里抢"));
		}
	}

	/** Fills the red-packet form that the chat's "+" 红包 opened, pays, and hands its result back to the chat. */
	private static void payRedPacket(Activity chat, String money, String desc)
	{
		// The intent the chat started is kept so receiveResult below can match the chat's pending
		// request.
		Intent req = Ui.nextStarted(chat);
		RedPacketActivity form = Ui.open(req);
		Ui.type(form, R.id.et_redpacket_money, money);
		Ui.type(form, R.id.et_redpacket_describe, desc);
		form.findViewById(R.id.bt_next).performClick();
		// Paying goes through the server, so the test waits for the form to close.
		Ui.waitUntil("the packet paid", form::isFinishing);
		// Robolectric does not pass results back on its own, so the form's code and data are given
		// to the chat here.
		shadowOf(chat).receiveResult(req, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
	}

	/** The row of the group chat's message at index (position 0 of the list is its refresh header). */
	private static View groupRow(GroupChattingActivity_Recyclerview chat, int index)
	{
		RecyclerView rv = chat.findViewById(R.id.recycleview);
		// Adapter position is index + 1 because of the header. Scrolling there first means a
		// holder is laid out and the lookup does not return null.
		rv.scrollToPosition(index + 1);
		Ui.settle(50);
		return rv.findViewHolderForAdapterPosition(index + 1).itemView;
	}
}
