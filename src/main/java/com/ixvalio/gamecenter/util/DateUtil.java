/*
 * Parses date strings with three shared SimpleDateFormat patterns and turns them into day counts,
 * weekday names, labels and colours for a daily list. conversionWeek and conversionCalendar parse
 * a string with the given format and read it through a default-zone Calendar; the label and colour
 * methods build on them. The methods that return a label or number catch ParseException and fall
 * back to the input string, -1 or Color.RED.
 */
package com.ixvalio.gamecenter.util;

import android.content.Context;
import android.graphics.Color;

import com.ixvalio.gamecenter.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	
	/**
	 * baseFormat takes a full timestamp and feeds diffDay; midFormat parses and re-prints day-only
	 * strings; shortFormat prints month-day for list labels.
	 */
	public static SimpleDateFormat baseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat midFormat = new SimpleDateFormat("yyyy-MM-dd");
	public static SimpleDateFormat shortFormat = new SimpleDateFormat("MM-dd");
	
	/**
	 * Returns whole days elapsed since a baseFormat timestamp, or -1 when parsing fails. Integer
	 * division truncates, so a timestamp 36 hours old gives 1 and one 23 hours old gives 0.
	 */
	public static long diffDay(String dateString) {
		Date startDate;
		long diffday = -1;
		try {
			startDate = conversionDate(dateString);
			diffday = (System.currentTimeMillis() - startDate.getTime()) / (24 * 60 * 60 * 1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return diffday;
	}
	
	public static Date conversionDate(String dateString) throws ParseException {
		return baseFormat.parse(dateString);
	}
	
	/**
	 * Maps Calendar.DAY_OF_WEEK (1 is Sunday through 7 is Saturday) to the weekday name in string
	 * resources.
	 */
	public static String conversionWeek2String(Context context, SimpleDateFormat formatDate, String dateString) throws ParseException {
		int week = conversionWeek(context, formatDate, dateString);
		
		if (1 == week) {
			return context.getString(R.string.day_sunday);
		} else if (2 == week) {
			return context.getString(R.string.day_monday);
		} else if (3 == week) {
			return context.getString(R.string.day_tuesday);
		} else if (4 == week) {
			return context.getString(R.string.day_wednesday);
		} else if (5 == week) {
			return context.getString(R.string.day_thursday);
		} else if (6 == week) {
			return context.getString(R.string.day_friday);
		} else if (7 == week) {
			return context.getString(R.string.day_saturday);
		}
		
		// The four-letter text "null" is returned, not a null reference, when the weekday falls
		// outside 1 to 7.
		return "null";
	}
	
	public static int conversionWeek(Context context, SimpleDateFormat formatDate, String dateString) throws ParseException {
		Date date = formatDate.parse(dateString);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.DAY_OF_WEEK);
	}
	
	public static Calendar conversionCalendar(SimpleDateFormat formatDate, String dateString) throws ParseException {
		Date date = formatDate.parse(dateString);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	/**
	 * Parses and re-formats with midFormat, so input like "2020-3-7 10:00:00" comes back as
	 * "2020-03-07": the month and day are zero-padded and trailing text after the date is dropped.
	 * On a parse failure the input is returned unchanged.
	 */
	public static String getMidFormat(String dateString) {
		String dataContent = dateString;
		try {
			Calendar cal = conversionCalendar(midFormat, dateString);
			dataContent = midFormat.format(cal.getTime());
			
			
		} catch (ParseException e) {
			e.printStackTrace();
		}		
		return dataContent;
	}

	/**
	 * Gives the daily-recommend text when the date is today; otherwise gives month-day plus the
	 * weekday name, such as "03-07" followed by the name. If parsing fails, the raw input is
	 * returned.
	 */
	public static String dailyContent(Context context, String dateString) {
		String dataContent = dateString;
		try {
			// The weekday name is worked out before the today check, so a parse failure here skips
			// the whole label and leaves the raw string.
			String dateWeek = conversionWeek2String(context, midFormat, dateString);
			
			Calendar cal = conversionCalendar(midFormat, dateString);
			if (isToday(cal) ) {
				dataContent = context.getString(R.string.homepage_daily_recommend);
			} else {
				String formatCalendar = shortFormat.format(cal.getTime());
				dataContent = formatCalendar + " " + dateWeek; 
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}		
		return dataContent;
	}
	
	/**
	 * Compares year, month and day of month against the current time in the default time zone; the
	 * time of day is ignored.
	 */
	public static boolean isToday(Calendar mCalendar) {
		Calendar cal = Calendar.getInstance();

		if ((cal.get(Calendar.YEAR) == mCalendar.get(Calendar.YEAR))
				&& (cal.get(Calendar.MONTH) == (mCalendar.get(Calendar.MONTH)))
				&& (cal.get(Calendar.DATE) == mCalendar.get(Calendar.DATE))) {

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Picks one colour resource for each weekday, Sunday to Saturday in Calendar order. Color.RED
	 * is returned if the string does not parse.
	 */
	public static int dailyColor(Context context, String dateString) {
		try {
			int week = conversionWeek(context, midFormat, dateString);
			if (week == 1) {
				return context.getResources().getColor(R.color.blue);
			} else if (week == 2) {
				return context.getResources().getColor(R.color.red);
			} else if (week == 3) {
				return context.getResources().getColor(R.color.green);
			} else if (week == 4) {
				return context.getResources().getColor(R.color.light_blue);
			} else if (week == 5) {
				return context.getResources().getColor(R.color.red_old);
			} else if (week == 6) {
				return context.getResources().getColor(R.color.purple);
			} else if (week == 7) {
				return context.getResources().getColor(R.color.yellow);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return Color.RED;
	}
	
}
