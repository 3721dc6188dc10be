/*
 * Hashes a string as MD5 over its UTF-8 bytes and returns the 16-byte digest as 32 uppercase hex
 * characters.
 */
package com.renvovan.rainbowchat.logic.more.safe.fingerprint;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    public static String getMD5Str(String str) throws Exception{
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            // Null or empty input updates nothing, so both give the digest of zero bytes.
            if(str!=null && !str.equals("")){
                messageDigest.update(str.getBytes("UTF-8"));
            }
        } catch (NoSuchAlgorithmException e) {
            // Either failure is rethrown as a plain Exception with no message or cause.
            throw new Exception();
        } catch (UnsupportedEncodingException  e){
            throw new Exception();
        }
        byte[] byteArray = messageDigest.digest();
        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            // toHexString drops leading zeros, so single-digit bytes get a 0 pad: 0x0A gives "a",
            // written as "0a"; masking with 0xFF turns a negative byte such as -1 into 255, "ff".
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }
        // Upper-casing comes last, so 0x0A ends up as "0A".
        return md5StrBuff.toString().toUpperCase();
    }

}
