package com.renvovan.rainbowchat.logic.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.RedPacketBean;
import com.renvovan.rainbowchat.im.dto.MsgBody4Friend;
import com.renvovan.rainbowchat.logic.chat_friend.ChatActivity_Recycleview;
import com.renvovan.rainbowchat.logic.chat_friend.ChatScreen;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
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

/** 红包：拆开好友发来的红包（钱进钱包），查看领取记录。 */
@RunWith(RobolectricTestRunner.class)
public class RedPacketTest
{
	@After
	public void stop()
	{
		App.stop();
	}

	@Test
	public void aReceivedRedPacketIsOpenedAndItsRecordsShown() throws Exception
	{
		Store.User me = App.account("13900030071", "红包我"), f = App.account("13900030072", "红包友");
		App.server().store.makeFriends(me.uid, f.uid);
		f.balance = 1000; // 好友的钱包已充值10元
		try(Peer pf = new Peer(f))
		{
			ChatActivity_Recycleview chat = ChatScreen.openChat(App.startAndLogin("13900030071"), "红包友");
			List<ChatMsgEntity> list = MyApplication.getInstance(chat).getIMClientManager().getMessagesProvider().getMessages(chat, f.uid).getDataList();

			// 好友在他的手机上发来3元红包：他的客户端先向服务端发红包，再以聊天消息告诉我
			RedPacketBean send = new RedPacketBean();
			send.setUser_uid(f.uid);
			send.setMis_user_uid(me.uid);
			send.setChat_type(1);
			send.setType("0");
			send.setNumber("1");
			send.setAmount("300");
			send.setDesc("恭喜发财");
			String id = new Gson().fromJson(HttpRestHelper.submitSendRedPacketToServer(send).getReturnValue().toString(), ResultBean.class).getResultValue();
			RedPacketBean msg = new RedPacketBean();
			msg.setRedpack_id(id);
			msg.setDesc("恭喜发财");
			pf.send(me.uid, 3, new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(f.uid, me.uid, new Gson().toJson(msg), 7)));
			Ui.waitUntil("the red packet in the chat", () -> !list.isEmpty() && list.get(list.size() - 1).getMsgType() == 18);

			ChatScreen.bubble(chat, list.size() - 1).performClick();
			Dialog packet = ShadowDialog.getLatestDialog();
			assertTrue(Ui.texts(packet.getWindow().getDecorView()).contains("恭喜发财"));
			packet.findViewById(R.id.model_redpacket_open).performClick();
			RedPacketRecondsActvity records = Ui.follow(chat, RedPacketRecondsActvity.class);
			Ui.waitUntil("the records", () -> Ui.texts(records).contains("红包我"));
			assertTrue(Ui.texts(records).toString(), Ui.texts(records).contains("￥3.0元"));
			assertTrue(Ui.texts(records).contains("红包友发的红包"));
			assertEquals(300, me.balance);
			assertEquals(700, f.balance);
		}
	}
}
