/*
 * Base task that loads the friend roster from the server, parses it into user entities and passes
 * the list to postData, which subclasses implement. Any reply that is not null is cast to String
 * and parsed, while a null reply is only logged.
 */
package com.renvovan.rainbowchat.network.http.async;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.impl.RosterProvider;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.ArrayList;

/**
 * 本异步任务类专用于网络方式读取最新好友列表。它必须配合 {@link #postData} 来实现具体数据的逻辑处理哦。
 */
public abstract class RefreshRosterAsyncTask extends DataLoadingAsyncTask<String, Integer, DataFromServer>
{
	private static final String TAG = RefreshRosterAsyncTask.class.getSimpleName();

	private Context context = null;

	public RefreshRosterAsyncTask(Context context)
	{
		super(context, false);
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(String... params)
	{
		return RosterProvider.getRosterDatasFromServer(this.context);
	}

	@Override
	protected void onPostExecuteImpl(Object transferedObj)
	{
		// A null reply skips postData entirely, so subclasses get no call when the fetch fails.
		if (transferedObj != null)
		{
			//1.解析服务器返回的数据json字符串为DTO实例对象
			ArrayList<UserElementEntity> datas = null;
			datas = HttpRestHelper.parseGetRosterFromServer((String)transferedObj);
			// 2.重新设置一次每个好友的liveStatus字段
			if(datas != null && datas.size() > 0) {
				// Each friend's live status is read and written back through its setter, so
				// whatever setLiveStatus does runs once for each friend.
				for(UserElementEntity friend: datas) {
					int friendLiveStatus = friend.getLiveStatus();
					friend.setLiveStatus(friendLiveStatus);
				}
			}
			// 3.交给子类处理
			postData(datas);
			
			Log.d(TAG, "好友列表读取成功，共有好友数：" + (datas != null ? datas.size(): 0));
		}
		else
			Log.e(TAG, "好友列表从服务端获取失败.");
	}
	
	/**
	 * 延子类实现用。
	 */
	protected abstract void postData(ArrayList<UserElementEntity> hookedDatas);
}
