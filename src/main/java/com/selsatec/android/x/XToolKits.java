package com.selsatec.android.x;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 界面相关的扩展工具方法。
 */
public class XToolKits
{
	/**
	 * 设置状态栏是否为透明（内容延伸到状态栏下面）。
	 */
	public static void setStatusBarTranslucent(Activity activity, boolean translucent)
	{
		if(translucent)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}
}
