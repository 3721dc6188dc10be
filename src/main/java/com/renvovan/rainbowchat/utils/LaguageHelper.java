/*
 * Decides from the default Locale's language, script and region whether the system language counts
 * as Simplified Chinese; zh_CN or bare zh gives true, zh_HK or a Hant script gives false.
 */
package com.renvovan.rainbowchat.utils;

import java.util.Locale;

/**
 * 界面语言相关工具。
 */
public class LaguageHelper
{
	/**
	 * 当前系统语言是否为简体中文（中文且地区为大陆、新加坡或未指定地区）。
	 */
	public static boolean isChinese_SimplifiedChinese()
	{
		Locale locale = Locale.getDefault();
		if(!"zh".equals(locale.getLanguage()))
			return false;
		// 繁体脚本（Hant）或港澳台地区视为繁体中文
		if("Hant".equals(locale.getScript()))
			return false;
		String country = locale.getCountry();
		return !("TW".equals(country) || "HK".equals(country) || "MO".equals(country));
	}
}
