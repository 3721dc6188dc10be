/*
 * Serializable holder of one goods item: names, description, detail page path, sale and basic
 * info, two prices with a currency, target sex, and a feature picture. Every field except feature
 * is text, and nothing here parses or checks the values.
 */
package com.renvovan.mall.shop.dto;

import java.io.Serializable;

/**
 * 商品信息。
 * <p>
 * 销售信息和基本信息是以“|”分隔的多行文本；价格为金额文本，币种见 sale_currency_type（"0" 美元）；
 * for_sex："0" 女款、"1" 男款、"2" 通用；device_detail_url 为相对于服务根地址的详情网页地址（可为空）。
 */
public class Device implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String device_id = null;
	/**
	 * OrderComfirmActivity.getDeviceName shows this as the item's name and falls back to device_id
	 * when the item cannot be found.
	 */
	private String device_short_name = null;
	private String device_desc = null;
	private String device_detail_url = null;
	private String device_sale_info = null;
	private String device_basic_info = null;
	/**
	 * Both prices are plain text; nothing in this class turns them into numbers.
	 */
	private String sale_price = null;
	private String sale_currency_type = null;
	private String reference_price = null;
	private String for_sex = null;
	/**
	 * Holds the picture path for this item's showcase image; it is null when none was set.
	 */
	private Feature feature = null;

	public String getDevice_id()
	{
		return device_id;
	}

	public void setDevice_id(String device_id)
	{
		this.device_id = device_id;
	}

	public String getDevice_short_name()
	{
		return device_short_name;
	}

	public void setDevice_short_name(String device_short_name)
	{
		this.device_short_name = device_short_name;
	}

	public String getDevice_desc()
	{
		return device_desc;
	}

	public void setDevice_desc(String device_desc)
	{
		this.device_desc = device_desc;
	}

	public String getDevice_detail_url()
	{
		return device_detail_url;
	}

	public void setDevice_detail_url(String device_detail_url)
	{
		this.device_detail_url = device_detail_url;
	}

	public String getDevice_sale_info()
	{
		return device_sale_info;
	}

	public void setDevice_sale_info(String device_sale_info)
	{
		this.device_sale_info = device_sale_info;
	}

	public String getDevice_basic_info()
	{
		return device_basic_info;
	}

	public void setDevice_basic_info(String device_basic_info)
	{
		this.device_basic_info = device_basic_info;
	}

	public String getSale_price()
	{
		return sale_price;
	}

	public void setSale_price(String sale_price)
	{
		this.sale_price = sale_price;
	}

	public String getSale_currency_type()
	{
		return sale_currency_type;
	}

	public void setSale_currency_type(String sale_currency_type)
	{
		this.sale_currency_type = sale_currency_type;
	}

	public String getReference_price()
	{
		return reference_price;
	}

	public void setReference_price(String reference_price)
	{
		this.reference_price = reference_price;
	}

	public String getFor_sex()
	{
		return for_sex;
	}

	public void setFor_sex(String for_sex)
	{
		this.for_sex = for_sex;
	}

	public Feature getFeature()
	{
		return feature;
	}

	public void setFeature(Feature feature)
	{
		this.feature = feature;
	}
}
