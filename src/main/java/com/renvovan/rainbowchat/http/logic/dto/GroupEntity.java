/*
 * Describes one group, both as returned by the server and as an item in the local group list. It
 * has helpers for the world-channel check, for membership and for refreshing from newer data.
 * Flags, counts and the membership marker are all kept as text.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import java.io.Serializable;

/**
 * 群信息（服务端返回的群基本信息，以及本地群列表中的一项）。
 * <p>
 * g_privacy 为标志位文本：第1位"0"表示群成员互相不可见（禁止私聊），第2位"1"表示全员禁言。
 * imIsInGroup 为"1"时表示“我”在该群中。世界频道的gid固定为"-1"。
 */
public class GroupEntity implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** 世界频道的群id */
	public final static String DEFAULT_GROUP_ID_FOR_BBS = "-1";

	/** 群id */
	private String g_id = null;
	/** 群名称 */
	private String g_name = null;
	/** 群主uid */
	private String g_owner_user_uid = null;
	/** 群主昵称 */
	private String g_owner_name = null;
	/** 群成员数 */
	private String g_member_count = null;
	/** 群隐私设置标志位 */
	private String g_privacy = null;
	/** 群创建时间 */
	private String create_time = null;
	/** “我”在本群中的昵称 */
	private String nickname_ingroup = null;
	/** “我”是否在本群中："1"表示在 */
	private String imIsInGroup = null;

	/**
	 * 是否是世界频道。
	 *
	 * @param gid 群id
	 * @return true表示是世界频道
	 */
	public static boolean isWorldChat(String gid)
	{
		// The constant comes first, so a null gid returns false rather than throwing.
		return DEFAULT_GROUP_ID_FOR_BBS.equals(gid);
	}

	/**
	 * “我”是否在本群中。
	 */
	public boolean myselfIsInGroup()
	{
		// Only the exact text "1" counts as membership; null or any other value returns false.
		return "1".equals(imIsInGroup);
	}

	/**
	 * 用另一个群信息对象的数据更新本对象（群id不变）。
	 */
	public void update(GroupEntity ge)
	{
		// A null source leaves this object unchanged.
		if(ge == null)
			return;
		// Every field except g_id is overwritten, including with nulls from the source, so a
		// partly filled source clears fields here.
		this.g_name = ge.g_name;
		this.g_owner_user_uid = ge.g_owner_user_uid;
		this.g_owner_name = ge.g_owner_name;
		this.g_member_count = ge.g_member_count;
		this.g_privacy = ge.g_privacy;
		this.create_time = ge.create_time;
		this.nickname_ingroup = ge.nickname_ingroup;
		this.imIsInGroup = ge.imIsInGroup;
	}

	public String getG_id()
	{
		return g_id;
	}
	public void setG_id(String g_id)
	{
		this.g_id = g_id;
	}
	public String getG_name()
	{
		return g_name;
	}
	public void setG_name(String g_name)
	{
		this.g_name = g_name;
	}
	public String getG_owner_user_uid()
	{
		return g_owner_user_uid;
	}
	public void setG_owner_user_uid(String g_owner_user_uid)
	{
		this.g_owner_user_uid = g_owner_user_uid;
	}
	public String getG_owner_name()
	{
		return g_owner_name;
	}
	public void setG_owner_name(String g_owner_name)
	{
		this.g_owner_name = g_owner_name;
	}
	/**
	 * The member count is text and is not parsed here.
	 */
	public String getG_member_count()
	{
		return g_member_count;
	}
	public void setG_member_count(String g_member_count)
	{
		this.g_member_count = g_member_count;
	}
	/**
	 * The privacy text is returned raw; its first and second characters hold the flags described
	 * above.
	 */
	public String getG_privacy()
	{
		return g_privacy;
	}
	public void setG_privacy(String g_privacy)
	{
		this.g_privacy = g_privacy;
	}
	public String getCreate_time()
	{
		return create_time;
	}
	public void setCreate_time(String create_time)
	{
		this.create_time = create_time;
	}
	public String getNickname_ingroup()
	{
		return nickname_ingroup;
	}
	public void setNickname_ingroup(String nickname_ingroup)
	{
		this.nickname_ingroup = nickname_ingroup;
	}
	public String getImIsInGroup()
	{
		return imIsInGroup;
	}
	public void setImIsInGroup(String imIsInGroup)
	{
		this.imIsInGroup = imIsInGroup;
	}
}
