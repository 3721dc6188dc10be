package com.selsatec.android;

import android.app.Application;
import android.os.Handler;

/**
 * 应用程序 Application 的基类。
 * <p>
 * 子类须提供主线程（UI线程）的 Handler，网络线程等非UI线程中需要回调界面时统一使用它。
 */
public abstract class ApplicationRoot extends Application
{
	/**
	 * 获得主线程（UI线程）的消息处理器。
	 */
	@Override
	public abstract Handler getMainThreadHandler();
}
