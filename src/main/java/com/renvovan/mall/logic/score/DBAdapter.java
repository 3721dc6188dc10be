package com.renvovan.mall.logic.score;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：保存已支付成功、但还没能提交到服务端的数据（充值记录、订单），
 * 由商城首页的定时任务逐条重新提交，提交成功后删除。
 * <p>
 * 每条记录：key_id（数据 id）、content（数据的 JSON 文本）、cls_name（数据的类名）。
 */
public class DBAdapter
{
	private static final String DB_NAME = "mall_local.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "mall_unsubmitted";

	public static final String KEY_ID = "key_id";
	public static final String CONTENT = "content";
	public static final String CLS_NAME = "cls_name";

	private final DBHelper helper;
	private SQLiteDatabase db = null;

	public DBAdapter(Context context)
	{
		this.helper = new DBHelper(context);
	}

	/**
	 * 打开数据库（使用前须调用，用完后调用 {@link #close()}）。
	 */
	public DBAdapter open()
	{
		db = helper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		helper.close();
		db = null;
	}

	/**
	 * 保存一条待提交的数据（同一 id 再次保存时覆盖）。
	 */
	public long insert(String keyId, String content, String clsName)
	{
		ContentValues cv = new ContentValues();
		cv.put(KEY_ID, keyId);
		cv.put(CONTENT, content);
		cv.put(CLS_NAME, clsName);
		return db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * 删除一条数据。
	 */
	public boolean delete(String keyId)
	{
		return db.delete(TABLE, KEY_ID + "=?", new String[]{keyId}) > 0;
	}

	/**
	 * 所有待提交的数据（列：key_id、content、cls_name），用完后须关闭。
	 */
	public Cursor getAll()
	{
		return db.query(TABLE, new String[]{KEY_ID, CONTENT, CLS_NAME}, null, null, null, null, null);
	}

	private static class DBHelper extends SQLiteOpenHelper
	{
		DBHelper(Context context)
		{
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ID + " TEXT PRIMARY KEY, "
					+ CONTENT + " TEXT, " + CLS_NAME + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
}
