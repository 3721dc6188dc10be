/*
 * Fetches the friend requests that arrived while the user was offline and folds them into one
 * merged alarm. The background step delegates to the static queryOfflineBeAddFriendsReq, which can
 * also be called directly for a blocking fetch. The post step parses the reply and, when there is
 * at least one request, passes the first requester and the total count to the alarms provider.
 */
package com.renvovan.rainbowchat.network.http.async;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;

/**
 * 离线好友添加请求查询 & 处理异步任务。
 */
public class QueryOfflineBeAddFriendsReqAsync extends DataLoadingAsyncTask<String, Integer, DataFromServer>
{
	private Context context = null;

	public QueryOfflineBeAddFriendsReqAsync(Context context)
	{
		super(context, false);
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(String... params)
	{
		return queryOfflineBeAddFriendsReq(this.context);
	}

	@Override
	protected void onPostExecuteImpl(Object transferedObj)
	{
		// 解析成功后的处理逻辑
		if (transferedObj != null)
		{
			ArrayList<UserElementEntity> datas = null;
			// 解析服务器返回的数据
			datas = HttpRestHelper.parseGetOfflineAddFriendsReqFromServer((String)transferedObj);
			// A reply that is empty or cannot be parsed adds no alarm.
			if(datas != null && datas.size() > 0)
			{
				Log.d(QueryOfflineBeAddFriendsReqAsync.class.getSimpleName(), "离线好友请求读取成功，共有请求数：" + datas.size());

				// 取好友请求里的第1个用户，与请求总数一起合并成一条提醒
				UserElementEntity offlineAddFriendReq_1 = datas.get(0);

				// 添加合并后的好友请求提醒
				MyApplication.getInstance(this.context).getIMClientManager().getAlarmsProvider().addAddFriendReqMergeAlarm(offlineAddFriendReq_1, datas.size(), true, false);
			}
		}
	}
	
	/**
	 * 同步方式获取离线好友请求信息。
	 */
	public static DataFromServer queryOfflineBeAddFriendsReq(Context context)
	{
		// Without a local user there is no uid to query with, so an alert is raised and a default
		// failed result is returned without sending a request.
		if(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo() == null)
		{
			ToolKits.fetalErrorAlert(context);
			return DataFromServer.createDefaultFailed();
		}
		
		return HttpRestHelper.submitGetOfflineAddFriendsReqToServer(
				MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid());
	}

}
