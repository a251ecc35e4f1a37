package com.renriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite access for the motion history table (one row per owner, device and event) and the
 * event image table (the images of an event, indexed from 0 in arrival order).
 */
public class DBAdapter {
	private static final String DB_NAME = "motion.db";
	private static final int DB_VERSION = 1;
	private static final String T_HISTORY = "history";
	private static final String T_IMAGE = "image";
	private static final String BY_DEV = "devid=?";
	private static final String BY_EVENT = "devid=? AND event=?";
	private static final String IMAGE_AT = "SELECT _id FROM image WHERE devid=? AND event=? ORDER BY _id LIMIT 1 OFFSET ?";

	private final DBHelper m_helper;
	private SQLiteDatabase m_db = null;

	private static class DBHelper extends SQLiteOpenHelper {
		DBHelper(Context ctx) {
			super(ctx, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY, owner TEXT, devid TEXT, date TEXT, "
					+ "event TEXT, url TEXT, total INTEGER, isread INTEGER NOT NULL DEFAULT 0, UNIQUE(owner, devid, event))");
			db.execSQL("CREATE TABLE image (_id INTEGER PRIMARY KEY, owner TEXT, devid TEXT, event TEXT, file TEXT, "
					+ "isread INTEGER NOT NULL DEFAULT 0, bb BLOB, UNIQUE(devid, event, file))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS history");
			db.execSQL("DROP TABLE IF EXISTS image");
			onCreate(db);
		}
	}

	public DBAdapter(Context ctx) {
		m_helper = new DBHelper(ctx);
	}

	/**
	 * Throws SQLException when the database cannot be opened.
	 */
	public void open() {
		m_db = m_helper.getWritableDatabase();
	}

	public void close() {
		m_helper.close();
	}

	//
	// History table
	//
	/**
	 * A repeated owner/device/event updates date, url and total and keeps the read flag.
	 */
	public void addHistory(String owner, String devId, String date, String event, String url, int total) {
		ContentValues cv = new ContentValues();
		cv.put("owner", owner);
		cv.put("devid", devId);
		cv.put("event", event);
		cv.put("date", date);
		cv.put("url", url);
		cv.put("total", total);
		if (m_db.insertWithOnConflict(T_HISTORY, null, cv, SQLiteDatabase.CONFLICT_IGNORE) == -1)
			m_db.update(T_HISTORY, cv, "owner=? AND devid=? AND event=?", new String[] { owner, devId, event });
	}

	/**
	 * Marks the event and all of its images read.
	 */
	public void setHistoryRead(String devId, String event) {
		ContentValues cv = new ContentValues();
		cv.put("isread", 1);
		String[] args = { devId, event };
		m_db.update(T_HISTORY, cv, BY_EVENT, args);
		m_db.update(T_IMAGE, cv, BY_EVENT, args);
	}

	/**
	 * Columns: devid, number of events; ordered by devid.
	 */
	public Cursor getDevInHistory(String owner) {
		return m_db.query(T_HISTORY, new String[] { "devid", "COUNT(*)" }, "owner=?", new String[] { owner }, "devid", null, "devid");
	}

	/**
	 * Like getDevInHistory() but counts read events only; devices with none are left out.
	 */
	public Cursor getReadDevInHistory(String owner) {
		return m_db.query(T_HISTORY, new String[] { "devid", "COUNT(*)" }, "owner=? AND isread=1", new String[] { owner }, "devid", null, "devid");
	}

	/**
	 * Columns devid, date, event, isread, url, total; newest event first.
	 */
	public Cursor getHistoryCursorById(String devId) {
		return m_db.query(T_HISTORY, new String[] { "devid", "date", "event", "isread", "url", "total" }, BY_DEV, new String[] { devId }, null, null, "event DESC");
	}

	public int getCount(String owner) {
		return (int) DatabaseUtils.queryNumEntries(m_db, T_HISTORY, "owner=?", new String[] { owner });
	}

	/**
	 * Smallest or largest event string of the device (event strings start with the date), null
	 * when it has none.
	 */
	public String getOldestNewestEventStrFromDB(String devId, boolean isOldest) {
		String sql = isOldest ? "SELECT MIN(event) FROM history WHERE devid=?" : "SELECT MAX(event) FROM history WHERE devid=?";
		return DatabaseUtils.stringForQuery(m_db, sql, new String[] { devId });
	}

	/**
	 * Empties both tables.
	 */
	public void emptyTable() {
		m_db.delete(T_HISTORY, null, null);
		m_db.delete(T_IMAGE, null, null);
	}

	/**
	 * Removes the device's history and images.
	 */
	public void deleteHistory(String devId) {
		m_db.delete(T_HISTORY, BY_DEV, new String[] { devId });
		m_db.delete(T_IMAGE, BY_DEV, new String[] { devId });
	}

	/**
	 * Removes the event's history row and images.
	 */
	public void deleteEvent(String devId, String event) {
		m_db.delete(T_HISTORY, BY_EVENT, new String[] { devId, event });
		m_db.delete(T_IMAGE, BY_EVENT, new String[] { devId, event });
	}

	//
	// Image table
	//
	/**
	 * A file already stored for the event is ignored.
	 */
	public void addEventImage(String owner, String devId, String event, String file, byte[] data) {
		ContentValues cv = new ContentValues();
		cv.put("owner", owner);
		cv.put("devid", devId);
		cv.put("event", event);
		cv.put("file", file);
		cv.put("bb", data);
		m_db.insertWithOnConflict(T_IMAGE, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Cursor on the image at index (columns isread, file, bb), already on its row; null when there
	 * is no such image.
	 */
	public Cursor getEventImageCursor(String devId, String event, int index) {
		// SQLite reads a negative OFFSET as 0
		if (index < 0)
			return null;
		Cursor c = m_db.query(T_IMAGE, new String[] { "isread", "file", "bb" }, "_id=(" + IMAGE_AT + ")",
				new String[] { devId, event, String.valueOf(index) }, null, null, null);
		if (c.moveToFirst())
			return c;
		c.close();
		return null;
	}

	public byte[] getEventImage(String devId, String event, int index) {
		Cursor c = getEventImageCursor(devId, event, index);
		if (c == null)
			return null;
		byte[] data = c.getBlob(2);
		c.close();
		return data;
	}

	public int getNumOfReadEventImage(String devId, String event) {
		return (int) DatabaseUtils.queryNumEntries(m_db, T_IMAGE, BY_EVENT + " AND isread=1", new String[] { devId, event });
	}

	public int getTotalNumOfImages() {
		return (int) DatabaseUtils.queryNumEntries(m_db, T_IMAGE);
	}

	/**
	 * First image of the device's newest event that has images, or null.
	 */
	public byte[] getMostRecentEventImage(String devId) {
		Cursor c = m_db.query(T_IMAGE, new String[] { "bb" }, BY_DEV, new String[] { devId }, null, null, "event DESC, _id", "1");
		byte[] data = c.moveToFirst() ? c.getBlob(0) : null;
		c.close();
		return data;
	}

	public void deleteImage(String devId, String event, int index) {
		if (index >= 0)
			m_db.delete(T_IMAGE, "_id=(" + IMAGE_AT + ")", new String[] { devId, event, String.valueOf(index) });
	}
}
