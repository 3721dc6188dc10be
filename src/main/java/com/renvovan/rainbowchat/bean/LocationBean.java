/*
 * Holds a location message's address and coordinates.
 */
package com.renvovan.rainbowchat.bean;

import java.io.Serializable;

/**
 * 位置消息的内容（Gson JSON）：地址文字与经纬度。
 */
public class LocationBean implements Serializable
{
	/**
	 * Fixed so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String address;
	/**
	 * Coordinates default to 0.0 when never set.
	 */
	private double latitude;
	private double longitude;

	public String getAddress()
	{
		return address;
	}
	public void setAddress(String address)
	{
		this.address = address;
	}
	public double getLatitude()
	{
		return latitude;
	}
	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}
	public double getLongitude()
	{
		return longitude;
	}
	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}
}
