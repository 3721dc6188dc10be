/*
 * Stores one notification summary row per conversation for the logged-in account and turns those
 * rows back into AlarmMessageDto objects. Rows are told apart by account uid, message_type (4
 * friend, 8 temp chat, 9 group) and key1, which holds the other side's uid or the group id. The
 * public insert, update, delete and top-flag methods for each conversation kind all funnel into a
 * few private helpers that build SQL conditions with quote. Updates for group chats first read the
 * stored @-me flag so that it survives until an explicit reset.
 */
package com.renvovan.rainbowchat.sqlite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.logic.alarm.AlarmsProvider;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AlarmsHistoryTable extends TableRoot {

	private static final String TAG = "AlarmsHistoryTable";
	
	/**
	 * 会话历史SQLite表名.
	 */
	public final static String TABLE_NAME = "alarms_history";
	
	/**
	 * 主键ID。
	 */
	private final static String COLUMN_KEY_ID = "_id";
	/**
	 * 创建记录时当前登录用户的UID。
	 */
	private final static String COLUMN_KEY_ACOUNT$UID = "_acount_uid";

	/**
	 * 本表的第1个通用字段。当MESSAGE_TYPE为消息类型时，本字段保存的将是对方的UID。
	 */
	public final static String COLUMN_KEY_KEY1 = "key1";
	/**
	 * 本表的第2个通用字段。当MESSAGE_TYPE为群聊消息消息类型时，回个字段保存的将是当前对应的用户是否有人@自己的标识（0或1），
	 * 以便通知栏在显示信息能以“有人@你”醒目提示用户。
	 */
	public final static String COLUMN_KEY_KEY2 = "key2";
	/**
	 * 本表的第3个通用字段。当MESSAGE_TYPE为消息类型时，正常情况本字段值为NULL。
	 */
	public final static String COLUMN_KEY_KEY3 = "key3";
	
	/**
	 * 本表的通知消息类型字段。
	 */
	public final static String COLUMN_KEY_MESSAGE$TYPE = "message_type";
	/**
	 * 本表的通知标题字段。
	 */
	public final static String COLUMN_KEY_TITLE = "title";
	/**
	 * 本表的通知消息的字段。
	 */
	public final static String COLUMN_MSG$CONTENT = "msg_content";
	/**
	 * 本表的时间创建字段。
	 */
	public final static String COLUMN_DATE = "date";
	/**
	 * 本表的标记数字字段。
	 */
	public final static String COLUMN_FLAG$NUM = "flag_num";
	/**
	 * 本表的扩展静态数据字段。该字段存的是JSON文本。
	 */
	public final static String COLUMN_EXTRA$OBJ$JSON = "extra_obj_json";
	/**
	 * 本表的是否始终置顶（用户可操作）。
	 */
	public final static String COLUMN_IS$ALWAYS$TOP = "is_always_top";
	
	/**
	 * 本表的信息更新日期。
	 */
	private final static String COLUMN_KEY_UPDATE$TIME = "_update_time";
	/**
	 * 本表创建时默认的SQL函数，目前表现为时间格式是“YYYY-MM-DD HH24:MI:ss”。
	 */
	public final static String DEFAULT_UPDATE_TIME_FUNCTION = "(datetime('now', 'localtime'))";
	/**
	 * Matches the text that datetime('now','localtime') writes, so rows changed in Java and rows
	 * that take the column default share one format, for example "2000-01-31 08:05:09".
	 */
	public final static String UPDATE_TIME_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss"; // SQL函数生成的时间字符串格式
	
	/**
	 * 本表的创建SQL脚本。
	 */
	public static final String DB_CREATE = "CREATE TABLE "+TABLE_NAME+" ( "
	+COLUMN_KEY_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
	+COLUMN_KEY_ACOUNT$UID+" TEXT  ,"
	+COLUMN_KEY_KEY1+" TEXT  ,"
	+COLUMN_KEY_KEY2+" TEXT,"
	+COLUMN_KEY_KEY3+" TEXT,"
	+COLUMN_KEY_MESSAGE$TYPE+" TEXT,"
	+COLUMN_KEY_TITLE+" TEXT,"
	+COLUMN_MSG$CONTENT+" TEXT,"
	+COLUMN_DATE+" INTEGER,"
	+COLUMN_FLAG$NUM+" TEXT,"
	+COLUMN_EXTRA$OBJ$JSON+" TEXT,"
	+COLUMN_IS$ALWAYS$TOP+" TEXT,"
	+COLUMN_KEY_UPDATE$TIME+" TIMESTAMP default "+DEFAULT_UPDATE_TIME_FUNCTION
	+")";
	
	/** 单例对象本身的引用. */
	private static AlarmsHistoryTable instance = null;

	/**
	 * 私有化的构造方法.
	 */
	private AlarmsHistoryTable(Context context) {
		super(context);
	}

	/**
	 * 单例方法.
	 * 
	 * @return 单例对象实例
	 */
	public static AlarmsHistoryTable getInstance(Context context) {
		// The first caller's Context builds the single instance, and any Context passed in later
		// calls is ignored.
		if (instance == null)
			instance = new AlarmsHistoryTable(context);
		return instance;
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * 将字符串值转换为SQL字符串字面量（含引号及转义）。
	 */
	private static String quote(String value) {
		// String.valueOf turns a null argument into the four-letter text "null", so a null uid
		// becomes the literal 'null' and never matches SQL NULL.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * 本表的查询SQL语句实现方式。
	 */
	private Cursor queryHistoryImpl(String uid, String condition) {
		// The column order here fixes the cursor indexes read in findHistory: 0 message_type, 1
		// title, 2 msg_content, 3 date, 4 flag_num, 5 extra_obj_json, 6 is_always_top, 7 key2. The
		// condition is joined with "and", so it may carry a trailing order by clause after its
		// filter.
		return this.query(new String[] { COLUMN_KEY_MESSAGE$TYPE, COLUMN_KEY_TITLE, COLUMN_MSG$CONTENT, COLUMN_DATE, COLUMN_FLAG$NUM, COLUMN_EXTRA$OBJ$JSON, COLUMN_IS$ALWAYS$TOP, COLUMN_KEY_KEY2}
			, COLUMN_KEY_ACOUNT$UID+"="+quote(uid)+(condition==null?"": (" and "+condition)));
	}
	
	/**
	 * 获取本地会话记录列表。本方法主要用于app界面显示.
	 * 
	 * @param uid 当前登录用户的UID
	 * @return 本地会话记录列表
	 */
	public ArrayList<AlarmsProvider.AlarmMessageDto> findHistory(String uid, FindHistotyType type)	{
		ArrayList<AlarmsProvider.AlarmMessageDto> list = new ArrayList<AlarmsProvider.AlarmMessageDto>();

		String queryCondition = "";
		// is_always_top holds "1" or SQL NULL, so "is not null" selects the pinned rows and "is
		// null" the rest, and IncludeAll uses 1=1 only so that the order by clause still has a
		// filter before it.
		switch (type) {
		case OnlyAlwaysTopRecords:
			queryCondition = (" "+COLUMN_IS$ALWAYS$TOP+" is not null") + " order by "+COLUMN_DATE+" asc"; // 按会话时间升序排序（即最新会话在最底面）
			break;
        case OnlyNotAlwaysTopRecords:
        	queryCondition = (" "+COLUMN_IS$ALWAYS$TOP+" is null") + " order by "+COLUMN_DATE+" asc"; // 按会话时间升序排序（即最新会话在最底面）
        	break;
		case IncludeAll:
		default:
			queryCondition = (" 1=1") + " order by "+COLUMN_DATE+" asc"; // 按会话时间升序排序（即最新会话在最底面）
			break;
		}
		
		Cursor c = null;
		c = queryHistoryImpl(uid, queryCondition);
		
		// The cursor is walked from the first row until isAfterLast; an empty result goes straight
		// to close and returns an empty list.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			try {
				AlarmsProvider.AlarmMessageDto aMsg = new AlarmsProvider.AlarmMessageDto();
				// message_type is stored as text, and values that cannot be parsed become 0, which
				// reaches the unknown-type branch below when extra JSON is present.
				aMsg.setMessageType( CommonUtils.getIntValue(c.getString(0), 0));
				aMsg.setTitle(c.getString(1));
				aMsg.setMsgContent(c.getString(2));
				aMsg.setDate(c.getLong(3));
				aMsg.setFlagNum(c.getString(4));
				
				String extraObj_json = c.getString(5);
				// The same JSON column is handed to a different setter chosen by message type;
				// rows with null JSON keep no extra object.
				if(extraObj_json != null) {
					// 4：好友消息，8：临时聊天消息，9：群聊消息
					if(aMsg.getMessageType() == 4) {
						aMsg.setExtraObj_for_reviceMessage(extraObj_json);
					}
					else if(aMsg.getMessageType() == 8) {
						aMsg.setExtraObj_for_tempChatMessage(extraObj_json);
					}
					else if(aMsg.getMessageType() == 9) {
						aMsg.setExtraObj_for_groupChatMessage(extraObj_json);
					}
					else {
						Log.w(TAG, "【重要】未知的AlarmMessageDto的messageType="+aMsg.getMessageType()+"(从本地DB中取出的)，请处理之！");
					}
				}
				
				// Only the exact text "1" counts as pinned, mirroring how updateHistory and
				// updateAlwaysTop write the flag.
				aMsg.setAlwaysTop("1".equals(c.getString(6)));
				
				String key2 = c.getString(7);
				// An empty or null key2 counts as 0, while a non-numeric key2 throws, and the
				// catch below then logs it and drops only that row from the list.
				aMsg.setGroupAitMe(TextUtils.isEmpty(key2)?0:Integer.valueOf(key2));
				
				list.add(aMsg);

				Log.i(TAG, aMsg.toString());
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			c.moveToNext();
		}
		c.close();

		return list;
	}
	
	/**
	 * 查询是否存在有人@我的群聊通知消息.
	 * 
	 * @param uid 当前登录用户的UID
	 * @return 存在则返回1，否则返回0
	 */
	private int queryHistory4AitMe(String uid)	{
		// The condition already ends in an order by clause, so it can only be appended after a
		// filter, here "and 1=1".
		String queryCondition = (" 1=1") + " order by "+COLUMN_DATE+" asc"; // 按会话时间升序排序（即最新会话在最底面）
		
		Cursor c = null;
		c = queryHistoryImpl(uid, queryCondition);
		String messageType = null;
		String key1 = null;
		String key2 = null;
		
		c.close();
		c = this.query(new String[] { COLUMN_KEY_MESSAGE$TYPE, COLUMN_FLAG$NUM, COLUMN_KEY_KEY2}
				, COLUMN_KEY_ACOUNT$UID+"="+quote(uid)+" and "+queryCondition);
		
		int groupAitMe = 0;
		
		c.moveToFirst();
		while (!c.isAfterLast()) {
			try {
				// Index 1 here is flag_num, because this query fetches only message_type, flag_num
				// and key2.
				messageType = c.getString(0);
				key1 = c.getString(1);
				key2 = c.getString(2);
				
				// 9：群聊消息
				if(String.valueOf(9).equals(messageType) &&
						!TextUtils.equals(key1, "0") && !TextUtils.isEmpty(key2) && TextUtils.equals(key2, "1")) {
					// A group row whose key2 is "1" and whose flag_num is not "0" ends the scan at
					// once; rows for other types never change the result.
					groupAitMe = Integer.valueOf(key2); // 此时返回的groupAitMe肯定是1
					break;
				}

			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			c.moveToNext();
		}
		c.close();

		return groupAitMe;
	}

	/**
	 * 查询指定群的群聊通知消息是否有人@我.
	 * 
	 * @param uid 当前登录用户的UID
	 * @param gid 群id
	 * @return 存在则返回1，否则返回0
	 */
	private int queryHistory4AitMe(String uid, String gid)	{
		// Matches only group rows for this group whose key2 is "1", so an empty cursor means 0.
		Cursor c = this.query(new String[] { COLUMN_FLAG$NUM }
				, constructUpdateCondition(uid, String.valueOf(9), gid, "1", null));
		int groupAitMe = 0;
		// A null flag_num is not equal to "0", so such a row still counts as an @-me and yields 1.
		if(c.moveToFirst() && !TextUtils.equals(c.getString(0), "0")) {
			groupAitMe = 1;
		}
		c.close();
		return groupAitMe;
	}

	public long insertAlarmHistoryForGroupChat(String uid, String gid
			, AlarmsProvider.AlarmMessageDto item) {
		// Group, friend and temp chat rows are written by the same code; only the message type
		// inside the item tells them apart.
		return insertAlarmHistoryForTempChat(uid, gid, item);
	}
	
	/**
	 * 保存好友消息通知msg到本地SQLITE.
	 * 
	 * @param uid 当前登录用户的uid
	 * @param friendUid 通知所针对的好友的uid
	 */
	public long insertAlarmHistoryForFriendChat(String uid, String friendUid
			, AlarmsProvider.AlarmMessageDto item) {
		return insertAlarmHistoryForTempChat(uid, friendUid, item);
	}
	
	/**
	 * 保存临时聊天消息通知msg到本地SQLITE.
	 * 
	 * @param uid 当前登录用户的uid
	 * @param otherSideUid 通知所针对的对方的uid
	 */
	public long insertAlarmHistoryForTempChat(String uid, String otherSideUid
			, AlarmsProvider.AlarmMessageDto item) {
		if(item != null) {
			// key1 is the other side's uid or group id, key2 the @-me flag as text, for example
			// "0" or "1", and key3 stays null. is_always_top is not written, so a new row starts
			// out unpinned.
			return insertHistory(uid, otherSideUid, String.valueOf(item.getGroupAitMe()), null
					, String.valueOf(item.getMessageType()), item.getTitle(), item.getMsgContent()
							, item.getDate(), item.getFlagNum(), ToolKits.toJSON(item.getExtraObj()));
		}
		return -1;
	}

	/**
	 * 保存聊天消息通知msg到本地SQLITE.
	 * 
	 * @param uid
	 * @param key1
	 * @param key2
	 * @param key3
	 * @param messageType
	 * @param title
	 * @param msgContent
	 * @param date
	 * @param flagNum
	 * @param extraObj_json
	 * @return
	 */
	private long insertHistory(String uid, String key1, String key2, String key3
			, String messageType, String title, String msgContent, long date, String flagNum, String extraObj_json) {
		ContentValues args = new ContentValues();
		args.put(COLUMN_KEY_ACOUNT$UID, uid);
		args.put(COLUMN_KEY_KEY1, key1);
		args.put(COLUMN_KEY_KEY2, key2);
		args.put(COLUMN_KEY_KEY3, key3);
		args.put(COLUMN_KEY_MESSAGE$TYPE, messageType);
		args.put(COLUMN_KEY_TITLE, title);
		args.put(COLUMN_MSG$CONTENT, msgContent);
		args.put(COLUMN_DATE, date);
		args.put(COLUMN_FLAG$NUM, flagNum);
		args.put(COLUMN_EXTRA$OBJ$JSON, extraObj_json);
		
		// The date is stored as a long in the INTEGER column, and _update_time takes its SQL
		// default.
		return super.insert(TABLE_NAME, null, args);
	}
	
	public long updateAlarmHistoryForGroupChat(String uid, String gid
			, AlarmsProvider.AlarmMessageDto item, boolean forResetTopKey2ToZero) {
		return updateAlarmHistoryForTempChat(uid, gid, item, forResetTopKey2ToZero);
	}
	
	/**
	 * 更新对应好友的消息通知（每个好友通知仅保存最后1条，当新消息到达时直接进行更新）.
	 * 
	 * @param uid 当前登录用户的uid
	 * @param friendUid 通知所针对的好友的uid
	 */
	public long updateAlarmHistoryForFriendChat(String uid, String friendUid
			, AlarmsProvider.AlarmMessageDto item) {
		return updateAlarmHistoryForTempChat(uid, friendUid, item, false);
	}
	
	/**
	 * 更新对应临时聊天的消息通知（每个好友通知仅保存最后1条，当新消息到达时直接进行更新）.
	 * 
	 * @param uid 当前登录用户的uid
	 * @param otherSideUid 通知所针对的对方的uid
	 */
	public long updateAlarmHistoryForTempChat(String uid, String otherSideUid
			, AlarmsProvider.AlarmMessageDto item, boolean forResetTopKey2ToZero) {
		if(item != null) {

			// 9：群聊消息
			if(!forResetTopKey2ToZero && item.getMessageType() == 9) {
				// When the new group message does not itself carry an @-me, the flag stored for
				// that group is copied, so an earlier "1" stays set until a reset call clears it.
				if(item.getGroupAitMe() != 1) {
					item.setGroupAitMe(queryHistory4AitMe(uid, otherSideUid));
				}
			} else if(forResetTopKey2ToZero) {
				// A reset forces key2 to 0 for any message type, and that value is then written by
				// updateHistory.
				item.setGroupAitMe(0);
			}
			
			// The row is found by uid, message type and key1 only, with key2 null in the
			// condition, so every update also rewrites key2 along with title, content, date, flag,
			// JSON and top flag.
			return updateHistory(uid, item.getTitle(), item.getMsgContent(), item.getDate()
					, item.getFlagNum(), ToolKits.toJSON(item.getExtraObj()), item.isAlwaysTop()
							, String.valueOf(item.getMessageType()), otherSideUid, String.valueOf(item.getGroupAitMe()), null);
		}
		return -1;
	}
	
	/**
	 * 更新聊天消息通知msg到本地SQLITE.
	 * 
	 * @param uid uid
	 * @param title
	 * @param msgContent
	 * @param date
	 * @param flagNum
	 * @param extraObj_json
	 * @param isAlwaysTop
	 * @param messageType
	 * @param key1
	 * @param key2
	 * @param key3
	 * @return long
	 */
	@SuppressLint("SimpleDateFormat")
	private long updateHistory(String uid, String title, String msgContent, long date
			, String flagNum, String extraObj_json, boolean isAlwaysTop, String messageType
				, String key1, String key2, String key3) {
		ContentValues args = new ContentValues();
		args.put(COLUMN_KEY_TITLE, title);
		args.put(COLUMN_MSG$CONTENT, msgContent);
		args.put(COLUMN_DATE, date);
		args.put(COLUMN_FLAG$NUM, flagNum);
		args.put(COLUMN_EXTRA$OBJ$JSON, extraObj_json);
		args.put(COLUMN_IS$ALWAYS$TOP, isAlwaysTop?"1":null);
		// Written in Java with the same pattern as the column default, using the device's default
		// time zone.
		args.put(COLUMN_KEY_UPDATE$TIME, (new SimpleDateFormat(UPDATE_TIME_DATE_PATTERN)).format(new Date()));
		args.put(COLUMN_KEY_KEY2, key2);  // 此处也暗含了key2字段要被更新

		if(String.valueOf(9).equals(messageType)) {
		}
		
		// Passing null for key2 leaves it out of the condition, so a row matches whatever @-me
		// flag it has.
		return super.update(TABLE_NAME, args, constructUpdateCondition(uid, messageType, key1, null, key3));
	}

	/**
	 * 根据SQL更新的对应参数构造update的where筛选条件字符串.
	 * 
	 * @param myUid 当前登录用户的uid
	 * @param messageType 更新条件
	 * @param key1 更新条件
	 * @param key2 更新条件
	 * @param key3 更新条件
	 * @return
	 */
	private String constructUpdateCondition(String myUid, String messageType, String key1, String key2, String key3) {
		// Account uid and message type are always part of the condition; each key is added only
		// when it is not null, and each value goes through quote.
		String conditionStr = COLUMN_KEY_ACOUNT$UID+"="+quote(myUid)+" "
				+"and "+COLUMN_KEY_MESSAGE$TYPE+"="+quote(messageType)+" ";
		
		// Each added clause ends with a space so that the next "and" can follow it directly.
		if(key1 != null) {
			conditionStr += "and "+COLUMN_KEY_KEY1+"="+quote(key1)+" ";
		}
		
		if(key2 != null) {
			conditionStr += "and "+COLUMN_KEY_KEY2+"="+quote(key2)+" ";
		}
		
		if(key3 != null) {
			conditionStr += "and "+COLUMN_KEY_KEY3+"="+quote(key3)+" ";
		}
		
		return conditionStr;
	}
	
	/**
	 * 更新是否置顶标识.
	 */
	public long updateAlwaysTop(String uid, String otherSideUid, AlarmsProvider.AlarmMessageDto item) {
		if(item != null) {
			// The item's current @-me value is passed as key2 and becomes part of the condition,
			// so a row changes only when its stored key2 equals that text; for example an item
			// with 0 will not touch a row holding "1".
			return updateAlwaysTop(uid, item.isAlwaysTop()
					, String.valueOf(item.getMessageType()), otherSideUid, String.valueOf(item.getGroupAitMe()), null);
		}
		return -1;
	}
	
	/**
	 * 更新是否置顶标识.
	 * 
	 * @param uid uid
	 * @return long
	 */
	@SuppressLint("SimpleDateFormat")
	private long updateAlwaysTop(String uid, boolean isAlwaysTop, String messageType
			, String key1, String key2, String key3) {
		ContentValues args = new ContentValues();
		// Unpinning stores SQL NULL rather than "0", which keeps the "is null" and "is not null"
		// filters in findHistory correct.
		args.put(COLUMN_IS$ALWAYS$TOP, isAlwaysTop?"1":null);
		args.put(COLUMN_KEY_UPDATE$TIME, (new SimpleDateFormat(UPDATE_TIME_DATE_PATTERN)).format(new Date()));
		
		return super.update(TABLE_NAME, args, constructUpdateCondition(uid, messageType, key1, key2, key3));
	}
	
	/**
	 * 删除群聊消息通知。
	 * 
	 * @param myUid
	 * @param gid
	 * @return <0失败，否则成功
	 */
	public long deleteHistoryForGroupChat(String myUid, String gid) {
		// The type codes "9", "4" and "8" are the same ones findHistory uses to choose the
		// extra-object setter.
		return deleteHistory(myUid, "9", gid);
	}
	
	/**
	 * 删除好友聊天消息通知。
	 * 
	 * @param myUid
	 * @param friendUid
	 * @return <0失败，否则成功
	 */
	public long deleteHistoryForFriendChat(String myUid, String friendUid) {
		return deleteHistory(myUid, "4", friendUid);
	}
	
	/**
	 * 删除临时聊天消息通知。
	 * 
	 * @param myUid
	 * @param tempChatUid
	 * @return <0失败，否则成功
	 */
	public long deleteHistoryForTempChat(String myUid, String tempChatUid) {
		return deleteHistory(myUid, "8", tempChatUid);
	}

	/**
	 * 删除指定类型的消息通知
	 * 
	 * @param myUid 当前登录用户的UID
	 * @return int
	 */
	public long deleteHistory(String myUid, String messageType, String key1) {
		// All three conditions are required, so only the rows of a single conversation for this
		// account are removed.
		return super.delete(TABLE_NAME, COLUMN_KEY_ACOUNT$UID+"="+quote(myUid)+" "
				+"and "+COLUMN_KEY_MESSAGE$TYPE+"="+quote(messageType)+" "
				+"and "+COLUMN_KEY_KEY1+"="+quote(key1));
	}
	
	/**
	 * Selects which pinned state findHistory filters on; IncludeAll also covers any value not
	 * listed.
	 */
	public enum FindHistotyType
	{
		OnlyAlwaysTopRecords,
		OnlyNotAlwaysTopRecords,
		IncludeAll
	}
}
