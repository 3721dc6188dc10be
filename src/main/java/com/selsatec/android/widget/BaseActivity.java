package com.selsatec.android.widget;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.selsatec.android.AppManager;

/**
 * 所有界面的基类：创建时登记到 {@link AppManager}（销毁时注销），并设置状态栏文字为深色
 * （子类可覆盖 {@link #configStatusBarTextColorDark()} 改变此行为）。
 */
public class BaseActivity extends AppCompatActivity
{
	/** 本界面的引用（便于内部类使用） */
	protected Activity context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The activity is in AppManager from after super.onCreate until the start of onDestroy.
		AppManager.getAppManager().addActivity(this);
		configStatusBarTextColorDark();
	}

	@Override
	protected void onDestroy()
	{
		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * 设置状态栏的文字和图标为深色（适用于浅色的状态栏背景）。子类可覆盖以改变或取消此设置。
	 */
	protected void configStatusBarTextColorDark()
	{
		// The light status bar flag exists only from API 23 (M). OR-ing keeps flags that are
		// already set.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			View decor = getWindow().getDecorView();
			decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
	}

	/**
	 * 取字符串资源（{@link #getString(int)} 的简写）。
	 */
	public String $$(int resId)
	{
		return getString(resId);
	}
}
