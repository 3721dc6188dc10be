/*
 * Reports whether the default locale's country code is CN in any letter case, after printing the
 * code to standard output.
 */
package com.renvovan.rainbowchat.utils;

import java.util.Locale;

public class CountryHelper {

    /**
     * 根据系统默认Locale的国家代码判断是否为中国（CN）。
     */
    public static boolean isChina() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        System.out.println("[DEBUG] 此设备的国家是(getCountry)：" + country);
        return country != null && country.toLowerCase().equals("cn");
    }
}
