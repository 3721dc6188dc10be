/*
 * Downloads a new installer package into the app's cache directory on an AsyncTask while a
 * non-cancelable horizontal progress dialog shows the percentage. It then hands the file to the
 * system package installer through the Uri built by FileUris. doUpdate shows a dialog and starts
 * the task, so it must be called on the UI thread. The background step returns either the saved
 * File or the caught Exception, and onPostExecute branches on which one arrived.
 */
package com.selsatec.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.renvovan.rainbowchat.R;
import com.selsatec.android.widget.WidgetUtils;

import java.io.File;

/**
 * 客户端自动更新：下载新版本的安装包（显示下载进度），完成后启动系统安装程序。
 */
public class AutoUpdateDaemon
{
	private static final String TAG = AutoUpdateDaemon.class.getSimpleName();

	private final Activity activity;
	/** 新版本的版本号 */
	private final int latestVersionCode;
	/** 新版本安装包的大小（字节），用于下载进度 */
	private final long apkFileSize;
	/** 新版本安装包的下载地址 */
	private final String apkURL;

	public AutoUpdateDaemon(Activity activity, int latestVersionCode, long apkFileSize, String apkURL)
	{
		this.activity = activity;
		this.latestVersionCode = latestVersionCode;
		this.apkFileSize = apkFileSize;
		this.apkURL = apkURL;
	}

	/**
	 * 开始下载并安装新版本（异步执行）。
	 *
	 * @throws Exception 参数无效（如没有下载地址）
	 */
	public void doUpdate() throws Exception
	{
		if(apkURL == null || apkURL.trim().length() == 0)
			throw new IllegalArgumentException("新版本的下载地址为空");

		// Prefers the external cache and falls back to the internal one when getExternalCacheDir
		// returns null; the file name joins the package name and version code, e.g. version 42
		// gives "<package>_42.apk".
		File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
		final File apkFile = new File(dir, activity.getPackageName() + "_" + latestVersionCode + ".apk");

		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setTitle(R.string.selsatec_update_downloading);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMax(100);
		pd.setCancelable(false);
		pd.show();

		new AsyncTask<Object, Integer, Object>()
		{
			@Override
			protected Object doInBackground(Object... params)
			{
				try
				{
					return HttpFileDownloadHelper.download(apkURL, apkFile.getParent(), apkFile.getName()
							, new HttpFileDownloadHelper.ProgressListener()
					{
						@Override
						public void onProgress(int percent)
						{
							publishProgress(percent);
						}
					});
				}
				catch (Exception e)
				{
					// Returning the exception instead of throwing carries the failure to
					// onPostExecute on the UI thread.
					return e;
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values)
			{
				// The download helper reports -1 when the length is unknown; such values leave the
				// bar where it is.
				if(values[0] >= 0)
					pd.setProgress(values[0]);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				if(pd.isShowing())
					pd.dismiss();
				if(result instanceof File)
				{
					install((File) result);
				}
				else
				{
					Log.w(TAG, "新版本下载失败：" + (result instanceof Exception ? ((Exception) result).getMessage() : result)
							, result instanceof Exception ? (Exception) result : null);
					WidgetUtils.showToast(activity, activity.getString(R.string.selsatec_update_download_failed), WidgetUtils.ToastType.ERROR);
				}
			}
		}.execute();
	}

	private void install(File apk)
	{
		// A size mismatch is only logged, and installation goes ahead either way.
		if(apkFileSize > 0 && apk.length() != apkFileSize)
			Log.w(TAG, "下载的安装包大小(" + apk.length() + ")与服务端给出的(" + apkFileSize + ")不一致");

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(FileUris.fromFile(activity, apk), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer start in its own task, and the read grant lets it open a
		// content Uri.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try
		{
			activity.startActivity(i);
		}
		catch (Exception e)
		{
			Log.w(TAG, "无法启动安装程序：" + e.getMessage(), e);
			WidgetUtils.showToast(activity, activity.getString(R.string.selsatec_update_install_failed), WidgetUtils.ToastType.ERROR);
		}
	}
}
