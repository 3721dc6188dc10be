/*
 * Posts status-bar notifications for chat events through NotificationHelperEx. Each public method
 * picks a fixed id for its category, an intent to open on tap, a title and a text, then calls
 * show. All four add-friend events share one id. The temp-chat and group-message methods first
 * decrypt text messages with decodeIfNeed, then format the content through
 * ChatDataHelper.parseMessageForShow. cancalAllNotification clears every notification of the app
 * through the platform NotificationManager.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welrilix.baselib.BaseLibCache;
import com.welrilix.baselib.tools.DESEncryptUtil;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.text.MessageFormat;

/**
 * 状态栏通知（Notification）提示帮助类。
 * <p>
 * 通知通过 {@link NotificationHelperEx} 发出（由本APP的消息提示音设置决定是否有声音），
 * 点击通知后进入对应的界面：好友消息进入与该好友的聊天界面、临时聊天消息进入临时聊天界面、
 * 群聊消息进入群聊界面、实时语音请求进入聊天界面并重新弹出来电，其它系统通知进入主界面。
 */
public class NotificationPromptHelper
{
	/** 好友聊天消息通知id */
	public final static int NOTIFICATION_ID_FRIEND_MESSAGE = 1001;
	/** 临时聊天消息通知id */
	public final static int NOTIFICATION_ID_TEMP_CHAT_MESSAGE = 1002;
	/** 群聊消息通知id */
	public final static int NOTIFICATION_ID_GROUP_MESSAGE = 1003;
	/** 加好友相关（请求、被拒、出错、成功）通知id */
	public final static int NOTIFICATION_ID_ADD_FRIEND = 1004;
	/** 被邀请入群通知id */
	public final static int NOTIFICATION_ID_BE_INVITED_GROUP = 1005;
	/** 视频通话请求通知id */
	public final static int NOTIFICATION_ID_VIDEO_CALL = 1006;
	/** 实时语音通话请求通知id */
	public final static int NOTIFICATION_ID_VOICE_CALL = 1007;

	/**
	 * 收到好友聊天消息的通知。
	 *
	 * @param friendUid 好友uid
	 * @param nickName 好友昵称
	 * @param messageForShow 已处理为可显示文本的消息内容
	 */
	public static void showRecievedFriendMessageNotivication(Context context, String friendUid, String nickName, String messageForShow)
	{
		// messageForShow is used as given here, unlike the temp-chat and group methods, which
		// decode and format raw content.
		show(context, NOTIFICATION_ID_FRIEND_MESSAGE, IntentFactory.createChatIntent(context, friendUid)
				, nickName, nickName + ": " + messageForShow);
	}

	/**
	 * 收到临时聊天（陌生人）消息的通知。
	 *
	 * @param msgType 消息类型（ty）
	 * @param message 消息内容（文本消息可能是加密的）
	 * @param fromUid 发送者uid
	 * @param fromNickName 发送者昵称
	 */
	public static void showATempChatMsgNotivication(Context context, int msgType, String message, String fromUid, String fromNickName)
	{
		// Decode first, so parseMessageForShow receives plain text rather than cipher text.
		String content = ChatDataHelper.parseMessageForShow(context, decodeIfNeed(message, msgType), msgType);
		show(context, NOTIFICATION_ID_TEMP_CHAT_MESSAGE, IntentFactory.createTempChatIntent(context, fromUid, fromNickName)
				, fromNickName, fromNickName + ": " + content);
	}

	/**
	 * 收到群聊消息的通知。
	 *
	 * @param isWorldChat 是否世界频道
	 * @param msgType 消息类型（ty）
	 * @param message 消息内容（文本消息可能是加密的）
	 * @param fromNickName 发送者昵称
	 * @param groupId 群id
	 * @param groupName 群名称
	 */
	public static void showAGroupChatMsgNotification(Context context, boolean isWorldChat, int msgType, String message
			, String fromNickName, String groupId, String groupName)
	{
		String content = ChatDataHelper.parseMessageForShow(context, decodeIfNeed(message, msgType), msgType);
		// World chat uses a fixed title in place of the group name. The sender's nickname still
		// prefixes the text.
		String title = isWorldChat ? context.getString(R.string.chathelpers_notification_world_chat) : groupName;
		show(context, NOTIFICATION_ID_GROUP_MESSAGE, IntentFactory.createGroupChatIntent(context, groupId, groupName)
				, title, fromNickName + ": " + content);
	}

	/**
	 * 加好友请求出错时服务端返回的提示的通知。
	 *
	 * @param errorMessage 服务端返回的出错提示
	 */
	public static void showAddFriendRequest_RESPONSE$FOR$ERROR_SERVER$TO$ANotivication(Context context, String errorMessage)
	{
		// The server's error message is shown as the text; tapping opens the main screen.
		show(context, NOTIFICATION_ID_ADD_FRIEND, IntentFactory.createPortalIntent(context)
				, context.getString(R.string.chathelpers_notification_add_friend_error), errorMessage);
	}

	/**
	 * 收到别人发来的加好友请求的通知。
	 */
	public static void showAddFriendRequestNotivication(Context context, UserElementEntity requester)
	{
		show(context, NOTIFICATION_ID_ADD_FRIEND, IntentFactory.createPortalIntent(context)
				, context.getString(R.string.chathelpers_notification_add_friend_request_title)
				, MessageFormat.format(context.getString(R.string.chathelpers_notification_add_friend_request), requester.getNickname()));
	}

	/**
	 * 加好友成功、新好友已加入好友列表的通知。
	 */
	public static void showNewFriendAddSucessNotivication(Context context, String nickName, String friendUid)
	{
		show(context, NOTIFICATION_ID_ADD_FRIEND, IntentFactory.createChatIntent(context, friendUid)
				, nickName, MessageFormat.format(context.getString(R.string.chathelpers_notification_new_friend), nickName));
	}

	/**
	 * 对方拒绝了我的加好友请求的通知。
	 */
	public static void showAddFriendBeRejectNotivication(Context context, UserElementEntity friend)
	{
		show(context, NOTIFICATION_ID_ADD_FRIEND, IntentFactory.createPortalIntent(context)
				, friend.getNickname()
				, MessageFormat.format(context.getString(R.string.chathelpers_notification_add_friend_be_reject), friend.getNickname()));
	}

	/**
	 * 被邀请加入群聊的通知。
	 */
	public static void showMyselfBeInvitedGroupNotivication(Context context, String groupName, String groupId)
	{
		show(context, NOTIFICATION_ID_BE_INVITED_GROUP, IntentFactory.createGroupChatIntent(context, groupId, groupName)
				, groupName, MessageFormat.format(context.getString(R.string.chathelpers_notification_be_invited_group), groupName));
	}

	/**
	 * 收到视频通话请求（聊天界面未在前台、无法直接弹出来电界面）时的通知。
	 */
	public static void showVoiceAndVideoRequestNotivication(Context context, String friendUid, String nickName)
	{
		show(context, NOTIFICATION_ID_VIDEO_CALL, IntentFactory.createChatIntent(context, friendUid)
				, nickName, MessageFormat.format(context.getString(R.string.chathelpers_notification_video_request), nickName));
	}

	/**
	 * 收到实时语音通话请求（无法直接弹出来电界面）时的通知：点击后进入聊天界面，
	 * 由聊天界面重新弹出来电（超时则提示）。
	 */
	public static void showRealTimeVoiceRequestNotification(Context context, String friendUid, String nickName)
	{
		// The timestamp is taken when the notification is posted, not when it is tapped, so the
		// chat screen can tell how old the call request is.
		show(context, NOTIFICATION_ID_VOICE_CALL, IntentFactory.createChatIntent(context, friendUid, true, System.currentTimeMillis())
				, nickName, MessageFormat.format(context.getString(R.string.chathelpers_notification_voice_request), nickName));
	}

	/**
	 * 清除本APP发出的全部通知（如注销、退出时）。
	 */
	public static void cancalAllNotification(Context context)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// getSystemService can return null, in which case nothing is cleared.
		if(nm != null)
			nm.cancelAll();
	}

	private static void show(Context context, int nid, Intent intent, String title, String tickerMsg)
	{
		// The app name and logo are the same for every notification; only the title and text vary.
		NotificationHelperEx.addNotificaction(nid, context, intent, R.mipmap.ic_logo
				, context.getString(R.string.app_name), title, tickerMsg, true, true);
	}

	/**
	 * 文本类消息在网络上传输时是加密的，显示前先尝试解密（解密失败时按原文显示）。
	 */
	private static String decodeIfNeed(String message, int msgType)
	{
		// Only msgType 0 is decrypted. Other types, and null or empty text, are returned
		// unchanged; for example, msgType 2 passes straight through.
		if(msgType != 0 || TextUtils.isEmpty(message))
			return message;
		String decoded = DESEncryptUtil.decode(BaseLibCache.getEncryp(), message);
		// An empty or null result means decryption failed, so the original text is shown instead.
		return TextUtils.isEmpty(decoded) ? message : decoded;
	}
}
