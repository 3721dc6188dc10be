/*
 * Voice and video call flows between the app and a friend, driven from two sides. A Peer plays the
 * friend on IM, sending and awaiting signalling codes, and a P2PPeer plays the friend's call
 * endpoint on the P2P relay. Robolectric does not launch activities the app starts, so callScreen
 * builds the call activity by hand from the started intent and fakes its preview surface. Outcomes
 * are checked through the chat's message list, dialogs, toasts, AudioVideoActivity.isChatting and
 * whether the call screen ends.
 */
package com.renvovan.rainbowchat.logic.chat_friend.vv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.ChatActivity_Recycleview;
import com.renvovan.rainbowchat.logic.chat_friend.ChatJobs;
import com.renvovan.rainbowchat.logic.chat_friend.ChatScreen;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Peer;
import com.renvovan.rainbowchat.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Store;

/** 语音、视频通话：呼出、来电、接听、拒绝、忙线、挂断、对方结束（信令走IM，通话走P2P中转）。 */
@RunWith(RobolectricTestRunner.class)
public class CallTest
{
	@After
	public void stop()
	{
		App.stop();
	}

	/**
	 * Builds the call screen that from started, as the device does: with a front camera, and its
	 * preview surface created (Robolectric's SurfaceView doesn't create one by itself).
	 */
	private static ActivityController<AudioVideoActivity> callScreen(Activity from)
	{
		// A front-facing camera is registered at index 0 before the activity starts, so the call
		// screen finds one.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		// The intent is taken from the activity that started the call and checked to target
		// AudioVideoActivity before it is built.
		Intent i = Ui.nextStarted(from);
		assertEquals(AudioVideoActivity.class.getName(), i.getComponent().getClassName());
		ActivityController<AudioVideoActivity> c = Robolectric.buildActivity(AudioVideoActivity.class, i).setup();
		SurfaceView preview = c.get().findViewById(R.id.local_video_surfaceview);
		// Calls surfaceCreated on every callback registered on the preview's fake holder.
		for(SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(preview.getHolder());
		return c;
	}

	private static boolean shows(List<ChatMsgEntity> list, String text)
	{
		return list.stream().anyMatch(e -> text.equals(e.getText()));
	}

	@Test
	public void voiceCallOutIsRejectedBusyThenAcceptedAndHungUpThenEndedByThePeer() throws Exception
	{
		Store.User me = App.account("13900030051", "呼叫我"), f = App.account("13900030052", "通话友");
		App.server().store.makeFriends(me.uid, f.uid);
		try(Peer pf = new Peer(f); P2PPeer call = new P2PPeer(f.uid))
		{
			ChatActivity_Recycleview chat = ChatJobs.openChat(App.startAndLogin("13900030051"), "通话友");
			// The list is fetched once and polled for the call records the app adds.
			List<ChatMsgEntity> list = MyApplication.getInstance(chat).getIMClientManager().getMessagesProvider().getMessages(chat, f.uid).getDataList();

			ChatJobs.more(chat, "语音聊天");
			Dialog calling = ShadowDialog.getLatestDialog();
			// The calling dialog names the friend.
			assertTrue(Ui.texts(calling.getWindow().getDecorView()).contains("通话友"));
			// The friend's peer receives code 31 carrying the caller's uid.
			assertEquals(me.uid, pf.awaitData(31).getDataContent());
			// The friend answers with code 34; the test then waits for the dialog to close and for
			// the refusal record in the list.
			pf.send(me.uid, 34, f.uid);
			Ui.waitUntil("the refusal", () -> !calling.isShowing() && shows(list, "语音通话:被拒绝"));

			ChatJobs.more(chat, "语音聊天");
			pf.awaitData(31);
			// Answering with 98 instead leaves the busy record.
			pf.send(me.uid, 98, f.uid);
			Ui.waitUntil("the busy answer", () -> shows(list, "语音通话:对方忙线中"));

			// 对方接听：对方的通话端发来语音通话请求，本方打开通话界面并接受
			ChatJobs.more(chat, "语音聊天");
			pf.awaitData(31);
			// The friend's call endpoint sends relay event 2, which leads the chat to start the
			// call screen.
			call.event(me.uid, 2);
			ActivityController<AudioVideoActivity> talk = callScreen(chat);
			// Repeats event 2 every second until event 8 comes back.
			call.requestUntil(me.uid, 2, 8);
			assertTrue(AudioVideoActivity.isChatting());
			assertTrue(Ui.texts(talk.get()).contains("通话友"));

			talk.get().findViewById(R.id.button_audio_hang_up).performClick();
			// Hanging up sends event 18 to the friend's endpoint.
			call.await(18);
			ChatScreen.ended(talk);
			assertFalse(AudioVideoActivity.isChatting());

			// 再次接通后对方结束通话（IM的结束通知）：通话界面提示后关闭
			ChatJobs.more(chat, "语音聊天");
			pf.awaitData(31);
			call.event(me.uid, 2);
			ActivityController<AudioVideoActivity> ending = callScreen(chat);
			call.requestUntil(me.uid, 2, 8);
			// IM code 35 from the friend ends an established call: a toast first, then the screen
			// finishes.
			pf.send(me.uid, 35, f.uid);
			Ui.waitUntil("the hint and the call screen to close",
					() -> ShadowToast.showedToast("对方已退出实时会话") && ending.get().isFinishing());
			ChatScreen.ended(ending);
		}
	}

	@Test
	public void videoCallInIsRejectedThenAcceptedAndHungUpByTheCaller() throws Exception
	{
		Store.User me = App.account("13900030061", "来电我"), f = App.account("13900030062", "视频友");
		App.server().store.makeFriends(me.uid, f.uid);
		try(Peer pf = new Peer(f); P2PPeer call = new P2PPeer(f.uid))
		{
			com.renvovan.rainbowchat.logic.launch.PortalActivity portal = App.startAndLogin("13900030061");
			List<ChatMsgEntity> list = MyApplication.getInstance(portal).getIMClientManager().getMessagesProvider().getMessages(portal, f.uid).getDataList();

			// Code 17 from the friend is an incoming video call, shown as VideoCallComeActivity
			// over the portal.
			pf.send(me.uid, 17, f.uid);
			VideoCallComeActivity ringing = Ui.follow(portal, VideoCallComeActivity.class);
			assertTrue(Ui.texts(ringing).contains("视频友"));
			ringing.findViewById(R.id.video_call_come_rejectBtn).performClick();
			// Rejecting sends code 20 with the user's uid to the friend.
			assertEquals(me.uid, pf.awaitData(20).getDataContent());
			Ui.waitUntil("the refused call recorded", () -> shows(list, "视频通话:已拒绝"));

			// 再次来电并接听：通话界面向对方的通话端发出视频请求，对方应答后通话建立；对方挂断
			pf.send(me.uid, 17, f.uid);
			ringing = Ui.follow(portal, VideoCallComeActivity.class);
			ringing.findViewById(R.id.video_call_come_acceptBtn).performClick();
			// After accepting, the call screen is the activity that the ringing screen started.
			ActivityController<AudioVideoActivity> talk = callScreen(ringing);
			// The call screen's first relay event is 1; the friend replies with 7.
			call.await(1);
			call.event(me.uid, 7);
			TextView timer = talk.get().findViewById(R.id.view_audio_timer);
			// The timer showing 00:00 marks the call as connected.
			Ui.waitUntil("the call timer to start", () -> "00:00".equals(String.valueOf(timer.getText())));
			assertTrue(AudioVideoActivity.isChatting());

			// Event 15 from the friend's endpoint closes the call screen.
			call.event(me.uid, 15);
			Ui.waitUntil("the call screen to close", talk.get()::isFinishing);
			ChatScreen.ended(talk);
		}
	}
}
