/*
 * Helpers that turn names into lower-case pinyin and take the upper-case first letter of that
 * pinyin; together they give sort keys and group headers.
 */
package com.welrilix.baselib.activity.coutry;

import android.text.TextUtils;

import com.github.promeg.pinyinhelper.Pinyin;

import java.util.Locale;

/**
 * 按拼音排序用的工具（国家/地区选择、手机通讯录）。
 */
public class Tools {

    /**
     * 汉字转拼音。
     */
    public static class CharacterParserUtil {

        /**
         * 把文本转成拼音（小写、不加分隔），非汉字字符原样保留，如"中国abc"得到"zhongguoabc"。
         */
        public String getSelling(String chs) {
            if (chs == null)
                return null;
            // Locale.ENGLISH keeps lower-casing independent of the device language.
            return Pinyin.toPinyin(chs, "").toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * 取排序用的首字母。
     */
    public static class GetCountryNameSort {

        /**
         * 排序键（一般是拼音）的首字母：A-Z的大写字母，其他字符为"#"；键为空时返回null。
         */
        public String getSortLetterBySortKey(String sortKey) {
            if (TextUtils.isEmpty(sortKey))
                return null;
            String letter = sortKey.trim();
            if (letter.isEmpty())
                return null;
            // Example: "zhongguo" gives "Z"; " 86abc" trims to "86abc" and gives "#" because '8'
            // is outside A-Z.
            letter = letter.substring(0, 1).toUpperCase(Locale.ENGLISH);
            if (letter.charAt(0) >= 'A' && letter.charAt(0) <= 'Z')
                return letter;
            return "#";
        }
    }
}
