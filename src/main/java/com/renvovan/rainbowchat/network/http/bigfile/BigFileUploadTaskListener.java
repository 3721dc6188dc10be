package com.renvovan.rainbowchat.network.http.bigfile;

/**
 * 大文件分块上传任务 {@link BigFileUploadTask} 的进度回调（在主线程中回调）。
 * <p>
 * 参数chunk为下一个要上传的块号（从1开始），所以已上传完成的块数为chunk-1；chunks为总块数。
 */
public interface BigFileUploadTaskListener
{
	/**
	 * 一块上传完成、还有块待上传时回调。
	 *
	 * @param progress 上传进度百分比（0~100）
	 */
	void onUploading(String fileName, String fileMd5, String filePath, int progress, int chunk, int chunks);

	/**
	 * 全部块上传完成时回调。
	 */
	void onUploadSuccess(String fileName, String fileMd5, String filePath, int chunk, int chunks);

	/**
	 * 上传出错时回调。
	 *
	 * @param errorCode 出错原因：服务端的HTTP状态码，或 {@link BigFileUploadTask#ERROR_CODE_IO}
	 */
	void onError(String fileName, String fileMd5, String filePath, int errorCode, int chunk, int chunks);

	/**
	 * 上传被暂停时回调（已完成的块保留在服务端，可从chunk续传）。
	 */
	void onPause(String fileName, String fileMd5, String filePath, int chunk, int chunks);
}
