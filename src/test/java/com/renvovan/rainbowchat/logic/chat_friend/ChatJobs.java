package com.renvovan.rainbowchat.logic.chat_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Friend;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.launch.PortalActivity;
import com.renvovan.rainbowchat.logic.sns.FriendInfoActivity;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Peer;
import com.renvovan.rainbowchat.testing.Ui;
import com.selsatec.android.widget.SimpleGridView;
import com.welrilix.baselib.tools.DESEncryptUtil;
import com.welrilix.baselib.tools.StringToAscii;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.Store;

/** What the one-to-one chat jobs share: a friend on the other side, the way into the chat, the wire. */
public final class ChatJobs
{
	/**
	 * Static helpers only; never instantiated.
	 */
	private ChatJobs()
	{
	}

	/** A friend of me, logged in to the IM server as a second client. */
	public static Peer friend(Store.User me, String phone, String nickname) throws Exception
	{
		// The account and the friendship exist on the server before the peer logs in.
		Store.User f = App.account(phone, nickname);
		App.server().store.makeFriends(me.uid, f.uid);
		return new Peer(f);
	}

	/** 通讯录 → the friend's row → friend info → "进入聊天界面": the chat screen. */
	public static ChatActivity_Recycleview openChat(PortalActivity portal, String nickname)
	{
		Activity roster = Ui.tab(portal, 1);
		ListView lv = roster.findViewById(R.id.chathelpers_roster_listView);
		// A one-element array so the lambda can record the index. The assignment inside the loop
		// then yields true, since i >= 0.
		int[] at = {-1};
		Ui.waitUntil(nickname + " in the friend list", () -> {
			for(int i = 0; i < lv.getAdapter().getCount(); i++)
				if(nickname.equals(((UserElementEntity)lv.getAdapter().getItem(i)).getNickname()))
					return (at[0] = i) >= 0;
			return false;
		});
		// The position is also passed as the item id.
		lv.performItemClick(lv.getAdapter().getView(at[0], null, lv), at[0], at[0]);
		FriendInfoActivity info = Ui.follow(roster, FriendInfoActivity.class);
		Ui.clickText(info, "进入聊天界面");
		ChatActivity_Recycleview chat = Ui.follow(info, ChatActivity_Recycleview.class);
		// Lets the chat load its history before the caller reads it.
		Ui.settle(200);
		return chat;
	}

	/** The index of the row of a list that shows text, -1 when none does. */
	public static int row(ListView lv, String text)
	{
		// Each row is built afresh with getView, so the match is against what the adapter draws
		// now, including rows scrolled off screen.
		for(int i = 0; i < lv.getAdapter().getCount(); i++)
			if(Ui.texts(rowView(lv, i)).contains(text))
				return i;
		return -1;
	}

	/** Row i of a list as its adapter draws it now. */
	public static View rowView(ListView lv, int i)
	{
		// A null convertView gives a new view that is not attached to the list.
		return lv.getAdapter().getView(i, null, lv);
	}

	public static void click(ListView lv, int i)
	{
		lv.performItemClick(rowView(lv, i), i, lv.getAdapter().getItemId(i));
		Ui.settle(50);
	}

	public static void longPress(ListView lv, int i)
	{
		// Calls the listener directly, so the list must have a long-click listener set.
		lv.getOnItemLongClickListener().onItemLongClick(lv, rowView(lv, i), i, lv.getAdapter().getItemId(i));
		Ui.settle(50);
	}

	/** Taps the item showing text in the popup menu on top (FloatMenu). */
	public static void menu(String text)
	{
		// The latest popup app-wide; the assert checks it is still showing.
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("a popup menu is showing", pw != null && pw.isShowing());
		View v = Ui.withText(pw.getContentView(), text);
		assertNotNull("the menu offers " + text + ": " + Ui.texts(pw.getContentView()), v);
		((View)v.getParent()).performClick();
		Ui.settle(50);
	}

	/** "+" → the item named name in the "more" panel (swiping through its pages). */
	public static void more(ChatActivity_Recycleview chat, String name)
	{
		chat.findViewById(R.id.chatting_list_view_plusBtn).performClick();
		Ui.settle(50);
		// The first ViewPager under the bottom panel, which the "+" tap has just shown.
		ViewPager pager = (ViewPager)find(chat.findViewById(R.id.chatting_list_view_bottomContentFL), ViewPager.class, v -> true);
		for(int page = 0; page < pager.getAdapter().getCount(); page++)
		{
			// Switching without animation, so the page's grid exists before it is searched.
			pager.setCurrentItem(page, false);
			Ui.settle(20);
			// Only the grid that holds the name matches, not merely the first grid on the page.
			GridView grid = (GridView)find(pager, GridView.class, g -> item((GridView)g, name) >= 0);
			if(grid != null)
			{
				int i = item(grid, name);
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
				Ui.settle(50);
				return;
			}
		}
		throw new AssertionError("no \"" + name + "\" in the more panel");
	}

	private static int item(GridView grid, String name)
	{
		for(int i = 0; i < grid.getAdapter().getCount(); i++)
			if(name.equals(((SimpleGridView.DefaultElementDTO)grid.getAdapter().getItem(i)).getName()))
				return i;
		return -1;
	}

	/** The first view of type under v. */
	public static View first(View v, Class<?> type)
	{
		return find(v, type, x -> true);
	}

	private static View find(View v, Class<?> type, java.util.function.Predicate<View> ok)
	{
		// Depth-first and pre-order: v itself is tested before its children, and the first hit
		// wins.
		if(type.isInstance(v) && ok.test(v))
			return v;
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
			{
				View hit = find(((ViewGroup)v).getChildAt(i), type, ok);
				if(hit != null)
					return hit;
			}
		return null;
	}

	/** Taps the bubble of a message in the chat list. */
	public static void tap(ChatActivity_Recycleview chat, ChatMsgEntity e)
	{
		RecyclerView rv = chat.findViewById(R.id.recycleview);
		// e must be in shown(chat). indexOf gives -1 otherwise, and the sum then points at the
		// header.
		int pos = shown(chat).indexOf(e) + 1; // the list's refresh header is position 0
		// Scrolled first, because findViewHolderForAdapterPosition returns null for a position not
		// laid out.
		rv.scrollToPosition(pos);
		Ui.settle(50);
		RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
		assertNotNull("the message is on screen", h);
		h.itemView.findViewById(R.id.tv_chatcontent_main_layout).performClick();
		Ui.settle(50);
	}

	/**
	 * The peer's client puts data on the server's file controller at url as name (multipart, the
	 * form fields given as name/value pairs).
	 */
	public static void upload(String url, String name, byte[] data, String... fields) throws java.io.IOException
	{
		// The temp file ends with name, so it keeps the name's extension.
		java.io.File f = java.io.File.createTempFile("upload", name);
		java.nio.file.Files.write(f.toPath(), data);
		java.util.HashMap<String, String> form = new java.util.HashMap<>();
		// Fields come in name/value pairs; an odd count throws on the last name.
		for(int i = 0; i < fields.length; i += 2)
			form.put(fields[i], fields[i + 1]);
		// Always set last, so it replaces a "file_name" given in fields.
		form.put("file_name", name);
		assertTrue("upload of " + name, com.renvovan.rainbowchat.network.http.HttpFileUploadHelper.uploadFile(f.getPath(), name, url, form));
	}

	/** What the server's file controller hands out at url (as the peer's client downloads it). */
	public static byte[] download(String url) throws java.io.IOException
	{
		java.net.HttpURLConnection c = (java.net.HttpURLConnection)new java.net.URL(url).openConnection();
		// Any status other than 200 fails before the body is read.
		assertEquals("GET " + url, 200, c.getResponseCode());
		try(java.io.InputStream in = c.getInputStream())
		{
			return in.readAllBytes();
		}
	}

	/** A real small JPEG file (a photo as the album or the camera holds it). */
	public static java.io.File jpeg(int w, int h) throws java.io.IOException
	{
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for(int x = 0; x < w; x++)
			for(int y = 0; y < h; y++)
				img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 0x80);
		java.io.File f = java.io.File.createTempFile("photo", ".jpg");
		javax.imageio.ImageIO.write(img, "jpg", f);
		return f;
	}

	/**
	 * Lets the app's FileProvider find this test's external storage before it names a file there:
	 * Robolectric gives each test a new one, while androidx's FileProvider keeps, JVM-wide, the roots
	 * it resolved first (on a phone the storage stays put).
	 */
	public static void freshFileProviderRoots() throws ReflectiveOperationException
	{
		// Reflects on FileProvider's private static cache. Clearing it makes the next lookup
		// resolve roots against this test's storage. It must run before the app asks for a URI.
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>)cache.get(null)).clear();
	}

	/**
	 * What a camera app does with the address it is given to write its photo: the app's FileProvider
	 * (FileUris) names a file under its "selsatec_external" root, the external storage.
	 */
	public static void takePhoto(Activity from, android.net.Uri output, int w, int h) throws java.io.IOException
	{
		// The address must come from the app's own authority, as FileUris gives it.
		assertEquals(com.selsatec.android.FileUris.getAuthority(from), output.getAuthority());
		String path = output.getPath();
		assertTrue(path, path.startsWith("/selsatec_external/"));
		// "/selsatec_external/x" becomes x under the external storage directory. Files.copy fails
		// if that file already exists.
		java.nio.file.Files.copy(jpeg(w, h).toPath(), new java.io.File(android.os.Environment.getExternalStorageDirectory()
				, path.substring("/selsatec_external/".length())).toPath());
	}

	/** seconds of AAC (ADTS, mono 44.1 kHz) silence: what a microphone gives in a quiet room */
	public static byte[] aac(double seconds)
	{
		byte[] payload = {0x01, 0x40, 0x20, 0x07};
		// Each frame is the 7-byte header plus the 4-byte payload, so len is 11. The header
		// carries len split across three of its bytes.
		int len = 7 + payload.length;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// Frame count: 1.0 second gives 44 frames, since i runs while below 44100 / 1024 ≈ 43.07.
		for(int i = 0; i < seconds * 44100 / 1024; i++)
		{
			out.write(new byte[]{(byte)0xFF, (byte)0xF1, 0x50, (byte)(0x40 | len >> 11), (byte)(len >> 3), (byte)((len & 7) << 5 | 0x1F), (byte)0xFC}, 0, 7);
			out.write(payload, 0, payload.length);
		}
		return out.toByteArray();
	}

	/** The messages of the open chat (what its list shows). */
	public static List<ChatMsgEntity> shown(ChatActivity_Recycleview chat)
	{
		// The adapter's own list, not a copy: changes show up in it.
		return adapter(chat).mData;
	}

	/** The chat list's adapter (the screen's own field: its class is private to the screen). */
	public static ChatRecyclerViewAdapter adapter(ChatActivity_Recycleview chat)
	{
		return (ChatRecyclerViewAdapter)field(chat, "mAdapter");
	}

	/** A field that a screen keeps to itself (for what the host device would show the test). */
	public static Object field(Object o, String name)
	{
		// Walks up the superclasses so inherited private fields are found. The most-derived
		// class's field wins on a name clash.
		for(Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for(java.lang.reflect.Field f : c.getDeclaredFields())
				if(f.getName().equals(name))
					try
					{
						f.setAccessible(true);
						return f.get(o);
					}
					catch(IllegalAccessException e)
					{
						throw new IllegalStateException(e);
					}
		throw new IllegalArgumentException("no field " + name + " in " + o.getClass());
	}

	/** Waits until the chat shows a message of type msgType; returns the last such one. */
	public static ChatMsgEntity awaitShown(ChatActivity_Recycleview chat, int msgType)
	{
		ChatMsgEntity[] hit = new ChatMsgEntity[1];
		// Scans the whole list on each try, so the last message of that type is the one returned.
		Ui.waitUntil("a message of type " + msgType + " in the chat", () -> {
			for(ChatMsgEntity e : shown(chat))
				if(e.getMsgType() == msgType)
					hit[0] = e;
			return hit[0] != null;
		});
		return hit[0];
	}

	/** The message key every client derives from the one the server hands out at login. */
	public static String key()
	{
		// Derived from the store's msgKey, the same way the clients derive it.
		return StringToAscii.string2ASCII(App.server().store.msgKey);
	}

	/** The peer sends a friend chat message (typeu 3) of body type ty, encrypted as the app does. */
	public static String peerSends(Peer peer, String toUid, int ty, String m)
	{
		String enc = DESEncryptUtil.encode(key(), m);
		return peer.send(toUid, 3, new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(peer.uid, toUid, enc, ty)));
	}

	/** The body of a friend chat message the peer got, its text decrypted. */
	public static MsgBodyRoot body(Protocal p)
	{
		MsgBodyRoot b = MsgBodyRoot.parseFromSender(p.getDataContent());
		String plain = DESEncryptUtil.decode(key(), b.getM());
		// If decryption gives null or empty text, m keeps its encrypted value.
		if(plain != null && !plain.isEmpty())
			b.setM(plain);
		return b;
	}
}
