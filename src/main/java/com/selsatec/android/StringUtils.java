package com.selsatec.android;

/**
 * 字符串统计的辅助方法。
 */
public class StringUtils
{
	/**
	 * 统计字符个数（一个 emoji 等占两个 char 的字符按一个计）。
	 */
	public static int counterChars(String str)
	{
		if(str == null)
			return 0;
		// A character outside the BMP is two chars but counts once, so a string of length 3
		// holding one surrogate pair gives 2.
		return str.codePointCount(0, str.length());
	}

	/**
	 * 统计字符 c 在字符串中出现的次数。
	 */
	public static int countStr(String str, char c)
	{
		if(str == null)
			return 0;
		int count = 0;
		// Compares single chars, so c can never match a character stored as a surrogate pair.
		for(int i = 0; i < str.length(); i++)
		{
			if(str.charAt(i) == c)
				count++;
		}
		return count;
	}
}
