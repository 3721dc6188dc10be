package com.renvovan.rainbowchat.im.dto;

/**
 * 处理（同意typeu 8 / 拒绝typeu 9）加好友请求，发给服务端"0"。
 */
public class CMDBody4ProcessFriendRequest
{
	/** 处理此请求的本地用户uid */
	private String localUserUid = null;
	/** 发起加好友请求的用户uid */
	private String srcUserUid = null;
	/** 处理此请求的本地用户昵称 */
	private String localUserNickName = null;

	/**
	 * The same body serves both accept and reject. The choice travels in typeu, not in any field
	 * here.
	 */
	public String getLocalUserUid()
	{
		return localUserUid;
	}

	public void setLocalUserUid(String localUserUid)
	{
		this.localUserUid = localUserUid;
	}

	public String getSrcUserUid()
	{
		return srcUserUid;
	}

	public void setSrcUserUid(String srcUserUid)
	{
		this.srcUserUid = srcUserUid;
	}

	public String getLocalUserNickName()
	{
		return localUserNickName;
	}

	public void setLocalUserNickName(String localUserNickName)
	{
		this.localUserNickName = localUserNickName;
	}
}
