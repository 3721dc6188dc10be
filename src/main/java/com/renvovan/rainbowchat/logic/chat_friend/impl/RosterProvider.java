package com.renvovan.rainbowchat.logic.chat_friend.impl;

import android.annotation.SuppressLint;
import android.content.Context;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.async.RefreshRosterAsyncTask;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;

/**
 * 好友列表（花名册） 内存数据提供者。数据在登录IM服务器后从服务端读取（{@link #refreshRosterAsync(Context)}），
 * 之后随加好友、删好友、好友上下线等事件在内存中维护。
 */
public class RosterProvider
{
	private final static String TAG = RosterProvider.class.getSimpleName();

	private ArrayListObservable<UserElementEntity> rosterData;

	public RosterProvider()
	{
		rosterData = new ArrayListObservable<>();
	}

	/**
	 * 放入一个好友（已在列表中的好友被替换为新数据），并通知观察者。
	 */
	public void putFriend(UserElementEntity ue)
	{
		if(ue == null)
			return;

		int index = getIndex(ue.getUser_uid());
		if(index >= 0)
			rosterData.set(index, ue, true);
		else
			rosterData.add(ue, true);
	}

	/**
	 * 用一组好友整体替换当前列表，并通知观察者。
	 */
	public void putFriends(ArrayList<UserElementEntity> friends)
	{
		rosterData.putDataList(friends, true);
	}

	// 删除索引处的好友，默认通知UI
	public boolean remove(int index)
	{
		return this.remove(index, true);
	}

	// 删除索引处的好友
	public boolean remove(int index, boolean notifyUI)
	{
		// 无效的索引（包括找不到好友时的-1）直接返回false
		if(checkIndexValid(index))
			return rosterData.remove(index, notifyUI) != null;
		return false;
	}

	/**
	 * 指定uid的用户是否在好友列表中。
	 */
	public boolean isUserInRoster(String uid)
	{
		return getIndex(uid) >= 0;
	}

	/**
	 * 获取指定uid的好友信息。
	 *
	 * @return 不是好友时返回null
	 */
	public UserElementEntity getFriendInfoByUid(String uid)
	{
		int index = getIndex(uid);
		return index >= 0 ? rosterData.get(index) : null;
	}

	/**
	 * 同 {@link #getFriendInfoByUid(String)}。
	 */
	public UserElementEntity getFriendInfoByUserId(String uid)
	{
		return getFriendInfoByUid(uid);
	}

	/**
	 * 根据uid找出好友在列表中的索引。
	 *
	 * @return 索引值，-1表示不是好友
	 */
	public int getIndex(String uid)
	{
		if(uid == null)
			return -1;
		ArrayList<UserElementEntity> list = rosterData.getDataList();
		for(int i = 0; i < list.size(); i++)
		{
			if(uid.equals(list.get(i).getUser_uid()))
				return i;
		}
		return -1;
	}

	public boolean checkIndexValid(int index)
	{
		return (index >= 0 && index <= rosterData.getDataList().size()-1);
	}

	public int size()
	{
		return rosterData.getDataList().size();
	}

	/**
	 * 把所有好友设为离线（与IM服务器断开时）。
	 */
	public void offlineAll()
	{
		for(UserElementEntity ue : rosterData.getDataList())
			ue.offline();
		rosterData.notifyObservers(new ArrayListObservable.UpdateDataToObserver<UserElementEntity>(
				ArrayListObservable.UpdateTypeToObserver.unknow, null));
	}

	/**
	 * 同步从服务端读取最新好友列表（须在非UI线程调用）。
	 *
	 * @return true表示读取成功并已放入内存
	 */
	public boolean refreshRosterSync(Context context)
	{
		DataFromServer d = getRosterDatasFromServer(context);
		boolean ok = d != null && d.isSuccess();
		if(ok)
			putFriends(HttpRestHelper.parseGetRosterFromServer((String)d.getReturnValue()));
		return ok;
	}

	/**
	 * 异步从服务端读取最新好友列表并放入内存。
	 */
	@SuppressLint("StaticFieldLeak")
	public void refreshRosterAsync(Context context)
	{
		new RefreshRosterAsyncTask(context)
		{
			@Override
			protected void postData(ArrayList<UserElementEntity> hookedDatas)
			{
				// 解析失败时保留原列表
				if(hookedDatas != null)
					putFriends(hookedDatas);
			}
		}.execute();
	}

	/**
	 * 获得好友列表供外部取用。
	 *
	 * @param refreshFromServer true表示先同步从服务端更新列表（会阻塞调用线程），否则直接返回内存中的列表
	 */
	public ArrayListObservable<UserElementEntity> getRosterData(Context context, boolean refreshFromServer)
	{
		if(refreshFromServer)
			refreshRosterSync(context);
		return rosterData;
	}

	/**
	 * 从服务端读取自己的好友列表。
	 */
	public static DataFromServer getRosterDatasFromServer(Context context)
	{
		UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localUserInfo == null)
		{
			// 没有本地用户信息时提示一个错误信息并返回失败
			ToolKits.fetalErrorAlert(context);
			return DataFromServer.createDefaultFailed();
		}

		return HttpRestHelper.submitGetRosterToServer(localUserInfo.getUser_uid(), "0");
	}
}
