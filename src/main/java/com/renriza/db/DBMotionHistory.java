/*
 * Holds one motion event row for a device, as filled in by DBMotionManager.getMotionHistory, and
 * turns its event string into display text. getFormattedText pulls a timestamp out of m_eventStr,
 * caches the result in m_formattedText, and shows the date as "Today" when it falls on the current
 * calendar day.
 */
package com.renriza.db;

import android.graphics.Bitmap;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//
// m_devId	m_dateStr
//			m_eventStr
//			m_isRead
//			m_urlStr
//			m_total
//			m_numOfReadImage
//			m_thumbnailBitmap
//
public class DBMotionHistory {
	public String m_devId;
	public String m_dateStr;
	public String m_eventStr;
	/**
	 * Cache for getFormattedText; it stays null until m_eventStr holds a matching timestamp.
	 */
	public String m_formattedText;
	public boolean m_isRead;
	public String m_urlStr;
	public int m_total;
	public int	m_numOfReadImage;
	public Bitmap m_thumbnailBitmap;
	
	public DBMotionHistory() {}
	
	public String getFormattedText() {
		if (m_formattedText == null) {
			// find() lets the timestamp sit anywhere in the event string, and the unescaped dots
			// between the time fields match any single character.
			String regexp = "(\\d{4})-(\\d{2})-(\\d{2})_(\\d{2}).(\\d{2}).(\\d{2})";
			String input = m_eventStr;
							
			// Compile regular expression
			Pattern pattern = Pattern.compile(regexp);
		
			// Match regex against input
			Matcher m = pattern.matcher(input);
			
			if (m.find()) {
				String syyyy = m.group(1);
				String smo = m.group(2);
				String sdd = m.group(3);
				String shh = m.group(4);
				String smi = m.group(5);
				String sss = m.group(6);
				
				int yyyy = Integer.parseInt(syyyy);
				int mo = Integer.parseInt(smo);
				int dd = Integer.parseInt(sdd);
				int hh = Integer.parseInt(shh);
				int mi = Integer.parseInt(smi);
				int ss = Integer.parseInt(sss);
				
				// GregorianCalendar months are zero-based, so "03" becomes 2.
				GregorianCalendar thatDate = new GregorianCalendar(yyyy, mo-1, dd, hh, mi, ss);
				GregorianCalendar today = new GregorianCalendar();
		        m_formattedText = shh + ":" + smi + ":" + sss + " - ";
		        // For "2015-03-07_14.05.09" this gives "14:05:09 - 03/07/2015", or "14:05:09 -
		        // Today" when run on that day.
		        if	(thatDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
		        	thatDate.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
		        	thatDate.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
		        	m_formattedText += "Today";
		        } else {
		        	m_formattedText += smo + "/" + sdd + "/" + syyyy;
		        }
			}
		}
		
 		// With no match the cache stays null, so the raw event string is returned and the regex
 		// runs again on the next call.
 		return (m_formattedText == null)? m_eventStr : m_formattedText;
	}
}
