/*
 * Validates phone numbers against one pattern that is compiled once and shared by all calls.
 */
package com.landatro.doctormrb.utils;

import java.util.regex.Pattern;

/**
 * 手机号校验
 */
public class PhoneValidator {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 是否为中国大陆手机号：1 开头，第二位 3-9，共 11 位数字
     */
    public static boolean isMobileNumber(String phone) {
        // The pattern must match the whole string, so a null input, spaces or a +86 prefix all
        // give false.
        return phone != null && MOBILE.matcher(phone).matches();
    }
}
