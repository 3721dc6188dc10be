/*
 * Friend features are tested end to end, each test starting from launch and login against the stub
 * server's store. Peer objects act as other users' IM clients: they mark users online, wait for
 * incoming commands by type code, and send replies or requests. The tests cover the contacts tab,
 * search, friend info actions, friend requests, and the verification and new-friends lists. Shared
 * helpers send a friend request through the search and add screens (requestFriend) and build the
 * JSON body a peer sends to answer a request (processBody). DeviceContacts answers the app's
 * contacts queries with two fixed rows once it is registered under ContactsContract.AUTHORITY.
 */
package com.renvovan.rainbowchat.logic.sns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.im.dto.CMDBody4AddFriendRequest;
import com.renvovan.rainbowchat.im.dto.CMDBody4ProcessFriendRequest;
import com.renvovan.rainbowchat.logic.alarm.AlarmsActivity;
import com.renvovan.rainbowchat.logic.chat_friend.ChatActivity_Recycleview;
import com.renvovan.rainbowchat.logic.contacts.MobileContactsActivity;
import com.renvovan.rainbowchat.logic.contacts.SystemMessageActivity;
import com.renvovan.rainbowchat.logic.chat_friend.RosterActivity_2_5;
import com.renvovan.rainbowchat.logic.launch.PortalActivity;
import com.renvovan.rainbowchat.logic.profile.voice.PVoiceViewActivity;
import com.renvovan.rainbowchat.logic.profile.voice.UploadPVoiceHelper;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Peer;
import com.renvovan.rainbowchat.testing.Ui;
import com.renvovan.rainbowchat.utils.IntentFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubserver.Store;

/** 好友：通讯录、查找、好友信息、加好友、新的朋友、手机通讯录（每项从程序启动、登录开始）。 */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest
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

	/** 通讯录页：好友及其在线状态（随好友上下线变化）；点好友打开其信息。 */
	@Test
	public void contactsTabShowsFriendsOnlineAndOpensInfo() throws Exception
	{
		Store.User me = App.account("13900040001", "通讯甲");
		Store.User on = App.account("13900040002", "在线乙");
		Store.User off = App.account("13900040003", "离线丙");
		store().makeFriends(me.uid, on.uid);
		store().makeFriends(me.uid, off.uid);
		// Only 乙 gets a Peer, so only he is online when the roster loads.
		Peer peer = new Peer(on);
		PortalActivity portal = App.startAndLogin("13900040001");
		RosterActivity_2_5 roster = (RosterActivity_2_5)Ui.tab(portal, 1);
		ListView list = roster.findViewById(R.id.chathelpers_roster_listView);
		// 丙 is waited for because the roster lists both friends once loaded.
		Ui.waitUntil("the roster", () -> SocialUi.rowOf(list, "离线丙") >= 0);
		assertTrue(SocialUi.rowTexts(list).toString(), SocialUi.rowTexts(list).get(SocialUi.rowOf(list, "在线乙")).contains("[在线]"));
		assertTrue(SocialUi.rowTexts(list).get(SocialUi.rowOf(list, "离线丙")).contains("[离线]"));

		// Closing his connection must switch his row to offline.
		peer.close();
		Ui.waitUntil("乙 shown offline", () -> SocialUi.rowTexts(list).get(SocialUi.rowOf(list, "在线乙")).contains("[离线]"));

		SocialUi.tapRow(list, "离线丙");
		FriendInfoActivity info = Ui.follow(roster, FriendInfoActivity.class);
		assertTrue(Ui.texts(info).toString(), Ui.texts(info).contains("离线丙"));
		assertTrue(Ui.texts(info).contains(off.uid));
		assertTrue(Ui.texts(info).contains("进入聊天界面"));
	}

	/** 查找好友：按手机号、按账号查找并打开其信息；随机查找；查无此邮箱时邀请其注册。 */
	@Test
	public void findFriendByPhoneIdRandomlyAndInviteByMail()
	{
		App.account("13900040011", "查找甲");
		Store.User b = App.account("13900040012", "查找乙");
		Store.User c = App.account("13900040013", "随机丁");
		// Sex "0" puts 丁 among the female random-search results below, while 乙 stays out.
		c.sex = "0";
		RosterActivity_2_5 roster = (RosterActivity_2_5)Ui.tab(App.startAndLogin("13900040011"), 1);
		roster.findViewById(R.id.widget_title_right_generalBtn).performClick();
		FindFriendActivity find = Ui.follow(roster, FindFriendActivity.class);

		Ui.type(find, R.id.et_search, "13900040012");
		find.findViewById(R.id.widget_title_right_generalBtn).performClick();
		FriendInfoActivity info = Ui.follow(find, FriendInfoActivity.class);
		assertTrue(Ui.texts(info).toString(), Ui.texts(info).contains("查找乙"));
		assertTrue(Ui.texts(info).contains(b.uid));

		// Switches the search from phone number to account id.
		find.findViewById(R.id.rl_search_type).performClick();
		Ui.type(find, R.id.et_search, c.uid);
		find.findViewById(R.id.widget_title_right_generalBtn).performClick();
		assertTrue(Ui.texts(Ui.follow(find, FriendInfoActivity.class)).contains("随机丁"));

		// An unknown number brings up the not-found message dialog.
		Ui.type(find, R.id.et_search, "99999999");
		find.findViewById(R.id.widget_title_right_generalBtn).performClick();
		Ui.waitUntil("not-found tip", FriendJobsTest::shown);
		assertEquals("该用户不存在，请检查后重新输入。", SocialUi.dialog().getContentView().getText().toString());

		// 随机查找、按邮箱查找：通讯录页的“添加好友”
		roster.findViewById(R.id.chathelpers_roster_findFriendFormLL).performClick();
		FindFriendFormActivity form = Ui.follow(roster, FindFriendFormActivity.class);
		((RadioButton)form.findViewById(R.id.sns_add_friend_form_random_search_radio)).setChecked(true);
		((RadioButton)form.findViewById(R.id.sns_add_friend_form_random_search_female_radio)).setChecked(true);
		form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
		FindFriendResultActivity2 result = Ui.follow(form, FindFriendResultActivity2.class);
		Ui.waitUntil("随机丁 among the women found", () -> Ui.texts(result).contains("随机丁"));
		assertFalse(Ui.texts(result).contains("查找乙"));

		((RadioButton)form.findViewById(R.id.sns_add_friend_form_strict_search_radio)).setChecked(true);
		// A strict search by a mail with no account leads to the invite prompt.
		Ui.type(form, R.id.sns_add_friend_form_strict_uidEdit, "nobody.social@example.com");
		form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
		Ui.waitUntil("no-such-mail dialog", () -> shown()
				&& SocialUi.dialog().getContentView().getText().toString().contains("是否邀请"));
		SocialUi.confirm(null);
		InviteFriendActivity invite = Ui.follow(form, InviteFriendActivity.class);
		assertTrue(Ui.texts(invite).contains("nobody.social@example.com"));
		invite.findViewById(R.id.invite_friend_form_sendBtn).performClick();
		Ui.waitUntil("invite sent", () -> shown()
				&& "邀请邮件已发送".equals(SocialUi.dialog().getContentView().getText().toString()));
	}

	/** Whether a message dialog shows (not the progress dialog of the request that brings it). */
	private static boolean shown()
	{
		// Reads the latest dialog twice, once for its type and once to check it is showing.
		return ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing();
	}

	/** 好友信息：改备注、听其个人声音、发起聊天、删除好友；把另一好友拉黑。 */
	@Test
	public void friendInfoRemarkVoicesChatDeleteAndBlacklist() throws Exception
	{
		Store.User me = App.account("13900040021", "资料甲");
		Store.User b = App.account("13900040022", "资料乙");
		Store.User c = App.account("13900040023", "资料丙");
		store().makeFriends(me.uid, b.uid);
		store().makeFriends(me.uid, c.uid);
		// The voice file is placed in the server's data directory under pvoice and listed as a
		// type 1 resource of 乙. The test later compares the downloaded copy with these bytes.
		byte[] voice = "voice of 资料乙".getBytes("UTF-8");
		File vf = new File(new File(store().dataDir, "pvoice"), "3000_socialvoice.amr");
		vf.getParentFile().mkdirs();
		Files.write(vf.toPath(), voice);
		Store.ProfileRes r = new Store.ProfileRes();
		r.id = store().newId();
		r.type = 1;
		r.fileName = vf.getName();
		r.size = voice.length;
		r.time = System.currentTimeMillis();
		b.resources.add(r);
		// Every data source reports a 3000 ms duration, which the grid shows as 3''.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));

		RosterActivity_2_5 roster = (RosterActivity_2_5)Ui.tab(App.startAndLogin("13900040021"), 1);
		ListView list = roster.findViewById(R.id.chathelpers_roster_listView);
		Ui.waitUntil("the roster", () -> SocialUi.rowOf(list, "资料丙") >= 0);
		SocialUi.tapRow(list, "资料乙");
		FriendInfoActivity info = Ui.follow(roster, FriendInfoActivity.class);

		// 备注
		info.findViewById(R.id.btn_friend_info_form_remark).performClick();
		SocialUi.confirm("老乙");
		// String.valueOf guards against a null toast text before any toast has appeared.
		Ui.waitUntil("remark saved", () -> "修改成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertTrue(Ui.texts(info).contains("老乙"));
		assertEquals("老乙", me.remarks.get(b.uid));
		assertTrue(SocialUi.rowTexts(list).toString(), SocialUi.rowOf(list, "老乙") >= 0);

		// TA的个人声音：下载后播放
		Ui.waitUntil("voice count", () -> Ui.texts(info).contains("1"));
		info.findViewById(R.id.sns_friend_list_form_item_profilevoices_LL).performClick();
		Activity voices = Ui.follow(info, PVoiceViewActivity.class);
		GridView grid = SocialUi.find(voices.getWindow().getDecorView(), GridView.class);
		Ui.waitUntil("the voice listed", () -> SocialUi.rowOf(grid, "3''") >= 0);
		SocialUi.tapInRow(grid, "3''", R.id.main_more_profile_pvoice_gridview_item_voiceClickableMainFL);
		File local = new File(UploadPVoiceHelper.getSendVoiceSavedDirHasSlash(voices) + vf.getName());
		// The play icon turns into an AnimationDrawable while playing, so by then the file has
		// been downloaded locally.
		Ui.waitUntil("voice playing", () -> SocialUi.rows(grid).get(0)
				.<ImageView>findViewById(R.id.main_more_profile_pvoice_gridview_item_playStatus_for_voice).getDrawable() instanceof AnimationDrawable);
		assertArrayEquals(voice, Files.readAllBytes(local.toPath()));

		// 发起聊天
		info.findViewById(R.id.sns_friend_info_form_temporay_chat_ex_btn).performClick();
		Intent chat = Ui.nextStarted(info);
		assertEquals(ChatActivity_Recycleview.class.getName(), chat.getComponent().getClassName());
		// The first parsed chat value is the friend's uid.
		assertEquals(b.uid, IntentFactory.parseChatIntent(chat).get(0));

		// 删除好友
		info.findViewById(R.id.sns_friend_info_form_deleteFriendBtn).performClick();
		SocialUi.confirm(null);
		Ui.waitUntil("friend deleted", info::isFinishing);
		assertFalse(store().areFriends(me.uid, b.uid));
		// -1 means the renamed row is gone from the roster.
		assertEquals(-1, SocialUi.rowOf(list, "老乙"));

		// 拉黑
		SocialUi.tapRow(list, "资料丙");
		FriendInfoActivity infoC = Ui.follow(roster, FriendInfoActivity.class);
		infoC.findViewById(R.id.sns_friend_info_form_add_blacklist).performClick();
		SocialUi.confirm(null);
		Ui.waitUntil("blacklisted", infoC::isFinishing);
		// Blacklisting also ends the friendship and removes the row.
		assertTrue(me.blacklist.contains(c.uid));
		assertFalse(store().areFriends(me.uid, c.uid));
		assertEquals(-1, SocialUi.rowOf(list, "资料丙"));
	}

	/** Finds uid from the contacts tab and sends it a friend request saying hello; returns the roster. */
	private static void requestFriend(RosterActivity_2_5 roster, String uid, String hello)
	{
		// Searches by account id, opens the user's info screen, adds the greeting and sends it,
		// then waits for the add screen to close.
		roster.findViewById(R.id.widget_title_right_generalBtn).performClick();
		FindFriendActivity find = Ui.follow(roster, FindFriendActivity.class);
		find.findViewById(R.id.rl_search_type).performClick();
		Ui.type(find, R.id.et_search, uid);
		find.findViewById(R.id.widget_title_right_generalBtn).performClick();
		FriendInfoActivity info = Ui.follow(find, FriendInfoActivity.class);
		info.findViewById(R.id.sns_friend_info_form_addFriendBtn).performClick();
		AddFriendActivity add = Ui.follow(info, AddFriendActivity.class);
		Ui.type(add, R.id.et_content, hello);
		add.findViewById(R.id.widget_title_right_generalBtn).performClick();
		Ui.waitUntil("request sent", add::isFinishing);
	}

	private static String processBody(Store.User by, Store.User asker)
	{
		// The responder is the local user and the asker is the source user, so the app can tell
		// which of its requests was answered.
		CMDBody4ProcessFriendRequest b = new CMDBody4ProcessFriendRequest();
		b.setLocalUserUid(by.uid);
		b.setSrcUserUid(asker.uid);
		b.setLocalUserNickName(by.nickname);
		return new Gson().toJson(b);
	}

	/** 加好友：请求到达对方，对方同意（双方好友列表都有了对方）或拒绝（请求者收到通知）；也作为接收方同意别人的请求。 */
	@Test
	public void addFriendAcceptedRejectedAndReceived() throws Exception
	{
		Store.User me = App.account("13900040031", "加友甲");
		Store.User b = App.account("13900040032", "加友乙");
		Store.User c = App.account("13900040033", "加友丙");
		Store.User d = App.account("13900040034", "加友丁");
		PortalActivity portal = App.startAndLogin("13900040031");
		RosterActivity_2_5 roster = (RosterActivity_2_5)Ui.tab(portal, 1);
		ListView list = roster.findViewById(R.id.chathelpers_roster_listView);
		// Three Peers put 乙, 丙 and 丁 online to receive requests and reply.
		Peer pb = new Peer(b), pc = new Peer(c), pd = new Peer(d);

		// 乙同意
		requestFriend(roster, b.uid, "我是甲");
		// The request arrives with code 7, carrying my uid and the greeting in ex1.
		JSONObject req = JSON.parseObject(pb.awaitData(7).getDataContent());
		assertEquals(me.uid, req.getString("user_uid"));
		assertEquals("我是甲", req.getString("ex1"));
		// Code 8 accepts the request. Code 9, used for 丙, rejects it.
		pb.send("0", 8, processBody(b, me));
		Ui.waitUntil("乙 in my roster", () -> SocialUi.rowOf(list, "加友乙") >= 0);
		// My client then sends a code 10 command to 乙 naming me.
		assertEquals(me.uid, JSON.parseObject(pb.awaitData(10).getDataContent()).getString("user_uid"));
		assertTrue(store().areFriends(me.uid, b.uid));

		// 丙拒绝：消息页出现“拒绝了你的好友请求”
		requestFriend(roster, c.uid, "我是甲");
		pc.awaitData(7);
		pc.send("0", 9, processBody(c, me));
		AlarmsActivity alarms = (AlarmsActivity)Ui.tab(portal, 0);
		ListView alarmList = alarms.findViewById(R.id.main_alarms_list_listView);
		Ui.waitUntil("the rejection shown", () -> SocialUi.rowOf(alarmList, "拒绝了你的好友请求") >= 0);
		assertTrue(SocialUi.rowTexts(alarmList).get(SocialUi.rowOf(alarmList, "拒绝了你的好友请求")).contains("加友丙"));
		assertFalse(store().areFriends(me.uid, c.uid));

		// 丁请求加我：消息页 → 验证通知 → 同意
		CMDBody4AddFriendRequest ask = new CMDBody4AddFriendRequest();
		ask.setLocalUserUid(d.uid);
		ask.setFriendUserUid(me.uid);
		ask.setDesc("我是丁");
		// Code 5 brings 丁's request in, as if he had sent it from his own client.
		pd.send("0", 5, new Gson().toJson(ask));
		Ui.waitUntil("the request shown", () -> SocialUi.rowOf(alarmList, "加友丁 请求加你为好友") >= 0);
		SocialUi.tapRow(alarmList, "加友丁 请求加你为好友");
		VerificationsActivity verifications = Ui.follow(alarms, VerificationsActivity.class);
		ListView reqs = verifications.findViewById(R.id.main_verification_reminders_list_listView);
		Ui.waitUntil("丁's request listed", () -> SocialUi.rowOf(reqs, "我是丁") >= 0);
		SocialUi.tapRow(reqs, "加友丁");
		FriendReqProcessActivity process = Ui.follow(verifications, FriendReqProcessActivity.class);
		assertTrue(Ui.texts(process).contains("我是丁"));
		process.findViewById(R.id.sns_friend_request_process_form_agreeBtn).performClick();
		Ui.waitUntil("agreed", process::isFinishing);
		// Agreeing sends 丁 the same code 10 command.
		assertEquals(me.uid, JSON.parseObject(pd.awaitData(10).getDataContent()).getString("user_uid"));
		Ui.waitUntil("丁 in my roster", () -> SocialUi.rowOf(list, "加友丁") >= 0);
		assertTrue(store().areFriends(me.uid, d.uid));
		pb.close();
		pc.close();
		pd.close();
	}

	/** 验证通知（消息页：待处理的加好友请求，拒绝其一）与新的朋友（通讯录页：全部请求及其处理结果）。 */
	@Test
	public void verificationListAndNewFriendsList() throws Exception
	{
		Store.User me = App.account("13900040041", "验证甲");
		Store.User e = App.account("13900040042", "验证戊");
		Store.User f = App.account("13900040043", "验证己");
		Store.User g = App.account("13900040044", "验证庚");
		// 庚's request is already accepted while 戊's and 己's stay pending. This gives the
		// new-friends list all three states.
		store().addFriendReq(g.uid, me.uid, "我是庚");
		store().processFriendReq(g.uid, me.uid, true);
		store().addFriendReq(e.uid, me.uid, "我是戊");
		store().addFriendReq(f.uid, me.uid, "我是己");
		Peer pf = new Peer(f);

		PortalActivity portal = App.startAndLogin("13900040041");
		AlarmsActivity alarms = (AlarmsActivity)Ui.tab(portal, 0);
		ListView alarmList = alarms.findViewById(R.id.main_alarms_list_listView);
		Ui.waitUntil("the requests' alarm", () -> SocialUi.rowOf(alarmList, "请求加你为好友") >= 0);
		SocialUi.tapRow(alarmList, "请求加你为好友");
		VerificationsActivity verifications = Ui.follow(alarms, VerificationsActivity.class);
		ListView reqs = verifications.findViewById(R.id.main_verification_reminders_list_listView);
		Ui.waitUntil("the pending requests", () -> SocialUi.rowOf(reqs, "我是己") >= 0);
		assertTrue(SocialUi.rowOf(reqs, "我是戊") >= 0);
		// The accepted request is not listed, so exactly two pending rows remain.
		assertEquals(2, reqs.getAdapter().getCount());

		SocialUi.tapRow(reqs, "验证己");
		FriendReqProcessActivity process = Ui.follow(verifications, FriendReqProcessActivity.class);
		process.findViewById(R.id.sns_friend_request_process_form_rejectBtn).performClick();
		Ui.waitUntil("rejected", process::isFinishing);
		assertEquals("已拒绝 验证己（" + f.uid + "）的好友请求", ShadowToast.getTextOfLatestToast());
		// Rejecting sends 己 a code 12 command naming me.
		assertEquals(me.uid, JSON.parseObject(pf.awaitData(12).getDataContent()).getString("user_uid"));
		// A freshly built process intent matches the pending request, so the verification screen
		// gets the result and drops 己's row.
		shadowOf(verifications).receiveResult(IntentFactory.createFriendReqProcessIntent(verifications, null),
				shadowOf(process).getResultCode(), shadowOf(process).getResultIntent());
		assertEquals(-1, SocialUi.rowOf(reqs, "验证己"));
		assertTrue(SocialUi.rowOf(reqs, "验证戊") >= 0);

		// 新的朋友：通讯录页顶部
		RosterActivity_2_5 roster = (RosterActivity_2_5)Ui.tab(portal, 1);
		roster.findViewById(R.id.chathelpers_roster_newFriendLL).performClick();
		SystemMessageActivity history = Ui.follow(roster, SystemMessageActivity.class);
		Ui.waitUntil("the request history", () -> Ui.texts(history).contains("验证庚"));
		List<String> t = Ui.texts(history);
		// In the history's text order, each request's status is the third text after the name.
		assertEquals("待处理", t.get(t.indexOf("验证戊") + 3));
		assertEquals("已拒绝", t.get(t.indexOf("验证己") + 3));
		assertEquals("已同意", t.get(t.indexOf("验证庚") + 3));
		pf.close();
	}

	/** The device's contacts (name, number), as its contacts provider answers the app's two queries. */
	public static class DeviceContacts extends ContentProvider
	{
		/**
		 * Each row holds a contact id, name and phone number.
		 */
		static final String[][] ROWS = {{"1", "张三", "13900040052"}, {"2", "王五", "13900040059"}};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
		{
			// Columns follow the caller's projection. The contacts query gets id and name for each
			// row, and the phone query gets a number only when selection names that id. For
			// example, "contact_id=2" returns "13900040059".
			MatrixCursor c = new MatrixCursor(projection);
			for(String[] r : ROWS)
			{
				if(uri.equals(ContactsContract.Contacts.CONTENT_URI))
					c.addRow(new Object[]{Long.valueOf(r[0]), r[1]});
				else if(uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && ("contact_id=" + r[0]).equals(selection))
					c.addRow(new Object[]{r[2]});
			}
			return c;
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	/** 手机通讯录：列出联系人，给未注册的王五发短信邀请。 */
	@Test
	public void phoneContactsAndSmsInvite()
	{
		App.account("13900040051", "通讯录甲");
		App.account("13900040052", "张三");
		// Registered under the contacts authority, this provider answers the app's contacts
		// queries.
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		RosterActivity_2_5 roster = (RosterActivity_2_5)Ui.tab(App.startAndLogin("13900040051"), 1);
		roster.findViewById(R.id.widget_title_right_generalBtn).performClick();
		FindFriendActivity find = Ui.follow(roster, FindFriendActivity.class);
		find.findViewById(R.id.rl_phone).performClick();
		MobileContactsActivity contacts = Ui.follow(find, MobileContactsActivity.class);
		Ui.waitUntil("the contacts", () -> Ui.texts(contacts).contains("王五"));
		List<String> t = Ui.texts(contacts);
		// In each row the number follows the name.
		assertEquals("13900040059", t.get(t.indexOf("王五") + 1));
		assertEquals("13900040052", t.get(t.indexOf("张三") + 1));

		View row = Ui.withText(contacts.getWindow().getDecorView(), "王五");
		// Climbs from the text view up to the child of the RecyclerView, the row that holds the
		// invite button.
		while(!(row.getParent() instanceof RecyclerView))
			row = (View)row.getParent();
		row.findViewById(R.id.tv_invite).performClick();
		Intent sms = Ui.nextStarted(contacts);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// 王五 has no account, so the invite goes by SMS to his number.
		assertEquals("smsto:13900040059", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").startsWith("我邀请您下载"));
	}
}
