/*
 * Sends one local file, plus optional text fields, to a server URL as a multipart form POST, and
 * reports as a boolean whether the reply had a 2xx status. uploadFile builds the body and blocks
 * on execute, using the OkHttp client that getClient creates on first use and reuses afterwards. A
 * missing file, a non-2xx status and any thrown exception all return false after a log line.
 */
package com.renvovan.rainbowchat.network.http;

import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 小文件（语音、图片、短视频首帧等）的HTTP上传辅助类：以multipart/form-data方式POST到服务端的上传Controller，
 * 附加的字段以普通表单字段提交，文件本身在名为"file"的字段中。
 */
public class HttpFileUploadHelper
{
	private final static String TAG = HttpFileUploadHelper.class.getSimpleName();

	/** 文件在表单中的字段名 */
	public final static String FILE_FIELD_NAME = "file";

	private static OkHttpClient client = null;

	/**
	 * synchronized so that two threads making their first upload at the same moment cannot each
	 * build a client; the connect, read and write timeouts apply to every upload.
	 */
	private static synchronized OkHttpClient getClient()
	{
		if(client == null)
		{
			client = new OkHttpClient.Builder()
					.connectTimeout(30, TimeUnit.SECONDS)
					.readTimeout(60, TimeUnit.SECONDS)
					.writeTimeout(60, TimeUnit.SECONDS)
					.build();
		}
		return client;
	}

	/**
	 * 同步上传一个文件（会阻塞调用线程，只能在后台线程中调用）。
	 *
	 * @param filePath 要上传的本地文件路径
	 * @param fileName 文件在服务端保存的文件名
	 * @param serverURL 服务端上传Controller的地址
	 * @param params 附加的表单字段（可为null）
	 * @return true表示服务端已成功接收
	 */
	public static boolean uploadFile(String filePath, String fileName, String serverURL, Map<String, String> params)
	{
		try
		{
			File file = new File(filePath);
			if(!file.exists())
			{
				Log.w(TAG, "要上传的文件不存在：" + filePath);
				return false;
			}

			MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
			if(params != null)
			{
				for(Map.Entry<String, String> e : params.entrySet())
					body.addFormDataPart(e.getKey(), e.getValue() == null ? "" : e.getValue());
			}
			body.addFormDataPart(FILE_FIELD_NAME, fileName
					, RequestBody.create(MediaType.parse("application/octet-stream"), file));

			Request request = new Request.Builder().url(serverURL).post(body.build()).build();
			Response response = getClient().newCall(request).execute();
			try
			{
				if(response.isSuccessful())
					return true;
				Log.w(TAG, "上传" + fileName + "到" + serverURL + "失败，HTTP状态码：" + response.code());
				return false;
			}
			finally
			{
				// Closing in finally releases the response body and its connection on both the
				// success return and the failure return.
				response.close();
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "上传" + fileName + "到" + serverURL + "时出错：" + e.getMessage(), e);
			return false;
		}
	}
}
