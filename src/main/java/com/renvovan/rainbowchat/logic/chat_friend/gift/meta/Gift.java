package com.renvovan.rainbowchat.logic.chat_friend.gift.meta;

/**
 * 礼物定义：礼物标识、名称、价格（积分）及礼物图片的drawable资源名（由服务端的礼物清单给出，
 * 字段名与清单JSON中的键相同）。
 */
public class Gift
{
	/** 礼物标识（礼物消息的消息内容就是它） */
	private String gift_ident = null;
	/** 礼物名称 */
	private String gift_name = null;
	/** 价格（积分） */
	private int price = 0;
	/** 礼物图片的drawable资源名 */
	private String res_drawable_id = null;

	public String getGift_ident()
	{
		return gift_ident;
	}

	public String getGift_name()
	{
		return gift_name;
	}

	public int getPrice()
	{
		return price;
	}

	public String getRes_drawable_id()
	{
		return res_drawable_id;
	}
}
