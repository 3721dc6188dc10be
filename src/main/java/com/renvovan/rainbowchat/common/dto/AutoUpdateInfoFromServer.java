/*
 * Holds the client update details parsed from the login reply: whether an update is needed, and
 * the latest APK's version code, size and download address.
 */
package com.renvovan.rainbowchat.common.dto;

import java.io.Serializable;

/**
 * 登录时服务端返回的客户端版本更新信息（Gson解析自登录结果的 update_info）。
 */
public class AutoUpdateInfoFromServer implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** 是否需要更新 */
	private boolean needUpdate = false;
	/** 最新版APK的版本号 */
	private int latestClientAPKVercionCode = 0;
	/** 最新版APK的文件大小（字节） */
	private long latestClientAPKFileSize = 0;
	/** 最新版APK的下载地址 */
	private String latestClientAPKURL = null;

	/**
	 * Defaults to false, so an instance whose flag is never set reports no update.
	 */
	public boolean isNeedUpdate()
	{
		return needUpdate;
	}
	public void setNeedUpdate(boolean needUpdate)
	{
		this.needUpdate = needUpdate;
	}
	/**
	 * A value of 0 means the code was never set.
	 */
	public int getLatestClientAPKVercionCode()
	{
		return latestClientAPKVercionCode;
	}
	public void setLatestClientAPKVercionCode(int latestClientAPKVercionCode)
	{
		this.latestClientAPKVercionCode = latestClientAPKVercionCode;
	}
	/**
	 * The size is a long in bytes, so files over 2 GB still fit.
	 */
	public long getLatestClientAPKFileSize()
	{
		return latestClientAPKFileSize;
	}
	public void setLatestClientAPKFileSize(long latestClientAPKFileSize)
	{
		this.latestClientAPKFileSize = latestClientAPKFileSize;
	}
	public String getLatestClientAPKURL()
	{
		return latestClientAPKURL;
	}
	public void setLatestClientAPKURL(String latestClientAPKURL)
	{
		this.latestClientAPKURL = latestClientAPKURL;
	}
}
