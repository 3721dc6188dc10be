/*
 * Uploads one local file to a server in fixed-size chunks on a worker thread, with pause and
 * resume. run works out the chunk count from the file length, reads each chunk through a
 * RandomAccessFile and hands it to uploadChunk, which turns the HTTP reply into 200 or an error
 * code. The volatile uploadStatus is shared with other threads: setting it to UPLOAD_STATUS_PAUSE
 * stops the loop before the next chunk, and chunck remembers where to resume. Every listener
 * callback is posted to the main looper, and setClient must be called before run because
 * uploadChunk uses mClient directly.
 */
package com.renvovan.rainbowchat.network.http.bigfile;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 一个大文件的分块上传任务（由 {@link BigFileUploadManager} 放入线程池执行）。
 * <p>
 * 文件按 {@link #CHUNK_SIZE} 切块，从指定的块号（从1开始，断点续传时为服务端已有的块数）起逐块以
 * multipart/form-data 方式POST到服务端的上传Controller，每块的表单字段为：file_md5、file_name、
 * chunk（本块块号）、chunks（总块数）和文件数据"file"；服务端收到一块后返回"1"，收齐全部块后合成文件。
 * 任务状态被设为暂停（2）后，在当前块完成时停止。进度通过 {@link BigFileUploadTaskListener} 在主线程回调。
 */
public class BigFileUploadTask implements Runnable
{
	private final static String TAG = BigFileUploadTask.class.getSimpleName();

	/** 每块的字节数 */
	public final static int CHUNK_SIZE = 512 * 1024;

	/** 任务状态：排队中 */
	public final static int UPLOAD_STATUS_INIT = 0;
	/** 任务状态：上传中 */
	public final static int UPLOAD_STATUS_UPLOADING = 1;
	/** 任务状态：已暂停 */
	public final static int UPLOAD_STATUS_PAUSE = 2;
	/** 任务状态：已完成 */
	public final static int UPLOAD_STATUS_COMPLETE = 3;
	/** 任务状态：出错 */
	public final static int UPLOAD_STATUS_ERROR = 4;

	/** 出错码：读文件或网络出错（其它出错码为服务端的HTTP状态码） */
	public final static int ERROR_CODE_IO = -2;

	private String id;
	private String url;
	private String fileName;
	private String filePath;
	private String fileMd5;
	/** 下一个要上传的块号（从1开始） */
	private int chunck = 1;
	private BigFileUploadTaskListener listener;
	/**
	 * Written by run on the worker thread and by setUploadStatus from other threads, hence
	 * volatile; run tests it only at the top of each chunk, so a pause takes effect after the
	 * chunk in flight finishes.
	 */
	private volatile int uploadStatus = UPLOAD_STATUS_INIT;
	private OkHttpClient mClient;

	private BigFileUploadTask(Builder builder)
	{
		setBuilder(builder);
	}

	@Override
	public void run()
	{
		// 排队期间已被暂停的任务不开始上传
		if(uploadStatus != UPLOAD_STATUS_PAUSE)
			uploadStatus = UPLOAD_STATUS_UPLOADING;
		int chunks = 1;
		// A resume point of 0 or below is clamped to 1; one beyond chunks skips the loop entirely
		// and reports success at once with that chunk number.
		int chunk = Math.max(1, chunck);
		try
		{
			File file = new File(filePath);
			long fileLength = file.length();
			// Ceiling division with a floor of one chunk: a 1,300,000-byte file gives (1,300,000 +
			// 524,287) / 524,288 = 3 chunks, and an empty or missing file (length 0) gives 1.
			chunks = (int)Math.max(1, (fileLength + CHUNK_SIZE - 1) / CHUNK_SIZE);
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try
			{
				while(chunk <= chunks)
				{
					if(uploadStatus == UPLOAD_STATUS_PAUSE)
					{
						final int c = chunk, cs = chunks;
						post(new Runnable() {
							@Override
							public void run() {
								if(listener != null)
									listener.onPause(fileName, fileMd5, filePath, c, cs);
							}
						});
						return;
					}

					// 读出本块数据
					long offset = (long)(chunk - 1) * CHUNK_SIZE;
					// The last chunk is shorter: in the 1,300,000-byte example chunk 3 starts at
					// 1,048,576 and holds 251,424 bytes, and an empty file sends one zero-length
					// chunk. The cast is exact because the size never exceeds CHUNK_SIZE.
					byte[] data = new byte[(int)Math.min(CHUNK_SIZE, fileLength - offset)];
					raf.seek(offset);
					raf.readFully(data);

					int code = uploadChunk(data, chunk, chunks);
					// Any result other than 200 stops the task without advancing chunck, so
					// running it again resends this chunk.
					if(code != 200)
					{
						uploadStatus = UPLOAD_STATUS_ERROR;
						notifyError(code, chunk, chunks);
						return;
					}

					chunk++;
					// 记下续传位置（暂停后再次执行本任务时从这里继续）
					chunck = chunk;
					if(chunk <= chunks)
					{
						// Progress counts completed chunks: with 10 chunks, after chunk 3 succeeds
						// chunk is 4 and progress is 3 * 100 / 10 = 30. No progress call follows
						// the last chunk; onUploadSuccess is posted instead.
						final int progress = (int)((chunk - 1) * 100L / chunks);
						final int c = chunk, cs = chunks;
						post(new Runnable() {
							@Override
							public void run() {
								if(listener != null)
									listener.onUploading(fileName, fileMd5, filePath, progress, c, cs);
							}
						});
					}
				}
			}
			finally
			{
				raf.close();
			}

			uploadStatus = UPLOAD_STATUS_COMPLETE;
			// After the loop chunk is chunks + 1, matching the listener's rule that chunk - 1
			// chunks are done.
			final int c = chunk, cs = chunks;
			post(new Runnable() {
				@Override
				public void run() {
					if(listener != null)
						listener.onUploadSuccess(fileName, fileMd5, filePath, c, cs);
				}
			});
		}
		catch (Exception e)
		{
			Log.w(TAG, "【大文件上传】" + filePath + "上传出错：" + e.getMessage(), e);
			uploadStatus = UPLOAD_STATUS_ERROR;
			notifyError(ERROR_CODE_IO, chunk, chunks);
		}
	}

	/**
	 * 上传一块。
	 *
	 * @return 上传成功时为200，否则为服务端的HTTP状态码或 {@link #ERROR_CODE_IO}
	 */
	private int uploadChunk(byte[] data, int chunk, int chunks) throws Exception
	{
		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("file_md5", fileMd5)
				.addFormDataPart("file_name", fileName)
				.addFormDataPart("chunk", String.valueOf(chunk))
				.addFormDataPart("chunks", String.valueOf(chunks))
				.addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("application/octet-stream"), data))
				.build();
		Request request = new Request.Builder().url(url).post(body).build();
		// execute blocks this worker thread; a network failure throws and reaches the catch in
		// run, which reports ERROR_CODE_IO.
		Response response = mClient.newCall(request).execute();
		try
		{
			// A non-2xx reply returns its own status code, which run passes to onError unchanged.
			if(!response.isSuccessful())
				return response.code();
			String result = response.body() == null ? null : response.body().string();
			// A 2xx reply counts as success only when the trimmed body is exactly "1"; any other
			// body, or none, gives ERROR_CODE_IO.
			return "1".equals(result == null ? null : result.trim()) ? 200 : ERROR_CODE_IO;
		}
		finally
		{
			response.close();
		}
	}

	private void notifyError(final int code, final int chunk, final int chunks)
	{
		post(new Runnable() {
			@Override
			public void run() {
				if(listener != null)
					listener.onError(fileName, fileMd5, filePath, code, chunk, chunks);
			}
		});
	}

	private static void post(Runnable r)
	{
		// Callbacks always run on the main thread; the listener field is read when the posted
		// Runnable runs, not when it is posted.
		new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * 用Builder中的设置重置本任务。
	 */
	public void setBuilder(Builder builder)
	{
		// Overwrites every field except mClient, including the resume point and status, so
		// applying a new Builder discards the progress saved in chunck.
		this.id = builder.id;
		this.url = builder.url;
		this.fileName = builder.fileName;
		this.filePath = builder.filePath;
		this.fileMd5 = builder.fileMd5;
		this.chunck = builder.chunck;
		this.listener = builder.listener;
		this.uploadStatus = builder.uploadStatus;
	}

	public void setClient(OkHttpClient client)
	{
		this.mClient = client;
	}

	public String getId()
	{
		return id;
	}

	public String getUrl()
	{
		return url;
	}

	public String getFileName()
	{
		return fileName;
	}

	public int getUploadStatus()
	{
		return uploadStatus;
	}

	public void setUploadStatus(int uploadStatus)
	{
		this.uploadStatus = uploadStatus;
	}

	/**
	 * 上传任务的构造器。
	 */
	public static class Builder
	{
		private String id;
		private String url;
		private String fileName;
		private String filePath;
		private String fileMd5;
		private int chunck = 1;
		private BigFileUploadTaskListener listener;
		private int uploadStatus = UPLOAD_STATUS_INIT;

		/** 任务id（使用文件的md5） */
		public Builder setId(String id)
		{
			this.id = id;
			return this;
		}

		/** 服务端上传Controller的地址 */
		public Builder setUrl(String url)
		{
			this.url = url;
			return this;
		}

		public Builder setFileName(String fileName)
		{
			this.fileName = fileName;
			return this;
		}

		public Builder setFilePath(String filePath)
		{
			this.filePath = filePath;
			return this;
		}

		public Builder setFileMd5(String fileMd5)
		{
			this.fileMd5 = fileMd5;
			return this;
		}

		/** 从第几块开始上传（从1开始） */
		public Builder setChunck(int chunck)
		{
			this.chunck = chunck;
			return this;
		}

		public Builder setListener(BigFileUploadTaskListener listener)
		{
			this.listener = listener;
			return this;
		}

		public Builder setUploadStatus(int uploadStatus)
		{
			this.uploadStatus = uploadStatus;
			return this;
		}

		public BigFileUploadTask build()
		{
			return new BigFileUploadTask(this);
		}
	}
}
