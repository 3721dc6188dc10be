/*
 * Holds the local user's group list in one observable in-memory collection and offers lookups,
 * inserts, removals and refreshes over it. Lookups scan the list linearly, comparing g_id with
 * equals. The id-based removals go through getIndex and checkIndexValid, so an unknown id (-1)
 * yields false instead of an exception. Server refreshes, synchronous or via
 * RefreshGroupsAsyncTask, feed the parsed groups to putGroups, which fires one add notification
 * for the batch. The static helpers read the local user from MyApplication to pick display names
 * and to check ownership or identity.
 */
package com.renvovan.rainbowchat.logic.chat_group.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.async.RefreshGroupsAsyncTask;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;

/**
 * 群聊 内存数据提供者。
 */
public class GroupsProvider
{
	private final static String TAG = GroupsProvider.class.getSimpleName();

	private ArrayListObservable<GroupEntity> groupsListData;

	public GroupsProvider()
	{
		groupsListData = new ArrayListObservable<>();
	}

	/**
	 * Merges into the already listed entity with the same g_id through update, so that object
	 * stays the one in the list. An unknown group is added at the front only when myselfIsInGroup
	 * is true; otherwise it is dropped.
	 */
	public void updateGroup(GroupEntity xXEntity)
	{
		if (xXEntity != null)
		{
			GroupEntity entity = getGroupInfoByGid(xXEntity.getG_id());
			if (entity != null)
			{
				entity.update(xXEntity);
			}else if (xXEntity.myselfIsInGroup())
			{
				putGroup(xXEntity);
			}
		}
	}

	/**
	 * If a group with the same g_id is already listed, entity is added at that group's current
	 * index and index is ignored; otherwise it goes to index.
	 */
	public void putGroup(int index, GroupEntity entity)
	{
		// 群已在列表中时，放到其原有的位置
		if(this.isInGroupList(entity.getG_id()))
			groupsListData.add(this.getIndex(entity.getG_id()), entity);
		else
			groupsListData.add(index, entity);
	}

	public void putGroup(GroupEntity entity)
	{
		this.putGroup(0, entity);
	}

	/**
	 * One add event carrying the last element stands for the whole batch. When the list is still
	 * empty after the put, observers receive nothing.
	 */
	public void putGroups(ArrayList<GroupEntity> entityList)
	{
		// 通过ArrayListObservable类的putDataList批量放入数据
		groupsListData.putDataList(entityList, false);

		// 注：以下代码只是为了通知UI更新，因为groupsListData在此方法上面被改
		// 变后，并不能通知UI对其自动观察到有变化，从而能自动刷新UI
		if(groupsListData.getDataList().size() > 0)
		{
			// 取出一个集合对象以便后面的通知UI使用之
			GroupEntity aInfo = groupsListData.get(
					groupsListData.getDataList().size()-1);

			// Observer后台调用
			groupsListData.notifyObservers(
					new ArrayListObservable.UpdateDataToObserver<>(
							ArrayListObservable.UpdateTypeToObserver.add, aInfo));
		}
	}

	// 删除索引处的item，默认通知UI
	public boolean remove(int index)
	{
		return this.remove(index, true);
	}

	// 删除索引处的item
	public boolean remove(int index, boolean notifyUI)
	{
		// An index outside 0..size-1, including the -1 that getIndex returns for an unknown id,
		// returns false without touching the list.
		if(checkIndexValid(index))
			return groupsListData.remove(index, notifyUI) != null;
		return false;
	}

	public boolean remove(String g_uid)
	{
		return remove(g_uid, true);
	}

	public boolean remove(String g_uid, boolean notifyUI)
	{
		return this.remove(this.getIndex(g_uid), notifyUI);
	}

	/**
	 * 判断指定的群ID是否在List中。
	 * @param g_uid
	 * @return true表示在，否则不在
	 */
	public boolean isInGroupList(String g_uid)
	{
		if(groupsListData != null)
		{
			for(GroupEntity group : groupsListData.getDataList())
			{
				if(group.getG_id().equals(g_uid))
					return true;
			}
		}
		return false;
	}

	/**
	 * 获取指定的群ID在内存集合中的对象信息.
	 * @param g_id
	 * @return 如果指定的群ID存在群集合中则返回该群的对象，否则返回null
	 */
	public GroupEntity getGroupInfoByGid(String g_id)
	{
		if(groupsListData != null)
		{
			for(GroupEntity group : groupsListData.getDataList())
			{
				if(group.getG_id().equals(g_id))
					return group;
			}
		}
		return null;
	}

	/**
	 * 根据指定的群ID找出其在List中的索引值。
	 *
	 * @param g_uid
	 * @return 返回索引值，返回-1表示没这个群ID对应的索引值
	 */
	public int getIndex(String g_uid)
	{
		if(groupsListData != null)
		{
			for(int i = 0; i < groupsListData.getDataList().size(); i++)
			{
				GroupEntity group = groupsListData.get(i);
				if(group.getG_id().equals(g_uid))
					return i;
			}
		}
		return -1;
	}

	public int getIndex(GroupEntity f)
	{
		return getIndex(f.getG_id());
	}

	public boolean checkIndexValid(int index)
	{
		// The valid range is 0 to size-1. On an empty list every index fails, since size-1 is -1.
		return (index >= 0 && index <= groupsListData.getDataList().size()-1);
	}

	public int size()
	{
		return groupsListData.getDataList().size();
	}

	/**
	 * Blocks the calling thread on the server request. The list changes only when the response
	 * reports success, and that success flag is the return value.
	 */
	public boolean refreshGroupsListSync(Context context)
	{
		DataFromServer d = getGroupsListFromServer(context);
		boolean synch = d != null && d.isSuccess();
		if(synch)
		{
			// The return value is cast to String and parsed into GroupEntity objects before being
			// put.
			putGroups(HttpRestHelper.parseGetGroupsListFromServer((String)d.getReturnValue()));
		}

		return synch;
	}

	@SuppressLint("StaticFieldLeak")
	public void refreshGroupsListAsync(final Context context)
	{
		// The anonymous task subclass hands the parsed groups to putGroups when the task delivers
		// them through postData.
		new RefreshGroupsAsyncTask(context)
		{
			@Override
			protected void postData(ArrayList<GroupEntity> newData)
			{
				putGroups(newData);
			}
		}.execute();
	}

	/**
	 * 获得群集合供外部取用.
	 *
	 * @param refreshFromServer true表示要从服务端自动更新列表，否则直接从内存中读出
	 * @return
	 */
	public ArrayListObservable<GroupEntity> getGroupsListData(Context context, boolean refreshFromServer)
	{
		// With refreshFromServer true this runs the blocking sync refresh first. Either way, the
		// same live observable is returned.
		if(refreshFromServer)
			this.refreshGroupsListSync(context);
		return groupsListData;
	}

	/**
	 * 返回一个空的群聊体（用于群聊列表中的“世界频道”聊天项显示用）.
	 *
	 * @return
	 */
	public static GroupEntity getDefaultWorldChatEntity()
	{
		// 世界频道虚体entity对象
		GroupEntity worldChannel = new GroupEntity();
		worldChannel.setG_id("-1");
		worldChannel.setG_name("世界频道");

		return worldChannel;
	}

	/**
	 * 从服务端获取自已已有群的数据.
	 */
	public static DataFromServer getGroupsListFromServer(Context context)
	{
		UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		// Without a local user, an error alert is shown and a default failure object is returned
		// instead of making the request.
		if(localUserInfo == null)
		{
			// 没有本地用户信息时提示一个错误信息并返回失败
			ToolKits.fetalErrorAlert(context);
			return DataFromServer.createDefaultFailed();
		}

		return HttpRestHelper.submitGetGroupsListFromServer(localUserInfo.getUser_uid());
	}


	/**
	 * Returns true only when g_uid equals the local user's uid, and false when that uid is empty.
	 */
	public static  boolean isGroupOwner(String g_uid)
	{
		if(!TextUtils.isEmpty(MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid()))
			return MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid().equals(g_uid);
		else
			return false;
	}

	/**
	 * A non-empty nickName passed in wins. Otherwise the local user's own nickname is used,
	 * falling back to the given value when no local user is known.
	 */
	public static String getMyNickNameInGroup(Context context,String nickName)
	{
		if (!CommonUtils.isStringEmpty(nickName, true)) {
			return nickName;
		}
		UserElementEntity localUserInfo =  MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		return localUserInfo != null ? localUserInfo.getNickname() : nickName;
	}

	/**
	 * Name priority: the roster entry's getEx12 value when the member is in the roster and that
	 * value is non-empty, then a non-empty mnickName, then memberName as is.
	 */
	public static String getMickNameInGroup(String mUid,String memberName,String mnickName)
	{
		UserElementEntity f_InfoInRoster = MyApplication.getInstance2().getIMClientManager().getRosterProvider()
				.getFriendInfoByUid(mUid);
		if (f_InfoInRoster != null && !TextUtils.isEmpty(f_InfoInRoster.getEx12())) //有好友昵称，显示
			return f_InfoInRoster.getEx12();
		if (!CommonUtils.isStringEmpty(mnickName, true)) {
			return mnickName;
		}
		return memberName;
	}

	/**
	 * 判断是否是自己本人.
	 *
	 * @param memberId
	 * @return true表示是，否则否
	 */
	public static boolean isMyself(String memberId)
	{
		UserElementEntity localUserInfo = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();

		// A missing local user makes this false. memberId must be non-null, since equals is called
		// on it.
		return (localUserInfo != null && memberId.equals(localUserInfo.getUser_uid()));
	}
}
