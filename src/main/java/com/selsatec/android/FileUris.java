package com.selsatec.android;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 本框架的 FileProvider：把本地文件转为可以交给其它程序使用的 content:// Uri
 * （authority 为 "应用包名.selsatec.fileprovider"，允许的目录见 res/xml/selsatec_file_paths.xml）。
 * 须在 AndroidManifest.xml 中声明；没有声明时 {@link #fromFile(Context, File)} 退而使用 file:// Uri。
 */
public class FileUris extends FileProvider
{
	private static final String TAG = FileUris.class.getSimpleName();

	public static String getAuthority(Context context)
	{
		return context.getPackageName() + ".selsatec.fileprovider";
	}

	public static Uri fromFile(Context context, File f)
	{
		try
		{
			// The authority must match the provider declared in the manifest, and the file must
			// lie in a directory listed in the paths XML.
			return FileProvider.getUriForFile(context, getAuthority(context), f);
		}
		catch (Exception e)
		{
			Log.w(TAG, "FileProvider不可用（" + e.getMessage() + "），使用file://的Uri");
			return Uri.fromFile(f);
		}
	}
}
