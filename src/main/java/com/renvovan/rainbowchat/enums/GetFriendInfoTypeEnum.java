/*
 * Lists the two ways to look up a user, each with a fixed int code passed with the request instead
 * of the ordinal.
 */
package com.renvovan.rainbowchat.enums;

/**
 * 查找用户（好友）信息时的查找方式。其值随查找请求一起使用。
 */
public enum GetFriendInfoTypeEnum
{
	/** 按用户uid查找 */
	user_uid(0),
	/** 按手机号查找（内容为“区号$号码”） */
	phone(1);

	private final int value;

	GetFriendInfoTypeEnum(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
