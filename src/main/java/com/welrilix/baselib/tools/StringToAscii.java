/*
 * Joins the decimal UTF-16 code of each char of a string, and returns null for null.
 */
package com.welrilix.baselib.tools;

/**
 * 文本转ASCII码串。
 */
public class StringToAscii {

    /**
     * 把每个字符换成它的字符编码（十进制）并依次连接，如"ab1"得到"974949"。
     * 登录时用它把服务端下发的密钥种子换算成消息DES密钥。
     */
    public static String string2ASCII(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // Non-ASCII chars give codes above 127.
            sb.append((int) s.charAt(i));
        }
        return sb.toString();
    }
}
