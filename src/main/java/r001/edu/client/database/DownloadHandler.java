/*
 * Stores one row per downloadable resource in its own database file and pairs each with
 * download_record rows. DownloadRecordHandler keeps those rows in a separate file and links them
 * back through download_id. The two are joined in code, not in SQL: the list queries ask
 * DownloadRecordHandler for parent ids with unfinished or finished records, load each parent with
 * queryById, and then fill it with the matching records. insert works as an upsert keyed by
 * resource and then saves the attached records under the stored id. A parent row is deleted only
 * once no records point to it.
 */
package r001.edu.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DownloadHandler extends SQLiteOpenHelper {

	/**
	 * Version 2 added the register column. onUpgrade brings a version 1 file up to the same schema
	 * that onCreate builds.
	 */
	private static final int VERSION = 2;
	private static final String SQL = "create table download(id integer primary key, " + 
			"resource int NOT NULL, " + 
			"picture varchar(50) not null, " + 
			"resourcename varchar(30) NOT NULL, " + 
			"category varchar(10) NOT NULL, " + 
			"count int NOT NULL, " + 
			"price real default 0, " + 
			"register integer default 0)";
	
	private SQLiteDatabase db;
	private Context context;
	
	public DownloadHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);		
	}
	
	public DownloadHandler(Context context, String name, int version) {
		this(context, name, null, version);
	}
	
	/**
	 * Only this constructor sets context and db, which every query and all the record handling
	 * use.
	 */
	public DownloadHandler(Context context) {
		this(context, "download", VERSION);
		this.context = context;
		db = this.getWritableDatabase();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from version 1 exists, and existing rows get register 0 from the column
		// default.
		if(1 == oldVersion) {
			String sql = "ALTER TABLE download ADD COLUMN register integer default 0";
			db.execSQL(sql);
		}
	}
	
	/**
	 * Has a side effect as well as answering: on a match it copies the stored id into the Download
	 * and overwrites that row with the Download's fields. Only the first row with the resource is
	 * used.
	 */
	public boolean isHaveDownload(Download download) {
		Cursor cursor = db.query("download", new String[]{"id", "resource"}, 
				"resource=?", new String[]{download.getResource() + ""}, null, null, null);
		boolean flag = false;
		// update
		if(cursor.moveToNext()) {
			download.setId(cursor.getInt(cursor.getColumnIndex("id")));
			this.update(download);
			flag = true;
		}
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
		return flag;
	}
	
	public void insert(Download download) {
		// Through isHaveDownload, an existing resource is updated instead of inserted, so this
		// call acts as an upsert keyed by resource.
		if(!this.isHaveDownload(download)) {
			ContentValues value = new ContentValues();
			value.put("resource", download.getResource());
			value.put("picture", download.getPicture());
			value.put("resourcename", download.getResourcename());
			value.put("category", download.getCategory());
			value.put("count", download.getCount());
			value.put("price", download.getPrice());
			value.put("register", download.getRegister());
			db.insert("download", null, value);
		}

		// The row is reloaded so the records link to the stored id, which the passed Download may
		// lack when it was just inserted. DownloadRecordHandler.insert skips records whose
		// detail_id is already stored.
		Download down = this.queryByResource(download.getResource());
		if(download.getDownloadRecords() == null || download.getDownloadRecords().size() == 0) {
			return;
		}
		DownloadRecordHandler drh = new DownloadRecordHandler(context);
		
		int len = download.getDownloadRecords().size();
		for(int i = 0; i < len; i++) {
			download.getDownloadRecords().get(i).setDownload(down);
			drh.insert(download.getDownloadRecords().get(i));
		}
		drh.close();
	}
	
	public void update(Download download) {
		ContentValues value = new ContentValues();
		value.put("resource", download.getResource());
		value.put("picture", download.getPicture());
		value.put("resourcename", download.getResourcename());
		value.put("category", download.getCategory());
		value.put("count", download.getCount());
		value.put("price", download.getPrice());
		value.put("register", download.getRegister());
		// Matches by id, so getId must hold the stored key. Every column, resource included, is
		// overwritten.
		db.update("download", value, "id=?", new String[]{download.getId() + ""});
	}
	
	/**
	 * Each id from queryDownloadingId is loaded with queryByIdDownloading. The list therefore
	 * keeps that id order, highest first, and each Download carries only its unfinished records.
	 */
	public List<Download> queryDownloading() {
		DownloadRecordHandler drh = new DownloadRecordHandler(context);
		List<Integer> list = drh.queryDownloadingId();
		drh.close();
		List<Download> downloads = new ArrayList<Download>();
		int len = list.size();
		for(int i = 0; i < len; i++) {
			Download download = this.queryByIdDownloading(list.get(i));
			downloads.add(download);
		}
		return downloads;
	}
	
	/**
	 * Mirrors queryDownloading for finished records, built from queryDownloadedId and
	 * queryByIdDownloaded.
	 */
	public List<Download> queryDownloaded() {
		DownloadRecordHandler drh = new DownloadRecordHandler(context);
		List<Integer> list = drh.queryDownloadedId();
		drh.close();
		List<Download> downloads = new ArrayList<Download>();
		int len = list.size();
		for(int i = 0; i < len; i++) {
			Download download = this.queryByIdDownloaded(list.get(i));
			downloads.add(download);
		}
		return downloads;
	}
	
	/**
	 * Returns null when no row has the id. Records are not loaded here.
	 */
	public Download queryById(int id) {
		Cursor cursor = db.query("download", new String[]{"id", "resource", "picture", "resourcename", "category", "count", "price", "register"}, 
				"id=?", new String[]{id + ""}, null, null, null);
		Download download = null;
		if(cursor.moveToNext()) {
			download = new Download();
			download.setId(cursor.getInt(cursor.getColumnIndex("id")));
			download.setResource(cursor.getInt(cursor.getColumnIndex("resource")));
			download.setPicture(cursor.getString(cursor.getColumnIndex("picture")));
			download.setResourcename(cursor.getString(cursor.getColumnIndex("resourcename")));
			download.setCategory(cursor.getString(cursor.getColumnIndex("category")));
			download.setCount(cursor.getInt(cursor.getColumnIndex("count")));
			download.setPrice(cursor.getFloat(cursor.getColumnIndex("price")));
			download.setRegister(cursor.getInt(cursor.getColumnIndex("register")));
		}
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return download;
	}
	
	/**
	 * The id must exist, since the record query reads the id from the loaded Download.
	 */
	public Download queryByIdDownloading(int id) {
		Download download = this.queryById(id);
		
		DownloadRecordHandler drh = new DownloadRecordHandler(context);
		drh.queryDownloadingByDwonload(download);
		drh.close();
		
		return download;
	}
	
	public Download queryByIdDownloaded(int id) {
		Download download = this.queryById(id);
		
		DownloadRecordHandler drh = new DownloadRecordHandler(context);
		drh.queryDownloadedByDwonload(download);
		drh.close();
		
		return download;
	}
	
	/**
	 * Returns the first row with this resource, or null. Records are not loaded.
	 */
	public Download queryByResource(int resource) {
		Cursor cursor = db.query("download", new String[]{"id", "resource", "picture", "resourcename", "category", "count", "price", "register"}, 
				"resource=?", new String[]{resource + ""}, null, null, null);
		Download download = null;
		if(cursor.moveToNext()) {
			download = new Download();
			download.setId(cursor.getInt(cursor.getColumnIndex("id")));
			download.setResource(cursor.getInt(cursor.getColumnIndex("resource")));
			download.setPicture(cursor.getString(cursor.getColumnIndex("picture")));
			download.setResourcename(cursor.getString(cursor.getColumnIndex("resourcename")));
			download.setCategory(cursor.getString(cursor.getColumnIndex("category")));
			download.setCount(cursor.getInt(cursor.getColumnIndex("count")));
			download.setPrice(cursor.getFloat(cursor.getColumnIndex("price")));
			download.setRegister(cursor.getInt(cursor.getColumnIndex("register")));
		}
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
		return download;
	}
	
	/**
	 * Fills the given Download with both finished and unfinished records, adding to any it already
	 * holds. The row is deleted only if that list is still empty, so a Download passed in with
	 * records attached is never deleted here.
	 */
	public void delete(Download download) {
		DownloadRecordHandler drh = new DownloadRecordHandler(context);
		drh.queryDownloadedByDwonload(download);
		drh.queryDownloadingByDwonload(download);
		drh.close();
		
		if(download.getDownloadRecords() != null && download.getDownloadRecords().size() != 0) {
			return;
		}
		db.delete("download", "id=?", new String[]{download.getId() + ""});
	}
	
	public void close() {
		db.close();
	}
}
