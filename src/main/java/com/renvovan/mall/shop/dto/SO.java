/*
 * Serializable order that carries header fields, a list of lines and the consignee. It is built
 * locally for submission and replaced by the server's copy when displayed.
 */
package com.renvovan.mall.shop.dto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 商品订单。
 * <p>
 * order_currency："0" 美元、"1" 人民币；order_status："0" 待付款、"1" 已付款、"2" 已发货、"3" 已收货（可评价）。
 */
public class SO implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String order_id = null;
	private String user_uid = null;
	private String create_time = null;
	private String order_currency = null;
	/**
	 * Text. OrderComfirmActivity fills it from the car's amount through String.valueOf.
	 */
	private String order_total = null;
	/**
	 * OrderConfirmDetailActivity compares this with "3" to decide whether lines may get a comment.
	 */
	private String order_status = null;
	/**
	 * The setter keeps the given list rather than a copy; OrderComfirmActivity passes a new list
	 * copied from the car.
	 */
	private ArrayList<SODetail> soDetails = null;
	private SOConsigneeInfo consigneeInfo = null;

	public String getOrder_id()
	{
		return order_id;
	}

	public void setOrder_id(String order_id)
	{
		this.order_id = order_id;
	}

	public String getUser_uid()
	{
		return user_uid;
	}

	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}

	public String getCreate_time()
	{
		return create_time;
	}

	public void setCreate_time(String create_time)
	{
		this.create_time = create_time;
	}

	public String getOrder_currency()
	{
		return order_currency;
	}

	public void setOrder_currency(String order_currency)
	{
		this.order_currency = order_currency;
	}

	public String getOrder_total()
	{
		return order_total;
	}

	public void setOrder_total(String order_total)
	{
		this.order_total = order_total;
	}

	public String getOrder_status()
	{
		return order_status;
	}

	public void setOrder_status(String order_status)
	{
		this.order_status = order_status;
	}

	public ArrayList<SODetail> getSoDetails()
	{
		return soDetails;
	}

	public void setSoDetails(ArrayList<SODetail> soDetails)
	{
		this.soDetails = soDetails;
	}

	public SOConsigneeInfo getConsigneeInfo()
	{
		return consigneeInfo;
	}

	public void setConsigneeInfo(SOConsigneeInfo consigneeInfo)
	{
		this.consigneeInfo = consigneeInfo;
	}
}
