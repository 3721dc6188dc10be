/*
 * Sends one serialized request object by POST to the service root plus "rest_post" and reads back
 * one serialized response object, blocking the calling thread. Any failure along the way, from
 * connecting to deserializing, is logged and turned into a failed DataFromServer carrying the
 * exception message, so callers check isSuccess instead of catching.
 */
package com.selsatec.android;

import android.content.Context;
import android.util.Log;

import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;

import java.io.BufferedInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP 服务工厂：客户端与服务端之间以序列化的 {@link DataFromClient}（请求）和
 * {@link DataFromServer}（应答）对象通信，请求以 POST 方式提交到 "服务根地址 + rest_post"。
 */
public class HttpServiceFactory4A
{
	private static final String TAG = HttpServiceFactory4A.class.getSimpleName();

	/** 服务端统一接收 DataFromClient 的 servlet 名 */
	public static final String REST_POST_SERVLET = "rest_post";

	public static HttpService createHttpService(String servletRootURL)
	{
		return new HttpService(servletRootURL);
	}

	/**
	 * 判断服务端返回结果是否成功，不成功时记录服务端给出的原因。
	 */
	public static boolean isSuccess(DataFromServer dfs, Context context)
	{
		if(dfs != null && dfs.isSuccess())
			return true;
		// A null result and a failed result both return false; for a failure the logged reason is
		// the server's return value.
		Log.w(TAG, "服务端处理失败：" + (dfs == null ? "没有返回数据" : dfs.getReturnValue()));
		return false;
	}

	/**
	 * 一个 HTTP 服务：把 DataFromClient 提交到服务端并取回 DataFromServer（在调用者线程中同步执行）。
	 */
	public static class HttpService
	{
		private final String servletRootURL;

		public HttpService(String servletRootURL)
		{
			this.servletRootURL = servletRootURL;
		}

		public String getServletRootURL()
		{
			return servletRootURL;
		}

		public DataFromServer sendObjToServer(DataFromClient dfc)
		{
			HttpURLConnection conn = null;
			try
			{
				// Plain concatenation: the root URL must end with "/" for the servlet name to form
				// its own path segment.
				conn = (HttpURLConnection)new URL(servletRootURL + REST_POST_SERVLET).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(30000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-java-serialized-object");
				ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream());
				out.writeObject(dfc);
				// Closing the object stream completes the request body before the response stream
				// is opened and read.
				out.close();
				ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(conn.getInputStream()));
				try
				{
					return (DataFromServer)in.readObject();
				}
				finally
				{
					in.close();
				}
			}
			catch (Exception e)
			{
				Log.w(TAG, "提交到" + servletRootURL + "失败：" + e.getMessage(), e);
				return DataFromServer.createDefaultFailed().setReturnValue(e.getMessage());
			}
			finally
			{
				if(conn != null)
					conn.disconnect();
			}
		}
	}
}
