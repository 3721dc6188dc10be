/*
 * Base for table classes. It holds a context and a MyDataBase handle that open() takes from
 * MyDataBase.open and close() gives back. Subclasses supply the table name. It also offers insert,
 * update, delete and query helpers that pass no bound arguments, and setSelection, which turns the
 * search state from ToolKits.getFindHistory into extra SQL conditions.
 */
package com.renvovan.rainbowchat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renvovan.rainbowchat.logic.chat_history.FindHistory;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.Vector;

public abstract class TableRoot
{
	protected Context context;
	/**
	 * Stays null until open() is called; every database helper here dereferences it.
	 */
	protected MyDataBase db;

	public TableRoot(Context ctx)
	{
		this.context = ctx;
	}
	
	/**
	 * Returns -1 without writing; insertRows depends on subclasses overriding it.
	 */
	public long insertRow(Vector record)
	{
		return -1;
	}

	public abstract String getTableName();

	/**
	 * All rows go through one transaction, which commits at endTransaction because
	 * setTransactionSuccessful was called first.
	 */
	public void insertRows(Vector<Vector> v)
	{
		SQLiteDatabase db = this.db.getDb(true);
		db.beginTransaction();
		for (Vector record : v)
			insertRow(record);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Returns true when at least one row was removed.
	 */
	public boolean deleteDatas()
	{
		return db.getDb(true).delete(getTableName(), null, null) > 0;
	}

	public void open() throws SQLException
	{
		db = MyDataBase.open(context);
	}

	public void close()
	{
		if (db != null)
			db.close();
	}

	public Cursor query(String[] columns, String section)
	{
		Log.d("TableRoot", section);
		return db.getDb(false).query(getTableName(), columns, section, null, null, null, null, null);
	}

	public long insert(String table, String ncHack, ContentValues args)
	{
		return db.getDb(true).insert(table, ncHack, args);
	}

	public long delete(String table, String where)
	{
		return db.getDb(true).delete(table, where, null);
	}
	
	public long update(String table, ContentValues args, String where)
	{
		return db.getDb(true).update(table, args, where, null);
	}
	
	/**
	 * Returns "" when no search is active, otherwise a clause such as " and is_come_msg in
	 * (17,18)" for type 3. Only type 0 also adds a like on column1. Any other type gives an empty
	 * IN list, which SQLite treats as false, so no rows match.
	 */
	public String setSelection(String column1, String column2)
	{
		FindHistory fh = ToolKits.getFindHistory();
        boolean findHistory = fh != null && fh.isFindHistory();
	       
        String section = "";
        
        String section2 = "";
        
        if(findHistory)
        {
        	int msg_type = fh.getMsgType();
        	// 单引号转义，避免搜索内容破坏SQL语句
        	String search = String.valueOf(fh.getMsg()).replace("'", "''");
        	switch(msg_type)
        	{
        	case 0:
        		section = "0,2";
        		section2 = " and " + column1 + " like '%" + search + "%' ";
        		break;        		
        	case 1:
        		section = "12,13";
        		break;
        	case 2:
        		section = "4,5,15,16";
        		break;
        	case 3:
        		section = "17,18";
        		break;        		
        	case 4:
        	case 5:
        		section = "0,2";
        		break;
        	}
        	// The type list goes first, followed by the like clause when there is one.
        	section2 = " and " + column2 + " in (" + section +")" + section2;         	
        }
        
        return section2;
	}
}
