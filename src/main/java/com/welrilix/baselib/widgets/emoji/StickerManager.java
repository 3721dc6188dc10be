/*
 * Maps the "sticker" assets directory to categories and sticker files through a lazily created
 * process-wide instance. Categories are the first-level names under that directory; stickers are
 * the file names inside one category. Both go through list(), which falls back to BaseLibCache's
 * context when given null, sorts by name, and returns an empty list if listing throws. The path
 * and URI builders join names with "/" as given.
 */
package com.welrilix.baselib.widgets.emoji;

import android.content.Context;

import com.welrilix.baselib.BaseLibCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 贴图：assets/sticker/下每个子目录是一个分类，目录里的每个文件是一张贴图（GIF）。
 */
public class StickerManager {

    private static final String STICKER_ASSET_DIR = "sticker";

    private static StickerManager instance;

    /**
     * synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized StickerManager getInstance() {
        if (instance == null)
            instance = new StickerManager();
        return instance;
    }

    /**
     * 贴图的地址（Glide等可直接加载的assets地址）。
     */
    public String getStickerUri(String categoryName, String stickerName) {
        return "file:///android_asset/" + getStickerAssetPath(categoryName, stickerName);
    }

    /**
     * 贴图在assets中的路径。
     */
    String getStickerAssetPath(String categoryName, String stickerName) {
        return STICKER_ASSET_DIR + "/" + categoryName + "/" + stickerName;
    }

    /**
     * 全部分类名（按名称排序）。
     */
    List<String> getCategories(Context context) {
        // 只取第一级目录名（有的AssetManager实现会把子目录里的文件也以"目录/文件"列出来）
        List<String> categories = new ArrayList<>();
        // The names arrive sorted, so categories keep first-seen order: "a/x.gif", "a/y.gif", "b"
        // gives ["a", "b"].
        for (String name : list(context, STICKER_ASSET_DIR)) {
            int slash = name.indexOf('/');
            String category = slash < 0 ? name : name.substring(0, slash);
            if (!categories.contains(category))
                categories.add(category);
        }
        return categories;
    }

    /**
     * 某分类下的贴图文件名（按名称排序）。
     */
    List<String> getStickers(Context context, String categoryName) {
        return list(context, STICKER_ASSET_DIR + "/" + categoryName);
    }

    private static List<String> list(Context context, String assetDir) {
        if (context == null)
            context = BaseLibCache.getContext();
        List<String> names = new ArrayList<>();
        try {
            String[] files = context.getAssets().list(assetDir);
            if (files != null) {
                // Sorting gives the tab and grid order by name.
                Arrays.sort(files);
                names.addAll(Arrays.asList(files));
            }
        } catch (Exception e) {
            // 没有贴图目录时返回空表
        }
        return names;
    }
}
