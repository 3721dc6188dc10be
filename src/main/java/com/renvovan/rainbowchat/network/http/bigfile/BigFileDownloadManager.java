/*
 * Manages one resumable download of a large file at a time, keeping its md5, save directory, file
 * name, total length and a FileStatus. startTask cancels any earlier task and builds the download
 * URL from the md5 and the byte offset already saved. It then creates a DownloadAsyncRoot subclass
 * whose callbacks update fileStatus and pass each event, keyed by md5, to the optional
 * BigFileDownloadObserver. pauseTask stops the task but keeps the file details, so isCurrentFile
 * still matches and the same file can be restarted from its saved length. cancelTask also wipes
 * those details through clear().
 */
package com.renvovan.rainbowchat.network.http.bigfile;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.HttpBigFileDownloadHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendfile.ReceivedFileHelper;

/**
 * 大文件下载管理器（根据需要实现了断点续传下载）。
 */
public class BigFileDownloadManager {
	private final static String TAG = "BigFileDownloadManager";

	/**
	 * Used for building the URL and for the download task; the constructor expects it to be
	 * non-null.
	 */
	private Context context = null;
	// 当前下载的文件的一些信息（为了实现断点续传，以下信息是必须的哦）
	private String fileName = null;
	private String fileDir = null;
	private String fileMd5 = null;
	private long fileLength = 0L;
	// 下载进度回调对象（比如：更新界面上的进度条用得上此对象哦）
	private BigFileDownloadObserver downloadObserver = null;

	/** 文件状态 */
	public enum FileStatus 
	{
		// 完成了
		FILE_COMPLETE,  
		// 下载中
		FILE_DOWNLOADING,  
		// 暂停下载
		FILE_DOWNLOAD_PAUSE,
		// 未完成
		FILE_NOT_COMPLETE
	}
	/**
	 * Null until a task starts and again after clear(); the isDownloading and isPause checks
	 * return false while it is null.
	 */
	private FileStatus fileStatus = null;

	/**
	 * 当前的下载任务。
	 */
	private HttpBigFileDownloadHelper.DownloadAsyncRoot downloadTask = null;

	/**
	 * 构造函数。
	 *
	 * @param context 不能为null
	 */
	public BigFileDownloadManager(Context context) {
		this.context = context;
	}
	
	public void clear() {
		downloadTask = null;
		fileName = null;
		fileDir = null;
		fileMd5 = null;
		fileLength = 0L;
		fileStatus = null;
	}

	/**
	 * 开始下载。断点续传的应用场景哦。
	 *
	 * @param _fileMd5 文件的md5
	 * @param _currentLength 已下载的长度（即本次开始下载的位置）
	 * @param _fileDir 文件在本地的保存目录
	 * @param _saveFileName 文件在本地保存的文件名
	 * @param _fileLength 文件长度（因为要显示进度条）
	 */
	public void startTask(String _fileMd5, long _currentLength, String _fileDir, String _saveFileName, long _fileLength) {
		// Runs first so only one task is active. It notifies onCancel with the previous md5, which
		// is null if nothing ran before, and it clears the old fields before the new ones are set
		// below.
		cancelTask(true);

		
		this.fileMd5 = _fileMd5;
		this.fileDir = _fileDir;
		this.fileName = _saveFileName;
		this.fileLength = _fileLength;

		// The offset goes into the URL, so the server sends data from that byte onward.
		String bigFileDLURL = ReceivedFileHelper.getBigFileDownloadURL(context, fileMd5, _currentLength);

		Log.d(TAG, "[大文件下载管理器]马上开始从" + bigFileDLURL + "下载文件数据了。。。。。。。。");
		printDebug();

		this.downloadTask = new HttpBigFileDownloadHelper.DownloadAsyncRoot(context, bigFileDLURL
				, fileDir, fileName, fileLength) {

			// Kept per task and starts at -1, so the first progress report always passes the check
			// below.
			private int oldProgress = -1;
			
			@Override
			protected void onPreExecute() {
				Log.d(TAG, "[大文件下载管理器] onPreExecute -------------");
				printDebug();

				this.oldProgress = -1;
				BigFileDownloadManager.this.fileStatus = FileStatus.FILE_DOWNLOADING;
				if(downloadObserver != null)
					downloadObserver.onPreExecute(fileMd5);
			}
			@Override
			protected void onProgressUpdate(Integer... values) {
				// Drops repeated values: reports of 5, 5, 6 reach the observer as 5 and 6 only.
				if(values[0].intValue() != this.oldProgress)
				{
					Log.d(TAG, "[大文件下载管理器] onProgressUpdate(" + values[0] + ") -------------");

					// onProgressUpdate()中，我们只处理当下载进度汇报了有变化时的情况
					if(downloadObserver != null)
						downloadObserver.onProgressUpdate(fileMd5, values);

					this.oldProgress = values[0].intValue();
				}
			}
			@Override
			protected void onPostExecute_onException(Exception exception) {
				Log.e(TAG, "[大文件下载管理器] onPostExecute_onException -------------", exception);
				printDebug();

				// 先暂停起来
				pauseTask();
				if(downloadObserver != null)
					downloadObserver.onPostExecute_onException(fileMd5, exception);
			}
			@Override
			protected void onPostExecute_onSucess(String output) {
				Log.i(TAG, "[大文件下载管理器] onPostExecute_onSucess(" + output + ") -------------");
				printDebug();

				BigFileDownloadManager.this.fileStatus = FileStatus.FILE_COMPLETE;
				if(downloadObserver != null)
					downloadObserver.onPostExecute_onSucess(fileMd5, output);
			}
		};
		
		// 已下载的长度等于文件长度时，不需要再从网络下载
		if(_currentLength == _fileLength) {
			Log.i(TAG, "[大文件下载管理器] 文件" + _saveFileName + "已经下载完成了，本次任务不需要真的从网络下载！(_currentLength="
					+ _currentLength + ", _fileLength=" + _fileLength + ")");

			// 直接将本次任务置为下载完成状态
			this.downloadTask.forceComplete();
		}
		// 从给出的起始下载位置开始下载
		else {
			this.downloadTask.execute();
		}
	}

	/**
	 * 取消下载任务。
	 * 
	 * @param force true表示取消后通知观察者的onCancel回调，false则不通知。
	 */
	public void cancelTask(boolean force) {
		Log.d(TAG, "[大文件下载管理器] cancelTask()已被调用。。");
		printDebug();
		// Captured before clear() nulls fileMd5, so onCancel still receives the md5 of the
		// cancelled file.
		final String cancelledMd5 = this.fileMd5;

		if(this.downloadTask != null)
		{
			try
			{
				this.downloadTask.cancel(true);
				// Runs only when cancel does not throw; if it throws, the old file details stay in
				// place.
				this.clear();
				Log.i(TAG, "[大文件下载管理器] cancelTask()成功【OK】");
			}
			catch (Exception e)
			{
				Log.w(TAG, "[大文件下载管理器] cancelTask()时发生了异常【NO】", e);
			}
		}

		// Set after clear(), because clear() resets fileStatus to null.
		this.fileStatus = FileStatus.FILE_NOT_COMPLETE;

		if(force)
		{
			if(downloadObserver != null)
				downloadObserver.onCancel(cancelledMd5);
		}
	}

	/**
	 * 暂停下载任务。
	 */
	public void pauseTask() {
		Log.d(TAG, "[大文件下载管理器] pauseTask()已被调用。。");
		printDebug();

		if(this.downloadTask != null)
		{
			try
			{
				this.downloadTask.cancel(true);
				// Only the task is dropped; the md5, name and length stay for a later restart.
				this.downloadTask = null;
				Log.i(TAG, "[大文件下载管理器] pauseTask()成功【OK】");
			}
			catch (Exception e)
			{
				Log.w(TAG, "[大文件下载管理器] pauseTask()时发生了异常【NO】", e);
			}
		}

		this.fileStatus = FileStatus.FILE_DOWNLOAD_PAUSE;
		
		if(downloadObserver != null)
			downloadObserver.onPause(fileMd5);
	}


	/**
	 * 查询下载任务是否继续着。
	 * 
	 * @return
	 */
	public boolean isDownloading() {
		return (fileStatus != null && fileStatus == FileStatus.FILE_DOWNLOADING);
	}

	/**
	 * 查询下载任务是否是暂停的。
	 * 
	 * @return
	 */
	public boolean isPause() {
		return (fileStatus != null && fileStatus == FileStatus.FILE_DOWNLOAD_PAUSE);
	}

	/**
	 * 获取当前的文件状态。
	 * 
	 * @return
	 */
	public FileStatus getFileStatus() {
		return fileStatus;
	}

	/**
	 * 查询指定的文件md5是否和本下载任务相对应。
	 * 
	 * @param _fileMd5
	 * @return
	 */
	public boolean isCurrentFile(String _fileMd5) {
		// The comparison ignores case, so "AB12" matches "ab12". It returns false if either side
		// is null, for example after clear().
		return (fileMd5 != null && _fileMd5 != null 
				&& fileMd5.toLowerCase().equals(_fileMd5.toLowerCase()));
	}

	/**
	 * 设置下载进度回调监听者（设置null就是取消对下载进度回调的监听）。
	 * 
	 * @param downloadObserver
	 */
	public void setDownloadObserver(BigFileDownloadObserver downloadObserver) {
		this.downloadObserver = downloadObserver;
	}
	
	/**
	 * 获取当前下载的文件名。
	 * 
	 * @return
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * 下载进度任务的回调基类。
	 * 
	 */
	public static abstract class BigFileDownloadObserver {

		protected abstract void onPreExecute(String _fileMd5);
		/** onProgressUpdate仅在下载进度真正有变化时才会回调 */
		protected abstract void onProgressUpdate(String _fileMd5, Integer... values);
		protected abstract void onPostExecute_onSucess(String _fileMd5, String output);
		protected abstract void onPostExecute_onException(String _fileMd5, Exception exception);

		/** 暂停时的回调 */
		protected abstract void onPause(String _fileMd5);
		/** 取消时的回调 */
		protected abstract void onCancel(String _fileMd5);

	}
	
	public void printDebug() {
		Log.w(TAG, "[大文件下载管理器] "
				+ "[fileStatus="+ fileStatus
				+ ", isDownloading?"+ isDownloading()
				+ "]"
				+ "fileName=" + fileName
				+ ", fileDir=" + fileDir
				+ ", fileMd5=" + fileMd5
				+ ", fileLen=" + fileLength);
	}
}
