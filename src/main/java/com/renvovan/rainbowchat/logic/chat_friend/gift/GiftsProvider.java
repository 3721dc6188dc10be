/*
 * Holds gift state and server calls. A shared GiftsProvider, created on first use, caches the gift
 * catalogue (GiftsMeta), the user's owned gifts (GiftInPackageMeta) and a last-known score. Nested
 * async tasks make HttpRestHelper calls in doInBackground, then react with the result. The
 * gift-send and gift-to-score tasks parse a GiftProcessResult and call an empty hook chosen by
 * result code, which callers override. The score query and the two list loaders hand their result
 * to an Observer.
 */
package com.renvovan.rainbowchat.logic.chat_friend.gift;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.GiftProcessResult;
import com.renvovan.rainbowchat.logic.chat_friend.gift.meta.GiftInPackageMeta;
import com.renvovan.rainbowchat.logic.chat_friend.gift.meta.GiftsMeta;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.Observer;

public class GiftsProvider
{
	private final static String TAG = GiftsProvider.class.getSimpleName();

	/**
	 * getIntance creates this on the first call; the public constructor still allows separate
	 * instances with their own caches.
	 */
	private static GiftsProvider instance = null;

	/**
	 * 聊天界面中可以赠予或者可以接收到的礼物清单。
	 */
	private GiftsMeta giftsMeta = null;

	/**
	 * 本地登陆用户当前拥有的礼物清单。
	 */
	private GiftInPackageMeta giftInPackageMeta = null;

	/**
	 * Stays 0 until setCurrentScore is called; GiftsPagerForSend subtracts a gift price from it
	 * after a send.
	 */
	private int currentScore = 0;

	public GiftsProvider()
	{
		giftsMeta = new GiftsMeta();
		giftInPackageMeta = new GiftInPackageMeta();
	}

	public static GiftsProvider getIntance()
	{
		if (instance == null)
			instance = new GiftsProvider();
		return instance;
	}

	/**
	 * 获得可以赠送和接收的礼物清单数据描述对象.
	 *
	 * @param mustHasValue 为true表示数据必须是有值的（即未加载的话就去加载一次）
	 * @return
	 */
	public GiftsMeta getGiftsMeta(boolean mustHasValue)
	{
		// 是否要求相关的数据是必须有值的（即未加载的话就去加载一次）
		if (mustHasValue)
		{
			// loadDatas runs on the caller's thread and only when isHasLoaded is false; with
			// mustHasValue false the meta is returned as it is, possibly still empty.
			if (giftsMeta != null && !giftsMeta.isHasLoaded())
			{
				giftsMeta.loadDatas();
			}
		}

		return giftsMeta;
	}

	/**
	 * 获得背包中的礼物清单数据描述对象.
	 *
	 * @param mustHasValue
	 * @param context
	 * @return
	 * @see #getGiftsMeta(boolean)
	 */
	public GiftInPackageMeta getGiftInPackageMeta(boolean mustHasValue, Context context)
	{
		// 是否要求相关的数据是必须有值的（即未加载的话就去加载一次）
		if (mustHasValue)
		{
			// Same lazy rule as getGiftsMeta, except that loading needs a Context.
			if (giftInPackageMeta != null && !giftInPackageMeta.isHasLoaded())
			{
				giftInPackageMeta.loadDatas(context);
			}
		}

		return giftInPackageMeta;
	}

	/**
	 * 设置当前用户的积分值。
	 *
	 * @param currentScore
	 */
	public void setCurrentScore(int currentScore)
	{
		this.currentScore = currentScore;
	}

	public int getCurrentScore()
	{
		return currentScore;
	}

	/**
	 * 异步向服务启提交用户礼物转积分的任务。
	 *
	 */
	public static class GiftToJifenAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
	{
		public GiftToJifenAsyncTask(Context context)
		{
			super(context, context.getString(R.string.chatting_gift_score_exchanging));
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// 先获取登陆用户本地可以真获取的权限：即自身的uid
			UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();

			// With no logged-in user, no request is made and a DataFromServer marked unsuccessful
			// is returned.
			if (localUserInfo != null)
				return HttpRestHelper.submitGiftToJifenFromServer(localUserInfo.getUser_uid());
			return new DataFromServer().setSuccess(false);
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// A null result is logged and dropped, so neither hook runs.
			if (result == null)
			{
				Log.w(TAG, "result.getReturnValue()是空的，不是合法的返回数据！");
				return;
			}

			// 从服务端返回的数据进行处理
			GiftProcessResult gpr = HttpRestHelper.parseSendGifToFriendFromServer((String) result);

			try
			{
				// Code 0 calls the success hook and code 3 the error hook, each with the score
				// parsed from the result value; any other code is only logged. Exceptions from int
				// parsing or from the hooks are caught and logged.
				if (gpr.getResultCode() == 0)
				{
					onPostExecute_sucess(CommonUtils.getIntValue(gpr.getResultValue()));
				}
				else if (gpr.getResultCode() == 3)
				{
					onPostExecute_error(CommonUtils.getIntValue(gpr.getResultValue()));
				}
				else
				{
					Log.e(TAG, "服务端在礼品转积分时出错了，gpr.getResultCode()=" + gpr.getResultCode());
				}
			}
			catch (Exception e)
			{
				Log.e(GiftsProvider.class.getSimpleName(), e.getMessage(), e);
			}
		}

		/**
		 * 转积分成功后将被调用。
		 *
		 * @param newScore 服务端该用户新的积分值
		 */
		protected void onPostExecute_sucess(int newScore)
		{}

		/**
		 * 转积分出错后将被调用。
		 *
		 * @param newScore 服务端该用户积分值
		 */
		protected void onPostExecute_error(int newScore)
		{}
	}

	/**
	 * 异步向服务启提交礼物赠送的任务。
	 *
	 */
	public static class SubmitSendGiftAsyncTask extends AsyncTask<Object, Integer, DataFromServer>
	{
		private Context parentActivity = null;
		private String srcUid = null;
		private String destUid = null;
		private String giftIdent = null;

		public SubmitSendGiftAsyncTask(Context parentActivity, String srcUid, String destUid, String giftIdent)
		{
			this.parentActivity = parentActivity;
			this.srcUid = srcUid;
			this.destUid = destUid;
			this.giftIdent = giftIdent;
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// 先获取登陆用户本地可以真获取的权限：即自身的uid
			UserElementEntity localUserInfo = MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo();

			// Only the presence of a logged-in user is checked; the sender uid sent to the server
			// is the srcUid given to the constructor.
			if (localUserInfo != null)
				return HttpRestHelper.submitSendGifToFriendFromServer(srcUid, destUid, giftIdent);
			return new DataFromServer().setSuccess(false);
		}

		@Override
		protected void onPostExecute(DataFromServer result)
		{
			// A null or unsuccessful result returns silently, so no hook runs and the caller gets
			// no feedback.
			if (result == null || !result.isSuccess())
				return;

			if (result.getReturnValue() == null)
			{
				Log.w(TAG, "result.getReturnValue()是空的，不是合法的返回数据！");
				return;
			}

			// 从服务端返回的数据进行处理
			GiftProcessResult gpr = HttpRestHelper.parseSendGifToFriendFromServer((String) result.getReturnValue());

			// Codes 0, 2 and 3 call the matching hook with the score parsed from the result value;
			// codes 1 and any unknown code are only logged.
			if (gpr.getResultCode() == 0)
			{
				onPostExecute_sucess(CommonUtils.getIntValue(gpr.getResultValue()));
			}
			else if (gpr.getResultCode() == 1)
			{
				Log.e(TAG, "收到用户" + srcUid + "发过来的礼品" + giftIdent + ", 但服务端在更新相关数据时出错了，gpr.getResultCode()=" + gpr.getResultCode());
			}
			else if (gpr.getResultCode() == 2)
			{
				onPostExecute_scoreNotEnough(CommonUtils.getIntValue(gpr.getResultValue()));
			}
			else if (gpr.getResultCode() == 3)
			{
				onPostExecute_otherError(CommonUtils.getIntValue(gpr.getResultValue()));
			}
			else
			{
				Log.e(TAG, "收到用户" + srcUid + "发过来的礼品" + giftIdent + ", 但服务端在更新相关数据时出错了，gpr.getResultCode()=" + gpr.getResultCode());
			}
		}

		/**
		 * 礼物赠送成功后将被调用。
		 *
		 * @param newScore 服务端该用户新的积分值
		 */
		protected void onPostExecute_sucess(int newScore)
		{}

		/**
		 * 用户的积分不足时将被调用。
		 *
		 * @param newScore 服务端该用户积分值
		 */
		protected void onPostExecute_scoreNotEnough(int newScore)
		{}

		/**
		 * 赠送出现其它错误时将被调用。
		 *
		 * @param newScore 服务端该用户积分值
		 */
		protected void onPostExecute_otherError(int newScore)
		{}
	}

	/**
	 * 异步加载用户最新积分值的任务。
	 *
	 */
	public static class QueryScoreAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
	{
		private Context parentActivity = null;
		private Observer obsAfterLoadSucess = null;

		public QueryScoreAsyncTask(Context context, Observer obsAfterLoadSucess)
		{
			super(context, false);
			this.parentActivity = context;
			this.obsAfterLoadSucess = obsAfterLoadSucess;
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// 先获取登陆用户本地可以真获取的权限：即自身的uid
			UserElementEntity localUserInfo = MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo();

			if (localUserInfo != null)
				return HttpRestHelper.queryUserScoreFromServer(localUserInfo.getUser_uid());
			return new DataFromServer().setSuccess(false);
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// The result is parsed as an int string, and the observer receives the boxed score
			// with a null Observable.
			final int userScore = CommonUtils.getIntValue((String) result);

			// 如果设置了加载成功后的回调，则执行回调
			if (obsAfterLoadSucess != null)
				obsAfterLoadSucess.update(null, userScore);
		}
	}

	/**
	 * 异步加载可以赠送和接收的礼物清单。
	 *
	 */
	public static class LoadGiftsMetaAsyncTask extends DataLoadingAsyncTask<Object, Integer, GiftsMeta>
	{
		private Context parentActivity = null;
		private Observer obsAfterLoadSucess = null;

		public LoadGiftsMetaAsyncTask(Context context)
		{
			super(context, false);
			this.parentActivity = context;
		}

		@Override
		protected GiftsMeta doInBackground(Object... params)
		{
			// params must be exactly [meta, observer]; any other shape returns null without
			// loading, and no observer is stored.
			if (params == null || params.length != 2)
				return null;

			GiftsMeta giftsMeta = (GiftsMeta) params[0];
			// The observer is captured here in doInBackground and used later in onPostExecuteImpl.
			obsAfterLoadSucess = (Observer) params[1];

			// 只有giftsMeta里还没有数据时才去加载
			if (!giftsMeta.isHasLoaded())
			{
				giftsMeta.loadDatas();
			}

			return giftsMeta;
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			final GiftsMeta giftsMeta = (GiftsMeta) result;

			// 如果设置了加载成功后的回调，则执行回调
			if (obsAfterLoadSucess != null)
				obsAfterLoadSucess.update(null, giftsMeta);
		}
	}

	/**
	 * 异步加载加载当前登陆用户背包中的礼物清单。
	 *
	 */
	public static class LoadGiftInPackageMetaAsyncTask extends DataLoadingAsyncTask<Object, Integer, GiftInPackageMeta>
	{
		private Context parentActivity = null;
		private Observer obsAfterLoadSucess = null;

		public LoadGiftInPackageMetaAsyncTask(Context context)
		{
			super(context, false);
			this.parentActivity = context;
		}

		@Override
		protected GiftInPackageMeta doInBackground(Object... params)
		{
			if (params == null || params.length != 2)
				return null;

			GiftInPackageMeta giftInPackageMeta = (GiftInPackageMeta) params[0];
			// Same contract as LoadGiftsMetaAsyncTask: params[0] is the meta to fill and params[1]
			// the observer to notify.
			obsAfterLoadSucess = (Observer) params[1];

			if (!giftInPackageMeta.isHasLoaded())
			{
				// Loads with the task's own context and only when the package has not been loaded
				// yet.
				giftInPackageMeta.loadDatas(parentActivity);
			}

			return giftInPackageMeta;
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			final GiftInPackageMeta giftInPackageMeta = (GiftInPackageMeta) result;

			// 如果设置了加载成功后的回调，则执行回调
			if (obsAfterLoadSucess != null)
				obsAfterLoadSucess.update(null, giftInPackageMeta);
		}
	}
}
