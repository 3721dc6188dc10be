package com.renvovan.rainbowchat.logic.chat_guest.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.logic.alarm.AlarmsProvider;
import com.renvovan.rainbowchat.network.im.SendDataHelper;

import java.text.MessageFormat;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 负责临时聊天应用层协议的工具类。
 *
 */
public class TMessageHelper
{
	/**
	 * Tag for Log output from the send path.
	 */
	private final static String TAG = TMessageHelper.class.getSimpleName();
	
	/**
	 * 解析服务端发过来的临时聊天消息（json格式）。
	 *
	 * @param messageFomServer 服务端发过来的json内容
	 * @return 处理好的临时聊天消息包的结构体表示对象
	 */
	public static MsgBody4Guest parseTempChatMsg_SERVER$TO$B_Message(String messageFomServer) {
		// Prints the full raw JSON to standard output for every received message.
		System.out.println("!!!!!!收到服务端发过来的临时聊天信息："+messageFomServer);
		// Gson returns null for null or empty input and throws JsonSyntaxException for malformed
		// JSON, so callers must handle both.
		return new Gson().fromJson(messageFomServer, MsgBody4Guest.class);
    }
	
	/**
	 * 异步发送一条临时聊天文本消息（本方法将立即返回）。
	 *
	 * @param activity 用于显示提示信息的Activity
	 * @param tempChatFriendUID 临时聊天对象的UID
	 * @param tempChatFriendName 临时聊天对象的昵称
	 * @param text 将要发送的消息内容
	 * @param sucessObs 消息发送成功之后的回调（可为null）
	 */
	public static void sendPlainTextMessageAsync(final Activity activity, final String tempChatFriendUID, final String tempChatFriendName, final String text, Observer sucessObs) {
		// Type 0 is text. A new fingerprint is made on each call, so a resent text goes out under
		// a fingerprint different from the first attempt.
		sendMessageAsync(activity, 0, tempChatFriendUID, tempChatFriendName, text, Protocal.genFingerPrint(), sucessObs);
	}
	
	/**
	 * 异步发送一条临时聊天图片消息（本方法将立即返回）。
	 *
	 * @param activity 用于显示提示信息的Activity
	 * @param tempChatFriendUID 临时聊天对象的UID
	 * @param tempChatFriendName 临时聊天对象的昵称
	 * @param msgBody 将要发送的消息内容
	 * @param fingerPrintOfProtocal 消息的指纹id
	 * @param sucessObs 消息发送成功之后的回调（可为null）
	 */
	public static void sendImageMessageAsync(Activity activity, String tempChatFriendUID, String tempChatFriendName,String msgBody, String fingerPrintOfProtocal, Observer sucessObs) {
		// Type 1 is image. The caller supplies the fingerprint so it can match an entry it already
		// created.
		sendMessageAsync(activity, 1, tempChatFriendUID, tempChatFriendName, msgBody, fingerPrintOfProtocal, sucessObs);
	}
	
	/**
	 * 异步发送一条临时聊天语音消息（本方法将立即返回）。
	 *
	 * @param activity 用于显示提示信息的Activity
	 * @param tempChatFriendUID 临时聊天对象的UID
	 * @param tempChatFriendName 临时聊天对象的昵称
	 * @param msgBody 将要发送的消息内容
	 * @param fingerPrintOfProtocal 消息的指纹id
	 * @param sucessObs 消息发送成功之后的回调（可为null）
	 */
	public static void sendVoiceMessageAsync(Activity activity, String tempChatFriendUID, String tempChatFriendName,String msgBody, String fingerPrintOfProtocal, Observer sucessObs) {
		// Type 2 is voice, with a caller-supplied fingerprint as for images.
		sendMessageAsync(activity, 2, tempChatFriendUID, tempChatFriendName, msgBody, fingerPrintOfProtocal, sucessObs);
	}
	
	/**
	 * 异步发送一条临时聊天消息（本方法将立即返回）。
	 * <p>
	 * 如果对方已是好友，则只给出提示，不会发送。
	 * 
	 * @param activity 用于显示提示信息的Activity
	 * @param tempChatMsgType 消息类型：
	 *            0 表示文本消息
	 *            1 表示图片消息
	 *            2 表示语音消息
	 * @param tempChatFriendUID 临时聊天对象的UID
	 * @param tempChatFriendName 临时聊天对象的昵称
	 * @param text 将要发送的消息内容（为空时不发送）
	 * @param fingerPrint 消息的指纹id
	 * @param obs 消息发送成功之后的回调（可为null）
	 */
	private static void sendMessageAsync(final Activity activity, final int tempChatMsgType, final String tempChatFriendUID
			, final String tempChatFriendName
			, final String text, final String fingerPrint, final Observer obs) {
        // Null or empty text returns at once, with no toast, no callback and no alarm.
        if(text != null && text.length() > 0) {

			// The roster check runs on the caller's thread before any network work. A friend only
			// gets the warning toast and nothing is sent.
			if(MyApplication.getInstance(activity).getIMClientManager().getRosterProvider().isUserInRoster(tempChatFriendUID)){
				// 对方已经是好友，提示用户不再走临时聊天
				WidgetUtils.showToastLong(activity
						, MessageFormat.format(activity.getString(R.string.temp_chat_has_already_be_friend)
								, tempChatFriendName == null ? "He/She" : tempChatFriendName)
						, WidgetUtils.ToastType.WARN);
			} else {
				// The send runs in doInBackground. onPostExecute runs on the UI thread, where the
				// list, callback and toasts are touched.
				new AsyncTask<Object, Integer, Integer>(){

					/** 发送成功时的observer回调*/
					private Observer sucessObs = null;

					@Override
					protected Integer doInBackground(Object... params)
					{
						// execute(obs) always passes a one-element array, so params is never null
						// here. params[0] is null when no observer was given.
						if(params!=null)
						{
							sucessObs = (Observer)params[0];
						}

						// Uses the same fingerprint as the local text entry added on success, so
						// both refer to one message.
						int code = sendChatMessage(activity, tempChatMsgType, tempChatFriendUID, text, fingerPrint);
						return code;
					}

					@Override
					protected void onPostExecute(Integer code)
					{
						// 0 means sent; any other value is an error code from the send layer.
						if(code == 0)
						{
							// 为了即时显示，就直接把文本消息构建到消息对象数据集合中了
							switch (tempChatMsgType) {
								// Only text gets a local entry here. Image and voice types add
								// nothing at this point.
								case 1:
								case 2:
									break;
								default:
									TChatDataHelper.addMsgItemToChat_TO_TEXT(activity, tempChatFriendUID, text, fingerPrint);
									break;
							}

							// Runs after the text entry is added and before the local alarm, with
							// both arguments null.
							if(sucessObs != null)
								sucessObs.update(null, null);

							// 发送成功后本地需要立即加入通知数据哦
							AlarmsProvider.addATempChatMsgAlarmForLocal(activity, tempChatMsgType, tempChatFriendUID, tempChatFriendName, text);
						}
						// 发送数据失败时（发送结果直接弹出提示哦）
						else
						{
							// On failure nothing is stored locally: no entry, no callback, no
							// alarm.
							Log.e(TAG, "网络发送数据失败，错误码：code=" + code);
							WidgetUtils.showToast(activity, activity.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
						}
					}
				}.execute(obs);
			}
        }
    }
	
	/**
	 * 发送一条临时聊天消息（本方法在本线程中同步执行）。
	 *  
	 * @param context 上下文对象
	 * @param messageType 消息类型：
	 *            0 表示文本消息
	 *            1 表示图片消息
	 *            2 表示语音消息
	 * @param toPrivateChatFriendUID 消息接收者id
	 * @param text 将要发送的消息内容
	 * @param fingerPrintOfProtocal 消息的指纹id
	 * @return 消息被成功发送出去时本方法返回0，否则返回的是错误码
	 */
	public static int sendChatMessage(Context context, int messageType, String toPrivateChatFriendUID
			, String text, String fingerPrintOfProtocal) {
		// This path always sends with persistent set to true.
		return sendTempChatMsg_A$TO$SERVER_Message(context, messageType, toPrivateChatFriendUID, text, true, fingerPrintOfProtocal);
	}
	
	/**
	 * 构造并发送一条临时聊天消息。
	 * 
	 * @param context 上下文对象
	 * @param messageType 消息类型
	 * @param toTempChatUserUID 消息接收者id
	 * @param text 消息内容
	 * @param persistent 传给发送层的标志位
	 * @param fingerPrintOfProtocal 消息的指纹id
	 * @return 消息被成功发送出去时返回0，否则返回错误码
	 */
	private static int sendTempChatMsg_A$TO$SERVER_Message(Context context
			, int messageType, String toTempChatUserUID
			, String text
			, boolean persistent, String fingerPrintOfProtocal)
	{
		// 构造临时聊天消息数据
		MsgBody4Guest chatMsgDTO = constructTempChatMsgDTOForSend(context, messageType, toTempChatUserUID, text);
		 
		return sendTempChatMsg_A$TO$SERVER_Message(context, chatMsgDTO, persistent, fingerPrintOfProtocal);
	}
	
	/**
	 * 发送一条已经构造好的临时聊天消息。
	 * @param chatMsgBodyDTO 待发送的消息数据对象
	 * @return 消息被成功发送出去时返回0，否则返回错误码
	 * @see #constructTempChatMsgDTOForSend(Context, int, String, String)
	 */
	private static int sendTempChatMsg_A$TO$SERVER_Message(Context context, MsgBody4Guest chatMsgBodyDTO, boolean persistent, String fingerPrintOfProtocal)
	{
		// 把要发送的数据转成json
		final String _message = new Gson().toJson(chatMsgBodyDTO);
		// 接收方为服务端"0"，42 为临时聊天消息（A到服务端）的协议类型
		return SendDataHelper.sendMessageImpl(context, "0"
				, _message
				, persistent, fingerPrintOfProtocal, 42);
	}
	
	/**
	 * 以本地用户为发送方，把聊天内容封装成用于网络发送用的{@link MsgBody4Guest}对象。
	 * 
	 * @param messageType 消息类型
	 * @param toTempChatUserUID 消息接收者id
	 * @param text 消息内容
	 * @return 返回适合网络传输用的聊天实体对象{@link MsgBody4Guest}
	 */
	private static MsgBody4Guest constructTempChatMsgDTOForSend(Context context, final int messageType, final String toTempChatUserUID, String text)
	{
		// The sender uid and nickname are read from the local user info when the message is built,
		// which on the async path is the background thread.
		return constructTempChatMsgDTO(messageType
				, MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid()
				, MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getNickname()
				, toTempChatUserUID, text);
	}
	
	/**
	 * 把聊天内容封装成用于网络发送用的{@link MsgBody4Guest}对象。
	 * 
	 * @param messageType 消息类型
	 * @param fromUid 消息发送方uid
	 * @param fromNickName 消息发送方昵称
	 * @param toTempChatUserUID 消息接收者id
	 * @param text 消息内容
	 * 
	 * @return 返回适合网络传输用的聊天实体对象{@link MsgBody4Guest}
	 */
	public static MsgBody4Guest constructTempChatMsgDTO(final int messageType, final String fromUid, final String fromNickName
			, final String toTempChatUserUID, String text)
	{
		return MsgBody4Guest.constructGuestChatMsgBody(messageType, fromUid, fromNickName, toTempChatUserUID, text);
	}
}
