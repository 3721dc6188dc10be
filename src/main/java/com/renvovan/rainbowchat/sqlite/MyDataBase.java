/*
 * Owns one SQLiteOpenHelper for rainbowchat_pro.db, shared by the table classes through a
 * reference-counted singleton. Each open() raises a counter and each close() lowers it; the helper
 * is closed and the singleton dropped only when the count reaches zero. createAllTables builds the
 * schema, and on any version change onUpgrade drops the three tables and recreates them,
 * discarding all stored rows.
 */
package com.renvovan.rainbowchat.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * <b>功能描述：</b>对应本地数据SQlite的DBA帮助类，主要用于数据库的创建。
 *
 */
public class MyDataBase
{
	public static final String TAG = MyDataBase.class.getSimpleName();

	private static final String DB_NAME = "rainbowchat_pro.db";
	/**
	 * Raising this value makes existing installs run onUpgrade, which deletes all chat and alarm
	 * history.
	 */
	private static final int DB_VERSION = 9;
	
	private DatabaseHelper mOpenHelper = null;

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context) 
		{
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			Log.d(TAG, "Create Database.");
			
			MyDataBase.createAllTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			Log.d(TAG, "Upgrade Database.");

			// Drops all three tables whatever the two versions are, so onCreate can recreate them
			// without name clashes.
			MyDataBase.dropAllTables(db, oldVersion, newVersion);
			
			onCreate(db);
		}
	}

	/**
	 * Number of open() calls not yet matched by close(); both methods change it under the class
	 * lock.
	 */
	private static int current = 0;
	private static MyDataBase sInstance;

	private MyDataBase(Context ctx)
	{
		mOpenHelper = new DatabaseHelper(ctx);
	}

	/**
	 * The context from the first call builds the helper; later contexts are ignored until a full
	 * close.
	 */
	public synchronized static MyDataBase open(Context ctx)
	{
		if (sInstance == null)
			sInstance = new MyDataBase(ctx);
		current++;
		return sInstance;
	}

	/**
	 * The helper is closed only on the call that brings the count to zero. The finally block
	 * resets the count to 0, so extra close() calls cannot leave it negative for the next open().
	 */
	public void close()
	{
		synchronized (MyDataBase.class) {
		current--;
		if (current > 0)
			return;
		try
		{
			if (sInstance != null)
			{
				mOpenHelper.close();
				sInstance = null;
			}
		}
		catch(Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			current = 0;
		}
		}
	}

	public SQLiteOpenHelper getSQLiteOpenHelper()
	{
		return mOpenHelper;
	}

	public SQLiteDatabase getDb(boolean write)
	{
		if (write)
			return mOpenHelper.getWritableDatabase();
		return  mOpenHelper.getReadableDatabase();
	}
	
	
	public static void createAllTables(SQLiteDatabase db)
	{
		Log.d(TAG, "新建数据库表结构.");

		// The table names here must match those dropped in dropAllTables.
		db.execSQL( "CREATE TABLE chat_msg ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT  ,_uid TEXT  ,name TEXT,date INTEGER,is_come_msg TEXT,finger_print_of_protocal TEXT,send_status INTEGER,text TEXT,_update_time TIMESTAMP default (datetime('now', 'localtime')), CONSTRAINT fingerprint UNIQUE (finger_print_of_protocal))" );
		db.execSQL( "CREATE TABLE alarms_history ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT  ,key1 TEXT  ,key2 TEXT,key3 TEXT,message_type TEXT,title TEXT,msg_content TEXT,date INTEGER,flag_num TEXT,extra_obj_json TEXT,is_always_top TEXT,_update_time TIMESTAMP default (datetime('now', 'localtime')))" );
		db.execSQL( GroupChatHistoryTable.DB_CREATE );
	}

	public static void dropAllTables(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.d(TAG, "开始删除之前的数据库表结构.");

		db.execSQL("DROP TABLE IF EXISTS chat_msg");
		db.execSQL("DROP TABLE IF EXISTS alarms_history");
		db.execSQL("DROP TABLE IF EXISTS " + GroupChatHistoryTable.TABLE_NAME);
	}
}
