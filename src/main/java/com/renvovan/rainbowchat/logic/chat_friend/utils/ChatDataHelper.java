/*
 * Turns chat message bodies into ChatMsgEntity objects, stores them through the messages provider
 * of the application's IM client manager, and fills chat list rows from them. Incoming content is
 * DES-decoded when the decode gives a non-empty result, then built by prepareRecievedMessage and
 * stored by putMessage. After that, addChatMessageData updates the alarms provider and any
 * notification, and notifies the observer last. Outgoing and other-client messages take the
 * addMsgItemToChat_* helpers, and all of them end in addMsgItemToChat, which stores with
 * saveMessage false. On the view side, a message type picks a layout through
 * inflateChattingListItemView or setItemViewLayoutId. The setChatMessage*ItemContentValue methods
 * then read the content format each builder wrote and fill a ViewHolder. The type-to-layout tables
 * here must stay in step with the builders that assign those types.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseRecycleAdapter;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.epc.common.util.RestHashMap;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.welrilix.baselib.BaseLibCache;
import com.welrilix.baselib.tools.DESEncryptUtil;
import com.welrilix.baselib.tools.DisplayUtil;
import com.welrilix.baselib.widgets.emoji.MoonUtil;
import com.welrilix.baselib.widgets.emoji.StickerItem;
import com.welrilix.baselib.widgets.emoji.StickerManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.LocationBean;
import com.renvovan.rainbowchat.bean.RedPacketBean;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.OfflineMsgDTO;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.renvovan.rainbowchat.logic.chat_friend.sendfile.SendFileHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendshortvideo.ReceivedShortVideoHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendvoice.SendVoiceHelper;
import com.renvovan.rainbowchat.logic.chat_history.FindHistory;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天时的消息数据解析，列表项视图显示内容设置等辅助方法封装。
 */
public class ChatDataHelper {

	// 日志TAG
	private static final String TAG = "ChatDataHelper";


	/**
	 * 生成用于显示内容（在聊天消息与消息历史记录中）。
	 *
	 * @param context {@link Context}
	 * @param content 消息内容
	 * @param msgType 消息类型
	 * @return
	 */
	public static String parseMessageForShow(Context context, String content, int msgType) {
		// Starts from the raw content, so plain text and any type not listed below are returned
		// unchanged.
		String contentForShow = content;

		// The null check runs before the type switch, so a known media type with null content also
		// yields an empty string rather than its bracketed label.
		if (contentForShow == null)
			return "";

		// Each listed media type replaces the whole content with a bracketed label from string
		// resources, so binary or JSON payloads never reach the alarm bar or notification text.
		switch (msgType) {
			case 1:
				contentForShow = "[" + context.getString(R.string.general_image_desc) + "]";
				break;
			case 2:
				contentForShow = "[" + context.getString(R.string.general_voice_desc) + "]";
				break;
			case 3:
				contentForShow = "[" + context.getString(R.string.general_gift_send_desc) + "]";
				break;
			case 4:
				contentForShow = "[" + context.getString(R.string.general_gift_get_desc) + "]";
				break;
			case 5:
				// Type 5 content is file metadata JSON. If it parses, the file name follows the
				// label after a space, e.g. "[label] a.pdf". If it does not parse, fia is null and
				// only the label remains.
				FileMeta fia = FileMeta.fromJSON(content);
				contentForShow = "[" + context.getString(R.string.general_bigfile_desc) + "]"
						+ ((fia != null) ? (" " + fia.getFileName()) : "");
				break;
			case 6:
				contentForShow = "[" + context.getString(R.string.general_shortvideo_desc) + "]";
				break;
			case 7:
				contentForShow = "[" + context.getString(R.string.redpacket_send_title) + "]";
				break;
			case 8:
				contentForShow = "[" + context.getString(R.string.location) + "]";
				break;
			case 9:
				contentForShow = "[" + context.getString(R.string.carte) + "]";
				break;
			case 10:
				contentForShow = "[" + context.getString(R.string.recall_message) + "]";
				break;
			case 11:
				contentForShow = "[" + context.getString(R.string.expression) + "]";
				break;

			// Only types 10000 through 19999 inclusive get the burn hint label. For example, 10001
			// shows the hint, while 20000 falls through and returns the raw content.
			default:
				// 10000~19999 为阅后即焚消息
				if(msgType>=10000&&msgType<20000){
					contentForShow="[" + context.getString(R.string.burn_read_hint) + "]";
				}
				break;
		}

		return contentForShow;
	}

	// ******************************************************************************聊天实体数据新增显示更新相关方法封装 - begin
	public static void addChatMessageData(Context context, UserElementEntity friendInfo
			, String content_source, long timestamp, boolean prompt
			, boolean updateAlarmsToast, String fingerPrintOfProtocal,
										  Observer messagesObserver,
										  boolean saveMessage) {

		// The sender's raw body is split into its content (getM) and its type (getTy) before
		// anything is stored.
		MsgBodyRoot msgBodyRoot = MsgBodyRoot.parseFromSender(content_source);
		// A non-empty decode result replaces the content. An empty result leaves the body as sent,
		// so content that does not decode is still shown rather than dropped.
		String desContent = DESEncryptUtil.decode(BaseLibCache.getEncryp(), msgBodyRoot.getM());
		if (!TextUtils.isEmpty(desContent)) {
			msgBodyRoot.setM(desContent);
		}
		// The argument order differs from this overload's own signature: the observer comes before
		// the fingerprint in the target overload.
		addChatMessageData(context, friendInfo, msgBodyRoot.getM(), timestamp
				, prompt, updateAlarmsToast
				, msgBodyRoot.getTy()
				, messagesObserver, fingerPrintOfProtocal, saveMessage);
	}

	/**
	 * Offline messages from this overload are always persisted, because saveMessage is fixed to
	 * true.
	 */
	public static void addChatMessageData(Context context, UserElementEntity friendInfo
			, OfflineMsgDTO dto, long timestamp, boolean prompt
			, boolean removeOldAndSetNewAlarm, int msgtype
			, String fingerPrintOfMsg
	) {
		addChatMessageData(context, friendInfo, dto, timestamp, prompt, removeOldAndSetNewAlarm, msgtype, fingerPrintOfMsg, true);
	}

	public static void addChatMessageData(Context context, UserElementEntity friendInfo
			, OfflineMsgDTO dto, long timestamp, boolean prompt
			, boolean removeOldAndSetNewAlarm, int msgtype
			, String fingerPrintOfProtocal, boolean saveMessage
	) {


		// Same decode rule as the live path, but it writes back into the DTO itself, so the
		// caller's dto holds the decoded text afterwards.
		String desContent = DESEncryptUtil.decode(BaseLibCache.getEncryp(), dto.getMsg_content());
		if (!TextUtils.isEmpty(desContent)) {
			dto.setMsg_content(desContent);
		}

		// The observer is the transfer listener's add-messages observer, so offline messages
		// refresh the same listeners as live ones.
		addChatMessageData(context, friendInfo, dto.getMsg_content(), timestamp, prompt, removeOldAndSetNewAlarm, msgtype
				, MyApplication.getInstance(context).getIMClientManager().getTransDataListener().getAddMessagesObserver()
				, fingerPrintOfProtocal, saveMessage);
	}

	/**
	 * Handles a message the user sent from another client. The result is stored as an outgoing
	 * entity in the target's chat through addMsgItemToChat, and the alarms provider is not
	 * touched.
	 */
	public static void addChatMessageWebData(Context context, UserElementEntity friendInfo
			, String content_source, long timestamp, boolean prompt
			, boolean updateAlarmsToast, String fingerPrintOfProtocal,
											 Observer messagesObserver) {

		MsgBodyRoot msgBodyRoot = MsgBodyRoot.parseFromSender(content_source);
		String desContent = DESEncryptUtil.decode(BaseLibCache.getEncryp(), msgBodyRoot.getM());
		if (!TextUtils.isEmpty(desContent)) {
			msgBodyRoot.setM(desContent);
		}

		// The chat key is the body's getT() value, not a sender uid, because the entity belongs to
		// the conversation with the target of the other-client message.
		ChatMsgEntity entity = prepareRecievedWeb_sendMessage(msgBodyRoot.getM(), msgBodyRoot.getT(), context, timestamp, msgBodyRoot.getTy(), fingerPrintOfProtocal);
		// Send status 1 is set before storing, in the same way the outgoing audio and video call
		// records are stored.
		entity.setSendStatus(1);
		addMsgItemToChat(context, msgBodyRoot.getT(), entity);
	}

	/**
	 * 添加到聊天框中并显示（没有实现去重、重新排序）。
	 *
	 * @param context                {@link Context}
	 * @param friendInfo             消息发送者的信息
	 * @param content                消息内容
	 * @param timestamp              消息的时间戳
	 * @param prompt                 是否显示声音提醒
	 * @param updateAlarmsToast      是否弹出通知栏提示
	 * @param msgType                消息类型
	 * @param messagesObserver 消息Provider的订阅者观察 广播消息通知的 Observer。可用于本Provider数据更新时的回调处理
	 * @param fingerPrintOfProtocal  消息指纹码
	 * @param saveMessage            是否持久化消息
	 * @see #addMsgItemToChat_TO_TEXT(Context, String, String,String)
	 */
	public static void addChatMessageData(Context context, UserElementEntity friendInfo
			, String content, long timestamp, boolean prompt
			, boolean updateAlarmsToast, int msgType
			, Observer messagesObserver, String fingerPrintOfProtocal,
										  boolean saveMessage) {


		// With a null friendInfo no entity is built or stored and no notification is shown. The
		// sound prompt, the alarms provider call (with a null friend) and the observer update
		// still run.
		if (friendInfo != null) {
			// 添加到聊天列表 及 进行消息持久化处理
			ChatMsgEntity entity = ChatDataHelper.prepareRecievedMessage(content, friendInfo.getNickname(), friendInfo.getUser_uid(), context, timestamp, msgType);
			entity.setFingerPrintOfProtocal(fingerPrintOfProtocal);
			// If putMessage reports false, the method returns at once: no sound, no alarm update,
			// no notification and no observer callback follow.
			if (!MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().putMessage(context, friendInfo.getUser_uid(), entity, saveMessage))
				return;
		}

		// The sound prompt is not gated on the front chat, so it plays even when the sender's chat
		// is open.
		if (prompt)
			PromtHelper.messagePromt(context);

		// The unread increment stays 0 unless the checks below find the sender's chat is not the
		// one in front.
		int unReadMessagesOfRecentpersonPlus = 0;

		// Alarm text uses the display form, e.g. an image message becomes "[image label]" instead
		// of its file name.
		String messageForAlarmBar = parseMessageForShow(context, content, msgType);

		// 当前UI在“发件人的聊天界面”时才不更新（而是直接显示消息内容）
		if (friendInfo != null && (MyApplication.getInstance(context).getIMClientManager().getCurrentFrontChattingUserUID() == null
				|| !MyApplication.getInstance(context).getIMClientManager().getCurrentFrontChattingUserUID().equals(friendInfo.getUser_uid()))) {
			// Reached when no chat is in front, or when another friend's chat is. For example,
			// with "A" in front and the message from "B", B's unread count grows by 1 and a
			// notification may be shown.
			unReadMessagesOfRecentpersonPlus = 1;

			// 需要时在通知栏显示新消息提示
			if (updateAlarmsToast)
				NotificationPromptHelper.showRecievedFriendMessageNotivication(context
						, friendInfo.getUser_uid(), friendInfo.getNickname(), messageForAlarmBar);
		}

		// The recent-chat alarm entry is updated on every path that gets this far, with increment
		// 0 while the sender's chat is in front.
		MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addChatMessageAlarm(context, friendInfo, messageForAlarmBar, unReadMessagesOfRecentpersonPlus);

		// Notified last, so observers read the already stored message and the updated alarm. Both
		// arguments are null.
		if (messagesObserver != null)
			messagesObserver.update(null, null);
	}

	// ******************************************************************************接收到消息时构建一条ChatMsgEntity消息对象用方法封装 - begin

	/**
	 * 接收到消息时构建一条{@link ChatMsgEntity}消息对象。
	 *
	 * @param content
	 * @param fromuser_nickname
	 * @param fromuser_uid
	 * @param context
	 * @param time
	 * @param msgType
	 * @return
	 */
	public static ChatMsgEntity prepareRecievedMessage(String content, String fromuser_nickname, String fromuser_uid, Context context, long time, int msgType) {
		// Every branch of the switch assigns entity, so a non-null entity is returned for any
		// type.
		ChatMsgEntity entity = null;
		FileMeta fia;

		// Maps wire message types to incoming factories, each tagged with the sender's nickname
		// and the given time.
		switch (msgType) {
			// 系统消息
			case 90:
				// System messages carry only content and time, with no sender nickname.
				entity = ChatMsgEntity.createSystemMsgEntity_TEXT(content, time);
				break;
			case 1:
				entity = ChatMsgEntity.createChatMsgEntity_COME_IMAGE(fromuser_nickname, content, time);
				break;
			case 2:
				entity = ChatMsgEntity.createChatMsgEntity_COME_VOICE(fromuser_nickname, content, time);
				break;
			case 3:
				entity = ChatMsgEntity.createChatMsgEntity_COME_GIFT$FOR$SEND(fromuser_nickname, content, time);
				break;
			case 4:
				entity = ChatMsgEntity.createChatMsgEntity_COME_GIFT$FOR$GET(fromuser_nickname, content, time);
				break;
			case 5:
				// File content is FileMeta JSON. When it does not parse, the entity is still built
				// with an empty name, an empty md5 and length 0.
				fia = FileMeta.fromJSON(content);
				entity = ChatMsgEntity.createChatMsgEntity_COME_FILE(fromuser_nickname
						, (fia != null) ? fia.getFileName() : "", (fia != null) ? fia.getFileMd5() : ""
						, (fia != null) ? fia.getFileLength() : 0, time);
				break;
			case 6:
				// Short videos use the same FileMeta JSON and the same empty defaults as files.
				fia = FileMeta.fromJSON(content);
				entity = ChatMsgEntity.createChatMsgEntity_COME_SHORTVIDEO(fromuser_nickname
						, (fia != null) ? fia.getFileName() : "", (fia != null) ? fia.getFileMd5() : ""
						, (fia != null) ? fia.getFileLength() : 0, time);
				break;
			case 7:
				entity = ChatMsgEntity.createChatMsgEntity_COM_REDPACKET$FOR$SEND(fromuser_nickname, content, time);
				break;
			case 8:
				entity = ChatMsgEntity.createChatMsgEntity_COM_LOCATION(fromuser_nickname, content, time);
				break;
			case 9:
				entity = ChatMsgEntity.createChatMsgEntity_COM_BUSINESSCARD(fromuser_nickname, content, time);
				break;
			// 撤回消息：先删除被撤回的原消息
			case 10:
				// Recall content is JSON holding the recalled message's fingerprint. A bare entity
				// carrying only that fingerprint is passed to deleteMessageByFingerPrint, so the
				// original is removed from this friend's message list.
				try {
					JSONObject jsonObject = new JSONObject(content);
					entity = new ChatMsgEntity();
					if (content != null) {
						entity.setFingerPrintOfProtocal(jsonObject.optString("fingerprint", ""));
					}
					MyApplication.getInstance(context).getIMClientManager().getMessagesProvider()
							.deleteMessageByFingerPrint(context, fromuser_uid, entity);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The entity is replaced by a recall notice holding the localized recall text, so
				// the JSON content is not kept in the chat.
				entity = ChatMsgEntity.createChatMsgEntity_COME_Recall(fromuser_nickname, context.getString(R.string.recall_message), time);
				break;
			case 11:
				entity = ChatMsgEntity.createChatMsgEntity_COM_EXPRESSION(fromuser_nickname, content, time);
				break;

			default:
				// Types 10000 through 19999 keep the full msgType in the burn entity. Every other
				// unlisted type, including 0, becomes plain incoming text.
				if (msgType >= 10000 && msgType < 20000)
					entity = ChatMsgEntity.createChatMsgEntity_COME_BURN_READ(fromuser_nickname, msgType, content, time);
				else
					entity = ChatMsgEntity.createChatMsgEntity_COME_TEXT(fromuser_nickname, content, time);
				break;
		}

		return entity;
	}

	/**
	 * 为自己在其它端发出的消息构建一条{@link ChatMsgEntity}消息对象。
	 *
	 * @param content
	 * @param fromuser_uid
	 * @param context
	 * @param time
	 * @param msgType
	 * @param fingerPrintOfProtocal
	 * @return
	 */
	public static ChatMsgEntity prepareRecievedWeb_sendMessage( String content, String fromuser_uid, Context context, long time, int msgType, String fingerPrintOfProtocal) {
		// Every branch of the switch assigns entity, so the result is never null.
		ChatMsgEntity entity = null;
		FileMeta fia;

		// The outgoing counterpart of prepareRecievedMessage: entities come from TO_ factories
		// keyed by the protocol fingerprint. The time argument is used only for system messages.
		switch (msgType) {
			// 系统消息
			case 90:
				entity = ChatMsgEntity.createSystemMsgEntity_TEXT(content, time);
				break;
			case 0:
				entity = ChatMsgEntity.createChatMsgEntity_TO_TEXT(content,fingerPrintOfProtocal);
				break;
			case 1:
				// Passes true as the last factory argument, whereas addMsgItemToChat_TO_IMAGE
				// passes false for images sent from this device.
				entity=ChatMsgEntity.createChatMsgEntity_TO_IMAGE(content,fingerPrintOfProtocal,true);
				break;
			case 5:
				// For other-client files the FileMeta also supplies the path. The same empty or
				// zero defaults apply when parsing fails, and isSend is true.
				fia = FileMeta.fromJSON(content);
				entity = ChatMsgEntity.createChatMsgEntity_TO_FILE((fia != null) ? fia.getFileName() : ""
						, (fia != null) ? fia.getFileMd5() : ""
						, (fia != null) ? fia.getFileLength() : 0
						, (fia != null) ? fia.getFilePath() : "", fingerPrintOfProtocal, true);
				break;
			case 6:
				fia = FileMeta.fromJSON(content);
				entity = ChatMsgEntity.createChatMsgEntity_TO_SHORTVIDEO((fia != null) ? fia.getFileName() : ""
						, (fia != null) ? fia.getFileMd5() : ""
						, (fia != null) ? fia.getFileLength() : 0
						, (fia != null) ? fia.getFilePath() : ""
						, fingerPrintOfProtocal);
				break;
			case 7:
				entity = ChatMsgEntity.createChatMsgEntity_TO_REDPACKET$FOR$SEND(content,fingerPrintOfProtocal);
				break;
			case 8:
				entity = ChatMsgEntity.createChatMsgEntity_TO_LOCATION$SEND(content,fingerPrintOfProtocal);
				break;
			case 9:
				entity = ChatMsgEntity.createChatMsgEntity_TO_BUSINESSCARD$SEND(content,fingerPrintOfProtocal);
				break;
			// 撤回消息：先删除被撤回的原消息
			case 10:
				// Same deletion of the recalled original as the incoming path. The notice built
				// below carries this recall message's own fingerprint, not the deleted one's.
				try {
					JSONObject jsonObject = new JSONObject(content);
					entity = new ChatMsgEntity();
					if (content != null) {
						entity.setFingerPrintOfProtocal(jsonObject.optString("fingerprint", ""));
					}
					MyApplication.getInstance(context).getIMClientManager().getMessagesProvider()
							.deleteMessageByFingerPrint(context, fromuser_uid, entity);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				entity = ChatMsgEntity.createChatMsgEntity_TO_RECALL(context.getString(R.string.recall_message),fingerPrintOfProtocal);
				break;
			case 11:
				entity = ChatMsgEntity.createChatMsgEntity_TO_EXPRESSION$SEND(content,fingerPrintOfProtocal);
				break;
			// Any type of 10000 or more, with no upper bound unlike the incoming path, is wrapped
			// as JSON with keys type and msg, where type is msgType - 10000. For example, 10001
			// gives type 1, which the views treat as an image. Unlisted low types such as 2
			// (voice) fall through to plain text.
			default:
				// 阅后即焚消息
				if (msgType >= 10000)
					entity=ChatMsgEntity.createChatMsgEntity_TO_BURN(new Gson().toJson(RestHashMap.n().p("type",msgType-10000).p("msg",content))
							,fingerPrintOfProtocal);
				else
					entity = ChatMsgEntity.createChatMsgEntity_TO_TEXT(content,fingerPrintOfProtocal);
				break;
		}

		return entity;
	}
	// ******************************************************************************添加发件人消息项内容到聊天列表对象 - begin

	public static void addMsgItemToChat_TO_TEXT(Context context, String friend_uid, String textContent, String fingerPrintOfMsg) {
		// Builds the outgoing text entity and hands it to addMsgItemToChat, which adds it to the
		// friend's list without persisting.
		ChatMsgEntity entity = ChatMsgEntity.createChatMsgEntity_TO_TEXT(textContent, fingerPrintOfMsg);
		addMsgItemToChat(context, friend_uid, entity);
	}

	/**
	 * Returns the stored entity so the caller keeps a reference to the same object that is in the
	 * list.
	 */
	public static ChatMsgEntity addMsgItemToChat_TO_IMAGE(Context context, String friend_uid, String imgFileName, String fingerPrintOfMsg) {
		// The false argument distinguishes images sent from this device from those built by
		// prepareRecievedWeb_sendMessage, which passes true.
		ChatMsgEntity entity = ChatMsgEntity.createChatMsgEntity_TO_IMAGE(imgFileName, fingerPrintOfMsg, false);
		addMsgItemToChat(context, friend_uid, entity);
		return entity;
	}

	public static ChatMsgEntity addMsgItemToChat_TO_BURN(Context context, String friend_uid,int type, String imgOrtext, String fingerPrintOfMsg) {
		// Stores a JSON object with keys type and msg. For example, type 0 with "hi" gives a text
		// burn message, which the type 32 view code renders through MoonUtil, while type 1 treats
		// msg as an image file name.
		ChatMsgEntity entity = ChatMsgEntity.createChatMsgEntity_TO_BURN(new Gson().toJson(RestHashMap.n().p("type",type).p("msg",imgOrtext))
				, fingerPrintOfMsg);
		addMsgItemToChat(context, friend_uid, entity);
		return entity;
	}

	/**
	 * The content is stored as given. The list views later read the duration from it through
	 * SendVoiceHelper.getDurationFromVoiceFileName.
	 */
	public static void addMsgItemToChat_TO_VOICE(Context context, String friend_uid, String msgContent, String fingerPrintOfMsg) {
		ChatMsgEntity entity = ChatMsgEntity.createChatMsgEntity_TO_VOICE(msgContent, fingerPrintOfMsg);
		addMsgItemToChat(context, friend_uid, entity);
	}

	public static void addMsgItemToChat_TO_GIFT$FOR$SEND(Context context, String friend_uid, String msgContent, String fingerPrintOfMsg) {
		ChatMsgEntity entity = ChatMsgEntity.createChatMsgEntity_TO_GIFT$FOR$SEND(msgContent, fingerPrintOfMsg);
		addMsgItemToChat(context, friend_uid, entity);
	}

	public static void addMsgItemToChat_TO_GIFT$FOR$GET(Context context, String friend_uid, String msgContent, String fingerPrintOfMsg) {
		ChatMsgEntity entity = ChatMsgEntity.createChatMsgEntity_TO_GIFT$FOR$GET(msgContent, fingerPrintOfMsg);
		addMsgItemToChat(context, friend_uid, entity);
	}

	public static void addMsgItemToChat_TO_REDPACKET$FOR$SEND(Context context, String friend_uid, String msgContent, String fingerPrintOfMsg) {
		// Red packet content is kept as given; setview_redpacket_item later parses it as
		// RedPacketBean JSON for the description and status.
		ChatMsgEntity entity = ChatMsgEntity.createChatMsgEntity_TO_REDPACKET$FOR$SEND(msgContent, fingerPrintOfMsg);
		addMsgItemToChat(context, friend_uid, entity);
	}
	public static void addMsgItemToChat_TO_LOCATION$FOR$SEND(Context context, String friend_uid, String msgContent, String fingerPrintOfMsg) {
		// Location content is kept as given; the location view later reads its address field from
		// this JSON.
		ChatMsgEntity entity = ChatMsgEntity.createChatMsgEntity_TO_LOCATION$SEND(msgContent, fingerPrintOfMsg);
		addMsgItemToChat(context, friend_uid, entity);
	}

	public static void addMsgItemToChat_TO_EXPRESSION$SEND(Context context, String friend_uid, String msgContent, String fingerPrintOfMsg) {
		// Expression content is kept as given and is later parsed as StickerItem JSON for the
		// sticker's category and name.
		ChatMsgEntity entity = ChatMsgEntity.createChatMsgEntity_TO_EXPRESSION$SEND(msgContent, fingerPrintOfMsg);
		addMsgItemToChat(context, friend_uid, entity);
	}
	public static void addMsgItemToChat_TO_BUSINESS_CARD$FOR$SEND(Context context, String friend_uid, String msgContent, String fingerPrintOfMsg) {
		// Card content is later read as JSON with nickname, userAvatarFileName and user_uid keys.
		ChatMsgEntity entity = ChatMsgEntity.createChatMsgEntity_TO_BUSINESSCARD$SEND(msgContent, fingerPrintOfMsg);
		addMsgItemToChat(context, friend_uid, entity);
	}
	public static void addMsgItemToChat_TO_Recall(Context context, String friend_uid, String msgContent, String fingerPrintOfMsg) {
		// The entity text is always the localized recall notice, whatever msgContent holds. The
		// fingerprint ties the notice to this recall message.
		ChatMsgEntity entity = ChatMsgEntity.createChatMsgEntity_TO_RECALL(context.getString(R.string.recall_message), fingerPrintOfMsg);
		addMsgItemToChat(context, friend_uid, entity);
	}
	public static ChatMsgEntity addMsgItemToChat_TO_FILE(Context context, String friend_uid
			, String fileName, String fileMd5, long fileLength, String filePath, String fingerPrintOfMsg, boolean isSend) {
		// The isSend flag is passed straight to the factory, so callers decide the same flag that
		// the other-client path fixes to true.
		ChatMsgEntity entity = ChatMsgEntity.createChatMsgEntity_TO_FILE(fileName, fileMd5, fileLength, filePath, fingerPrintOfMsg, isSend);
		addMsgItemToChat(context, friend_uid, entity);
		return entity;
	}

	public static ChatMsgEntity addMsgItemToChat_TO_SHORTVIDEO(Context context, String friend_uid
			, String fileName, String fileMd5, long fileLength, String filePath, String fingerPrintOfMsg) {
		// Video metadata is passed as separate fields here rather than as the FileMeta JSON used
		// on the other-client path.
		ChatMsgEntity entity = ChatMsgEntity.createChatMsgEntity_TO_SHORTVIDEO(fileName, fileMd5, fileLength, filePath, fingerPrintOfMsg);
		ChatDataHelper.addMsgItemToChat(context, friend_uid, entity);
		return entity;
	}

	/**
	 * Every outgoing helper in this file ends here. saveMessage is false, so persistence of these
	 * entities is left to the messages provider or the callers. The same entity object is
	 * returned.
	 */
	public static ChatMsgEntity addMsgItemToChat(Context context, String friend_uid, ChatMsgEntity entity) {
		MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().putMessage(context, friend_uid, entity, false);
		return entity;
	}




	// ******************************************************************************聊天时更新实时语音消息显示封装 - begin
	/**
	 * 构造一个发出的实时语音消息，同时此消息也将被添加到聊天界面中显示即添加到数据库中存储。
	 *
	 * @param msgContent           消息内容的字段，用于本消息的数据库中的体现
	 * @param fingerPrint          消息指纹唯一码
	 * @param friend_uid       聊天对象（好友）的用户Uid
	 */
	public static void addMsgItemToChat_TO_AUDIO(Context context, String friend_uid
			, String msgContent, String fingerPrint){
		// Call records are stored with send status 1 before they enter the list, like other-client
		// messages.
		ChatMsgEntity entity = ChatMsgEntity.createChatMsgEntity_TO_AUDIO(msgContent, fingerPrint);
		entity.setSendStatus(1);
		addMsgItemToChat(context, friend_uid, entity);

		// An increment of 0 updates the alarm text, but rosterProviderUpdate then skips the
		// observer refresh.
		rosterProviderUpdate(friend_uid, msgContent, 0);
	}

	/**
	 * 接收到的实时语音消息，同时此消息也将被添加到聊天界面中显示即添加到数据库中存储。
	 *
	 * @param friendInfo 聊天对象（好友）的昵称
	 */
	public static void addMsgItemToChat_COME_AUDIO(Context context, String friend_uid
			, String friendInfo, String msgContent, long timestamp, String fingerPrintOfMsg){
		// Built with msgType 27, which both layout mappers send to the plain left-hand text
		// layout. A timestamp of 0 or less is replaced by the current time.
		ChatMsgEntity entity = new ChatMsgEntity(friendInfo
				, timestamp<=0?ToolKits.getTimeStamp():timestamp, msgContent, 27);
		entity.setFingerPrintOfProtocal(fingerPrintOfMsg);
		addMsgItemToChat(context, friend_uid, entity);

		// This overload always counts one unread message, so the add-messages observer is
		// refreshed too.
		rosterProviderUpdate(friend_uid, msgContent, 1);
	}

	/**
	 * Same as the overload above, but the caller picks the unread increment; 0 also suppresses the
	 * observer refresh.
	 */
	public static void addMsgItemToChat_COME_AUDIO(Context context, String friend_uid
			, String friendInfo, String msgContent, long timestamp, String fingerPrintOfMsg
			, int unReadMessagesOfRecentpersonPlus){
		ChatMsgEntity entity = new ChatMsgEntity(friendInfo
				, timestamp<=0?ToolKits.getTimeStamp():timestamp, msgContent, 27);
		entity.setFingerPrintOfProtocal(fingerPrintOfMsg);
		addMsgItemToChat(context, friend_uid, entity);

		rosterProviderUpdate(friend_uid, msgContent, unReadMessagesOfRecentpersonPlus);
	}


	/**
	 * 构造一个发出的实时视频消息，同时此消息也将被添加到聊天界面中显示即添加到数据库中存储。
	 *
	 * @param msgContent           消息内容的字段，用于本消息的数据库中的体现
	 * @param fingerPrint          消息指纹唯一码
	 * @param friend_uid       聊天对象（好友）的用户Uid
	 */
	public static void addMsgItemToChat_TO_VIDEO(Context context, String friend_uid
			, String msgContent, String fingerPrint){
		// Mirrors addMsgItemToChat_TO_AUDIO with the video factory: status 1, stored, then the
		// alarm updated with increment 0.
		ChatMsgEntity entity = ChatMsgEntity.createChatMsgEntity_TO_VIDEO(msgContent, fingerPrint);
		entity.setSendStatus(1);
		addMsgItemToChat(context, friend_uid, entity);

		rosterProviderUpdate(friend_uid, msgContent, 0);
	}

	/**
	 * 接收到的实时视频消息，同时此消息也将被添加到聊天界面中显示即添加到数据库中存储。
	 *
	 * @param friendInfo 聊天对象（好友）的昵称
	 */
	public static void addMsgItemToChat_COME_VIDEO(Context context, String friend_uid
			, String friendInfo, String msgContent, long timestamp, String fingerPrintOfMsg){
		// Built with msgType 29, which maps to the same left-hand text layout as 27. Non-positive
		// timestamps become the current time.
		ChatMsgEntity entity = new ChatMsgEntity(friendInfo
				, timestamp<=0?ToolKits.getTimeStamp():timestamp, msgContent, 29);
		entity.setFingerPrintOfProtocal(fingerPrintOfMsg);
		addMsgItemToChat(context, friend_uid, entity);

		rosterProviderUpdate(friend_uid, msgContent, 1);
	}

	/**
	 * Lets the caller set the unread increment instead of the fixed 1 used above.
	 */
	public static void addMsgItemToChat_COME_VIDEO(Context context, String friend_uid
			, String friendInfo, String msgContent, long timestamp
			, String fingerPrintOfMsg, int unReadMessagesOfRecentpersonPlus){
		ChatMsgEntity entity = new ChatMsgEntity(friendInfo
				, timestamp<=0?ToolKits.getTimeStamp():timestamp, msgContent, 29);
		entity.setFingerPrintOfProtocal(fingerPrintOfMsg);
		addMsgItemToChat(context, friend_uid, entity);

		rosterProviderUpdate(friend_uid, msgContent, unReadMessagesOfRecentpersonPlus);
	}

	/**
	 * 更新指定uid的好友的聊天概览信息，并按需增加未读消息数。
	 *
	 * @param friend_uid 好友的用户uid，不允许为空
	 * @param messageForAlarmBar       提示内容的字段（仅用于显示用）
	 * @param unReadMessagesOfRecentpersonPlus
	 */
	private static void rosterProviderUpdate(String friend_uid, String messageForAlarmBar, int unReadMessagesOfRecentpersonPlus) {
		// Works from the application singleton rather than a passed context. The friend record is
		// looked up by uid in the roster, and the raw message text is used as the alarm text, not
		// parseMessageForShow's label.
		MyApplication.getInstance(MyApplication.getInstance2()).getIMClientManager().getAlarmsProvider().addChatMessageAlarm(
				MyApplication.getInstance2()
				, MyApplication.getInstance2().getIMClientManager().getRosterProvider().getFriendInfoByUid(friend_uid)
				, messageForAlarmBar
				, unReadMessagesOfRecentpersonPlus);

		// 有新的未读消息时通知观察者刷新界面
		if((MyApplication.getInstance(MyApplication.getInstance2()).getIMClientManager().getTransDataListener().getAddMessagesObserver()) != null
				&& unReadMessagesOfRecentpersonPlus > 0)
		{
			// Refreshes only when an observer is registered and at least one unread message was
			// added.
			MyApplication.getInstance(MyApplication.getInstance2()).getIMClientManager().getTransDataListener().getAddMessagesObserver().update(null, null);
		}
	}


	// ******************************************************************************聊天时更新实时语音消息显示封装 - end
	// ******************************************************************************聊天实体数据新增显示更新相关方法封装 - end


	// ***************************************************************************** 聊天列表项视图创建、更新相关封装方法 - begin
	/**
	 * 设置列表项视图整体布局。
	 *
	 * @param inflater   {@link LayoutInflater}
	 * @param type       代表item类型的值
	 * @param textForDebug 消息内容，当type为32（阅后即焚）时用于确定布局
	 * @return
	 */
	public static View inflateChattingListItemView(LayoutInflater inflater, int type, String textForDebug) {
		// Stays null if inflation throws, or if a type 32 message's content gives no usable type,
		// so callers must handle a null view.
		View itemView = null;
		// Any inflation error is logged and swallowed instead of propagating to the adapter.
		try {
			// Most types come in right/left pairs of layouts; setItemViewLayoutId holds the same
			// table, so a new type must be added to both.
			switch (type) {
				case 0:
					itemView = inflater.inflate(R.layout.chatting_list_item_right, null);
					break;
				case 2:
					itemView = inflater.inflate(R.layout.chatting_list_item_left, null);
					break;
				case 4:
					itemView = inflater.inflate(R.layout.chatting_list_item_right_image, null);
					break;
				case 5:
					itemView = inflater.inflate(R.layout.chatting_list_item_left_image, null);
					break;
				case 6:
					itemView = inflater.inflate(R.layout.chatting_list_item_right_voice, null);
					break;
				case 7:
					itemView = inflater.inflate(R.layout.chatting_list_item_left_voice, null);
					break;
				case 8:
					itemView = inflater.inflate(R.layout.chatting_list_item_right_gift4send, null);
					break;
				case 9:
					itemView = inflater.inflate(R.layout.chatting_list_item_left_gift4send, null);
					break;
				case 10:
					itemView = inflater.inflate(R.layout.chatting_list_item_right_gift4get, null);
					break;
				case 11:
					itemView = inflater.inflate(R.layout.chatting_list_item_left_gift4get, null);
					break;
				case 12:
					itemView = inflater.inflate(R.layout.chatting_list_item_right_file, null);
					break;
				case 13:
					itemView = inflater.inflate(R.layout.chatting_list_item_left_file, null);
					break;
				case 14:
					itemView = inflater.inflate(R.layout.chatting_list_item_systeminfo, null);
					break;
				case 15:
					itemView = inflater.inflate(R.layout.chatting_list_item_right_shortvideo, null);
					break;
				case 16:
					itemView = inflater.inflate(R.layout.chatting_list_item_left_shortvideo, null);
					break;
				case 17:
					itemView = inflater.inflate(R.layout.chatting_list_item_right_redpacket, null);
					break;
				case 18:
					itemView = inflater.inflate(R.layout.chatting_list_item_left_redpacket, null);
					break;
				case 19:
					itemView = inflater.inflate(R.layout.chatting_list_item_right_location, null);
					break;
				case 20:
					itemView = inflater.inflate(R.layout.chatting_list_item_left_location, null);
					break;
				case 21:
					itemView = inflater.inflate(R.layout.chatting_list_item_right_business_card, null);
					break;
				case 22:
					itemView = inflater.inflate(R.layout.chatting_list_item_left_business_card, null);
					break;
				// Expression types 23 and 24 reuse the image layouts.
				case 23:
					itemView = inflater.inflate(R.layout.chatting_list_item_right_image, null);
					break;
				case 24:
					itemView = inflater.inflate(R.layout.chatting_list_item_left_image, null);
					break;
				// Types 25 and 26 share the system info layout with type 14.
				case 25:
				case 26:
					itemView = inflater.inflate(R.layout.chatting_list_item_systeminfo, null);
					break;
				// Types 27 and 29 are the received call records built by
				// addMsgItemToChat_COME_AUDIO and addMsgItemToChat_COME_VIDEO, so they use the
				// plain left text row; 28 and 30 use the right one.
				case 27:
				case 29:
					itemView = inflater.inflate(R.layout.chatting_list_item_left, null);
					break;
				case 28:
				case 30:
					itemView = inflater.inflate(R.layout.chatting_list_item_right, null);
					break;
				case 31:
					itemView = inflater.inflate(R.layout.chatting_list_item_left_burn_read, null);
					break;
				// 发出的阅后即焚消息：按内容中的type决定图片或文字布局
				case 32:
					// The layout depends on the stored burn JSON: type 1 gives the right image row
					// and type 0 the right text row. Any other type, a missing type or bad JSON
					// leaves the view null. For example, {"type":2,...} returns null.
					try {
						JSONObject jsonObject = new JSONObject(textForDebug);
						if (!jsonObject.isNull("type")) {
							int burnType = jsonObject.optInt("type");
							if (burnType == 1)
								itemView = inflater.inflate(R.layout.chatting_list_item_right_image, null);
							else if (burnType == 0)
								itemView = inflater.inflate(R.layout.chatting_list_item_right, null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				// Unknown types fall back to the right-hand text layout.
				default:
					itemView = inflater.inflate(R.layout.chatting_list_item_right, null);
					break;
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}

		return itemView;
	}

	/**
	 * 设置列表项视图整体布局。
	 *
	 * @param entity
	 */
	public static int setItemViewLayoutId(ChatMsgEntity entity) {

		// -1 is returned when no layout matches, e.g. a type 32 message whose burn type is neither
		// 0 nor 1.
		int layoutId = -1;
		int type = entity.getMsgType();
		String textForDebug = entity.getText();
		// Same type-to-layout table as inflateChattingListItemView, returning the resource id
		// instead of inflating it.
		switch (type) {
			case 0:
				layoutId = R.layout.chatting_list_item_right;
				break;
			case 2:
				layoutId = R.layout.chatting_list_item_left;
				break;
			case 4:
				layoutId = R.layout.chatting_list_item_right_image;
				break;
			case 5:
				layoutId = R.layout.chatting_list_item_left_image;
				break;
			case 6:
				layoutId = R.layout.chatting_list_item_right_voice;
				break;
			case 7:
				layoutId = R.layout.chatting_list_item_left_voice;
				break;
			case 8:
				layoutId = R.layout.chatting_list_item_right_gift4send;
				break;
			case 9:
				layoutId = R.layout.chatting_list_item_left_gift4send;
				break;
			case 10:
				layoutId = R.layout.chatting_list_item_right_gift4get;
				break;
			case 11:
				layoutId = R.layout.chatting_list_item_left_gift4get;
				break;
			case 12:
				layoutId = R.layout.chatting_list_item_right_file;
				break;
			case 13:
				layoutId = R.layout.chatting_list_item_left_file;
				break;
			case 14:
				layoutId = R.layout.chatting_list_item_systeminfo;
				break;
			case 15:
				layoutId = R.layout.chatting_list_item_right_shortvideo;
				break;
			case 16:
				layoutId = R.layout.chatting_list_item_left_shortvideo;
				break;
			case 17:
				layoutId = R.layout.chatting_list_item_right_redpacket;
				break;
			case 18:
				layoutId = R.layout.chatting_list_item_left_redpacket;
				break;
			case 19:
				layoutId = R.layout.chatting_list_item_right_location;
				break;
			case 20:
				layoutId = R.layout.chatting_list_item_left_location;
				break;
			case 21:
				layoutId = R.layout.chatting_list_item_right_business_card;
				break;
			case 22:
				layoutId = R.layout.chatting_list_item_left_business_card;
				break;
			case 23:
				layoutId = R.layout.chatting_list_item_right_image;
				break;
			case 24:
				layoutId = R.layout.chatting_list_item_left_image;
				break;
			case 25:
			case 26:
				layoutId = R.layout.chatting_list_item_systeminfo;
				break;
			case 27:
			case 29:
				layoutId = R.layout.chatting_list_item_left;
				break;
			case 28:
			case 30:
				layoutId = R.layout.chatting_list_item_right;
				break;
			case 31:
				layoutId = R.layout.chatting_list_item_left_burn_read;
				break;
			// 发出的阅后即焚消息：按内容中的type决定图片或文字布局
			case 32:
				// Same burn-type rule as in inflateChattingListItemView; a parse failure leaves
				// layoutId at -1.
				try {
					JSONObject jsonObject = new JSONObject(textForDebug);
					if (!jsonObject.isNull("type")) {
						int burnType = jsonObject.optInt("type");
						if (burnType == 1)
							layoutId = R.layout.chatting_list_item_right_image;
						else if (burnType == 0)
							layoutId = R.layout.chatting_list_item_right;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					Log.w(TAG, e);
				}
				break;

			default:
				layoutId = R.layout.chatting_list_item_right;
				break;
		}

		return layoutId;
	}

	/**
	 * 设置列表项视图整体布局。
	 *
	 * @param entity{@link ChatMsgEntity}
	 */
	public static int setHistoryItemViewLayoutId(ChatMsgEntity entity, FindHistory findHistory) {

		// The search category from FindHistory is checked first. The entity's own type matters
		// only for category 2.
		int layoutId = -1;
		int findType = findHistory.getMsgType();
		int type = entity.getMsgType();
		// Categories 0 and 5 share the plain text history row.
		switch (findType) {
			case 0:
			case 5:
				layoutId = R.layout.chatting_history_item_text;
				break;
			case 1:
				layoutId = R.layout.chatting_history_item_file;
				break;
			// Category 2 covers media: image types 4/5 and short video types 15/16. Any other type
			// here returns -1.
			case 2:
				switch (type) {
					case 4:
					case 5:
						layoutId = R.layout.chatting_history_item_image;
						break;
					case 15:
					case 16:
						layoutId = R.layout.chatting_history_item_shortvideo;
						break;
					default:
						break;
				}
				break;
			case 3:
				layoutId = R.layout.chatting_history_item_transaction;
				break;
			case 4:
				layoutId = R.layout.chatting_history_item_link;
				break;

			// Unknown categories return -1.
			default:
				break;
		}
		return layoutId;
	}

	/**
	 * 设置聊天消息项视图的内容。
	 *
	 * @param context              {@link Context}
	 * @param adapter              列表的Adapter，用于刷新视图
	 * @param viewHolder           容器式视图的当前内容呈现状态
	 * @param message              消息内容
	 * @param type                 消息类型
	 * @param asyncBitmapLoader    图片加载器
	 */
	public static void setChatMessageItemContentValue(Context context, BaseAdapter adapter
			, ViewHolder viewHolder, String message, int type
			, AsyncBitmapLoader asyncBitmapLoader) {
		// Each case reads the content format that the matching builder stored, e.g. a file name
		// for images and voice, FileMeta JSON for files and videos, and burn JSON for type 32.
		switch (type) {
			case 4:
				// Hidden because type 32 makes this hint visible, and a holder may be rebound to a
				// different message type.
				if (viewHolder.tv_ruan_read_hint != null)
					viewHolder.tv_ruan_read_hint.setVisibility(View.GONE);
				if (message != null) {

					// A null URL means the image is loaded only from the local file name.
					loadImageForMessage(context, adapter, (ImageView) viewHolder.tvContent, null,
							message, asyncBitmapLoader);
				}
				break;
			case 5:
				// Received images use a "th_" thumbnail name for both the download URL and the
				// local cache name, e.g. "a.jpg" becomes "th_a.jpg".
				if (message != null) {
					loadImageForMessage(context, adapter, (ImageView) viewHolder.tvContent,
							SendImageHelper.getImageDownloadURL(context, "th_" + message, false), "th_" + message, asyncBitmapLoader);
				}
				break;
			case 6:
			case 7:
				if (message != null) {
					// The duration comes from the voice file name and is shown as seconds followed
					// by two single quotes, e.g. 5 becomes 5''.
					int seconds = SendVoiceHelper.getDurationFromVoiceFileName(message);
					((TextView) viewHolder.tvContent).setText(String.valueOf(seconds) + "''");
				}
				break;
			case 12:
			case 13: {
				// Plain JSON is tried first. On a syntax error the content is DES-decoded and
				// parsed again, and an empty decode result falls back to the original. If the
				// second parse also fails, fia stays null and the row keeps whatever it showed
				// before.
				FileMeta fia = null;
				try {
					fia = FileMeta.fromJSON(message);
				} catch (JsonSyntaxException e) {
					String decryptedMessage = DESEncryptUtil.decode(BaseLibCache.getEncryp(), message);
					if (TextUtils.isEmpty(decryptedMessage)) {
						decryptedMessage = message;
					}
					try {
						fia = FileMeta.fromJSON(decryptedMessage);
					} catch (JsonSyntaxException exception) {

					}
				}

				if (fia != null) {
					String fileName = fia.getFileName();
					String fileMd5 = fia.getFileMd5();
					long fileLength = fia.getFileLength();

					((TextView) viewHolder.tvContent).setText(fileName);

					// The size is formatted by CommonUtils with 2 decimal places, and the icon is
					// chosen from the file name.
					String sizeShow = CommonUtils.getConvenientFileSize(fileLength, 2);
					viewHolder.tv_chatcontent_filesize_forFile.setText(sizeShow);

					Resources resources = context.getResources();
					Drawable drawable = resources.getDrawable(SendFileHelper.getFileIconDrawableId(fileName));
					viewHolder.tv_chatcontent_fileicon_forFile.setImageDrawable(drawable);
				}
				break;
			}
			case 15:
			case 16: {
				// Same plain-then-decoded parsing fallback as for files.
				FileMeta fia = null;
				try {
					fia = FileMeta.fromJSON(message);
				} catch (JsonSyntaxException e) {
					String decryptedMessage = DESEncryptUtil.decode(BaseLibCache.getEncryp(), message);
					if (TextUtils.isEmpty(decryptedMessage)) {
						decryptedMessage = message;
					}

					try {
						fia = FileMeta.fromJSON(decryptedMessage);
					} catch (JsonSyntaxException exception) {

					}
				}

				if (fia != null) {
					String fileName = fia.getFileName();
					String fileMd5 = fia.getFileMd5();
					long fileLength = fia.getFileLength();

					// The duration is read from the video file name with the voice helper's
					// parser.
					if (fileName != null) {
						int seconds = SendVoiceHelper.getDurationFromVoiceFileName(fileName);
						((TextView) viewHolder.tvContent).setText(String.valueOf(seconds) + "''");
					}

					// The local thumbnail name is derived from the video file name, so sent and
					// received videos share the naming rule.
					String shortVideoThumbImageFileName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(fileName);

					// Only received videos (16) get a download URL; sent videos (15) are loaded
					// from the local thumbnail alone.
					if (type == 16) {
						String thumb_imgURL = ReceivedShortVideoHelper.getShortVideoThumbDownloadURL(context, shortVideoThumbImageFileName, fileMd5);
						loadThumbImageForShortVideo(context, adapter, viewHolder.tv_chatcontent_previewimg_forShorVideo, thumb_imgURL, shortVideoThumbImageFileName, asyncBitmapLoader);
					} else {
						loadThumbImageForShortVideo(context, adapter, viewHolder.tv_chatcontent_previewimg_forShorVideo, null, shortVideoThumbImageFileName, asyncBitmapLoader);
					}
				}
				break;
			}
			case 17:
				try {
					// Red packet parse or view errors are swallowed, so a bad payload leaves the
					// row's previous content in place.
					setview_redpacket_item(viewHolder, message);
				} catch (Exception e) {
				}
				break;
			case 18:
				try {
					setview_redpacket_item(viewHolder, message);
				} catch (Exception e) {
				}
				break;
			case 19:
			case 20:
				// Location content is parsed as LocationBean; see setview_location_item.
				setview_location_item(viewHolder, message);
				break;
			case 21:
			case 22:
				// Business card content is parsed as card JSON; see setview_business_card_item.
				setview_business_card_item(context, viewHolder, message);
				break;
			case 23:
				try {
					// A sent sticker is loaded as a GIF only when its item type is "expression".
					// The failure image doubles as placeholder, and disk caching is off.
					if(message!=null){
						Gson gson = new Gson();
						StickerItem item = gson.fromJson(message, StickerItem.class);
						if(item.getType().equals("expression")) {
							Glide.with(context).asGif().load(StickerManager.getInstance().getStickerUri(item.getCategory(), item.getName())).apply(new RequestOptions().placeholder(R.drawable.chatting_send_pic_faild).error(R.drawable.chatting_send_pic_faild).diskCacheStrategy(DiskCacheStrategy.NONE)).into((ImageView) viewHolder.tvContent);

						}
					}
				} catch (Exception e) {
				}
				break;
			case 24:
				try {
					// Received stickers load without checking the item type and without a
					// placeholder. Only JSON syntax errors are caught here.
					if(!TextUtils.isEmpty(message)) {
						Gson gson = new Gson();
						StickerItem item = gson.fromJson(message, StickerItem.class);
						Glide.with(context).asGif().load(StickerManager.getInstance().getStickerUri(item.getCategory(), item.getName())).apply(new RequestOptions().error(R.drawable.chatting_send_pic_faild).diskCacheStrategy(DiskCacheStrategy.NONE)).into((ImageView) viewHolder.tvContent);

					}
				} catch (JsonSyntaxException e) {
				}
				break;
			// Type 31 sets no content here.
			case 31:
				break;
			// 发出的阅后即焚消息
			case 32:
				// Shows the burn hint, then renders msg as a local image when type is 1 or as
				// emoji-processed text when type is 0. Other types leave the content untouched.
				if (viewHolder.tv_ruan_read_hint != null)
					viewHolder.tv_ruan_read_hint.setVisibility(View.VISIBLE);
				try {
					JSONObject jsonObject=new JSONObject(message);
					if(!jsonObject.isNull("type")){
						int burnType=jsonObject.optInt("type");
						if(burnType==1){
							String image=jsonObject.getString("msg");
							if(image!=null){
								loadImageForMessage(context, adapter, (ImageView) viewHolder.tvContent, null,image, asyncBitmapLoader);
							}
						}else if(burnType==0){
							MoonUtil.identifyFaceExpression(context,viewHolder.tvContent,jsonObject.getString("msg"), 0);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			default:
				// Plain text path: the burn hint is hidden, and the text goes through MoonUtil,
				// which converts the text's emoticon codes before it is set.
				if (viewHolder.tv_ruan_read_hint != null)
					viewHolder.tv_ruan_read_hint.setVisibility(View.GONE);
				MoonUtil.identifyFaceExpression(context,viewHolder.tvContent,message, 0);
				break;
		}
	}

	/**
	 * 设置聊天消息项视图的内容。
	 *
	 * @param context              {@link Context}
	 * @param adapter              列表的Adapter，用于刷新视图
	 * @param viewHolder           容器式视图的当前内容呈现状态
	 * @param message              消息内容
	 * @param type                 消息类型
	 * @param asyncBitmapLoader    图片加载器
	 */
	public static void setChatMessageRecycleViewItemContentValue(Context context, BaseRecycleAdapter adapter
			, ViewHolder viewHolder, String message, int type
			, AsyncBitmapLoader asyncBitmapLoader) {
		// RecyclerView variant of setChatMessageItemContentValue. Sent images carry a thumbnail
		// URL, both sticker types go through showExpression, and the image callbacks do not
		// refresh the adapter.
		switch (type) {
			case 4:
				if (viewHolder.tv_ruan_read_hint != null)
					viewHolder.tv_ruan_read_hint.setVisibility(View.GONE);
				if (message != null) {

					// Unlike the list variant, a sent image gets a "th_" download URL but is
					// cached under its bare file name.
					loadImageForRecycleViewMessage(context, adapter, (ImageView) viewHolder.tvContent,
							SendImageHelper.getImageDownloadURL(context, "th_" + message, false), message, asyncBitmapLoader);
				}
				break;
			case 5:
				if (message != null) {
					loadImageForRecycleViewMessage(context, adapter, (ImageView) viewHolder.tvContent,
							SendImageHelper.getImageDownloadURL(context, "th_" + message, false), "th_" + message, asyncBitmapLoader);
				}
				break;
			case 6:
			case 7:
				if (message != null) {
					int seconds = SendVoiceHelper.getDurationFromVoiceFileName(message);
					((TextView) viewHolder.tvContent).setText(String.valueOf(seconds) + "''");
				}
				break;
			case 12:
			case 13: {
				FileMeta fia = null;
				// Same plain-then-decoded FileMeta parsing as the list variant; if both parses
				// fail, the row is left unchanged.
				try {
					fia = FileMeta.fromJSON(message);
				} catch (JsonSyntaxException e) {
					String decryptedMessage = DESEncryptUtil.decode(BaseLibCache.getEncryp(), message);
					if (TextUtils.isEmpty(decryptedMessage)) {
						decryptedMessage = message;
					}
					try {
						fia = FileMeta.fromJSON(decryptedMessage);
					} catch (JsonSyntaxException exception) {

					}
				}

				if (fia != null) {
					String fileName = fia.getFileName();
					String fileMd5 = fia.getFileMd5();
					long fileLength = fia.getFileLength();

					((TextView) viewHolder.tvContent).setText(fileName);

					String sizeShow = CommonUtils.getConvenientFileSize(fileLength, 2);
					viewHolder.tv_chatcontent_filesize_forFile.setText(sizeShow);

					Resources resources = context.getResources();
					Drawable drawable = resources.getDrawable(SendFileHelper.getFileIconDrawableId(fileName));
					viewHolder.tv_chatcontent_fileicon_forFile.setImageDrawable(drawable);
				}
				break;
			}
			case 15:
			case 16: {
				FileMeta fia = null;
				try {
					fia = FileMeta.fromJSON(message);
				} catch (JsonSyntaxException e) {
					String decryptedMessage = DESEncryptUtil.decode(BaseLibCache.getEncryp(), message);
					if (TextUtils.isEmpty(decryptedMessage)) {
						decryptedMessage = message;
					}

					try {
						fia = FileMeta.fromJSON(decryptedMessage);
					} catch (JsonSyntaxException exception) {

					}
				}

				if (fia != null) {
					String fileName = fia.getFileName();
					String fileMd5 = fia.getFileMd5();
					long fileLength = fia.getFileLength();

					if (fileName != null) {
						int seconds = SendVoiceHelper.getDurationFromVoiceFileName(fileName);
						((TextView) viewHolder.tvContent).setText(String.valueOf(seconds) + "''");
					}

					String shortVideoThumbImageFileName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(fileName);

					// Only received videos (16) get a thumbnail download URL, as in the list
					// variant.
					if (type == 16) {
						String thumb_imgURL = ReceivedShortVideoHelper.getShortVideoThumbDownloadURL(context, shortVideoThumbImageFileName, fileMd5);
						loadThumbImageForRecycleViewShortVideo(context, adapter, viewHolder.tv_chatcontent_previewimg_forShorVideo, thumb_imgURL, shortVideoThumbImageFileName, asyncBitmapLoader);
					} else {
						loadThumbImageForRecycleViewShortVideo(context, adapter, viewHolder.tv_chatcontent_previewimg_forShorVideo, null, shortVideoThumbImageFileName, asyncBitmapLoader);
					}
				}
				break;
			}
			case 17:
				try {
					setview_redpacket_item(viewHolder, message);
				} catch (Exception e) {
				}
				break;
			case 18:
				try {
					setview_redpacket_item(viewHolder, message);
				} catch (Exception e) {
				}
				break;
			case 19:
			case 20:
				setview_location_item(viewHolder, message);
				break;
			case 21:
			case 22:
				setview_business_card_item(context, viewHolder, message);
				break;
			case 23:
				// Both sticker directions use showExpression, which also resizes the content view.
				showExpression(context, viewHolder, message);
				break;
			case 24:
				showExpression(context, viewHolder, message);
				break;
			case 31:
				break;
			// 发出的阅后即焚消息
			case 32:
				if (viewHolder.tv_ruan_read_hint != null)
					viewHolder.tv_ruan_read_hint.setVisibility(View.VISIBLE);
				try {
					JSONObject jsonObject=new JSONObject(message);
					if(!jsonObject.isNull("type")){
						int burnType=jsonObject.optInt("type");
						if(burnType==1){
							String image=jsonObject.getString("msg");
							if(image!=null){
								// A type 1 burn message's msg is a local image file name, so no
								// URL is passed.
								loadImageForRecycleViewMessage(context, adapter, (ImageView) viewHolder.tvContent, null,image, asyncBitmapLoader);
							}
						}else if(burnType==0){
							MoonUtil.identifyFaceExpression(context,viewHolder.tvContent,jsonObject.getString("msg"), 0);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			default:
				if (viewHolder.tv_ruan_read_hint != null)
					viewHolder.tv_ruan_read_hint.setVisibility(View.GONE);
				MoonUtil.identifyFaceExpression(context,viewHolder.tvContent,message, 0);
				break;
		}
	}

	/**
	 * An empty message returns before the layout params are changed.
	 */
	private static void showExpression(Context context, ViewHolder viewHolder, String message) {
		if (TextUtils.isEmpty(message)) {
			return;
		}


		//sticker_height
		ViewGroup.LayoutParams layoutParams = viewHolder.tvContent.getLayoutParams();
		// The content view is set to a fixed 130 dp square on the existing params object before
		// the GIF is loaded.
		layoutParams.height = DisplayUtil.dip2px(130);
		layoutParams.width = DisplayUtil.dip2px(130);

		try {
			Gson gson = new Gson();
			StickerItem item = gson.fromJson(message, StickerItem.class);
			// Only "expression" stickers are loaded. Any parse or load error is swallowed, leaving
			// the resized view as it was.
			if(item.getType().equals("expression")) {
				Glide.with(context).asGif().load(StickerManager.getInstance().getStickerUri(item.getCategory(), item.getName())).apply(new RequestOptions().placeholder(R.drawable.chatting_send_pic_faild).error(R.drawable.chatting_send_pic_faild).diskCacheStrategy(DiskCacheStrategy.NONE)).into((ImageView) viewHolder.tvContent);

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Status 0 and unknown values show the packet at full opacity with no hint. Statuses 1, 2 and
	 * 3 dim it to 0.6 and show their own hint text, while 4 dims it without a hint. Parse errors
	 * propagate, and both callers catch them.
	 */
	private static void setview_redpacket_item(ViewHolder viewHolder, String message) {
		Gson gson = new Gson();

		RedPacketBean bean = gson.fromJson(message, RedPacketBean.class);
		((TextView) viewHolder.tvContent).setText(bean.getDesc());
		if (bean.getStatus() == 0) {
			setViewAlpha(viewHolder, 1f);
			viewHolder.tv_redpacket_get_hint.setVisibility(View.GONE);
		} else if (bean.getStatus() == 1) {
			setViewAlpha(viewHolder, 0.6f);
			viewHolder.tv_redpacket_get_hint.setVisibility(View.VISIBLE);
			viewHolder.tv_redpacket_get_hint.setText(viewHolder.tv_redpacket_get_hint.getContext().getResources().getString(R.string.redpacket_status_hint_get));
		} else if (bean.getStatus() == 2) {
			setViewAlpha(viewHolder, 0.6f);
			viewHolder.tv_redpacket_get_hint.setVisibility(View.VISIBLE);
			viewHolder.tv_redpacket_get_hint.setText(viewHolder.tv_redpacket_get_hint.getContext().getResources().getString(R.string.redpacket_status_hint_finished));
		} else if (bean.getStatus() == 3) {
			setViewAlpha(viewHolder, 0.6f);
			viewHolder.tv_redpacket_get_hint.setVisibility(View.VISIBLE);
			viewHolder.tv_redpacket_get_hint.setText(viewHolder.tv_redpacket_get_hint.getContext().getResources().getString(R.string.redpacket_status_hint_timeout));
		}else if (bean.getStatus() == 4) {
			setViewAlpha(viewHolder, 0.6f);
			viewHolder.tv_redpacket_get_hint.setVisibility(View.GONE);
		} else {
			setViewAlpha(viewHolder, 1f);
			viewHolder.tv_redpacket_get_hint.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the shared FindHistory from ToolKits. In history search mode only the packet image is
	 * dimmed; otherwise the whole content layout is.
	 */
	private static void setViewAlpha(ViewHolder viewHolder, float v) {
		boolean isFindHistory = false;

		FindHistory findHistory = ToolKits.getFindHistory();
		if (findHistory != null) {
			isFindHistory = findHistory.isFindHistory();
		}

		if (isFindHistory) {
			viewHolder.iv_redpacket.setAlpha(v);
		} else {
			viewHolder.tvContentMainLayout.setAlpha(v);
		}
	}

	/**
	 * A missing address leaves the previous hint text, and any parse error is swallowed.
	 */
	private static void setview_location_item(ViewHolder viewHolder, String message) {
		try {
			Gson gson = new Gson();
			LocationBean locationBean = gson.fromJson(message, LocationBean.class);
			if (locationBean.getAddress() != null) {
				viewHolder.tv_location_hint.setText(locationBean.getAddress());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Card JSON supplies nickname, userAvatarFileName and user_uid. A new loader rooted at the
	 * avatar directory is created on each call.
	 */
	private static void setview_business_card_item(Context context, ViewHolder viewHolder, String message) {
		if (TextUtils.isEmpty(message)) {
			return;
		}
		try {
			JSONObject jsonObject=new JSONObject(message);
			viewHolder.tv_business_card_name.setText(jsonObject.optString("nickname"));
			String userAvatarFileName=jsonObject.optString("userAvatarFileName");
			String userUid=jsonObject.optString("user_uid");
			AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader(
					AvatarHelper.getUserAvatarSavedDir(context)+"/");

			// The avatar is requested only when the file name is not blank; otherwise the head
			// view keeps its current image.
			if (!CommonUtils.isStringEmpty(userAvatarFileName, true)) {
				String userUID = userUid;

				// 显示名片中用户的头像
				Bitmap bitmap = asyncBitmapLoader.loadBitmap(viewHolder.iv_business_card_head,
						AvatarHelper.getUserAvatarDownloadURL(context,
								userUID),
						userAvatarFileName,
						new AsyncBitmapLoader.ImageCallBack() {
							@Override
							public void imageLoad(ImageView imageView, Bitmap bitmap) {
								imageView.setImageBitmap(bitmap);
							}
						}, 90, 90);
				// A bitmap returned at once is shown immediately; otherwise the callback sets it
				// when loading finishes, requested at 90 by 90.
				if (bitmap != null)
					viewHolder.iv_business_card_head.setImageBitmap(bitmap);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载图片。
	 *
	 * @param adapter           列表的Adapter，用于图片加载完成后刷新视图
	 * @param imageView         显示图片的view
	 * @param imgURL            图像下载地址
	 * @param msgContent        本地图片文件名
	 * @param asyncBitmapLoader 异步图片加载对象
	 */
	public static void loadImageForMessage(final Context context, final BaseAdapter adapter
			, ImageView imageView
			, String imgURL, final String msgContent, AsyncBitmapLoader asyncBitmapLoader) {
		// A non-null bitmap from the loader is shown at once. Otherwise the default image stays
		// until the callback swaps in the loaded bitmap or the failure image. The bounds passed
		// are 900/2, i.e. 450 by 450.
		Bitmap bitmap = asyncBitmapLoader.loadBitmap(imageView, imgURL,
				msgContent,
				new AsyncBitmapLoader.ImageCallBack() {
					// 参数imageView就是本方法的参数imageView
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap) {
						imageView.setImageBitmap(bitmap);
						// 图片加载完成后刷新列表
						adapter.notifyDataSetChanged();
					}

					@Override
					public void imageLoadFaild(ImageView imageView) {
						imageView.setImageResource(R.drawable.chatting_send_pic_faild);
					}

				}, 900/2, 900/2);
		// The default image fills the view meanwhile, so a reused view does not keep showing
		// another message's picture.
		if (bitmap == null) {
			imageView.setImageResource(R.drawable.chatting_send_pic_defalt);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * 加载图片。
	 *
	 * @param adapter           列表的Adapter
	 * @param imageView         显示图片的view
	 * @param imgURL            图像下载地址
	 * @param msgContent        本地图片文件名
	 * @param asyncBitmapLoader 异步图片加载对象
	 */
	public static void loadImageForRecycleViewMessage(final Context context, final BaseRecycleAdapter adapter
			, ImageView imageView
			, String imgURL, final String msgContent, AsyncBitmapLoader asyncBitmapLoader) {
		// Same loading rule as loadImageForMessage, but a completed load only sets the bitmap and
		// does not refresh the adapter.
		Bitmap bitmap = asyncBitmapLoader.loadBitmap(imageView, imgURL,
				msgContent,
				new AsyncBitmapLoader.ImageCallBack() {
					// 参数imageView就是本方法的参数imageView
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap) {
						imageView.setImageBitmap(bitmap);
					}

					@Override
					public void imageLoadFaild(ImageView imageView) {
						imageView.setImageResource(R.drawable.chatting_send_pic_faild);
					}

				}, 900/2, 900/2);
		if (bitmap == null) {
			imageView.setImageResource(R.drawable.chatting_send_pic_defalt);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * 加载短视频缩略图。
	 *
	 * @param adapter           列表的Adapter，用于图片加载完成后刷新视图
	 * @param imageView         显示图片的view
	 * @param imgURL            图像下载地址
	 * @param msgContent        本地缩略图文件名
	 * @param asyncBitmapLoader 异步图片加载对象
	 */
	public static void loadThumbImageForShortVideo(final Context context, final BaseAdapter adapter
			, ImageView imageView
			, String imgURL, final String msgContent, AsyncBitmapLoader asyncBitmapLoader) {
		// No size bounds are passed here. The failure image serves as both the waiting placeholder
		// and the error image.
		Bitmap bitmap = asyncBitmapLoader.loadBitmap(imageView, imgURL,
				msgContent,
				new AsyncBitmapLoader.ImageCallBack() {
					// 参数imageView就是本方法的参数imageView
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap) {
						imageView.setImageBitmap(bitmap);
						// 图片加载完成后刷新列表
						adapter.notifyDataSetChanged();
					}

					@Override
					public void imageLoadFaild(ImageView imageView) {
						imageView.setImageResource(R.drawable.common_default_img_no_border_fail_120dp_3x);
					}

				});
		if (bitmap == null) {
			imageView.setImageResource(R.drawable.common_default_img_no_border_fail_120dp_3x);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * 加载短视频缩略图。
	 *
	 * @param recycleAdapter    列表的Adapter，用于图片加载完成后刷新视图
	 * @param imageView         显示图片的view
	 * @param imgURL            图像下载地址
	 * @param msgContent        本地缩略图文件名
	 * @param asyncBitmapLoader 异步图片加载对象
	 */
	public static void loadThumbImageForRecycleViewShortVideo(final Context context, final BaseRecycleAdapter recycleAdapter
			, ImageView imageView
			, String imgURL, final String msgContent, AsyncBitmapLoader asyncBitmapLoader) {
		// RecyclerView twin of loadThumbImageForShortVideo; a completed load refreshes the whole
		// adapter.
		Bitmap bitmap = asyncBitmapLoader.loadBitmap(imageView, imgURL,
				msgContent,
				new AsyncBitmapLoader.ImageCallBack() {
					// 参数imageView就是本方法的参数imageView
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap) {
						imageView.setImageBitmap(bitmap);
						// 图片加载完成后刷新列表
						recycleAdapter.notifyDataSetChanged();
					}

					@Override
					public void imageLoadFaild(ImageView imageView) {
						imageView.setImageResource(R.drawable.common_default_img_no_border_fail_120dp_3x);
					}

				});
		if (bitmap == null) {
			imageView.setImageResource(R.drawable.common_default_img_no_border_fail_120dp_3x);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}


	// ***************************************************************************** 聊天列表项视图创建、更新相关封装方法 - end

	/**
	 * 消息出错时，更新消息列表中自己发出的消息的发送状态。
	 * @param context
	 * @param fromUid
	 * @param data 出错消息指纹码的JSON数组
	 */
	public static void mi60_updateMsgStatus(Context context, String fromUid, String data) {
		try {
			// data must be a JSON array of fingerprints; each element is turned into a string with
			// toString.
			JSONArray jsonArray = new JSONArray(data);
			List<String> fidList = new ArrayList<>();
			for (int i = 0; i < jsonArray.length(); i++) {
				fidList.add(jsonArray.get(i).toString());
			}
			// The in-memory list for fromUid is updated: only outgoing entries whose status is
			// neither 0 nor 2 and whose fingerprint is listed get status 4.
			ArrayListObservable<ChatMsgEntity> list = MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().getMessages(context, fromUid);
			for (ChatMsgEntity chatMsgEntity : list.getDataList()) {
				if (chatMsgEntity.isOutgoing() && chatMsgEntity.getSendStatus() != 0 && chatMsgEntity.getSendStatus()  != 2
						&& fidList.contains(chatMsgEntity.getFingerPrintOfProtocal())) {
					chatMsgEntity.setSendStatus(4);
				}
			}
			// The stored statuses are updated for the same fingerprints with a null uid,
			// independently of the in-memory filter above.
			MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().updateMessageSendStatus(context, null
					, 4, fidList);
			// Observers get a comread update with null data, so the list redraws the changed
			// statuses.
			list.notifyObservers(new ArrayListObservable.UpdateDataToObserver(ArrayListObservable.UpdateTypeToObserver.comread, null));

		} catch (JSONException e) {
			// On malformed JSON nothing is changed, because the exception is thrown before any
			// status update.
			e.printStackTrace();
		}
	}

	/**
	 * 聊天信息列表项的视图缓存封装对象（方便数据显示）。
	 */
	public static class ViewHolder {
		/** 头像视图 */
		public ImageView tvUserHead = null;
		/**
		 * Layout that wraps the avatar view.
		 */
		public FrameLayout iv_userhead_layout;
		/** 昵称视图 */
		public TextView tv_nick;
		/** 内容视图 */
		public View tvContent;
		/**
		 * Content container; red packet rows dim it outside history search mode.
		 */
		public ViewGroup tvContentMainLayout;
		/** 日期视图 */
		public TextView tvSendTime;
		/** 勾选视图 */
		public CheckBox checkBox;
		/** 说话语音秒数或礼物说的话 */
		public TextView tvDialogueForGiftView;
		/** 礼物背景视图 */
		public ImageView tvGiftRotateEfectView;
		/** 购买礼物的价格视图 */
		public TextView tvPriceForSendView;
		/** 时间段视图 */
		public TextView tvTimeSelection;
		/** 用户名视图 */
		public TextView tvUserName;

		/**
		 * Row side flag as set by the adapter; the comment's values apply only if callers follow
		 * it.
		 */
		public int isComMsg = 0;// 0 为自己的，1，为好友的

		/**
		 * Indicator view for a failed send.
		 */
		public ImageView tvChatSendFaild = null;

		/**
		 * Click listeners kept on the holder so a reused row can be rebound with the current
		 * message's handlers.
		 */
		public View.OnClickListener contentOnClickListener = null;
		public View.OnClickListener headIconOnClickListener = null;
		public View.OnClickListener sendFialedOnClickListener = null;

		/** 仅文件消息时有用，文件图标视图 */
		public ImageView tv_chatcontent_fileicon_forFile;
		/** 仅文件消息时有用，文件说明视图 */
		public TextView tv_chatcontent_filesize_forFile;
		/** 仅短视频消息时有用，短视频缩略图的预览视图 */
		public ImageView tv_chatcontent_previewimg_forShorVideo;

		/** 仅显示好友位置时有用，地址说明视图 */
		public TextView tv_location_hint;
		/**
		 * Red packet hint text, set and shown or hidden by setview_redpacket_item for each status.
		 */
		public TextView tv_redpacket_get_hint = null;
		/**
		 * Red packet image, dimmed instead of the whole content only in history search mode.
		 */
		public ImageView iv_redpacket = null;

		/**
		 * Card avatar view, filled by an async loader that may return after the row was bound.
		 */
		public ImageView iv_business_card_head;
		public TextView tv_business_card_name;
		/**
		 * 阅后即焚视图
		 */
		public TextView tv_ruan_read_hint;
		//小菊花
		public View tvSendstatusSencondaryLayout = null;
		//发送状态的辅助提示文字
		public TextView tvSendstatusSencondaryHintView = null;

		//短视频预览图上层的播放按钮
		public ImageView tvContent_playStatus=null;
		//短视频进度条
		public ProgressBar tvProgressBar=null;
	}
}
