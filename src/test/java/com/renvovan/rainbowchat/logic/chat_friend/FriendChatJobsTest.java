package com.renvovan.rainbowchat.logic.chat_friend;

import static com.renvovan.rainbowchat.logic.chat_friend.ChatJobs.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.logic.launch.PortalActivity;
import com.renvovan.rainbowchat.network.http.HttpFileUploadHelper;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Peer;
import com.renvovan.rainbowchat.testing.Ui;
import com.selsatec.android.ImageViewActivity;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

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

	@Test
	public void pictureFromTheAlbumIsUploadedShownAndOpenedFullSize() throws Exception
	{
		Store.User me = App.account("13900020031", "图片甲");
		try(Peer peer = friend(me, "13900020032", "图片乙"))
		{
			PortalActivity portal = App.startAndLogin("13900020031");
			ChatActivity_Recycleview chat = openChat(portal, "图片乙");

			// “相册”：系统的选图界面返回用户选中的照片
			more(chat, "相册");
			ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
			assertEquals("image/*", ((Intent)pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
			File photo = jpeg(320, 240);
			Uri picked = Uri.parse("content://media/external/images/media/7");
			shadowOf(chat.getContentResolver()).registerInputStreamSupplier(picked, () -> open(photo));
			shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

			// 上传后发出：好友收到图片消息，按文件名从服务端取到原图和缩略图
			ChatMsgEntity sent = awaitShown(chat, ChatMsgEntity.MsgType.toImage);
			MsgBodyRoot b = body(peer.awaitData(3));
			assertEquals(1, b.getTy());
			assertEquals(sent.getText(), b.getM());
			assertEquals(3, sent.getSendStatusSecondary());
			String dir = SendImageHelper.getSendPicSavedDirHasSlash(chat);
			assertArrayEquals(Files.readAllBytes(new File(dir + b.getM()).toPath()), download(SendImageHelper.getImageDownloadURL(chat, b.getM(), false)));
			assertArrayEquals(Files.readAllBytes(new File(dir + "th_" + b.getM()).toPath()), download(SendImageHelper.getImageDownloadURL(chat, "th_" + b.getM(), false)));

			// 好友发来一张图片：显示在聊天中，点开后下载并显示原图
			File back = jpeg(200, 300);
			HashMap<String, String> fields = new HashMap<>();
			fields.put("user_uid", peer.uid);
			fields.put("file_name", "back.jpg");
			assertTrue(HttpFileUploadHelper.uploadFile(back.getPath(), "back.jpg", MyApplication.MSG$IMG_UPLOAD_CONTROLLER_URL_ROOT, fields));
			peerSends(peer, me.uid, 1, "back.jpg");
			tap(chat, awaitShown(chat, ChatMsgEntity.MsgType.comeImage));
			ImageViewActivity viewer = Ui.follow(chat, ImageViewActivity.class);
			Ui.waitUntil("the picture shown full-size", () -> viewer.findViewById(R.id.selsatec_image_view_ac_imageView).getVisibility() == View.VISIBLE);
			assertArrayEquals(Files.readAllBytes(back.toPath()), Files.readAllBytes(new File(dir + "back.jpg").toPath()));
		}
	}

	private static java.io.InputStream open(File f)
	{
		try
		{
			return new java.io.FileInputStream(f);
		}
		catch(java.io.IOException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
