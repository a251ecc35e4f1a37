/*
 * Wraps a DBAdapter to store and read motion history rows and their event images. The constructor
 * opens the adapter, and a failed open leaves it null; each database method then returns null or
 * 0, or does nothing. Incoming history text is split into rows for the adapter, and cursor results
 * are copied into insertion-ordered maps or DBMotionEvent and DBMotionHistory objects, with
 * bitmaps decoded from stored blobs. A separate in-memory table keeps one old/new event-string
 * pair per device and never touches the database.
 */
package com.renriza.db;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sysalor.cxs.util.ByteBuffer;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

/**
 * Maintain motion history and image tables
 *
 */

public class DBMotionManager {
	private DBAdapter m_dbAdapter = null;
	private final int THUMBNAIL_SIZE = 80;
	/**
	 * Keyed by devId and kept only in memory; Hashtable rejects null keys and values with an
	 * exception.
	 */
	private Hashtable<String, RuntimeEventRange> m_runtimeRanges = new Hashtable<String, RuntimeEventRange>();
	
	public DBMotionManager(Context ctx) {
		try {
			m_dbAdapter = new DBAdapter(ctx);
			m_dbAdapter.open();
		} catch (Exception e) {
			m_dbAdapter = null;
		}
	}
	
	/**
	 * Only finalization closes the adapter.
	 */
	protected void finalize() {
		if (m_dbAdapter != null)
			m_dbAdapter.close();
		m_dbAdapter = null;
	}
	
	//
	// RuntimeEventRange
	//
	public class RuntimeEventRange {
		public String m_oldstr;
		public String m_newstr;
		
		public RuntimeEventRange(String oldstr, String newstr) {
			m_oldstr = oldstr;
			m_newstr = newstr;
		}
	}
	
	/**
	 * Replaces any earlier range for the same device.
	 */
	public void setRange(String devId, String oldstr, String newstr) {
		m_runtimeRanges.put(devId, new RuntimeEventRange(oldstr, newstr));
	}
	
	public RuntimeEventRange getRange(String devId) {
		try {
			// Returns null for an unknown device; the exception a null devId raises in containsKey
			// is caught, and null is returned.
			return m_runtimeRanges.containsKey(devId)? m_runtimeRanges.get(devId) : null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	//
	// History table
	//
	public void addMotionHistory(String owner, String devId, String history) {
		if (m_dbAdapter != null) {
			try {
				// Each line reads "date,event,url,count"; lines with fewer than four fields are
				// skipped and fields past the fourth are ignored. StringTokenizer drops empty
				// fields, so "d,,u,5" has three tokens and is skipped. A non-numeric count throws
				// out of the whole loop, so later lines are not stored.
				StringTokenizer st = new StringTokenizer(history, "\n");
				while (st.hasMoreTokens()) {
					String eachline = st.nextToken();
					StringTokenizer st2 = new StringTokenizer(eachline, ",");
					if (st2.countTokens() >= 4) {
						String datestr = st2.nextToken();
						String eventstr = st2.nextToken();
						String urlstr = st2.nextToken();
						int num = Integer.parseInt(st2.nextToken());
						m_dbAdapter.addHistory(owner, devId, datestr, eventstr, urlstr, num);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setHistoryRead(String devId, String eventStr) {
		if (m_dbAdapter != null) {
			m_dbAdapter.setHistoryRead(devId, eventStr);
		}
	}
	
	/**
	 * Maps the device id in column 0 to the count in column 1, in cursor order; a null cursor, no
	 * rows or an error gives null.
	 */
	public LinkedHashMap<String, Integer> getDevInHistory(String owner) {
		if	(m_dbAdapter == null) {
			return null;
		} else {
			try {
				Cursor c = m_dbAdapter.getDevInHistory(owner);
				boolean done = false;
				
				if (c != null) {
					// Reads the current row and then advances, stopping when moveToNext fails; the
					// count check keeps the loop off an empty cursor.
					c.moveToFirst();
					if (c.getCount() > 0) {
						LinkedHashMap<String, Integer> mlist = new LinkedHashMap<String, Integer>();
						done = false;
						while (!done) {
							String devId = c.getString(0);
							int num = c.getInt(1);
							mlist.put(devId, new Integer(num));
							
							if	(!c.moveToNext())
								done = true;
						}
						
						c.close();
						return mlist;
					}
					c.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Same as getDevInHistory but built from the adapter's read-history query.
	 */
	public LinkedHashMap<String, Integer> getReadDevInHistory(String owner) {
		if	(m_dbAdapter == null) {
			return null;
		} else {
			try {
				Cursor c = m_dbAdapter.getReadDevInHistory(owner);
				boolean done = false;
				
				if (c != null) {
					c.moveToFirst();
					if (c.getCount() > 0) {
						LinkedHashMap<String, Integer> mlist = new LinkedHashMap<String, Integer>();
						done = false;
						while (!done) {
							String devId = c.getString(0);
							int num = c.getInt(1);
							mlist.put(devId, new Integer(num));
							
							if	(!c.moveToNext())
								done = true;
						}
						
						c.close();
						return mlist;
					}
					c.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Unlike the two methods above, an empty cursor gives an empty map rather than null. Entries
	 * are keyed by event string, so a repeated event replaces the earlier object but keeps its
	 * first position.
	 */
	public LinkedHashMap<String, DBMotionHistory> getMotionHistory(String devId) {
		if	(m_dbAdapter == null) {
			return null;
		} else {
			try {
				Cursor c = m_dbAdapter.getHistoryCursorById(devId);
				boolean done = false;
				
				if (c != null) {
					LinkedHashMap<String, DBMotionHistory> mlist = new LinkedHashMap<String, DBMotionHistory>();
					c.moveToFirst();
					if (c.getCount() > 0) {
						done = false;
						while (!done) {
							DBMotionHistory mh = new DBMotionHistory();
							
							mh.m_devId = c.getString(c.getColumnIndex("devid"));
							mh.m_dateStr = c.getString(c.getColumnIndex("date"));
							mh.m_eventStr = c.getString(c.getColumnIndex("event"));
							mh.m_isRead = (c.getInt(c.getColumnIndex("isread")) == 1);
							mh.m_urlStr = c.getString(c.getColumnIndex("url"));
							mh.m_total = c.getInt(c.getColumnIndex("total"));

							// get thumbnail image
							byte[] data = m_dbAdapter.getEventImage(mh.m_devId, mh.m_eventStr, 0);
							// The thumbnail comes from image index 0, scaled to 80x80 without
							// keeping the aspect ratio. The full-size decode is recycled at once
							// to free its memory; an image that does not decode has no thumbnail.
							if (data != null && data.length > 0) {
								Bitmap raw = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, null);
								if (raw != null) {
									mh.m_thumbnailBitmap = Bitmap.createScaledBitmap(raw, THUMBNAIL_SIZE, THUMBNAIL_SIZE, false);
									raw.recycle();
								}
							}
							
							// get number of read images
							mh.m_numOfReadImage = m_dbAdapter.getNumOfReadEventImage(devId, mh.m_eventStr);
							
							// add to the list
							mlist.put(mh.m_eventStr, mh);
							if	(!c.moveToNext())
								done = true;
						}
					}
					c.close();
					return mlist;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * 0 when the adapter did not open.
	 */
	public int getCount(String owner) {
		return (m_dbAdapter == null)? 0 : m_dbAdapter.getCount(owner);
	}
	
	/**
	 * null when the adapter did not open.
	 */
	public String getOldestNewestEventStrFromDB(String devId, boolean isOldest) {
		return (m_dbAdapter == null)? null : m_dbAdapter.getOldestNewestEventStrFromDB(devId, isOldest);
	}

	public void clear() {
		if (m_dbAdapter != null)
			m_dbAdapter.emptyTable();
	}

	public void deleteHistory(String devId) {
		if (m_dbAdapter != null)
			m_dbAdapter.deleteHistory(devId);
	}
	
	public void deleteEvent(String devId, String eventStr) {
		if (m_dbAdapter != null)
			m_dbAdapter.deleteEvent(devId, eventStr);
	}
	//
	// Image table
	//
	public void setMotionImageBuffer(String owner, String devId, String datestr, String eventstr, String filename, ByteBuffer imageBB) {
		// Stores the raw bytes of imageBB under owner, device, event and file name.
		if (m_dbAdapter != null) {
			m_dbAdapter.addEventImage(owner, devId, eventstr, filename, imageBB.getBuffer());
		}
	}
	
	public DBMotionEvent getImageEventAt(String devId, String eventStr, int index) {
		if (m_dbAdapter == null) {
			return null;
		} else {
			Cursor c = null;
			
			try {
				// Reads the cursor's current row without moving it; a null cursor or any exception
				// gives null.
				c = m_dbAdapter.getEventImageCursor(devId, eventStr, index);
				
				if (c != null) {
					DBMotionEvent me = new DBMotionEvent();
					me.m_devId = devId;
					me.m_eventStr = eventStr;
					me.m_isRead = (c.getInt(c.getColumnIndex("isread")) == 1);
					me.m_fileStr = c.getString(c.getColumnIndex("file"));
					byte[] data = c.getBlob(c.getColumnIndex("bb"));
					if (data != null && data.length > 0) {
						// Full-size decode; m_bitmap stays null for an empty blob or bytes that do
						// not decode.
						me.m_bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, null);
					}
					
					c.close();
					return me;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (c != null)
					c.close();
			}
			return null;
		}
		
	}
	
	public int getTotalNumOfImages() {
		// 0 when the adapter did not open.
		return (m_dbAdapter == null)? 0 : m_dbAdapter.getTotalNumOfImages();
	}
	
	public Bitmap getMostRecentEventImage(String devId) {
		// Gives null with no adapter, no image bytes, or bytes that do not decode.
		if (m_dbAdapter != null) {
			byte[] data = m_dbAdapter.getMostRecentEventImage(devId);
			if (data != null && data.length > 0) {
				Bitmap small = null;
				Bitmap raw = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, null);
				
				// Scaled to 60x60 here, not THUMBNAIL_SIZE; an image that does not decode gives null.
				if (raw != null) {
					small = Bitmap.createScaledBitmap(raw, 60, 60, false);
					raw.recycle();
				}
				
				return small;
			}
		}
		return null;
	}
	
	public void deleteImage(String devId, String eventStr, int index) {
		// Passes the image index through unchanged; with no adapter nothing happens.
		if (m_dbAdapter != null)
			m_dbAdapter.deleteImage(devId, eventStr, index);
	}
}
