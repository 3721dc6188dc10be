/*
 * Builds a progress dialog with the given message and an indeterminate spinner, which the user
 * cannot cancel.
 */
package com.selsatec.android.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 显示等待提示文字的进度对话框（不确定进度的转圈样式）。
 */
public class AProgressDialog extends ProgressDialog
{
	public AProgressDialog(Context context, String message)
	{
		super(context);
		this.setMessage(message);
		this.setIndeterminate(true);
		this.setCancelable(false);
	}
}
