package com.renvovan.rainbowchat.logic.sns_group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.logic.chat_group.GroupChattingActivity_Recyclerview;
import com.renvovan.rainbowchat.logic.launch.PortalActivity;
import com.renvovan.rainbowchat.logic.sns.SocialUi;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Peer;
import com.renvovan.rainbowchat.testing.Ui;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.welrilix.baselib.tools.DESEncryptUtil;
import com.welrilix.baselib.tools.StringToAscii;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** 群：群聊页与世界频道、建群、群聊、群信息、群二维码、转发（每项从程序启动、登录开始）。 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest
{
	@After
	public void stop()
	{
		App.stop();
	}

	private static Store store()
	{
		return App.server().store;
	}

	/** A group made on the server: name, owner, the other members. */
	static Store.Group group(String name, Store.User owner, Store.User... members)
	{
		Store.Group g = store().addGroup(name, owner.uid);
		for(Store.User m : members)
			g.members.add(m.uid);
		return g;
	}

	/** The key a client encrypts message texts with (made from the one its login gets). */
	static String key()
	{
		return StringToAscii.string2ASCII(store().msgKey);
	}

	/** A group chat message (typeu 44) as a member's client sends it: text encrypted with the shared key. */
	static String groupText(Store.User from, String gid, String text)
	{
		return new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, from.uid, from.nickname, gid,
				DESEncryptUtil.encode(key(), text)));
	}

	/** The plain text of a group chat message a peer got (typeu 45). */
	static String textOf(Protocal p)
	{
		return DESEncryptUtil.decode(key(), new Gson().fromJson(p.getDataContent(), MsgBody4Group.class).getM());
	}

	static void send(GroupChattingActivity_Recyclerview chat, String text)
	{
		Ui.type(chat, R.id.multi_chatting_list_view_msgEdit, text);
		chat.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
	}

	/** 群聊页：我的群（人数、群主标志），点开群聊；世界频道：收发消息、静音开关。 */
	@Test
	public void groupsTabAndWorldChannelWithMuteSwitch() throws Exception
	{
		Store.User me = App.account("13900040101", "群列甲");
		Store.User b = App.account("13900040102", "群列乙");
		Store.Group mine = group("我的小群", me, b);
		Store.Group theirs = group("老同学群", b, me);
		PortalActivity portal = App.startAndLogin("13900040101");
		GroupsActivity groups = (GroupsActivity)Ui.tab(portal, 2);
		ListView list = groups.findViewById(R.id.groupchat_groups_list_listView);
		Ui.waitUntil("my groups", () -> SocialUi.rowOf(list, "老同学群") >= 0 && SocialUi.rowOf(list, "我的小群") >= 0);
		assertTrue(SocialUi.rowTexts(list).get(SocialUi.rowOf(list, "老同学群")).contains("(2人)"));
		int ownerBadge = R.id.groupchat_groups_list_item_ownerView;
		assertEquals(View.VISIBLE, SocialUi.rows(list).get(SocialUi.rowOf(list, "我的小群")).findViewById(ownerBadge).getVisibility());
		assertEquals(View.INVISIBLE, SocialUi.rows(list).get(SocialUi.rowOf(list, "老同学群")).findViewById(ownerBadge).getVisibility());
		SocialUi.tapInRow(list, "老同学群", R.id.groupchat_groups_list_item_contentLL);
		GroupChattingActivity_Recyclerview chat = Ui.follow(groups, GroupChattingActivity_Recyclerview.class);
		assertTrue(Ui.texts(chat).toString(), Ui.texts(chat).contains("老同学群"));

		// 世界频道（界面上没有入口：消息页的世界频道栏不响应点击）
		Peer pb = new Peer(b);
		GroupChattingActivity_Recyclerview world = Ui.open(IntentFactory.createGroupChatIntent(portal, "-1", "世界频道"));
		pb.send("0", 44, groupText(b, "-1", "大家好"));
		Ui.waitUntil("乙's world message", () -> Ui.texts(world).contains("大家好"));
		send(world, "世界你好");
		assertEquals("世界你好", textOf(pb.await("my world message", p -> p.getTypeu() == 45 && me.uid.equals(p.getFrom()))));

		world.findViewById(R.id.multi_chatting_list_view_silenceBtn).performClick();
		assertEquals("世界频道静音模式已开启！", ShadowToast.getTextOfLatestToast());
		assertFalse(PreferencesToolkits.isGroupMsgToneOpen(world, "-1"));
		world.findViewById(R.id.multi_chatting_list_view_silenceBtn).performClick();
		assertEquals("世界频道静音模式已关闭！", ShadowToast.getTextOfLatestToast());
		assertTrue(PreferencesToolkits.isGroupMsgToneOpen(world, "-1"));
		pb.close();
	}

	/** 建群：在群聊页选好友建群，进入新群聊；被选的好友收到入群通知。 */
	@Test
	public void createGroupFromFriends() throws Exception
	{
		Store.User me = App.account("13900040111", "建群甲");
		Store.User b = App.account("13900040112", "建群乙");
		Store.User c = App.account("13900040113", "建群丙");
		store().makeFriends(me.uid, b.uid);
		store().makeFriends(me.uid, c.uid);
		Peer pb = new Peer(b), pc = new Peer(c);
		GroupsActivity groups = (GroupsActivity)Ui.tab(App.startAndLogin("13900040111"), 2);
		groups.findViewById(R.id.groupchat_groups_list_view_addGroupLL).performClick();
		GroupMemberActivity pick = Ui.follow(groups, GroupMemberActivity.class);
		ListView friends = pick.findViewById(R.id.groupchat_groupmember_list_listView);
		Ui.waitUntil("my friends", () -> SocialUi.rowOf(friends, "建群丙") >= 0);
		assertEquals(2, friends.getAdapter().getCount());
		SocialUi.tapInRow(friends, "建群乙", R.id.groupchat_groupmember_list_item_contentLL);
		SocialUi.tapInRow(friends, "建群丙", R.id.groupchat_groupmember_list_item_contentLL);
		Button ok = pick.findViewById(R.id.widget_title_right_generalBtn);
		assertEquals("确定(2)", ok.getText().toString());
		ok.performClick();

		GroupChattingActivity_Recyclerview chat = Ui.follow(pick, GroupChattingActivity_Recyclerview.class);
		assertEquals("建群成功了！", ShadowToast.getTextOfLatestToast());
		String gid = IntentFactory.parseBBSChatIntent(chat.getIntent()).get(0);
		assertEquals(3, store().groups.get(gid).members.size());
		for(Peer p : new Peer[]{pb, pc})
			assertEquals(gid, JSON.parseObject(p.awaitData(46).getDataContent()).getString("g_id"));
		ListView list = groups.findViewById(R.id.groupchat_groups_list_listView);
		Ui.settle(500);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(SocialUi.rowTexts(list).toString(), SocialUi.rowTexts(list).get(0).contains("(3人)"));
		pb.close();
		pc.close();
	}
}
