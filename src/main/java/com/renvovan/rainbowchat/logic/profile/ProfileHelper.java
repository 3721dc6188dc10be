/*
 * Counts a user's profile photos and voice messages. The task's background step makes two server
 * queries in turn through queryCount, and its main-thread step hands the counts to the two
 * abstract callbacks, photo count first. queryCount turns any failure into 0.
 */
package com.renvovan.rainbowchat.logic.profile;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

/**
 * 个人资料（照片、个人语音留言）相关帮助类。
 */
public class ProfileHelper
{
	private final static String TAG = ProfileHelper.class.getSimpleName();

	/** 个人资料资源类型：照片 */
	public final static int RES_TYPE_PHOTO = 0;
	/** 个人资料资源类型：个人语音留言 */
	public final static int RES_TYPE_PVOICE = 1;

	/**
	 * 异步查询指定用户已发布的照片数和个人语音留言数，查询完成后分别回调两个方法。
	 */
	public static abstract class QueryPhotosAndPVoiceCountAsyncTask extends AsyncTask<Object, Integer, int[]>
	{
		private String uid = null;

		/**
		 * @param context 上下文（保留以便子类使用）
		 * @param uid 要查询的用户uid
		 */
		public QueryPhotosAndPVoiceCountAsyncTask(Context context, String uid)
		{
			this.uid = uid;
		}

		@Override
		protected int[] doInBackground(Object... params)
		{
			// Both queries run one after the other on the same background thread; index 0 holds
			// photos and index 1 voice messages.
			return new int[]{queryCount(uid, RES_TYPE_PHOTO), queryCount(uid, RES_TYPE_PVOICE)};
		}

		@Override
		protected void onPostExecute(int[] counts)
		{
			onPostExecute_findPhotoCount(counts[0]);
			onPostExecute_findPVoiceCount(counts[1]);
		}

		/**
		 * 照片数查询完成。
		 *
		 * @param photoCount 照片数（查询失败时为0）
		 */
		protected abstract void onPostExecute_findPhotoCount(int photoCount);

		/**
		 * 个人语音留言数查询完成。
		 *
		 * @param pvoiceCount 语音留言数（查询失败时为0）
		 */
		protected abstract void onPostExecute_findPVoiceCount(int pvoiceCount);
	}

	/**
	 * 查询用户某类个人资料资源的数量：结果为资源行的JSON数组，返回其行数。
	 */
	private static int queryCount(String uid, int resType)
	{
		try
		{
			DataFromServer dfs = HttpRestHelper.queryProfileResourcesFromServer(uid, resType);
			if(dfs != null && dfs.isSuccess() && dfs.getReturnValue() != null)
			{
				// The return value must be JSON array text, e.g. "[[...],[...]]" gives 2. A cast
				// or parse failure lands in the catch, so an error and a real zero both give 0.
				JsonArray rows = JsonParser.parseString((String) dfs.getReturnValue()).getAsJsonArray();
				return rows.size();
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "查询用户"+uid+"的个人资料资源（类型"+resType+"）数量失败："+e.getMessage());
		}
		return 0;
	}
}
