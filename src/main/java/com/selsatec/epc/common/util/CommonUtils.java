package com.selsatec.epc.common.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 常用的字符串、数值转换等工具方法。
 */
public class CommonUtils
{
	/**
	 * 字符串是否为空（null 或 长度为0）。
	 */
	public static boolean isStringEmpty(String str)
	{
		return isStringEmpty(str, false);
	}

	/**
	 * 字符串是否为空（null 或 长度为0）。
	 *
	 * @param trim true 表示先去掉首尾空白再判断
	 */
	public static boolean isStringEmpty(String str, boolean trim)
	{
		if(str == null)
			return true;
		return (trim ? str.trim() : str).length() == 0;
	}

	/**
	 * 把字符串转为 int，无法转换时返回 0。
	 */
	public static int getIntValue(String str)
	{
		return getIntValue(str, 0);
	}

	/**
	 * 把字符串转为 int，无法转换时返回 defaultValue。
	 */
	public static int getIntValue(String str, int defaultValue)
	{
		if(isStringEmpty(str, true))
			return defaultValue;
		try
		{
			return Integer.parseInt(str.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * 把字符串转为 long，无法转换时返回 0。
	 */
	public static long getLongValue(String str)
	{
		if(isStringEmpty(str, true))
			return 0;
		try
		{
			return Long.parseLong(str.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * 把字符串转为 double，无法转换时返回 0。
	 */
	public static double getDoubleValue(String str)
	{
		if(isStringEmpty(str, true))
			return 0;
		try
		{
			return Double.parseDouble(str.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * 把字节数转为便于阅读的大小文本，如 "1.5MB"。
	 *
	 * @param size 字节数
	 * @param scale 保留的小数位数
	 */
	public static String getConvenientFileSize(double size, int scale)
	{
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		int i = 0;
		while(size >= 1024 && i < units.length - 1)
		{
			size = size / 1024;
			i++;
		}
		StringBuilder pattern = new StringBuilder("0");
		if(scale > 0)
		{
			pattern.append('.');
			for(int j = 0; j < scale; j++)
				pattern.append('#');
		}
		return new DecimalFormat(pattern.toString()).format(size) + units[i];
	}

	/**
	 * 计算分页的总页数（不足一页的按一页计）。
	 */
	public static int getLikePageNum(int total, int pageSize)
	{
		if(pageSize <= 0)
			return 0;
		return (total + pageSize - 1) / pageSize;
	}

	/**
	 * 按分隔字符串（不是正则）拆分字符串。
	 */
	public static String[] splitStringByChar(String str, String splitStr)
	{
		if(str == null)
			return new String[0];
		ArrayList<String> ret = new ArrayList<String>();
		if(isStringEmpty(splitStr))
		{
			ret.add(str);
			return ret.toArray(new String[0]);
		}
		int start = 0, idx;
		while((idx = str.indexOf(splitStr, start)) >= 0)
		{
			ret.add(str.substring(start, idx));
			start = idx + splitStr.length();
		}
		ret.add(str.substring(start));
		return ret.toArray(new String[0]);
	}

	/**
	 * 四舍五入保留指定的小数位数。
	 */
	public static double roundEx(double value, int scale)
	{
		return new BigDecimal(Double.toString(value)).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
