package com.renvovan.rainbowchat.im.dto;

/**
 * 加好友请求（typeu 5，发给服务端"0"）。
 */
public class CMDBody4AddFriendRequest
{
	/** 发起请求的本地用户uid */
	private String localUserUid = null;
	/** 要加为好友的用户uid */
	private String friendUserUid = null;
	/** 验证说明 */
	private String desc = null;

	public String getLocalUserUid()
	{
		return localUserUid;
	}

	public void setLocalUserUid(String localUserUid)
	{
		this.localUserUid = localUserUid;
	}

	public String getFriendUserUid()
	{
		return friendUserUid;
	}

	public void setFriendUserUid(String friendUserUid)
	{
		this.friendUserUid = friendUserUid;
	}

	public String getDesc()
	{
		return desc;
	}

	/**
	 * desc starts as null and stays null unless set, so a request built without it carries no
	 * description.
	 */
	public void setDesc(String desc)
	{
		this.desc = desc;
	}
}
