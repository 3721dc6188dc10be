/*
 * Keeps an in-memory list of all products fetched from the server, with lookup by device id. The
 * list can be filled synchronously through refreshRoster or in the background through
 * DataRefreshAsyncTask, which fetches off the UI thread and applies the result on it. Both paths
 * replace the contents through resetDatas, which sets hasInit once non-null data arrives.
 * getRosterData returns the live list, so holders of it see later refreshes.
 */
package com.renvovan.mall.logic.shop;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.android.HttpServiceFactory4A;
import com.selsatec.framework.dto.DataFromClient;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.shop.dto.Device;

import java.util.ArrayList;

public class GoodsProvider
{
	private final static String TAG = "GoodsProvider";
	
	private ArrayList<Device> goodsData = new ArrayList<Device>();
	private boolean hasInit = false;
	
	/**
	 * A linear scan where the first match wins, and null is returned when nothing matches. equals
	 * is called on the stored id, so a stored device with a null id throws.
	 */
	public Device getDeviceById(String device_id)
	{
		if(goodsData != null)
		{
			for(Device r : goodsData)
			{
				if(r.getDevice_id().equals(device_id))
					return r;
			}	
		}
		return null;
	}
	
	public ArrayList<Device> getRosterData()
	{
		return this.goodsData;
	}
	
	/**
	 * The list is cleared first. Null input therefore empties the list but leaves hasInit
	 * unchanged. Example: after one successful load, a reset with null leaves an empty list while
	 * isHasInit still returns true.
	 */
	private void resetDatas(ArrayList<Device> datas)
	{
		goodsData.clear();
		
		if (datas != null)
		{
			hasInit = true;
			for(Device r : datas)
				goodsData.add(r);
		}
	}
	
	private DataFromServer getDevicesImpl(Activity context)
	{
		// 查询所有商品数据
		return MallGlobal.getMallProviderInstance(context).getRobotimeMall().getNoNeedAuthedService()
			.sendObjToServer(DataFromClient.n().setProcessorId(8003).setJobDispatchId(2).setActionId(5));
	} 
	
	public boolean refreshRoster(Activity context)
	{
		// 查询所有商品数据
		DataFromServer dfs = getDevicesImpl(context);
		
		// Success needs both a response and its own success flag. On failure the previous list is
		// kept as it was.
		boolean sucess = (dfs != null && dfs.isSuccess());
		if (sucess)
		{
			this.resetDatas((ArrayList<Device>)dfs.getReturnValue());
		}
		return sucess;
 	}
	
	public boolean isHasInit()
	{
		return hasInit;
	}
	
	/**
	 * 商品数据刷新异步任务类。
	 */
	public static abstract class DataRefreshAsyncTask extends AsyncTask<Object, Integer, DataFromServer>
	{
		/**
		 * The task keeps the activity and provider it was built with. doInBackground calls the
		 * provider's private fetch, which this nested class can reach.
		 */
		private Activity context = null;
		private GoodsProvider goodsProvider = null;
		
		public DataRefreshAsyncTask(Activity context, GoodsProvider goodsProvider)
		{
			this.context = context;
			this.goodsProvider = goodsProvider;
		}
		
		@Override
		protected void onPreExecute()
		{
			_showProgessBar();
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			return this.goodsProvider.getDevicesImpl(this.context);
		}

		@Override
		protected void onPostExecute(DataFromServer result)
		{
			// Runs on the UI thread. On failure the progress bar is hidden and
			// _dataLoadSucess() is not called.
			final boolean S = (result != null && HttpServiceFactory4A.isSuccess(result, this.context));
			if (S)
			{
				Log.d(TAG, "--成功");
				
				_hideProgessBar();

				final ArrayList<Device> users = (ArrayList<Device>)result.getReturnValue();
				// A successful response with a null return value hides the bar but neither
				// replaces the list nor calls _dataLoadSucess. Otherwise the list is reset before
				// the callback, so the callback sees the new data.
				if(users != null)
				{
					this.goodsProvider.resetDatas(users);
					_dataLoadSucess();
				}
			}
			else
			{
				Log.d(TAG, "--失败");
				_hideProgessBar();
			}
		}
		
		protected abstract void _showProgessBar();
		protected abstract void _hideProgessBar();
		protected abstract void _dataLoadSucess();
	}
}
