/*
 * Keeps an SQLite table, in its own database file named "cache", that maps a picture key to a
 * local file path and a last-used time, and deletes those files along with their rows. A lookup by
 * picture writes the current time back to the row, so rows still being read survive the expiry
 * sweep, which drops rows and files untouched for 72 hours. insert skips pictures already present,
 * so each picture gets at most one row through it. Only the one-argument constructor opens the
 * database and sets the context that the methods depend on, and close releases the connection.
 */
package r001.edu.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

import r001.edu.client.dao.FileHandler;
import r001.edu.client.dao.StringHandle;

public class CacheHandler extends SQLiteOpenHelper {

	private static final int VERSION = 1;
	private static final String SQL = "create table cache(id integer primary key, " + 
			"picture varchar(50) not null, " + 
			"local varchar(50) not null, " + 
			"update_time datetime DEFAULT CURRENT_TIMESTAMP)";
	
	private SQLiteDatabase db;
	private Context context;
	
	public CacheHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);		
	}
	
	public CacheHandler(Context context, String name, int version) {
		this(context, name, null, version);
	}
	
	/**
	 * Opens the database at once, which runs onCreate the first time the file is used. The other
	 * constructors leave db and context unset, so the query and delete methods need this one.
	 */
	public CacheHandler(Context context) {
		this(context, "cache", VERSION);
		this.context = context;
		db = this.getWritableDatabase();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Deduplicates by picture. The lookup also refreshes the existing row's update_time, so
	 * re-inserting a known picture counts as a use. New rows get update_time from the column
	 * default.
	 */
	public void insert(Cache cache) {
		Cache temp = queryByPicture(cache.getPicture());
		if(temp == null) {
			ContentValues value = new ContentValues();
			value.put("picture", cache.getPicture());
			value.put("local", cache.getLocal());		
			db.insert("cache", null, value);
		}
	}
	
	public void update(Cache cache) {
		ContentValues value = new ContentValues();
		value.put("picture", cache.getPicture());
		value.put("local", cache.getLocal());
		value.put("update_time", StringHandle.formatDate(new Date()));
		db.update("cache", value, "id=?", new String[]{cache.getId() + ""});
	}
	
	public void updateTime(Cache cache) {
		ContentValues value = new ContentValues();
		value.put("update_time", StringHandle.formatDate(new Date()));
		db.update("cache", value, "id=?", new String[]{cache.getId() + ""});
	}
	
	public void deleteCachesOverdue() {
		Date date = new Date();
		// 259200000 ms is 72 hours, so rows last touched more than three days before now expire.
		// Files are deleted first, while the rows still name them, and then the rows are deleted
		// with the same cutoff.
		date.setTime(date.getTime()-259200000);
		Cursor cursor = db.query("cache", new String[]{"local"}, "update_time<?", 
				new String[]{StringHandle.formatDate(date)}, null, null, null);
		
		FileHandler fh = new FileHandler(context);
		while(cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex("local"));
			fh.deleteFile(path);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
		db.delete("cache", "update_time<?", new String[]{StringHandle.formatDate(date)});
	}

	/**
	 * Works in the same order as the expiry sweep but with no filter: every file named in the
	 * table is deleted, then every row.
	 */
	public void deleteAllCaches() {
		Cursor cursor = db.query("cache", new String[]{"local"}, null, new String[]{}, null, null, null);
		
		FileHandler fh = new FileHandler(context);
		while(cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex("local"));
			fh.deleteFile(path);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
		db.delete("cache", null, new String[]{});
	}
	
	/**
	 * Returns only the first match, or null. update_time is not read into the Cache, and a hit
	 * stamps its row with the current time.
	 */
	public Cache queryByPicture(String picture) {
		Cursor cursor = db.query("cache", new String[]{"id", "picture", "local", "update_time"}, 
				"picture=?", new String[]{picture}, null, null, null);
		Cache cache = null;
		if(cursor.moveToNext()) {
			cache = new Cache();
			cache.setId(cursor.getInt(cursor.getColumnIndex("id")));
			cache.setPicture(cursor.getString(cursor.getColumnIndex("picture")));
			cache.setLocal(cursor.getString(cursor.getColumnIndex("local")));
			this.updateTime(cache);
		}
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
		return cache;
	}
	
	/**
	 * Deletes by id, so the Cache needs its id set, as queryByPicture provides. The file is
	 * removed even if no row matched.
	 */
	public void delete(Cache cache) {
		db.delete("cache", "id=?", new String[]{cache.getId() + ""});
		
		FileHandler fh = new FileHandler(context);
		fh.deleteFile(cache.getLocal());
	}
	
	public void close() {
		db.close();
	}
}
