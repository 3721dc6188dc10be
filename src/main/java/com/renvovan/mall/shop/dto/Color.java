/*
 * Serializable holder that pairs a color id and its description with the list of pictures for that
 * color.
 */
package com.renvovan.mall.shop.dto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 商品的一种颜色及该颜色下的所有图片。
 */
public class Color implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String color_id = null;
	private String color_desc = null;
	/**
	 * Null until set. setPicsOfColor stores the given list itself, so later changes to that list
	 * show up here.
	 */
	private ArrayList<Pic> picsOfColor = null;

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

	public ArrayList<Pic> getPicsOfColor()
	{
		return picsOfColor;
	}

	public void setPicsOfColor(ArrayList<Pic> picsOfColor)
	{
		this.picsOfColor = picsOfColor;
	}
}
