/*
 * Turns text into a black-and-white QR code bitmap of the requested pixel size, and can stamp a
 * logo over its center. createQRImage encodes the text with ZXing at the highest error-correction
 * level and copies each cell of the resulting matrix into an ARGB pixel array, row by row. If a
 * logo is given, it then passes the finished bitmap to addLogo, which draws onto that same bitmap
 * in place.
 */
package com.renvovan.rainbowchat.logic.zxing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成工具（zxing core）。
 */
public class ZXingUtil
{
	private final static String TAG = ZXingUtil.class.getSimpleName();

	/** logo边长占二维码边长的比例 */
	private final static float LOGO_SCALE = 0.2f;

	/**
	 * 生成二维码图片。
	 *
	 * @param content 二维码内容
	 * @param width 图片宽（像素）
	 * @param height 图片高（像素）
	 * @param logo 画在二维码中间的logo，为null时不画
	 * @return 二维码图片，内容为空或生成失败时返回null
	 */
	public static Bitmap createQRImage(String content, int width, int height, Bitmap logo)
	{
		if(content == null || content.length() == 0 || width <= 0 || height <= 0)
			return null;

		try
		{
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// 中间要画logo：使用最高容错级别
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			// MARGIN is the width of the white quiet zone in modules; a value of 1 keeps the
			// border thin inside the requested width and height.
			hints.put(EncodeHintType.MARGIN, 1);

			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
			// The matrix has exactly width × height cells, so each cell maps to one pixel. The
			// index y*width+x lays the rows out in the order setPixels reads them with stride
			// width.
			int[] pixels = new int[width * height];
			for(int y = 0; y < height; y++)
			{
				for(int x = 0; x < width; x++)
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}

			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

			if(logo != null)
				addLogo(bitmap, logo);
			return bitmap;
		}
		catch (WriterException e)
		{
			Log.w(TAG, "生成二维码失败：" + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 把logo画在二维码图片中间。
	 */
	private static void addLogo(Bitmap qr, Bitmap logo)
	{
		int qrW = qr.getWidth(), qrH = qr.getHeight();
		int logoW = logo.getWidth(), logoH = logo.getHeight();
		if(logoW <= 0 || logoH <= 0)
			return;

		// The logo's width is fixed at LOGO_SCALE of the QR width, and its height follows the
		// logo's own aspect ratio. For example, a 500-pixel QR with a 100×80 logo gives scale 1.0
		// and a 100×80 box at left 200, top 210.
		float scale = qrW * LOGO_SCALE / logoW;
		int dstW = (int) (logoW * scale), dstH = (int) (logoH * scale);
		int left = (qrW - dstW) / 2, top = (qrH - dstH) / 2;

		// The canvas wraps the QR bitmap itself, so drawing changes the bitmap that createQRImage
		// returns; Canvas needs a mutable bitmap, and Bitmap.createBitmap made one.
		Canvas canvas = new Canvas(qr);
		canvas.drawBitmap(logo, null, new Rect(left, top, left + dstW, top + dstH), null);
	}
}
