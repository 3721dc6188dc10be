/*
 * Lazily created single instance with two ways to save a bitmap: as a PNG file in the app cache
 * directory, returning its path, or into the system photo gallery, returning whether it worked.
 */
package com.welrilix.baselib.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.welrilix.baselib.BaseLibCache;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片保存。
 */
public class BitmapUtil {

    private static BitmapUtil instance;

    public static synchronized BitmapUtil getInstance() {
        if (instance == null)
            instance = new BitmapUtil();
        return instance;
    }

    /**
     * 把图片以PNG保存到应用缓存目录下的"name.png"（已存在则覆盖）。
     *
     * @return 文件的绝对路径，失败返回null
     */
    public String saveBitmap(Bitmap bitmap, String name) {
        if (bitmap == null)
            return null;
        // Needs BaseLibCache's context. This line sits outside the try, so an unset context is not
        // turned into a null return.
        File file = new File(BaseLibCache.getContext().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 把图片保存到系统相册。
     *
     * @return 是否成功
     */
    public boolean saveBitmapTwo(Context context, Bitmap bitmap) {
        if (bitmap == null)
            return false;
        String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                "IMG_" + System.currentTimeMillis(), null);
        return uri != null;
    }
}
