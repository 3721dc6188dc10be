package com.renvovan.rainbowchat.im.dto;

/**
 * 临时（陌生人）聊天消息体（发送时typeu 42发给服务端，服务端以typeu 43转给接收方）。
 */
public class MsgBody4Guest extends MsgBodyRoot
{
	/** 发送方昵称 */
	private String nickName = null;
	/** 发送方头像文件名（本地缓存头像用） */
	private String userAvatarFileName = null;

	/**
	 * userAvatarFileName is not set here. It stays null unless setUserAvatarFileName is called
	 * after construction.
	 */
	public static MsgBody4Guest constructGuestChatMsgBody(int ty, String fromUid, String fromNickName, String toUid, String m)
	{
		MsgBody4Guest body = new MsgBody4Guest();
		body.cy = CHAT_TYPE_GUEST;
		body.ty = ty;
		body.f = fromUid;
		body.nickName = fromNickName;
		body.t = toUid;
		body.m = m;
		return body;
	}

	public String getNickName()
	{
		return nickName;
	}

	public String getUserAvatarFileName()
	{
		return userAvatarFileName;
	}

	public void setUserAvatarFileName(String userAvatarFileName)
	{
		this.userAvatarFileName = userAvatarFileName;
	}
}
