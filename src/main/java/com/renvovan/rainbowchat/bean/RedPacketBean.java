/*
 * Holds one red packet, used both as the send-form data and as the red-packet chat message
 * content, with a getter and setter for every field.
 */
package com.renvovan.rainbowchat.bean;

import java.io.Serializable;

/**
 * 红包数据：既是发红包表单提交到服务端的数据，也是红包聊天消息的内容（Gson JSON）。
 * <p>
 * status（聊天消息中红包的状态）：0 未领取，1 已领取，2 已领完，3 已过期，4 已查看（无法再领取）。
 * amount 为以分为单位的金额文本。
 */
public class RedPacketBean implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** 红包ID */
	private String redpack_id;
	/** 红包描述（祝福语） */
	private String desc;
	/** 红包状态 */
	private int status;
	/** 金额（单位：分） */
	private String amount;
	/** 红包的接收方（好友uid或群id） */
	private String mis_user_uid;
	/** 红包类型（普通/拼手气） */
	private String type;
	/** 聊天类型：1 单聊，2 群聊 */
	private int chat_type;
	/** 红包个数 */
	private String number;
	/** 操作者（发红包或领红包的人）的uid */
	private String user_uid;

	public String getRedpack_id()
	{
		return redpack_id;
	}
	public void setRedpack_id(String redpack_id)
	{
		this.redpack_id = redpack_id;
	}
	public String getDesc()
	{
		return desc;
	}
	public void setDesc(String desc)
	{
		this.desc = desc;
	}
	/**
	 * Status is a plain int; nothing here checks it against the 0 to 4 codes listed above.
	 */
	public int getStatus()
	{
		return status;
	}
	public void setStatus(int status)
	{
		this.status = status;
	}
	/**
	 * The amount stays text in cents, e.g. "150" means 1.50 of the main unit.
	 */
	public String getAmount()
	{
		return amount;
	}
	public void setAmount(String amount)
	{
		this.amount = amount;
	}
	public String getMis_user_uid()
	{
		return mis_user_uid;
	}
	public void setMis_user_uid(String mis_user_uid)
	{
		this.mis_user_uid = mis_user_uid;
	}
	public String getType()
	{
		return type;
	}
	public void setType(String type)
	{
		this.type = type;
	}
	/**
	 * chat_type decides whether mis_user_uid is a friend uid (1) or a group id (2).
	 */
	public int getChat_type()
	{
		return chat_type;
	}
	public void setChat_type(int chat_type)
	{
		this.chat_type = chat_type;
	}
	/**
	 * The packet count is kept as text, like the amount.
	 */
	public String getNumber()
	{
		return number;
	}
	public void setNumber(String number)
	{
		this.number = number;
	}
	public String getUser_uid()
	{
		return user_uid;
	}
	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}
}
