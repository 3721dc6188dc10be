package com.renvovan.rainbowchat.im.dto;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * 聊天消息体（IM通道中dataContent的JSON）的公共部分。
 * <p>
 * f：发送方uid；t：接收方uid（群聊时为群id）；m：消息内容；ty：消息类型（0文本、1图片、2语音、
 * 3/4礼物、5文件、6短视频、7红包、8位置、9名片、10撤回、11表情、90系统通知、10000+n阅后即焚）；
 * cy：聊天类型（0好友聊天、1临时聊天、2群聊）。
 */
public class MsgBodyRoot
{
	/** 聊天类型：好友聊天 */
	public static final int CHAT_TYPE_FRIEND = 0;
	/** 聊天类型：临时（陌生人）聊天 */
	public static final int CHAT_TYPE_GUEST = 1;
	/** 聊天类型：群聊 */
	public static final int CHAT_TYPE_GROUP = 2;

	/** 聊天类型 */
	protected int cy = CHAT_TYPE_FRIEND;
	/** 发送方uid */
	protected String f = null;
	/** 接收方uid（群聊时为群id） */
	protected String t = null;
	/** 消息内容 */
	protected String m = null;
	/** 消息类型 */
	protected int ty = 0;

	/**
	 * 把收到的消息JSON解析成消息体（只取公共部分）。
	 *
	 * @return 无法解析时返回null
	 */
	public static MsgBodyRoot parseFromSender(String dataContent)
	{
		try
		{
			// Parses into the base class, so subclass fields such as nickName are dropped; parse
			// again with the subclass to keep them. Gson itself returns null for null or empty
			// input, so null covers both that case and malformed JSON.
			return new Gson().fromJson(dataContent, MsgBodyRoot.class);
		}
		catch (JsonSyntaxException e)
		{
			return null;
		}
	}

	public int getCy()
	{
		return cy;
	}

	public String getF()
	{
		return f;
	}

	public String getT()
	{
		return t;
	}

	public String getM()
	{
		return m;
	}

	public void setM(String m)
	{
		this.m = m;
	}

	public int getTy()
	{
		return ty;
	}

	@Override
	public String toString()
	{
		// The output includes the message content m.
		return getClass().getSimpleName() + "{cy=" + cy + ", f=" + f + ", t=" + t + ", ty=" + ty + ", m=" + m + "}";
	}
}
