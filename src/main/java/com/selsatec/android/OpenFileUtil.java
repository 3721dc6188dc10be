package com.selsatec.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.selsatec.epc.common.file.FileHelper;

import java.io.File;

/**
 * 用系统中能处理该文件类型的程序打开文件。
 */
public class OpenFileUtil
{
	private static final String TAG = OpenFileUtil.class.getSimpleName();

	/**
	 * 打开文件。
	 *
	 * @return true 表示已交给其它程序打开，false 表示文件不存在或没有能打开它的程序
	 */
	public static boolean openFile(Context context, String filePath)
	{
		if(filePath == null || !new File(filePath).exists())
			return false;

		String ext = FileHelper.getFileExName(filePath).toLowerCase();
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if(mime == null)
			mime = "*/*";

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets a context that is not an Activity start the activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(FileUris.fromFile(context, new File(filePath)), mime);
		try
		{
			if(intent.resolveActivity(context.getPackageManager()) == null)
				return false;
			context.startActivity(intent);
			return true;
		}
		catch (Exception e)
		{
			Log.w(TAG, "打开文件" + filePath + "失败：" + e.getMessage(), e);
			return false;
		}
	}
}
