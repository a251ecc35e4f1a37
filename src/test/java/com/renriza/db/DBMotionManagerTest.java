/*
 * Exercises DBMotionManager on the Robolectric application. Motion history arrives as
 * comma-separated lines filed under a user and a device, images attach to events with thumbnails
 * and read flags, and deletion works at event, device and whole-database level. Each test builds a
 * manager in setUp and closes it in tearDown. Events are keyed by the timestamp strings E1 to E3,
 * whose order E1 < E2 < E3 the oldest/newest and newest-first checks rely on.
 */
package com.renriza.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sysalor.cxs.util.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DBMotionManagerTest {
	/**
	 * Fixed-width timestamps, so string order and time order agree.
	 */
	private static final String E1 = "2012-03-04_10.00.00";
	private static final String E2 = "2012-03-05_11.30.15";
	private static final String E3 = "2012-03-06_08.15.00";
	private DBMotionManager m_mgr;

	@Before
	public void setUp() {
		m_mgr = new DBMotionManager(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		m_mgr.finalize();	// the manager's only way to close the database
	}

	/**
	 * A blank ARGB bitmap of the given size, PNG-compressed and wrapped in the ByteBuffer type the
	 * manager takes.
	 */
	private static ByteBuffer png(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return new ByteBuffer(out.toByteArray());
	}

	private void addImage(String devId, String eventStr, String file) {
		// The user and the date argument are fixed; only the device, event and file vary between
		// images.
		m_mgr.setMotionImageBuffer("me", devId, "2012-03-04", eventStr, file, png(120, 90));
	}

	@Test
	public void history_devicesCountsReadFlagAndRange() {
		// An empty database gives null, not an empty map, for devices and range, and 0 for the
		// count.
		assertNull(m_mgr.getDevInHistory("me"));
		assertNull(m_mgr.getOldestNewestEventStrFromDB("dev1", true));
		assertEquals(0, m_mgr.getCount("me"));

		// lines with fewer than 4 fields are skipped; a repeated event updates url and total
		m_mgr.addMotionHistory("me", "dev1", "d1," + E1 + ",url1,3\nbroken,line\nd2," + E2 + ",url2,2\n");
		// The same event again with url1b and 4 replaces the url and total, as h1 shows below.
		m_mgr.addMotionHistory("me", "dev1", "d1," + E1 + ",url1b,4\n");
		m_mgr.addMotionHistory("me", "dev0", "d3," + E3 + ",url3,1");
		// Another user's rows must not appear in "me"'s device list or count.
		m_mgr.addMotionHistory("other", "dev9", "d3," + E3 + ",url9,1");

		LinkedHashMap<String, Integer> devs = m_mgr.getDevInHistory("me");
		// dev0 comes first even though it was added after dev1.
		assertEquals(Arrays.asList("dev0", "dev1"), new ArrayList<String>(devs.keySet()));
		assertEquals(Integer.valueOf(1), devs.get("dev0"));
		assertEquals(Integer.valueOf(2), devs.get("dev1"));
		// Three events: E1 and E2 for dev1, E3 for dev0. The broken line and the repeated E1 add
		// none.
		assertEquals(3, m_mgr.getCount("me"));
		assertNull(m_mgr.getDevInHistory("nobody"));
		assertEquals(E1, m_mgr.getOldestNewestEventStrFromDB("dev1", true));
		assertEquals(E2, m_mgr.getOldestNewestEventStrFromDB("dev1", false));

		LinkedHashMap<String, DBMotionHistory> hist = m_mgr.getMotionHistory("dev1");
		// The history map is ordered newest first.
		assertEquals(Arrays.asList(E2, E1), new ArrayList<String>(hist.keySet()));
		DBMotionHistory h1 = hist.get(E1);
		assertEquals("dev1", h1.m_devId);
		assertEquals("d1", h1.m_dateStr);
		assertEquals("url1b", h1.m_urlStr);
		assertEquals(4, h1.m_total);
		assertFalse(h1.m_isRead);
		assertNull(h1.m_thumbnailBitmap);
		assertEquals(0, h1.m_numOfReadImage);
		assertTrue(m_mgr.getMotionHistory("unknown").isEmpty());

		// read flag: only read events are counted, and re-adding keeps it
		assertNull(m_mgr.getReadDevInHistory("me"));
		// Marks E1 read, then re-adds it; the flag must survive the re-add.
		m_mgr.setHistoryRead("dev1", E1);
		m_mgr.addMotionHistory("me", "dev1", "d1," + E1 + ",url1c,5");
		LinkedHashMap<String, Integer> read = m_mgr.getReadDevInHistory("me");
		assertEquals(1, read.size());
		assertEquals(Integer.valueOf(1), read.get("dev1"));
		assertTrue(m_mgr.getMotionHistory("dev1").get(E1).m_isRead);
		assertFalse(m_mgr.getMotionHistory("dev1").get(E2).m_isRead);

		// runtime range: null until set, a later call replaces it
		assertNull(m_mgr.getRange("dev1"));
		m_mgr.setRange("dev1", E1, E2);
		// The second call replaces the first range, so the newest end is E3, not E2.
		m_mgr.setRange("dev1", E1, E3);
		assertEquals(E1, m_mgr.getRange("dev1").m_oldstr);
		assertEquals(E3, m_mgr.getRange("dev1").m_newstr);
	}

	@Test
	public void images_indexThumbnailReadCountAndMostRecent() {
		m_mgr.addMotionHistory("me", "dev1", "d1," + E1 + ",url1,2\nd2," + E2 + ",url2,1");
		assertNull(m_mgr.getImageEventAt("dev1", E1, 0));
		assertNull(m_mgr.getMostRecentEventImage("dev1"));

		addImage("dev1", E1, "a.jpg");
		addImage("dev1", E1, "b.jpg");
		// The manager counts the third call as a repeat of a.jpg for E1, so the total stays at 2.
		addImage("dev1", E1, "a.jpg");	// same file again is ignored
		assertEquals(2, m_mgr.getTotalNumOfImages());

		DBMotionEvent me = m_mgr.getImageEventAt("dev1", E1, 0);
		assertEquals("dev1", me.m_devId);
		assertEquals(E1, me.m_eventStr);
		assertEquals("a.jpg", me.m_fileStr);
		assertFalse(me.m_isRead);
		assertNotNull(me.m_bitmap);
		assertEquals("b.jpg", m_mgr.getImageEventAt("dev1", E1, 1).m_fileStr);
		// Indexes past the end and negative indexes give null, as does an event with no images.
		assertNull(m_mgr.getImageEventAt("dev1", E1, 2));
		assertNull(m_mgr.getImageEventAt("dev1", E1, -1));
		assertNull(m_mgr.getImageEventAt("dev1", E2, 0));

		// thumbnail of image 0 is 80x80; read images count after setHistoryRead
		DBMotionHistory h1 = m_mgr.getMotionHistory("dev1").get(E1);
		// The 120×90 source becomes an 80×80 thumbnail, so the aspect ratio is not kept.
		assertEquals(80, h1.m_thumbnailBitmap.getWidth());
		assertEquals(80, h1.m_thumbnailBitmap.getHeight());
		assertEquals(0, h1.m_numOfReadImage);
		assertNull(m_mgr.getMotionHistory("dev1").get(E2).m_thumbnailBitmap);
		m_mgr.setHistoryRead("dev1", E1);
		// After setHistoryRead, both of E1's images count as read.
		assertEquals(2, m_mgr.getMotionHistory("dev1").get(E1).m_numOfReadImage);
		assertTrue(m_mgr.getImageEventAt("dev1", E1, 1).m_isRead);

		// most recent image is 60x60
		Bitmap recent = m_mgr.getMostRecentEventImage("dev1");
		// The most recent image is scaled to 60×60.
		assertEquals(60, recent.getWidth());
		assertEquals(60, recent.getHeight());

		// deleting image 0 shifts the next one down
		m_mgr.deleteImage("dev1", E1, 0);
		assertEquals("b.jpg", m_mgr.getImageEventAt("dev1", E1, 0).m_fileStr);
		assertNull(m_mgr.getImageEventAt("dev1", E1, 1));
		assertEquals(1, m_mgr.getTotalNumOfImages());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)	// the decoder then yields no bitmap for bytes that are no image
	public void imageThatDoesNotDecode_historyKeptWithoutThumbnail() {
		m_mgr.addMotionHistory("me", "dev1", "d1," + E1 + ",url1,1\nd2," + E2 + ",url2,1");
		// Bytes that do not decode still file the event, and the history keeps both events in
		// newest-first order.
		m_mgr.setMotionImageBuffer("me", "dev1", "2012-03-04", E1, "a.jpg", new ByteBuffer("not an image".getBytes()));
		LinkedHashMap<String, DBMotionHistory> hist = m_mgr.getMotionHistory("dev1");
		assertEquals(Arrays.asList(E2, E1), new ArrayList<String>(hist.keySet()));
		assertNull(hist.get(E1).m_thumbnailBitmap);
		assertNull(m_mgr.getMostRecentEventImage("dev1"));
	}

	@Test
	public void delete_eventDeviceAndClear() {
		m_mgr.addMotionHistory("me", "dev1", "d1," + E1 + ",url1,1\nd2," + E2 + ",url2,1");
		m_mgr.addMotionHistory("me", "dev2", "d3," + E3 + ",url3,1");
		addImage("dev1", E1, "a.jpg");
		addImage("dev1", E2, "b.jpg");
		addImage("dev2", E3, "c.jpg");

		// Deleting an event also removes its image: 3 images become 2.
		m_mgr.deleteEvent("dev1", E1);
		assertEquals(Arrays.asList(E2), new ArrayList<String>(m_mgr.getMotionHistory("dev1").keySet()));
		assertNull(m_mgr.getImageEventAt("dev1", E1, 0));
		assertEquals(2, m_mgr.getTotalNumOfImages());

		// Deleting a device's history drops its remaining event and image, 2 images down to 1,
		// while dev2 keeps its single event.
		m_mgr.deleteHistory("dev1");
		assertTrue(m_mgr.getMotionHistory("dev1").isEmpty());
		assertEquals(1, m_mgr.getTotalNumOfImages());
		assertEquals(Integer.valueOf(1), m_mgr.getDevInHistory("me").get("dev2"));

		// clear empties events and images for every user.
		m_mgr.clear();
		assertEquals(0, m_mgr.getCount("me"));
		assertEquals(0, m_mgr.getTotalNumOfImages());
		assertNull(m_mgr.getDevInHistory("me"));
	}
}
