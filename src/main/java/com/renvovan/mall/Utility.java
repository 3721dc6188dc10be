package com.renvovan.mall;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renvovan.rainbowchat.R;

import java.util.regex.Pattern;

/**
 * 商城用到的一些工具方法。
 */
public class Utility
{
	/** 商品价格默认显示的币种名称（商品价格均以美元标价） */
	public static final String DEFAULT_CURRENCY_TYPE_NAME = "USD";

	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * 按所有列表项的高度设置 ListView 的总高度（ListView 放在 ScrollView 中时可完整显示而不必自己滚动）。
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView)
	{
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null)
			return;

		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++)
		{
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
					, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * 商品列表中显示的商品预览图标（随 APP 打包的图片资源）。
	 * <p>
	 * 目前所有商品共用一个默认图标。
	 *
	 * @param deviceShortName 商品简称
	 * @return 图片资源 id
	 */
	public static int getDefaultGoodPreviewIconRes(String deviceShortName)
	{
		return R.drawable.common_mall_default_pic;
	}

	/**
	 * 是否是合法的邮箱地址。
	 */
	public static boolean isEmail(String str)
	{
		return str != null && EMAIL_PATTERN.matcher(str.trim()).matches();
	}

	/**
	 * 把 Drawable 画成 Bitmap（没有固有大小的 Drawable 画成 1×1）。
	 */
	public static Bitmap drawableToBitmap(Drawable drawable)
	{
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();

		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
