package com.renvovan.rainbowchat.im.dto;

/**
 * 服务端发来的群/昵称变更通知：群名被改（typeu 51）、群隐私设置被改（59）、群成员改了群内昵称（63）、
 * 好友改了昵称（64）、非好友改了昵称（65）。离线时作为群系统消息（ty 91）的内容，typeu说明是哪一种。
 */
public class CMDBody4GroupNameChangedNotification
{
	/** 通知类型（即对应的typeu） */
	private int typeu = 0;
	/** 群id */
	private String gid = null;
	/** 做出修改的用户uid */
	private String changedByUid = null;
	/** 新昵称（昵称变更时） */
	private String nickname = null;
	/** 新群名（群名变更时） */
	private String nnewGroupName = null;
	/** 新的群隐私标志位（群隐私变更时） */
	private String newGroupPrivacy = null;
	/** 显示在群聊中的通知文本 */
	private String notificationContent = null;

	/**
	 * The default 0 matches none of the listed types. Which of nickname, nnewGroupName and
	 * newGroupPrivacy is filled depends on typeu; the others stay null.
	 */
	public int getTypeu()
	{
		return typeu;
	}

	public String getGid()
	{
		return gid;
	}

	public String getChangedByUid()
	{
		return changedByUid;
	}

	public String getNickname()
	{
		return nickname;
	}

	public String getNnewGroupName()
	{
		return nnewGroupName;
	}

	public String getNewGroupPrivacy()
	{
		return newGroupPrivacy;
	}

	public String getNotificationContent()
	{
		return notificationContent;
	}

	/**
	 * Includes every field, so log output carries the notification text and nicknames.
	 */
	@Override
	public String toString()
	{
		return "CMDBody4GroupNameChangedNotification{typeu=" + typeu + ", gid=" + gid + ", changedByUid=" + changedByUid
				+ ", nickname=" + nickname + ", nnewGroupName=" + nnewGroupName + ", newGroupPrivacy=" + newGroupPrivacy
				+ ", notificationContent=" + notificationContent + "}";
	}
}
