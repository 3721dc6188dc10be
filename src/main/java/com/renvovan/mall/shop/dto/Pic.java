/*
 * Serializable holder of one picture path; Color keeps a list of these in picsOfColor.
 */
package com.renvovan.mall.shop.dto;

import java.io.Serializable;

/**
 * 商品某一颜色下的一张图片（pic_path 为相对于商城图片根地址的路径）。
 */
public class Pic implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String pic_path = null;

	public String getPic_path()
	{
		return pic_path;
	}

	public void setPic_path(String pic_path)
	{
		this.pic_path = pic_path;
	}
}
