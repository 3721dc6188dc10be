/*
 * Tests the collection feature end to end: a friend's Peer sends a message, the user long-presses
 * it in chat to collect it, then opens it from "我的收藏" and deletes it. A second test fills the stub
 * store with 21 collections and swipes the RecyclerView to the end to check that paging loads the
 * last one. Store state is read under the store's lock because the stub server changes it from its
 * own thread.
 */
package com.renvovan.rainbowchat.logic.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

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
			// The JSON names the friend as f, me as t and carries the text as m, so the chat shows
			// exactly the text that is long-pressed below.
			peer.send(me.uid, 3, "{\"cy\":0,\"f\":\"" + friend.uid + "\",\"t\":\"" + me.uid + "\",\"m\":\"" + text + "\",\"ty\":0}");

			// 消息页签中点开好友的消息进入聊天，长按消息 → 收藏
			AlarmsActivity alarms = (AlarmsActivity)Ui.tab(portal, 0);
			// tapRow waits until the friend's row appears in the message list before clicking it.
			MoreJobs.tapRow((ListView)alarms.findViewById(R.id.main_alarms_list_listView), "好友甲");
			ChatActivity_Recycleview chat = Ui.follow(alarms, ChatActivity_Recycleview.class);
			Ui.waitUntil("the message in the chat", () -> Ui.withText(chat.getWindow().getDecorView(), text) != null);
			// The long-press climbs from the text view to its nearest long-clickable parent, which
			// is the part that opens the popup.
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
		// The stub server changes collections on its own thread, so the list is read under the
		// store's lock.
		synchronized(App.server().store)
		{
			assertTrue(me.collections.isEmpty());
		}
	}

	@Test
	public void swipeToTheEndLoadsCollectionsBeyondTheFirstPage()
	{
		Store.User me = App.account("13900050013", "收藏多");
		synchronized(App.server().store)
		{
			// Collections 1 to 21 get addTime 1 to 21, so the newest-first order is 21, 20, … 1,
			// and one page of 20 ends at 2.
			for(int i = 1; i <= 21; i++)
			{
				Store.Collected c = new Store.Collected();
				c.fingerprint = "collected-" + i;
				c.msgContent = "第" + i + "条收藏";
				c.addTime = i;
				me.collections.add(c);
			}
		}
		CollectionActivity collection = MoreJobs.open(MoreJobs.startAtMore("13900050013"), "我的收藏", CollectionActivity.class);
		RecyclerView rv = collection.findViewById(R.id.recycleview);
		// 服务端每页20条（新的在前）：先列出第21到第2条
		Ui.waitUntil("the first page", () -> Ui.withText(rv, "第21条收藏") != null);
		// 向上滑到列表底部：加载下一页，最早收藏的第1条接在后面（下拉刷新头和加载更多尾之外共21行）
		for(int i = 0; i < 30 && rv.canScrollVertically(1); i++)
			swipeUp(rv);
		// With a header and a footer row, a count of 23 means 21 data rows, so the second page has
		// been appended.
		Ui.waitUntil("the second page (21 rows)", () -> rv.getAdapter().getItemCount() - 2 == 21);
		// One more swipe brings the newly appended last row into view.
		swipeUp(rv);
		Ui.waitUntil("the first collection at the end", () -> Ui.withText(rv, "第1条收藏") != null);
	}

	/** A finger drags the list up by half its height and rests before lifting (no fling). */
	private static void swipeUp(RecyclerView rv)
	{
		// The drag runs from 75% to 25% of the height, i.e. half the list.
		float x = rv.getWidth() / 2f, from = rv.getHeight() * 0.75f, to = rv.getHeight() * 0.25f;
		long t = SystemClock.uptimeMillis();
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, (from + to) / 2, 0));
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x, to, 0));
		// The finger rests 800 ms after the last move before lifting, so the velocity is near zero
		// and no fling follows.
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, to, 0));
		Ui.settle(50);
	}
}
