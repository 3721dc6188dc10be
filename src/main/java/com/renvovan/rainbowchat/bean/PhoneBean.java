/*
 * Holds one address-book phone entry; name, number and pinyin are fixed at construction.
 */
package com.renvovan.rainbowchat.bean;

/**
 * 手机通讯录中的一个号码：联系人姓名、号码、姓名的拼音，以及列表分组用的首字母（sortLetters，由调用方设置）。
 */
public class PhoneBean
{
	private String name;
	private String mobile;
	private String pinyin;

	/** 按拼音首字母分组用的字母（"A"-"Z"，其它为"#"） */
	public String sortLetters;

	/**
	 * sortLetters is not set here and stays null until the caller assigns it.
	 */
	public PhoneBean(String name, String mobile, String pinyin)
	{
		this.name = name;
		this.mobile = mobile;
		this.pinyin = pinyin;
	}

	public String getName()
	{
		return name;
	}
	public String getMobile()
	{
		return mobile;
	}
	public String getPinyin()
	{
		return pinyin;
	}
}
