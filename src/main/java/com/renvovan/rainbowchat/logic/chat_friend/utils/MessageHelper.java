/*
 * Sends friend chat messages and control commands through SendDataHelper.sendMessageImpl, and
 * parses payloads pushed by the server. The public send*Async methods only pick a type code and a
 * fingerprint, then all go through sendMessageAsync. That method checks that the recipient is in
 * the roster, encrypts and sends on an AsyncTask, and on success writes a local chat item by type,
 * notifies the observer and adds an alarm. The synchronous send* methods return sendMessageImpl's
 * code directly, with 0 meaning sent. The parse* methods either map the JSON onto
 * UserElementEntity with Gson or return the string unchanged.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.welrilix.baselib.BaseLibCache;
import com.welrilix.baselib.tools.DESEncryptUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.im.dto.CMDBody4AddFriendRequest;
import com.renvovan.rainbowchat.im.dto.CMDBody4ProcessFriendRequest;
import com.renvovan.rainbowchat.im.dto.MsgBody4Friend;
import com.renvovan.rainbowchat.logic.alarm.AlarmsProvider;
import com.renvovan.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.renvovan.rainbowchat.network.im.SendDataHelper;

import java.util.List;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友聊天消息及相关控制消息的发送与解析静态帮助类。
 * 
 * 封装静态方法为了方便调用。
 *
 */
public class MessageHelper
{
	private final static String TAG = MessageHelper.class.getSimpleName();

	/**
	 * Gson maps the whole server string straight onto UserElementEntity, so malformed JSON makes
	 * fromJson throw and fields absent from the JSON keep their defaults.
	 */
	public static UserElementEntity parseProcessAdd$Friend$Req_SERVER$TO$A_REJECT_RESULTMessage(String fromServerWholeJsonStr)
	{
		System.out.println("!!!!!!收到服务端发过来的好加友被拒信息："+fromServerWholeJsonStr);
		Gson gson = new Gson();
		// 解析出json数据中包含的本控制消息的实质内容
		return gson.fromJson(fromServerWholeJsonStr, UserElementEntity.class);
	}

	public static UserElementEntity parseProcessAdd$Friend$Req_friend$Info$Server$To$ClientMessage(
			String fromServerWholeJsonStr)
	{
		System.out.println("!!!!!!收到服务端发过来的新好友信息："+fromServerWholeJsonStr);
		Gson gson = new Gson();
		// 解析出json数据中包含的本控制消息的实质内容
		return gson.fromJson(fromServerWholeJsonStr, UserElementEntity.class);
	}

	/**
	 * 解析从服务端转发过来的加好友请求。
	 *
	 * @param fromServerWholeJsonStr 服务端转发过来的加好友请求消息内容（json）
	 * @return 返回解析后的 @link UserElementEntity 对象
	 */
	public static UserElementEntity parseAddFriendRequestInfo_server$to$b(String fromServerWholeJsonStr)
	{
		System.out.println("!!!!!!收到服务端转发的加好友请求："+fromServerWholeJsonStr);
		// Uses the same direct Gson mapping as the two parsers above, here for a friend request
		// forwarded by the server.
		Gson gson = new Gson();
		// 解析出json数据中包含的本控制消息的实质内容
		return gson.fromJson(fromServerWholeJsonStr, UserElementEntity.class);
	}
	
	/**
	 * Online and offline notices have no structure here: the payload is only printed and returned
	 * as is.
	 */
	public static String pareseRecieveOnlineNotivication(String fromServerWholeJsonStr)
	{
		System.out.println("!!!!!!!!!!!!》》收到用户" + fromServerWholeJsonStr + "的上线通知！");
		return fromServerWholeJsonStr;
	}
	
	public static String pareseRecieveOfflineNotivication(String fromServerWholeJsonStr)
	{
		System.out.println("!!!!!!!!!!!!《《收到用户" + fromServerWholeJsonStr + "的下线通知！");
		return fromServerWholeJsonStr;
	}

	/**
	 * 构造一条普通的文本消息并异步发送出去.
	 * 
	 * @param context Activity Context object
	 * @param to_user_uid  接收人的user_uid（注意：不是昵称，不是帐号，是user_uid！！）
	 * @param msg  消息内容
	 * @param observer  发送成功后的回调
	 */
	public static void sendPlainTextMessageAsync(Activity context, String to_user_uid, String msg, Observer observer)
	{
		// Type 0 with a newly generated fingerprint; after a successful send it is recorded as an
		// outgoing text item.
		sendMessageAsync(context, 0, to_user_uid, msg, Protocal.genFingerPrint(), observer);
	}

	/**
	 * 构造一条阅后即焚的文本消息并异步发送出去.
	 *
	 * @param context Activity Context object
	 * @param to_user_uid  接收人的user_uid（注意：不是昵称，不是帐号，是user_uid！！）
	 * @param burnTime  阅后即焚时间，加上10000后作为消息类型
	 * @param msg  消息内容
	 * @param observer  发送成功后的回调
	 */
	public static void sendPlainBurnTextMessageAsync(Activity context, String to_user_uid, int burnTime, String msg, Observer observer)
	{
        // The burn time is folded into the type code: burnTime 30 gives 10030, and the default
        // branch of onPostExecute subtracts 10000 to get it back.
        sendMessageAsync(context, burnTime + 10000, to_user_uid, msg, Protocal.genFingerPrint(), observer);
	}


	/**
	 * 构造一条阅后即焚的图片消息并异步发送出去.
	 *
	 * @param context Activity Context object
	 * @param to_user_uid  接收人的user_uid（注意：不是昵称，不是帐号，是user_uid！！）
	 * @param msg  json格式的消息内容，包含type和msg字段
	 * @param fingerPrint 消息指纹，为空时自动生成
	 * @param observer  发送成功后的回调
	 */
	public static void sendBurnReadImageMessageAsync(Activity context, String to_user_uid, int burnTime, String msg, String fingerPrint, Observer observer) {
try {
		// msg must be a JSON object; if parsing fails the error is only printed, nothing is sent
		// and the observer is never called.
		JSONObject json = new JSONObject(msg);
		if (!json.isNull("type")) {
			int type = json.optInt("type");

			if (type == 1) { // 图片
				// Only type 1 is sent, as code 10001, and a missing or different type is dropped
				// silently. An empty fingerPrint is replaced by a generated one. Code 10001
				// reaches the burn branch of onPostExecute with a limit of 1, which adds no local
				// item.
				sendMessageAsync(context,
						 type + 10000,
						to_user_uid, json.optString("msg"),
						TextUtils.isEmpty(fingerPrint)?Protocal.genFingerPrint():fingerPrint, observer);
			}
		}
	} catch (JSONException e) {
	e.printStackTrace();
}
	}


	/**
	 * 构造一条红包消息并异步发送出去.
	 *
	 * @param context Activity Context object
	 * @param to_user_uid  接收人的user_uid（注意：不是昵称，不是帐号，是user_uid！！）
	 * @param msg  消息内容
	 * @param observer  发送成功后的回调
	 */
	public static void sendRedPacketMessageAsync(Activity context, String to_user_uid, String msg, Observer observer)
	{
		// These wrappers differ only in the type code, and that code selects which ChatDataHelper
		// item is written after success; 7 writes a sent red packet item.
		sendMessageAsync(context, 7, to_user_uid, msg, Protocal.genFingerPrint(), observer);
	}

	/**
	 * 构造一条位置消息并异步发送出去.
	 *
	 * @param context Activity Context object
	 * @param to_user_uid  接收人的user_uid（注意：不是昵称，不是帐号，是user_uid！！）
	 * @param msg  消息内容
	 * @param observer  发送成功后的回调
	 */
	public static void sendLocationMessageAsync(Activity context, String to_user_uid, String msg, Observer observer)
	{
		// The raw location payload is logged at debug level before it is sent.
		Log.d(TAG, msg);
		sendMessageAsync(context, 8, to_user_uid, msg, Protocal.genFingerPrint(), observer);
	}

	/**
	 * 构造一条名片消息并异步发送出去.
	 *
	 * @param context Activity Context object
	 * @param to_user_uid  接收人的user_uid（注意：不是昵称，不是帐号，是user_uid！！）
	 * @param msg  消息内容
	 * @param observer  发送成功后的回调
	 */
	public static void sendBusinessCardMessageAsync(Activity context, String to_user_uid, String msg, Observer observer)
	{
		sendMessageAsync(context, 9, to_user_uid, msg, Protocal.genFingerPrint(), observer);
	}


	/**
	 * 构造一条普通的图片消息并异步发送出去.
	 * 
	 * @param context Activity Context object
	 * @param to_user_uid  接收人的user_uid（注意：不是昵称，不是帐号，是user_uid！！）
	 * @param msg  消息内容
	 * @param observer  发送成功后的回调
	 */
	public static void sendImageMessageAsync(Activity context, String to_user_uid, String msg, String fingerPrint, Observer observer)
	{
		// Image, voice, file and short video take their fingerprint from the caller, and
		// onPostExecute writes no local chat item for types 1, 2, 5 and 6.
		sendMessageAsync(context, 1, to_user_uid, msg, fingerPrint, observer);
	}

	public static void sendExpressionImageMessageAsync(Activity context, String to_user_uid, String msg, Observer observer)
	{
		// Expression images use type 11, which is recorded through
		// addMsgItemToChat_TO_EXPRESSION$SEND after success.
		sendMessageAsync(context, 11, to_user_uid, msg, Protocal.genFingerPrint(), observer);
	}

	/**
	 * 构造一条普通的语音消息并异步发送出去.
	 * 
	 * @param context Activity Context object
	 * @param to_user_uid  接收人的user_uid（注意：不是昵称，不是帐号，是user_uid！！）
	 * @param msg  消息内容
	 * @param observer  发送成功后的回调
	 */
	public static void sendVoiceMessageAsync(Activity context, String to_user_uid, String msg, String fingerPrint, Observer observer)
	{
		sendMessageAsync(context, 2, to_user_uid, msg, fingerPrint, observer);
	}

	/**
	 * 构造一条给别人赠送的礼物消息并异步发送出去.
	 * 
	 * @param context Activity Context object
	 * @param to_user_uid  接收人的user_uid（注意：不是昵称，不是帐号，是user_uid！！）
	 * @param msg  消息内容
	 * @param observer  发送成功后的回调
	 */
	public static void sendGift$For$SendMessageAsync(Activity context, String to_user_uid, String msg, Observer observer)
	{
		// Types 3 and 4 are sent the same way; after success, 3 writes a sent-gift item and 4 a
		// received-gift item.
		sendMessageAsync(context, 3, to_user_uid, msg
				, Protocal.genFingerPrint()
				, observer);
	}

	/**
	 * 构造一条对方给自己赠送的礼物消息并异步发送出去.
	 * 
	 * @param context Activity Context object
	 * @param to_user_uid  接收人的user_uid（注意：不是昵称，不是帐号，是user_uid！！）
	 * @param msg  消息内容
	 * @param observer  发送成功后的回调
	 */
	public static void sendGift$For$GetMessageAsync(Activity context, String to_user_uid, String msg, Observer observer)
	{
		sendMessageAsync(context, 4, to_user_uid, msg
				, Protocal.genFingerPrint()
				, observer);
	}


	/**
	 * 构造一条普通的文件消息并异步发送出去.
	 * 
	 * @param context Activity Context object
	 * @param to_user_uid  接收人的user_uid（注意：不是昵称，不是帐号，是user_uid！！）
	 * @param meta  文件信息对象，会将其转换成json格式的字符串
	 * @param fingerPrint
	 * @param observer  发送成功后的回调
	 */
	public static void sendFileMessageAsync(Activity context, String to_user_uid, FileMeta meta, String fingerPrint, Observer observer)
	{
		// 文件元信息对象要转成json字符串后才能用于网络发送和接收
		String json = new Gson().toJson(meta);
		// FileMeta is sent as Gson JSON under type 5; short video uses the same encoding under
		// type 6.
		sendMessageAsync(context, 5, to_user_uid, json, fingerPrint, observer);
	}

	/**
	 * 仅短视频调用
	 *
	 * @param context
	 * @param to_user_uid
	 * @param meta  文件信息对象
	 * @param fingerPrint
	 * @param observer
	 */
	public static void sendShortVideoMessageAsync(Activity context, String to_user_uid, FileMeta meta, String fingerPrint, Observer observer)
	{
		// 文件元信息对象要转成json字符串后才能用于网络发送和接收
		String json = new Gson().toJson(meta);
		sendMessageAsync(context, 6, to_user_uid, json, fingerPrint, observer);
	}

	/**
	 * 通知已读消息
	 *
	 * @param context
	 * @param to_user_uid  要发送已读的好友的uid
	 * @param fingerPrints  消息指纹列表
	 * @param observer  发送成功后的回调
	 */
	public static void sendReadStatusMessageAsync(Activity context, String to_user_uid, List<String>fingerPrints, int to_gid, Observer observer)
	{
		// 指纹列表转成json字符串后发送
		String json = new Gson().toJson(fingerPrints);
		// The fingerprint list goes out as a JSON array under type 60, which sendMessageAsync
		// sends through sendReadStatusChatMessage without encryption, a local item or an alarm.
		sendMessageAsync(context, 60, to_user_uid, json, Protocal.genFingerPrint(), observer);
	}

	/**
	 * 构造一条聊天消息并异步发送出去，发送成功后按消息类型加入本地聊天记录.
	 * 
	 * @param context Activity Context object
	 * @param chatMessageType  消息类型
	 * @param to_user_uid  接收人的user_uid（注意：不是昵称，不是帐号，是user_uid！！）
	 * @param chat_text  消息内容
	 * @param fingerPrint  消息指纹
	 * @param observer  发送成功后的回调
	 */
	@SuppressLint("StaticFieldLeak")
	private static void sendMessageAsync(Activity context, final int chatMessageType
			, String to_user_uid, String chat_text, final String fingerPrint
            , Observer observer)
	{
		// Null or empty content returns at once, with no toast and no observer call.
		if(chat_text == null || chat_text.length() <= 0)
			return;

		// 从好友列表中取出此好友的信息
		final UserElementEntity currentChattingUser = MyApplication.getInstance(context).getIMClientManager().getRosterProvider().getFriendInfoByUid(to_user_uid);

		// 不是好友则不发送
		if(currentChattingUser == null)
		{
			// A recipient missing from the roster is refused here, before any network work, with
			// only a warning toast.
			WidgetUtils.showToastLong(context, "ID:"+ to_user_uid+" is not your lover, please check it!", WidgetUtils.ToastType.WARN);
			return;
		}
		// The observer is the task's only parameter and is read back in doInBackground.
		// onPostExecute runs on the main thread, so local records, the observer call and toasts
		// all happen there.
		new AsyncTask<Object, Integer, Integer>(){

			private Observer sucessObs = null;
		    @Override  
		    protected  Integer doInBackground(Object... params) { 
		    	// execute(observer) passes a one-element array, so params[0] is the observer and
		    	// may be null.
		    	if(params != null)
		    		sucessObs = (Observer)params[0];
		    	
		    	// Read receipts skip encryption and MsgBody4Friend wrapping, and their JSON array
		    	// goes out unchanged.
		    	if(chatMessageType == 60)
		    	{
		    		return sendReadStatusChatMessage(context, currentChattingUser.getUser_uid(), chat_text, fingerPrint);
		    	}
		    	else
		    	{
		    		// 先加密消息内容，加密失败时使用原文
					String encrypt = DESEncryptUtil.encode(BaseLibCache.getEncryp(), chat_text);
		    		// 构造消息对象
		    		MsgBody4Friend messageBody = MsgBody4Friend.constructFriendChatMsgBody(
							MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid()// 发送方
									, to_user_uid// 接收方
									, TextUtils.isEmpty(encrypt)?chat_text:encrypt //msg
									, chatMessageType); //type

					// The body's sender comes from getLocalUserInfo, so a local user must be
					// present. The receiver inside the body is to_user_uid as given, while the
					// send uses the roster entry's uid. Revokes and other types reach
					// sendMessageImpl with identical arguments.
					if (chatMessageType == 10)
						return sendRevokeChatMessage(context, currentChattingUser.getUser_uid(), messageBody, fingerPrint);
		    		else
						return sendChatMessage(context, currentChattingUser.getUser_uid(), messageBody, fingerPrint);

		    	}
		    }
		    
		    @Override  
		    protected void onPostExecute(Integer code) { 
		    	// Any code other than 0 only logs and shows the error toast; no local item,
		    	// observer call or alarm follows.
		    	if(code == 0)
		    	{
					switch (chatMessageType) {
						case 0: // 文本消息
							ChatDataHelper.addMsgItemToChat_TO_TEXT(context, to_user_uid, chat_text, fingerPrint);
							break;
						case 60: // 已读状态消息
							break;
						case 1: // 图片消息
						case 2: // 语音消息
						case 5: // 文件消息
						case 6: // 短视频消息
							break;
						case 7: // 红包消息
							ChatDataHelper.addMsgItemToChat_TO_REDPACKET$FOR$SEND(context, to_user_uid, chat_text, fingerPrint);
							break;
						case 8: // 位置消息
							ChatDataHelper.addMsgItemToChat_TO_LOCATION$FOR$SEND(context, to_user_uid, chat_text, fingerPrint);
							break;
						case 9: //消息内容属于名片时
							ChatDataHelper.addMsgItemToChat_TO_BUSINESS_CARD$FOR$SEND(context, to_user_uid, chat_text, fingerPrint);
							break;
						case 11: //消息内容属于表情时
							ChatDataHelper.addMsgItemToChat_TO_EXPRESSION$SEND(context, to_user_uid, chat_text, fingerPrint);
							break;

						case 3: //消息内容属于赠送的礼物时
							ChatDataHelper.addMsgItemToChat_TO_GIFT$FOR$SEND(context, to_user_uid, chat_text, fingerPrint);
							break;
						case 4: //消息内容属于给自己的礼物时
							ChatDataHelper.addMsgItemToChat_TO_GIFT$FOR$GET(context, to_user_uid, chat_text, fingerPrint);
							break;
						case 10: // 撤回消息
							ChatDataHelper.addMsgItemToChat_TO_Recall(context, to_user_uid, chat_text, fingerPrint);
							break;

						// Examples: type 10000 (burnTime 0) gives burnedLimitSecond 0 and is
						// recorded as a burn item; 10001 gives 1 and records nothing; a type below
						// 10000 that has no case, such as 12, is recorded as plain text.
						default:
							// 类型值不小于10000的为阅后即焚消息，其余按文本消息处理
							if (chatMessageType < 10000) {
								ChatDataHelper.addMsgItemToChat_TO_TEXT(context, to_user_uid, chat_text, fingerPrint);
							} else{
								int burnedLimitSecond = chatMessageType - 10000;
								if (burnedLimitSecond == 1) {
									break;
								} else if (burnedLimitSecond == 0) {
									ChatDataHelper.addMsgItemToChat_TO_BURN(context, to_user_uid, burnedLimitSecond, chat_text, fingerPrint);
								}
							}
							break;
					}
					// The observer gets update(null, null), so it learns only that the send
					// succeeded.
					if(sucessObs != null) {
						sucessObs.update(null, null);
					}

					// Every successful send except a read receipt also adds a local chat alarm
					// with the original, unencrypted text and the type code.
					if(chatMessageType != 60) {
						AlarmsProvider.addChatMsgAlarmForLocal(context, currentChattingUser, chat_text
								, chatMessageType);
					}
		    	}
		    	else
		    	{
		    		Log.e(TAG, "网络发送数据失败，错误码：code="+code);
		    		WidgetUtils.showToast(context, context.getString(R.string.chat_message_send_error)
		    				, WidgetUtils.ToastType.ERROR);
		    	}
		    } 
		}.execute(observer);
    }

	/**
	 * Sends the Gson JSON of the body with the given fingerprint and code 3, with the boolean
	 * argument true.
	 */
	public static int sendChatMessage(Context context
			, String currentChattingFriendUid, MsgBody4Friend messageBody, String fingerPrint)
	{
		return SendDataHelper.sendMessageImpl(context, currentChattingFriendUid
				, new Gson().toJson(messageBody)
				, true, fingerPrint, 3);
	}

	/**
	 * Identical call to sendChatMessage; a revoke differs only in the type set inside messageBody.
	 */
	public static int sendRevokeChatMessage(Context context
			, String currentChattingFriendUid, MsgBody4Friend messageBody, String fingerPrint)
	{
		return SendDataHelper.sendMessageImpl(context, currentChattingFriendUid
				, new Gson().toJson(messageBody)
				, true, fingerPrint, 3);
	}

	/**
	 * The body string is passed as is, without Gson, with code 60 and false as the boolean
	 * argument.
	 */
	public static int sendReadStatusChatMessage(Context context, String currentChattingFriendUid
			, String messageBody, String fingerPrint)
	{
		return SendDataHelper.sendMessageImpl(context, currentChattingFriendUid
				, messageBody
				, false, fingerPrint, 60);

	}

	/**
	 * Friend request commands are sent to uid "0" instead of a friend and use the overload without
	 * a fingerprint: code 5 here, 8 to agree and 9 to reject.
	 */
	public static int sendAddFriendRequestToServerMessage(Context context
														  , CMDBody4AddFriendRequest messageBody)
	{
		return SendDataHelper.sendMessageImpl(context, "0"
				, new Gson().toJson(messageBody)
				, true
				, 5);
	}

	public static int sendAddFriendRequestToServerMessage(Context context
		, String to_user_uid, String add_desc)
	{
		// Requires a local user whose uid becomes the requester; the description is sent as given.
		CMDBody4AddFriendRequest messageBody = new CMDBody4AddFriendRequest();
		// 当前登录用户的uid
		messageBody.setLocalUserUid(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid());
		messageBody.setFriendUserUid(to_user_uid);
		messageBody.setDesc(add_desc);

		return sendAddFriendRequestToServerMessage(context, messageBody);
	}

	public static int sendProcessAdd$Friend$Req_B$To$Server_AGREEMessage(Context context
			, CMDBody4ProcessFriendRequest messageBody)
	{
		return SendDataHelper.sendMessageImpl(context, "0"
				, new Gson().toJson(messageBody)
				, true
				,  8);
	}

	public static int sendProcessAdd$Friend$Req_B$To$Server_REJECTMessage(Context context
			, CMDBody4ProcessFriendRequest messageBody)
	{
		return SendDataHelper.sendMessageImpl(context, "0"
				, new Gson().toJson(messageBody)
				, true
				,  9);
	}

	/**
	 * 结束音视频（从a端发出）。
	 * 
	 * @param context
	 * @param currentChattingFriendUid b用户的uid（结束对象）
	 * @param messageBody （消息json）
	 * 
	 * @return 发送成功返回0，否则直接返回错误码。
	 * @see SendDataHelper#sendMessageImpl
	 */
	public static int sendVideoAndVoice$EndChatting_from$a(Context context, String currentChattingFriendUid, String messageBody)
	{
		// Call-signalling sends pass the prepared JSON untouched, and these methods differ only in
		// code: 14, 35, 15, 16, 17, 18, 19 and 20, in the order they appear.
		return SendDataHelper.sendMessageImpl(context, currentChattingFriendUid, messageBody
				, true
				, 14);
	}

	/**
	 * 实时语音（从a端发出）。
	 *
	 * @param context
	 * @param currentChattingFriendUid b用户的uid
	 * @param messageBody （消息json）
	 *
	 * @return 发送成功返回0，否则直接返回错误码。
	 * @see SendDataHelper#sendMessageImpl
	 */
	public static int sendVoice$EndChatting_from$a(Context context, String currentChattingFriendUid, String messageBody)
	{
		return SendDataHelper.sendMessageImpl(context, currentChattingFriendUid, messageBody
				, true
				, 35);
	}

	/**
	 * 切换到“语音”通话模式（从a端发出）。
	 * 
	 * @param context
	 * @param currentChattingFriendUid b用户的uid
	 * @param messageBody （消息json）
	 * 
	 * @return 发送成功返回0，否则直接返回错误码。
	 * @see SendDataHelper#sendMessageImpl
	 */
	public static int sendVideoAndVoice$SwitchToVoiceOnly_from$a(Context context, String currentChattingFriendUid, String messageBody)
	{
		return SendDataHelper.sendMessageImpl(context, currentChattingFriendUid, messageBody
				, true
				, 15);
	}
	
	/**
	 * 切换到“语音+视频”通话模式（从a端发出）。
	 * 
	 * @param context
	 * @param currentChattingFriendUid b用户的uid
	 * @param messageBody （消息json）
	 * 
	 * @return 发送成功返回0，否则直接返回错误码。
	 * @see SendDataHelper#sendMessageImpl
	 */
	public static int sendVideoAndVoice$SwitchToVoiceAndVideo_from$a(Context context, String currentChattingFriendUid, String messageBody)
	{
		return SendDataHelper.sendMessageImpl(context, currentChattingFriendUid, messageBody
				, true
				, 16);
	}
	
	/**
	 * The call-signalling parse methods do no decoding: each returns its argument unchanged.
	 */
	public static String pareseVideoAndVoiceRequest$Requestting_from$a(String messageBody)
	{
		return messageBody;
	}


	/**
	 * 发起音视频通话请求（从a端发出）。
	 *
	 * @param messageBody 消息json
	 *
	 * @return 发送成功返回0，否则直接返回错误码。
	 * @see SendDataHelper#sendMessageImpl
	 */
	public static int sendVideoAndVoiceRequest$Requestting_from$a(Context context, String currentChattingFriendUid, String messageBody)
	{
		return SendDataHelper.sendMessageImpl(context, currentChattingFriendUid, messageBody
				, true
				, 17);
	}

	public static int sendVideoAndVoiceRequest$Abort_from$a(Context context, String currentChattingFriendUid, String messageBody)
	{
		return SendDataHelper.sendMessageImpl(context, currentChattingFriendUid, messageBody
				, true
				, 18);
	}

	public static int sendVideoAndVoiceRequest$Accept_to$a(Context context, String currentChattingFriendUid, String messageBody) {
		return SendDataHelper.sendMessageImpl(context
				, currentChattingFriendUid, messageBody
				, true, 19);
	}

	public static int sendVideoAndVoiceRequest$Reject_to$a(Context context, String currentChattingFriendUid, String messageBody)
	{
		return SendDataHelper.sendMessageImpl(context
				, currentChattingFriendUid, messageBody
				, true, 20);
	}

	public static void sendRevokeMessageAsync(Activity ac, String to_user_uid, String msg, Observer observer) {

		// Revokes use type 10, which sendMessageAsync records with addMsgItemToChat_TO_Recall
		// after a successful send.
		sendMessageAsync(ac, 10, to_user_uid, msg, Protocal.genFingerPrint(), observer);
	}


	public static String pareseVideoAndVoiceRequest$Abort_from$a(String currentChattingFriendUid) {
        return currentChattingFriendUid;
    }

	public static String parseAddFriendRequestResponse_for$error_server$to$a(String fromServerWholeJsonStr) {
		return fromServerWholeJsonStr;
	}

    public static String pareseVideoAndVoiceRequest$Accept_to$a(String currentChattingFriendUid) {
        return currentChattingFriendUid;
    }

	public static String pareseVideoAndVoiceRequest$Reject_to$a(String fromServerWholeJsonStr) {
		return fromServerWholeJsonStr;
	}

    public static String pareseVideoAndVoice$SwitchToVoiceOnly_from$a(String currentChattingFriendUid) {
        return currentChattingFriendUid;
    }

    public static String pareseVideoAndVoice$SwitchToVoiceAndVideo_from$a(String fromServerWholeJsonStr) {
		return fromServerWholeJsonStr;
	}

    public static String pareseVideoAndVoice$EndChatting_from$a(String fromServerWholeJsonStr) {
        return fromServerWholeJsonStr;
    }
}
