/*
 * Hashes a string's UTF-8 bytes with MD5 and writes each of the 16 digest bytes as two lower-case
 * hex digits, for example 0x0a as "0a", giving 32 characters; null input returns null.
 */
package com.selsatec.android;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要工具。
 */
public class MD5Util
{
	/**
	 * 计算字符串（UTF-8）的 MD5 码，返回32位小写十六进制字符串；str 为 null 时返回 null。
	 */
	public static String getMD5(String str)
	{
		if(str == null)
			return null;
		try
		{
			byte[] d = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for(byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		}
		catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
