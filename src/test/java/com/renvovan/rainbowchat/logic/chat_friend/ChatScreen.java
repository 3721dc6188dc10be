package com.renvovan.rainbowchat.logic.chat_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.launch.PortalActivity;
import com.renvovan.rainbowchat.logic.sns.FriendInfoActivity;
import com.renvovan.rainbowchat.testing.Ui;
import com.welrilix.baselib.BaseLibCache;
import com.welrilix.baselib.tools.DESEncryptUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The one-to-one chat screen as its user reaches and works it (for the chat job tests). */
public final class ChatScreen
{
	private ChatScreen()
	{
	}

	/** Contacts tab → the friend's row: the friend info screen. */
	public static FriendInfoActivity openFriendInfo(PortalActivity portal, String friendNickname)
	{
		// Tab 1 is the contacts tab. The roster fills in asynchronously, so the wait below must
		// pass before the friend's row can be looked up.
		Activity roster = Ui.tab(portal, 1);
		ListView list = roster.findViewById(R.id.chathelpers_roster_listView);
		Ui.waitUntil("the friend list shows " + friendNickname, () -> Ui.withText(list, friendNickname) != null);
		clickRow(list, Ui.withText(list, friendNickname));
		return Ui.follow(roster, FriendInfoActivity.class);
	}

	/**
	 * Follows the next screen from started (as Ui.follow) and keeps its controller, for a test
	 * that has the system end the screen after the user leaves it (see ended).
	 */
	public static <T extends Activity> ActivityController<T> screen(Activity from, Class<T> expected)
	{
		Intent i = Ui.nextStarted(from);
		assertEquals(expected.getName(), i.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(expected, i).setup();
		// Runs the work the new screen posted while starting, so callers get it settled.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/** The user has left the screen (it is finishing): the system ends it. */
	public static void ended(ActivityController<?> c)
	{
		assertTrue(c.get().isFinishing());
		// Runs the rest of the lifecycle the system would after finish. The assert first makes
		// sure the user really left the screen.
		c.pause().stop().destroy();
	}

	/** Taps the row of an AdapterView that holds view. */
	public static void clickRow(AdapterView<?> list, View inRow)
	{
		int pos = list.getPositionForView(inRow);
		// getChildAt takes an index among the rows laid out, not an adapter position. For example,
		// position 7 with first visible position 5 is child 2.
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text and taps "发送". */
	public static void send(ChatActivity_Recycleview chat, String text)
	{
		Ui.type(chat, R.id.chatting_list_view_msgEdit, text);
		// There is no idle after the click, so callers wait for the message themselves.
		chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();
	}

	/** The bubble (content view) of the message at index in the chat's list. */
	public static View bubble(ChatActivity_Recycleview chat, int index)
	{
		return row(chat, index).findViewById(R.id.tv_chatcontent_main_layout);
	}

	/** The row of the message at index in the chat's list. */
	public static View row(ChatActivity_Recycleview chat, int index)
	{
		RecyclerView rv = chat.findViewById(R.id.recycleview);
		// Message index i sits at adapter position i + 1, so message 0 is position 1. Scroll
		// first, because findViewHolderForAdapterPosition gives null for a position that is not
		// laid out.
		rv.scrollToPosition(index + 1);
		Ui.settle(50);
		RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(index + 1);
		assertNotNull("message row " + index + " is shown", h);
		return h.itemView;
	}

	/** A finger tap (down, up) on the row of the message at index, as the list's touch handling sees it. */
	public static void tapRow(ChatActivity_Recycleview chat, int index)
	{
		RecyclerView rv = chat.findViewById(R.id.recycleview);
		View row = row(chat, index);
		// getLeft and getTop are relative to the RecyclerView, so this centre is already in the
		// coordinates the list's dispatchTouchEvent expects.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		// The events go to the list, not the row, so touch listeners on the RecyclerView see the
		// gesture. The up comes 50 ms after the down, well under the long-press delay, so it
		// counts as a tap.
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the view showing text in the popup window shown last. */
	public static void popupClick(String text)
	{
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("a menu is shown", pw);
		View item = Ui.withText(pw.getContentView(), text);
		if(item == null)
			fail("the menu has no \"" + text + "\": " + Ui.texts(pw.getContentView()));
		// performClick returns false when the label view has no click listener. In that case the
		// clickable menu row is taken to be its parent.
		if(!item.performClick())
			((View)item.getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message text m of a friend message body as sent on the wire (DES with the login's key). */
	public static String plain(String m)
	{
		String d = DESEncryptUtil.decode(BaseLibCache.getEncryp(), m);
		// A null or empty decode means m did not decode with the login's key, so it is returned
		// unchanged.
		return d == null || d.isEmpty() ? m : d;
	}
}
