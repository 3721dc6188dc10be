/*
 * Maps emoji tags to asset image names in a fixed order. Each image is decoded on its first
 * request and kept in a static map for later calls.
 */
package com.welrilix.baselib.widgets.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * emoji表：文本 -> assets/emoji/下的图片。图片解码一次后缓存。
 */
class EmojiManager {

    static final String EMOJI_ASSET_DIR = "emoji/";

    /** 有序：选择器按此顺序显示 */
    static final Map<String, String> EMOJIS = new LinkedHashMap<>();

    static {
        EMOJIS.put("[微笑]", "emoji_00.png");
        EMOJIS.put("[大笑]", "emoji_01.png");
        EMOJIS.put("[流泪]", "emoji_02.png");
        EMOJIS.put("[生气]", "emoji_03.png");
        EMOJIS.put("[爱心]", "emoji_04.png");
        EMOJIS.put("[点赞]", "emoji_05.png");
        EMOJIS.put("[握手]", "emoji_06.png");
        EMOJIS.put("[玫瑰]", "emoji_07.png");
    }

    /**
     * Keyed by tag, not file name, and never cleared, so each bitmap lives as long as the class.
     */
    private static final Map<String, Bitmap> cache = new HashMap<>();

    /**
     * 取emoji的图片，不认识的文本返回null。
     */
    static synchronized Bitmap getEmojiBitmap(Context context, String key) {
        String file = EMOJIS.get(key);
        if (file == null)
            return null;
        // The method is synchronized so the check and put on this shared HashMap cannot interleave
        // across threads.
        Bitmap bmp = cache.get(key);
        if (bmp == null) {
            try (InputStream in = context.getAssets().open(EMOJI_ASSET_DIR + file)) {
                bmp = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                bmp = null;
            }
            // A failed decode is not cached, so the next call tries the asset again.
            if (bmp != null)
                cache.put(key, bmp);
        }
        return bmp;
    }
}
