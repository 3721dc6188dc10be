/*
 * Static helpers that decode an image file into a Drawable, shrink a Bitmap by a uniform factor,
 * and write a Bitmap to disk as JPEG, returning null or false on missing input instead of
 * throwing.
 */
package com.selsatec.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 图片加载、缩放和保存的辅助方法。
 */
public class BitmapHelper
{
	private static final String TAG = BitmapHelper.class.getSimpleName();

	/**
	 * 从图片文件加载 Drawable，文件不存在或无法解码时返回 null。
	 */
	public static Drawable loadDrawble(String filePath)
	{
		if(filePath == null || !new File(filePath).exists())
			return null;
		Bitmap bmp = BitmapFactory.decodeFile(filePath);
		return bmp == null ? null : new BitmapDrawable(bmp);
	}

	/**
	 * 按比例缩小图片。
	 *
	 * @param bmp 原图
	 * @param scale 缩放比例（如 0.6f 表示宽高都缩为原来的60%）
	 * @param recycleOriginal true 表示缩放后回收原图
	 * @return 缩小后的图片；bmp 为 null 时返回 null
	 */
	public static Bitmap decreaseBitmapSize(Bitmap bmp, float scale, boolean recycleOriginal)
	{
		if(bmp == null)
			return null;
		// Each side is rounded and held to at least 1 pixel, since createScaledBitmap rejects zero
		// sizes; e.g. 1000x3 at 0.1f gives 100x1 instead of 100x0.
		int w = Math.max(1, Math.round(bmp.getWidth() * scale));
		int h = Math.max(1, Math.round(bmp.getHeight() * scale));
		Bitmap ret = Bitmap.createScaledBitmap(bmp, w, h, true);
		// createScaledBitmap may return the same object when the size does not change (e.g. scale
		// 1.0f); recycling it then would ruin the returned image.
		if(recycleOriginal && ret != bmp)
			bmp.recycle();
		return ret;
	}

	/**
	 * 把图片以 JPEG 格式保存到文件。
	 *
	 * @param quality 压缩质量 0~100
	 * @return true 表示保存成功
	 */
	public static boolean saveBitmapToFile(Bitmap bmp, int quality, File destFile)
	{
		if(bmp == null || destFile == null)
			return false;
		File dir = destFile.getParentFile();
		// Missing parent folders are created first; a failed mkdirs is not checked here and shows
		// up as the FileOutputStream exception below.
		if(dir != null && !dir.exists())
			dir.mkdirs();
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(destFile);
			return bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		catch (Exception e)
		{
			Log.w(TAG, "保存图片到" + destFile + "失败：" + e.getMessage(), e);
			return false;
		}
		finally
		{
			if(out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
					// ignore
				}
			}
		}
	}
}
