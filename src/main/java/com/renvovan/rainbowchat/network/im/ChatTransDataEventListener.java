/*
 * Dispatches each packet the IM channel delivers, chosen by its typeu code: friend presence
 * changes, server-forced logout, one-to-one, stranger and group messages, friend requests, and
 * signalling for video and real-time voice calls. Screens that want these events register an
 * Observer through the setters. When an observer is set, the event goes to it. Otherwise the code
 * finds the open Activity through AppManager, posts a notification, or writes a chat record.
 * Call-accept events from the audio/video SDK come in through onReceiveEvent, are moved onto a
 * Handler, and then follow the same accept paths as the IM channel, while isIsUseChatChannel makes
 * a new incoming call get a busy reply during an active one.
 */
package com.renvovan.rainbowchat.network.im;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selsatec.android.AppManager;
import com.selsatec.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lx.npsdk.ui.iface.IReceiveEventListener;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.api.SendBusyAsync;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.NotificationPromptHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.PromtHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.vv.AudioVideoActivity;
import com.renvovan.rainbowchat.logic.chat_friend.vv.IVideoActivity;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VVP2PProvider;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VideoCallComeActivity;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VideoCallOutActivity;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VoiceCallComeActivity;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;
import com.renvovan.rainbowchat.network.http.async.QueryOfflineChatMsgAsync;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.android.event.ChatTransDataEvent;
import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * IM通道收到的数据及实时音视频事件的处理类，与Activity及通知栏交互。
 */
public class ChatTransDataEventListener implements ChatTransDataEvent, IReceiveEventListener {

    private final static String TAG = ChatTransDataEventListener.class.getSimpleName();

    /**
     * Context used for roster lookups, string resources and notifications; the logout callback
     * also captures it.
     */
    private Context context = null;
    /**
     * Gets the caller's uid for an incoming video request (typeu 17); while it is null, a system
     * notification is shown instead.
     */
    private Observer videoChatRequestObserver = null;
    private Observer voiceChatRequestObserver = null; // 实时语音
    /**
     * Static, so the value set through setAddMessagesObserver is shared by every instance of this
     * listener; case 3 passes it to ChatDataHelper with each stored one-to-one message.
     */
    private static Observer addMessagesObserver = null;
    /**
     * Outgoing-video screen observer; update receives 0 when the peer refuses, 1 when the peer
     * accepts and 2 when the peer is busy.
     */
    private Observer videoCallOutObserver = null;
    /**
     * Incoming-video screen observer; update receives the caller's uid when the caller withdraws
     * the invitation (typeu 18).
     */
    private Observer videoCallComeObserver = null;
    // 实时语音 begin
    private Observer realTimeVoiceCallOutObserver = null;
    /**
     * Incoming-voice counterpart of videoCallComeObserver, given the peer uid on abort; the
     * outgoing-voice observer above uses the same 0, 1 and 2 codes as videoCallOutObserver.
     */
    private Observer realTimeVoiceCallComeObserver = null;
    // 实时语音 end
    
    /**
     * 礼物接收监听（礼物工具界面用）。
     */
    private Observer receivedGiftObserverForGiftToolsUI = null;
    /**
     * 礼物接收监听（通用界面用）。
     */
    private Observer receivedGiftObserverForCommonUI = null;


    /**
     * These flags hold the state of the friend the current packet names. Cases 1, 2, 57 and 58
     * load them from the friend's roster entry and change one flag before calling isOnline.
     */
    boolean isWebOnline = false;
    boolean isPhoneOnline = false;

    /**
     * Resets both flags from the friend's stored live status, so the one flag the caller changes
     * afterwards is combined with the other device's current state. An unknown uid counts as
     * offline and clears both flags. Example: a stored ONLINE_WEB followed by typeu 1 gives phone
     * true and web true, so isOnline calls onlineAll.
     */
    private void loadFlags(String uid) {
        UserElementEntity uee = MyApplication.getInstance(context).getIMClientManager().getRosterProvider().getFriendInfoByUid(uid);
        int liveStatus = (uee == null ? UserElementEntity.LIVE_STATUS_OFFLINE : uee.getLiveStatus());
        isPhoneOnline = (liveStatus == UserElementEntity.LIVE_STATUS_ONLINE || liveStatus == UserElementEntity.LIVE_STATUS_ONLINE_ALL);
        isWebOnline = (liveStatus == UserElementEntity.LIVE_STATUS_ONLINE_WEB || liveStatus == UserElementEntity.LIVE_STATUS_ONLINE_ALL);
    }
    
    /**
     * 大于10时表示当前正在通话中，此时收到的新通话请求将直接回复"正忙"。
     */
	public static int IS_USE_CHAT_CHANNEL = 0;
    
	 /**
     * 构造方法。
     * 
     * @param context Context
     */
	public ChatTransDataEventListener(Context context){
		// All observers start null, so until screens register, every event takes its fallback
		// path.
		this.context = context;
	}

	/**
	 * Entry point from the IM SDK for each data packet. typeu selects the handler, from_user_id is
	 * the sender, dataContent is the payload, and fingerPrint is the protocol fingerprint kept
	 * with stored chat records.
	 */
	@Override
	public void onTransBuffer(String fingerPrint, String from_user_id, String dataContent, int typeu)
	{
		// Any exception a handler throws is caught at the end and logged, so a malformed packet
		// ends only its own processing and never reaches the SDK caller.
		try
		{
			Log.d(TAG, "[typeu=" + typeu + "] IM通道收到来自对象"
					+ from_user_id + "的数据dataContent=" + dataContent);
			
			// The constants from RealTimeVoiceMessageHelper share this switch with the literal
			// codes, so their values must differ from every literal case label or the switch will
			// not compile.
			switch (typeu)
			{
			// ************ 好友在线状态变化或退出IM服务器 Begin
			case 1: // 表示好友手机端上线了
			{
				// Online and offline notices are parsed with different helpers to get the uid.
				// Each presence case loads the stored state and then overrides only the flag for
				// the device named by its code.
				loadFlags(MessageHelper.pareseRecieveOnlineNotivication(dataContent));
				isPhoneOnline = true;
				
				isOnline(isWebOnline, isPhoneOnline, dataContent);
				break;
			}
			case 2: // 表示好友手机端离线了
			{
				loadFlags(MessageHelper.pareseRecieveOfflineNotivication(dataContent));
				isPhoneOnline = false;

				isOnline(isWebOnline, isPhoneOnline, dataContent);
				break;
			}
			case 56: // 服务端通知本客户端退出登录
			{
				// Server-forced logout; the payload text is carried to the login screen as the
				// reason.
				logoutIMServer(dataContent);
				break;
			}
			case 57: // 表示好友Web端上线了
			{
				loadFlags(MessageHelper.pareseRecieveOnlineNotivication(dataContent));
				isWebOnline = true;
				
				isOnline(isWebOnline, isPhoneOnline, dataContent);
				break;
			}
			case 58: // 表示好友Web端离线了
			{
				loadFlags(MessageHelper.pareseRecieveOfflineNotivication(dataContent));
				isWebOnline = false;
				
				isOnline(isWebOnline, isPhoneOnline, dataContent);
				break;
			}
			// ************ 好友在线状态变化或退出IM服务器 End

			// ************ “好友”聊天MT类消息处理 Begin
			case 3: // 一对一聊天消息
			{
				// 首先判断是否是好友
				UserElementEntity e = MyApplication.getInstance(context).getIMClientManager().getRosterProvider().getFriendInfoByUserId(from_user_id);
                // Only senders found in the roster by user id are stored as friend messages; all
                // other senders fall to the branch below.
                if (e != null)
                {
                	MsgBodyRoot bodyRoot = MsgBodyRoot.parseFromSender(dataContent);
                	// The branch for type 7, the branch for type 10 and the final else, which also
                	// covers an unparseable body, all make the same addChatMessageData call with
                	// the same arguments.
                	if(bodyRoot != null && bodyRoot.getTy() == 7)
                	{
                		ChatDataHelper.addChatMessageData(context, e, dataContent, 0
                				, true
                				, true
                				, fingerPrint
                				, addMessagesObserver, false);
                	}
                	else if(bodyRoot != null && bodyRoot.getTy() == 10)
                	{
                		ChatDataHelper.addChatMessageData(context, e, dataContent, 0
                				, true
                				, true
                				, fingerPrint,
                				addMessagesObserver, false);
                	}
                	else
                	{
                		ChatDataHelper.addChatMessageData(context, e, dataContent, 0
                				, true
                				, true
                				, fingerPrint
                				, addMessagesObserver, false);
                	}
                }
                else
                {
                	Log.w(TAG,"来自userid="+from_user_id+"的一对一聊天消息虽收到，但此此人不在好友列表中");
                	
                	// 获取本地登录信息
        			UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();

        			// A non-friend packet is kept only when it carries the local user's own uid. A
        			// body whose t field is "000000" is stored under the roster entry with that
        			// id; any other such packet goes through addChatMessageWebData with both flags
        			// false. Packets from other non-friends are only logged.
        			if(from_user_id.equals(localUserInfo.getUser_uid())) {
        				MsgBodyRoot msgBodyRootfrom = MsgBodyRoot.parseFromSender(dataContent);
        				// 系统消息（uid为“000000”）
        				if(msgBodyRootfrom.getT().equals("000000")) {
        					UserElementEntity elementEntity = MyApplication.getInstance(context).getIMClientManager().getRosterProvider().getFriendInfoByUserId("000000");
        					ChatDataHelper.addChatMessageData(context, elementEntity, dataContent, 0
        							, true
        							, true
        							, fingerPrint
        							, addMessagesObserver, false);

        				} else if(localUserInfo.getUser_uid().equals(from_user_id)){
        					// 来自自己其他设备的聊天消息同步
        					ChatDataHelper.addChatMessageWebData(context, e, dataContent, 0
        							, false
        							, false
        							, fingerPrint
        							, addMessagesObserver);
        				}
        			}
                }
                break;
			}
			case 64:
			{
				ChatTransDataEventProcessor.processMT64_OF_FREND$NAME$CHANGED_FROM$SERVER(context, dataContent);
				break;
			}
			case 65:
			{
				ChatTransDataEventProcessor.processMT65_OF_NO_FREND$NAME$CHANGED_FROM$SERVER(context, dataContent);
				break;
			}
			case 60: // 更新消息状态
			{
				ChatDataHelper.mi60_updateMsgStatus(context, from_user_id, dataContent);
				break;
			}
			// 对方开启了好友验证，消息未能送达
			case 54:
			{
				// The payload is the undelivered Protocal itself; a syntax error leaves it null.
				Protocal protocal = null;
				try
				{
					protocal = new Gson().fromJson(dataContent, Protocal.class);
				}
				catch (JsonSyntaxException jse)
				{
					// 无法解析时按空处理
				}
				// A one-element list is built because the QoS helpers take lists. The same list is
				// handed to both the one-to-one and the group lost-message handlers.
				ArrayList<Protocal> lostList = null;
				if(protocal != null)
				{
					lostList = new ArrayList<>();
					lostList.add(protocal);
				}
				if(lostList != null)
				{
					if(lostList.size() > 0)
						MessageQoSHelper.processMessagesLost_forLoverChat(context, lostList);
					if(lostList.size() > 0)
						MessageQoSHelper.processMessagesLost_forGroupChat(context, lostList);
				}
				// A system text with time 0 and the original fingerprint is then put into the
				// conversation with protocal.getTo().
				ChatMsgEntity msgEntity = ChatMsgEntity.createSystemMsgEntity_TEXT("对方开启了好友验证，您还不是他(她)的好友", 0L);
				msgEntity.setFingerPrintOfProtocal(fingerPrint);
				MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().putMessage(context, protocal.getTo(), msgEntity, false);
				break;
			}
			// 对方开启了好友验证，消息未能送达（仅处理接收方不是自己的情况）
			case 55:
			{
				Protocal protocal = null;
				try
				{
					protocal = new Gson().fromJson(dataContent, Protocal.class);
				}
				catch (JsonSyntaxException jse)
				{
					// 无法解析时按空处理
				}
				// Does the same work as case 54, but only when the lost message was addressed to
				// someone other than the local user, and it uses the three-argument putMessage.
				if(protocal != null && !protocal.getTo().equals(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid()))
				{
					ArrayList<Protocal> lostList = new ArrayList<>();
					lostList.add(protocal);
					if(lostList.size() > 0)
						MessageQoSHelper.processMessagesLost_forLoverChat(context, lostList);
					if(lostList.size() > 0)
						MessageQoSHelper.processMessagesLost_forGroupChat(context, lostList);
					ChatMsgEntity msgEntity = ChatMsgEntity.createSystemMsgEntity_TEXT("对方开启了好友验证，您还不是他(她)的好友", 0L);
					msgEntity.setFingerPrintOfProtocal(fingerPrint);
					MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().putMessage(context, protocal.getTo(), msgEntity);
				}
				break;
			}
			// ************ “好友”聊天MT类消息处理 End
			
			// ************ “陌生人”聊天消息处理
			case 43:
			{
				Log.d(TAG, TMessageHelper.parseTempChatMsg_SERVER$TO$B_Message(dataContent).toString());
				// The payload is parsed twice, once for the log above and once here. Stranger
				// messages are stored through TChatDataHelper without any roster check.
				MsgBody4Guest guest = TMessageHelper.parseTempChatMsg_SERVER$TO$B_Message(dataContent);
				TChatDataHelper.addChatMessageData(context, guest, 0, true, true, fingerPrint);
				break;
			}
			
			// ************ “群聊”MT类消息处理 Begin
			case 45:
			{
				// Group packets are passed whole to ChatTransDataEventProcessor; of these group
				// cases, only 45 and 59 also pass the fingerprint.
				ChatTransDataEventProcessor.processMT45_OF_GROUP$CHAT$MSG_SERVER$TO$B(context, dataContent, fingerPrint);
				break;
			}
			case 46:
			{
				ChatTransDataEventProcessor.processMT46_OF_GROUP$SYSCMD_MYSELF$BE$INVITE_FROM$SERVER(context, dataContent);
				break;
			}
			case 47:
			{
				ChatTransDataEventProcessor.processMT47_OF_GROUP$SYSCMD_COMMON$INFO_FROM$SERVER(context, from_user_id, dataContent);
				break;
			}
			case 48:
			{
				ChatTransDataEventProcessor.processMT48_OF_GROUP$SYSCMD_DISMISSED_FROM$SERVER(context, from_user_id, dataContent);
				break;
			}
			case 49:
			{
				ChatTransDataEventProcessor.processMT49_OF_GROUP$SYSCMD_YOU$BE$KICKOUT_FROM$SERVER(context, from_user_id, dataContent);
				break;
			}
			case 50:
			{
				ChatTransDataEventProcessor.processMT50_OF_GROUP$SYSCMD_SOMEONEB$REMOVED_FROM$SERVER(context, from_user_id, dataContent);
				break;
			}
			case 51:
			{
				ChatTransDataEventProcessor.processMT51_OF_GROUP$SYSCMD_GROUP$NAME$CHANGED_FROM$SERVER(context, dataContent);
				break;
			}
            case 59:
            {
				ChatTransDataEventProcessor.processMT59_OF_GROUP$SYSCMD_GROUP$PRIVACY$CHANGED_FROM$SERVER(context, dataContent, fingerPrint);
				break;
			}
			case 63:
			{
				ChatTransDataEventProcessor.processMT63_OF_GROUP$MEMBER$NAME$CHANGED_FROM$SERVER(context, dataContent);
				break;
			}
			// ************ “群聊”MT类消息处理 End

			// 加好友请求出错时服务端返回的提示
			case 6:
			{
				// The error text is parsed twice, once for the log and once for the notification.
				Log.e(TAG, MessageHelper.parseAddFriendRequestResponse_for$error_server$to$a(dataContent));
				NotificationPromptHelper.showAddFriendRequest_RESPONSE$FOR$ERROR_SERVER$TO$ANotivication(context, MessageHelper.parseAddFriendRequestResponse_for$error_server$to$a(dataContent));
				break;
			}
		    // 收到别人发来的加好友请求
			case 7:
			{
				// The requester's profile comes from the payload rather than from the roster.
				UserElementEntity e = MessageHelper.parseAddFriendRequestInfo_server$to$b(dataContent);
			    Log.d(TAG, "收到了来自"+e.getNickname()+"("+e.getUser_uid()+")的加好友请求！！！");

			    // 显示一个通知给用户
				NotificationPromptHelper.showAddFriendRequestNotivication(context, e);

				// Besides the notification, a merged friend-request alarm with count 1 is
				// recorded.
				MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addAddFriendReqMergeAlarm(e, 1,true, true);
				break;
			}
		    // 加好友成功，新好友信息到达
			case 10:
			{
				UserElementEntity e = MessageHelper.parseProcessAdd$Friend$Req_friend$Info$Server$To$ClientMessage(dataContent);
				Log.d(TAG, "新好友"+e.getNickname()+"("+e.getUser_uid()+")已成功添加在好友列表中，可以聊天了！");
				
				// The new friend is added to the roster before the prompt, the notification and
				// the chat alarm are produced.
				MyApplication.getInstance(context).getIMClientManager().getRosterProvider().putFriend(e);

				PromtHelper.newFriendAddSucessPromt(context);

				// 显示一个通知给用户
				NotificationPromptHelper.showNewFriendAddSucessNotivication(context, e.getNickname(), e.getUser_uid());
			    
				MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addChatMsgAlarmForAddSuccess(context, e);
				break;
			}
			// 对方拒绝了我的加好友请求
			case 12:
			{
				// The rejecting user's profile is parsed from the payload and used for the prompt,
				// the notification and the alarm.
				UserElementEntity friendEntity = MessageHelper.parseProcessAdd$Friend$Req_SERVER$TO$A_REJECT_RESULTMessage(dataContent);
				Log.d(TAG, friendEntity.getNickname()+"("+friendEntity.getUser_uid()+")拒绝了你的加好友请求哦！");
				
				PromtHelper.tixintPromt(context);
				
				NotificationPromptHelper.showAddFriendBeRejectNotivication(context, friendEntity);

				// add to alarm
				MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addAddFriendBeRejectAlarm(friendEntity);
				
				break;
			}
			
			//-----------------------------------实时视频通话处理 BEGIN------------------------------
			// 对方结束了本次音视频聊天
			case 14:
			{
				String peerUserId = MessageHelper.pareseVideoAndVoice$EndChatting_from$a(dataContent);

				// 尝试关闭视频通话界面
				IVideoActivity iva = MyApplication.getInstance(context).getIMClientManager().getCurrentVideoChattingActivity();
				// Tear-down tries the active video screen first and then any open
				// AudioVideoActivity. The breaks inside stop at the first screen closed, so the
				// log line runs only when neither exists.
				if(iva != null)
				{
					iva.showHint(context.getString(R.string.partnet_exit_talk), true);//对方已退出实时会话
					iva.finish();
					break;
				}
				Activity a = AppManager.getAppManager().getActivity(AudioVideoActivity.class);
				if(a != null)
				{
					// 关闭AudioVideo
					a.finish();
					break;
				}
				
				Log.d(TAG, "收到了来自"+peerUserId+"的视频聊天：结束本次音视频聊天指令.");
				break;
			}
			// 对方切换到纯音频聊天模式的通知
			case 15:
			{
				String peerUserId = MessageHelper.pareseVideoAndVoice$SwitchToVoiceOnly_from$a(dataContent);

				// Only an open video screen is switched; otherwise the notice is just logged. Case
				// 16 follows the same pattern.
				IVideoActivity iva = MyApplication.getInstance(context).getIMClientManager().getCurrentVideoChattingActivity();
				if(iva != null)
				{
					iva.switchToVoiceOnly(true);
				}
				else
				{
					Log.d(TAG, "收到了来自"+peerUserId+"的视频聊天：切换到纯音频聊天模式.");
				}
				break;
			}
			// 对方切换回音视频模式的通知
			case 16:
			{
				String peerUserId = MessageHelper.pareseVideoAndVoice$SwitchToVoiceAndVideo_from$a(dataContent);

				IVideoActivity iva = MyApplication.getInstance(context).getIMClientManager().getCurrentVideoChattingActivity();
				if(iva != null)
				{
					iva.switchToVoiceAndVideo( true);
				}
				else
				{
					Log.d(TAG, "收到了来自"+peerUserId+"的视频聊天：切换回音视频聊天模式.");
				}
				break;
			}
			// 收到好友发来的视频聊天请求
			case 17:
			{
				String peerUserId = MessageHelper.pareseVideoAndVoiceRequest$Requestting_from$a(dataContent);
				
				// A null uid means the payload gave no sender; nothing is sent back.
				if(peerUserId != null)
				{
					// During another call, the request is refused by sending code 99, the same
					// code that case 99 treats as the peer being busy on video.
					if(isIsUseChatChannel())
					{
						// 即时发出一个"正忙"的指令
						new SendBusyAsync(peerUserId).execute(new Integer[]{Integer.valueOf(99)});
					}
					else
					{
						// A registered incoming-call observer gets the uid. Otherwise a
						// notification shows the friend's nickname, or "null(uid)" when the peer
						// is not in the roster.
						if(this.videoChatRequestObserver != null)
							this.videoChatRequestObserver.update(null, peerUserId);
						else
						{
							UserElementEntity peerInfo = MyApplication.getInstance(context).getIMClientManager().getRosterProvider().getFriendInfoByUid(peerUserId);
							NotificationPromptHelper.showVoiceAndVideoRequestNotivication(context, peerUserId, peerInfo != null?peerInfo.getNickname():"null("+peerUserId+")");
						}
					}
				}
				else
				{
					Log.w(TAG, "收到了好友的视频聊天请求，但传过来的UID="+peerUserId+",这中间肯定出错了！");
				}
				break;
			}
			// 对方正忙（视频通话）
			case 99:
			{
				// Only a registered outgoing-video screen is told, with code 2 for busy; with no
				// observer, nothing happens.
				if(this.videoCallOutObserver != null)
					this.videoCallOutObserver.update(null, 2);
				break;
			}
			// 对方取消了邀请
			case 18:
			{
				String peerUserId = MessageHelper.pareseVideoAndVoiceRequest$Abort_from$a(dataContent);
				
				// Without an observer, any ringing VideoCallComeActivity closes without sending a
				// reject, any AudioVideoActivity is finished, and a cancelled-call record is added
				// under the friend's nickname, or under the app_name2 string when the peer is
				// unknown.
				if(this.videoCallComeObserver != null)
					this.videoCallComeObserver.update(null, peerUserId);
				else
				{
					VideoCallComeActivity aci = (VideoCallComeActivity)AppManager.getAppManager().getActivity(VideoCallComeActivity.class);
					if(aci != null)
						aci.finishNotSendReject();
					
					Activity a =   AppManager.getAppManager().getActivity(AudioVideoActivity.class);
					if(a != null) {
						// 关闭AudioVideo
						a.finish();
					}
					
					// 添加一条取消通话消息记录
					UserElementEntity ue = MyApplication.getInstance(context).getIMClientManager().getRosterProvider().getFriendInfoByUid(peerUserId);
					String peerNickName = ue==null?context.getResources().getString(R.string.app_name2):ue.getNickname();
					ChatDataHelper.addMsgItemToChat_COME_VIDEO(context, peerUserId, peerNickName, "视频通话:已取消", 0, Protocal.genFingerPrint());
				}
				
				break;
			}
			// 对方同意了视频聊天邀请
			case 19:
			{
				String peerUserId = MessageHelper.pareseVideoAndVoiceRequest$Accept_to$a(dataContent);

				processVideoChatRequest_forAccept(peerUserId);
				break;
			}
			// 对方拒绝了此次视频聊天邀请
			case 20:
			{
				String peerUserId = MessageHelper.pareseVideoAndVoiceRequest$Reject_to$a(dataContent);
				
				// Code 0 tells the outgoing screen the call was refused. Without an observer, the
				// open VideoCallOutActivity writes the record, shows a hint and a toast, and
				// closes without sending a reject back.
				if(this.videoCallOutObserver != null)
					this.videoCallOutObserver.update(null, 0);
				else
				{
					VideoCallOutActivity aci = (VideoCallOutActivity)AppManager.getAppManager().getActivity(VideoCallOutActivity.class);
					if(aci != null)
					{
						// 添加一条被拒绝的通话消息记录
						ChatDataHelper.addMsgItemToChat_TO_VIDEO(aci, peerUserId, "视频通话:被拒绝", Protocal.genFingerPrint());
						
						aci.showHint(aci.$$(R.string.video_call_out_invite_refused), true);
						WidgetUtils.showToast(aci, aci.$$(R.string.video_call_out_invite_refused), WidgetUtils.ToastType.INFO);
						aci.finishNotSendReject();
					}
					else
					{
						Log.d(TAG, "收到了来自"+peerUserId+"的拒绝视频聊天请求，但videoCallOutObserver与VideoCallOutActivity都为空，so直接退出!");
					}
				}
				break;
			}
			//-----------------------------------实时视频通话处理 END------------------------------
			
			//-----------------------------------实时语音聊天处理 BEGIN------------------------------
			// 收到好友发来的实时语音聊天请求
			case RealTimeVoiceMessageHelper.TYPEU_REAL_TIME_VOICE_REQUEST:
			{
				// 解析出发送方UID
				String peerId = RealTimeVoiceMessageHelper.pareseRealTimeVoiceRequest$Requestting_from$a(dataContent);
				if (peerId != null) {
					// The busy answer uses code 98, which case 98 handles on the caller's side.
					// The return leaves the method just as break would, because nothing follows
					// the switch.
					if (isIsUseChatChannel()) {
						// 即时发出一个"正忙"的指令
						new SendBusyAsync(peerId).execute(new Integer[]{Integer.valueOf(98)});
						return;
					}
					if (voiceChatRequestObserver != null) {
						voiceChatRequestObserver.update(null, peerId);
					}else{
						// 发送通知
						UserElementEntity friendInfo = MyApplication.getInstance(context).getIMClientManager().getRosterProvider().getFriendInfoByUid(peerId);
						// String concatenation binds tighter than ?:, so the whole "null(uid)"
						// string is the fallback when the peer is not in the roster.
						NotificationPromptHelper.showRealTimeVoiceRequestNotification(context, peerId, friendInfo != null ? friendInfo.getNickname() : "null" + "(" + peerId + ")");
					}
				} else {
					Log.w(TAG, "收到了好友的实时语音聊天请求，但传过来的UID= null,这中间肯定出错了！");
				}
				break;
			}
			// 对方正忙（实时语音）
			case 98:
			{
				// Code 2 tells the outgoing-voice screen the peer is busy; with no observer, the
				// packet is dropped.
				if(this.realTimeVoiceCallOutObserver != null) {
					this.realTimeVoiceCallOutObserver.update(null, 2);
				}
				break;
			}
			// 对方取消了邀请
			case RealTimeVoiceMessageHelper.TYPEU_REAL_TIME_VOICE_ABORT:
			{
				String peerId = RealTimeVoiceMessageHelper.pareseRealTimeVoiceRequest$Abort_from$a(dataContent);

				// Mirrors the video abort in case 18. The observer comes first; otherwise the
				// ringing screen is marked cancelled before it finishes, any AudioVideoActivity is
				// closed, and a cancelled voice-call record is written.
				if(realTimeVoiceCallComeObserver != null) {
					realTimeVoiceCallComeObserver.update(null, peerId);
				}else{
					VoiceCallComeActivity aciVoicCome = (VoiceCallComeActivity)AppManager.getAppManager().getActivity(VoiceCallComeActivity.class);
					if(aciVoicCome != null) {
						aciVoicCome.setCancel(true);
						aciVoicCome.finish();
					}
					Activity a =   AppManager.getAppManager().getActivity(AudioVideoActivity.class);
					if(a != null) {

						// 关闭AudioVideo
						a.finish();
					}

					// 添加一条取消通话消息记录
					UserElementEntity ue = MyApplication.getInstance(context).getIMClientManager().getRosterProvider().getFriendInfoByUid(peerId);
					String peerNickName = ue==null?context.getResources().getString(R.string.app_name2):ue.getNickname();
					ChatDataHelper.addMsgItemToChat_COME_AUDIO(context, peerId, peerNickName, "语音通话:已取消", 0, Protocal.genFingerPrint());
				}
				break;
			}
			// 对方拒绝了此次实时语音聊天邀请
			case RealTimeVoiceMessageHelper.TYPEU_REAL_TIME_VOICE_REJECT:
			{
				String peerId = RealTimeVoiceMessageHelper.pareseRealTimeVoiceRequest$Reject_to$a(dataContent);

				// Unlike the video reject, this fallback only writes the refused-call record and
				// closes no screen.
				if(realTimeVoiceCallOutObserver != null) {
					realTimeVoiceCallOutObserver.update(null, 0);
				}else{
					// 添加一条被拒绝的通话消息记录
					ChatDataHelper.addMsgItemToChat_TO_AUDIO(context, peerId, "语音通话:被拒绝", Protocal.genFingerPrint());
				}
				break;
			}
			// 语音聊天结束通知
			case 35:
			{
				String peerId = RealTimeVoiceMessageHelper.pareseRealTimeVoice$EndChatting_from$a(dataContent);
				// 尝试关闭通话界面
				IVideoActivity iva = MyApplication.getInstance(context).getIMClientManager().getCurrentVideoChattingActivity();
				// Same order as case 14: the active call screen first, then AudioVideoActivity,
				// and the log only when neither is open.
				if (iva != null) {
					iva.showHint(context.getString(R.string.partnet_exit_talk), true);//对方已退出实时会话
					iva.finish();
					break;
				}
				Activity a =   AppManager.getAppManager().getActivity(AudioVideoActivity.class);
				if(a != null) {
					// 关闭AudioVideo
					a.finish();
					break;
				}
				Log.d(TAG, "收到了来自"+peerId+"的实时语音聊天：结束本次实时语音聊天指令.");
				break;
			}
			//-----------------------------------实时语音聊天处理 END------------------------------

			default:
			{
				// Unknown codes are only logged; no state changes.
				Log.e(TAG, "【非法】来自"+from_user_id+"的未定义typeu="+typeu+"数据包，无法继续处理，请核实协议定义！！！");
			}
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}    

	/**
	 * 好友在线状态变更处理。
	 * 
	 * @param isWebOnline
	 * @param isPhoneOnline
	 * @param payLoadJson 服务端推送过来的用户上下线通知数据
	 */
	private void isOnline(boolean isWebOnline, boolean isPhoneOnline, String payLoadJson)
	{
		// Applies the combined presence. When both flags are false, the friend is marked offline
		// and any running AudioVideoActivity ends. Otherwise onlineAll, online or onlineWeb is
		// chosen and offline messages are fetched for the uid. Example: case 58 with a stored
		// ONLINE_ALL leaves phone true and web false, so online() is called and the fetch runs.
		Log.d(TAG,"isWebOnline:"+isWebOnline+",isPhoneOnline:"+isPhoneOnline);

		// Web端和手机端都不在线
		if (!isWebOnline && !isPhoneOnline)
		{
			String uid = MessageHelper.pareseRecieveOfflineNotivication(payLoadJson);
			UserElementEntity uee = MyApplication.getInstance(context).getIMClientManager().getRosterProvider().getFriendInfoByUid(uid);
			if(uee != null)
				uee.offline();

			if(AudioVideoActivity.isChatting())
			{
				Activity a =   AppManager.getAppManager().getActivity(AudioVideoActivity.class);
				if(a != null) {
					a.finish();
				}
			}
		}
		else
		{
			// Outside the all-offline branch, the uid is read with the online parser, even when
			// the packet came from case 2 or 58.
			String uid = MessageHelper.pareseRecieveOnlineNotivication(payLoadJson);
			UserElementEntity uee = MyApplication.getInstance(context).getIMClientManager().getRosterProvider().getFriendInfoByUid(uid);
			if(uee != null)
			{
				if(isPhoneOnline && isWebOnline)
					uee.onlineAll();
				else if(isPhoneOnline)
					uee.online();
				else
					uee.onlineWeb();
			}
			
			// 好友上线时，拉取离线消息
			new QueryOfflineChatMsgAsync(context).execute(uid);
		}
	}
	
	/**
	 * 执行退出IM服务器并打回到登录页面的操作（并带出登出的码和原因）。
	 * 
	 * @param payLoadJson 登出的原因说明
	 */
	private void logoutIMServer(String payLoadJson)
	{
		// 退出登录
		IMClientManager.doLogoutIMServer(context, new Observer() {
			// Runs when the IM logout completes. It returns to the login screen, then starts a new
			// login Activity from the application context, with code 10086 and the server's text
			// as extras.
			@Override
			public void update(Observable observable, Object data)
			{
				LoginActivity.systemExit(context, false, true); // 退到登录页面

				Context application = MyApplication.getInstance2();

				Intent login = IntentFactory.createLoginIntent(application);
				// 非Activity上下文启动Activity需要此标志
				login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// 被踢的原因代码
				login.putExtra("code", 10086);
				// 被踢的原因文本
				login.putExtra("message", payLoadJson);

				application.startActivity(login);
			}});
		
		// The download manager is cleared right away, without waiting for the logout callback.
		MyApplication.getInstance(context).getBigFileDownloadManager().clear();
	}

	@Override
	public void onErrorResponse(int errorCode, String errorMessage) {
		// SDK error callbacks are only logged.
		Log.e(TAG, "收到了服务端返回的错误信息：errorCode="+errorCode+", errorMsg="+errorMessage);
	}
	
    /**
     * 对方同意了实时语音聊天邀请后的处理.
     */
	private void processRealTimeVoiceInteractProtocal_forAccept(String peerId) {
		// Reached from the handler's voice-accept case. Only a registered outgoing-voice observer
		// is told, with code 1; unlike the video path, there is no Activity fallback.
		if (peerId == null) {
			return;
		}
		Observer realTimeVoiceCallOutObserver = this.realTimeVoiceCallOutObserver;
		if (realTimeVoiceCallOutObserver != null) {
			realTimeVoiceCallOutObserver.update(null, 1);
		} else {
			Log.d(TAG, "收到了来自"+peerId+"的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
		}
	}

    /**
     * 对方同意了视频聊天邀请后的处理.
     */
	private void processVideoChatRequest_forAccept(String peerUserId) {
		if (peerUserId == null) {
			return;
		}
		// Reached from case 19 and from the handler's video-accept case. The field is read once
		// into a local, so the null check and the call use the same observer.
		Observer videoCallOutObserver = this.videoCallOutObserver;
		if (videoCallOutObserver != null) {
			videoCallOutObserver.update(null, 1);
		} else {
			// Without an observer, the open VideoCallOutActivity starts the session through
			// VVP2PProvider with argument 2 and closes without a reject. peerUserId must parse as
			// a long, and the peer must be in the roster, because the nickname is read from the
			// lookup result directly.
			VideoCallOutActivity aci = (VideoCallOutActivity) AppManager.getAppManager().getActivity(VideoCallOutActivity.class);
			if (aci != null) {
				VVP2PProvider.acceptRequest(aci, 2, Long.parseLong(peerUserId)
						, MyApplication.getInstance(aci).getIMClientManager().getRosterProvider().getFriendInfoByUid(peerUserId).getNickname());
				aci.finishNotSendReject();
			} else {
				Log.d(TAG, "收到了来自"+peerUserId+"的同意视频聊天请求，但videoCallOutObserver与VideoCallOutActivity都为空，so进入视频聊天!");
			}
		}
	}

	public Observer getVideoChatRequestObserver() {
		return videoChatRequestObserver;
	}
	public void setVideoChatRequestObserver(Observer videoChatRequestObserver) {
		this.videoChatRequestObserver = videoChatRequestObserver;
	}

	public Observer getVoiceChatRequestObserver() {
		return voiceChatRequestObserver;
	}

	public void setVoiceChatRequestObserver(Observer voiceChatRequestObserver) {
		this.voiceChatRequestObserver = voiceChatRequestObserver;
	}

	public  Observer getAddMessagesObserver() {
		return addMessagesObserver;
	}
	
	/**
	 * Writes the static field, so the observer set here replaces the one seen by every listener
	 * instance.
	 */
	public  void setAddMessagesObserver(Observer addMessagesObserver) {
		ChatTransDataEventListener.addMessagesObserver = addMessagesObserver;
	}
	public Observer getVideoCallOutObserver() {
		return videoCallOutObserver;
	}

	public void setVideoCallOutObserver(Observer videoCallOutObserver) {
		this.videoCallOutObserver = videoCallOutObserver;
	}

	public Observer getVideoCallComeObserver() {
		return videoCallComeObserver;
	}

	public void setVideoCallComeObserver(Observer videoCallComeObserver) {
		this.videoCallComeObserver = videoCallComeObserver;
	}

	public Observer getRealTimeVoiceCallOutObserver() {
		return realTimeVoiceCallOutObserver;
	}

	public void setRealTimeVoiceCallOutObserver(Observer realTimeVoiceCallOutObserver) {
		this.realTimeVoiceCallOutObserver = realTimeVoiceCallOutObserver;
	}

	public Observer getRealTimeVoiceCallComeObserver() {
		return realTimeVoiceCallComeObserver;
	}

	public void setRealTimeVoiceCallComeObserver(Observer realTimeVoiceCallComeObserver) {
		this.realTimeVoiceCallComeObserver = realTimeVoiceCallComeObserver;
	}
	
	public Observer getReceivedGiftObserverForGiftToolsUI() {
		return receivedGiftObserverForGiftToolsUI;
	}

	public void setReceivedGiftObserverForGiftToolsUI(Observer receivedGiftObserverForGiftToolsUI) {
		this.receivedGiftObserverForGiftToolsUI = receivedGiftObserverForGiftToolsUI;
	}

	public Observer getReceivedGiftObserverForCommonUI() {
		return receivedGiftObserverForCommonUI;
	}

	public void setReceivedGiftObserverForCommonUI(Observer receivedGiftObserverForCommonUI) {
		this.receivedGiftObserverForCommonUI = receivedGiftObserverForCommonUI;
	}

	@Override
	public void onReceiveEvent(int event_id, long currentUserId,byte[] vvCmdObj) {
        // Called by the audio/video SDK. The sender id and the command bytes are packed into a
        // Message and posted, so handling runs on the Handler's thread rather than the caller's.
        Message msg=new Message();
        msg.what=event_id;
        Bundle bundle = new Bundle();
        bundle.putLong("fromAccount", currentUserId);
        bundle.putByteArray("detail", vvCmdObj);
        msg.setData(bundle);
        vvEventHandler.sendMessage(msg);
	}

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that constructed this listener, and handleMessage runs there.
	 */
	@SuppressLint("HandlerLeak") private Handler vvEventHandler=new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
        	// 对方id
        	long fromAccount = msg.getData().getLong("fromAccount", 0);
            // what 1 is a video accept and 2 is a voice accept. A fromAccount of 0, the getLong
            // default, means the sender is missing, and the event is only logged.
            switch(msg.what)
            {
                // 对方同意了实时视频邀请
                case 1:
                	System.out.println("NTMD:2\u540c\u610f\u4e86\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
                	Log.d(TAG, "《VV》《VEDEO》收到来自" + fromAccount + "的实时视频聊天\"同意\"指令。。。");
                	if(fromAccount != 0)
                	{
	                	String peerUserId = String.valueOf(fromAccount);
	                	processVideoChatRequest_forAccept(peerUserId);
                	}
                	else
                		Log.e(TAG, "《VV》《VEDEO》收到来自"+fromAccount+"的实时视频聊天\"同意\"指令，可是fromAccount=0！");

                	break;
                // 对方同意了实时语音邀请
                case 2:
                 	Log.d(TAG, "《VV》《VOICE》收到来自" + fromAccount + "的实时语音聊天\"同意\"指令。。。");
                    if(fromAccount != 0)
                    {
                        String peerId = String.valueOf(fromAccount);
                        processRealTimeVoiceInteractProtocal_forAccept(peerId);
                    }
                    else
                        Log.e(TAG, "《VV》《VOICE》收到来自"+fromAccount+"的实时语音聊天\"同意\"指令，可是fromAccount=0！");
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * 是否正处于通话中（此时收到的新通话请求将直接回复"正忙"）。
     */
    private boolean isIsUseChatChannel() {
        // True when IS_USE_CHAT_CHANNEL is above 10 or either call screen reports an active call.
        // Example: a value of 11 gives true, while 10 gives true only if
        // VoiceCallComeActivity.isBeCalling or AudioVideoActivity.isChatting does.
        return (IS_USE_CHAT_CHANNEL > 10
        		|| VoiceCallComeActivity.isBeCalling()
        		|| AudioVideoActivity.isChatting())
        		? true : false;
    }

}
