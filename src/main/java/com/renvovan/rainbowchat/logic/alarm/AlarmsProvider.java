package com.renvovan.rainbowchat.logic.alarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.epc.common.util.CommonUtils;
import com.welrilix.baselib.BaseLibCache;
import com.welrilix.baselib.tools.DESEncryptUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.sqlite.AlarmsHistoryTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Observer;

/**
 * 首页“消息”列表（会话列表）的内存数据提供者。
 * <p>
 * 每个会话一条提醒（{@link AlarmMessageDto}），按 messageType 加 key（好友uid、临时聊天对方uid或群id）区分：
 * 1 加好友请求（所有请求合并为一条）、2 加好友被拒绝、4 好友聊天、6 帮助、7 问题反馈、8 陌生人临时聊天、9 群聊。
 * 置顶的会话排在最前面，其余按最新消息在前排列。好友聊天、临时聊天和群聊的提醒同时保存在本地SQLite
 * （{@link AlarmsHistoryTable}），登录后由 {@link #loadDatasOnce()} 载入；其它类型只在内存中。
 * 世界频道的提醒单独保存在 {@link #getBBSAlarmData()} 中。
 */
public class AlarmsProvider
{
	private final static String TAG = AlarmsProvider.class.getSimpleName();

	/** 提醒类型：加好友请求（合并） */
	public final static int ALARM_TYPE_ADD_FRIEND_REQUEST = 1;
	/** 提醒类型：加好友被拒绝 */
	public final static int ALARM_TYPE_ADD_FRIEND_BE_REJECT = 2;
	/** 提醒类型：好友聊天消息 */
	public final static int ALARM_TYPE_CHAT_MESSAGE = 4;
	/** 提醒类型：帮助（系统定义） */
	public final static int ALARM_TYPE_HELP = 6;
	/** 提醒类型：问题反馈（系统定义） */
	public final static int ALARM_TYPE_QNA = 7;
	/** 提醒类型：陌生人临时聊天消息 */
	public final static int ALARM_TYPE_TEMP_CHAT_MESSAGE = 8;
	/** 提醒类型：群聊消息 */
	public final static int ALARM_TYPE_GROUP_CHAT_MESSAGE = 9;

	/** 会话列表数据 */
	private final ArrayListObservable<AlarmMessageDto> alarmsData = new ArrayListObservable<AlarmMessageDto>();
	/** 世界频道的提醒数据 */
	private final BBSAlarmData bbsAlarmData = new BBSAlarmData();
	/** 是否已从本地SQLite载入过 */
	private boolean loaded = false;

	public AlarmsProvider()
	{
	}

	private static Context getContext()
	{
		return MyApplication.getInstance2();
	}

	private static String getLocalUid()
	{
		// This is null before login. Loading and every SQLite path below return early until a
		// local user exists.
		UserElementEntity local = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		return local == null ? null : local.getUser_uid();
	}

	/**
	 * Static entry points reach the one provider held by the IM client manager rather than
	 * creating a new one.
	 */
	private static AlarmsProvider getInstance(Context context)
	{
		return MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider();
	}

	//------------------------------------------------------------------- 列表数据

	/**
	 * 会话列表数据（界面可注册观察者）。
	 */
	public ArrayListObservable<AlarmMessageDto> getAlarmsData()
	{
		return alarmsData;
	}

	/**
	 * 世界频道的提醒数据。
	 */
	public BBSAlarmData getBBSAlarmData()
	{
		return bbsAlarmData;
	}

	/**
	 * 从本地SQLite载入当前用户的会话列表（只在第一次调用时载入）。
	 */
	public void loadDatasOnce()
	{
		// A missing local user leaves loaded false, so a later call can still load.
		if(loaded)
			return;
		String myUid = getLocalUid();
		if(myUid == null)
		{
			Log.w(TAG, "本地用户信息不存在，会话列表暂不载入。");
			return;
		}
		// Set before reading, so a read that throws is not retried and the list is built from
		// in-memory entries only.
		loaded = true;

		ArrayList<AlarmMessageDto> tops = null;
		ArrayList<AlarmMessageDto> others = null;
		AlarmsHistoryTable table = null;
		try
		{
			table = AlarmsHistoryTable.getInstance(getContext());
			table.open();
			tops = table.findHistory(myUid, AlarmsHistoryTable.FindHistotyType.OnlyAlwaysTopRecords);
			others = table.findHistory(myUid, AlarmsHistoryTable.FindHistotyType.OnlyNotAlwaysTopRecords);
		}
		catch (Exception e)
		{
			Log.w(TAG, "会话列表载入失败：" + e.getMessage(), e);
		}
		finally
		{
			closeTable(table);
		}

		// 查询结果按时间升序：逐条插到最前面，即成最新的在前
		ArrayList<AlarmMessageDto> list = new ArrayList<AlarmMessageDto>();
		// Example: others [a, b, c] (oldest first) and tops [x, y] give [y, x, c, b, a]. Pinned
		// entries come first, and each group is newest first.
		if(others != null)
		{
			for(AlarmMessageDto d : others)
				list.add(0, d);
		}
		if(tops != null)
		{
			for(AlarmMessageDto d : tops)
				list.add(0, d);
		}
		// 载入前已在内存中的提醒（如离线好友请求）保留在最前面，本地记录中与之重复的会话不再加入
		ArrayList<AlarmMessageDto> inMemory = new ArrayList<AlarmMessageDto>(alarmsData.getDataList());
		// Entries already in memory win over loaded rows with the same type and key. Loaded rows
		// with a null key are never dropped.
		for(AlarmMessageDto m : inMemory)
		{
			for(int i = list.size() - 1; i >= 0; i--)
			{
				AlarmMessageDto d = list.get(i);
				if(d.getMessageType() == m.getMessageType() && d.getKey() != null && d.getKey().equals(m.getKey()))
					list.remove(i);
			}
		}
		list.addAll(0, inMemory);
		alarmsData.putDataList(list, true);
	}

	/**
	 * 是否是系统定义的（不可删除的）提醒。
	 */
	public static boolean isSystemDefineAlarm(int messageType)
	{
		return messageType == ALARM_TYPE_HELP || messageType == ALARM_TYPE_QNA;
	}

	/**
	 * 找出指定类型与key的提醒在列表中的索引，-1表示没有。
	 */
	private int findIndex(int messageType, String key)
	{
		// 先保证本地记录已载入，以免同一会话在内存和本地各有一条
		loadDatasOnce();

		// With a null key, the first entry of that type matches. This is how the single merged
		// add-friend request entry is found.
		ArrayList<AlarmMessageDto> list = alarmsData.getDataList();
		for(int i = 0; i < list.size(); i++)
		{
			AlarmMessageDto d = list.get(i);
			if(d.getMessageType() == messageType && (key == null || key.equals(d.getKey())))
				return i;
		}
		return -1;
	}

	/**
	 * 第一个非置顶提醒应在的位置（即置顶提醒的个数）。
	 */
	private int getFirstNotTopIndex()
	{
		int i = 0;
		ArrayList<AlarmMessageDto> list = alarmsData.getDataList();
		// Counts only the leading pinned entries, so it depends on pinned entries always being
		// kept at the front.
		while(i < list.size() && list.get(i).isAlwaysTop())
			i++;
		return i;
	}

	/**
	 * 把提醒放到它应在的最前位置（置顶的放最前，否则放在置顶提醒之后）。
	 */
	private void moveToFront(AlarmMessageDto dto)
	{
		// The entry is removed first so the index below is computed without it; for a new entry
		// the removal does nothing. Example: [P1, P2, A, B] moving B gives [P1, P2, B, A].
		alarmsData.getDataList().remove(dto);
		if(dto.isAlwaysTop())
			alarmsData.getDataList().add(0, dto);
		else
			alarmsData.getDataList().add(getFirstNotTopIndex(), dto);
	}

	private void notifyObservers(ArrayListObservable.UpdateTypeToObserver type, AlarmMessageDto dto)
	{
		alarmsData.notifyObservers(new ArrayListObservable.UpdateDataToObserver<AlarmMessageDto>(type, dto));
	}

	/**
	 * 新增或更新一个会话提醒：已有的提醒更新内容并累加未读数，没有则新建；随后移到最前并通知观察者，
	 * 需要持久化的类型同时保存到本地SQLite。
	 *
	 * @param flagNumToAdd 要累加的未读数
	 * @param groupAitMe 为1时表示有人@我
	 */
	private AlarmMessageDto putAlarm(int messageType, String key, String title, String msgContent, long date
			, Object extraObj, int flagNumToAdd, int groupAitMe)
	{
		int index = findIndex(messageType, key);
		boolean isNew = index < 0;
		AlarmMessageDto dto = isNew ? new AlarmMessageDto() : alarmsData.get(index);

		dto.setMessageType(messageType);
		dto.setTitle(title);
		dto.setMsgContent(msgContent);
		dto.setDate(date > 0 ? date : System.currentTimeMillis());
		dto.setExtraObj(extraObj);
		// The unread count adds onto the stored text, read with a default of 0. For example, "3"
		// plus 2 gives "5".
		dto.setFlagNum(String.valueOf(CommonUtils.getIntValue(dto.getFlagNum(), 0) + flagNumToAdd));
		// The @me mark is only set here, never cleared, so it stays until
		// resetGroupChatMessageFlagNum clears it.
		if(groupAitMe == 1)
			dto.setGroupAitMe(1);

		// The entry is reordered before observers run, so they see its final position.
		moveToFront(dto);
		saveToSqlite(dto, false);
		notifyObservers(isNew ? ArrayListObservable.UpdateTypeToObserver.add : ArrayListObservable.UpdateTypeToObserver.set, dto);
		return dto;
	}

	/**
	 * 删除索引处的提醒（同时从本地SQLite删除，不清除聊天记录）。
	 *
	 * @param notifyObserver 是否通知观察者
	 */
	public void removeAlarm(Context context, int index, boolean notifyObserver)
	{
		removeAlarm(context, index, notifyObserver, true, false);
	}

	/**
	 * 删除索引处的提醒。
	 *
	 * @param index 索引，无效索引（如-1）时什么也不做
	 * @param notifyObserver 是否通知观察者
	 * @param deleteFromSqlite 是否同时从本地SQLite删除该提醒
	 * @param deleteChatHistory 是否同时清除该会话的聊天记录（内存和本地SQLite）
	 */
	public void removeAlarm(Context context, int index, boolean notifyObserver, boolean deleteFromSqlite, boolean deleteChatHistory)
	{
		// The index is checked before removing, so a -1 from getChatMessageIndex does nothing.
		if(index < 0 || index >= alarmsData.getDataList().size())
			return;

		AlarmMessageDto dto = alarmsData.remove(index, notifyObserver);
		if(dto == null)
			return;

		if(deleteFromSqlite)
			deleteFromSqlite(dto);

		// Only friend, temporary and group chat entries have a history to clear. Friend and
		// temporary chats share one messages provider.
		if(deleteChatHistory && dto.getKey() != null)
		{
			if(dto.getMessageType() == ALARM_TYPE_CHAT_MESSAGE || dto.getMessageType() == ALARM_TYPE_TEMP_CHAT_MESSAGE)
				MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().removeMessages(context, dto.getKey(), true);
			else if(dto.getMessageType() == ALARM_TYPE_GROUP_CHAT_MESSAGE)
				MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().removeMessages(context, dto.getKey(), true);
		}
	}

	/**
	 * 设置或取消会话置顶。
	 */
	public void setAlwaysTop(Context context, boolean alwaysTop, AlarmMessageDto dto)
	{
		if(dto == null)
			return;
		dto.setAlwaysTop(alwaysTop);
		// Unpinning puts the entry first among the unpinned entries, not back at its date
		// position.
		moveToFront(dto);

		if(isPersistType(dto.getMessageType()) && dto.getKey() != null)
		{
			String myUid = getLocalUid();
			AlarmsHistoryTable table = null;
			try
			{
				table = AlarmsHistoryTable.getInstance(context);
				table.open();
				// Without a local uid, the in-memory change and the notification still happen, but
				// nothing is written.
				if(myUid != null)
					table.updateAlwaysTop(myUid, dto.getKey(), dto);
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			finally
			{
				closeTable(table);
			}
		}
		notifyObservers(ArrayListObservable.UpdateTypeToObserver.set, dto);
	}

	/**
	 * 把会话设为已读（未读数清零）或未读（未读数为0时设为1）。
	 */
	public void setupReadOrUnread(AlarmMessageDto dto, boolean read)
	{
		if(dto == null)
			return;
		// Marking as unread keeps an existing count above 0: "4" stays "4", and "0" becomes "1".
		if(read)
			dto.setFlagNum("0");
		else if(CommonUtils.getIntValue(dto.getFlagNum(), 0) <= 0)
			dto.setFlagNum("1");
		saveToSqlite(dto, false);
		notifyObservers(ArrayListObservable.UpdateTypeToObserver.set, dto);
	}

	//------------------------------------------------------------------- 好友聊天

	/**
	 * 好友在界面上显示的名字：有备注时用备注，否则用昵称。
	 */
	private static String getShowName(UserElementEntity ue)
	{
		// A non-empty ex12 wins. An empty ex12 falls back to the nickname, which may be null.
		return TextUtils.isEmpty(ue.getEx12()) ? ue.getNickname() : ue.getEx12();
	}

	/**
	 * 新增或更新一个好友聊天会话提醒。
	 *
	 * @param friendInfo 好友信息，为null时什么也不做
	 * @param messageForShow 要显示的消息内容（已转为可显示的文本）
	 * @param flagNumToAdd 要累加的未读数
	 */
	public void addChatMessageAlarm(Context context, UserElementEntity friendInfo, String messageForShow, int flagNumToAdd)
	{
		if(friendInfo == null)
			return;
		// The date passed is always now, so received friend messages are ordered by arrival, not
		// by sender time.
		putAlarm(ALARM_TYPE_CHAT_MESSAGE, friendInfo.getUser_uid(), getShowName(friendInfo), messageForShow
				, System.currentTimeMillis(), friendInfo, flagNumToAdd, 0);
	}

	/**
	 * 本地用户发出一条好友聊天消息后更新会话提醒（不增加未读数）。
	 *
	 * @param content 消息原始内容
	 * @param msgType 消息类型（聊天消息体的ty）
	 */
	public static void addChatMsgAlarmForLocal(Context context, UserElementEntity friendInfo, String content, int msgType)
	{
		getInstance(context).addChatMessageAlarm(context, friendInfo, ChatDataHelper.parseMessageForShow(context, content, msgType), 0);
	}

	/**
	 * 加好友成功时，为新好友加一条会话提醒。
	 */
	public void addChatMsgAlarmForAddSuccess(Context context, UserElementEntity friendInfo)
	{
		addChatMessageAlarm(context, friendInfo, context.getString(R.string.model_alarm_add_friend_success_msg), 1);
	}

	/**
	 * 清零与指定好友的会话未读数。
	 */
	public void resetChatMessageFlagNum(String friendUid)
	{
		int index = findIndex(ALARM_TYPE_CHAT_MESSAGE, friendUid);
		if(index < 0)
			return;
		AlarmMessageDto dto = alarmsData.get(index);
		// If the count is already 0, this returns without writing or notifying.
		if(CommonUtils.getIntValue(dto.getFlagNum(), 0) == 0)
			return;
		dto.setFlagNum("0");
		saveToSqlite(dto, false);
		notifyObservers(ArrayListObservable.UpdateTypeToObserver.set, dto);
	}

	/**
	 * 与指定好友的会话提醒在列表中的索引，-1表示没有。
	 */
	public int getChatMessageIndex(String friendUid)
	{
		return findIndex(ALARM_TYPE_CHAT_MESSAGE, friendUid);
	}

	/**
	 * 好友备注（或昵称）改变后更新其会话提醒的标题。
	 */
	public void updateChatMessageAlarmRemark(UserElementEntity friendInfo)
	{
		if(friendInfo == null)
			return;
		int index = findIndex(ALARM_TYPE_CHAT_MESSAGE, friendInfo.getUser_uid());
		if(index < 0)
			return;
		AlarmMessageDto dto = alarmsData.get(index);
		Object extra = dto.getExtraObj();
		// The stored entity is edited in place. An empty new nickname keeps the old one.
		if(extra instanceof UserElementEntity)
		{
			((UserElementEntity) extra).setEx12(friendInfo.getEx12());
			if(!TextUtils.isEmpty(friendInfo.getNickname()))
				((UserElementEntity) extra).setNickname(friendInfo.getNickname());
		}
		dto.setTitle(getShowName(friendInfo));
		saveToSqlite(dto, false);
		notifyObservers(ArrayListObservable.UpdateTypeToObserver.set, dto);
	}

	//------------------------------------------------------------------- 加好友

	/**
	 * 构造一条加好友请求提醒。
	 *
	 * @param ue 请求者
	 * @param flagNum 未读数
	 */
	public static AlarmMessageDto constructAddFriendReqAlarm(Context context, UserElementEntity ue, int flagNum)
	{
		// ue must be non-null, because its nickname and ex1 are read without a check.
		AlarmMessageDto dto = new AlarmMessageDto();
		dto.setMessageType(ALARM_TYPE_ADD_FRIEND_REQUEST);
		dto.setTitle(ue.getNickname());
		// 请求者的附言（ex1）优先显示
		dto.setMsgContent(TextUtils.isEmpty(ue.getEx1()) ? context.getString(R.string.model_alarm_add_friend_req_msg) : ue.getEx1());
		dto.setDate(System.currentTimeMillis());
		dto.setFlagNum(String.valueOf(flagNum));
		dto.setExtraObj(ue);
		return dto;
	}

	/**
	 * 新增或更新合并后的加好友请求提醒（所有请求只显示为一条）。
	 *
	 * @param ue 最新的（或第一个）请求者
	 * @param count 请求数
	 * @param notifyObserver 是否通知观察者
	 * @param accumulate true表示把count累加到已有的未读数上（收到一条实时请求时），false表示未读数直接设为count（读取到全部离线请求时）
	 */
	public void addAddFriendReqMergeAlarm(UserElementEntity ue, int count, boolean notifyObserver, boolean accumulate)
	{
		if(ue == null)
			return;
		Context context = getContext();
		int index = findIndex(ALARM_TYPE_ADD_FRIEND_REQUEST, null);
		boolean isNew = index < 0;
		AlarmMessageDto dto = isNew ? new AlarmMessageDto() : alarmsData.get(index);

		// With accumulate true, a stored "2" plus count 1 gives 3. With false, count 5 gives 5
		// whatever was stored. Negative totals are clamped to 0.
		int flagNum = accumulate ? CommonUtils.getIntValue(dto.getFlagNum(), 0) + count : count;
		dto.setMessageType(ALARM_TYPE_ADD_FRIEND_REQUEST);
		dto.setTitle(context.getString(R.string.model_alarm_add_friend_req_title));
		dto.setMsgContent(context.getString(R.string.model_alarm_add_friend_req_merge_msg, ue.getNickname()));
		dto.setDate(System.currentTimeMillis());
		dto.setFlagNum(String.valueOf(Math.max(flagNum, 0)));
		dto.setExtraObj(ue);

		// This entry is never saved to SQLite and lives only in memory. Observers are told only
		// when notifyObserver is true, although the list has already been reordered.
		moveToFront(dto);
		if(notifyObserver)
			notifyObservers(isNew ? ArrayListObservable.UpdateTypeToObserver.add : ArrayListObservable.UpdateTypeToObserver.set, dto);
	}

	/**
	 * 加好友请求提醒的未读数增加（delta为负时减少，最少为0）。
	 */
	public void accumulateAddFriendReqAlarmFlagNum(int delta)
	{
		int index = findIndex(ALARM_TYPE_ADD_FRIEND_REQUEST, null);
		if(index < 0)
			return;
		AlarmMessageDto dto = alarmsData.get(index);
		// The count is clamped at 0: "1" with delta -3 gives "0".
		dto.setFlagNum(String.valueOf(Math.max(CommonUtils.getIntValue(dto.getFlagNum(), 0) + delta, 0)));
		notifyObservers(ArrayListObservable.UpdateTypeToObserver.set, dto);
	}

	/**
	 * 加好友请求提醒的未读数清零。
	 */
	public void resetAddFriendReqAlarmFlagNum()
	{
		int index = findIndex(ALARM_TYPE_ADD_FRIEND_REQUEST, null);
		if(index < 0)
			return;
		AlarmMessageDto dto = alarmsData.get(index);
		dto.setFlagNum("0");
		notifyObservers(ArrayListObservable.UpdateTypeToObserver.set, dto);
	}

	/**
	 * 新增或更新一条“加好友被拒绝”提醒。
	 */
	public void addAddFriendBeRejectAlarm(UserElementEntity ue)
	{
		if(ue == null)
			return;
		// There is one entry per rejecting user, keyed by uid, and each rejection adds 1 unread.
		putAlarm(ALARM_TYPE_ADD_FRIEND_BE_REJECT, ue.getUser_uid(), ue.getNickname()
				, getContext().getString(R.string.model_alarm_add_friend_be_reject_msg), System.currentTimeMillis(), ue, 1, 0);
	}

	//------------------------------------------------------------------- 临时聊天

	/**
	 * 新增或更新一个陌生人临时聊天会话提醒。
	 *
	 * @param chatMsgBody 临时聊天消息（其发送方为会话的对方）
	 * @param timestamp 消息时间（小于等于0时取当前时间）
	 * @param flagNumToAdd 要累加的未读数
	 */
	public void addATempChatMsgAlarm(Context context, MsgBody4Guest chatMsgBody, long timestamp, int flagNumToAdd)
	{
		if(chatMsgBody == null)
			return;
		// 消息内容是加密的：能解密时显示解密后的文本
		String m = chatMsgBody.getM();
		// Only a non-empty decode result replaces m; otherwise the raw text is shown. The stored
		// message body keeps the original m.
		String dec = m == null ? null : DESEncryptUtil.decode(BaseLibCache.getEncryp(), m);
		if(!TextUtils.isEmpty(dec))
			m = dec;
		// The key is the sender uid from getF, so all messages from one stranger share one entry.
		putAlarm(ALARM_TYPE_TEMP_CHAT_MESSAGE, chatMsgBody.getF(), chatMsgBody.getNickName()
				, ChatDataHelper.parseMessageForShow(context, m, chatMsgBody.getTy()), timestamp, chatMsgBody, flagNumToAdd, 0);
	}

	/**
	 * 本地用户发出一条临时聊天消息后更新会话提醒（不增加未读数）。
	 *
	 * @param tempChatUid 对方uid
	 * @param tempChatNickName 对方昵称
	 * @param text 消息原始内容
	 */
	public static void addATempChatMsgAlarmForLocal(Context context, int msgType, String tempChatUid, String tempChatNickName, String text)
	{
		// 会话提醒中保存的消息体以对方为发送方，以便点击时进入与对方的聊天
		MsgBody4Guest body = MsgBody4Guest.constructGuestChatMsgBody(msgType, tempChatUid, tempChatNickName, getLocalUid(), text);
		// getLocalUid may be null here. The stored body then has no receiver, which getKey does
		// not use.
		getInstance(context).putAlarm(ALARM_TYPE_TEMP_CHAT_MESSAGE, tempChatUid, tempChatNickName
				, ChatDataHelper.parseMessageForShow(context, text, msgType), System.currentTimeMillis(), body, 0, 0);
	}

	//------------------------------------------------------------------- 群聊

	/**
	 * 新增或更新一个群聊会话提醒。
	 *
	 * @param msgType 消息类型（聊天消息体的ty）
	 * @param gid 群id
	 * @param gname 群名称
	 * @param nickName 发送者昵称（为空时不在内容前显示）
	 * @param message 消息原始内容
	 * @param time 消息时间（小于等于0时取当前时间）
	 * @param flagNumToAdd 要累加的未读数
	 * @param atMe 1表示消息中有人@我
	 */
	public void addAGroupChatMsgAlarm(int msgType, String gid, String gname, String nickName, String message
			, long time, int flagNumToAdd, int atMe)
	{
		String content = ChatDataHelper.parseMessageForShow(getContext(), message, msgType);
		// Example: nickName "A" and text "hi" give "A: hi".
		if(!TextUtils.isEmpty(nickName))
			content = nickName + ": " + content;
		// The group id itself is the extra object. getKey returns it only because the type is
		// group chat.
		putAlarm(ALARM_TYPE_GROUP_CHAT_MESSAGE, gid, gname, content, time, gid, flagNumToAdd, atMe);
	}

	/**
	 * 本地用户发出一条群聊消息后更新会话提醒（不增加未读数）。
	 */
	public static void addAGroupChatMsgAlarmForLocal(Context context, int msgType, String gid, String gname, String message)
	{
		// No nickname is passed, so the local user's own messages show without a name prefix.
		getInstance(context).addAGroupChatMsgAlarm(msgType, gid, gname, null, message, System.currentTimeMillis(), 0, 0);
	}

	/**
	 * 清零群聊会话的未读数。
	 *
	 * @param resetAitMe 是否同时清除“有人@我”标识
	 */
	public void resetGroupChatMessageFlagNum(String gid, boolean resetAitMe)
	{
		int index = findIndex(ALARM_TYPE_GROUP_CHAT_MESSAGE, gid);
		if(index < 0)
			return;
		AlarmMessageDto dto = alarmsData.get(index);
		dto.setFlagNum("0");
		if(resetAitMe)
			dto.setGroupAitMe(0);
		// resetAitMe is passed on so that the saved @me flag is cleared together with the count.
		saveToSqlite(dto, resetAitMe);
		notifyObservers(ArrayListObservable.UpdateTypeToObserver.set, dto);
	}

	/**
	 * 收到世界频道消息时更新其提醒。
	 *
	 * @param flagNumToAdd 要累加的未读数
	 */
	public void setBBSMsgAlarm(MsgBody4Group chatMessageBody, int flagNumToAdd)
	{
		if(chatMessageBody == null)
			return;
		// The world channel entry is kept apart from the list. findIndex does not find it, it is
		// not persisted, and it is never reordered.
		AlarmMessageDto dto = bbsAlarmData.getDto();
		if(dto == null)
		{
			dto = new AlarmMessageDto();
			dto.setFlagNum("0");
		}
		dto.setMessageType(ALARM_TYPE_GROUP_CHAT_MESSAGE);
		// The title is the last sender's nickname, not the channel name.
		dto.setTitle(chatMessageBody.getNickName());
		dto.setMsgContent(ChatDataHelper.parseMessageForShow(getContext(), chatMessageBody.getM(), chatMessageBody.getTy()));
		// The date is always now, not the message time.
		dto.setDate(System.currentTimeMillis());
		// 保存发送者的uid（用于显示其头像）
		dto.setExtraObj(chatMessageBody.getF());
		dto.setFlagNum(String.valueOf(CommonUtils.getIntValue(dto.getFlagNum(), 0) + flagNumToAdd));
		bbsAlarmData.setDto(dto);
	}

	//------------------------------------------------------------------- 持久化

	private static boolean isPersistType(int messageType)
	{
		return messageType == ALARM_TYPE_CHAT_MESSAGE
				|| messageType == ALARM_TYPE_TEMP_CHAT_MESSAGE
				|| messageType == ALARM_TYPE_GROUP_CHAT_MESSAGE;
	}

	/**
	 * 把提醒保存到本地SQLite（只有好友聊天、临时聊天、群聊的提醒需要保存）。
	 *
	 * @param resetAitMe 群聊提醒是否同时清除“有人@我”标识
	 */
	private void saveToSqlite(AlarmMessageDto dto, boolean resetAitMe)
	{
		// Only friend, temporary and group chat entries with a key are written, so the default
		// branches below always mean group chat.
		if(!isPersistType(dto.getMessageType()) || dto.getKey() == null)
			return;
		String myUid = getLocalUid();
		if(myUid == null)
			return;

		AlarmsHistoryTable table = null;
		try
		{
			table = AlarmsHistoryTable.getInstance(getContext());
			table.open();
			String key = dto.getKey();
			// 先尝试更新（本地可能已有这个会话的记录），没有记录时再插入
			long updated;
			switch (dto.getMessageType())
			{
				case ALARM_TYPE_CHAT_MESSAGE:
					updated = table.updateAlarmHistoryForFriendChat(myUid, key, dto);
					break;
				case ALARM_TYPE_TEMP_CHAT_MESSAGE:
					updated = table.updateAlarmHistoryForTempChat(myUid, key, dto, false);
					break;
				default:
					updated = table.updateAlarmHistoryForGroupChat(myUid, key, dto, resetAitMe);
					break;
			}
			// 本地还没有这条记录：插入
			if(updated <= 0)
			{
				switch (dto.getMessageType())
				{
					case ALARM_TYPE_CHAT_MESSAGE:
						table.insertAlarmHistoryForFriendChat(myUid, key, dto);
						break;
					case ALARM_TYPE_TEMP_CHAT_MESSAGE:
						table.insertAlarmHistoryForTempChat(myUid, key, dto);
						break;
					default:
						table.insertAlarmHistoryForGroupChat(myUid, key, dto);
						break;
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed. The in-memory list has already been changed and
			// is not rolled back.
			Log.w(TAG, "会话提醒保存失败：" + e.getMessage(), e);
		}
		finally
		{
			closeTable(table);
		}
	}

	private void deleteFromSqlite(AlarmMessageDto dto)
	{
		if(!isPersistType(dto.getMessageType()) || dto.getKey() == null)
			return;
		String myUid = getLocalUid();
		if(myUid == null)
			return;

		AlarmsHistoryTable table = null;
		try
		{
			table = AlarmsHistoryTable.getInstance(getContext());
			table.open();
			switch (dto.getMessageType())
			{
				case ALARM_TYPE_CHAT_MESSAGE:
					table.deleteHistoryForFriendChat(myUid, dto.getKey());
					break;
				case ALARM_TYPE_TEMP_CHAT_MESSAGE:
					table.deleteHistoryForTempChat(myUid, dto.getKey());
					break;
				default:
					table.deleteHistoryForGroupChat(myUid, dto.getKey());
					break;
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "会话提醒删除失败：" + e.getMessage(), e);
		}
		finally
		{
			closeTable(table);
		}
	}

	private static void closeTable(AlarmsHistoryTable table)
	{
		if(table != null)
		{
			// Close errors are ignored so they cannot hide an earlier exception or break the
			// caller.
			try { table.close(); } catch (Exception e) { }
		}
	}

	//------------------------------------------------------------------- 数据类

	/**
	 * 世界频道的提醒数据：只有一条，变化时通知（唯一的）观察者，观察者收到的参数为 {@link AlarmMessageDto}。
	 */
	public static class BBSAlarmData
	{
		private AlarmMessageDto dto = null;
		private Observer observer = null;

		public AlarmMessageDto getDto()
		{
			return dto;
		}

		/**
		 * Package-private, so only the provider changes the entry, and every change notifies.
		 */
		void setDto(AlarmMessageDto dto)
		{
			this.dto = dto;
			notifyObserver();
		}

		/**
		 * 设置观察者（为null时取消）。
		 */
		public void setObserver(Observer observer)
		{
			this.observer = observer;
			// 已有数据时立即通知一次，以便界面显示
			notifyObserver();
		}

		/**
		 * 未读数清零。
		 */
		public void resetFlagNum()
		{
			if(dto != null)
			{
				dto.setFlagNum("0");
				notifyObserver();
			}
		}

		private void notifyObserver()
		{
			// The Observable argument is always null. Nothing is sent while there is no entry yet.
			if(observer != null && dto != null)
				observer.update(null, dto);
		}
	}

	/**
	 * 一个会话提醒。extraObj 随类型不同：1、2、4 为 {@link UserElementEntity}，8 为 {@link MsgBody4Guest}，
	 * 9 为群id（String），世界频道为最后发言者的uid（String）。
	 */
	public static class AlarmMessageDto
	{
		private int messageType = 0;
		private String title = null;
		private String msgContent = null;
		private long date = 0;
		/** 未读数（数字文本） */
		private String flagNum = null;
		private Object extraObj = null;
		private boolean alwaysTop = false;
		/** 1表示群聊中有人@我 */
		private int groupAitMe = 0;

		public AlarmMessageDto()
		{
		}

		/**
		 * 本提醒所属会话的key：好友uid、临时聊天对方uid或群id（其它类型为null）。
		 */
		String getKey()
		{
			// The checks run in this order. Entity extras (types 1, 2 and 4) give the user uid, a
			// guest body gives its sender, and a String counts only for type 9.
			if(extraObj instanceof UserElementEntity)
				return ((UserElementEntity) extraObj).getUser_uid();
			if(extraObj instanceof MsgBody4Guest)
				return ((MsgBody4Guest) extraObj).getF();
			if(messageType == ALARM_TYPE_GROUP_CHAT_MESSAGE && extraObj instanceof String)
				return (String) extraObj;
			return null;
		}

		public int getMessageType()
		{
			return messageType;
		}
		public void setMessageType(int messageType)
		{
			this.messageType = messageType;
		}
		public String getTitle()
		{
			return title;
		}
		public void setTitle(String title)
		{
			this.title = title;
		}
		public String getMsgContent()
		{
			return msgContent;
		}
		public void setMsgContent(String msgContent)
		{
			this.msgContent = msgContent;
		}
		public long getDate()
		{
			return date;
		}
		public void setDate(long date)
		{
			this.date = date;
		}

		/**
		 * 适合界面显示的时间：今天显示“HH:mm”，昨天显示“昨天”，今年内显示“M月d日”，更早显示“yyyy/M/d”。
		 */
		@SuppressLint("SimpleDateFormat")
		public String getDateHuman()
		{
			if(date <= 0)
				return "";
			// Uses the device's default time zone and calendar.
			Calendar now = Calendar.getInstance();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(date);
			Date d = new Date(date);

			if(now.get(Calendar.YEAR) == c.get(Calendar.YEAR))
			{
				// This applies within the same year only: 0 means today and 1 means yesterday.
				// Negative values, meaning a future time, fall through to the month-day format.
				int days = now.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR);
				if(days == 0)
					return new SimpleDateFormat("HH:mm").format(d);
				if(days == 1)
					return "昨天";
				return new SimpleDateFormat("M月d日").format(d);
			}
			// 跨年的昨天（如1月1日看12月31日）
			Calendar yesterday = Calendar.getInstance();
			yesterday.add(Calendar.DAY_OF_YEAR, -1);
			if(yesterday.get(Calendar.YEAR) == c.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR))
				return "昨天";
			return new SimpleDateFormat("yyyy/M/d").format(d);
		}

		public String getFlagNum()
		{
			return flagNum;
		}
		public void setFlagNum(String flagNum)
		{
			this.flagNum = flagNum;
		}
		public Object getExtraObj()
		{
			return extraObj;
		}
		public void setExtraObj(Object extraObj)
		{
			this.extraObj = extraObj;
		}

		/** 从JSON设置好友聊天提醒的附加数据（好友信息） */
		public void setExtraObj_for_reviceMessage(String json)
		{
			// Gson returns null for null or empty JSON, which leaves no extra object and so no
			// key.
			this.extraObj = new Gson().fromJson(json, UserElementEntity.class);
		}
		/** 从JSON设置临时聊天提醒的附加数据（临时聊天消息体） */
		public void setExtraObj_for_tempChatMessage(String json)
		{
			this.extraObj = new Gson().fromJson(json, MsgBody4Guest.class);
		}
		/** 从JSON设置群聊提醒的附加数据（群id） */
		public void setExtraObj_for_groupChatMessage(String json)
		{
			this.extraObj = new Gson().fromJson(json, String.class);
		}

		/** 好友聊天提醒的好友信息（类型不符时为null） */
		public Object getExtraObj_for_reviceMessage()
		{
			return extraObj instanceof UserElementEntity ? extraObj : null;
		}
		/** 加好友被拒绝提醒的对方信息（类型不符时为null） */
		public Object getExtraObj_for_addFriendBeReject()
		{
			return extraObj instanceof UserElementEntity ? extraObj : null;
		}
		/** 临时聊天提醒的消息体（类型不符时为null） */
		public Object getExtraObj_for_tempChatMessage()
		{
			return extraObj instanceof MsgBody4Guest ? extraObj : null;
		}
		/** 群聊提醒的群id（类型不符时为null） */
		public Object getExtraObj_for_groupChatMessage()
		{
			// Any String matches, whatever the message type.
			return extraObj instanceof String ? extraObj : null;
		}

		public boolean isAlwaysTop()
		{
			return alwaysTop;
		}
		public void setAlwaysTop(boolean alwaysTop)
		{
			this.alwaysTop = alwaysTop;
		}
		public int getGroupAitMe()
		{
			return groupAitMe;
		}
		public void setGroupAitMe(int groupAitMe)
		{
			this.groupAitMe = groupAitMe;
		}

		@Override
		public String toString()
		{
			return "AlarmMessageDto{messageType=" + messageType + ", title=" + title + ", msgContent=" + msgContent
					+ ", date=" + date + ", flagNum=" + flagNum + ", alwaysTop=" + alwaysTop + ", groupAitMe=" + groupAitMe + "}";
		}
	}
}
