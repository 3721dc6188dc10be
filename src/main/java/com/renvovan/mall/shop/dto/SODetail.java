/*
 * Serializable order line that keeps price and quantity as text and works out the line amount from
 * them on every call.
 */
package com.renvovan.mall.shop.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 订单明细（也是购物车中的一项）：某商品某颜色的购买数量和单价。
 * <p>
 * 金额不单独保存，由 {@link #getPurchase_amount()} 按 单价 × 数量 算出。
 */
public class SODetail implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String order_id = null;
	private String device_id = null;
	private String color_id = null;
	private String color_desc = null;
	/**
	 * Both values must be decimal text for getPurchase_amount to compute a product; any other
	 * value gives an amount of "0".
	 */
	private String purchase_quantity = null;
	private String purchase_price = null;
	/** 该明细是否已评价 */
	private boolean evaludated = false;

	public String getOrder_id()
	{
		return order_id;
	}

	public void setOrder_id(String order_id)
	{
		this.order_id = order_id;
	}

	public String getDevice_id()
	{
		return device_id;
	}

	public void setDevice_id(String device_id)
	{
		this.device_id = device_id;
	}

	public String getColor_id()
	{
		return color_id;
	}

	public void setColor_id(String color_id)
	{
		this.color_id = color_id;
	}

	public String getColor_desc()
	{
		return color_desc;
	}

	public void setColor_desc(String color_desc)
	{
		this.color_desc = color_desc;
	}

	public String getPurchase_quantity()
	{
		return purchase_quantity;
	}

	public void setPurchase_quantity(String purchase_quantity)
	{
		this.purchase_quantity = purchase_quantity;
	}

	public String getPurchase_price()
	{
		return purchase_price;
	}

	public void setPurchase_price(String purchase_price)
	{
		this.purchase_price = purchase_price;
	}

	public boolean isEvaludated()
	{
		return evaludated;
	}

	public void setEvaludated(boolean evaludated)
	{
		this.evaludated = evaludated;
	}

	/**
	 * 本项金额 = 单价 × 数量（单价或数量不是数字时为 "0"）。
	 */
	public String getPurchase_amount()
	{
		try
		{
			// Trims both values, multiplies them as BigDecimal and prints the result without an
			// exponent. Price " 12.50" and quantity "3" give "37.50". The result's scale is the
			// sum of both scales, so "2.0" times "3" gives "6.0".
			return new BigDecimal(purchase_price.trim()).multiply(new BigDecimal(purchase_quantity.trim())).toPlainString();
		}
		catch (Exception e)
		{
			// A null field throws NullPointerException at trim, and non-numeric text throws
			// NumberFormatException; both end up here.
			return "0";
		}
	}
}
