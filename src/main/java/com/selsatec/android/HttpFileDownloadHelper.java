/*
 * Downloads a URL synchronously into a folder, writing to a ".downloading" temporary file and
 * renaming it into place only after the whole body has arrived, so the final name never holds a
 * partial file. When no name is given, guessFileName takes one from the query, the
 * Content-Disposition header, a default, the URL path, or an MD5 of the URL, in that order.
 * DownloadAsyncRoot wraps the call in an AsyncTask that forwards progress to the UI thread and
 * returns either the path or the exception for onPostExecute to dispatch.
 */
package com.selsatec.android;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * HTTP 文件下载的辅助类。
 */
public class HttpFileDownloadHelper
{
	private static final String TAG = HttpFileDownloadHelper.class.getSimpleName();

	/** 下载进度的监听器 */
	public interface ProgressListener
	{
		/**
		 * @param percent 已下载的百分比 0~100（文件长度未知时为 -1）
		 */
		void onProgress(int percent);
	}

	/**
	 * 下载文件到指定目录（同步执行，须在非 UI 线程中调用）。
	 * <p>
	 * 保存的文件名依次取：参数 fileName、URL 中的 "file_name" 参数、应答头 Content-Disposition 中的文件名、
	 * URL 路径的最后一段、URL 的 MD5 码。
	 *
	 * @param url 下载地址
	 * @param saveDir 保存目录（不存在时自动创建）
	 * @param fileName 保存的文件名，为 null 时按上面的规则决定
	 * @param listener 进度监听器，可为 null
	 * @return 已保存的文件
	 * @throws IOException 下载失败（包括服务端应答码不是 200）
	 */
	public static File download(String url, String saveDir, String fileName, ProgressListener listener) throws IOException
	{
		return download(url, saveDir, fileName, null, listener);
	}

	/**
	 * 同 {@link #download(String, String, String, ProgressListener)}，但 fileName 为 null 且 URL 和应答头中
	 * 都没有给出文件名时，使用 defaultFileName（它也为 null 时按 URL 决定）。
	 */
	public static File download(String url, String saveDir, String fileName, String defaultFileName
			, ProgressListener listener) throws IOException
	{
		if(url == null)
			throw new IOException("下载地址为空");
		if(saveDir == null)
			throw new IOException("保存目录为空");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK)
				throw new IOException("服务端应答码为" + code + "（" + url + "）");

			if(fileName == null)
				fileName = guessFileName(url, conn.getHeaderField("Content-Disposition"), defaultFileName);

			File dir = new File(saveDir);
			if(!dir.exists())
				dir.mkdirs();
			File dest = new File(dir, fileName);
			File temp = new File(dir, fileName + ".downloading");

			// getContentLength returns -1 when the server sends no length, which makes the
			// percentage below -1.
			long total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try
			{
				byte[] buf = new byte[8192];
				long read = 0;
				// -2 never equals a real percentage or -1, so the first chunk always reports;
				// later chunks report only when the whole-number percentage changes, giving at
				// most one call per 1% step.
				int n, lastPercent = -2;
				while((n = in.read(buf)) != -1)
				{
					out.write(buf, 0, n);
					read += n;
					int percent = total > 0 ? (int) (read * 100 / total) : -1;
					if(listener != null && percent != lastPercent)
					{
						listener.onProgress(percent);
						lastPercent = percent;
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			// An older file with the final name is deleted first, since renameTo may fail when the
			// target exists.
			if(dest.exists())
				dest.delete();
			if(!temp.renameTo(dest))
				throw new IOException("无法保存文件" + dest);
			// A final 100 is sent after the rename, so listeners see completion even when the
			// length was unknown.
			if(listener != null)
				listener.onProgress(100);
			return dest;
		}
		finally
		{
			conn.disconnect();
		}
	}

	/**
	 * 依据下载地址和应答头猜测保存的文件名。
	 */
	static String guessFileName(String url, String contentDisposition, String defaultFileName)
	{
		try
		{
			// An explicit file_name query parameter wins; getName strips any folders it carries,
			// so "a/b/c.apk" is saved as "c.apk".
			String p = Uri.parse(url).getQueryParameter("file_name");
			if(p != null && p.trim().length() > 0)
				return new File(p).getName();
		}
		catch (Exception e)
		{
			// 不是层次型的 URI，忽略
		}

		if(contentDisposition != null)
		{
			// The search ignores case; for attachment; filename="r%20b.txt"; size=5 the text after
			// filename= is cut at the semicolon, unquoted and URL-decoded to "r b.txt".
			int idx = contentDisposition.toLowerCase().indexOf("filename=");
			if(idx >= 0)
			{
				String name = contentDisposition.substring(idx + "filename=".length()).trim();
				int semi = name.indexOf(';');
				if(semi >= 0)
					name = name.substring(0, semi);
				name = name.replace("\"", "").trim();
				try
				{
					name = URLDecoder.decode(name, "UTF-8");
				}
				catch (Exception e)
				{
					// 保持原样
				}
				if(name.length() > 0)
					return new File(name).getName();
			}
		}

		if(defaultFileName != null)
			return defaultFileName;

		String last = Uri.parse(url).getLastPathSegment();
		// A last path segment without a dot is not taken as a file name, e.g. "/download" falls
		// through to the MD5 of the whole URL.
		if(last != null && last.contains("."))
			return last;

		return MD5Util.getMD5(url);
	}

	/**
	 * 异步下载文件的任务：在后台下载到指定目录，在主线程中汇报进度（百分比）和结果。
	 * <p>
	 * 子类按需覆盖 onPreExecute、onProgressUpdate，并实现成功/失败的回调。调用 execute() 开始。
	 */
	public static abstract class DownloadAsyncRoot extends AsyncTask<Object, Integer, Object>
	{
		private final Activity activity;
		private final String url;
		private final String saveDir;

		/**
		 * @param activity 所属的界面
		 * @param url 下载地址
		 * @param saveDir 文件的保存目录
		 */
		public DownloadAsyncRoot(Activity activity, String url, String saveDir)
		{
			this.activity = activity;
			this.url = url;
			this.saveDir = saveDir;
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				File f = download(url, saveDir, null, new ProgressListener()
				{
					@Override
					public void onProgress(int percent)
					{
						// Unknown-length -1 values are dropped here, so onProgressUpdate receives
						// only non-negative percentages.
						if(percent >= 0)
							publishProgress(percent);
					}
				});
				return f.getAbsolutePath();
			}
			catch (Exception e)
			{
				Log.w(TAG, "从" + url + "下载文件失败：" + e.getMessage());
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			if(result instanceof String)
				onPostExecute_onSucess((String) result);
			else
				onPostExecute_onException(result instanceof Exception ? (Exception) result : new IOException("下载失败"));
		}

		/**
		 * 下载成功（在主线程中执行）。
		 *
		 * @param savedFilePath 已保存文件的完整路径
		 */
		protected abstract void onPostExecute_onSucess(String savedFilePath);

		/**
		 * 下载失败（在主线程中执行）。
		 */
		protected abstract void onPostExecute_onException(Exception e);
	}
}
