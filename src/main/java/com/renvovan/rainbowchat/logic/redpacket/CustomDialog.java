/*
 * Builds a dialog with the given theme whose whole content is the supplied view, set at
 * construction.
 */
package com.renvovan.rainbowchat.logic.redpacket;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * 以指定View为内容、使用指定样式的对话框（如领红包对话框）。
 */
public class CustomDialog extends Dialog
{
	public CustomDialog(Context context, View contentView, int themeResId)
	{
		super(context, themeResId);
		setContentView(contentView);
	}
}
