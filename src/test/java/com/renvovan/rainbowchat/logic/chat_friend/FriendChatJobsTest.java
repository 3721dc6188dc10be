/*
 * Drives the one-to-one chat screen end to end under Robolectric, with a second logged-in client
 * (Peer) acting as the friend who receives, replies and sends its own messages through the stub
 * server. Each test creates accounts, opens the chat from the contacts tab and then alternates
 * between tapping the real UI and asserting on the message bodies the friend receives. For each
 * outgoing kind, the uploaded files are downloaded back from the server and compared byte for
 * byte. Host-side hardware such as the camera, microphone, player and location is faked with
 * Robolectric shadows before the code under test touches it. The shared server state lives behind
 * App, and stop tears it down after every test.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import static com.renvovan.rainbowchat.logic.chat_friend.ChatJobs.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.LocationBean;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.renvovan.rainbowchat.logic.chat_friend.sendfile.BigFileViewerActivity;
import com.renvovan.rainbowchat.logic.chat_friend.sendfile.ReceivedFileHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendlocation.LocationActivity;
import com.renvovan.rainbowchat.logic.chat_friend.sendshortvideo.ReceivedShortVideoHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendvoice.SendVoiceHelper;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;
import com.renvovan.rainbowchat.logic.launch.PortalActivity;
import com.renvovan.rainbowchat.logic.sns.FriendInfoActivity;
import com.renvovan.rainbowchat.selectContacts.ContactsSelectActivity;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Peer;
import com.renvovan.rainbowchat.testing.Ui;
import com.selsatec.android.ImageViewActivity;
import com.selsatec.android.shortvideo.ShortVideoPlayerActivity;
import com.selsatec.android.shortvideo.ShortVideoRecordActivity;
import com.selsatec.epc.common.file.FileHelper;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Store;

/** 一对一聊天：从通讯录进入与好友的聊天界面，发出各类消息，对方（另一个登录的客户端）收到并回复。 */
@RunWith(RobolectricTestRunner.class)
public class FriendChatJobsTest
{
	@After
	public void stop()
	{
		// Runs after every test, including failed ones, so accounts, connections and server state
		// from one test do not leak into the next.
		App.stop();
	}

	@Test
	public void textEmojiAndStickerBothWaysWithReadReceiptsAndOfflineMessages() throws Exception
	{
		// The account is created on the server before the app is started, so login at the next
		// step can succeed.
		Store.User me = App.account("13900020021", "文字甲");
		try(Peer peer = friend(me, "13900020022", "文字乙"))
		{
			// 我离线时好友发来的消息：登录后取回
			String offline = peerSends(peer, me.uid, 0, "你不在的时候我来过");
			PortalActivity portal = App.startAndLogin("13900020021");
			ChatActivity_Recycleview chat = openChat(portal, "文字乙");
			// The offline message must appear as an incoming text once the chat opens after login.
			assertEquals("你不在的时候我来过", awaitShown(chat, ChatMsgEntity.MsgType.comeText).getText());
			// 打开聊天即已读：好友收到已读回执
			assertTrue(peer.awaitData(60).getDataContent().contains(offline));

			// 文字加emoji
			Ui.type(chat, R.id.chatting_list_view_msgEdit, "你好");
			((EditText)chat.findViewById(R.id.chatting_list_view_msgEdit)).setSelection(2);
			// This button opens the emoticon picker instead of sending.
			chat.findViewById(R.id.chatting_list_view_sendImgBtn).performClick();
			// The picker's first child is the grid of cells; the same grid object is reused after
			// the category switch below, and getAdapter() is called again each time so it picks up
			// the grid's current adapter.
			GridView cells = (GridView)((ViewGroup)chat.findViewById(R.id.emoticon_picker_view)).getChildAt(0);
			// A fresh cell view is built for position 0 and clicked directly, which relies on each
			// cell carrying its own click listener rather than on the grid's item click.
			cells.getAdapter().getView(0, null, cells).performClick();
			chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();
			// Waits for the text message to reach the friend and keeps the packet, because its
			// fingerprint is needed for the read receipt later.
			Protocal text = peer.awaitData(3);
			MsgBodyRoot b = body(text);
			// Type 0 is a text body; the emoji travels as its bracketed name inside the text.
			assertEquals(0, b.getTy());
			assertEquals("你好[微笑]", b.getM());

			// 贴图
			Ui.clickText(chat, "basic");
			// In the "basic" sticker category a single tap sends at once, with no press of the
			// send button.
			cells.getAdapter().getView(0, null, cells).performClick();
			b = body(peer.awaitData(3));
			// Type 11 is a sticker body, which names the sticker's gif file.
			assertEquals(11, b.getTy());
			assertTrue(b.getM(), b.getM().contains("basic_01.gif"));

			// 好友读了我的文字（还没读贴图）：文字显示为已读，贴图不是
			peer.send(me.uid, 60, "[\"" + text.getFp() + "\"]");
			ChatMsgEntity mine = awaitShown(chat, ChatMsgEntity.MsgType.toText);
			// Status 4 is the read mark, and it is set asynchronously when the receipt arrives, so
			// the test polls for it.
			Ui.waitUntil("my text marked read", () -> mine.getSendStatus() == 4);
			// The sticker's fingerprint was not in the receipt, so its status must stay off 4.
			assertNotEquals(4, awaitShown(chat, ChatMsgEntity.MsgType.toExpression).getSendStatus());

			// 好友回复文字和贴图
			peerSends(peer, me.uid, 0, "收到[点赞]");
			// An incoming sticker body is JSON with the type, file name and category.
			peerSends(peer, me.uid, 11, "{\"type\":\"expression\",\"name\":\"fruit_02.gif\",\"category\":\"fruit\"}");
			// Incoming messages arrive on another thread, so the list is polled until the reply
			// shows.
			Ui.waitUntil("the reply", () -> shown(chat).stream().anyMatch(e -> "收到[点赞]".equals(e.getText())));
			assertTrue(awaitShown(chat, ChatMsgEntity.MsgType.comeExpression).getText().contains("fruit_02.gif"));

			// 读过的消息不再送来：退出登录时服务端不为我留离线消息，再登录后聊天里仍只有一条
			Activity more = Ui.tab(portal, 3);
			// Logging out from the "more" tab asks for confirmation; the positive button on the
			// next line confirms it.
			more.findViewById(R.id.screens_more_logoutBtn).performClick();
			((MaterialDialog)ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
			LoginActivity login = Ui.follow(more, LoginActivity.class);
			// The IM logout is asynchronous, so the test waits for the server-side user to be
			// marked offline before inspecting the store.
			Ui.waitUntil("the IM logout", () -> !me.online);
			// The offline list is scanned while holding the store's monitor, so the scan does not
			// interleave with server code that synchronizes on the same object.
			synchronized(App.server().store)
			{
				// Every message to me was already read, so none may be waiting for me on the
				// server.
				assertTrue(App.server().store.offline.stream().noneMatch(m -> m.toUid.equals(me.uid)));
			}
			App.submitLogin(login, "13900020021", App.PSW);
			ChatActivity_Recycleview again = openChat(Ui.follow(login, PortalActivity.class), "文字乙");
			peerSends(peer, me.uid, 0, "又来了");
			Ui.waitUntil("the new message", () -> shown(again).stream().anyMatch(e -> "又来了".equals(e.getText())));
			// After logging in again, the earlier reply must appear exactly once; a count of 2
			// would mean it was delivered a second time.
			assertEquals(1, shown(again).stream().filter(e -> "收到[点赞]".equals(e.getText())).count());
		}
	}

	@Test
	public void pictureFromTheAlbumAndTheCameraUploadedShownAndOpenedFullSize() throws Exception
	{
		Store.User me = App.account("13900020031", "图片甲");
		try(Peer peer = friend(me, "13900020032", "图片乙"))
		{
			PortalActivity portal = App.startAndLogin("13900020031");
			ChatActivity_Recycleview chat = openChat(portal, "图片乙");

			// “相册”：系统的选图界面返回用户选中的照片
			more(chat, "相册");
			// The album is opened through an intent for a result whose EXTRA_INTENT carries the
			// real image request.
			ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
			assertEquals("image/*", ((Intent)pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
			File photo = jpeg(320, 240);
			Uri picked = Uri.parse("content://media/external/images/media/7");
			// The content resolver is made to serve the temporary JPEG for the picked content URI,
			// so the app reads real image bytes.
			shadowOf(chat.getContentResolver()).registerInputStreamSupplier(picked, () -> open(photo));
			// Delivers the album's answer to the chat as the system would, with the picked URI as
			// data.
			shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

			// 上传后发出：好友收到图片消息，按文件名从服务端取到原图和缩略图
			ChatMsgEntity sent = awaitShown(chat, ChatMsgEntity.MsgType.toImage);
			MsgBodyRoot b = body(peer.awaitData(3));
			assertEquals(1, b.getTy());
			assertEquals(sent.getText(), b.getM());
			// Secondary status 3 is what the sent image must show once its upload has finished.
			assertEquals(3, sent.getSendStatusSecondary());
			String dir = SendImageHelper.getSendPicSavedDirHasSlash(chat);
			// The original saved locally under the body's file name must equal what the server
			// returns for that name.
			assertArrayEquals(Files.readAllBytes(new File(dir + b.getM()).toPath()), download(SendImageHelper.getImageDownloadURL(chat, b.getM(), false)));
			// The thumbnail is stored under the same name with the "th_" prefix, locally and on
			// the server.
			assertArrayEquals(Files.readAllBytes(new File(dir + "th_" + b.getM()).toPath()), download(SendImageHelper.getImageDownloadURL(chat, "th_" + b.getM(), false)));

			// “拍照”：相机应用把照片写进给它的地址（程序的FileProvider给出的content地址）
			freshFileProviderRoots();
			more(chat, "拍照");
			ShadowActivity.IntentForResult shot = shadowOf(chat).getNextStartedActivityForResult();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
			// A camera app writes the photo to the EXTRA_OUTPUT URI it was given, so here a
			// 640x480 JPEG is written there, and the result below carries no data.
			takePhoto(chat, shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 640, 480);
			shadowOf(chat).receiveResult(shot.intent, Activity.RESULT_OK, null);
			b = body(peer.awaitData(3));
			assertEquals(1, b.getTy());
			// Both the album picture and the camera picture must now be shown as sent images.
			assertEquals(2, shown(chat).stream().filter(e -> e.getMsgType() == ChatMsgEntity.MsgType.toImage).count());

			// 好友发来一张图片：显示在聊天中，点开后下载并显示原图
			byte[] back = Files.readAllBytes(jpeg(200, 300).toPath());
			upload(MyApplication.MSG$IMG_UPLOAD_CONTROLLER_URL_ROOT, "back.jpg", back, "user_uid", peer.uid);
			peerSends(peer, me.uid, 1, "back.jpg");
			tap(chat, awaitShown(chat, ChatMsgEntity.MsgType.comeImage));
			ImageViewActivity viewer = Ui.follow(chat, ImageViewActivity.class);
			Ui.waitUntil("the picture shown full-size", () -> viewer.findViewById(R.id.selsatec_image_view_ac_imageView).getVisibility() == View.VISIBLE);
			// The full-size viewer saves the downloaded original into the same directory that sent
			// pictures use.
			assertArrayEquals(back, Files.readAllBytes(new File(dir + "back.jpg").toPath()));
		}
	}

	@Test
	public void voiceMessageRecordedUploadedAndPlayed() throws Exception
	{
		Store.User me = App.account("13900020041", "语音甲");
		try(Peer peer = friend(me, "13900020042", "语音乙"))
		{
			PortalActivity portal = App.startAndLogin("13900020041");
			ChatActivity_Recycleview chat = openChat(portal, "语音乙");

			// 按“语音”开始录音，说1.5秒后点发送
			chat.findViewById(R.id.chatting_list_view_voiceRecordBtn).performClick();
			Dialog recording = ShadowDialog.getLatestDialog();
			// A one-element array lets the lambda below store the recorder, because a lambda can
			// only capture effectively final locals.
			MediaRecorder[] mic = new MediaRecorder[1];
			// recorder() is null until the dialog has created its recorder, so the wait polls
			// until one exists and reports the recording state.
			Ui.waitUntil("the recorder running", () -> (mic[0] = recorder(recording)) != null
					&& shadowOf(mic[0]).getState() == ShadowMediaRecorder.STATE_RECORDING);
			assertEquals(View.VISIBLE, recording.findViewById(R.id.chatting_list_view_record_frame_llRecording).getVisibility());
			// Advancing the main looper by 1.5 s lets the dialog measure a recording long enough
			// for a duration of at least 1 in the file name checked below.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			// Robolectric的MediaRecorder不写文件：由测试把麦克风录下的AAC写进录音器的输出文件
			byte[] voice = aac(1.5);
			// The audio is written before the send tap, because sending reads the output file for
			// the upload.
			Files.write(new File(shadowOf(mic[0]).getOutputPath()).toPath(), voice);
			recording.findViewById(R.id.chatting_list_view_record_frame_llSend).performClick();

			// 上传后发出：文件名带时长，好友按文件名取到录音
			ChatMsgEntity sent = awaitShown(chat, ChatMsgEntity.MsgType.toVoice);
			MsgBodyRoot b = body(peer.awaitData(3));
			assertEquals(2, b.getTy());
			assertEquals(sent.getText(), b.getM());
			// The duration is read back from the uploaded file name alone.
			assertTrue(b.getM(), SendVoiceHelper.getDurationFromVoiceFileName(b.getM()) >= 1);
			assertArrayEquals(voice, download(SendVoiceHelper.getVoiceDownloadURL(chat, b.getM(), false)));

			// 好友发来的语音：点一下先下载再播放
			byte[] reply = aac(2);
			upload(MyApplication.VOICE$MSG_UPLOAD_CONTROLLER_URL_ROOT, "2000_reply.aac", reply, "user_uid", peer.uid);
			peerSends(peer, me.uid, 2, "2000_reply.aac");
			File got = new File(SendVoiceHelper.getSendVoiceSavedDirHasSlash(chat) + "2000_reply.aac");
			// 扬声器是宿主的：Robolectric的MediaPlayer按登记的时长“播放”这个文件
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(got.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
			List<MediaPlayer> players = new ArrayList<>();
			// Every MediaPlayer created from now on is collected, so the wait below can see one of
			// them playing.
			ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
			tap(chat, awaitShown(chat, ChatMsgEntity.MsgType.comeVoice));
			Ui.waitUntil("the voice downloaded and playing", () -> players.stream().anyMatch(MediaPlayer::isPlaying));
			assertArrayEquals(reply, Files.readAllBytes(got.toPath()));
		}
	}

	@Test
	public void fileChosenUploadedThenDownloadedResumablyAndOpened() throws Exception
	{
		Store.User me = App.account("13900020051", "文件甲");
		try(Peer peer = friend(me, "13900020052", "文件乙"))
		{
			PortalActivity portal = App.startAndLogin("13900020051");
			ChatActivity_Recycleview chat = openChat(portal, "文件乙");

			// 手机里的一个文件（3块），在“发送文件”的选择界面中选中它
			byte[] doc = bytes(1200 * 1024, 1);
			File dir = new File(ReceivedFileHelper.getReceivedFileSavedDir());
			dir.mkdirs();
			// The file is placed in the received-file directory, where the picker's list is
			// expected to show it.
			Files.write(new File(dir, "report.pdf").toPath(), doc);
			more(chat, "发送文件");
			ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
			// The picker is started from the captured intent, so its real list can be tapped.
			LFilePickerActivity picker = Ui.open(pick.intent);
			ListView files = (ListView)first(picker.getWindow().getDecorView(), ListView.class);
			click(files, row(files, "report.pdf"));
			// The picker's own result code and intent are forwarded to the chat, as the system
			// would do.
			shadowOf(chat).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

			// 分块上传后发出：好友取到整个文件，也能从断开处续传
			MsgBodyRoot b = body(peer.awaitData(3));
			assertEquals(5, b.getTy());
			FileMeta meta = FileMeta.fromJSON(b.getM());
			assertEquals("report.pdf", meta.getFileName());
			assertEquals(doc.length, meta.getFileLength());
			assertEquals(3, awaitShown(chat, ChatMsgEntity.MsgType.toFile).getSendStatusSecondary());
			assertArrayEquals(doc, download(bigFile(meta.getFileMd5(), 0)));
			// With skip_length 700000, the server must return only the tail, 1,228,800 − 700,000 =
			// 528,800 bytes.
			assertArrayEquals(Arrays.copyOfRange(doc, 700000, doc.length), download(bigFile(meta.getFileMd5(), 700000)));

			// 好友发来一个文件；之前在手机上已下载了一半
			byte[] notes = bytes(300 * 1024, 2);
			// The MD5 keys both the server upload and the FileMeta the friend sends.
			String md5 = FileHelper.getFileMD5(notes);
			// A single-chunk upload: chunk 1 of 1 carries the whole 300 KiB.
			upload(MyApplication.BIG_FILE_UPLOADER_CONTROLLER_URL_ROOT, "notes.txt", notes, "file_md5", md5, "chunk", "1", "chunks", "1");
			peerSends(peer, me.uid, 5, new Gson().toJson(new FileMeta("notes.txt", md5, notes.length, null)));
			File local = new File(dir, "notes.txt");
			// A partial local copy of 102,400 of 307,200 bytes is what makes the viewer show
			// "100KB/300KB" and resume from that offset.
			Files.write(local.toPath(), Arrays.copyOf(notes, 100 * 1024));

			// 点开文件消息：显示已下载的部分，点“下载文件”从断点续传，完成后“打开文件”交给手机上的查看程序
			tap(chat, awaitShown(chat, ChatMsgEntity.MsgType.comeFile));
			BigFileViewerActivity viewer = Ui.follow(chat, BigFileViewerActivity.class);
			// The texts are listed in the failure message so a mismatch shows what the viewer
			// actually displayed.
			assertTrue(Ui.texts(viewer).toString(), Ui.texts(viewer).containsAll(Arrays.asList("notes.txt", "100KB/300KB", "下载文件")));
			Ui.clickText(viewer, "下载文件");
			Ui.waitUntil("the download complete", () -> Ui.texts(viewer).contains("打开文件"));
			assertArrayEquals(notes, Files.readAllBytes(local.toPath()));
			ComponentName fileViewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
			// A stand-alone activity is registered with an ACTION_VIEW filter for any data type,
			// so opening the file resolves to it.
			shadowOf(viewer.getPackageManager()).addActivityIfNotPresent(fileViewer);
			IntentFilter any = new IntentFilter(Intent.ACTION_VIEW);
			any.addCategory(Intent.CATEGORY_DEFAULT);
			any.addDataType("*/*");
			shadowOf(viewer.getPackageManager()).addIntentFilterForActivity(fileViewer, any);
			Ui.clickText(viewer, "打开文件");
			// started skips the other intents the viewer may have launched.
			Intent open = started(viewer, Intent.ACTION_VIEW);
			assertTrue(String.valueOf(open.getData()), open.getData().getPath().endsWith("notes.txt"));
		}
	}

	@Test
	public void shortVideoRecordedUploadedWithItsThumbnailAndPlayed() throws Exception
	{
		Store.User me = App.account("13900020061", "视频甲");
		try(Peer peer = friend(me, "13900020062", "视频乙"))
		{
			PortalActivity portal = App.startAndLogin("13900020061");
			ChatActivity_Recycleview chat = openChat(portal, "视频乙");

			// “短视频”：录制界面（相机是宿主的：一个后置摄像头、480P配置，预览画面由测试让它出现）
			Camera.CameraInfo back = new Camera.CameraInfo();
			back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
			// Camera 0 is registered as a back camera, so the recorder finds one to open.
			ShadowCamera.addCameraInfo(0, back);
			// A 480P profile of 640x480 for camera 0, which the recorder can look up.
			ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
					ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_480P, 2, 2, 2500000, 30, 640, 480, 3, 96000, 44100, 1));
			more(chat, "短视频");
			ShadowActivity.IntentForResult rec = shadowOf(chat).getNextStartedActivityForResult();
			ShortVideoRecordActivity recorder = Ui.open(rec.intent);
			SurfaceView preview = recorder.findViewById(R.id.common_short_video_record_ac_record_surfaceView);
			// The fake surface never reports creation on its own, so each registered callback is
			// called by hand to let the preview start.
			for(SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
				cb.surfaceCreated(preview.getHolder());

			// 录两秒后停止（Robolectric的MediaRecorder不写文件：由测试写入相机录下的视频）
			View control = recorder.findViewById(R.id.common_short_video_record_ac_record_control);
			// The first tap starts recording; the second tap below stops it and sets the screen's
			// result.
			control.performClick();
			Ui.settle(2000);
			// Idling the main looper for another second runs the recorder's timed work before the
			// stop.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			byte[] video = mp4(200 * 1024);
			// The private mediaRecorder field is read by reflection to find where the video has to
			// be written.
			Files.write(new File(shadowOf((MediaRecorder)field(recorder, "mediaRecorder")).getOutputPath()).toPath(), video);
			control.performClick();
			Intent recorded = shadowOf(recorder).getResultIntent();

			// 宿主的媒体框架给出视频的首帧；回到聊天确认发送
			String md5 = FileHelper.getFileMD5(video);
			// The expected name is built the app's way, from the duration extra in the result and
			// the video's MD5.
			String name = ReceivedShortVideoHelper.constructShortVideoFileName(recorded.getLongExtra("duration", 0), md5);
			// A frame at time 0 is registered for the path the video is saved at, so thumbnail
			// extraction gets a 480x640 bitmap.
			ShadowMediaMetadataRetriever.addFrame(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + name, 0,
					Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888));
			// Delivering the result brings up a confirmation dialog, and its positive button sends
			// the video.
			shadowOf(chat).receiveResult(rec.intent, shadowOf(recorder).getResultCode(), recorded);
			((MaterialDialog)ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

			// 视频和首帧预览图上传后发出：好友取到视频和预览图
			MsgBodyRoot b = body(peer.awaitData(3));
			// Type 6 is a short video; its body is FileMeta JSON.
			assertEquals(6, b.getTy());
			FileMeta meta = FileMeta.fromJSON(b.getM());
			assertEquals(name, meta.getFileName());
			assertEquals(md5, meta.getFileMd5());
			assertEquals(video.length, meta.getFileLength());
			assertArrayEquals(video, download(ReceivedShortVideoHelper.getShortVideoDownloadURL(chat, name, md5)));
			File thumb = new File(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(name));
			// The thumbnail is fetched by MD5 alone, with a null name.
			assertArrayEquals(Files.readAllBytes(thumb.toPath()), download(ReceivedShortVideoHelper.getShortVideoThumbDownloadURL(chat, null, md5)));

			// 好友发来的短视频：点开后下载并播放（解码是宿主的：Robolectric的MediaPlayer按登记的时长播放）
			byte[] clip = mp4(100 * 1024);
			String clipMd5 = FileHelper.getFileMD5(clip);
			String clipName = ReceivedShortVideoHelper.constructShortVideoFileName(3000, clipMd5);
			// As with the file test, the clip is uploaded as a single chunk keyed by its MD5.
			upload(MyApplication.SHORTVIDEO_UPLOADER_CONTROLLER_URL_ROOT, clipName, clip, "file_md5", clipMd5, "chunk", "1", "chunks", "1");
			peerSends(peer, me.uid, 6, new Gson().toJson(new FileMeta(clipName, clipMd5, clip.length, null)));
			File got = new File(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + clipName);
			// Registered before the tap for the download path: a 3000 ms clip.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(got.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
			List<MediaPlayer> players = new ArrayList<>();
			ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
			tap(chat, awaitShown(chat, ChatMsgEntity.MsgType.comeShortVideo));
			Ui.follow(chat, ShortVideoPlayerActivity.class);
			Ui.waitUntil("the video downloaded and playing", () -> players.stream().anyMatch(MediaPlayer::isPlaying));
			assertArrayEquals(clip, Files.readAllBytes(got.toPath()));
		}
	}

	@Test
	public void locationAndBusinessCardSentAndOpened() throws Exception
	{
		Store.User me = App.account("13900020071", "位置甲");
		Store.User bing = App.account("13900020073", "名片丙");
		// Making the two accounts friends is what lets the second one appear in the contact picker
		// later.
		App.server().store.makeFriends(me.uid, bing.uid);
		try(Peer peer = friend(me, "13900020072", "位置乙"))
		{
			PortalActivity portal = App.startAndLogin("13900020071");
			ChatActivity_Recycleview chat = openChat(portal, "位置乙");

			// “位置”：填地址，经纬度取手机最近一次定位（定位是宿主的），点“发送”
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(31.2304);
			fix.setLongitude(121.4737);
			fix.setTime(System.currentTimeMillis());
			ShadowLocationManager gps = shadowOf((LocationManager)chat.getSystemService(Context.LOCATION_SERVICE));
			gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			// The "current" button takes latitude and longitude from this last known GPS fix.
			gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
			more(chat, "位置");
			ShadowActivity.IntentForResult req = shadowOf(chat).getNextStartedActivityForResult();
			LocationActivity place = Ui.open(req.intent);
			Ui.type(place, R.id.screens_location_addressView, "人民广场");
			// Fills the coordinates from the fix; the typed address is kept.
			place.findViewById(R.id.screens_location_currentBtn).performClick();
			Ui.clickText(place, "发送");
			shadowOf(chat).receiveResult(req.intent, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
			MsgBodyRoot b = body(peer.awaitData(3));
			assertEquals(8, b.getTy());
			LocationBean sent = new Gson().fromJson(b.getM(), LocationBean.class);
			assertEquals("人民广场", sent.getAddress());
			assertEquals(31.2304, sent.getLatitude(), 1e-9);
			assertEquals(121.4737, sent.getLongitude(), 1e-9);
			// 点开位置消息：交给地图应用
			tap(chat, awaitShown(chat, ChatMsgEntity.MsgType.toLocationForSend));
			// The map intent's data starts with the geo: form of the sent coordinates, so 31.2304
			// and 121.4737 become "geo:31.2304,121.4737".
			Intent map = started(chat, Intent.ACTION_VIEW);
			assertTrue(String.valueOf(map.getData()), map.getData().toString().startsWith("geo:31.2304,121.4737"));
			// 好友发来的位置：显示并可在地图中打开
			peerSends(peer, me.uid, 8, "{\"address\":\"外滩\",\"latitude\":31.24,\"longitude\":121.49}");
			tap(chat, awaitShown(chat, ChatMsgEntity.MsgType.comeLocation));
			assertTrue(started(chat, Intent.ACTION_VIEW).getData().toString().startsWith("geo:31.24,121.49"));

			// “名片”：从联系人中选丙
			more(chat, "名片");
			req = shadowOf(chat).getNextStartedActivityForResult();
			ContactsSelectActivity contacts = Ui.open(req.intent);
			ListView lv = (ListView)first(contacts.getWindow().getDecorView(), ListView.class);
			// The click goes to the content layout inside the row, which carries the row's own
			// listener, not to the list's item click.
			rowView(lv, row(lv, "名片丙")).findViewById(R.id.model_contacts_list_item_contentLL).performClick();
			shadowOf(chat).receiveResult(req.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
			b = body(peer.awaitData(3));
			assertEquals(9, b.getTy());
			// The card body must carry the chosen contact's uid and nickname.
			assertTrue(b.getM(), b.getM().contains("\"user_uid\":\"" + bing.uid + "\"") && b.getM().contains("名片丙"));
			// 点开名片：丙的资料
			tap(chat, awaitShown(chat, ChatMsgEntity.MsgType.toBusinessCardForSend));
			FriendInfoActivity card = Ui.follow(chat, FriendInfoActivity.class);
			assertTrue(Ui.texts(card).toString(), Ui.texts(card).containsAll(Arrays.asList("名片丙", bing.uid)));
			// 好友发来的名片（好友自己的）：点开是他的资料
			peerSends(peer, me.uid, 9, "{\"nickname\":\"位置乙\",\"user_uid\":\"" + peer.uid + "\",\"userAvatarFileName\":\"\"}");
			tap(chat, awaitShown(chat, ChatMsgEntity.MsgType.comeBusinessCard));
			assertTrue(Ui.texts(Ui.follow(chat, FriendInfoActivity.class)).containsAll(Arrays.asList("位置乙", peer.uid)));
		}
	}

	/** The next screen that from (or anything before it) started with action, skipping others. */
	private static Intent started(Activity from, String action)
	{
		// Each getNextStartedActivity call takes an intent off the queue, so the ones skipped here
		// are gone for later checks.
		Intent i;
		do
			i = shadowOf(from).getNextStartedActivity();
		while(i != null && !action.equals(i.getAction()));
		// Reaching null means no intent with this action was ever started.
		assertNotNull("something was started with " + action, i);
		return i;
	}

	/** An MP4 of n bytes as a camera writes it (its ftyp box, then the media data). */
	private static byte[] mp4(int n)
	{
		// The body is random bytes from a fixed seed, which the header then overwrites at the
		// start.
		byte[] b = bytes(n, 3);
		// The four computed bytes hold n − 24 big-endian; for n = 204,800 that is 204,776, so the
		// last box declares a length that runs to the end of the array.
		byte[] head = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
				(byte)(n - 24 >> 24), (byte)(n - 24 >> 16), (byte)(n - 24 >> 8), (byte)(n - 24), 'm', 'd', 'a', 't'};
		System.arraycopy(head, 0, b, 0, head.length);
		return b;
	}

	/**
	 * skip_length is the byte offset the server starts returning from; 0 fetches the whole file.
	 */
	private static String bigFile(String md5, long skip)
	{
		return MyApplication.BIG_FILE_DOWNLOADER_CONTROLLER_URL_ROOT + "?file_md5=" + md5 + "&skip_length=" + skip;
	}

	/**
	 * Different seeds give the different payloads their own distinct, repeatable contents.
	 */
	private static byte[] bytes(int n, long seed)
	{
		byte[] b = new byte[n];
		new java.util.Random(seed).nextBytes(b);
		return b;
	}

	/** The MediaRecorder of the voice dialog's recorder (the dialog keeps it to itself), null when not recording. */
	private static MediaRecorder recorder(Dialog voiceDialog)
	{
		// Three private fields are followed by reflection: dialog, then its wrapper, then that
		// wrapper's recorder.
		return (MediaRecorder)field(field(field(voiceDialog, "sendVoiceWrapper"), "voiceRecorderWrapper"), "recorder");
	}

	private static java.io.InputStream open(File f)
	{
		try
		{
			return new java.io.FileInputStream(f);
		}
		catch(java.io.IOException e)
		{
			// The supplier lambda cannot throw a checked exception, so an IOException is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}
}
