/*
 * Encrypts a string for request parameters by running its UTF-8 bytes through DES and returning
 * the result as one line of Base64 text.
 */
package com.landatro.doctormrb.utils;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES 加密（接口参数加密）
 */
public class DesUtils {

    /**
     * DES/ECB/PKCS5Padding 加密，密钥取 key 的 UTF-8 字节的前 8 个字节，结果为标准 Base64（不换行）
     */
    public static String encrypt(String data, String key) throws Exception {
        // Arrays.copyOf keeps only the first 8 bytes of a longer key and pads a shorter one with
        // zero bytes, so any key yields the 8 bytes DES needs.
        byte[] keyBytes = Arrays.copyOf(key.getBytes("UTF-8"), 8);
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "DES"));
        byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
