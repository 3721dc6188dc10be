package com.renvovan.rainbowchat.logic.chat_group.utils;

import android.content.Context;
import android.text.TextUtils;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.NotificationPromptHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.PromtHelper;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;

/**
 * 群聊消息内容数据准备的工具类（将各种消息内容封装成{@link MsgBody4Group}、{@link ChatMsgEntity}、
 * 并添加至群聊消息数据provider的方法封装类）。
 * @see ChatDataHelper
 * */
public class GChatDataHelper
{
////////////////////////////////////////////////////////////////////////////////// 系统提示语准备工具方法 BEGIN

	public static void addSystenInfo_transferSucessForLocalUser(Context context, String groupOwnerNewNickName, String groupId, String groupName)
	{
		// A null nickname records nothing.
		String systemContent = groupOwnerNewNickName != null 
				? "你已将群主权限转让给\""+groupOwnerNewNickName+"\""
				: null;
		if(systemContent != null)
			addSystemInfoData(context, groupId, groupName, systemContent, 0, false, false);
	}
	public static void addSystenInfo_removeMembersSucessForLocalUser(Context context, ArrayList<GroupMemberEntity> beRemovedMembers, String groupId, String groupName)
	{
		// A null or empty list records nothing. For more than one member only the first nickname
		// is shown, plus the total, e.g. "A 等" 3人.
		int c = beRemovedMembers != null ? beRemovedMembers.size() : 0;
		String systemContent = beRemovedMembers != null && c > 0
				? "你将" 
						+ (c > 1 ? "\"" + beRemovedMembers.get(0).getNickname() + " 等\" " + c + "人"
								: "\"" + beRemovedMembers.get(0).getNickname() + "\"") 
						+ "移出了本群" : null;
		if(systemContent != null)
			addSystemInfoData(context, groupId, groupName, systemContent, 0, false, false);
	}
	public static void addSystenInfo_inviteMembersSucessForLocalUser(Context context, ArrayList<GroupMemberEntity> beInvitedMembers, String groupId, String groupName)
	{
		int c = beInvitedMembers != null ? beInvitedMembers.size() : 0;
		String systemContent = beInvitedMembers != null && c > 0
				? "你邀请" 
						+ (c > 1 ? "\"" + beInvitedMembers.get(0).getNickname() + " 等\" " + c + "人"
								: "\"" + beInvitedMembers.get(0).getNickname() + "\"") 
						+ "加入了群聊" : null;
		if(systemContent != null)
			addSystemInfoData(context, groupId, groupName, systemContent, 0, false, false);
	}
	/**
	 * Unlike the methods above, this one always records a message.
	 */
	public static void addSystenInfo_QRcondeinviteMembersSucessForLocalUser(Context context, String inviterNickName, String groupId, String groupName)
	{
		String systemContent = inviterNickName + "邀请你加入了群聊";
		
		addSystemInfoData(context, groupId, groupName, systemContent, 0, false, false);
	}
	
	public static void addSystemInfo_groupNameChangedForLocalUser(Context context, String groupId, String groupNewName)
	{
		String systemContent = "你已将群名修改为\""+groupNewName+"\"";
		// The new name is also passed as groupName, so the stored entry carries the updated name.
		addSystemInfoData(context, groupId, groupNewName, systemContent, 0, false, false, null);
	}
	
///////////////////////////////////////////////////////////////////////////////// 系统提示语准备工具方法 END

	public static void addSystemInfoData(Context context, String groupId, String groupName, String systemInfo, long sendTime, boolean needNotification, boolean needPromt)
	{
		// Passes a null fingerprint.
		addSystemInfoData(context, groupId, groupName, systemInfo, sendTime, needNotification, needPromt, null);
	}
	
	/**
	 * 向群聊消息记录中添加一条系统提示信息。
	 * @param context 上下文
	 * @param groupId 此系统消息生效的群组id
	 * @param groupName 群名称
	 * @param systemInfo 提示语正文
	 * @param sendTime 提示语时间戳（小于等于0则由程序自动生成当前时间）
	 * @param needNotification 是否需要显示通知（Notification）
	 * @param needPromt 是否需要使用铃声提醒消息到来
	 * @param fingerPrint Protocal的指纹唯一标识字串
	 */
	public static void addSystemInfoData(Context context, String groupId, String groupName, String systemInfo, long sendTime, boolean needNotification, boolean needPromt, String fingerPrint)
	{
		// System notices go through the same path as chat messages, but with
		// needPreProDBForSendBefore false.
		MsgBody4Group body = MsgBody4Group.constructGroupSystenMsgBody(groupId, systemInfo);
		addChatMessageData(context, groupId, groupName, body, sendTime, needNotification, needPromt, fingerPrint, false);
	}
	
	public static void addChatMessageData(Context context, String groupId, String groupName, MsgBody4Group chatMessageBody, long sendTime, boolean needNotification, boolean needPromt, String fingerPrint)
	{
		// Ordinary chat messages always pass true for needPreProDBForSendBefore.
		addChatMessageData(context, groupId, groupName, chatMessageBody, sendTime, needNotification, needPromt, fingerPrint, true);
	}
	
	/**
	 * 向群聊消息记录中添加一条聊天消息，并进行相应的声音、通知及未读数处理。
	 * <p>
	 * 消息发送者（from）与本地登陆用户相同时，消息显示在右侧气泡，否则显示在左侧气泡。
	 * 
	 * @param context 上下文
	 * @param groupId 此聊天消息生效的群id
	 * @param groupName 群名称
	 * @param chatMessageBody 聊天消息body消息体
	 * @param sendTime 消息时间戳（小于等于0则由程序自动生成当前时间）
	 * @param needNotification 当前不在本群聊界面时是否需要显示通知（Notification）
	 * @param needPromt 是否需要使用铃声提醒消息到来
	 * @param fingerPrint 协议的指纹特征串
	 * @param needPreProDBForSendBefore 传给消息缓存提供者的putMessage方法的标识
	 * */
	public static void addChatMessageData(Context context, String groupId, String groupName, MsgBody4Group chatMessageBody, long sendTime, boolean needNotification, boolean needPromt, String fingerPrint, boolean needPreProDBForSendBefore)
	{
		ChatMsgEntity cme = null;
		
		UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		// The sender uid decides the bubble side. getF() must be non-null here.
		if(chatMessageBody.getF().equals(localUserInfo.getUser_uid()))
		{
			// 准备放在右边气泡中的消息数据
			cme = ChatDataHelper.prepareRecievedWeb_sendMessage(chatMessageBody.getM(), groupId, context, sendTime <= 0 ? ToolKits.getTimeStamp() : sendTime, chatMessageBody.getTy(), fingerPrint);
			// Only the right-side branch takes the name from the body; the left side gets its
			// display name through the constructor.
			cme.setName(chatMessageBody.getNickName());
		}
		else
		{
			// 好友有备注时优先显示备注，否则显示昵称
			UserElementEntity ueeData =  MyApplication.getInstance(context).getIMClientManager().getRosterProvider().getFriendInfoByUid(chatMessageBody.getF());
			// A non-empty friend remark (ex12) wins over the nickname in the message. Non-friends
			// always show the nickname.
			String remark = null;
			if(ueeData != null
					&& !TextUtils.isEmpty(ueeData.getEx12()))
				remark = ueeData.getEx12();
			else
				remark = chatMessageBody.getNickName();
			
			// 准备放在左边气泡中的消息数据
			cme = ChatDataHelper.prepareRecievedMessage(chatMessageBody.getM(), remark, groupId, context, sendTime <= 0 ? ToolKits.getTimeStamp() : sendTime, chatMessageBody.getTy()).setFingerPrintOfProtocal(fingerPrint);
		}
		// 聊天数据添加到缓存中
		if(cme != null)
		{
			// 记录是哪个用户发出的消息（群聊特有）
			cme.setUidForBBSCome(chatMessageBody.getF());

			// 加入到消息缓存提供者中
			MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().putMessage(context, groupId , cme, needPreProDBForSendBefore);
		}
		
		// 本地震动或响铃提示
		if(needPromt
			&& PreferencesToolkits.isAPPMsgToneOpen(context)						// 本地全局App声音提醒开关是打开的
			&& PreferencesToolkits.isGroupMsgToneOpen(context, groupId))			// 且本地此群的群聊声音提醒开关也是打开的
			PromtHelper.messagePromt(context);										// 则声音震动提醒（聊天窗口在前台时也要进行震动提醒）

		// isInGChat chooses the unread increment below: 0 while this group's screen is in front, 1
		// otherwise.
		boolean isAtMe = false;
		boolean isInGChat = false;
        // Sound is handled above whatever screen is in front. A notification is only raised when
        // this group's chat is not in front.
        if(MyApplication.getInstance(context).getIMClientManager().getCurrentFrontGroupChattingGroupID() != null						// 当前聊天界面的群id为非空
                && MyApplication.getInstance(context).getIMClientManager().getCurrentFrontGroupChattingGroupID().equals(groupId))		// 且与本群一致
        {
			// 当前处于群聊界面群id为groupId时
        	isInGChat = true;
	    }
		else
		{
	    	/** 通知（Notification）提示 */
	    	if(needNotification
				&& PreferencesToolkits.isAPPMsgToneOpen(context)		// 本地全局App声音提醒开关是打开的
				&& PreferencesToolkits.isGroupMsgToneOpen(context, groupId))		// 且本地此群的群聊声音提醒开关也是打开的
	    		NotificationPromptHelper.showAGroupChatMsgNotification(context, GroupEntity.isWorldChat(groupId), chatMessageBody.getTy(), chatMessageBody.getM(), chatMessageBody.getNickName(), groupId, groupName);
		}
		
		// 各种消息未读数处理
		if(GroupEntity.isWorldChat(groupId))
			MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().setBBSMsgAlarm(chatMessageBody, isInGChat ? 0 : 1);
		else
		{
			// @我 或 @所有人 时的消息检测（消息必须为cy等于2的消息）
			if(2 == chatMessageBody.getCy())
	    	{
				// The emptiness check keeps contains() from running on a null body.
				if(!TextUtils.isEmpty(chatMessageBody.getM()))
				{
					// A cheap pre-check before building the nickname patterns.
					if(chatMessageBody.getM().contains("@"))
					{
						// 本地登陆用户的昵称
						String me = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getNickname();
						// The trailing space is required. For nickname Bob, "hi @Bob there"
						// matches, but "hi @Bob" at the end of the text and "@Bobby " do not.
						if(chatMessageBody.getM().contains("@"+me+" ") 					// 有@我的文本
								|| chatMessageBody.getM().contains("@所有人 "))	// 或则有@所有人的文本
							isAtMe = true;
					}
				}
	    	}
			
			// 普通群聊天的未读数处理
			MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addAGroupChatMsgAlarm(chatMessageBody.getTy(), groupId, groupName, chatMessageBody.getNickName(), chatMessageBody.getM(), sendTime, isInGChat ? 0 : 1, isAtMe ? 1 : 0);
		}
	}
	
	/**
	 * 由界面执行：普通本地发送文本聊天消息时，要显示的聊天记录。.
	 * @param context 上下文
	 * @param groupId 群id
	 * @param textContent 文本消息正文
	 */
	public static void addMsgItemToChat_TO_TEXT(Context context, String groupId, String textContent, String pIndentify)
	{
		// Locally sent items skip sound, notification and unread handling and go straight to the
		// message provider.
		ChatMsgEntity cme = ChatMsgEntity.createChatMsgEntity_TO_TEXT(textContent, pIndentify);
		addMsgItemToChat(context, groupId, cme);
	}

	/**
	 * 由界面执行：本地发送红包消息时，要显示的聊天记录。.
	 * @param context 上下文
	 * @param groupId 群id
	 * @param textContent 红包提示文本消息正文
	 */
	public static void addMsgItemToChat_TO_REDPACKET$FOR$SEND(Context context, String groupId, String textContent, String pIndentify)
	{
		ChatMsgEntity cme = ChatMsgEntity.createChatMsgEntity_TO_REDPACKET$FOR$SEND(textContent, pIndentify);
		addMsgItemToChat(context, groupId, cme);
	}

	/**
	 * 由界面执行：本地发送位置消息时，要显示的聊天记录。.
	 * @param context 上下文
	 * @param groupId 群id
	 * @param textContent 文本消息正文
	 */
	public static void addMsgItemToChat_TO_LOCATION$FOR$SEND(Context context, String groupId, String textContent, String pIndentify)
	{
		ChatMsgEntity cme = ChatMsgEntity.createChatMsgEntity_TO_LOCATION$SEND(textContent, pIndentify);
		addMsgItemToChat(context, groupId, cme);
	}
	
	/**
	 * 由界面执行：本地发送（选择的）名片消息时，要显示的聊天记录。.
	 * @param context 上下文
	 * @param groupId 群id
	 * @param text 消息正文
	 */
	public static void addMsgItemToChat_TO_BUSINESSCARD$SEND(Context context, String groupId, String text, String pIndentify)
	{
		ChatMsgEntity cme = ChatMsgEntity.createChatMsgEntity_TO_BUSINESSCARD$SEND(text, pIndentify);
		addMsgItemToChat(context, groupId, cme);
	}

	/**
	 * 由界面执行：本地发送表情图片时，要显示的聊天记录。.
	 * @param context 上下文
	 * @param groupId 群id
	 * @param text 表情正文
	 */
	public static void addMsgItemToChat_TO_EXPRESSION$SEND(Context context, String groupId, String text, String pIndentify)
	{
		ChatMsgEntity cme = ChatMsgEntity.createChatMsgEntity_TO_EXPRESSION$SEND(text, pIndentify);
		addMsgItemToChat(context, groupId, cme);
	}

	/**
	 * 由界面执行：撤回消息时，要显示的聊天记录。
	 * @param context 上下文
	 * @param groupId 要影响的群id
	 * @param pIndentify 被撤回消息的指纹标识
	 */
	public static void addMsgItemToChat_TO_Recall(Context context, String groupId, String friendsName, String pIndentify)
	{
		// 构造撤回的显示记录
		ChatMsgEntity cme = ChatMsgEntity.createChatMsgEntity_TO_RECALL(context.getString(R.string.recall_message), pIndentify);
		// The shown text comes from R.string.recall_message, not from friendsName.
		addMsgItemToChat(context, groupId, cme);
	}

	/**
	 * 由界面执行：本地发送图片消息时，要显示的聊天记录。
	 */
	public static ChatMsgEntity addMsgItemToChat_TO_IMAGE(Context context, String groupId, String fileName, String pIndentify)
	{
		// The entity is returned so callers can keep updating the same object after it is stored,
		// e.g. during an upload.
		ChatMsgEntity cme = ChatMsgEntity.createChatMsgEntity_TO_IMAGE(fileName, pIndentify, false);
		return addMsgItemToChat(context, groupId, cme);
	}
	
	/**
	 * 由界面执行：本地发送语音内容消息时，要显示的聊天记录。.
	 * @param context 上下文
	 * @param groupId 群id
	 * @param voiceFileName 声音文件名称
	 */
	public static void addMsgItemToChat_TO_VOICE(Context context, String groupId, String voiceFileName, String pIndentify)
	{
		ChatMsgEntity cme = ChatMsgEntity.createChatMsgEntity_TO_VOICE(voiceFileName, pIndentify);
		addMsgItemToChat(context, groupId, cme);
	}

	/**
	 * 由界面执行：本地发送文件消息时，要显示的聊天记录。.
	 * @param context 上下文
	 * @param groupId 群id
	 * @param fileName 文件名称
	 */
	public static ChatMsgEntity addMsgItemToChat_TO_FILE(Context context, String groupId, String fileName, String pIndentify, long fileSize, String filePath, String datetime, boolean recalled)
	{
		ChatMsgEntity cme = ChatMsgEntity.createChatMsgEntity_TO_FILE(fileName, pIndentify, fileSize, filePath, datetime, recalled);
		return addMsgItemToChat(context, groupId, cme);
	}

	/**
	 * 由界面执行：本地发送短视频文件消息时，要显示的聊天记录。.
	 * @param context 上下文
	 * @param groupId 群id
	 * @param fileName 文件名称
	 */
	public static ChatMsgEntity addMsgItemToChat_TO_SHORTVIDEO(Context context, String groupId, String fileName, String pIndentify, long videoSize, String videoNamePath, String thumbImg)
	{
		ChatMsgEntity cme = ChatMsgEntity.createChatMsgEntity_TO_SHORTVIDEO(fileName, pIndentify, videoSize, videoNamePath, thumbImg);
		return addMsgItemToChat(context, groupId, cme);
	}

	public static ChatMsgEntity addMsgItemToChat(Context context, String groupId, ChatMsgEntity cme)
	{
		// Always passes false for needPreProDBForSendBefore, unlike received chat messages.
		MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().putMessage(context, groupId, cme, false);
		return cme;
	}
}
