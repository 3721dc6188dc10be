/*
 * Serializable holder for the uid, device info and OS type sent when a user logs out. All three
 * fields start as null, and the setters store values without any checks.
 */
package com.selsatec.framework.dto;

import java.io.Serializable;

/**
 * 用户注销时提交给服务端的信息。
 */
public class LogoutInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** 注销的用户 uid */
	private String uid = null;
	/** 设备信息 */
	private String deviceInfo = null;
	/** 操作系统类型：0 表示 Android */
	private String osType = null;

	public String getUid()
	{
		return uid;
	}

	public void setUid(String uid)
	{
		this.uid = uid;
	}

	public String getDeviceInfo()
	{
		return deviceInfo;
	}

	public void setDeviceInfo(String deviceInfo)
	{
		this.deviceInfo = deviceInfo;
	}

	public String getOsType()
	{
		return osType;
	}

	public void setOsType(String osType)
	{
		this.osType = osType;
	}
}
