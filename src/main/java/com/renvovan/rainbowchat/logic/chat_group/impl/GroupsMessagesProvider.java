/*
 * Keeps the in-memory message list of a group chat bounded and persists group messages to the
 * local GroupChatHistoryTable. Both putMessage overloads check the list size first. When needed,
 * they drop entries from the front before handing the new message to the base class, so after any
 * put the list holds at most 60 entries. Every database method follows the same sequence: fetch
 * the local user, return silently if there is none, get the table instance, open it, and run one
 * query keyed by the user's uid. Any exception is logged and the table is closed in finally. The
 * history loaders prepend records at index 0 without notifying observers.
 */
package com.renvovan.rainbowchat.logic.chat_group.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.epc.common.util.ReflectHelper;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.logic.chat_friend.impl.MessagesProvider;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.sqlite.GroupChatHistoryTable;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 群组（群聊）聊天消息提供者。通用消息列表管理（放入、清空等）的公用实现放置在基类中。
 *
 * 此实例主要用于为聊天界面中的"聊天记录ListView"提供消息数据，同时负责对消息数据集的管理（如：新消息添加、清空、
 * 翻页等功能）。此类仅用于Android客户端实现。
 */
public class GroupsMessagesProvider extends MessagesProvider
{
	private static String TAG = GroupsMessagesProvider.class.getSimpleName();

	/**
	 * 内存中允许保存的最大页数.
	 *
	 * @see #LINE_PER_PAGE
	 */
	// 注意：为了聊天流畅性，以及内存占用，聊天列表的消息条数不能太多
	private static final int MAX_PAGE = 5;
	/**
	 * 每页允许展示的最大聊天消息行数.
	 *
	 * @see #MAX_PAGE
	 */
	// 注意：为了聊天流畅性，以及内存占用，聊天列表的消息条数不能太多
	private static final int LINE_PER_PAGE = 10;

	/**
	 * Trims before adding, never after. With 60 entries the trim leaves 50 and the new message
	 * makes 51; with 59 no trim happens and the add makes 60.
	 */
	@Override
	public void putMessage(Context context, String dataId,
			ChatMsgEntity entity)
	{
		boolean isOverflow = isOverflow(context, dataId);
		Log.d(TAG, "【群聊】当前消息总数="+getMessages(context, dataId).getDataList().size()+", 允许的每页行数="+LINE_PER_PAGE+", 最大页数="+MAX_PAGE+", 是否溢出？"+isOverflow);

		// 每放一条消息时，就需要检查当前数据集合是否已经超过最大允许值，
		// 超过了就要精简数据集合，以保证内存和最佳显示性能
		if (isOverflow)
		{
			// 执行删除，以保持消息容器的容量处于理想能容纳的最大值范围内。
			// 值得注意的是：删除数据只是从内存中删除，本地数据库中的消息不受影响
			trimForOverflow(context, dataId);
		}

		super.putMessage(context, dataId, entity);
	}

	/**
	 * Same trim-then-add sequence as the three-argument overload. The trim happens before the base
	 * call whatever that call returns, and the base result is passed through unchanged.
	 */
	@Override
	public boolean putMessage(Context context, String dataId,
			ChatMsgEntity entity, boolean checkDuplicate)
	{
		boolean isOverflow = isOverflow(context, dataId);
		Log.d(TAG, "【群聊】当前消息总数="+getMessages(context, dataId).getDataList().size()+", 允许的每页行数="+LINE_PER_PAGE+", 最大页数="+MAX_PAGE+", 是否溢出？"+isOverflow);
		if (isOverflow)
		{
			trimForOverflow(context, dataId);
		}
		return super.putMessage(context, dataId, entity, checkDuplicate);
	}

	/**
	 * Only the database row is updated here; this override does not touch the in-memory list.
	 */
	@Override
	public void updateMessage(Context context, String dataId,
			ChatMsgEntity entity)
	{
		updateToSqlite(context, dataId, entity);
	}

	/**
	 * 将对象保存到sqlite，保存成功后对象在sqlite库中的id会设置到entity中.
	 * 世界频道的消息不保存.
	 *
	 * @param entity
	 * @return 始终返回0
	 */
	@Override
	protected long saveToSqlite(Context context, String dataId, ChatMsgEntity entity)
	{
		// World-channel messages are never written. In that case, and when there is no local user,
		// the entity's id is left unchanged.
		if(!GroupEntity.isWorldChat(dataId))
		{
			UserElementEntity localUserInfo =  MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
			if(localUserInfo == null)
				// just return（没有本地用户信息的话保存时没法正常保存哦）
				// （只有在特殊条件下，比如掉线超时用户被系统强制注销登陆的情况下就有可能出现此情况，此种情况可能需要返回到登陆界面以便重新登陆连接服务器了）
				return 0;

			GroupChatHistoryTable dbTable = null;
			try
			{
				dbTable = GroupChatHistoryTable.getInstance(context);
				dbTable.open();

				// insertHistory's return value becomes the entity's id; if the insert throws, the
				// id stays as it was and the exception is only logged.
				entity.setId(dbTable.insertHistory(localUserInfo.getUser_uid(), dataId, entity));
			}
			catch(Exception e)
			{
				Log.w(TAG, e);
			}
			finally
			{
				// A failure while closing is ignored. The table is closed after any query failure
				// as well, provided getInstance returned it.
				try { if(dbTable != null) dbTable.close();} catch (Exception e) {};
			}
		}
		return 0;
	}

	/**
	 * 将对象更新到sqlite.
	 *
	 * @param entity
	 */
	@Override
	protected void updateToSqlite(Context context, String dataId, ChatMsgEntity entity)
	{
		UserElementEntity localUserInfo =  MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localUserInfo == null)
			// just return（没有本地用户信息的话保存时没法正常保存哦）
			// （只有在特殊条件下，比如掉线超时用户被系统强制注销登陆的情况下就有可能出现此情况，此种情况可能需要返回到登陆界面以便重新登陆连接服务器了）
			return;

		GroupChatHistoryTable dbTable = null;
		try
		{
			dbTable = GroupChatHistoryTable.getInstance(context);
			dbTable.open();

			dbTable.updateHistory(localUserInfo.getUser_uid(), dataId, entity);
		}
		catch(Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			try { if(dbTable != null) dbTable.close();} catch (Exception e) {};
		}
	}

	/**
	 * Persists a member's new nickname in the local user's stored group history. Memory is not
	 * touched, and any failure is logged rather than thrown.
	 */
	public void updateMemberNameToSqlite(Context context, String rid,String friendSid,String newNickName)
	{
		UserElementEntity localUserInfo =  MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localUserInfo == null)
			return;

		GroupChatHistoryTable dbTable = null;
		try
		{
			dbTable = GroupChatHistoryTable.getInstance(context);
			dbTable.open();
			// 未指定群ID时更新所有群中该成员的名称
			if (TextUtils.isEmpty(rid)) {
				// TextUtils.isEmpty also treats a null rid as empty, so null takes this all-groups
				// branch.
				dbTable.updateAllGroupMemberName(localUserInfo.getUser_uid(), friendSid,newNickName);
			}else {
				dbTable.updateMemberName(localUserInfo.getUser_uid(), rid, friendSid,newNickName);
			}

		}
		catch(Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			try { if(dbTable != null) dbTable.close();} catch (Exception e) {};
		}
	}

	/**
	 * 加载某个群的全部聊天记录。
	 *
	 * @param dataId 群ID
	 * @param dataList 保存聊天信息记录的容器（此参数由框架传入），通用本参数对聊天记录的ListView进行刷新
	 * @see #loadChatMessageHistory(Context, ArrayListObservable, String, ChatMsgEntity)
	 * @see #loadChatMessageHistory(Context, ArrayListObservable, String, int, int)
	 */
	@Override
	protected void loadChatMessageHistory(Context context, ArrayListObservable<ChatMsgEntity> dataList, String dataId)
	{
		// A null container makes the whole load a no-op, including the database access.
		if(dataList != null)
		{
			UserElementEntity localUserInfo =  MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
			if(localUserInfo == null)
				return;

			GroupChatHistoryTable dbTable = null;
			try
			{
				dbTable = GroupChatHistoryTable.getInstance(context);
				dbTable.open();

				// The null before-record is what separates this full load from the page-back
				// overload that passes a record.
				ArrayList<ChatMsgEntity> _history = dbTable.findHistory(
						localUserInfo.getUser_uid(), dataId, null);
				if(_history != null && _history.size() > 0)
				{
					// Each record goes to index 0 with notification off, so the records end up
					// ahead of existing entries in reverse of findHistory's order. For example,
					// [a, b, c] returned on top of [x] gives [c, b, a, x].
					for(ChatMsgEntity e : _history)
						dataList.add(0, e, false);
				}
			}
			catch(Exception e)
			{
				Log.w(TAG, e);
			}
			finally
			{
				try { if(dbTable != null) dbTable.close();} catch (Exception e) {};
			}
		}
	}

	/**
	 * 分页加载某个群的聊天记录.
	 *
	 * @param dataId 群ID
	 * @param dataList 保存聊天信息记录的容器（此参数由框架传入），通用本参数对聊天记录的ListView进行刷新
	 * @param _pageIndex 页索引
	 * @param _pageSize 每页行数
	 * @see #loadChatMessageHistory(Context, ArrayListObservable, String, ChatMsgEntity)
	 * @see #loadChatMessageHistory(Context, ArrayListObservable, String)
	 */
	@Override
	protected void loadChatMessageHistory(Context context, ArrayListObservable<ChatMsgEntity> dataList, String dataId, int _pageIndex, int _pageSize)
	{
		Log.d(TAG, "loadChatMessageHistory-Paging");

		if(dataList != null)
		{
			UserElementEntity localUserInfo =  MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
			if(localUserInfo == null)
				return;

			GroupChatHistoryTable dbTable = null;
			try
			{
				dbTable = GroupChatHistoryTable.getInstance(context);
				dbTable.open();

				// 加载前先清理旧的聊天记录
				dbTable.deleteOldHistory(localUserInfo.getUser_uid(), dataId);

				// The page is read after deleteOldHistory has pruned the table, so it only
				// reflects rows that survived the pruning.
				ArrayList<ChatMsgEntity> _history = dbTable.findHistory(
						localUserInfo.getUser_uid(),
						dataId, _pageIndex, _pageSize);
				if(_history != null && _history.size() > 0)
				{
					// Same prepend order as the full load: the page lands in front of what the
					// list already holds.
					for(ChatMsgEntity e : _history)
						dataList.add(0, e, false);
				}
			}
			catch(Exception e)
			{
				Log.w(TAG, e);
			}
			finally
			{
				try { if(dbTable != null) dbTable.close();} catch (Exception e) {};
			}
		}
	}

	/**
	 * 加载某个群在某条聊天记录之前的聊天记录.
	 *
	 * 其实就是翻页操作的实现.
	 *
	 * @param dataId 群ID
	 * @param dataList 保存聊天信息记录的容器（此参数由框架传入），通用本参数对聊天记录的ListView进行刷新
	 * @param before 加载此参数指定的聊天记录之前的聊天记录
	 * @see #loadChatMessageHistory(Context, ArrayListObservable, String)
	 * @see #loadChatMessageHistory(Context, ArrayListObservable, String, int, int)
	 */
	@Override
	protected void loadChatMessageHistory(Context context, ArrayListObservable<ChatMsgEntity> dataList, String dataId, ChatMsgEntity before)
	{
		if(dataList != null)
		{
			UserElementEntity localUserInfo =  MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
			if(localUserInfo == null)
				return;

			GroupChatHistoryTable dbTable = null;
			try
			{
				dbTable = GroupChatHistoryTable.getInstance(context);
				dbTable.open();

				// Like the index-based paging load, and unlike the full load, this page-back load
				// prunes stored history before querying.
				dbTable.deleteOldHistory(localUserInfo.getUser_uid(), dataId);

				// Only records before the given one are requested, so the list grows at the front
				// while entries already shown keep their relative order.
				ArrayList<ChatMsgEntity> _history = dbTable.findHistory(
						localUserInfo.getUser_uid(), dataId, before);
				if(_history != null && _history.size() > 0)
				{
					for(ChatMsgEntity e : _history)
						dataList.add(0, e, false);
				}
			}
			catch(Exception e)
			{
				Log.w(TAG, e);
			}
			finally
			{
				try { if(dbTable != null) dbTable.close();} catch (Exception e) {};
			}
		}
	}

	/**
	 * 删除某个群的聊天记录消息.
	 *
	 * @param dataId 群ID
	 */
	@Override
	protected void deleteChatMessageHistory(Context context, String dataId)
	{
		UserElementEntity localUserInfo =  MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		// A null group id skips the delete outright instead of passing null to deleteHistory.
		if(localUserInfo == null || dataId == null)
			return;

		GroupChatHistoryTable dbTable = null;
		try
		{
			dbTable = GroupChatHistoryTable.getInstance(context);
			dbTable.open();

			dbTable.deleteHistory(localUserInfo.getUser_uid(), dataId);
		}
		catch(Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			try { if(dbTable != null) dbTable.close();} catch (Exception e) {};
		}
	}

	/**
	 * 从内存集合中和本地数据库中删除指定的消息
	 * @param context
	 * @param dataId
	 * @param entity
	 */
	@Override
	public void deleteMessageByFingerPrint(Context context, String dataId, ChatMsgEntity entity)
	{
		// Scans the live data list and removes only the first entry whose non-null fingerprint
		// equals entity's. Entries with a null fingerprint never match.
		Iterator<ChatMsgEntity> it = getMessages(context, dataId).getDataList().iterator();
		while (it.hasNext())
		{
			ChatMsgEntity _entity = it.next();
			if (_entity != null)
			{
				if ((_entity.getFingerPrintOfProtocal() != null
						&& _entity.getFingerPrintOfProtocal().equals(entity.getFingerPrintOfProtocal()))
				)
				{
					it.remove();
					break;
				}
			}
		}

		// The database delete runs whether or not a match was found in memory, so a message
		// already trimmed from the list is still removed from storage.
		deleteMessageToSqliteByFingerPrint(context, entity);
	}

	/**
	 * 根据消息指纹从本地数据库中删除指定的消息.
	 * @param context
	 * @param entity
	 */
	@Override
	protected void deleteMessageToSqliteByFingerPrint(Context context, ChatMsgEntity entity)
	{
		UserElementEntity localUserInfo =  MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localUserInfo == null || entity == null)
			return;

		GroupChatHistoryTable dbTable = null;
		try
		{
			dbTable = GroupChatHistoryTable.getInstance(context);
			dbTable.open();

			// Rows are matched by the local uid and the fingerprint only; dataId plays no part in
			// this delete.
			dbTable.deleteHistoryMessage(localUserInfo.getUser_uid(), entity.getFingerPrintOfProtocal());
		}
		catch(Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			try { if(dbTable != null) dbTable.close();} catch (Exception e) {};
		}
	}

	/**
	 * 检查当前数据集合是否已经超出允许范围。
	 *
	 * @param context
	 * @param dataId
	 * @return true表示已超出
	 */
	private boolean isOverflow(Context context, String dataId)
	{
		// Integer division makes this true only from 60 entries up: 59 / 10 = 5 is not above 5,
		// while 60 / 10 = 6 is.
		return getMessages(context, dataId).getDataList().size() / LINE_PER_PAGE > MAX_PAGE;
	}

	/**
	 * 精简数据集合，只保留最新的LINE_PER_PAGE * MAX_PAGE条消息.
	 *
	 * @param context
	 * @param dataId
	 */
	private void trimForOverflow(Context context, String dataId)
	{
		ArrayListObservable<ChatMsgEntity> data = getMessages(context, dataId);

		Log.d(TAG, "【群聊】trim前的消息总数="+getMessages(context, dataId).getDataList().size()+"[1]");
		// total is how many entries exceed the 50 kept. For example, 60 entries give total 10.
		int total = data.getDataList().size() - LINE_PER_PAGE * MAX_PAGE;
		if(total > 0)
		{
			// ArrayList.removeRange is protected, so it is reached through ReflectHelper. It drops
			// indices 0 to total-1, the front of the list, which is where the history loaders put
			// records.
			ReflectHelper.invokeMethod(ArrayList.class, data.getDataList(), "removeRange", new Class[]{int.class,int.class}
					, new Object[]{0, total}, true);
		}
		Log.d(TAG, "【群聊】trim后的消息总数="+getMessages(context, dataId).getDataList().size()+"[2]");
	}
}
