/*
 * Shows the incoming one-to-one video call screen: it wakes the screen, plays a ringtone, shows
 * the caller's cached avatar and nickname, and requests camera and microphone permission. The call
 * ends in one of four ways: the user accepts and the video chat starts, the user rejects or a
 * permission is denied, the caller cancels (reported through an observer that is registered only
 * while the screen is resumed), or the delayed handler times out. Every path runs _finish, which
 * stops the timer and the ringtone, and then sets the shared static IS_USE_CHAT_CHANNEL back to 1
 * from the 11 set in initDataFromIntent.
 */
package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.DelayedHandler;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.PromtHelper;
import com.renvovan.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.renvovan.rainbowchat.network.im.ChatTransDataEventListener;
import com.renvovan.rainbowchat.permission.PermissionManager;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.ScreenUtil;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 1对1音视频聊天 - 来电等待提示页面的实现类。
 * <p>
 * 该Activity启动时会尝试唤醒并解锁屏幕（参见{@link ScreenUtil}）。
 */
public class VideoCallComeActivity extends DataLoadableActivity
{
	static final String TAG = "VideoCallComeActivity";
	
	/** * UI组件定义区域 */
	private TextView viewHint = null;
	private View btnAccept = null;
	private View btnReject = null;
	
	/** 来电铃声 */
	MediaPlayer promtMp = null;

	/**
	 * Caller uid parsed from the launching intent; every roster lookup, chat record and reject
	 * request here uses it.
	 */
	String friendUIDForInit = null;

	/**
	 * 对方取消呼叫时的事件观察者。
	 */
	private Observer videoCallComeObserver = (final Observable observable, Object data) ->
	{
		// Runs when the caller cancels: it shows the cancel hint, writes a cancelled-call item
		// with fixed status text to the chat, and closes without a reject, because the caller has
		// already ended the call.
		String _text = VideoCallComeActivity.this.$$(R.string.video_call_come_cancle_ask);
		VideoCallComeActivity.this.showHint(_text, false);

		// 写入聊天面板并刷新聊天列表
		UserElementEntity friendInfo = MyApplication.getInstance(VideoCallComeActivity.this).getIMClientManager().getRosterProvider().getFriendInfoByUid(friendUIDForInit);
		ChatDataHelper.addMsgItemToChat_COME_VIDEO(
				VideoCallComeActivity.this
				, friendUIDForInit
				, friendInfo.getNickname()
				, "\u89c6\u9891\u901a\u8bdd:\u5df2\u53d6\u6d88"
				, 0
				, Protocal.genFingerPrint());

		// 被叫方收到主叫终止拨打请求后，本地不需要发送callReject指令了
		VideoCallComeActivity.this.finishNotSendReject();
	};
	// ############ 如35秒内未接听，自动结束本次来电
	@SuppressLint("HandlerLeak")
	private DelayedHandler delayedHandler = new DelayedHandler(35*1000)
	{
		// Called when the 35 * 1000 = 35000 ms handler fires: it warns the user, records a
		// missed-call item with fixed status text, and closes without sending a reject.
		@Override
		protected void fireRun()
		{
			//# 提示用户来电已超时
			WidgetUtils.showToastLong(VideoCallComeActivity.this
					, VideoCallComeActivity.this.$$(R.string.video_call_come_ask_time_out)
					, WidgetUtils.ToastType.WARN);

			// 写入聊天面板并刷新聊天列表
			UserElementEntity friendInfo = MyApplication.getInstance(VideoCallComeActivity.this).getIMClientManager().getRosterProvider().getFriendInfoByUid(friendUIDForInit);
			ChatDataHelper.addMsgItemToChat_COME_VIDEO(
					VideoCallComeActivity.this
					, friendUIDForInit
					, friendInfo.getNickname()
					, "\u89c6\u9891\u901a\u8bdd:\u672a\u63a5\u542c"
					, 0
					, Protocal.genFingerPrint());

			// 不需要发送callReject指令了
			VideoCallComeActivity.this.finishNotSendReject();
		}
	};


	/**
	 * 在界面显示前唤醒并解锁屏幕。
	 */
	@Override
	protected void onStart()
	{
		// Wakes and unlocks before super.onStart, so the screen is on by the time the activity
		// becomes visible.
		ScreenUtil.wakeUpAndUnlock();
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The cancel observer is set only while in the foreground and cleared in onPause, so a
		// cancel that arrives while paused is not delivered to this screen.
		MyApplication.getInstance(VideoCallComeActivity.this).getIMClientManager().getTransDataListener().setVideoCallComeObserver(videoCallComeObserver);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back and menu are consumed so that the only way out is accepting, rejecting, a cancel or
		// the timeout.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// 本页面不响应back键
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onPause()
	{
		super.onPause();

		MyApplication.getInstance(VideoCallComeActivity.this).getIMClientManager().getTransDataListener().setVideoCallComeObserver(null);
	}
	
	@Override
	protected void onDestroy()
	{
		// The null check is needed because _finish sets the field to null; removing pending
		// messages keeps the timeout from firing after destroy.
		if(delayedHandler != null)
			delayedHandler.removeCallbacksAndMessages(null);

		super.onDestroy();
	}

	/**
	 * Used when the call is already settled (accepted, cancelled or timed out), so _finish(true)
	 * skips the reject request.
	 */
	public void finishNotSendReject()
	{
		_finish(true);
		ChatTransDataEventListener.IS_USE_CHAT_CHANNEL = 1;
		super.finish();
	}

	/**
	 * A plain finish, which includes the reject button and a permission denial, passes false to
	 * _finish and so sends a reject to the caller.
	 */
	@Override
	public void finish()
	{
		_finish(false);
		ChatTransDataEventListener.IS_USE_CHAT_CHANNEL = 1;
		super.finish();
	}

	/**
	 * Shared teardown for both finish paths; nulling the handler makes a second call, and
	 * onDestroy, skip the timer step.
	 */
	public void _finish(boolean notSendReject)
	{
		if(delayedHandler != null)
		{
			delayedHandler.stop();
			delayedHandler = null;
		}

		// A failure to stop the ringtone is only logged, so the reject step below still runs.
		try
		{
			// finish时停止提示音
			PromtHelper.stop(this.context, promtMp);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}

		if(!notSendReject)
			// 拒绝对方通话请求
			fireReject();
	}
	
	/**
	 * Setting IS_USE_CHAT_CHANNEL to 11 marks the app as busy in a call; both finish methods set
	 * it back to 1.
	 */
	@Override
	protected void initDataFromIntent()
	{
		// 获取传进来的音视频通话发起人对方的uid
		friendUIDForInit = IntentFactory.parseAVCallComeIntent(this.getIntent());
		// 标识当前忙于音视频通话中...
		ChatTransDataEventListener.IS_USE_CHAT_CHANNEL = 11;
	}
	
	@Override
	protected void initViews()
	{
		// 设置本Activity中用到的布局文件
		this.setContentView(R.layout.video_call_come);

		// title栏
		this.setTitle(this.$$(R.string.video_call_come_asking));

		// 取得各个UI组件对象
		TextView viewFriendNickName = (TextView)this.findViewById(R.id.video_call_come_friendNickNameView);
		viewHint = (TextView)this.findViewById(R.id.video_call_come_hintView);
		btnAccept = this.findViewById(R.id.video_call_come_acceptBtn);
		btnReject = this.findViewById(R.id.video_call_come_rejectBtn);

		ImageView viewAvatar = this.findViewById(R.id.voipcall_avatarView);
		// Shows only the cached avatar at 120 by 120, rounded with a 10.0 corner radius; a null
		// bitmap leaves the view as it is.
		new ShowUserAvatar(this, friendUIDForInit, viewAvatar, false, 120, 120){
		// 直接显示缓存中的头像
		@Override
		protected void avatarUpdate(Bitmap userAvatar)
		{
			if(userAvatar != null)
				viewAvatar.setImageBitmap(ToolKits.getRoundedCornerBitmap(userAvatar, 10.0f));
		}
		}.showCahedAvatar();

		UserElementEntity friendInfo = MyApplication.getInstance(VideoCallComeActivity.this).getIMClientManager().getRosterProvider().getFriendInfoByUid(friendUIDForInit);
		viewFriendNickName.setText(friendInfo.getNickname());
		
		// 初始状态
		this.showHint(this.$$(R.string.video_call_come_invite_to), false);
		
		// 来电铃声
		promtMp = PromtHelper.callingPromt(this);

		// No background load is needed, which is why queryData returns null and refreshToView does
		// nothing.
		setLoadDataOnCreate(false);//本Activity里的数据显示不需要从数据库或独立线程池中读取，所以这里设置为false！
		//动态申请权限
		permissionCheck();
	}

	/**
	 * When willFinish is true the end tone plays before the hint text is replaced.
	 */
	public void showHint(String hintText, boolean willFinish)
	{
		if (willFinish)
			PromtHelper.playendPromt(this);

		viewHint.setText(hintText);
	}

	@SuppressLint("StaticFieldLeak")
	private void fireReject()
	{
		// Sends the reject off the UI thread. A result code of 0 counts as success: a
		// rejected-call item is recorded and the refused hint is shown. Any other code shows the
		// send-failure hint.
		new AsyncTask<Object, Integer, Integer>()
		{
			@Override
			protected Integer doInBackground(Object... paramArrayOfParams)
			{
				return MessageHelper.sendVideoAndVoiceRequest$Reject_to$a(VideoCallComeActivity.this
						, friendUIDForInit
						, MyApplication.getInstance(VideoCallComeActivity.this).getIMClientManager().getLocalUserInfo().getUser_uid());
			}

			@Override
			protected void onPostExecute(Integer code)
			{
				if(code == 0)
				{
					// 写入聊天面板并刷新聊天列表
					UserElementEntity friendInfo = MyApplication.getInstance(VideoCallComeActivity.this).getIMClientManager().getRosterProvider().getFriendInfoByUid(friendUIDForInit);
					ChatDataHelper.addMsgItemToChat_COME_VIDEO(
							VideoCallComeActivity.this
							, friendUIDForInit
							, friendInfo.getNickname()
							, "\u89c6\u9891\u901a\u8bdd:\u5df2\u62d2\u7edd"
							, 0
							, Protocal.genFingerPrint()
							, 0);

					String _text = VideoCallComeActivity.this.$$(R.string.video_call_come_refuse_invite);
					VideoCallComeActivity.this.showHint(_text, false);
				}
				else
				{
					String _text = VideoCallComeActivity.this.$$(R.string.video_call_come_send_refuse_failure);
					VideoCallComeActivity.this.showHint(_text, false);
				}
			}
		}.execute();
	}

	/**
	 * UI事件监听器注册.
	 */
	@Override
	@SuppressLint("StaticFieldLeak")
	protected void initListeners()
	{
		final VideoCallComeActivity activity = this;

		// Accept flow: onPreExecute stops the ringtone on the UI thread, then the background step
		// starts the video chat with type 2 and the caller uid parsed as a long.
		btnAccept.setOnClickListener((v) ->
				new AsyncTask<Object, Integer, Integer>()
		{
			@Override
			protected void onPreExecute()
			{
				// 停止提示音
				try
				{
					PromtHelper.stop(activity.context, activity.promtMp);
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
				}
			}

			@Override
			protected Integer doInBackground(Object... paramArrayOfParams)
			{
				// 进入视频聊天界面（类型2）
				UserElementEntity friendInfo = MyApplication.getInstance(activity).getIMClientManager().getRosterProvider().getFriendInfoByUid(friendUIDForInit);
				VVP2PProvider.startAVChat(
						activity
						, 2
						, Long.parseLong(friendUIDForInit)
						, friendInfo.getNickname());

				// Always returns 0 once startAVChat has returned; a non-numeric uid makes
				// Long.parseLong throw before this line.
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				// The video chat screen now owns the call, so this screen closes without sending a
				// reject.
				if (result == 0)
				{// 跳转页面并初始化成功
					String _text = activity.$$(R.string.video_call_come_received);
					activity.showHint(_text, false);

					// 通信已转交由视频聊天界面处理，无需发送Reject
					activity.finishNotSendReject();
				}
				else
				{
					String _text = activity.$$(R.string.video_call_come_receive_failure);
					activity.showHint(_text, false);

					// 通信界面初始化失败，无需发送Reject
					activity.finishNotSendReject();
				}
			}
		}.execute());
		
		// Rejecting is simply finish, which sends the reject request through _finish.
		btnReject.setOnClickListener((v) ->
		{
			// 点击Reject按钮代表同样代表finish本Activity（finish方法中会发送Reject请求的）
			activity.finish();
		});

	}


	/**
	 * On grant nothing happens. On denial the denied permission list is formatted into a warning,
	 * shown as a toast, and the reject button is clicked, so the caller gets the same reject as
	 * when the user taps it.
	 */
	private void permissionCheck()
	{
		final VideoCallComeActivity activity = this;
		// 动态检查摄像头和麦克风权限
		PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(this,
				(observable, data) ->
				{
					// 权限获取OK，不需要处理
				}
				,
				(observable, data) ->
				{
					// 权限获取失败，强制结束本Activity
					@SuppressWarnings("unchecked")
					List<String> perList = (List<String>)data;
					String s = MessageFormat.format(getResources().getString(R.string.rb_permission_fail_to_cancel), perList);

					android.util.Log.w(TAG, "[\u52a8\u6001\u6743\u9650onDenied]" + s);
					// 提示后按拒绝处理并关闭本页面
					WidgetUtils.showToastLong(activity, s, WidgetUtils.ToastType.WARN);
					btnReject.performClick();
				}
		);
	}


	/**
	 * Always null, because loading on create is turned off in initViews.
	 */
	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object result)
	{
	}
}
