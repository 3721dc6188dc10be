/*
 * Groups Observer implementations that chat screens register to react to notifications: a friend's
 * online status change, a received gift, and incoming video, voice and real-time voice call
 * requests. Each update casts its argument to the type the sender supplies, a uid string for the
 * call requests. It then decides whether to show a prompt, open another screen, or only log. The
 * call handlers first check busy state, meaning an ongoing call or an incoming call already
 * ringing, and then require the caller to be a known, online roster friend before opening any call
 * UI. The activity passed at construction is used for every dialog, toast and launch.
 */
package com.renvovan.rainbowchat.logic.chat_friend.impl;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.gift.GiftsProvider;
import com.renvovan.rainbowchat.logic.chat_friend.gift.meta.Gift;
import com.renvovan.rainbowchat.logic.chat_friend.gift.meta.GiftInPackageMeta;
import com.renvovan.rainbowchat.logic.chat_friend.gift.meta.GiftsMeta;
import com.renvovan.rainbowchat.logic.chat_friend.vv.AudioVideoActivity;
import com.renvovan.rainbowchat.logic.chat_friend.vv.IRealTimeVoiceWrapper;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VoiceCallComeActivity;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VoiceCallComeDialog;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

public class ObserverProvider
{
	
	/**
	 * 对方上线|下线观察者类。
	 */
	public static class FriendLiveStatusChangeObs implements Observer
	{
		public FriendLiveStatusChangeObs()
		{
		}
		
		@Override
		public void update(Observable o, Object arg)
		{
			// The argument is expected as a String array of uid, status and extra. A status of "1"
			// goes to fireOnline and "0" to fireOffline; any other status, or a null argument, is
			// ignored.
			if (arg != null)
			{
				String[] desc = (String[]) arg;
				if ("1".equals(desc[1]))
					fireOnline(desc[0], desc[2]);
				else if ("0".equals(desc[1]))
					fireOffline(desc[0], desc[2]);
			}
		}

		/**
		 * Empty hooks; subclasses override them to react to a friend's status change.
		 */
		protected void fireOnline(String _uid, String extra)
		{
		}

		protected void fireOffline(String _uid, String extra)
		{
		}
	}

	/**
	 * 收到礼物的观察者类。
	 */
	public static class ReceivedGiftObserverForCommonUI implements Observer
	{
		private Activity activity = null;
		
		public ReceivedGiftObserverForCommonUI(Activity _activity)
		{
			this.activity = _activity;
		}
		
		@Override
		public void update(Observable o, Object arg)
		{
			// The argument is an Object array: the first element is the gift identifier and the
			// second is the sender's gift metadata.
			Object[] desc = (Object[]) arg;
			final String giftIdent = (String) desc[0];
			final GiftInPackageMeta posterUser = (GiftInPackageMeta) desc[1];
			
			// Gift metadata is loaded without a progress indicator, and the toast is shown in the
			// inner observer once the metadata arrives. If the identifier is missing from the
			// loaded metadata, nothing is shown.
			new GiftsProvider.LoadGiftsMetaAsyncTask(activity).setShowProgress(false).execute(GiftsProvider.getIntance().getGiftsMeta(false)
					
					, new Observer()
					{
						@Override
						public void update(Observable o, Object arg)
						{
							GiftsMeta returnGifts = (GiftsMeta) arg;
							Gift gift = returnGifts.getGift(giftIdent);
							if (gift != null)
							{
								WidgetUtils.showToast(activity, MessageFormat.format(activity.getString(R.string.chatting_gift_received_hint), gift.getGift_name(), gift.getPrice()), WidgetUtils.ToastType.OK);
							}
						}
					});
		}
	}

	/**
	 * 视频聊天信号接收观察者类。
	 */
	public static class VideoChatRequestObserver implements Observer
	{
		private final static String TAG = "ObserverProvider$VideoChatRequestObserver";
		private Activity activity = null;
		
		public VideoChatRequestObserver(Activity _activity)
		{
			this.activity = _activity;
		}

		@Override
		public void update(Observable o, Object arg0)
		{
			// The argument is the caller's uid. friendInfo is null when the uid is not in the
			// local roster; the prompt then leaves out the nickname, and no call screen opens.
			String A_UID = (String)arg0;
			
			UserElementEntity friendInfo = MyApplication.getInstance(activity).getIMClientManager().getRosterProvider().getFriendInfoByUid(A_UID);
			// Integer.parseInt throws NumberFormatException for a non-numeric uid, so this trace
			// line requires the uid to be numeric before the rest of the method runs.
			System.out.println(">>>>Integer.parseInt(A_UID)="+Integer.parseInt(A_UID));

			// While a call screen is active, a new request is only reported in a dialog and is not
			// answered.
			if(AudioVideoActivity.isChatting()) {
				new MaterialDialog.Builder(this.activity)
						.title(R.string.general_prompt)
						.content(MessageFormat.format(this.activity.getString(R.string.video_chat_request_at_video_chating), friendInfo != null ? friendInfo.getNickname() + " " : ""))
						.positiveText(R.string.general_got_it)
						.show();
			} else {
				if(friendInfo != null && friendInfo.isOnline()) {
					Log.i(TAG, "！接收到的视频请求用户的UID是："+ A_UID +",user_id="+friendInfo.getUser_uid());
					
					this.activity.startActivity(IntentFactory.createVideoCallComeIntent(activity, friendInfo.getUser_uid()));
				}else{
					Log.w(TAG, "！！！！！！！！！接收到的视频请求用户的UID是："+ A_UID +"，但他现在不在线，视频聊天取消！");
				}
			}
		}
	}

	/**
	 * 语音聊天信号接收观察者类
	 */
	public static class VoiceChatRequestObserver implements Observer
	{
		private final static String TAG = "ObserverProvider$VoiceChatRequestObserver";
		private Activity activity = null;
		
		public VoiceChatRequestObserver(Activity _activity)
		{
			this.activity = _activity;
		}
		
		@Override
		public void update(Observable o, Object arg0)
		{
			// Without an activity there is nothing to show toasts or dialogs on, so the request is
			// dropped.
			if(activity == null) {
				return;
			}
			// A request that arrives while an incoming-call screen is already ringing only
			// produces a warning toast.
			if(VoiceCallComeActivity.isBeCalling()) {
				WidgetUtils.showToast(activity, activity.getString(R.string.real_time_chat_be_request_from_notification_duplicate_be_calling)
						, WidgetUtils.ToastType.WARN);
			} else {
				
				String A_UID = (String) arg0;
				
				UserElementEntity friendInfo = MyApplication.getInstance(activity).getIMClientManager().getRosterProvider().getFriendInfoByUid(A_UID);
				System.out.println(">>>>Integer.parseInt(A_UID)=" + Integer.parseInt(A_UID));
				
				// Same busy and online rules as the video handler, but this one opens the incoming
				// voice call screen.
				if(AudioVideoActivity.isChatting()) {
					new MaterialDialog.Builder(this.activity)
							.title(R.string.general_prompt)
							.content(MessageFormat.format(this.activity.getString(R.string.video_chat_request_at_real_time_chating),
									friendInfo != null ? friendInfo.getNickname() + " " : ""))
							.positiveText(R.string.general_got_it)
							.show();
				}else{
					if(friendInfo != null && friendInfo.isOnline()) {
						Log.i(TAG, "！接收到的语音请求用户的UID是："+ A_UID +",user_id="+friendInfo.getUser_uid());
						
						this.activity.startActivity(IntentFactory.createVoiceCallComeIntent(activity, friendInfo.getUser_uid()));
					}else{
						Log.w(TAG, "！！！！！！！！！接收到的视频请求用户的UID是："+ A_UID +"，但他现在不在线，视频聊天取消！");
					}
				}
			}
		}
	}

	/**
	 * 实时语音聊天信号接收观察者类（用于非聊天界面显示用)。
	 */
	public static class RealTimeVoiceChatRequestForNotIntChatUIObserver implements Observer
	{
		private Activity activity = null;
		
		public RealTimeVoiceChatRequestForNotIntChatUIObserver(Activity _activity)
		{
			this.activity = _activity;
		}
		
		@Override
		public void update(Observable o, Object arg)
		{
			String from_user_id = (String) arg;
			if(activity != null)
			{
				// Opens the chat with the caller, stamped with the current time, rather than
				// showing a call prompt directly.
				this.activity.startActivity(IntentFactory.createChatIntent(this.activity, from_user_id, true, System.currentTimeMillis()));
			}
		}
	}
	
	/**
	 * 实时语音聊天信号接收观察者类。
	 */
	public static class RealTimeVoiceChatRequestObserver implements Observer
	{
		private static final String TAG = "ObserverProvider$RealTimeVoiceChatRequestObserver";
		private Activity activity = null;
		/**
		 * May be null; when it is null, the busy check below is skipped.
		 */
		private IRealTimeVoiceWrapper realTimeVoiceWrapper = null;
		private ViewGroup layoutOfRealTimeVoiceOpr = null;
		
		public RealTimeVoiceChatRequestObserver(Activity _activity, ViewGroup layoutOfRealTimeVoiceOpr, IRealTimeVoiceWrapper realTimeVoiceWrapper)
		{
			this.activity = _activity;
			this.layoutOfRealTimeVoiceOpr = layoutOfRealTimeVoiceOpr;
			this.realTimeVoiceWrapper = realTimeVoiceWrapper;
		}
		
		@Override
		public void update(Observable o, Object arg0)
		{
			if(activity == null) {
				return;
			} else {
				// Checks the ringing state of VoiceCallComeDialog, the dialog this observer opens
				// below, rather than that of the activity used by VoiceChatRequestObserver.
				if(VoiceCallComeDialog.isBeCalling() ) {
					WidgetUtils.showToast(activity, activity.getString(R.string.real_time_chat_be_request_from_notification_duplicate_be_calling)
							, WidgetUtils.ToastType.WARN);
				} else {
					String A_UID = (String) arg0;
					
					UserElementEntity friendInfo = MyApplication.getInstance(activity).getIMClientManager().getRosterProvider().getFriendInfoByUid(A_UID);
					// 此时是否有进行中的实时语音聊天？
					if(realTimeVoiceWrapper != null && realTimeVoiceWrapper.isTalking())
					{
						new MaterialDialog.Builder(this.activity)
								.title(R.string.general_prompt)
								.content(MessageFormat.format(this.activity.getString(R.string.real_time_chat_request_at_real_time_voice_chating), friendInfo != null ? friendInfo.getNickname() + " " : ""))
								.positiveText(R.string.general_got_it)
								.show();
					}
					// 否则表示OK，里进行其它实时语音聊天
					else
					{
						System.out.println(">>>>Integer.parseInt(A_UID)=" + Integer.parseInt(A_UID));
						
						// 检查对方是否还在线
						if (friendInfo != null && friendInfo.isOnline())
						{
							Log.i(TAG, "！接收到的视频请求用户的UID是：" + A_UID + ",user_id=" + friendInfo.getUser_uid());
							
							// 弹出语音聊天框
							new VoiceCallComeDialog(RealTimeVoiceChatRequestObserver.this.activity, A_UID)
							{
								@Override
								protected void fireRejectExtra()
								{
									super.fireRejectExtra();
								}

								@Override
								protected void fireAcceptPreExtra()
								{
									super.fireAcceptPreExtra();
									// 通知录音线程后台启动
									realTimeVoiceWrapper.start(false, A_UID, -1);
								}

								@Override
								protected void fireAcceptExtra()
								{
									super.fireAcceptExtra();
									layoutOfRealTimeVoiceOpr.setVisibility(View.VISIBLE);
								}

								@Override
								protected void fireAcceptAndSendMesageButErrorExtra()
								{
									super.fireAcceptAndSendMesageButErrorExtra();
									// 通知录音线程立即停止哦(注意：因出现异常了，此时不需要再提交结束信息，因为整个聊聊根本没有成功建立起来呀)
									realTimeVoiceWrapper.stopNoConfirm(false);
									layoutOfRealTimeVoiceOpr.setVisibility(View.GONE);
								}
							}.show();
						}
						// 否则对方已离线，仅记录日志
						else
						{
							Log.w(TAG, "！接收到的实时语音聊天请求用户的UID是：" + A_UID + "，但他现在不在线，实时语音聊天取消！");
						}
					}
				}
			}
		}
	}
}
