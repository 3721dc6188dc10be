/*
 * Encodes text as DES ciphertext in Base64 and back, building a fresh cipher for each call. encode
 * and decode must get the same key text, since both the key and the IV come from its bytes. Errors
 * are caught and mapped to null rather than thrown.
 */
package com.welrilix.baselib.tools;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 聊天消息内容的DES加解密（DES/CBC/PKCS5Padding，密钥和IV都取密钥文本UTF-8字节的前8个字节），
 * 密文以Base64文本（无换行）传输。收发两端用同一个密钥（BaseLibCache.getEncryp()）。
 * <p>
 * 任何失败（密钥为空或不足8字节、内容不是本方法加密的密文等）都返回null，
 * 调用方据此使用原文。
 */
public class DESEncryptUtil {

    private static final String TRANSFORMATION = "DES/CBC/PKCS5Padding";

    /**
     * 加密。
     *
     * @param key  密钥（至少8个字节）
     * @param data 明文
     * @return Base64密文，失败返回null
     */
    public static String encode(String key, String data) {
        // An empty data string is allowed and encrypts to one padding block.
        if (TextUtils.isEmpty(key) || data == null)
            return null;
        try {
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, key);
            byte[] out = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解密。
     *
     * @param key  密钥（至少8个字节）
     * @param data encode得到的Base64密文
     * @return 明文，失败返回null
     */
    public static String decode(String key, String data) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(data))
            return null;
        try {
            // Invalid Base64 throws IllegalArgumentException, which is caught below and returned
            // as null.
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            if (in.length == 0)
                return null;
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE, key);
            // A wrong key usually fails the padding check and yields null, but it can occasionally
            // pass and return garbage text.
            return new String(cipher.doFinal(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher createCipher(int mode, String key) throws Exception {
        // DESKeySpec reads only the first 8 bytes and rejects shorter keys. For example, the key
        // "12345678xyz" uses "12345678" as both key and IV, so keys that share those 8 bytes act
        // the same.
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes));
        IvParameterSpec iv = new IvParameterSpec(keyBytes, 0, 8);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, secretKey, iv);
        return cipher;
    }
}
