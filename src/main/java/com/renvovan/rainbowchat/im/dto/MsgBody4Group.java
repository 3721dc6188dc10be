package com.renvovan.rainbowchat.im.dto;

/**
 * 群聊消息体（发送时typeu 44发给服务端，服务端以typeu 45转给群成员；群系统通知也用它，ty为90）。
 * t为群id，nickName为发送方在群里显示的昵称。
 */
public class MsgBody4Group extends MsgBodyRoot
{
	/** 发送方昵称 */
	private String nickName = null;

	public static MsgBody4Group constructGroupChatMsgBody(int ty, String fromUid, String nickName, String gid, String m)
	{
		MsgBody4Group body = new MsgBody4Group();
		body.cy = CHAT_TYPE_GROUP;
		body.ty = ty;
		body.f = fromUid;
		body.nickName = nickName;
		body.t = gid;
		body.m = m;
		return body;
	}

	/**
	 * 群系统通知的消息体（发送方为服务端"0"，ty为90）。
	 */
	public static MsgBody4Group constructGroupSystenMsgBody(String gid, String text)
	{
		// Uses an empty nickname, not null. Gson omits null fields by default but writes empty
		// strings.
		return constructGroupChatMsgBody(90, "0", "", gid, text);
	}

	public String getNickName()
	{
		return nickName;
	}
}
