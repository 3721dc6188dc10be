package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.content.Context;

import com.renvovan.rainbowchat.network.im.SendDataHelper;

/**
 * 实时语音通话信令的发送与解析静态帮助类。
 * <p>
 * 与 {@link MessageHelper} 中的视频通话信令（typeu 17～20）同一模式：消息体就是发起方（a端）
 * 自己的uid，接收方解析出的就是对方uid。本类使用的IM协议类型（typeu）与接收端
 * ChatTransDataEventListener 中的处理一一对应：
 * <ul>
 *     <li>31：实时语音通话请求（从a端发出）；</li>
 *     <li>32：取消实时语音通话请求（从a端发出）；</li>
 *     <li>34：拒绝实时语音通话请求（b端发给a端）；</li>
 *     <li>98/99：正忙（语音/视频通话，b端发给a端）；</li>
 *     <li>35：结束实时语音通话（由 {@link MessageHelper#sendVoice$EndChatting_from$a} 发出）。</li>
 * </ul>
 */
public class RealTimeVoiceMessageHelper
{
	/** 实时语音通话请求 */
	public static final int TYPEU_REAL_TIME_VOICE_REQUEST = 31;
	/** 取消实时语音通话请求 */
	public static final int TYPEU_REAL_TIME_VOICE_ABORT = 32;
	/** 拒绝实时语音通话请求 */
	public static final int TYPEU_REAL_TIME_VOICE_REJECT = 34;

	/**
	 * 发起实时语音通话请求（从a端发出）。
	 *
	 * @param context 上下文
	 * @param currentChattingFriendUid b用户的uid（被呼叫者）
	 * @param myUid 本地用户（呼叫者）的uid，即消息内容
	 * @param flag 调用方目前总是传false，一对一通话的信令不使用它
	 * @param extra 调用方目前总是传-1，一对一通话的信令不使用它
	 * @return 发送成功返回0，否则直接返回错误码
	 * @see SendDataHelper#sendMessageImpl
	 */
	public static int sendRealTimeVoiceRequest$Requestting_from$a(Context context, String currentChattingFriendUid, String myUid
			, boolean flag, int extra)
	{
		// The body is only the caller's uid, and the receiver reads it as the peer's uid. flag and
		// extra do not reach the message.
		return SendDataHelper.sendMessageImpl(context, currentChattingFriendUid, myUid
				, true, TYPEU_REAL_TIME_VOICE_REQUEST);
	}

	/**
	 * 取消已发出的实时语音通话请求（从a端发出）。
	 *
	 * @return 发送成功返回0，否则直接返回错误码
	 */
	public static int sendVideoAndVoiceRequest$Abort_from$a(Context context, String currentChattingFriendUid, String myUid)
	{
		// Abort carries the same body as the request, so the receiver matches it to the request by
		// uid.
		return SendDataHelper.sendMessageImpl(context, currentChattingFriendUid, myUid
				, true, TYPEU_REAL_TIME_VOICE_ABORT);
	}

	/**
	 * 拒绝对方的实时语音通话请求（从b端发给a端）。
	 *
	 * @param flag 调用方目前总是传false，一对一通话的信令不使用它
	 * @param extra 调用方目前总是传-1，一对一通话的信令不使用它
	 * @return 发送成功返回0，否则直接返回错误码
	 */
	public static int sendVideoAndVoiceRequest$Reject_to$a(Context context, String currentChattingFriendUid, String myUid
			, boolean flag, int extra)
	{
		return SendDataHelper.sendMessageImpl(context, currentChattingFriendUid, myUid
				, true, TYPEU_REAL_TIME_VOICE_REJECT);
	}

	/**
	 * 通知对方本端正忙（正处于通话中），从b端发给a端。
	 *
	 * @param busyType 忙线指令的协议类型：98 表示实时语音通话正忙，99 表示视频通话正忙
	 * @return 发送成功返回0，否则直接返回错误码
	 */
	public static int sendVideoAndVoiceBusy$Reject_to$a(Context context, String currentChattingFriendUid, String myUid, int busyType)
	{
		// busyType goes out as the protocol type unchanged. Pass only 98 or 99, the two values the
		// receiver handles as busy.
		return SendDataHelper.sendMessageImpl(context, currentChattingFriendUid, myUid
				, true, busyType);
	}

	/**
	 * 解析实时语音通话请求：返回请求发起方的uid。
	 */
	public static String pareseRealTimeVoiceRequest$Requestting_from$a(String messageBody)
	{
		// Bodies are plain uids, so every parse method returns its input unchanged, and null stays
		// null.
		return messageBody;
	}

	/**
	 * 解析取消实时语音通话请求：返回取消方的uid。
	 */
	public static String pareseRealTimeVoiceRequest$Abort_from$a(String messageBody)
	{
		return messageBody;
	}

	/**
	 * 解析拒绝实时语音通话请求：返回拒绝方的uid。
	 */
	public static String pareseRealTimeVoiceRequest$Reject_to$a(String messageBody)
	{
		return messageBody;
	}

	/**
	 * 解析结束实时语音通话通知：返回结束方的uid。
	 */
	public static String pareseRealTimeVoice$EndChatting_from$a(String messageBody)
	{
		return messageBody;
	}
}
