package com.renvovan.rainbowchat.im.dto;

import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;

/**
 * 服务端通知“我”被加入了某群（typeu 46）：该群的信息，外加邀请人的昵称。
 */
public class CMDBody4MyselfBeInvitedGroupResponse extends GroupEntity
{
	private static final long serialVersionUID = 1L;

	/** 邀请人昵称 */
	private String initveBeNickName = null;

	/**
	 * There is no setter. The inviter's nickname arrives together with the inherited group fields.
	 */
	public String getInitveBeNickName()
	{
		return initveBeNickName;
	}
}
