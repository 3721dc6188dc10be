/*
 * Runs a resumable download on an AsyncTask: the request URL itself carries the start offset, and
 * the bytes the server sends are appended to whatever already sits in the target file. Progress
 * counts from the existing file length against the expected total. The background result is the
 * file path, null after cancellation, or the caught exception, and onPostExecute turns a path into
 * the success callback and anything else into the failure callback.
 */
package com.selsatec.android;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 大文件（断点续传）下载的辅助类。
 */
public class HttpBigFileDownloadHelper
{
	private static final String TAG = HttpBigFileDownloadHelper.class.getSimpleName();

	/**
	 * 断点续传下载任务：下载地址本身指明了起始位置（即本地已下载的长度），
	 * 本任务把服务端返回的数据追加到本地文件末尾，并在主线程中按文件总长度汇报进度（百分比）。
	 * <p>
	 * 子类按需覆盖 onPreExecute、onProgressUpdate，并实现成功/失败的回调。调用 execute() 开始，
	 * cancel(true) 中止（中止后不回调成功/失败）。
	 */
	public static abstract class DownloadAsyncRoot extends AsyncTask<Object, Integer, Object>
	{
		private final Context context;
		private final String url;
		private final String fileDir;
		private final String fileName;
		private final long fileLength;

		/**
		 * @param context 上下文
		 * @param url 下载地址（含续传的起始位置）
		 * @param fileDir 本地保存目录
		 * @param fileName 本地保存的文件名
		 * @param fileLength 文件总长度（用于计算进度）
		 */
		public DownloadAsyncRoot(Context context, String url, String fileDir, String fileName, long fileLength)
		{
			this.context = context;
			this.url = url;
			this.fileDir = fileDir;
			this.fileName = fileName;
			this.fileLength = fileLength;
		}

		/**
		 * 本地文件的完整路径。
		 */
		protected String getFilePath()
		{
			return new File(fileDir, fileName).getAbsolutePath();
		}

		/**
		 * 不经网络直接把本任务作为下载完成处理（用于本地文件已完整的情况），在调用者线程中回调成功。
		 */
		public void forceComplete()
		{
			onPostExecute_onSucess(getFilePath());
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			HttpURLConnection conn = null;
			try
			{
				if(url == null)
					throw new IOException("下载地址为空");
				File dir = new File(fileDir);
				if(!dir.exists())
					dir.mkdirs();
				File dest = new File(dir, fileName);

				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(30000);
				int code = conn.getResponseCode();
				// 206 Partial Content is accepted alongside 200, since a resumed request is
				// answered with a partial response.
				if(code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
					throw new IOException("服务端应答码为" + code + "（" + url + "）");

				// Counting from the bytes already on disk makes the percentage cover the whole
				// file: with 600 of 1000 bytes present, a 200-byte read reports 80.
				long done = dest.exists() ? dest.length() : 0;
				InputStream in = conn.getInputStream();
				// Append mode keeps the bytes written by earlier attempts.
				OutputStream out = new FileOutputStream(dest, true);
				try
				{
					byte[] buf = new byte[8192];
					int n;
					// Cancellation is checked before each read, so cancel(true) stops the loop
					// within one buffer and the task then returns null.
					while(!isCancelled() && (n = in.read(buf)) != -1)
					{
						out.write(buf, 0, n);
						done += n;
						if(fileLength > 0)
							publishProgress((int) Math.min(100, done * 100 / fileLength));
					}
				}
				finally
				{
					out.close();
					in.close();
				}
				if(isCancelled())
					return null;
				// A file shorter than the expected length counts as a failure even when the stream
				// ended normally, so a dropped connection is reported instead of being treated as
				// complete.
				if(fileLength > 0 && dest.length() < fileLength)
					throw new IOException("文件数据不完整（已下载" + dest.length() + "字节，应为" + fileLength + "字节）");
				return dest.getAbsolutePath();
			}
			catch (Exception e)
			{
				Log.w(TAG, "从" + url + "下载大文件失败：" + e.getMessage());
				return e;
			}
			finally
			{
				if(conn != null)
					conn.disconnect();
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
		 * 下载完成（在主线程中执行）。
		 *
		 * @param savedFilePath 本地文件的完整路径
		 */
		protected abstract void onPostExecute_onSucess(String savedFilePath);

		/**
		 * 下载失败（在主线程中执行）。
		 */
		protected abstract void onPostExecute_onException(Exception e);
	}
}
