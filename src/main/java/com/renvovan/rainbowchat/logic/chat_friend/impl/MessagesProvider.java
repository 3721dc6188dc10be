/*
 * Keeps an in-memory, observable message list for each chat partner or group ID, loaded lazily
 * from the local sqlite chat history, and mirrors saves, updates and deletes into that history.
 * Callers get a list through one of the getMessages variants, which either load the whole history
 * once or load it by page offset or by a last message. putMessage saves to sqlite first and adds
 * to memory only when the insert did not fail. Outgoing messages with a fingerprint are also held
 * in a ghost map until friendReceivedMessage or sendToFriendFaild removes them. The protected
 * sqlite helpers each return early when no local user is set, open the table and close it in
 * finally, logging errors rather than throwing.
 */
package com.renvovan.rainbowchat.logic.chat_friend.impl;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.sqlite.ChatHistoryTable;
import com.renvovan.rainbowchat.sqlite.GroupChatHistoryTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MessagesProvider
{
	private static final String TAG = "MessagesProvider";

	/**
	 * 分页读取历史记录时附加到起始位置上的偏移量
	 */
	private int putNum = 0;

	/**
	 * Sets the offset that the paged getMessages adds to every computed start row; it stays in
	 * effect for all later page loads until set again.
	 */
	public void setPutNum(int putNum) {
		this.putNum = putNum;
	}

	/**
	 * 每个聊天对象的聊天信息队列.
	 * key即为UID.
	 */
	private HashMap<String, ArrayListObservable<ChatMsgEntity>> allFriendsMessages = new HashMap<String, ArrayListObservable<ChatMsgEntity>>();

	
	/**
	 * <b>功能说明</b>：保存已发出但还没收到应答的消息（key为fingerPrint），
	 * 收到应答或发送失败时从此ghost列表中删除。
	 */
	private HashMap<String, ChatMsgEntity> allFriendsMessagesGhostForNoReceived = new HashMap<String, ChatMsgEntity>();
	
	
	
	/**
	 * Unconditional save: same as the four-argument form with no duplicate check, and its boolean
	 * result is dropped.
	 */
	public void putMessage(Context context, String uid, ChatMsgEntity msg)
	{
		putMessage(context, uid, msg, false);
	}
	
	
	/**
	 * 把一条消息放入本地历史缓存中。
	 * 
	 * @param context android Context上下文
	 * @param uid 聊天对象的UID，根据是单聊还是群聊不同，此ID可能是群ID
	 * @param msg 需保存的聊天消息内容
	 * @param localDuplicateCheck true表示本次调用将会做本地消息已存在判定，否则本方法中会无条件调用数据保存操作
	 * @return true表示消息成功得到保存，否则没保存（有可能是消息已存在造成）
	 */
	public boolean putMessage(Context context, String uid, ChatMsgEntity msg, boolean localDuplicateCheck)
	{
		// 如果需要，则进行消息已存在性判断（否则本次操作将是无条件保存）
		if(localDuplicateCheck)
		{
			// If uid is not cached yet, its full history is loaded from sqlite here. A null
			// fingerprint on msg never equals a stored one, so such messages are never treated as
			// duplicates; stored messages with a null fingerprint are skipped.
			ArrayList<ChatMsgEntity> imgListCopy = getMessages(context, uid).getDataList();

			// The scan runs from the end of the list, which holds the most recently added
			// messages. The first match returns false before sqlite or the ghost map is touched.
			for(int index = imgListCopy.size() - 1; index >= 0; index--)
			{
				ChatMsgEntity tmpCme = imgListCopy.get(index);

				if (tmpCme.getFingerPrintOfProtocal() != null
						&& tmpCme.getFingerPrintOfProtocal().equals(msg.getFingerPrintOfProtocal())) {
					// 找到相同fp的消息，则认为是消息已存在，不再保存，直接返回即可
					return false;
				}
			}
		}

		// The list for uid is loaded before the save, so a first load from sqlite does not hold
		// the new message as well.
		ArrayListObservable<ChatMsgEntity> messages = getMessages(context, uid);
		// 调用数据库缓存操作以保存到消息数据库中
		long newGeneratedId = saveToSqlite(context, uid, msg);
        // A failed insert gives -1 and stops here before memory or the ghost map change. A 0 from
        // saveToSqlite, returned when no local user is set, passes this check, so the message is
        // still added to memory.
        if(newGeneratedId < 0)
        	return false;
		
		// 放到内存中
		messages.add(msg);
        
        // 自己发出且携带指纹的消息放入ghost列表，等待收到应答时再删除
        if(msg.getFingerPrintOfProtocal() != null && msg.isOutgoing())
        {
			// Keyed by fingerprint, so a later outgoing message with the same fingerprint replaces
			// the earlier entry.
			allFriendsMessagesGhostForNoReceived.put(msg.getFingerPrintOfProtocal(), msg);
			Log.w(TAG, "【QoS------------A0】fingerPrint="+msg.getFingerPrintOfProtocal()+"已发出，正在放入ghost列表中哦."+(allFriendsMessagesGhostForNoReceived.size()));
		}
		return true;
	}

	
	/**
	 * 更新数据库中的聊天消息内容.
	 * 
	 * @param context
	 * @param uid
	 * @param msg
	 */
	public void updateMessage(Context context, String uid, ChatMsgEntity msg) {
		// 把更新存入数据库
		updateToSqlite(context, uid, msg);
	}

	
	
	/**
	 * 更新数据库中的消息的发送状态.
	 * 
	 * @param context
	 * @param id
	 * @param sendStatus
	 * @param fp
	 */
	public void updateMessageSendStatus(Context context, long id, int sendStatus, String fp) {
        updateSendStatusToSqlite(context, id, sendStatus, fp);
	}

	
	
	
	/**
	 * 批量更新数据库中的消息的发送状态.
	 * 
	 * @param context
	 * @param ids
	 * @param sendStatus
	 * @param fingerPrints
	 */
	public void updateMessageSendStatus(Context context, List<Long> ids, int sendStatus, List<String> fingerPrints) {
		// The database is skipped only when both lists are null or empty; if just one of them is,
		// it is still passed on, possibly as null.
		if((ids == null || ids.size() == 0) && (fingerPrints == null || fingerPrints.size() == 0))
			return;

        updateSendStatusToSqlite(context, ids, sendStatus, fingerPrints);
	}
	
	
	
	/**
	 * 删除内存和sqlite中对应item的消息
	 * 
	 * @param context Android的上下文
	 * @param uid 聊天对象的UID
	 * @param msg 需要删除的消息
	 */
	public void deleteMessage(Context context, String uid, ChatMsgEntity msg)
	{
		// 直接基于消息的ID来删除
		Iterator<ChatMsgEntity> iterator = getMessages(context, uid).getDataList().iterator();
		// Removes only the first cached item whose id equals msg's id. The sqlite delete below
		// runs whether or not a match was found in memory.
		while(iterator.hasNext())
		{
			ChatMsgEntity item = iterator.next();
			if(item != null && item.getId() == msg.getId())
			{
				iterator.remove();
				break;
			}
		}
		
		deleteMessageToSqlite(context, msg);
	}
	
	public void deleteMessageByFingerPrint(Context context, String uid, ChatMsgEntity msg)
	{
		// 基于消息的指纹来删除
		Iterator<ChatMsgEntity> iterator = getMessages(context, uid).getDataList().iterator();
		// Cached items with a null fingerprint never match, and only the first match is removed.
		// The sqlite delete below runs even when nothing in memory matched.
		while(iterator.hasNext())
		{
			ChatMsgEntity item = iterator.next();
			if(item != null
					&& item.getFingerPrintOfProtocal() != null
					&& item.getFingerPrintOfProtocal().equals(msg.getFingerPrintOfProtocal()))
			{
				iterator.remove();
				getMessages(context, uid).remove(item, true);
				break;
			}
		}

		deleteMessageToSqliteByFingerPrint(context, msg);
	}
	
	
	/**
	 * 从sqlite数据库中删除一条聊天消息.
	 * 
	 * @param context
	 * @param msg
	 *            ChatMsgEntity对象
	 */
	protected void deleteMessageToSqlite(Context context, ChatMsgEntity msg) {
		// Deletes the row by the local user's uid and the message id; a missing local user or a
		// null msg returns without touching the table.
		UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localUserInfo == null || msg == null)
			return ;
		
		ChatHistoryTable table = null;
		try {
			table = ChatHistoryTable.getInstance(context);
			table.open();
			table.deleteHistoryMessage(localUserInfo.getUser_uid(), msg.getId());
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			if (null != table)
				try {
					table.close();
				} catch (Exception e) {
				}
		}
	}

	protected void deleteMessageToSqliteByFingerPrint(Context context, ChatMsgEntity msg) {
		UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localUserInfo == null || msg == null)
			return ;

		ChatHistoryTable table = null;
		try {
			table = ChatHistoryTable.getInstance(context);
			table.open();
			// Same flow as deleteMessageToSqlite, but the row is found by the message's
			// fingerprint instead of its id.
			table.deleteHistoryMessage(localUserInfo.getUser_uid(), msg.getFingerPrintOfProtocal());
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			if (null != table)
				try {
					table.close();
				} catch (Exception e) {
				}
		}
	}
	
	
	/**
	 * 获取指定uid和自己的消息总数(用于聊天记录的显示).
	 * 
	 * @param context
	 * @param uid
	 *            聊天对象ID
	 */
	public int getMessageCount(Context context, String uid) {
		int ret = 0;

		// Any failure is swallowed and leaves the count at 0. This includes a missing local user,
		// whose null info throws inside the try.
		try {
			ChatHistoryTable table = ChatHistoryTable.getInstance(context);
			table.open();
			String myUid = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid();
			ret = table.getCount(myUid, uid);
		} catch (Exception e) {
		}
		Log.d(TAG, "count:" + ret);
		return ret;
	}

	/**
	 * 获取指定gid和自己的消息总数(用于群聊天记录的显示).
	 *
	 * @param context
	 * @param gid
	 *            群聊对象ID
	 */
	public int getGroupMessageCount(Context context, String gid) {
		int ret = 0;

		try {
			// Same as getMessageCount, but counts rows in the group history table for gid.
			GroupChatHistoryTable table = GroupChatHistoryTable.getInstance(context);
			table.open();
			String myUid = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid();
			ret = table.getCount(myUid, gid);
		} catch (Exception e) {
		}
		Log.d(TAG, "count:" + ret);
		return ret;
	}

	/**
	 * 获取指定聊天对象的消息列表（从数据库载入，如果队列已经存在数据则直接返回）.
	 * 
	 * @param context
	 * @param uid
	 * 			   聊天对象的UID
	 * @return
	 */

	public ArrayListObservable<ChatMsgEntity> getMessages(Context context, String uid)
	{
		// The whole history is loaded only on the first request for uid. Later calls return the
		// cached list, even after removeMessages has emptied it, so no reload happens then.
		ArrayListObservable<ChatMsgEntity> ret = allFriendsMessages.get(uid);
		if (ret == null) {
			ret = new ArrayListObservable<ChatMsgEntity>();
			loadChatMessageHistory(context, ret, uid);
			allFriendsMessages.put(uid, ret);
		}
		return allFriendsMessages.get(uid);
	}

	public ArrayListObservable<ChatMsgEntity> getMessages(Context context, String uid, int index, int count) {

		// Turns a 1-based page number into a start row. With count 20 and putNum 0, page 1 gives 0
		// and page 3 gives 40; with putNum 5, page 2 gives 25.
		int index_ = (index - 1) * count + putNum;
		Log.d(TAG, "putNum:" + putNum);
		Log.d(TAG, "index:" + index_ + ",page:" + index);
		ArrayListObservable<ChatMsgEntity> ret = allFriendsMessages.get(uid);
		// A start row of 0 means a fresh load, so an existing cached list is cleared. For a uid
		// not cached yet, only this page is loaded, not the whole history.
		if (ret == null) {
			ret = new ArrayListObservable<ChatMsgEntity>();
		} else {
			//聊天记录重新刷新，原来的聊天记录从内存里清除
			if (index_ == 0) {
				ret.clear();
			}
		}
		// Rows are loaded into a scratch list and then inserted at positions 0, 1, 2 and so on, so
		// the page lands in front of the cached contents in the scratch list's order. Example:
		// findHistory returns c, b, a; the scratch list holds a, b, c, and the cached list becomes
		// a, b, c followed by what it held before.
		ArrayListObservable<ChatMsgEntity> tempRet = new ArrayListObservable<ChatMsgEntity>();
		loadChatMessageHistory(context, tempRet, uid, index_, count);
		for (int i=0; i<tempRet.getDataList().size(); i++) {
			ret.add(i, tempRet.getDataList().get(i));
		}
		allFriendsMessages.put(uid, ret);
		return allFriendsMessages.get(uid);
	}

	public ArrayListObservable<ChatMsgEntity> getMessages(Context context, String uid, ChatMsgEntity lastMsg)
	{
		ArrayListObservable<ChatMsgEntity> ret = allFriendsMessages.get(uid);
		if (ret == null) {
			ret = new ArrayListObservable<ChatMsgEntity>();
		} else {
			//聊天记录重新刷新，原来的聊天记录从内存里清除
			if (lastMsg == null) {
				// A null lastMsg means a fresh load, so the cached list is emptied before the
				// history is read.
				ret.clear();
			}
		}
		// Here rows go straight into the cached list, each at index 0, so they land in front in
		// the reverse of findHistory's order.
		loadChatMessageHistory(context, ret, uid, lastMsg);
		allFriendsMessages.put(uid, ret);
		return allFriendsMessages.get(uid);
	}

	/**
	 * 清除uid的指定聊天对象的消息列表.
	 * 
	 * @param context
	 * @param uid
	 * @param isRwmoveAll
	 *            true表示同时也从sqlite数据库中进行对应消息记录的清空.
	 */
	public void removeMessages(Context context, String uid, boolean isRwmoveAll) {
		// Only empties the cached list. The map entry stays, so the plain getMessages afterwards
		// returns this empty list instead of reloading from sqlite.
		ArrayListObservable<ChatMsgEntity> ret = allFriendsMessages.get(uid);
		if (ret != null) {
			ret.clear();
		}
		if (isRwmoveAll) {
			deleteChatMessageHistory(context, uid);
		}
	}

	// 通知所有对象进行界面数据更新
	public void notifyAllObserver() {
		// Sends each cached list an event of type unknow with no data, so every registered
		// observer is told to refresh.
		for (String key : allFriendsMessages.keySet()) {
			ArrayListObservable<ChatMsgEntity> tmp = allFriendsMessages.get(key);
			if (tmp != null) {
				tmp.notifyObservers(new ArrayListObservable.UpdateDataToObserver<ChatMsgEntity>(ArrayListObservable.UpdateTypeToObserver.unknow, null));
			}
		}
	}
	
	// 通知所有对象有消息发送失败了
	public void notifyAllObserverFail(List<ChatMsgEntity> messages) {
		// Every cached conversation gets the same failure list, not just the ones owning those
		// messages, so an observer also sees failures from other chats.
		for (String key : allFriendsMessages.keySet()) {
			ArrayListObservable<ChatMsgEntity> tmp = allFriendsMessages.get(key);
			if (tmp != null) {
				// 不携带消息数据，事件类型为发送失败
				ArrayListObservable.UpdateDataToObserver<ChatMsgEntity> event = new ArrayListObservable.UpdateDataToObserver<ChatMsgEntity>(ArrayListObservable.UpdateTypeToObserver.sendfail, null);
				// 发送失败的消息放在ExtraDataList里面携带过去
				event.setExtraDataList(messages);
				tmp.notifyObservers(event);
			}
		}
	}
	/******************************************************************************** 消息持久化 */
	/*****
	 * 把一条聊天信息对象保存到手机sqlite数据库当中去。
	 * 
	 * @param context
	 * @param uid
	 * @param msg
	 * @return 插入成功时返回新记录的id，插入失败返回-1，本地用户信息不存在时返回0
	 */
	protected long saveToSqlite(Context context, String uid, ChatMsgEntity msg) {
		// Returns the new row id and also stores it on msg via setId. When the insert throws, -1
		// is stored and returned; when no local user is set, 0 is returned and msg is left
		// untouched.
		UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localUserInfo == null)
			return (long)0;
		
		ChatHistoryTable table = null;
		try {
			table = ChatHistoryTable.getInstance(context);
			table.open();
			
			long newId = table.insertHistory(localUserInfo.getUser_uid() , uid, msg);
			msg.setId(newId);
		} catch (Exception e) {
			Log.w(TAG, e);
			msg.setId(-1);
		} finally {
			if (null != table) 
				try {
					table.close();
				} catch (Exception e) {
				}
		}
		return msg.getId();
	}
	
	
	/*****
	 * 更新数据库中对应uid的聊天消息.
	 * 
	 * @param context
	 * @param uid
	 * @param msg
	 */
	protected void updateToSqlite(Context context, String uid, ChatMsgEntity msg) {
		// Updates the stored row for this local user, uid and message; errors are only logged, and
		// the cached list is not changed.
		UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localUserInfo == null)
			return;
		
		ChatHistoryTable table = null;
		try {
			table = ChatHistoryTable.getInstance(context);
			table.open();
			table.updateHistory(localUserInfo.getUser_uid(), uid, msg);
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			if (null != table) 
				try {
					table.close();
				} catch (Exception e) {
				}
		}
	}
	
	/**
	 * 更新数据库中该消息的发送状态
	 * @param context
	 * @param id
	 * @param sendStatus
	 * @param fp
	 */
	protected void updateSendStatusToSqlite(Context context, long id, int sendStatus, String fp) {
		UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localUserInfo == null)
			return;
		
		ChatHistoryTable table = null;
		try {
			table = ChatHistoryTable.getInstance(context);
			table.open();
			// Passes both the row id and the fingerprint, together with the local user's uid, to
			// the table.
			table.updateHistoryToSendStatus(id, localUserInfo.getUser_uid(), sendStatus, fp);
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			if (null != table) 
				try {
					table.close();
				} catch (Exception e) {
				}
		}
	}
	
	/**
	 * 批量更新数据库中消息的发送状态
	 * @param context
	 * @param ids
	 * @param sendStatus
	 * @param fingerPrints
	 */
	protected void updateSendStatusToSqlite(Context context, List<Long> ids, int sendStatus, List<String> fingerPrints) {
		UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localUserInfo == null)
			return;
		
		ChatHistoryTable table = null;
		try {
			table = ChatHistoryTable.getInstance(context);
			table.open();
			// Batch form: both lists go to the table in one call on a single open table.
			table.updateHistoryToSendStatus(ids, localUserInfo.getUser_uid(), sendStatus, fingerPrints);
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			if (null != table) 
				try {
					table.close();
				} catch (Exception e) {
				}
		}
	}
	
	
	
	/**
	 * 从sqlite数据库中读取聊天记录数据(并填充到内存当中).
	 * 
	 * @param context
	 * @param observables
	 *            内存的聊天对象
	 * @param uid
	 *            聊天对象的UID
	 */
	protected void loadChatMessageHistory(Context context, ArrayListObservable<ChatMsgEntity> observables, String uid) {
		if (observables == null) {
			return;
		}
		
		UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localUserInfo == null)
			return;
		
		ChatHistoryTable table = null;
		try {
			table = ChatHistoryTable.getInstance(context);
			table.open();
			// The same three-argument findHistory call as the lastMsg variant below, with null in
			// place of a last message.
			ArrayList<ChatMsgEntity> historyList = table.findHistory(localUserInfo.getUser_uid(), uid, null);
			if (historyList != null && historyList.size() > 0) {
				// Each row is inserted at index 0, so the list ends up in the reverse of
				// findHistory's order, ahead of anything already in observables.
				for (ChatMsgEntity chatMessage : historyList) {
					// 第3个参数为false：只加入队列，不通知观察者
					observables.add(0, chatMessage, false);
				}
				Log.i(TAG, "与uid:"+uid+"本地历史记录读取完成，读取的行数为："+historyList.size());
			} else {
				Log.i(TAG, "与uid:"+uid+"本地历史记录读取完成，但没有数据记录.");
			}
		} catch (Exception e) {
			// A failure part way through leaves the rows already added in observables.
			Log.w(TAG, e);
		} finally {
			if (null != table) {
				try {
					table.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 从sqlite数据库中读取聊天记录数据(并填充到内存当中).
	 *
	 * @param context
	 * @param observables
	 *            内存的聊天对象
	 * @param uid
	 *            聊天对象的UID
	 */
	protected void loadChatMessageHistory(Context context, ArrayListObservable<ChatMsgEntity> observables, String uid, int index, int count) {
		// Same as the full load, but only count rows starting at row index are requested.
		if (observables == null) {
			return;
		}
		UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localUserInfo == null)
			return;
		
		ChatHistoryTable table = null;
		try {
			table = ChatHistoryTable.getInstance(context);
			table.open();

			ArrayList<ChatMsgEntity> historyList = table.findHistory(localUserInfo.getUser_uid(), uid, index, count);
			if (historyList != null && historyList.size() > 0) {
				for (ChatMsgEntity chatMessage : historyList) {
					// 第3个参数为false：只加入队列，不通知观察者
					observables.add(0, chatMessage, false);
				}
				Log.i(TAG, "与uid:"+uid+"本地历史记录读取完成，读取的行数为："+historyList.size());
			} else {
				Log.i(TAG, "与uid:"+uid+"本地历史记录读取完成，但没有数据记录.");
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			if (null != table) {
				try {
					table.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 从sqlite数据库中读取聊天记录数据(并填充到内存当中).
	 *
	 * @param context
	 * @param observables
	 *            内存的聊天对象
	 * @param uid
	 *            聊天对象的UID
	 */
	protected void loadChatMessageHistory(Context context, ArrayListObservable<ChatMsgEntity> observables, String uid, ChatMsgEntity lastMsg) {
		// Same as the full load, but findHistory is given lastMsg; a null lastMsg makes this the
		// same call as the full load.
		if (observables == null) {
			return;
		}
		UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localUserInfo == null)
			return;
		
		ChatHistoryTable table = null;
		try {
			table = ChatHistoryTable.getInstance(context);
			table.open();
			ArrayList<ChatMsgEntity> historyList = table.findHistory(localUserInfo.getUser_uid(), uid, lastMsg);
			if (historyList != null && historyList.size() > 0) {
				for (ChatMsgEntity chatMessage : historyList) {
					// 第3个参数为false：只加入队列，不通知观察者
					observables.add(0, chatMessage, false);
				}
				Log.i(TAG, "与uid:"+uid+"本地历史记录读取完成，读取的行数为："+historyList.size());
			} else {
				Log.i(TAG, "与uid:"+uid+"本地历史记录读取完成，但没有数据记录.");
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			if (null != table) {
				try {
					table.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 删除sqlite中对应uid的记录.
	 * 
	 * @param context
	 * @param uid
	 *            好友ID
	 */
	protected void deleteChatMessageHistory(Context context, String uid) {
		UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		// A null uid returns early, so deleteHistory never runs without a partner ID.
		if(localUserInfo == null || uid == null)
			return ;
		
		ChatHistoryTable table = null;
		try {
			table = ChatHistoryTable.getInstance(context);
			table.open();
			// Deletes every stored row between the local user and uid; the in-memory list is
			// handled by the caller.
			table.deleteHistory(localUserInfo.getUser_uid(), uid);
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			if (null != table) {
				try {
					table.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	
	/**
	 * <b>功能说明</b>：收到消息的应答时调用本方法，把对应的消息从ghost列表中删除。
	 * 
	 * @param fp
	 */
	public void friendReceivedMessage(String fp)
	{
		// Null fingerprints are ignored. The log line is written only when fp was actually pending
		// in the ghost map.
		if(fp != null)
		{
			// 如果它在ghost列表中
			if(allFriendsMessagesGhostForNoReceived.remove(fp) != null)
				Log.w(TAG, "【QoS------------R1】fingerPrint="+fp+"已收到应答，已从ghost中删除！"+(allFriendsMessagesGhostForNoReceived.size()));
		}
	}


	/**
	 * Returns the field itself, so changes made by the caller alter the same pending set that
	 * putMessage and the removal methods use.
	 */
	public HashMap<String, ChatMsgEntity> getAllFriendsMessagesGhostForNoReceived() {
		return allFriendsMessagesGhostForNoReceived;
	}

	/**
	 * <b>功能说明</b>：指定指纹对应的消息发送失败时调用本方法，把它从ghost列表中删除。
	 *
	 * @param fp
	 */
	public void sendToFriendFaild(String fp)
	{
		// Unlike friendReceivedMessage, the timeout is logged even if fp was not pending.
		if(fp != null)
		{
			allFriendsMessagesGhostForNoReceived.remove(fp);
			Log.w(TAG, "【QoS------------R2】fingerPrint="+fp+"未收到应答且超时了，已从ghost中删除！"+(allFriendsMessagesGhostForNoReceived.size()));
		}
	}

	/** 更新所有聊天中指定用户发来的消息上显示的名字 */
	public void updateMemberNickName(String memberUID, String nickName) {
		// Walks every cached conversation and renames the incoming messages whose sender field
		// equals memberUID. Only cached lists change, and no observer is notified.
		for (ArrayListObservable<ChatMsgEntity> observables : allFriendsMessages.values()) {

			for (ChatMsgEntity msg : observables.getDataList()) {
				if(msg != null && !msg.isOutgoing() && msg.getUidForBBSCome()!= null
						&& msg.getUidForBBSCome().equals(memberUID))
				{
					msg.setName(nickName);
				}
			}
		}
	}

	public void updateGroupMemberNickName(String gid, String uid, String nickName) {
		// Limited to the cached list of group gid; a group not loaded yet is left alone.
		ArrayListObservable<ChatMsgEntity> messages = allFriendsMessages.get(gid);
		if(messages != null) {
			for(ChatMsgEntity cme : messages.getDataList()) {
				if(cme != null && !cme.isOutgoing() && cme.getUidForBBSCome() != null
						&& cme.getUidForBBSCome().equals(uid)) {
					cme.setName(nickName);
				}
			}
		}
	}

	/**
	 * <b>功能说明</b>：更新某个聊天用户的名字
	 *
	 * @param uid
	 * @param nickName
	 */
	public void updateFriendNickName(String uid, String nickName)
	{
		// Renames every incoming message in the uid conversation without checking its sender. The
		// sqlite rows are left as they are, and no observer is notified.
		ArrayListObservable<ChatMsgEntity> messages = allFriendsMessages.get(uid);
		if(messages != null)
		{
			ArrayList<ChatMsgEntity> messagesCopy = messages.getDataList();
			if(messagesCopy != null && messagesCopy.size() > 0)
			{
				for(ChatMsgEntity cme : messagesCopy)
				{
					if(cme != null
							&& !cme.isOutgoing())// 仅针对“别人”发了的消息进行名字变更
					{
						cme.setName(nickName);
					}
				}
			}
		}
	}
}
