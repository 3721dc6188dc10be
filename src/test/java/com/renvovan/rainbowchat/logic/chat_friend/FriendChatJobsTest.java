package com.renvovan.rainbowchat.logic.chat_friend;

import static com.renvovan.rainbowchat.logic.chat_friend.ChatJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.launch.PortalActivity;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Peer;
import com.renvovan.rainbowchat.testing.Ui;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;

/** 一对一聊天：从通讯录进入与好友的聊天界面，发出各类消息，对方（另一个登录的客户端）收到并回复。 */
@RunWith(RobolectricTestRunner.class)
public class FriendChatJobsTest
{
	@After
	public void stop()
	{
		App.stop();
	}

	@Test
	public void textEmojiAndStickerBothWaysWithReadReceiptsAndOfflineMessages() throws Exception
	{
		Store.User me = App.account("13900020021", "文字甲");
		try(Peer peer = friend(me, "13900020022", "文字乙"))
		{
			// 我离线时好友发来的消息：登录后取回
			String offline = peerSends(peer, me.uid, 0, "你不在的时候我来过");
			PortalActivity portal = App.startAndLogin("13900020021");
			ChatActivity_Recycleview chat = openChat(portal, "文字乙");
			assertEquals("你不在的时候我来过", awaitShown(chat, ChatMsgEntity.MsgType.comeText).getText());
			// 打开聊天即已读：好友收到已读回执
			assertTrue(peer.awaitData(60).getDataContent().contains(offline));

			// 文字加emoji
			Ui.type(chat, R.id.chatting_list_view_msgEdit, "你好");
			((EditText)chat.findViewById(R.id.chatting_list_view_msgEdit)).setSelection(2);
			chat.findViewById(R.id.chatting_list_view_sendImgBtn).performClick();
			GridView cells = (GridView)((ViewGroup)chat.findViewById(R.id.emoticon_picker_view)).getChildAt(0);
			cells.getAdapter().getView(0, null, cells).performClick();
			chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();
			Protocal text = peer.awaitData(3);
			MsgBodyRoot b = body(text);
			assertEquals(0, b.getTy());
			assertEquals("你好[微笑]", b.getM());

			// 贴图
			Ui.clickText(chat, "basic");
			cells.getAdapter().getView(0, null, cells).performClick();
			b = body(peer.awaitData(3));
			assertEquals(11, b.getTy());
			assertTrue(b.getM(), b.getM().contains("basic_01.gif"));

			// 好友读了我的文字：我的消息显示为已读
			peer.send(me.uid, 60, "[\"" + text.getFp() + "\"]");
			ChatMsgEntity mine = awaitShown(chat, ChatMsgEntity.MsgType.toText);
			Ui.waitUntil("my text marked read", () -> mine.getSendStatus() == 4);

			// 好友回复文字和贴图
			peerSends(peer, me.uid, 0, "收到[点赞]");
			peerSends(peer, me.uid, 11, "{\"type\":\"expression\",\"name\":\"fruit_02.gif\",\"category\":\"fruit\"}");
			Ui.waitUntil("the reply", () -> shown(chat).stream().anyMatch(e -> "收到[点赞]".equals(e.getText())));
			assertTrue(awaitShown(chat, ChatMsgEntity.MsgType.comeExpression).getText().contains("fruit_02.gif"));
		}
	}
}
