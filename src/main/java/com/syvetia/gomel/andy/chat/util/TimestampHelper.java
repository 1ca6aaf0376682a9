/*
 * Converts between epoch milliseconds, Date and text. getString and getDate use FORMAT in UTC and
 * undo each other to the whole second, e.g. 0 gives "1970-01-01 00:00:00", and milliseconds are
 * dropped. getTimeString and getDateString produce display text in the device's default time zone.
 * Each call builds its own SimpleDateFormat, so no formatter instance is shared between threads.
 */
package com.syvetia.gomel.andy.chat.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimestampHelper {

	public static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String getString(final long timestamp) {
		DateFormat sdf = new SimpleDateFormat(FORMAT, Locale.ENGLISH);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);

		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		return sdf.format(cal.getTime());
	}

	public static Date getDate(final String formatted) throws ParseException {
		DateFormat sdf = new SimpleDateFormat(FORMAT, Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.parse(formatted);
	}

	public static String getTimeString(final Date date) {
		DateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(date);
	}

	public static String getDateString(final Date date) {
		DateFormat sdf = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(date);
	}

}
