/*
 * Base task that loads the group list from the server in the background, parses the reply into
 * group entities and passes them to postData, which subclasses implement. Only a String reply is
 * parsed; anything else, including null, is logged as a failure and postData is not called.
 */
package com.renvovan.rainbowchat.network.http.async;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupsProvider;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.ArrayList;

/**
 * 群组列表读取及处理任务。
 *
 */
public abstract class RefreshGroupsAsyncTask extends DataLoadingAsyncTask<String, Integer, DataFromServer>
{
	private static final String TAG = RefreshRosterAsyncTask.class.getSimpleName();

	private Context context = null;

	public RefreshGroupsAsyncTask(Context context)
	{
		super(context, false);
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(String... params)
	{
		//从服务端获取群列表数据
		return GroupsProvider.getGroupsListFromServer(this.context);
	}

	@Override
	protected void onPostExecuteImpl(Object transferedObj)
	{
		if (transferedObj instanceof String)
		{
			//1.解析服务器返回的数据json字符串为DTO实例对象
			ArrayList<GroupEntity> datas = null;
			datas = HttpRestHelper.parseGetGroupsListFromServer((String)transferedObj);

			//2.交给子类处理
			postData(datas);
			
			Log.d(TAG, "群组列表读取成功，共有群组数：" + datas.size());
		}
		else
			Log.e(TAG, "群组列表从服务端获取失败.");
	}
	
	/**
	 * 延子类实现用。可用来自定义逻辑哦。
	 */
	protected abstract void postData(ArrayList<GroupEntity> groupsDTOList);
}
