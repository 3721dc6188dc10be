/*
 * Keeps chat messages per account and per conversation partner, one row per message, and maps rows
 * to and from ChatMsgEntity. Every read goes through queryHistoryImpl, which pins the account uid
 * and fixes the column order that getChatMsgEntityFormCursor reads by index. Three findHistory
 * variants give a time-windowed full list, an offset page and a 20-row page older than a known
 * record. Updates and deletes select rows by record id or by protocol fingerprint, which a UNIQUE
 * constraint keeps to at most one row per non-null value.
 */
package com.renvovan.rainbowchat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天记录信息表.<br>
 * 查询和清理时只考虑最近60天内更新过的记录.
 */
public class ChatHistoryTable extends TableRoot {

	/**
	 * 会话历史SQLite表名.
	 */
	public final static String TABLE_NAME = "chat_msg";
	
	/**
	 * 主键ID。
	 */
	private final static String COLUMN_KEY_ID = "_id";
	
	/**
	 * 创建记录时当前登录用户的UID。
	 */
	private final static String COLUMN_KEY_ACOUNT$UID = "_acount_uid";
	
	/**
	 * 和谁聊（其实就是对方的uid）。
	 */
	public final static String COLUMN_KEY_UID = "_uid";
	
	/**
	 * 本表的对方的昵称字段。
	 */
	public final static String COLUMN_KEY_NAME = "name";
	
	/**
	 * 本表的对方的聊天消息时间字段。
	 */
	public final static String COLUMN_KEY_DATE = "date";
	
	/**
	 * 本表的消息类型字段（保存的是消息的msgType）。
	 */
	public final static String COLUMN_KEY_IS$COME$MSG = "is_come_msg";
	
	/**
	 * 聊天消息的发送状态：如成功、失败或离线消息。
	 */
	public final static String COLUMN_KEY_SEND$STATUS = "send_status";

	/**
	 * 本表的聊天消息内容的字段。
	 */
	public final static String COLUMN_KEY_TEXT = "text";

	/**
	 * 本表的信息的“信息指纹”字段。
	 */
	public final static String COLUMN_FINGER$PRINT$OF$PROTOCAL = "finger_print_of_protocal";

	/**
	 * 本表的信息更新日期。
	 */
	public final static String COLUMN_KEY_UPDATE$TIME = "_update_time";
	
	/**
	 * 本表的创建SQL脚本。
	 */
	public static final String DB_CREATE = "CREATE TABLE "+TABLE_NAME+" ( "
			+COLUMN_KEY_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
           	+COLUMN_KEY_ACOUNT$UID+" TEXT  ,"
			+COLUMN_KEY_UID+" TEXT  ,"
           	+COLUMN_KEY_NAME+" TEXT,"
           	+COLUMN_KEY_DATE+" INTEGER,"
           	+COLUMN_KEY_IS$COME$MSG+" TEXT,"
            +COLUMN_FINGER$PRINT$OF$PROTOCAL+" TEXT,"
            +COLUMN_KEY_SEND$STATUS+" INTEGER,"
            +COLUMN_KEY_TEXT+" TEXT,"
           	+COLUMN_KEY_UPDATE$TIME+" TIMESTAMP default (datetime('now', 'localtime')), "
           	+"CONSTRAINT fingerprint UNIQUE ("+COLUMN_FINGER$PRINT$OF$PROTOCAL+")"
           	+")";
	
	private static String TAG = "ChatHistoryTable";
	
	/** 单例对象本身的引用. */
	private static ChatHistoryTable instance = null;

	/**
	 * 私有化的构造方法.
	 */
	private ChatHistoryTable(Context context) {
		super(context);
	}

	/**
	 * 单例方法.
	 * 
	 * @return 单例对象实例
	 */
	public static ChatHistoryTable getInstance(Context context) {
		// The first caller's Context builds the single instance, and any Context passed in later
		// calls is ignored.
		if (instance == null)
			instance = new ChatHistoryTable(context);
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
		// String.valueOf turns a null argument into the text "null", so a null uid or fingerprint
		// is compared with the literal 'null' and never with SQL NULL.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * 本表的查询SQL语句实现方式。
	 */
	private Cursor queryHistoryImpl(String uid, String queryCondition) {
		Log.d("ChatHistoryTable",queryCondition);
		// The column order fixes the indexes used by getChatMsgEntityFormCursor: 0 _id, 1 name, 2
		// date, 3 text, 4 fingerprint, 5 is_come_msg, 6 send_status.
		return this.query(new String[] {COLUMN_KEY_ID, COLUMN_KEY_NAME
					, COLUMN_KEY_DATE, COLUMN_KEY_TEXT, COLUMN_FINGER$PRINT$OF$PROTOCAL, COLUMN_KEY_IS$COME$MSG
					, COLUMN_KEY_SEND$STATUS}
			, COLUMN_KEY_ACOUNT$UID+"="+quote(uid)+(queryCondition == null? "" : (" and "+queryCondition)));
	}
	
	/**
	 * 获取本地会话记录列表。本方法主要用于app界面显示.
	 * 
	 * @param uid 当前登录用户的UID
	 * @param forUid 和谁的聊天历史
	 * @return 本地会话记录列表
	 */
	public ArrayList<ChatMsgEntity> findHistory(String uid, String forUid) {
		ArrayList<ChatMsgEntity> list = new ArrayList<ChatMsgEntity>();
		// The returned string is placed directly after the date clause with no separator, so it
		// has to supply its own leading space and "and" or be empty.
		String queryCondition = setSelection(COLUMN_KEY_TEXT, COLUMN_KEY_IS$COME$MSG);
		Log.d(TAG,"section:"+queryCondition);
		String sql = ToolKits.getDate();
		Const con = MyApplication.getInstance(context)._const;
		// Keeps rows whose _update_time is later than the date from ToolKits.getDate minus 60
		// days, newest message first.
		Cursor c = queryHistoryImpl(uid, COLUMN_KEY_UID+"="+quote(forUid)+" "
				+"and "+COLUMN_KEY_UPDATE$TIME+">datetime('"+sql+"','-60 day')"+ queryCondition + "  order by "+COLUMN_KEY_DATE+" desc"); // 按会话时间降序排序
		
		c.moveToFirst();
		while (!c.isAfterLast()) {
			ChatMsgEntity item = getChatMsgEntityFormCursor(c);
			
			list.add(item);
			
			c.moveToNext();
		}
		c.close();

		return list;
	}
	
	/**
	 * 获取本地会话记录列表。本方法主要用于app界面显示.
	 *
	 * @param uid 当前登录用户的UID
	 * @param forUid 和谁的聊天历史
	 * @return 本地会话记录列表
	 */
	public ArrayList<ChatMsgEntity> findHistory(String uid, String forUid, int start, int end) {
		ArrayList<ChatMsgEntity> list = new ArrayList<ChatMsgEntity>();
		Log.d(TAG,"我到这里了");
		String sql = ToolKits.getDate();
		Const con = MyApplication.getInstance(context)._const;
		// SQLite reads "limit a , b" as offset a and count b, so start=20 and end=20 return rows
		// 21 to 40 of the descending list.
		Cursor c = queryHistoryImpl(uid, COLUMN_KEY_UID+"="+quote(forUid)+" "
				+"and "+COLUMN_KEY_UPDATE$TIME+">datetime('"+sql+"','-60 day') "
				+" "+"order by "+COLUMN_KEY_DATE+" desc limit "
				+start+" , "+end); // 按会话时间降序排序并分页

		c.moveToFirst();
		while (!c.isAfterLast()) {
			ChatMsgEntity item = getChatMsgEntityFormCursor(c);

			list.add(item);

			c.moveToNext();
		}
		c.close();

		return list;
	}
	
	/**
	 * 获取本地会话记录列表。本方法主要用于app界面显示.
	 * 
	 * @param uid 当前登录用户的UID
	 * @param forUid 和谁的聊天历史
	 * @param existedHistory 可能为null的已加载过的最早一条聊天记录，不为null时只查比它更早的记录
	 * @return
	 */
	public ArrayList<ChatMsgEntity> findHistory(String uid, String forUid, ChatMsgEntity existedHistory) {
		ArrayList<ChatMsgEntity> list = new ArrayList<ChatMsgEntity>();

		// _id is AUTOINCREMENT, so "_id <" the oldest loaded record selects rows inserted before
		// it. This variant has no 60-day window, and the list is capped at 20 rows, newest first.
		Cursor c = queryHistoryImpl(uid, COLUMN_KEY_UID+"="+quote(forUid)
				+(existedHistory == null ? "" : (" and "+COLUMN_KEY_ID+"< "+existedHistory.getId()))
				+" "+"order by "+COLUMN_KEY_DATE+" desc limit 20"); // 按会话时间降序排序，最多20条
		
		c.moveToFirst();
		while (!c.isAfterLast()) {
			ChatMsgEntity item = getChatMsgEntityFormCursor(c);
			
			list.add(item);
			
			c.moveToNext();
		}
		c.close();

		return list;
	}
	
	private ChatMsgEntity getChatMsgEntityFormCursor(Cursor c) {
		ChatMsgEntity item = new ChatMsgEntity();
		// The indexes rely on the column order in queryHistoryImpl; changing one means changing
		// the other.
		item.setId(c.getInt(0));
		item.setName(c.getString(1));
		item.setDate(c.getLong(2));
		item.setText(c.getString(3));
		item.setFingerPrintOfProtocal(c.getString(4));
		// The message type is kept as text in the is_come_msg column and is parsed back here.
		item.setMsgType( CommonUtils.getIntValue(c.getString(5), -1)); // -1表示未定义
		item.setSendStatus(c.getInt(6));
		// The secondary send status and the download status are not stored in the table, so every
		// loaded entity starts them at 0.
		item.setSendStatusSecondary(0);
		item.getDownloadStatus().setStatus(0);
		return item;
	}

	/**
	 * 指定聊天TA的消息记录条数。.
	 * 
	 * @param me 你自己的uid
	 * @param ta 你的聊天对象的uid
	 * @return 大于等于0表示当前和TA的消息记录总条数
	 */
	public int getCount(String me, String ta) {
		String sql = ToolKits.getDate();
		Const con = MyApplication.getInstance(context)._const;
		Cursor c = queryHistoryImpl(me, COLUMN_KEY_UID+"="+quote(ta)+" "
				+"and "+COLUMN_KEY_UPDATE$TIME+">datetime('"+sql+"','-60 day')"
				+"  order by "+COLUMN_KEY_DATE+" desc");
		// The count comes from the cursor's row count under the same 60-day window as findHistory,
		// so records outside the window are not counted; the order by clause does not change the
		// number.
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * 保存聊天消息到本地SQLITE.
	 * 
	 * @param me 当前登录用户的uid
	 * @param ta 和谁聊
	 * @param cme ChatMsgEntity对象
	 */
	public long insertHistory(String me, String ta, ChatMsgEntity cme) {

		// Only null or String text is stored; any other text type is logged and -1 is returned
		// without touching the database.
		if(cme == null || (cme.getText() != null && !(cme.getText() instanceof String)))
		{
			Log.w(ChatHistoryTable.class.getSimpleName(), "未知的text类型："+(cme == null ? null : cme.getText()));
			return -1;
		}
		
		// The message type goes into the is_come_msg column as a decimal string, which
		// getChatMsgEntityFormCursor parses back.
		return insertHistory(me, ta, cme.getName()
					, cme.getDate(), cme.getSendStatus(), cme.getText(), String.valueOf(cme.getMsgType())
					, cme.getFingerPrintOfProtocal()
				);
	}

	/**
	 * 保存聊天消息到本地SQLITE.
	 * 
	 * @param me
	 * @param ta
	 * @param sendName
	 * @param sendTime
	 * @param sendStatus
	 * @param text
	 * @param isComeMsg
	 * @param fingerPrintOfProtocal
	 * @return
	 */
	public long insertHistory(String me, String ta, String sendName, long sendTime, int sendStatus
			, String text, String isComeMsg, String fingerPrintOfProtocal) {
		// _update_time is not set, so it takes the column default; a second insert with the same
		// non-null fingerprint breaks the UNIQUE constraint.
		ContentValues args = new ContentValues();
		args.put(COLUMN_KEY_ACOUNT$UID, me);
		args.put(COLUMN_KEY_UID, ta);
		args.put(COLUMN_KEY_NAME, sendName);
		args.put(COLUMN_KEY_DATE, sendTime);
		args.put(COLUMN_KEY_SEND$STATUS, sendStatus);
		args.put(COLUMN_KEY_TEXT, text);
		args.put(COLUMN_KEY_IS$COME$MSG, isComeMsg);
		args.put(COLUMN_FINGER$PRINT$OF$PROTOCAL, fingerPrintOfProtocal);
		
		return super.insert(TABLE_NAME, null, args);
	}
	
	/**
	 * 更新聊天消息到本地SQLITE.
	 * 
	 * @param me 我的登录uid
	 * @param ta 聊天对象的uid
	 * @param cme ChatMsgEntity对象
	 * @return long
	 */
	public long updateHistory(String me, String ta, ChatMsgEntity cme) {
		if(cme == null || (cme.getText() != null && !(cme.getText() instanceof String)))
		{
			Log.w(ChatHistoryTable.class.getSimpleName(), "未知的text类型："+(cme == null ? null : cme.getText()));
			return -1;
		}
		
		// At least one key is needed: an id of 1 or more, or a non-empty fingerprint. Otherwise -1
		// is returned.
		if(cme.getId() < 1 && TextUtils.isEmpty(cme.getFingerPrintOfProtocal()))
		{
			Log.w(ChatHistoryTable.class.getSimpleName(), "更新条件错误：id="+cme.getId()+",protocal="+cme.getFingerPrintOfProtocal());
			return -1;
		}
		
		return updateHistory(cme.getId(), me, ta, cme.getText(), cme.getFingerPrintOfProtocal());
	}
	
	/**
	 * 更新聊天消息到本地SQLITE.
	 * 
	 * @param id id
	 * @param me 我的id
	 * @param ta 聊天对象id
	 * @param text
	 * @param fingerPrintOfProtocal protocal
	 * @return long
	 */
	public long updateHistory(long id, String me, String ta, String text, String fingerPrintOfProtocal) {
		ContentValues args = new ContentValues();
		args.put(COLUMN_KEY_ACOUNT$UID, me);
		args.put(COLUMN_KEY_TEXT, text);
		// The id wins over the fingerprint when it is positive. It is written as a quoted literal,
		// and SQLite's INTEGER affinity on _id turns '5' into 5 for the comparison.
		return super.update(TABLE_NAME, args, id > 0 ? (COLUMN_KEY_ACOUNT$UID+"="+quote(me)+" "+"and "+COLUMN_KEY_ID+"='"+id+"'")
				: (!TextUtils.isEmpty(fingerPrintOfProtocal) ? (COLUMN_KEY_ACOUNT$UID+"="+quote(me)+" "+"and "+COLUMN_FINGER$PRINT$OF$PROTOCAL+"="+quote(fingerPrintOfProtocal)) : null));
	}

	/**
	 * 更新消息状态.
	 *
	 * @param id 记录ID
	 * @param me 我的id
	 * @param status 状态
	 * @param fingerPrintOfProtocal protocal
	 * @return long
	 */
	public long updateHistoryToSendStatus(long id, String me, int status, String fingerPrintOfProtocal) {
		ContentValues args = new ContentValues();
		args.put(COLUMN_KEY_SEND$STATUS, status);
		// The same id-then-fingerprint rule as in updateHistory, but only send_status is changed.
		return super.update(TABLE_NAME, args, id > 0 ? (COLUMN_KEY_ACOUNT$UID+"="+quote(me)+" "+"and "+COLUMN_KEY_ID+"='"+id+"'")
				: (!TextUtils.isEmpty(fingerPrintOfProtocal) ? (COLUMN_KEY_ACOUNT$UID+"="+quote(me)+" "+"and "+COLUMN_FINGER$PRINT$OF$PROTOCAL+"="+quote(fingerPrintOfProtocal)) : null));
	}

	/**
	 * 更新多条消息状态.
	 *
	 * @param id 记录ID列表
	 * @param me 我的id
	 * @param status 状态
	 * @param fingerPrintOfProtocal protocal 列表
	 * @return long
	 */
	public long updateHistoryToSendStatus(List<Long> id, String me, int status, List<String> fingerPrintOfProtocal) {
		ContentValues args = new ContentValues();
		args.put(COLUMN_KEY_SEND$STATUS, status);
		String sql = null;
		if(id != null && id.size() > 0) {
			// List.toString gives text such as "[1, 2, 3]"; dropping the first and last characters
			// leaves "1, 2, 3" for the IN list.
			String sqlOrigin = id.toString();
			sql = COLUMN_KEY_ACOUNT$UID+"="+quote(me)+" "+"and " +
					COLUMN_KEY_ID+" in ("+sqlOrigin.substring(1, sqlOrigin.length()-1)+")";
		}else if(fingerPrintOfProtocal != null && fingerPrintOfProtocal.size() > 0) {
			// Builds a comma-joined list of quoted values, so ["a","b"] becomes 'a','b'. The id
			// list takes priority, and this branch runs only when no ids are given.
			for (int i = 0; i < fingerPrintOfProtocal.size(); i++) {
				if (i == 0) {
					sql = quote(fingerPrintOfProtocal.get(i));
				} else if (i == fingerPrintOfProtocal.size() - 1) {
					sql += "," + quote(fingerPrintOfProtocal.get(i));
				} else {
					sql += "," + quote(fingerPrintOfProtocal.get(i));
				}
			}
			// When both lists are null or empty, sql stays null and reaches super.update as the
			// condition.
			sql = COLUMN_KEY_ACOUNT$UID+"="+quote(me)+" "+"and "+COLUMN_FINGER$PRINT$OF$PROTOCAL+" in ("+sql+")";
		}
		return super.update(TABLE_NAME, args, sql);
	}
	
	/**
	 * 清除指定会话中更新时间早于60天前的记录。
	 * 
	 * @param me 用户自己的UID。
	 * @param ta 要清空的会话对方的UID。
	 * @return <0失败，否则成功
	 */
	public long deleteOldHistory(String me, String ta) {
		String sql = ToolKits.getDate();
		Const con = MyApplication.getInstance(context)._const;

		// Uses "<=" on the same cutoff that the read methods test with ">", so a row is either
		// readable or removable here, never both.
		return super.delete( TABLE_NAME, COLUMN_KEY_ACOUNT$UID+"="+quote(me)+" "
				+"and "+COLUMN_KEY_UID+"="+quote(ta)+" "
				+"and "+COLUMN_KEY_UPDATE$TIME+"<=datetime('"+sql+"','-60 day')");
	}

	/**
	 * 删除指定会话的全部记录。
	 * 
	 * @param me 用户自己的UID。
	 * @param ta 要清空的会话对方的UID。
	 * @return <0失败，否则成功
	 */
	public long deleteHistory(String me, String ta) {
		// Removes the whole conversation regardless of age, unlike deleteOldHistory.
		return super.delete(TABLE_NAME, COLUMN_KEY_ACOUNT$UID+"="+quote(me)+" "
				+"and "+COLUMN_KEY_UID+"="+quote(ta));
	}

	/**
	 * 删除指定记录.
	 *
	 * @param me 用户自己的UID。
	 * @param recordId 记录PK。
	 * @return <0失败，否则成功
	 */
	public long deleteHistoryMessage(String me, long recordId) {
		// recordId is a long and is joined without quotes; the account uid stays in the condition,
		// so only this user's row can match.
		return super.delete(TABLE_NAME, COLUMN_KEY_ACOUNT$UID+"="+quote(me)+" "
				+"and "+COLUMN_KEY_ID+"="+recordId+"");
	}

	/**
	 * 删除指定记录.
	 *
	 * @param me 用户自己的UID。
	 * @param fingerPrintOfProtocal protocal。
	 * @return <0失败，否则成功
	 */
	public long deleteHistoryMessage(String me, String fingerPrintOfProtocal) {
		return super.delete(TABLE_NAME, COLUMN_KEY_ACOUNT$UID+"="+quote(me)+" "
				+"and "+COLUMN_FINGER$PRINT$OF$PROTOCAL+"="+quote(fingerPrintOfProtocal));
	}
}
