/*
 * Robolectric tests that drive the app's group screens end to end against a stub server, each
 * starting the app and logging in through App. Every test seeds accounts, friendships and groups
 * straight into the server's Store, opens Peer clients for the other members, then taps through
 * the real activities. Each test checks three things: what the screens show, what the Store now
 * holds, and what the peers received. The helpers build and read encrypted group messages with
 * key(), and navigate the groups tab, group chat, group info and member pickers. Activity results
 * are handed back by hand with receiveResult, using the intent peeked before following to the
 * started screen.
 */
package com.renvovan.rainbowchat.logic.sns_group;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.logic.chat_group.GroupChattingActivity_Recyclerview;
import com.renvovan.rainbowchat.logic.launch.PortalActivity;
import com.renvovan.rainbowchat.logic.sns.SocialUi;
import com.renvovan.rainbowchat.logic.zxing.CaptureActivity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.selectContacts.ContactsSelectActivity;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Peer;
import com.renvovan.rainbowchat.testing.Ui;
import com.renvovan.rainbowchat.utils.BitmapUtils;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.selsatec.android.widget.SimpleGridView;
import com.selsatec.framework.dto.DataFromServer;
import com.welrilix.baselib.tools.DESEncryptUtil;
import com.welrilix.baselib.tools.StringToAscii;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.GroupProcessor;
import stubserver.Store;

/** 群：群聊页与世界频道、建群、群聊、群信息、群二维码、转发（每项从程序启动、登录开始）。 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest
{
	/**
	 * Runs after every test, whether it passed or not. Each test also uses its own phone numbers,
	 * so accounts never collide across tests.
	 */
	@After
	public void stop()
	{
		App.stop();
	}

	/**
	 * Reads the store of the current App.server() on every call instead of caching it, so helpers
	 * always see the running test's server.
	 */
	private static Store store()
	{
		return App.server().store;
	}

	/** A group made on the server: name, owner, the other members. */
	static Store.Group group(String name, Store.User owner, Store.User... members)
	{
		// The owner goes to addGroup and only the varargs are added as members. The first test
		// expects group("老同学群", b, me) to show "(2人)", so a group of owner plus one member counts
		// as two.
		Store.Group g = store().addGroup(name, owner.uid);
		for(Store.User m : members)
			g.members.add(m.uid);
		return g;
	}

	/** The key a client encrypts message texts with (made from the one its login gets). */
	static String key()
	{
		// Derived afresh on each call from store().msgKey, so a test and the client under test
		// agree on the key as long as msgKey is unchanged.
		return StringToAscii.string2ASCII(store().msgKey);
	}

	/** A group chat message (typeu 44) as a member's client sends it: text encrypted with the shared key. */
	public static String groupText(Store.User from, String gid, String text)
	{
		// The leading 0 matches the ty these tests await for plain text (awaitMsg(..., 0));
		// pictures are awaited with ty 1. The JSON is what callers pass as data content of a typeu
		// 44 send.
		return new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, from.uid, from.nickname, gid,
				DESEncryptUtil.encode(key(), text)));
	}

	/** The plain text of a group chat message a peer got (typeu 45). */
	static String textOf(Protocal p)
	{
		// Reverses groupText: parses the data content into MsgBody4Group, takes its m field and
		// decrypts it with the same key.
		return DESEncryptUtil.decode(key(), new Gson().fromJson(p.getDataContent(), MsgBody4Group.class).getM());
	}

	/** Waits for a group chat message of type ty from uid (typeu 45) at peer p. */
	static Protocal awaitMsg(Peer p, String uid, int ty)
	{
		// Thanks to && short-circuiting, the body is parsed as MsgBody4Group only for typeu 45
		// messages from uid, so other traffic at the peer is never parsed that way.
		return p.await("a message of type " + ty + " from " + uid, x -> x.getTypeu() == 45 && uid.equals(x.getFrom())
				&& new Gson().fromJson(x.getDataContent(), MsgBody4Group.class).getTy() == ty);
	}

	/**
	 * Returns right after the tap; callers wait at a peer or on the screen for the result.
	 */
	static void send(GroupChattingActivity_Recyclerview chat, String text)
	{
		Ui.type(chat, R.id.multi_chatting_list_view_msgEdit, text);
		chat.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
	}

	/** 群聊页：我的群（人数、群主标志），点开群聊；世界频道（从消息页进入）：收发消息、静音开关。 */
	@Test
	public void groupsTabAndWorldChannelWithMuteSwitch() throws Exception
	{
		Store.User me = App.account("13900040101", "群列甲");
		Store.User b = App.account("13900040102", "群列乙");
		// One group owned by me and one owned by b, so the owner badge can be checked both ways.
		Store.Group mine = group("我的小群", me, b);
		Store.Group theirs = group("老同学群", b, me);
		PortalActivity portal = App.startAndLogin("13900040101");
		GroupsActivity groups = (GroupsActivity)Ui.tab(portal, 2);
		ListView list = groups.findViewById(R.id.groupchat_groups_list_listView);
		// The list fills asynchronously after login, so both rows are awaited before any index is
		// read.
		Ui.waitUntil("my groups", () -> SocialUi.rowOf(list, "老同学群") >= 0 && SocialUi.rowOf(list, "我的小群") >= 0);
		assertTrue(SocialUi.rowTexts(list).get(SocialUi.rowOf(list, "老同学群")).contains("(2人)"));
		int ownerBadge = R.id.groupchat_groups_list_item_ownerView;
		assertEquals(View.VISIBLE, SocialUi.rows(list).get(SocialUi.rowOf(list, "我的小群")).findViewById(ownerBadge).getVisibility());
		assertEquals(View.INVISIBLE, SocialUi.rows(list).get(SocialUi.rowOf(list, "老同学群")).findViewById(ownerBadge).getVisibility());
		// The tap goes to the row's content layout, since these rows handle their own clicks.
		SocialUi.tapInRow(list, "老同学群", R.id.groupchat_groups_list_item_contentLL);
		GroupChattingActivity_Recyclerview chat = Ui.follow(groups, GroupChattingActivity_Recyclerview.class);
		assertTrue(Ui.texts(chat).toString(), Ui.texts(chat).contains("老同学群"));

		// 世界频道：点消息页的世界频道栏进入
		Peer pb = new Peer(b);
		Activity alarms = Ui.tab(portal, 0);
		assertTrue(alarms.findViewById(R.id.main_alarms_bbs_click_hintRL).isShown());
		alarms.findViewById(R.id.main_alarms_bbs_click_hintRL).performClick();
		GroupChattingActivity_Recyclerview world = Ui.follow(alarms, GroupChattingActivity_Recyclerview.class);
		assertTrue(Ui.texts(world).contains("世界频道"));
		// Gid "-1" is the world channel here; the mute preference below is keyed by the same "-1".
		pb.send("0", 44, groupText(b, "-1", "大家好"));
		Ui.waitUntil("乙's world message", () -> Ui.texts(world).contains("大家好"));
		send(world, "世界你好");
		// My own message comes back to b as typeu 45 from me.
		assertEquals("世界你好", textOf(pb.await("my world message", p -> p.getTypeu() == 45 && me.uid.equals(p.getFrom()))));

		// Each tap flips the world channel's tone preference and toasts the new state, so two taps
		// end where they began.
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
		// Only friends appear in the picker, which is why exactly two rows are expected below.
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
		// The title button counts the ticked rows: two taps give "确定(2)".
		assertEquals("确定(2)", ok.getText().toString());
		ok.performClick();

		GroupChattingActivity_Recyclerview chat = Ui.follow(pick, GroupChattingActivity_Recyclerview.class);
		assertEquals("建群成功了！", ShadowToast.getTextOfLatestToast());
		// The new group's id is taken from the chat intent's first parsed value and checked
		// against the Store.
		String gid = IntentFactory.parseBBSChatIntent(chat.getIntent()).get(0);
		// Three members: me plus the two picked friends.
		assertEquals(3, store().groups.get(gid).members.size());
		for(Peer p : new Peer[]{pb, pc})
			assertEquals(gid, JSON.parseObject(p.awaitData(46).getDataContent()).getString("g_id"));
		ListView list = groups.findViewById(R.id.groupchat_groups_list_listView);
		// Gives the groups tab time to reload, so the count reflects the new group only.
		Ui.settle(500);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(SocialUi.rowTexts(list).toString(), SocialUi.rowTexts(list).get(0).contains("(3人)"));
		pb.close();
		pc.close();
	}

	/** Opens the group chat from the groups tab. */
	public static GroupChattingActivity_Recyclerview openGroup(PortalActivity portal, String name)
	{
		GroupsActivity groups = (GroupsActivity)Ui.tab(portal, 2);
		ListView list = groups.findViewById(R.id.groupchat_groups_list_listView);
		// The list loads asynchronously, so this waits for the named row before tapping it.
		Ui.waitUntil("group " + name, () -> SocialUi.rowOf(list, name) >= 0);
		SocialUi.tapInRow(list, name, R.id.groupchat_groups_list_item_contentLL);
		return Ui.follow(groups, GroupChattingActivity_Recyclerview.class);
	}

	/** The messages the chat shows (the screen's own list). */
	@SuppressWarnings("unchecked")
	static List<ChatMsgEntity> shown(GroupChattingActivity_Recyclerview chat)
	{
		try
		{
			// Field.get returns the screen's own list object, so later calls see messages added
			// since; renaming the field makes every caller throw IllegalStateException.
			java.lang.reflect.Field f = GroupChattingActivity_Recyclerview.class.getDeclaredField("dataList");
			f.setAccessible(true);
			return (List<ChatMsgEntity>)f.get(chat);
		}
		catch(ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static ChatMsgEntity shownText(GroupChattingActivity_Recyclerview chat, String text)
	{
		// A one-element array lets the lambda hand the found entity out, since it cannot assign a
		// local.
		ChatMsgEntity[] hit = new ChatMsgEntity[1];
		Ui.waitUntil("\"" + text + "\" shown", () -> {
			// No break: when several entries carry the same text, the last one wins.
			for(ChatMsgEntity e : shown(chat))
				if(text.equals(e.getText()))
					hit[0] = e;
			// The wait ends only once the entity is in the data list and its text is also rendered
			// on screen.
			return hit[0] != null && Ui.texts(chat).contains(text);
		});
		return hit[0];
	}

	/** Taps an item of the chat's "+" panel. */
	public static void more(GroupChattingActivity_Recyclerview chat, String name)
	{
		chat.findViewById(R.id.multi_chatting_list_view_plusBtn).performClick();
		// Takes the first GridView found depth first under the bottom panel, which opens after the
		// plus tap.
		GridView grid = SocialUi.find(chat.findViewById(R.id.multi_chatting_list_view_bottomContentFL), GridView.class);
		// Every item whose name matches is clicked, with its index passed as both position and id.
		for(int i = 0; i < grid.getAdapter().getCount(); i++)
			if(name.equals(((SimpleGridView.DefaultElementDTO)grid.getAdapter().getItem(i)).getName()))
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		Ui.settle(50);
	}

	/** 群聊：文字和图片到达每个成员，@选择成员，发送状态；收到成员的消息。 */
	@Test
	public void groupChatTextPictureMentionAndSendStatus() throws Exception
	{
		Store.User me = App.account("13900040121", "聊天甲");
		Store.User b = App.account("13900040122", "聊天乙");
		Store.User c = App.account("13900040123", "聊天丙");
		// 丙 is a friend and 乙 is not; the member picker below lists 丙 before 乙.
		store().makeFriends(me.uid, c.uid); // 丙是好友，没设备注名
		Store.Group g = group("聊天群", me, b, c);
		Peer pb = new Peer(b), pc = new Peer(c);
		GroupChattingActivity_Recyclerview chat = openGroup(App.startAndLogin("13900040121"), "聊天群");

		send(chat, "大家好");
		for(Peer p : new Peer[]{pb, pc})
			assertEquals("大家好", textOf(awaitMsg(p, me.uid, 0)));
		ChatMsgEntity sent = shownText(chat, "大家好");
		// Both the screen's entity and the server's record for the same fingerprint must reach
		// status 1.
		Ui.waitUntil("sent status", () -> sent.getSendStatus() == 1);
		assertEquals(1, store().msgs.get(sent.getFingerPrintOfProtocal()).status);
		// Sending clears the input box.
		assertEquals("", ((EditText)chat.findViewById(R.id.multi_chatting_list_view_msgEdit)).getText().toString());

		pb.send("0", 44, groupText(b, g.gid, "收到"));
		ChatMsgEntity fromB = shownText(chat, "收到");
		// The sender's name comes from the message body, not from a friend entry.
		assertEquals("聊天乙", fromB.getName());

		// 图片：相册选一张照片
		more(chat, "相册");
		File photo = SocialUi.jpeg(320, 240);
		// The album pick is faked by returning the JPEG's file URI as a successful result to the
		// activity the 相册 item started.
		shadowOf(chat).receiveResult(Ui.nextStarted(chat), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		for(Peer p : new Peer[]{pb, pc})
		{
			// For a picture (ty 1) the decrypted text is a file name. The sender's saved copy must
			// match, byte for byte, what the server serves for that name.
			String name = textOf(awaitMsg(p, me.uid, 1));
			assertArrayEquals(Files.readAllBytes(new File(SendImageHelper.getSendPicSavedDirHasSlash(chat) + name).toPath()),
					SocialUi.download(SendImageHelper.getImageDownloadURL(chat, name, false)));
		}

		// @：输入“@”选成员
		Ui.type(chat, R.id.multi_chatting_list_view_msgEdit, "@");
		// Peeked before Ui.follow so the same intent can be used when the selector's result is
		// handed back.
		Intent aitStarted = shadowOf(chat).peekNextStartedActivity();
		GroupAitSelectorActivity ait = Ui.follow(chat, GroupAitSelectorActivity.class);
		ListView members = ait.findViewById(R.id.groupchat_groupmember_list_listView);
		Ui.waitUntil("the members", () -> SocialUi.rowOf(members, "聊天丙") >= 0);
		// Rows are trimmed because a row's joined texts may carry padding around the name.
		assertEquals(Arrays.asList("所有人", "聊天丙", "聊天乙"), SocialUi.rowTexts(members).stream().map(String::trim).collect(Collectors.toList()));
		// 搜成员：输入谁都不匹配的字，显示“未查询到对应成员”；清空后列表复原
		Ui.type(ait, R.id.et_search, "z");
		// With no match the list hides (GONE) and the empty hint shows instead.
		assertEquals(View.GONE, members.getVisibility());
		assertTrue(Ui.texts(ait).toString(), Ui.texts(ait).contains("未查询到对应成员"));
		Ui.type(ait, R.id.et_search, "");
		assertEquals(3, members.getAdapter().getCount());
		// Ticked 乙 before filtering, to show a selection survives a search that hides its row.
		SocialUi.tapInRow(members, "聊天乙", R.id.groupchat_groupmember_list_item_contentLL);
		// 勾了乙再搜“丙”（乙被筛掉）勾丙：两人都算上、都被@
		Ui.type(ait, R.id.et_search, "丙");
		assertEquals(Arrays.asList("聊天丙"), SocialUi.rowTexts(members).stream().map(String::trim).collect(Collectors.toList()));
		SocialUi.tapInRow(members, "聊天丙", R.id.groupchat_groupmember_list_item_contentLL);
		Button aitOk = ait.findViewById(R.id.widget_title_right_generalBtn);
		assertEquals("确定(2)", aitOk.getText().toString());
		aitOk.performClick();
		// The selector's result code and intent are handed to the chat by hand, with the intent
		// peeked earlier.
		shadowOf(chat).receiveResult(aitStarted, shadowOf(ait).getResultCode(), shadowOf(ait).getResultIntent());
		EditText edit = chat.findViewById(R.id.multi_chatting_list_view_msgEdit);
		// Mentions are inserted in the order 丙, 乙, each followed by a space, ready for the text
		// appended next.
		assertEquals("@聊天丙 @聊天乙 ", edit.getText().toString());
		edit.append("开会了");
		chat.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
		assertEquals("@聊天丙 @聊天乙 开会了", textOf(awaitMsg(pb, me.uid, 0)));

		// 乙改了群昵称（服务端通知群成员 typeu 63）：只有乙的消息改名，丙的不变
		pc.send("0", 44, groupText(c, g.gid, "丙也收到"));
		// 丙's message gives a second entity, to prove the rename touches only 乙's.
		ChatMsgEntity fromC = shownText(chat, "丙也收到");
		g.nicknames.put(b.uid, "乙哥");
		JSONObject renamed = new JSONObject();
		renamed.put("typeu", 63);
		renamed.put("gid", g.gid);
		renamed.put("changedByUid", b.uid);
		renamed.put("nickname", "乙哥");
		// The Store's nickname is changed first, then a typeu 63 notice naming 乙 and the new
		// nickname is pushed to me.
		store().push(me.uid, "0", 63, renamed.toJSONString());
		// The rename updates the entity already shown in place, so the same fromB object is
		// polled.
		Ui.waitUntil("乙's new name", () -> "乙哥".equals(fromB.getName()));
		assertEquals("聊天丙", fromC.getName());

		// 成员应答后服务端不再重发（2秒无应答才重发）：每人只收到一份，下线后服务端也不为他们留离线消息
		Ui.settle(3000);
		for(Peer p : new Peer[]{pb, pc})
			assertTrue(p.pending().stream().noneMatch(x -> sent.getFingerPrintOfProtocal().equals(x.getFp())));
		pb.close();
		pc.close();
		// Waits for the server to mark both peers offline before checking the offline queue.
		Ui.waitUntil("乙 and 丙 offline", () -> !b.online && !c.online);
		// The stream over offline runs while holding the store's monitor, so code that also
		// synchronizes on the store cannot change it mid-check.
		synchronized(store())
		{
			assertTrue(store().offline.stream().noneMatch(m -> m.toUid.equals(b.uid) || m.toUid.equals(c.uid)));
		}
	}

	/** From the group chat's title button to the group info screen. */
	static GroupInfoActivity openInfo(GroupChattingActivity_Recyclerview chat)
	{
		chat.findViewById(R.id.widget_title_right_viewGroupInfoBtn).performClick();
		return Ui.follow(chat, GroupInfoActivity.class);
	}

	/** Opens the member screen of info with row id, ticks the members named, taps the title button. */
	static void pickMembers(GroupInfoActivity info, int row, String... names)
	{
		// Opens the picker behind one of the info rows: members, invite or transfer.
		info.findViewById(row).performClick();
		// Peeked before Ui.follow so the picker's result can be passed back with the very intent
		// that started it.
		Intent started = shadowOf(info).peekNextStartedActivity();
		GroupMemberActivity members = Ui.follow(info, GroupMemberActivity.class);
		ListView list = members.findViewById(R.id.groupchat_groupmember_list_listView);
		// Waits only for the first name, assuming the rest load with it.
		Ui.waitUntil("the members to pick from", () -> SocialUi.rowOf(list, names[0]) >= 0);
		for(String n : names)
			SocialUi.tapInRow(list, n, R.id.groupchat_groupmember_list_item_contentLL);
		members.findViewById(R.id.widget_title_right_generalBtn).performClick();
		// The picker finishes after confirming; only then are its result code and intent final.
		Ui.waitUntil("done", members::isFinishing);
		shadowOf(info).receiveResult(started, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
	}

	static Protocal awaitNotice(Peer p, int typeu, String part)
	{
		// A plain substring match on the raw data content, so part can be a gid or a nickname.
		return p.await("notice " + typeu + " \"" + part + "\"", x -> x.getTypeu() == typeu && x.getDataContent().contains(part));
	}

	/** 群信息（群主）：改群名、我的群昵称、群成员与移除、邀请好友、转让群主，其他成员都收到相应通知。 */
	@Test
	public void groupInfoOwnerRenamesNicknamesRemovesInvitesAndTransfers() throws Exception
	{
		Store.User me = App.account("13900040131", "群主甲");
		Store.User b = App.account("13900040132", "成员乙");
		Store.User c = App.account("13900040133", "成员丙");
		Store.User d = App.account("13900040134", "好友丁");
		store().makeFriends(me.uid, d.uid);
		Store.Group g = group("管理群", me, b, c);
		Peer pb = new Peer(b), pc = new Peer(c), pd = new Peer(d);
		GroupChattingActivity_Recyclerview chat = openGroup(App.startAndLogin("13900040131"), "管理群");
		GroupInfoActivity info = openInfo(chat);
		// The info screen shows name, gid, owner nickname and member count.
		assertTrue(Ui.texts(info).toString(), Ui.texts(info).containsAll(Arrays.asList("管理群", g.gid, "群主甲", "3人")));

		info.findViewById(R.id.screens_group_info_nameLL).performClick();
		// Types the new name into the dialog's input and taps its positive button.
		SocialUi.confirm("新管理群");
		Ui.waitUntil("renamed", () -> Ui.texts(info).contains("新管理群"));
		assertEquals("新管理群", g.name);
		for(Peer p : new Peer[]{pb, pc})
			assertEquals("新管理群", JSON.parseObject(p.awaitData(51).getDataContent()).getString("nnewGroupName"));

		info.findViewById(R.id.screens_group_info_myNicknameLL).performClick();
		SocialUi.confirm("老大");
		Ui.waitUntil("my nickname", () -> Ui.texts(info).contains("老大"));
		assertEquals("老大", g.nicknames.get(me.uid));

		// Ticking 丙 on the members screen removes him; the removed member and the others get
		// different notices.
		pickMembers(info, R.id.screens_group_info_membersLL, "成员丙");
		assertFalse(g.members.contains(c.uid));
		awaitNotice(pc, 49, g.gid);
		awaitNotice(pb, 50, "成员丙");
		// The count drops from 3 to 2 after the removal.
		assertTrue(Ui.texts(info).contains("2人"));

		// Inviting friend 丁: he gets a 46 message with the gid, and 乙 gets a 47 notice naming him;
		// the count returns to 3.
		pickMembers(info, R.id.screens_group_info_inviteLL, "好友丁");
		assertEquals("邀请成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(g.members.contains(d.uid));
		assertEquals(g.gid, JSON.parseObject(pd.awaitData(46).getDataContent()).getString("g_id"));
		awaitNotice(pb, 47, "好友丁");
		assertTrue(Ui.texts(info).contains("3人"));

		// Transferring to 乙 makes him owner. The screen then hides the transfer row and shows the
		// quit button meant for plain members.
		pickMembers(info, R.id.screens_group_info_transferLL, "成员乙");
		assertEquals(b.uid, g.ownerUid);
		for(Peer p : new Peer[]{pb, pd})
			awaitNotice(p, 47, "转让");
		assertEquals(View.GONE, info.findViewById(R.id.screens_group_info_transferLL).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.screens_group_info_quitBtn).getVisibility());

		// 新群昵称随我的下一条消息到达
		send(chat, "交接完毕");
		// The nickname set earlier travels in the body of my next message.
		assertEquals("老大", new Gson().fromJson(awaitMsg(pb, me.uid, 0).getDataContent(), MsgBody4Group.class).getNickName());
		pb.close();
		pc.close();
		pd.close();
	}

	/** 群信息：成员退群、群主解散群，其他成员收到通知，群从我的群列表消失，群聊关闭。 */
	@Test
	public void groupInfoQuitAndDismiss() throws Exception
	{
		Store.User me = App.account("13900040141", "退群甲");
		Store.User b = App.account("13900040142", "退群乙");
		Store.Group theirs = group("别人的群", b, me);
		Store.Group mine = group("我的群", me, b);
		Peer pb = new Peer(b);
		PortalActivity portal = App.startAndLogin("13900040141");

		GroupChattingActivity_Recyclerview chat = openGroup(portal, "别人的群");
		GroupInfoActivity info = openInfo(chat);
		assertEquals(View.GONE, info.findViewById(R.id.screens_group_info_dismissBtn).getVisibility());
		info.findViewById(R.id.screens_group_info_quitBtn).performClick();
		// Null means the dialog has no input to fill: only the positive button is tapped.
		SocialUi.confirm(null);
		Ui.waitUntil("quit", info::isFinishing);
		assertEquals(GroupInfoActivity.RESULT_CODE_QUIT_GROUP, shadowOf(info).getResultCode());
		// The request intent is freshly built, since only the result code matters to the chat; a
		// quit result closes it.
		shadowOf(chat).receiveResult(IntentFactory.createGroupIdIntent(chat, null), shadowOf(info).getResultCode(), null);
		assertTrue(chat.isFinishing());
		assertFalse(theirs.members.contains(me.uid));
		// The owner gets a 47 notice naming the member who left.
		awaitNotice(pb, 47, "退群甲");

		chat = openGroup(portal, "我的群");
		info = openInfo(chat);
		info.findViewById(R.id.screens_group_info_dismissBtn).performClick();
		SocialUi.confirm(null);
		Ui.waitUntil("dismissed", info::isFinishing);
		assertEquals(GroupInfoActivity.RESULT_CODE_DISMISS_GROUP, shadowOf(info).getResultCode());
		// Dismissing removes the group from the Store, and the other member gets a 48 notice with
		// its gid.
		assertFalse(store().groups.containsKey(mine.gid));
		awaitNotice(pb, 48, mine.gid);

		// Neither the quit group nor the dismissed group remains in my list.
		ListView list = ((GroupsActivity)Ui.tab(portal, 2)).findViewById(R.id.groupchat_groups_list_listView);
		assertEquals(-1, SocialUi.rowOf(list, "我的群"));
		assertEquals(-1, SocialUi.rowOf(list, "别人的群"));
		pb.close();
	}

	/** The text of the QR code in a picture (as a phone reading it gets it). */
	static String readQr(Bitmap bm) throws Exception
	{
		// Copies the bitmap's ARGB pixels row by row into one array of width × height ints, e.g.
		// 300 × 300 gives 90000.
		int[] px = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		// MultiFormatReader throws NotFoundException when no code is found, so an unreadable card
		// fails the test.
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px)))).getText();
	}

	/** 群二维码名片；扫描（从相册选取）别人的群二维码加入该群（群信息没查到时也能加入）。 */
	@Test
	public void groupQrCardAndJoinByScanningIt() throws Exception
	{
		Store.User me = App.account("13900040151", "扫码甲");
		Store.User b = App.account("13900040152", "扫码乙");
		Store.User c = App.account("13900040153", "扫码丙");
		Store.Group mine = group("名片群", me, b);
		Store.Group theirs = group("扫码群", c, b);
		Peer pc = new Peer(c);
		PortalActivity portal = App.startAndLogin("13900040151");

		GroupInfoActivity info = openInfo(openGroup(portal, "名片群"));
		info.findViewById(R.id.screens_group_info_qrcodeLL).performClick();
		GroupQRCodeActivity card = Ui.follow(info, GroupQRCodeActivity.class);
		assertTrue(Ui.texts(card).contains("名片群"));
		// The card's QR text is JSON carrying the gid, type "group" and the owner's uid.
		JSONObject qr = JSON.parseObject(readQr(((BitmapDrawable)((ImageView)card.findViewById(R.id.group_qr_image)).getDrawable()).getBitmap()));
		assertEquals(mine.gid, qr.getString("gid"));
		assertEquals("group", qr.getString("type"));
		assertEquals(me.uid, qr.getString("uid"));

		GroupsActivity groups = (GroupsActivity)Ui.tab(portal, 2);
		QRCodeJoinGroupActivity join = scanGroupQr(groups, theirs, c);
		Ui.waitUntil("the group's name", () -> Ui.texts(join).contains("扫码群"));
		join.findViewById(R.id.join_group).performClick();
		GroupChattingActivity_Recyclerview chat = Ui.follow(join, GroupChattingActivity_Recyclerview.class);
		// Joining opens the chat of the scanned group, and the Store now lists me as a member.
		assertEquals(theirs.gid, IntentFactory.parseBBSChatIntent(chat.getIntent()).get(0));
		assertTrue(theirs.members.contains(me.uid));
		awaitNotice(pc, 47, "扫码甲");
		ListView list = groups.findViewById(R.id.groupchat_groups_list_listView);
		assertTrue(SocialUi.rowTexts(list).toString(), SocialUi.rowOf(list, "扫码群") >= 0);

		// 群信息没查到（服务端出错）时点“加入”：照样入群，扫码页关闭而不崩溃
		Store.Group other = group("扫码二群", c, b);
		// Wraps the real group processor: only JOB_GET_GROUP_INFO returns a default failure; every
		// other job is passed through.
		GroupProcessor real = new GroupProcessor(store());
		App.server().http.register(HttpRestHelper.PROCESSOR_GROUP, dfc -> dfc.getJobDispatchId() == HttpRestHelper.JOB_GET_GROUP_INFO
				? DataFromServer.createDefaultFailed() : real.process(dfc));
		// The finally puts the real processor back even if an assertion throws.
		try
		{
			QRCodeJoinGroupActivity join2 = scanGroupQr(groups, other, c);
			Ui.settle(300);
			// With the info lookup failing the name never appears, yet 加入 still works.
			assertFalse(Ui.texts(join2).contains("扫码二群"));
			join2.findViewById(R.id.join_group).performClick();
			Ui.waitUntil("the join screen closed", join2::isFinishing);
		}
		finally
		{
			App.server().http.register(HttpRestHelper.PROCESSOR_GROUP, real);
		}
		// The join went through despite the failed lookup.
		assertTrue(other.members.contains(me.uid));
		pc.close();
	}

	/** Scans (from the album, via the groups tab's 扫一扫) a photo of owner's QR card of group g; returns the join screen. */
	static QRCodeJoinGroupActivity scanGroupQr(GroupsActivity groups, Store.Group g, Store.User owner) throws Exception
	{
		// Builds the card with the same BitmapUtils call the app uses and saves it as a lossless
		// PNG for the album pick.
		File photo = File.createTempFile("groupqr", ".png");
		try(FileOutputStream out = new FileOutputStream(photo))
		{
			BitmapUtils.gernerateGroupQRCodeBitmap(groups, g.gid, owner.uid, owner.nickname).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The title button opens a popup menu; its 扫一扫 item starts the scanner.
		groups.findViewById(R.id.widget_title_right_generalBtn).performClick();
		SocialUi.popupItem("扫一扫");
		CaptureActivity scan = Ui.follow(groups, CaptureActivity.class);
		scan.findViewById(R.id.screens_capture_albumBtn).performClick();
		// The photo's URI is returned as a successful album result to the activity the album
		// button started.
		shadowOf(scan).receiveResult(Ui.nextStarted(scan), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		return Ui.follow(scan, QRCodeJoinGroupActivity.class);
	}

	/** Long-presses the bubble of a shown message and picks item from its menu. */
	static void messageMenu(GroupChattingActivity_Recyclerview chat, ChatMsgEntity e, String item)
	{
		RecyclerView rv = chat.findViewById(R.id.recycleview);
		int pos = shown(chat).indexOf(e) + 1; // position 0 is the list's refresh header
		// Scrolling first lets the RecyclerView bind a holder for pos; without it
		// findViewHolderForAdapterPosition can return null.
		rv.scrollToPosition(pos);
		Ui.settle(50);
		// The long press goes to the bubble layout, which opens the message's popup menu.
		rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.tv_chatcontent_main_layout).performLongClick();
		SocialUi.popupItem(item);
	}

	/** A finger tap (down, up) on the row of message e, as the list's touch handling sees it. */
	static void tapRow(GroupChattingActivity_Recyclerview chat, ChatMsgEntity e)
	{
		RecyclerView rv = chat.findViewById(R.id.recycleview);
		int pos = shown(chat).indexOf(e) + 1;
		rv.scrollToPosition(pos);
		Ui.settle(50);
		View row = rv.findViewHolderForAdapterPosition(pos).itemView;
		// Centre of the row in the RecyclerView's coordinates, e.g. left 0, width 300, top 100,
		// height 80 gives x = 150, y = 140.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		// Down and up at the same spot 50 ms apart, dispatched to the RecyclerView so its touch
		// handling sees a plain tap.
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Ui.settle(50);
	}

	/** Picks the row showing name in the contact picker opened by chat and confirms. */
	static void pickAndConfirm(GroupChattingActivity_Recyclerview chat, String name, int rowId)
	{
		// The picker's row layout differs by kind of target, so callers pass the contact row id or
		// the group row id.
		ContactsSelectActivity picker = Ui.follow(chat, ContactsSelectActivity.class);
		ListView list = picker.findViewById(R.id.listView);
		Ui.waitUntil(name + " to pick", () -> SocialUi.rowOf(list, name) >= 0);
		SocialUi.tapInRow(list, name, rowId);
		// Picking a row raises a confirm dialog; its positive button sends and closes the picker
		// at once.
		SocialUi.confirm(null);
		assertTrue(picker.isFinishing());
	}

	/** 转发：把群里的一条消息经联系人选择界面转发给好友、转发到另一个群；多选两条一起转发给好友。 */
	@Test
	public void forwardAMessageToAFriendAndToAGroup() throws Exception
	{
		Store.User me = App.account("13900040161", "转发甲");
		Store.User b = App.account("13900040162", "转发乙");
		Store.User d = App.account("13900040163", "转发丁");
		Store.User e = App.account("13900040164", "转发戊");
		// Only 丁 is my friend; 戊 is reachable only as a member of the target group.
		store().makeFriends(me.uid, d.uid);
		Store.Group g = group("消息来源群", b, me);
		group("转发目标群", me, e);
		Peer pb = new Peer(b), pd = new Peer(d), pe = new Peer(e);
		GroupChattingActivity_Recyclerview chat = openGroup(App.startAndLogin("13900040161"), "消息来源群");
		pb.send("0", 44, groupText(b, g.gid, "值得转发"));
		ChatMsgEntity msg = shownText(chat, "值得转发");

		messageMenu(chat, msg, "转发到个人");
		pickAndConfirm(chat, "转发丁", R.id.model_contacts_list_item_contentLL);
		// The forward reaches 丁 as a typeu 3 message from me, its body's m encrypted with the same
		// key.
		Protocal toD = pd.awaitData(3);
		assertEquals(me.uid, toD.getFrom());
		assertEquals("值得转发", DESEncryptUtil.decode(key(), new Gson().fromJson(toD.getDataContent(), MsgBodyRoot.class).getM()));

		messageMenu(chat, msg, "转发到群聊");
		pickAndConfirm(chat, "转发目标群", R.id.groupchat_groups_list_item_contentLL);
		// Forwarding to a group sends a normal group text, which 戊 gets.
		assertEquals("值得转发", textOf(awaitMsg(pe, me.uid, 0)));

		// 多选：长按“多选”选中第一条，再点第二条，两条一起转发给好友
		pb.send("0", 44, groupText(b, g.gid, "也值得转发"));
		ChatMsgEntity second = shownText(chat, "也值得转发");
		// 多选 selects the long-pressed message; the row tap adds the second.
		messageMenu(chat, msg, "多选");
		tapRow(chat, second);
		chat.findViewById(R.id.forward).performClick();
		SocialUi.popupItem("转发给好友");
		pickAndConfirm(chat, "转发丁", R.id.model_contacts_list_item_contentLL);
		// Expects the two forwards at 丁 in order: first message, then second.
		for(String text : new String[]{"值得转发", "也值得转发"})
			assertEquals(text, DESEncryptUtil.decode(key(), new Gson().fromJson(pd.awaitData(3).getDataContent(), MsgBodyRoot.class).getM()));
		pb.close();
		pd.close();
		pe.close();
	}
}
