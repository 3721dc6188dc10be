/*
 * Searches a friend's chat history under Robolectric, reached from the friend info page's history
 * button. An offline message three days old is placed in the Store before login, and the friend's
 * Peer sends text, a link, a file and an image after login. The test waits until both ends of that
 * set are stored, then checks the text, file, link, picture and date searches and their empty
 * states. A second friend with no messages covers the no-results cases. Child screens are built
 * through ChatScreen.screen, and the date picker's result is handed back by hand.
 */
package com.renvovan.rainbowchat.logic.chat_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.im.dto.MsgBody4Friend;
import com.renvovan.rainbowchat.logic.chat_friend.ChatScreen;
import com.renvovan.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.renvovan.rainbowchat.logic.launch.PortalActivity;
import com.renvovan.rainbowchat.logic.sns.FriendInfoActivity;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Peer;
import com.renvovan.rainbowchat.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubserver.Store;

/** 查找聊天记录：按文字、文件、链接、图片及视频、日期查找（好友资料页“查询聊天记录”）。 */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest
{
	@After
	public void stop()
	{
		App.stop();
	}

	/**
	 * Lets pending UI work run before reading every text in the result list.
	 */
	private static List<String> results(ChatHistoryActivity h)
	{
		Ui.settle(50);
		return Ui.texts(h.findViewById(R.id.recycleview));
	}

	@Test
	public void findsByTextFileLinkPictureAndDate() throws Exception
	{
		Store.User me = App.account("13900030041", "查记录我"), f = App.account("13900030042", "查记录友");
		App.server().store.makeFriends(me.uid, f.uid);
		App.server().store.makeFriends(me.uid, App.account("13900030043", "查记录友二").uid);
		// 三天前我不在线时好友发来的文字（登录后取回）
		long earlier = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L;
		Store.OfflineMsg old = new Store.OfflineMsg();
		old.toUid = me.uid;
		old.fromUid = f.uid;
		old.typeu = 3;
		old.dataContent = new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(f.uid, me.uid, "三天前的消息", 0));
		// The fingerprint is derived from the timestamp, so it is unique per run.
		old.fingerprint = "history-date-" + earlier;
		old.time = earlier;
		// The message is queued before login, so the app receives it when it logs in.
		App.server().store.addOffline(old);
		try(Peer pf = new Peer(f))
		{
			PortalActivity portal = App.startAndLogin("13900030041");
			// 好友发来的几条消息：文字、带链接的文字、文件、图片
			String[][] sent = {{"0", "今天吃什么"}, {"0", "看这个 www.example.com/menu"}, {"5", new Gson().toJson(new FileMeta("周报.pdf", "0123456789abcdef0123456789abcdef", 2048, null))}, {"1", "abc.jpg"}};
			for(String[] m : sent)
				pf.send(me.uid, 3, new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(f.uid, me.uid, m[1], Integer.parseInt(m[0]))));
			// Done when both the picture and the three-day-old message are in the provider's list,
			// each counted once.
			Ui.waitUntil("the messages stored", () -> MyApplication.getInstance(portal).getIMClientManager().getMessagesProvider()
					.getMessages(portal, f.uid).getDataList().stream().filter(e -> "abc.jpg".equals(e.getText()) || "三天前的消息".equals(e.getText())).count() == 2);

			FriendInfoActivity info = ChatScreen.openFriendInfo(portal, "查记录友");
			info.findViewById(R.id.sns_friend_info_findHistoryBtn).performClick();
			ActivityController<ChatHistoryActivity> history = ChatScreen.screen(info, ChatHistoryActivity.class);
			ChatHistoryActivity h = history.get();

			Ui.type(h, R.id.search, "吃什么");
			assertTrue(results(h).contains("今天吃什么"));
			// A text search does not return the link message.
			assertFalse(results(h).toString().contains("example"));

			// Clears the search before switching to the file category, so the file list starts
			// unfiltered.
			Ui.type(h, R.id.search, "");
			h.findViewById(R.id.file).performClick();
			assertTrue(results(h).toString(), results(h).toString().contains("周报.pdf"));
			Ui.type(h, R.id.search, "周报");
			assertTrue(results(h).toString().contains("周报.pdf"));
			Ui.type(h, R.id.search, "月报");
			// A term that matches no file shows no_results_found.
			assertTrue(h.findViewById(R.id.no_results_found).isShown());

			// back leaves the current category before the next one is chosen.
			h.findViewById(R.id.back).performClick();
			h.findViewById(R.id.link).performClick();
			assertTrue(results(h).toString().contains("www.example.com/menu"));
			// The link category excludes plain text.
			assertFalse(results(h).contains("今天吃什么"));

			h.findViewById(R.id.back).performClick();
			h.findViewById(R.id.image_and_video).performClick();
			ActivityController<ChatHistoryImage_VideoActivity> pics = ChatScreen.screen(h, ChatHistoryImage_VideoActivity.class);
			RecyclerView grid = pics.get().findViewById(R.id.recycleview);
			assertEquals(View.VISIBLE, grid.getVisibility());
			assertEquals(1, grid.getAdapter().getItemCount() - 2); // 下拉刷新头和加载更多尾之外只有那张图片

			pics.get().findViewById(R.id.back).performClick();
			ChatScreen.ended(pics);

			// 日期：列出有消息的日子（新的在前），点三天前那天，列出那天的消息，输入内容在其中查找
			h.findViewById(R.id.date).performClick();
			ActivityController<ChatHistoryDateActivity> dates = ChatScreen.screen(h, ChatHistoryDateActivity.class);
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
			View days = dates.get().findViewById(R.id.recyclerView);
			// Only days that have messages are listed, newest first: today, then three days ago.
			assertEquals(Arrays.asList(day.format(new Date()), day.format(new Date(earlier))), Ui.texts(days));
			Ui.withText(days, day.format(new Date(earlier))).performClick();
			// The date screen's result is passed back to the history screen by hand, with the code
			// and intent the date screen set.
			shadowOf(h).receiveResult(dates.getIntent(), shadowOf(dates.get()).getResultCode(), shadowOf(dates.get()).getResultIntent());
			ChatScreen.ended(dates);
			assertTrue(results(h).toString(), results(h).contains("三天前的消息"));
			assertFalse(results(h).contains("今天吃什么"));
			Ui.type(h, R.id.search, "吃什么");
			// After choosing a day, searches only look at that day's messages.
			assertTrue(h.findViewById(R.id.no_results_found).isShown());

			// 返回，离开查找记录
			h.findViewById(R.id.back).performClick();
			// cancel ends the history screen, as the ended check confirms.
			h.findViewById(R.id.cancel).performClick();
			ChatScreen.ended(history);

			// 与另一个好友没有文件：点“文件”显示无结果，再输入文字查找仍显示无结果
			FriendInfoActivity info2 = ChatScreen.openFriendInfo(portal, "查记录友二");
			info2.findViewById(R.id.sns_friend_info_findHistoryBtn).performClick();
			ChatHistoryActivity h2 = ChatScreen.screen(info2, ChatHistoryActivity.class).get();
			// The second friend has no files, so the file category is empty at once.
			h2.findViewById(R.id.file).performClick();
			assertTrue(h2.findViewById(R.id.no_results_found).isShown());
			Ui.type(h2, R.id.search, "a");
			assertTrue(h2.findViewById(R.id.no_results_found).isShown());
			// With no results, the results list is hidden as well.
			assertFalse(h2.findViewById(R.id.recycleview).isShown());
		}
	}
}
