package com.renvovan.rainbowchat.http.logic.dto;

import java.io.Serializable;

/**
 * 群成员信息（服务端返回的群成员列表中的一项）。
 * <p>
 * nickName4Real（界面上实际显示的名字）、pinyin（排序用）和 selected（列表中是否被选中）只在客户端使用。
 */
public class GroupMemberEntity implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** 所在群id */
	private String g_id = null;
	/** 成员uid */
	private String user_uid = null;
	/** 成员昵称 */
	private String nickname = null;
	/** 成员在本群中的昵称 */
	private String nickname_ingroup = null;
	/** 成员头像文件名 */
	private String userAvatarFileName = null;

	/**
	 * These three fields are transient. Java serialization skips them, and Gson skips transient
	 * fields by default, so they never come from server JSON and must be filled in after parsing.
	 */
	private transient boolean selected = false;
	private transient String nickName4Real = null;
	private transient String pinyin = null;

	public String getG_id()
	{
		return g_id;
	}
	public void setG_id(String g_id)
	{
		this.g_id = g_id;
	}
	public String getUser_uid()
	{
		return user_uid;
	}
	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}
	public String getNickname()
	{
		return nickname;
	}
	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}
	public String getNickname_ingroup()
	{
		return nickname_ingroup;
	}
	public void setNickname_ingroup(String nickname_ingroup)
	{
		this.nickname_ingroup = nickname_ingroup;
	}
	public String getUserAvatarFileName()
	{
		return userAvatarFileName;
	}
	public void setUserAvatarFileName(String userAvatarFileName)
	{
		this.userAvatarFileName = userAvatarFileName;
	}
	public boolean isSelected()
	{
		return selected;
	}
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
	public String getNickName4Real()
	{
		return nickName4Real;
	}
	public void setNickName4Real(String nickName4Real)
	{
		this.nickName4Real = nickName4Real;
	}
	public String getPinyin()
	{
		return pinyin;
	}
	public void setPinyin(String pinyin)
	{
		this.pinyin = pinyin;
	}
}
