package com.renvovan.rainbowchat.im.dto;

/**
 * 好友聊天消息体（typeu 3，由发送方直接发给好友）。
 */
public class MsgBody4Friend extends MsgBodyRoot
{
	/**
	 * Takes (from, to, m, ty), while the group and guest factories take ty first.
	 */
	public static MsgBody4Friend constructFriendChatMsgBody(String fromUid, String toUid, String m, int ty)
	{
		MsgBody4Friend body = new MsgBody4Friend();
		body.cy = CHAT_TYPE_FRIEND;
		body.f = fromUid;
		body.t = toUid;
		body.m = m;
		body.ty = ty;
		return body;
	}
}
