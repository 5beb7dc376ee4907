/*
 * Hashes strings with MD5 into lowercase hex; encrypt is a second name for the same call.
 */
package com.landatro.doctormrb.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */
public class Md5Utils {

    /**
     * 字符串 UTF-8 字节的 MD5，32 位小写十六进制
     */
    public static String md5(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xff turns a negative byte into 0..255 before formatting. Values below 16
                // give one digit, so a 0 is put in front to keep two digits per byte; for example
                // 0x0a becomes 0a.
                String hex = Integer.toHexString(b & 0xff);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Both checked exceptions are rethrown as unchecked ones, so callers need no try
            // block.
            throw new RuntimeException(e);
        }
    }

    /**
     * 与 md5 相同
     */
    public static String encrypt(String str) {
        return md5(str);
    }
}
