/*
 * Persists the items of a Download, each with its size, bytes received so far, storage site and
 * file path, in a separate database file named download_record. A record counts as unfinished when
 * volume differs from download_volume or download_volume is 0, and as finished when the two are
 * equal. Queries split on these two tests, and DownloadHandler builds its lists from them. Records
 * are deduplicated by detail_id, and the parent link is only an integer download_id, so loading or
 * deleting a parent goes through a fresh DownloadHandler. File removal is either immediate through
 * delete or two-step, by marking num as -1000 and sweeping later.
 */
package r001.edu.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import r001.edu.client.dao.FileHandler;

public class DownloadRecordHandler extends SQLiteOpenHelper {

	private static final int VERSION = 1;
	private static final String SQL = "create table download_record(id integer primary key, " + 
			"num int NOT NULL, " + 
			"local varchar(50) not null, " + 
			"volume bigint NOT NULL, " + 
			"download_volume bigint default NULL, " + 
			"site int NOT NULL, " +  // 0 mean sd card, 1 mean RAM
			"detail_id int NOT NULL, " + 
			"download_id int NOT NULL, " + 
			"title varchar(30))";
	
	private SQLiteDatabase db;
	private Context context;
	
	public DownloadRecordHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);		
	}
	
	public DownloadRecordHandler(Context context, String name, int version) {
		this(context, name, null, version);
	}
	
	/**
	 * Only this constructor opens db and sets context, which insert, delete and the parent lookups
	 * need.
	 */
	public DownloadRecordHandler(Context context) {
		this(context, "download_record", VERSION);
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
	
	public void insert(DownloadRecord record) {
		// Skips, without updating, any record whose detail_id is already stored. A record with no
		// Download is stored with download_id 0, which the id queries exclude through
		// download_id>0.
		if(!this.isHaveDownloadRecord(record)) {
			ContentValues value = new ContentValues();
			value.put("num", record.getNum());
			value.put("local", record.getLocal());
			value.put("volume", record.getVolume());
			value.put("download_volume", record.getDownload_volume());
			value.put("detail_id", record.getDetail_id());
			value.put("site", record.getSite());
			value.put("title", record.getTitle());
			if(record.getDownload() == null) {
				value.put("download_id", 0);
			}
			else {
				value.put("download_id", record.getDownload().getId());
			}
			
			db.insert("download_record", null, value);
		}
	}
	
	public void update(DownloadRecord record) {
		ContentValues value = new ContentValues();
		value.put("num", record.getNum());
		value.put("local", record.getLocal());
		value.put("volume", record.getVolume());
		value.put("download_volume", record.getDownload_volume());
		value.put("detail_id", record.getDetail_id());
		value.put("site", record.getSite());
		value.put("title", record.getTitle());
		if(record.getDownload() == null) {
			value.put("download_id", 0);
		}
		else {
			value.put("download_id", record.getDownload().getId());
		}
		// Matches by id, so the record needs its stored id. Every column is rewritten, including
		// download_id, which becomes 0 when getDownload is null.
		db.update("download_record", value, "id=?", new String[]{record.getId() + ""});
	}
	
	public List<Integer> queryDownloadingId() {
		List<Integer> list = new ArrayList<Integer>();
		// Grouping by download_id yields each parent once, highest id first. A record with volume
		// 0 and download_volume 0 passes both this test and the finished one, so its parent can
		// appear in both lists. A row with NULL download_volume passes neither, since a comparison
		// with NULL is not true in SQL.
		Cursor cursor = db.query("download_record", new String[]{"download_id"}, 
				"(volume!=download_volume or download_volume=0) and download_id>0", 
				null, "download_id", null, "download_id desc");
		while(cursor.moveToNext()) {
			list.add(cursor.getInt(cursor.getColumnIndex("download_id")));
		}
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
		return list;
	}
	
	public List<Integer> queryDownloadedId() {
		List<Integer> list = new ArrayList<Integer>();
		// Uses the same grouping and order as queryDownloadingId, for records whose received count
		// equals their size.
		Cursor cursor = db.query("download_record", new String[]{"download_id"}, 
				"volume=download_volume and download_id>0", null, "download_id", null, "download_id desc");
		while(cursor.moveToNext()) {
			list.add(cursor.getInt(cursor.getColumnIndex("download_id")));
		}
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return list;
	}
	
	public void queryDownloadingByDwonload(Download download) {
		// Appends to the Download's list rather than replacing it, newest record first, and points
		// each record back at this same Download object. The Download needs its stored id.
		Cursor cursor = db.query("download_record", 
				new String[]{"id", "num", "local", "volume", "download_volume", "detail_id", "download_id", "site", "title"}, 
				"download_id=? and (volume!=download_volume or download_volume=0)", 
				new String[]{download.getId() + ""}, null, null, "id desc");
		while(cursor.moveToNext()) {
			DownloadRecord record = new DownloadRecord();
			record.setId(cursor.getInt(cursor.getColumnIndex("id")));
			record.setNum(cursor.getInt(cursor.getColumnIndex("num")));
			record.setLocal(cursor.getString(cursor.getColumnIndex("local")));
			record.setVolume(cursor.getLong(cursor.getColumnIndex("volume")));
			record.setDownload_volume(cursor.getLong(cursor.getColumnIndex("download_volume")));
			record.setDetail_id(cursor.getInt(cursor.getColumnIndex("detail_id")));
			record.setSite(cursor.getInt(cursor.getColumnIndex("site")));
			record.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			record.setDownload(download);
			download.add(record);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
	
	public void queryDownloadedByDwonload(Download download) {
		// Calling this and queryDownloadingByDwonload on one Download, as DownloadHandler.delete
		// does, gathers every record with a non-null download_volume.
		Cursor cursor = db.query("download_record", 
				new String[]{"id", "num", "local", "volume", "download_volume", "detail_id", "download_id", "site", "title"}, 
				"download_id=? and volume=download_volume", 
				new String[]{download.getId() + ""}, null, null, "id desc");
		while(cursor.moveToNext()) {
			DownloadRecord record = new DownloadRecord();
			record.setId(cursor.getInt(cursor.getColumnIndex("id")));
			record.setNum(cursor.getInt(cursor.getColumnIndex("num")));
			record.setLocal(cursor.getString(cursor.getColumnIndex("local")));
			record.setVolume(cursor.getLong(cursor.getColumnIndex("volume")));
			record.setDownload_volume(cursor.getLong(cursor.getColumnIndex("download_volume")));
			record.setDetail_id(cursor.getInt(cursor.getColumnIndex("detail_id")));
			record.setSite(cursor.getInt(cursor.getColumnIndex("site")));
			record.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			record.setDownload(download);
			download.add(record);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
	
	/**
	 * The parent comes from the download database and is null when no such row exists.
	 */
	public DownloadRecord queryRecordByDetailId(int id) {
		// Only the first row with this detail_id is read. insert never adds a second row with a
		// detail_id already present.
		DownloadRecord record = null;
		Cursor cursor = db.query("download_record", 
				new String[]{"id", "num", "local", "volume", "download_volume", "detail_id", "download_id", "site", "title"}, 
				"detail_id=?", 
				new String[]{id + ""}, null, null, null);
		if(cursor.moveToNext()) {
			record = new DownloadRecord();
			record.setId(cursor.getInt(cursor.getColumnIndex("id")));
			record.setNum(cursor.getInt(cursor.getColumnIndex("num")));
			record.setLocal(cursor.getString(cursor.getColumnIndex("local")));
			record.setVolume(cursor.getLong(cursor.getColumnIndex("volume")));
			record.setDownload_volume(cursor.getLong(cursor.getColumnIndex("download_volume")));
			record.setDetail_id(cursor.getInt(cursor.getColumnIndex("detail_id")));
			record.setSite(cursor.getInt(cursor.getColumnIndex("site")));
			record.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			int d_id = cursor.getInt(cursor.getColumnIndex("download_id"));
			// The parent lives in another database file, so a short-lived DownloadHandler loads it
			// and is closed straight after.
			DownloadHandler dh = new DownloadHandler(context);
			Download download = dh.queryById(d_id);
			record.setDownload(download);
			dh.close();
		}
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
		return record;
	}
	
	/**
	 * Runs the same test as the int overload, taking the detail_id from the record. The record's
	 * id plays no part.
	 */
	public boolean isHaveDownloadRecord(DownloadRecord record) {
		Cursor cursor = db.query("download_record", new String[]{"id", "detail_id"}, 
				"detail_id=?", new String[]{record.getDetail_id() + ""}, null, null, null);
		
		if(cursor.moveToNext()) {
			
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			return true;
		}
		else {
			
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			return false;
		}
	}
	
	public boolean isHaveDownloadRecord(int detail_id) {
		Cursor cursor = db.query("download_record", new String[]{"id", "detail_id"}, 
				"detail_id=?", new String[]{detail_id + ""}, null, null, null);
		
		if(cursor.moveToNext()) {
			
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			return true;
		}
		else {
			
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			return false;
		}
	}
	
	public void delete(DownloadRecord record) {
		// The or clause removes every row sharing this detail_id, plus the row with this id even
		// if its detail_id differs.
		db.delete("download_record", "detail_id=? or id=?", new String[]{record.getDetail_id() + "", record.getId() + ""});
		// A null or empty local means there is no file to delete. Site 0 paths get the resource/
		// prefix and go to deleteFile, and any other site value goes to deleteRAMFile.
		if(record.getLocal() != null && !record.getLocal().equals("")) {
			FileHandler fh = new FileHandler(context);
			if(record.getSite() == 0) {
				fh.deleteFile("resource/"+record.getLocal());
			}
			else {
				fh.deleteRAMFile(record.getLocal());
			}
		}
		// The parent then deletes itself only if it has no records left. It is read afresh, since
		// DownloadHandler.delete loads the remaining records into the Download it is handed, and
		// the record's own may be the one a page shows.
		if(record.getDownload() != null) {
			DownloadHandler dh = new DownloadHandler(context);
			Download download = dh.queryById(record.getDownload().getId());
			if(download != null) {
				dh.delete(download);
			}
			dh.close();
		}
	}
	
	public void deleteApkFile(DownloadRecord record) {
		// Only marks the row: num -1000 flags it for the next deleteApkFile() sweep, and the file
		// stays until then. The record needs its stored id.
		record.setNum(-1000);
		update(record);
	}
	
	public void deleteApkFile() {
		// download_id is not selected, so each rewritten row gets download_id 0 and drops out of
		// its parent's lists. The file is deleted first and local is then set to empty. That keeps
		// num at -1000 but makes later sweeps skip the row.
		Cursor cursor = db.query("download_record", 
				new String[]{"id", "num", "local", "volume", "download_volume", "detail_id", "site", "title"}, 
				"num=?", new String[]{"-1000"}, null, null, null);
		while(cursor.moveToNext()) {
			DownloadRecord record = new DownloadRecord();
			record.setLocal(cursor.getString(cursor.getColumnIndex("local")));
			record.setSite(cursor.getInt(cursor.getColumnIndex("site")));
			if(record.getLocal() != null && !record.getLocal().equals("")) {
				FileHandler fh = new FileHandler(context);
				if(record.getSite() == 0) {
					fh.deleteFile("resource/"+record.getLocal());
				}
				else {
					fh.deleteRAMFile(record.getLocal());
				}
				record.setId(cursor.getInt(cursor.getColumnIndex("id")));
				record.setNum(cursor.getInt(cursor.getColumnIndex("num")));
				record.setVolume(cursor.getLong(cursor.getColumnIndex("volume")));
				record.setDownload_volume(cursor.getLong(cursor.getColumnIndex("download_volume")));
				record.setDetail_id(cursor.getInt(cursor.getColumnIndex("detail_id")));
				record.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				record.setLocal("");
				update(record);
			}
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
	
	/**
	 * Sums the bytes still to fetch on site 0 over unfinished records. A record with volume 5000
	 * and 1200 received adds 3800, and one with download_volume 0 adds its whole volume.
	 */
	public long countSDNeed() {
		long result = 0;
		
		Cursor cursor = db.query("download_record", 
				new String[]{"volume", "download_volume"}, 
				"site=? and (volume!=download_volume or download_volume=0)", 
				new String[]{"0"}, null, null, null);
		while(cursor.moveToNext()) {
			long volume = cursor.getLong(cursor.getColumnIndex("volume"));
			long download_volume = cursor.getLong(cursor.getColumnIndex("download_volume"));
			result += (volume - download_volume);
		}
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Computes the same sum as countSDNeed for site 1 records.
	 */
	public long countRAMNeed() {
		long result = 0;
		
		Cursor cursor = db.query("download_record", 
				new String[]{"volume", "download_volume"}, 
				"site=? and (volume!=download_volume or download_volume=0)", 
				new String[]{"1"}, null, null, null);
		while(cursor.moveToNext()) {
			long volume = cursor.getLong(cursor.getColumnIndex("volume"));
			long download_volume = cursor.getLong(cursor.getColumnIndex("download_volume"));
			result += (volume - download_volume);
		}
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Closes the shared connection. Each handler a method here opens is closed by that method
	 * itself.
	 */
	public void close() {
		db.close();
	}
}
