package com.renvovan.rainbowchat.logic.chat_friend.meta;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.renvovan.rainbowchat.MyApplication;

import java.util.Locale;

/**
 * 客户端设备信息：登陆时（LoginPhone$CheckUpdateAsyc）被fastjson序列化为JSON后作为
 * deviceInfo 提交给服务端，供服务端统计分析用。
 * <p>
 * fastjson通过getter序列化，因此每个需要提交的字段都有对应的getter。
 */
public class BusinessIntelligence
{
	/** 设备厂商，如“Xiaomi” */
	private String manufacturer = null;
	/** 设备型号 */
	private String model = null;
	/** 操作系统名称 */
	private String osName = "Android";
	/** 操作系统版本，如“10” */
	private String osVersion = null;
	/** 系统API级别 */
	private int sdkInt = 0;
	/** 屏幕宽（像素） */
	private int screenWidth = 0;
	/** 屏幕高（像素） */
	private int screenHeight = 0;
	/** 屏幕密度 */
	private float screenDensity = 0;
	/** 系统语言，如“zh-CN” */
	private String language = null;
	/** 本APP版本号 */
	private int appVersionCode = 0;
	/** 本APP版本名 */
	private String appVersionName = null;

	public BusinessIntelligence(Context context)
	{
		this.manufacturer = Build.MANUFACTURER;
		this.model = Build.MODEL;
		this.osVersion = Build.VERSION.RELEASE;
		this.sdkInt = Build.VERSION.SDK_INT;

		if(context != null)
		{
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			this.screenWidth = dm.widthPixels;
			this.screenHeight = dm.heightPixels;
			this.screenDensity = dm.density;
		}

		Locale locale = Locale.getDefault();
		this.language = locale.getLanguage() + "-" + locale.getCountry();

		this.appVersionCode = MyApplication.getAPKVersionCode();
		this.appVersionName = MyApplication.getAPKVersionName();
	}

	public String getManufacturer()
	{
		return manufacturer;
	}

	public String getModel()
	{
		return model;
	}

	public String getOsName()
	{
		return osName;
	}

	public String getOsVersion()
	{
		return osVersion;
	}

	public int getSdkInt()
	{
		return sdkInt;
	}

	public int getScreenWidth()
	{
		return screenWidth;
	}

	public int getScreenHeight()
	{
		return screenHeight;
	}

	public float getScreenDensity()
	{
		return screenDensity;
	}

	public String getLanguage()
	{
		return language;
	}

	public int getAppVersionCode()
	{
		return appVersionCode;
	}

	public String getAppVersionName()
	{
		return appVersionName;
	}
}
