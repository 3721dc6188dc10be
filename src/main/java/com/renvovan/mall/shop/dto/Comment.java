/*
 * Serializable holder for one comment, used both to send a new comment and to carry its author,
 * time and content back.
 */
package com.renvovan.mall.shop.dto;

import java.io.Serializable;

/**
 * 商品评价：评价者 uid、评价时间和内容。提交评价时还带上所评价的订单明细（订单号、商品、颜色）。
 */
public class Comment implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String for_user_uid = null;
	/**
	 * OrderConfirmCommentActivity sets every field except this one when it submits, so a new
	 * comment has it null.
	 */
	private String eva_time = null;
	private String eva_content = null;
	private String device_id = null;
	private String order_id = null;
	private String color_id = null;

	public String getFor_user_uid()
	{
		return for_user_uid;
	}

	public void setFor_user_uid(String for_user_uid)
	{
		this.for_user_uid = for_user_uid;
	}

	public String getEva_time()
	{
		return eva_time;
	}

	public void setEva_time(String eva_time)
	{
		this.eva_time = eva_time;
	}

	public String getEva_content()
	{
		return eva_content;
	}

	public void setEva_content(String eva_content)
	{
		this.eva_content = eva_content;
	}

	public String getDevice_id()
	{
		return device_id;
	}

	public void setDevice_id(String device_id)
	{
		this.device_id = device_id;
	}

	public String getOrder_id()
	{
		return order_id;
	}

	public void setOrder_id(String order_id)
	{
		this.order_id = order_id;
	}

	public String getColor_id()
	{
		return color_id;
	}

	public void setColor_id(String color_id)
	{
		this.color_id = color_id;
	}
}
