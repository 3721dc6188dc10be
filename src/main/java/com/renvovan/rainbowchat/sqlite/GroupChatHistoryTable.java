/*
 * Stores and reads group chat messages in the SQLite table groupchat_msg. Each row is keyed by the
 * logged-in account uid and a group id. Every read goes through queryHistoryWithArgs, which always
 * makes the account the first condition and selects seven columns in a fixed order;
 * getChatMsgEntityFormCursor then reads those columns back by position. Writes go through the
 * insert, update and delete helpers on the shared MyDataBase handle inherited from TableRoot, so
 * open() must have been called on the singleton before any method here. Several reads, the count
 * and deleteOldHistory limit rows to a 60-day window on the insert time.
 */
package com.renvovan.rainbowchat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;

public class GroupChatHistoryTable extends TableRoot
{
	/**
	 * Holds the logged-in account; queryHistoryWithArgs always puts it first in the where clause.
	 */
	private static final String COLUMN_KEY_ACOUNT$UID = "_acount_uid";
	/**
	 * Group id; insertHistory stores its tragetUid argument here.
	 */
	public static final String COLUMN_KEY_GID = "_gid";
	/**
	 * Sender uid, written from uidForBBSCome and matched by the member-name updates.
	 */
	public static final String COLUMN_KEY_UID = "_uid";
	public static final String COLUMN_KEY_NAME = "name";
	public static final String COLUMN_KEY_DATE = "date";
	/**
	 * Holds the message type as text: written as String.valueOf(getMsgType()), parsed back to int
	 * on read, and filtered with an IN list built by setSelection.
	 */
	public static final String COLUMN_KEY_IS$COME$MSG = "is_come_msg";
	public static final String COLUMN_KEY_TEXT = "text";
	/**
	 * The unique constraint on this column makes a second insert with the same fingerprint fail,
	 * and SQLiteDatabase.insert then returns -1.
	 */
	public static final String COLUMN_FINGER$PRINT$OF$PROTOCAL = "finger_print_of_protocal";
	/**
	 * Filled by SQLite with local time at insert and never set by this class, so the 60-day
	 * windows measure age from insert, not from the message date column.
	 */
	public static final String COLUMN_KEY_UPDATE$TIME = "_update_time";
	private static final String COLUMN_KEY_ID = "_id";	
	public final static String TABLE_NAME = "groupchat_msg";
	/**
	 * Executed by MyDataBase.createAllTables when the schema is built or rebuilt.
	 */
	public final static String DB_CREATE = "CREATE TABLE " + TABLE_NAME + " ( " + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUMN_KEY_ACOUNT$UID + " TEXT  ,"
			+ COLUMN_KEY_GID + " TEXT ,"
			+ COLUMN_KEY_UID + " TEXT ,"  + COLUMN_KEY_NAME + " TEXT," + COLUMN_KEY_DATE + " INTEGER,"		
			+ COLUMN_KEY_IS$COME$MSG + " TEXT," + COLUMN_FINGER$PRINT$OF$PROTOCAL + " TEXT,"
			+ COLUMN_KEY_TEXT + " TEXT," 
			+ COLUMN_KEY_UPDATE$TIME + " TIMESTAMP default (datetime('now', 'localtime')),"
			+ " CONSTRAINT fingerprint UNIQUE (" + COLUMN_FINGER$PRINT$OF$PROTOCAL + ")"  // 唯一性约束
			+ ")";

	

	private static String TAG = GroupChatHistoryTable.class.getSimpleName();
	private static GroupChatHistoryTable instance;


	private GroupChatHistoryTable(Context context)
	{
		super(context);
	}

	/**
	 * The context from the first call is kept for the life of the process; later arguments are
	 * ignored.
	 */
	public static GroupChatHistoryTable getInstance(Context context)
	{
		if (instance == null)
			instance = new GroupChatHistoryTable(context);
		return instance;
	}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}
	
	/**
	 * Passes no bound arguments beyond the account, so extraSection must contain no "?"
	 * placeholders.
	 */
	private Cursor queryHistoryImpl(String accountUid, String extraSection) {
		return queryHistoryWithArgs(accountUid, extraSection);

	}

	/**
	 * Because groupBy, having, orderBy and limit are all null, any "order by ... limit" text at
	 * the end of extraSection ends the final statement. The column order here is the order
	 * getChatMsgEntityFormCursor reads by index.
	 */
	private Cursor queryHistoryWithArgs(String accountUid, String extraSection, String... extraArgs) {
		String[] selectionArgs = new String[extraArgs.length + 1];
		// Example: accountUid "100" and extraArgs {"g7"} give {"100", "g7"}. A null account
		// becomes the text "null".
		selectionArgs[0] = String.valueOf(accountUid);
		System.arraycopy(extraArgs, 0, selectionArgs, 1, extraArgs.length);
		String section = COLUMN_KEY_ACOUNT$UID + "=?" + (extraSection==null?"":" and "+extraSection);
		Log.d(TAG, section);
		return db.getDb(false).query(getTableName(), new String[] { BaseColumns._ID, COLUMN_KEY_NAME, COLUMN_KEY_DATE, COLUMN_KEY_TEXT
				, COLUMN_FINGER$PRINT$OF$PROTOCAL, COLUMN_KEY_IS$COME$MSG, COLUMN_KEY_UID}, section, selectionArgs, null, null, null, null);
	}

	private long updateWithArgs(ContentValues args, String where, String... whereArgs) {
		return db.getDb(true).update(TABLE_NAME, args, where, whereArgs);
	}

	private long deleteWithArgs(String where, String... whereArgs) {
		return db.getDb(true).delete(TABLE_NAME, where, whereArgs);
	}
	
	/**
	 * Returns every matching message from the last 60 days, newest first, narrowed by any active
	 * search. setSelection returns either "" or text starting with " and ", so it joins directly
	 * after the date clause; for example, type 0 with "hi" adds " and is_come_msg in (0,2) and
	 * text like '%hi%' ".
	 */
	public ArrayList<ChatMsgEntity> findHistory(String accountUid, String tragetUid) 
	{		
		String section = setSelection(GroupChatHistoryTable.COLUMN_KEY_TEXT, GroupChatHistoryTable.COLUMN_KEY_IS$COME$MSG);
		
		Log.d(TAG, "section:"+section);
		
		ArrayList<ChatMsgEntity> gridViewData = new ArrayList<ChatMsgEntity>();		
		// The cutoff is datetime(today, '-60 day'), so only rows inserted after that moment are
		// read.
		String today = ToolKits.getDate();
		Const c = MyApplication.getInstance(context)._const;
		
		// 只查最近60天内的记录
		Cursor cursor = queryHistoryWithArgs( accountUid, COLUMN_KEY_GID + "=? and " + COLUMN_KEY_UPDATE$TIME + ">datetime('" + today + "','-60 day')" + section+"  order by "+GroupChatHistoryTable.COLUMN_KEY_DATE+" desc", String.valueOf(tragetUid)); 
       
		// On an empty cursor, isAfterLast is already true after moveToFirst, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			gridViewData.add(this.getChatMsgEntityFormCursor(cursor));			
			cursor.moveToNext();
		}
		cursor.close();
		return gridViewData;
	}
	
	/**
	 * 数据库分页
	 * 从start开始获取lim条数据
	 * @param accountUid
	 * @param tragetUid
	 * @param start
	 * @param lim
	 * @return
	 */
	public ArrayList<ChatMsgEntity> findHistory(String accountUid, String tragetUid,int start,int lim)
	{
		// SQLite reads "limit start , lim" as offset, then count: start=20, lim=20 returns the
		// 21st to 40th newest rows. No search filter is applied here, unlike the first overload.
		Log.d(TAG, "findHistory-Paging");
		ArrayList<ChatMsgEntity> gridViewData = new ArrayList<ChatMsgEntity>();		
		String today = ToolKits.getDate();
		Const c = MyApplication.getInstance(context)._const;
		
		// 只查最近60天内的记录
		Cursor cursor = queryHistoryWithArgs( accountUid, COLUMN_KEY_GID + "=? and " + COLUMN_KEY_UPDATE$TIME + ">datetime('" + today + "','-60 day')  order by "+GroupChatHistoryTable.COLUMN_KEY_DATE+" desc limit "+ start+" , "+lim, String.valueOf(tragetUid));
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			gridViewData.add(this.getChatMsgEntityFormCursor(cursor));			
			cursor.moveToNext();
		}
		cursor.close();
		return gridViewData;
	}
	
	
	/** 每页显示20条，currentChatMsg不为空时只取其id之前的消息。
	 *
	 * @param accountUid
	 * @param tragetUid
	 * @param currentChatMsg
	 * @return
	 */
	public ArrayList<ChatMsgEntity> findHistory(String accountUid, String tragetUid,ChatMsgEntity currentChatMsg) 
	{
		// There is no 60-day window here. With currentChatMsg id 345, only rows whose _id is below
		// 345 are taken, then sorted by date and capped at 20.
		ArrayList<ChatMsgEntity> gridViewData = new ArrayList<ChatMsgEntity>();		

		Cursor cursor = queryHistoryWithArgs( accountUid, COLUMN_KEY_GID + "=?" +(currentChatMsg==null?"":" and " + COLUMN_KEY_ID + "< " + currentChatMsg.getId())+" " +
					" order by "+GroupChatHistoryTable.COLUMN_KEY_DATE+" desc limit 20", String.valueOf(tragetUid)); 
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			gridViewData.add(this.getChatMsgEntityFormCursor(cursor));			
			cursor.moveToNext();
		}
		cursor.close();
		return gridViewData;
	}


	/**
	 * 从数据库中存取出的数据结构封装成内存封装结构
	 * @param cursor
	 * @return
	 */
	private ChatMsgEntity getChatMsgEntityFormCursor(Cursor cursor){
		// Reads by position, so it must stay in step with the column list in queryHistoryWithArgs.
		// Send and download states are not stored in the table, so every loaded row is given fixed
		// values.
		ChatMsgEntity m = new ChatMsgEntity();
		m.setId(cursor.getLong(0));							
		m.setName(cursor.getString(1));
		m.setDate(cursor.getLong(2));
		m.setText(cursor.getString(3));
		m.setFingerPrintOfProtocal(cursor.getString(4));
		m.setMsgType(CommonUtils.getIntValue(cursor.getString(5), -1));
		m.setUidForBBSCome(cursor.getString(6));	
		m.setSendStatus(1);  // 1就是发送成功
		m.setSendStatusSecondary(0);
		m.getDownloadStatus().setStatus(0);
		
		return m;
	}
	
	/**
	 * 插入新数据库
	 * @param accountUid 本登录用户的uid
	 * @param tragetUid  交谈对像的uid
	 * @param entity	  业务实体
	 * @return
	 */
	public long insertHistory(String accountUid, String tragetUid, ChatMsgEntity entity)
	{
		// Only null or String text is accepted. Anything else is logged and returns -1, the same
		// value as a failed insert.
		if(entity != null &&
				(entity.getText() == null || (entity.getText() instanceof String)))    // 格式是String类型
		{		
			return this.insertHistory(accountUid, tragetUid, entity.getName()
					, entity.getDate(), entity.getText(), String.valueOf(entity.getMsgType()), entity.getFingerPrintOfProtocal(), entity.getUidForBBSCome());
		}
		else
			Log.w(GroupChatHistoryTable.class.getSimpleName(), "未知的text类型：" + (entity == null ? null : entity.getText()));
		return -1;
	}

	/**
	 * 插入新数据库
	 * @param accountUid 本登录用户的uid
	 * @param tragetUid  交谈对像的uid
	 * @return
	 */
	public long insertHistory(String accountUid, String tragetUid, String name, long date, String text, String msgType, String fingerPrintOfProtocal, String uidForBBSCome)
	{
		// _id and _update_time are left to SQLite. The result is the new row id, or -1 when the
		// insert fails, for example on a duplicate fingerprint.
		ContentValues args = new ContentValues();
		
		args.put(COLUMN_KEY_ACOUNT$UID, accountUid);
		args.put(COLUMN_KEY_GID, tragetUid);		
		args.put(COLUMN_KEY_NAME, name);
		args.put(COLUMN_KEY_DATE, date);		
		args.put(COLUMN_KEY_TEXT, text);
		args.put(COLUMN_KEY_IS$COME$MSG, msgType);
		args.put(COLUMN_FINGER$PRINT$OF$PROTOCAL, fingerPrintOfProtocal);	
		args.put(COLUMN_KEY_UID, uidForBBSCome);
		return super.insert(TABLE_NAME, null, args);
	}
	
	public long updateHistory(String accountUid, String tragetUid, ChatMsgEntity entity) 
	{
		// The entity needs an id of at least 1 or a non-empty fingerprint; otherwise the update is
		// only logged and -1 is returned.
		if(entity != null &&
				(entity.getText() == null || (entity.getText() instanceof String)))    // 格式是String类型
		{
			if(entity.getId() < 1 && TextUtils.isEmpty(entity.getFingerPrintOfProtocal()))
				Log.w(ChatHistoryTable.class.getSimpleName(), "更新条件错误：id="+entity.getId()+",protocal="+entity.getFingerPrintOfProtocal());
			else
				return this.updateHistory(entity.getId(), accountUid, tragetUid, entity.getText(), entity.getFingerPrintOfProtocal()); 
		}
		else
			Log.w(ChatHistoryTable.class.getSimpleName(), "未知的text类型：" + (entity == null ? null : entity.getText()));
		return -1;
	}
	
	/**
	 * 更新数据库指定id（id无效时按指纹码）的数据
	 * @param id  数据库自增id
	 * @param accountUid  
	 * @param tragetUid
	 * @param text 需要更新的新文本
	 * @param fingerPrintOfProtocal
	 * @return
	 */
	public long updateHistory(long id, String accountUid, String tragetUid, String text, String fingerPrintOfProtocal)
	{
		// Only the text changes; the account column is written with the same value it is matched
		// on. A positive id takes priority, so id=0 with fingerprint "abc" matches on the
		// fingerprint. The last branch passes no where clause and so applies to all rows of the
		// table; the entity overload never reaches it.
		ContentValues args = new ContentValues();
		
		args.put(COLUMN_KEY_ACOUNT$UID, accountUid);	
		args.put(COLUMN_KEY_TEXT, text);
		
		if (id > 0)
			return updateWithArgs(args, COLUMN_KEY_ACOUNT$UID + "=? and " + BaseColumns._ID + "=?"
					, String.valueOf(accountUid), String.valueOf(id));
		else if (!TextUtils.isEmpty(fingerPrintOfProtocal))
			return updateWithArgs(args, COLUMN_KEY_ACOUNT$UID + "=? and " + COLUMN_FINGER$PRINT$OF$PROTOCAL + "=?"
					, String.valueOf(accountUid), fingerPrintOfProtocal);
		else
			return super.update(TABLE_NAME, args, null);
	}

	
	/**
	 * Returns the number of rows changed, which is 0 when that member has no messages in the
	 * group.
	 */
	public long updateMemberName(String accountUid, String gid
			, String uid, String newName)
	{
		ContentValues args = new ContentValues();
		
		args.put(COLUMN_KEY_NAME, newName);		
		
		return updateWithArgs(args
				, COLUMN_KEY_ACOUNT$UID + "=?"
				+ " and " + COLUMN_KEY_GID + "=?"
				+ " and " + COLUMN_KEY_UID + "=?"
				, String.valueOf(accountUid), String.valueOf(gid), String.valueOf(uid)
				);
		
	}
	
	/**
	 * Same rename as updateMemberName, but across every group of the account.
	 */
	public long updateAllGroupMemberName(String accountUid, String uid, String newName)
	{
		ContentValues args = new ContentValues();
		
		args.put(COLUMN_KEY_NAME, newName);		
		
		return updateWithArgs(args
				, COLUMN_KEY_ACOUNT$UID + "=?"
				+ " and " + COLUMN_KEY_UID + "=?"
				, String.valueOf(accountUid), String.valueOf(uid));
		
	}
	
	
	/**
	 * Uses "<=" so the rows deleted are exactly those the ">" window in the reads leaves out.
	 */
	public long deleteOldHistory(String accountUid, String gid)
	{
		String today = ToolKits.getDate();
		Const c = MyApplication.getInstance(context)._const;
		
		// 删除60天以前的记录
		return deleteWithArgs(COLUMN_KEY_ACOUNT$UID+"=?"
				+" and "+ COLUMN_KEY_GID+"=?"
				+" and "+ COLUMN_KEY_UPDATE$TIME + "<=datetime('" + today + "','-60 day')"
				, String.valueOf(accountUid), String.valueOf(gid));
	}
	
	/**
	 * @param accountUid 本登录用户的uid
	 * @param gid
	 * @return
	 */
	public long deleteHistory(String accountUid, String gid)
	{
		// Removes all of the group's messages for this account, whatever their age.
		return deleteWithArgs(COLUMN_KEY_ACOUNT$UID + "=?"
				+ " and " + COLUMN_KEY_GID + "=?"
				, String.valueOf(accountUid), String.valueOf(gid));
	}
	
	/**
	 * Because fingerprints are unique, this deletes at most one row.
	 */
	public long deleteHistoryMessage(String accountUid, String fingerPrint)
	{
		return deleteWithArgs(COLUMN_KEY_ACOUNT$UID + "=? and " + COLUMN_FINGER$PRINT$OF$PROTOCAL + "=?"
				, String.valueOf(accountUid), String.valueOf(fingerPrint));
	}

	/**
	 * Counts over the same window as the paging overload but with no search filter, so it gives
	 * that overload's total.
	 */
	public int getCount(String accountUid, String gid) {
		String today = ToolKits.getDate();
		Const c = MyApplication.getInstance(context)._const;
		
		// 只统计最近60天内的记录
		Cursor cursor = queryHistoryWithArgs( accountUid, COLUMN_KEY_GID + "=? and " + COLUMN_KEY_UPDATE$TIME + ">datetime('" + today + "','-60 day')" + "  order by "+GroupChatHistoryTable.COLUMN_KEY_DATE+" desc", String.valueOf(gid)); 
        
		int count = cursor.getCount();
		cursor.close();
		
		return count;
	}
}
