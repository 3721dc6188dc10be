/*
 * Turns forwarded message data into a new outgoing ChatMsgEntity, and decides how an outgoing
 * burn-after-reading message is displayed.
 */
package com.renvovan.rainbowchat.selectContacts;

import android.os.Bundle;

import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.utils.ToolKits;

import org.json.JSONObject;

/**
 * 转发消息时用的聊天消息工具。
 */
public class ChatMsgEntityHelper
{
	/**
	 * 由转发数据（bundle 中的 msgType 和 text）构造一条待发送的聊天消息：收到的消息类型换成对应的发出类型
	 * （如收到的图片5换成发出的图片4），以便按发出的消息重发。
	 */
	public static ChatMsgEntity getChatMsgEntity(Bundle bundle)
	{
		// A missing msgType reads as 0 and a missing text as null, the Bundle defaults.
		int msgType = bundle.getInt("msgType");
		String text = bundle.getString("text");
		// The sender label is the fixed string "我", and the time is taken from
		// ToolKits.getTimeStamp when forwarding, not from the source message.
		return new ChatMsgEntity("我", ToolKits.getTimeStamp(), text, toSendMsgType(msgType));
	}

	/**
	 * 收到的消息类型对应的发出消息类型（发出的类型原样返回）。
	 */
	private static int toSendMsgType(int msgType)
	{
		switch (msgType)
		{
			case ChatMsgEntity.MsgType.comeText:
				return ChatMsgEntity.MsgType.toText;
			case ChatMsgEntity.MsgType.comeImage:
				return ChatMsgEntity.MsgType.toImage;
			case ChatMsgEntity.MsgType.comeVoice:
				return ChatMsgEntity.MsgType.toVoice;
			case ChatMsgEntity.MsgType.comeGiftForSend:
				return ChatMsgEntity.MsgType.toGiftForSend;
			case ChatMsgEntity.MsgType.comeGiftForGet:
				return ChatMsgEntity.MsgType.toGiftForGet;
			case ChatMsgEntity.MsgType.comeFile:
				return ChatMsgEntity.MsgType.toFile;
			case ChatMsgEntity.MsgType.comeShortVideo:
				return ChatMsgEntity.MsgType.toShortVideo;
			case ChatMsgEntity.MsgType.comeRedPacket:
				return ChatMsgEntity.MsgType.toRedPacketForSend;
			case ChatMsgEntity.MsgType.comeLocation:
				return ChatMsgEntity.MsgType.toLocationForSend;
			case ChatMsgEntity.MsgType.comeBusinessCard:
				return ChatMsgEntity.MsgType.toBusinessCardForSend;
			case ChatMsgEntity.MsgType.comeExpression:
				return ChatMsgEntity.MsgType.toExpression;
			case ChatMsgEntity.MsgType.comeRecall:
				return ChatMsgEntity.MsgType.toRecall;
			case ChatMsgEntity.MsgType.comeAudio:
				return ChatMsgEntity.MsgType.toAudio;
			case ChatMsgEntity.MsgType.comeVideo:
				return ChatMsgEntity.MsgType.toVideo;
			case ChatMsgEntity.MsgType.comeBurnReading:
				return ChatMsgEntity.MsgType.toBurnReading;
			// Any type without a case, including the outgoing ones, is returned as given.
			default:
				return msgType;
		}
	}

	/**
	 * 发出的阅后即焚消息（内容为JSON {type, msg}）按其内容显示时对应的消息类型：
	 * type 为1（图片）时为发出的图片，否则为发出的文本。
	 */
	public static int getMsgTypeByBurnReadMsg(String text)
	{
		try
		{
			// A null text skips parsing and falls through to toText.
			if(text != null)
			{
				JSONObject jsonObject = new JSONObject(text);
				// isNull is true for an absent key or JSON null, and optInt also accepts the
				// string "1". So {"type":1} gives toImage, while {"type":0}, or plain text that
				// fails to parse, gives toText.
				if(!jsonObject.isNull("type") && jsonObject.optInt("type") == 1)
					return ChatMsgEntity.MsgType.toImage;
			}
		}
		catch (Exception e)
		{
			// 内容不是JSON时按文本显示
		}
		return ChatMsgEntity.MsgType.toText;
	}
}
