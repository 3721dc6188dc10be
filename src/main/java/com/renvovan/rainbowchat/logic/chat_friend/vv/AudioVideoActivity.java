/*
 * Wraps the SDK call screen so the app can track and control it. While the screen exists, the
 * static chatting flag is true, the screen is registered with AppManager, and it is set as the IM
 * client's current video chat screen. Its observer receives IM link-loss and re-login events and
 * shows toasts for them. Registration happens in onCreate and is undone in onDestroy, which clears
 * the shared references only if they still point to this instance. The IVideoActivity callbacks
 * map hints and voice/video switches onto the SDK screen's own methods.
 */
package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.os.Bundle;

import com.lx.npsdk.ui.AccountManager;
import com.lx.npsdk.ui.activity.NPMainActivity;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.network.im.ChatBaseEventListener;
import com.selsatec.android.AppManager;
import com.selsatec.android.widget.WidgetUtils;

/**
 * 本应用的音视频通话界面：即SDK的通话界面NPMainActivity，另外登记到AppManager（IM收到结束、
 * 取消等指令时据此关闭它），打开期间是IMClientManager的当前音视频聊天界面（IVideoActivity），
 * 提供"是否通话中"的状态，并在通话中提示与IM服务器连接的断开和恢复。
 * 由VVP2PProvider打开。
 */
public class AudioVideoActivity extends NPMainActivity implements IVideoActivity
{
	/** 是否正处于音视频通话中：从打开通话界面起到它销毁为止 */
	static boolean chatting = false;

	/**
	 * This is called on the IM thread, so each toast is posted to the UI thread.
	 */
	private final BaseEventForVideoChatObserver baseEventForVideoChatObserver = new BaseEventForVideoChatObserver()
	{
		@Override
		public void onChatLinkCloseMessage_atVideoChatting(int errorCode)
		{
			runOnUiThread(() -> WidgetUtils.showToast(AudioVideoActivity.this
					, getString(R.string.calls_im_link_closed), WidgetUtils.ToastType.WARN));
		}

		@Override
		public void onChatLoginMessage_atVideoChatting(int dwUserId)
		{
			// Only a successful re-login (0) shows the restored toast; failures stay silent.
			if(dwUserId == 0)
			{
				runOnUiThread(() -> WidgetUtils.showToast(AudioVideoActivity.this
						, getString(R.string.calls_im_link_restored), WidgetUtils.ToastType.OK));
			}
		}
	};

	/**
	 * 是否正处于音视频通话中（此时新的通话请求回复"正忙"）。
	 */
	public static boolean isChatting()
	{
		return chatting;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set again here, and it stays true until onDestroy.
		chatting = true;
		// 本地摄像头的画面以本地帐号发给对方
		AccountManager.myAccount = localAccount;
		AppManager.getAppManager().addActivity(this);
		MyApplication.getInstance(this).getIMClientManager().getBaseEventListener().setBaseEventForVideoChatObserver(baseEventForVideoChatObserver);
		MyApplication.getInstance(this).getIMClientManager().setCurrentVideoChattingActivity(this);
	}

	@Override
	protected void onDestroy()
	{
		ChatBaseEventListener baseEventListener = MyApplication.getInstance(this).getIMClientManager().getBaseEventListener();
		// The identity checks leave a newer call screen's registrations in place if that screen
		// registered before this one is destroyed.
		if(baseEventListener.getBaseEventForVideoChatObserver() == baseEventForVideoChatObserver)
			baseEventListener.setBaseEventForVideoChatObserver(null);
		if(MyApplication.getInstance(this).getIMClientManager().getCurrentVideoChattingActivity() == this)
			MyApplication.getInstance(this).getIMClientManager().setCurrentVideoChattingActivity(null);
		AppManager.getAppManager().removeActivity(this);
		chatting = false;
		super.onDestroy();
	}

	@Override
	public void showHint(String hintContent, boolean isPlayEndVoice)
	{
		// isPlayEndVoice is ignored here; only the hint text is shown.
		setChattingHint(hintContent);
	}

	@Override
	public void switchToVoiceOnly(boolean fromPeer)
	{
		showAudioMaskUI();
	}

	@Override
	public void switchToVoiceAndVideo(boolean fromPeer)
	{
		showVideoMaskUI();
	}

	/**
	 * 通话中关心的IM基本事件（由ChatBaseEventListener通知，在IM的线程上）。
	 */
	public interface BaseEventForVideoChatObserver
	{
		/** 与IM服务器的连接断开了 */
		void onChatLinkCloseMessage_atVideoChatting(int errorCode);

		/** IM登录结果：0 表示成功 */
		void onChatLoginMessage_atVideoChatting(int dwUserId);
	}
}
