/*
 * Parses incoming group chat JSON into message and command objects, and sends outgoing group
 * messages. Each public send method fixes a numeric message type and either makes a fresh
 * fingerprint or takes the caller's. It then calls sendMessageAsync, which checks group
 * membership, encodes the content on a background thread and passes it down a chain of private
 * methods. That chain wraps the content in a MsgBody4Group, serializes it and hands it to
 * SendDataHelper with QoS on. On a zero result code the UI thread adds the local chat item,
 * notifies the caller's observer and records a local alarm.
 */
package com.renvovan.rainbowchat.logic.chat_group.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.welrilix.baselib.BaseLibCache;
import com.welrilix.baselib.tools.DESEncryptUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.im.dto.CMDBody4GroupNameChangedNotification;
import com.renvovan.rainbowchat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.logic.alarm.AlarmsProvider;
import com.renvovan.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupsProvider;
import com.renvovan.rainbowchat.network.im.SendDataHelper;

import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 群组消息辅助类。
 *
 */
public class GMessageHelper
{
	/**
	 * Log tag, used only for the send failure message in onPostExecute.
	 */
	private static final String TAG = GMessageHelper.class.getSimpleName();

	/**
	 * 将收到的字符串构造成{@link MsgBody4Group}对象。
	 */
	public static MsgBody4Group parseGroupChatMsg_SERVER$TO$B_Message(String bodyResponseFromServerJSONString)
	{
		// Prints the raw JSON to standard output before parsing; the three parse methods differ
		// only in the target class.
		System.out.println("!!!!!!收到服务端发过来的群聊聊天信息："+ bodyResponseFromServerJSONString);
		return new Gson().fromJson(bodyResponseFromServerJSONString, MsgBody4Group.class);
	}

	/**
	 * 将收到的字符串构造成{@link CMDBody4MyselfBeInvitedGroupResponse}对象。
	 */
	public static CMDBody4MyselfBeInvitedGroupResponse parseResponse4GroupSysCMD4MyselfBeInvited(String bodyResponseFromServerJSONString)
	{
		System.out.println("!!!!!!收到服务端发过来的群聊指令be_invited："+ bodyResponseFromServerJSONString);
		return new Gson().fromJson(bodyResponseFromServerJSONString, CMDBody4MyselfBeInvitedGroupResponse.class);
	}

	/**
	 * 将收到的字符串构造成{@link CMDBody4GroupNameChangedNotification}对象。
	 */
	public static CMDBody4GroupNameChangedNotification parseResponse4GroupSysCMD4GroupNameChanged(String bodyResponseFromServerJSONString)
	{
		System.out.println("!!!!!!收到服务端发过来的群聊指令gname_changed："+ bodyResponseFromServerJSONString);
		return new Gson().fromJson(bodyResponseFromServerJSONString, CMDBody4GroupNameChangedNotification.class);
	}

	/**
	 * 发送普通文本消息（文本消息类型为<b>0</b>）。
	 * 
	 * @param context 上下文参数，Activity对象即可
	 * @param toGid 群聊时对方的gid
	 * @param message 即被发送的字符串对象
	 * @param successObserver 发送完成还以后，如果需要在此observer中处理后续的业务代码，可将方法调用处传进来的Observer对象在此属性方法中使用。否
	 *                        则，此项可以为null
	 */
	public static void sendPlainTextMessageAsync(Activity context, String toGid, String message, Observer successObserver)
	{
		// Type 0 has no case of its own in onPostExecute, so after a successful send it falls to
		// the default branch and is shown as a text item.
		sendMessageAsync(context, toGid, 0, message, Protocal.genFingerPrint(), successObserver);
	}

	/**
	 * 发送红包消息（消息类型为<b>7</b>）。
	 *
	 * @param context 上下文参数，Activity对象即可
	 * @param toGid 群聊时对方的gid
	 * @param message 即被发送的字符串对象
	 * @param successObserver 发送完成还以后，如果需要在此observer中处理后续的业务代码，可将方法调用处传进来的Observer对象在此属性方法中使用。否
	 *                        则，此项可以为null
	 */
	public static void sendRedPacketMessageAsync(Activity context, String toGid, String message, Observer successObserver)
	{
		// Like the other text-like senders, this makes a new fingerprint on every call, so a
		// resend through this method also carries a new fingerprint.
		sendMessageAsync(context, toGid, 7, message, Protocal.genFingerPrint(), successObserver);
	}
	/**
	 * 发送位置消息（消息类型为<b>8</b>）。
	 *
	 * @param context 上下文参数，Activity对象即可
	 * @param toGid 群聊时对方的gid
	 * @param message 即被发送的字符串对象
	 * @param successObserver 发送完成还以后，如果需要在此observer中处理后续的业务代码，可将方法调用处传进来的Observer对象在此属性方法中使用。否
	 *                        则，此项可以为null
	 */
	public static void sendLocationMessageAsync(Activity context, String toGid, String message, Observer successObserver)
	{
		sendMessageAsync(context, toGid, 8, message, Protocal.genFingerPrint(), successObserver);
	}

	/**
	 * 发送名片消息（消息类型为<b>9</b>）。
	 *
	 * @param context 上下文参数，Activity对象即可
	 * @param toGid 群聊时对方的gid
	 * @param message 即被发送的字符串对象
	 * @param successObserver 发送完成还以后，如果需要在此observer中处理后续的业务代码，可将方法调用处传进来的Observer对象在此属性方法中使用。否
	 *                        则，此项可以为null
	 */
	public static void sendBusinessCardMessage(Activity context, String toGid, String message, Observer successObserver)
	{
		sendMessageAsync(context, toGid, 9, message,Protocal.genFingerPrint(), successObserver);
	}
	/**
	 * 发送撤回消息（消息类型为<b>10</b>）。
	 *
	 * @param context 上下文参数，Activity对象即可
	 * @param toGid 群聊时对方的gid
	 * @param message 即被发送的字符串对象
	 * @param successObserver 发送完成还以后，如果需要在此observer中处理后续的业务代码，可将方法调用处传进来的Observer对象在此属性方法中使用。否
	 *                        则，此项可以为null
	 */
	public static void sendRevokeMessageAsync(Activity context, String toGid, String message, Observer successObserver)
	{
		sendMessageAsync(context, toGid, 10, message, Protocal.genFingerPrint(), successObserver);
	}

	/**
	 * 发送图片消息（消息类型为<b>1</b>）。
	 * 
	 * @param context 上下文参数，Activity对象即可
	 * @param toGid 群聊时对方的gid
	 * @param message 即被发送的字符串对象
	 * @param fingerPrint 指纹
	 * @param successObserver 发送完成还以后，如果需要在此observer中处理后续的业务代码，可将方法调用处传进来的Observer对象在此属性方法中使用。否
	 *                        则，此项可以为null
	 */
	public static void sendImageMessageAsync(Activity context, String toGid, String message, String fingerPrint, Observer successObserver)
	{
		// The fingerprint comes from the caller; type 1 is skipped in onPostExecute, so this class
		// adds no chat item for images.
		sendMessageAsync(context, toGid, 1, message, fingerPrint, successObserver);
	}

	/**
	 * 发送表情消息（消息类型为<b>11</b>）。
	 *
	 * @param context 上下文参数，Activity对象即可
	 * @param toGid 群聊时对方的gid
	 * @param message 即被发送的字符串对象
	 * @param successObserver 发送完成还以后，如果需要在此observer中处理后续的业务代码，可将方法调用处传进来的Observer对象在此属性方法中使用。否
	 *                        则，此项可以为null
	 */
	public static void sendExpressionMessageAsync(Activity context, String toGid, String message, Observer successObserver)
	{
		sendMessageAsync(context, toGid, 11, message, Protocal.genFingerPrint(), successObserver);
	}

	/**
	 * 发送语音消息（消息类型为<b>2</b>）。
	 * 
	 * @param context 上下文参数，Activity对象即可
	 * @param toGid TO 群聊时对方的gid
	 * @param message 即被发送的字符串对象
	 * @param fingerPrint 指纹
	 * @param successObserver 发送完成还以后，如果需要在此observer中处理后续的业务代码，可将方法调用处传进来的Observer对象在此属性方法中使用。否
	 *                        则，此项可以为null
	 */
	public static void sendVoiceMessageAsync(Activity context, String toGid, String message, String fingerPrint, Observer successObserver)
	{
		sendMessageAsync(context, toGid, 2, message, fingerPrint, successObserver);
	}

	/**
	 * 发送文件消息（消息类型为<b>5</b>）。
	 * 
	 * @param context 上下文参数，Activity对象即可
	 * @param toGid 群聊时对方的gid
	 * @param fileMeta 即文件的元信息，{@link FileMeta}对象
	 * @param fingerPrint 指纹
	 * @param successObserver 发送完成还以后，如果需要在此observer中处理后续的业务代码，可将方法调用处传进来的Observer对象在此属性方法中使用。否
	 *                        则，此项可以为null
	 */
	public static void sendFileMessageAsync(Activity context, String toGid, FileMeta fileMeta, String fingerPrint, Observer successObserver)
	{
		// The FileMeta is serialized to JSON, and that JSON becomes the content that is encoded
		// and sent; type 5 adds no chat item here.
		sendMessageAsync(context, toGid, 5, new Gson().toJson(fileMeta), fingerPrint, successObserver);
	}

	/**
	 * 发送小视频文件消息（消息类型为<b>6</b>）。
	 * 
	 * @param context 上下文参数，Activity对象即可
	 * @param toGid 群聊时对方的gid
	 * @param fileMeta 即小视频文件的元信息，{@link FileMeta}对象
	 * @param fingerPrint 指纹
	 * @param successObserver 发送完成还以后，如果需要在此observer中处理后续的业务代码，可将方法调用处传进来的Observer对象在此属性方法中使用。否
	 *                        则，此项可以为null
	 */
	public static void sendShortVideoMessageAsync(Activity context, String toGid, FileMeta fileMeta, String fingerPrint, Observer successObserver)
	{
		// As with files, the JSON of the FileMeta is the content, and type 6 adds no chat item in
		// onPostExecute.
		sendMessageAsync(context, toGid, 6, new Gson().toJson(fileMeta), fingerPrint, successObserver);
	}

	/**
	 * 异步的方式发送聊天消息。
	 * 
	 * @param context 上下文参数，Activity对象即可
	 * @param toGid 群聊时对方的gid
	 * @param messageType 消息类型
	 * @param message 即被发送的字符串对象
	 * @param fingerPrint 指纹
	 * @param successObserver 发送完成还以后，如果需要在此observer中处理后续的业务代码，可将方法调用处传进来的Observer对象在此属性方法中使用。否
	 *                        则，此项可以为null
	 */
	@SuppressLint("StaticFieldLeak")
	private static void sendMessageAsync(final Activity context, String toGid, final int messageType, String message, final String fingerPrint, final Observer successObserver) {
		// Null or empty content returns silently: no toast, no send, and the observer is never
		// called.
		if(message != null && message.length() > 0){
			// Looked up once here and captured by the task, so onPostExecute uses this same entity
			// for the alarm's group name.
			GroupEntity currentChattingGe = MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().getGroupInfoByGid(toGid);
			// World chat skips the membership check; any other gid with no group entry from the
			// provider is refused with a warning toast, and nothing is sent.
			if(!GroupEntity.isWorldChat(toGid) && currentChattingGe == null){
				WidgetUtils.showToastLong(context, "您已不在该群组中，无法发送消息哦！", WidgetUtils.ToastType.WARN);
				return;
			}

			// The observer is passed through execute and read back as args[0]; doInBackground runs
			// off the UI thread and onPostExecute runs on it.
			new AsyncTask<Object, Integer, Integer>(){
				private Observer sucessObs = null;
				@Override
				protected Integer doInBackground(Object... args) {
					if(args != null)
					{
						// execute wraps the single Observer into a one-element array, so args is
						// present and args[0] is the caller's observer or null.
						sucessObs = (Observer)args[0];
					}
					// 消息内容加密后再发送
					String s = DESEncryptUtil.encode(BaseLibCache.getEncryp(),message);
					// Only the encoded text goes on the wire, while the plain message is kept for
					// the local chat item and the alarm. The returned code comes from
					// SendDataHelper, and 0 means success.
					return sendChatMessage(context, messageType, toGid, s, fingerPrint);
				}

				@Override
				protected void onPostExecute(Integer code)
				{
					// Any nonzero code goes to the else branch, which logs it and shows an error
					// toast; then no item, callback or alarm follows.
					if(code == 0){
						// Picks the local chat item by type: for example 7 gives a red packet
						// item, 10 a recall item, 5 nothing, and 0 or any unlisted type a text
						// item.
						switch (messageType){
							case 7:
								GChatDataHelper.addMsgItemToChat_TO_REDPACKET$FOR$SEND(context, toGid, message, fingerPrint);
								break;
							case 8:
								GChatDataHelper.addMsgItemToChat_TO_LOCATION$FOR$SEND(context,toGid,message,fingerPrint);
								break;
							case 9:
								GChatDataHelper.addMsgItemToChat_TO_BUSINESSCARD$SEND(context,toGid,message,fingerPrint);
								break;
							case 11:
								GChatDataHelper.addMsgItemToChat_TO_EXPRESSION$SEND(context,toGid,message,fingerPrint);
								break;
							case 10:
								GChatDataHelper.addMsgItemToChat_TO_Recall(context,toGid,message,fingerPrint);
								break;
							// 图片、语音、文件、短视频消息不在此处添加聊天条目
							case 1:
							case 2:
							case 5:
							case 6:
								break;
							default:
								GChatDataHelper.addMsgItemToChat_TO_TEXT(context, toGid, message, fingerPrint);
								break;
						}

						if(sucessObs != null)
						{
							// Both arguments are null, so the observer learns only that the send
							// succeeded.
							sucessObs.update(null, null);
						}

						// For a non-world gid, currentChattingGe was checked non-null before the
						// task started, so getG_name is reached only with a group entity.
						if(!GroupEntity.isWorldChat(toGid)) {
							AlarmsProvider.addAGroupChatMsgAlarmForLocal(context, messageType, toGid
									, currentChattingGe.getG_name() , message);
						}
					}
					else{
						Log.e(TAG, "网络发送数据失败，错误码：code="+code);

						WidgetUtils.showToast(context, context.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
					}
				}
			}.execute(successObserver);
		}
	}

	/**
	 * 发送聊天消息核心方法。
	 * 
	 * @param context
	 * @param msgType 消息类型
	 * @param gid 群聊时接收方的gid
	 * @param message 要发送的消息内容
	 * @param fingerPrint 指纹
	 * @return 发送结果码，0表示成功
	 */
	private static int sendChatMessage(Context context, int msgType, String gid, String message, String fingerPrint)
	{
		// Every send from this class goes out with QoS set to true.
		return sendBBSChatMsg_A$TO$SERVER_Message(context, msgType, gid, message, true, fingerPrint);
	}

	private static int sendBBSChatMsg_A$TO$SERVER_Message(Context context, int msgType, String gid, String message, boolean QoS, String fingerPrint)
	{
		// The body is built from the already encoded content, not the plain text.
		return sendBBSChatMsg_A$TO$SERVER_Message(context, constructGroupChatMsgBodyForSend(context, msgType, gid, message), QoS, fingerPrint);
	}

	private static int sendBBSChatMsg_A$TO$SERVER_Message(Context context, MsgBody4Group b4Group, boolean QoS, String fingerPrint)
	{
		// Serializes the body with Gson and sends it with type 44, marked as a group chat message.
		return sendMessage(context, new Gson().toJson(b4Group), QoS, fingerPrint, 44);		// 本条消息的类型：群聊聊天信息
	}

	private static int sendMessage(Context context, String msgContent, boolean QoS, String fingerPrint, int typeu) {
		// The receiver id is fixed to "0"; the group id travels inside the JSON body instead.
		return SendDataHelper.sendMessageImpl(context, "0", msgContent, QoS, fingerPrint, typeu);
	}

	/**
	 * 构造上层协议层里的聊天信息对象（{@link MsgBody4Group}）。
	 * 
	 * @param context
	 * @param msgType 消息类型
	 * @param gid 消息接收者gid
	 * @param message 消息内容
	 * @return 构造好的消息对象
	 */
	private static MsgBody4Group constructGroupChatMsgBodyForSend(Context context, int msgType, String gid, String message)
	{
		// The group is looked up again here; for world chat or a group with no entry it can be
		// null, and then null is passed on as the group nickname.
		GroupEntity currentChattingGe = MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);

		// The sender uid is that of the logged-in user, read from the IM client manager.
		String myUid = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid();

		// The sender nickname comes from GroupsProvider, which receives the nickname stored on the
		// group entity, or null when no entity was found.
		return MsgBody4Group.constructGroupChatMsgBody(msgType
				, myUid
				, GroupsProvider.getMyNickNameInGroup(context, currentChattingGe == null ? null : currentChattingGe.getNickname_ingroup())
				, gid
				, message);
	}
}
