/*
 * Converts between the app's packed integer dates and times and display or ISO-8601 text. A date
 * is year*10000+month*100+day, a time is hour*1000000+minute*10000+second*100, and a combined
 * value is date*100000000+time. All methods share static Calendar objects and formatters set up by
 * init, which the static block runs, and setDateFormat can replace the short date format. Several
 * methods also leave their parts in the public year, month, day, hour and minute fields, and some
 * swap calendar for a fresh instance, so results depend on which calls came before.
 */
package com.zalsara.todo;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Format 
{
	public static String decimalPoint = ".";
	private static TimeZone timezone;
	private static Locale locale;
	private static Calendar calendar;
	private static Calendar calendarTime;
	private static DateFormat dateFormatShort;
	private static DateFormat dateFormatLong;
	private static DateFormat timeFormat;
	/**
	 * Fixed 24-hour pattern, used whenever Main.time24h equals Main.TIME_24H_ON.
	 */
	private static SimpleDateFormat timeFormat24 = new SimpleDateFormat ("HH:mm");
	/**
	 * These fields are written by parseTime, parseDate, getDateTimeNow, getDateNow and
	 * getPriorityDates, and each of those calls overwrites them.
	 */
	public static int year;
	public static int month;
	public static int day;
	public static int hour;
	public static int minute;
	
	static
	{
		init();
	}

	/**
	 * Captures the default zone and locale at the time of the call; later changes to the device
	 * defaults take effect only after init runs again.
	 */
	public static void init()
	{
		timezone = TimeZone.getDefault ();
		// The logged offset is the zone's offset 15 milliseconds after the epoch, not the current
		// one.
		Log.d ("gbaTodoA", "timezone=" + timezone.getID () + " rawOffset=" + timezone.getOffset (15));
        
		locale = Locale.getDefault ();
        
		calendar = Calendar.getInstance ();
		calendarTime = Calendar.getInstance ();

		dateFormatShort = DateFormat.getDateInstance (DateFormat.SHORT, locale);
		dateFormatLong = DateFormat.getDateInstance (DateFormat.FULL, locale);
		timeFormat = DateFormat.getTimeInstance (DateFormat.SHORT, locale);
		
		// fall back to the UK long format if the local one doesn't start with a letter
		if (dateFormatLong.format (new Date ()).charAt (0) < 'A')
			dateFormatLong = DateFormat.getDateInstance (DateFormat.FULL, Locale.UK);
	}
	
	/**
	 * Uses the system date pattern when one is set, replacing hyphens with "." if the locale's
	 * short date contains a dot and with "/" otherwise. For example, "dd-MM-yyyy" becomes
	 * "dd.MM.yyyy" in a dotted locale. With no pattern set, the locale format stays.
	 */
	public static void setDateFormat (Activity activity)
	{
		String pattern = Settings.System.getString (activity.getContentResolver (), Settings.System.DATE_FORMAT);

		if (pattern != null && pattern.length () > 0)
		{
			String separator = "/";
			String shortDate = DateFormat.getDateInstance (DateFormat.SHORT, locale).format (new Date ());
			if (shortDate.contains (".")) separator = ".";
			
			dateFormatShort = new SimpleDateFormat (pattern.replaceAll ("-", separator));
		}
	}
	
	/**
	 * Left-pads with zeros up to minStellen characters: (7, 3) gives "007", and a number that is
	 * already long enough is returned unchanged.
	 */
	public static String formatNumber (long number, int minStellen)
	{
		String strNumber = ""+number;
		int aktStellen = strNumber.length ();
		StringBuffer stringBuffer = new StringBuffer ();
		
		while (aktStellen++ < minStellen)
			stringBuffer.append ('0');
		
		stringBuffer.append (strNumber);
		return stringBuffer.toString ();
	}

	/**
	 * Splits a packed date by integer division.
	 */
	public static String formatDate (int date)
	{
		int year = date / 10000;
		int month = (date / 100) % 100;
		int day = date % 100;
		
		return formatDate (year, month, day);
	}
	
	public static String formatDate (int year, int month, int day)
	{
		// Calendar months are zero-based, hence month - 1. Only the date fields are set, which is
		// enough for a date-only format.
		calendar.set (year, month - 1, day); 
		return dateFormatShort.format (calendar.getTime ());
	}

	/**
	 * Replaces the shared calendar with a fresh instance, while the int overload below reuses the
	 * existing one.
	 */
	public static String formatDateLong (int year, int month, int day)
	{
        calendar = Calendar.getInstance ();
		calendar.set (year, month - 1, day);
		return dateFormatLong.format (calendar.getTime ());
	}
	
	public static String formatDateLong (int date)
	{
		int year = date / 10000;
		int month = (date / 100) % 100;
		int day = date % 100;
		
		calendar.set (year, month - 1, day); 
		return dateFormatLong.format (calendar.getTime ());
	}

	/**
	 * Example: 14300000 gives hour 14300000/1000000 = 14 and minute (1430)%100 = 30. Seconds are
	 * ignored.
	 */
	public static String formatTime (int time)
	{
		int minute = (time / 10000) % 100;
		int hour = time / 1000000;
		
		return formatTime (hour, minute);
	}

	/**
	 * Zero maps to an empty string so unset numbers display blank.
	 */
	public static String formatInt (int num)
	{
		if (num == 0) return "";
		return String.valueOf (num);
	}
	
	public static String formatTime (int hour, int minute)
	{
		// Only hour and minute matter to the time formats, so the date parts are set to zero.
		calendarTime.set (0, 0, 0, hour, minute, 0); 
		return Main.time24h == Main.TIME_24H_ON ? timeFormat24.format (calendarTime.getTime ()) : timeFormat.format(calendarTime.getTime());
	}
	
	/**
	 * Returns the packed time and sets hour and minute. Both midnight and unparseable input return
	 * 0.
	 */
	public static int parseTime (String time)
	{
		int ret = 0;
		
		try 
		{
			Date date = Main.time24h == Main.TIME_24H_ON ? timeFormat24.parse (time) : timeFormat.parse(time);
			calendarTime.setTime (date);
			
			hour = calendarTime.get (Calendar.HOUR_OF_DAY);
			minute = calendarTime.get (Calendar.MINUTE);
			ret = hour * 1000000 + minute * 10000;
		}
		catch (Throwable e)
		{
		}
		
		return ret;
	}

	/**
	 * Returns 0 for null or non-numeric text.
	 */
	public static int parseInt (String num)
	{
		int ret = 0;
		
		try 
		{
			ret = Integer.parseInt(num);
		}
		catch (Throwable e)
		{
		}
		
		return ret;
	}
	
	/**
	 * Parses with the current short format, possibly replaced by setDateFormat. Returns 0 on
	 * failure and otherwise sets year, month and day.
	 */
	public static int parseDate (String date)
	{
		int ret = 0;
		
		try 
		{
			Date datum = dateFormatShort.parse (date);
			calendar.setTime (datum);
			
			year = calendar.get (Calendar.YEAR);
			month = calendar.get (Calendar.MONTH) + 1;
			day = calendar.get (Calendar.DAY_OF_MONTH); 
			ret = year * 10000 + month * 100 + day;
		} 
		catch (Throwable e) 
		{
		}

		return ret;
	}

	/**
	 * Returns now as a combined value. For example, 14:30 gives time 14300000, added to
	 * date*100000000.
	 */
	public static long getDateTimeNow ()
	{
		long ret = 0;
		
        calendar.setTime (new Date ());
		year = calendar.get (Calendar.YEAR);
		month = calendar.get (Calendar.MONTH) + 1;
		day = calendar.get (Calendar.DAY_OF_MONTH); 
		hour = calendar.get (Calendar.HOUR_OF_DAY); 
		minute = calendar.get (Calendar.MINUTE);
		
		int time = hour * 1000000 + minute * 10000;
		int date = year * 10000 + month * 100 + day;
		// The cast to long comes before the multiplication because date*100000000 exceeds the int
		// range.
		ret = (long) date * 100000000L + time;
		
		return ret;
	}
	
	/**
	 * offset may be negative, and Calendar.add carries across month and year ends.
	 */
	public static int getDateNow (int offset)
	{
        calendar.setTime (new Date ());
        
        if (offset != 0) 
        	calendar.add (Calendar.DAY_OF_MONTH, offset);
        
		year = calendar.get (Calendar.YEAR);
		month = calendar.get (Calendar.MONTH) + 1;
		day = calendar.get (Calendar.DAY_OF_MONTH); 
		return year * 10000 + month * 100 + day;
	}
	
	// get the dates for the period priorities 
	public static int[] getPriorityDates ()
	{
		// Each add builds on the previous one, so index 5 is 1 day, index 4 is 7 days and index 3
		// is 31 days after today. Indices 0 to 2 stay 0.
		int[] priorityDates = new int [6];
		
        calendar.setTime (new Date ());
        
        calendar.add (Calendar.DAY_OF_MONTH, 1);
		year = calendar.get (Calendar.YEAR);
		month = calendar.get (Calendar.MONTH) + 1;
		day = calendar.get (Calendar.DAY_OF_MONTH); 
		priorityDates [5] = year * 10000 + month * 100 + day; // tomorrow
		
        calendar.add (Calendar.DAY_OF_MONTH, 6);
		year = calendar.get (Calendar.YEAR);
		month = calendar.get (Calendar.MONTH) + 1;
		day = calendar.get (Calendar.DAY_OF_MONTH); 
		priorityDates [4] = year * 10000 + month * 100 + day; // + 1 week = + 7 days
		
		calendar.add (Calendar.DAY_OF_MONTH, 24);
		year = calendar.get (Calendar.YEAR);
		month = calendar.get (Calendar.MONTH) + 1;
		day = calendar.get (Calendar.DAY_OF_MONTH); 
		priorityDates [3] = year * 10000 + month * 100 + day; // + 1 month = +31 - 7
		
		return priorityDates;
	}

	/**
	 * Interprets the packed date and time in the local zone with seconds set to 0.
	 */
	static public long getTimeMillis (int date, int time)
	{
		int minute = (time / 10000) % 100;
		int hour = time / 1000000;

		int year = date / 10000;
		int month = (date / 100) % 100;
		int day = date % 100;

		calendar = Calendar.getInstance ();
		calendar.set (year, month - 1, day, hour, minute, 0);
		return calendar.getTimeInMillis ();
	}

	/**
	 * getDate and getTime split a combined value back into its packed date and time.
	 */
	static public int getDate (long dateTime)
	{
		return (int) (dateTime / 100000000L);
	}

	static public int getTime (long dateTime)
	{
		return (int) (dateTime % 100000000L);
	}
	
	/**
	 * Both values are turned into epoch milliseconds in the local zone, so clock shifts count as
	 * real elapsed time. Example: 09:00 to 10:30 on the same day gives 90; partial minutes are
	 * truncated.
	 */
	static public int getDiffMinutes (long beforeTime, long afterTime)
	{
		long beforeMillis = getTimeMillis (getDate (beforeTime), getTime (beforeTime));
		long afterMillis = getTimeMillis (getDate (afterTime), getTime (afterTime));
		return (int) ((afterMillis - beforeMillis) / 60000);
	}
	
	/**
	 * Produces yyyy-MM-dd with month and day zero-padded and no zone suffix.
	 */
	static public String formatDateUTC (int date)
	{
		int year = date / 10000;
		int month = (date / 100) % 100;
		int day = date % 100;
		
		StringBuffer ret = new StringBuffer ();
		ret.append (String.valueOf (year));
		ret.append ('-');
		if (month < 10) ret.append ('0');
		ret.append (String.valueOf (month));
		ret.append ('-');
		if (day < 10) ret.append ('0');
		ret.append (String.valueOf (day));
		
		return ret.toString ();
	}

	/**
	 * Example: time 14302500 gives second 25, then 1430 gives minute 30 and hour 14.
	 */
	static public String formatTimeUTC (int date, int time)
	{
		int year = date / 10000;
		int month = (date / 100) % 100;
		int day = date % 100;
		
		int second = (time / 100) % 100;
		time /= 10000;
		int minute = time % 100;
		int hour = time / 100;
		
		return formatTimeUTC (year, month, day, hour, minute, second);
	}
	
	/**
	 * Reads the instant through the shared calendar in the default zone.
	 */
	static public String formatTimeUTC (long time)
	{
		calendar.setTimeInMillis (time);
		
		int year = calendar.get (Calendar.YEAR);
		int month = calendar.get (Calendar.MONTH) + 1;
		int day = calendar.get (Calendar.DAY_OF_MONTH);
		int hour = calendar.get (Calendar.HOUR_OF_DAY);
		int minute = calendar.get (Calendar.MINUTE);
		int second = calendar.get (Calendar.SECOND);
		
		return formatTimeUTC (year, month, day, hour, minute, second);
	}
	
	/**
	 * Produces yyyy-MM-ddTHH:mm:ss.000 followed by the local zone offset at that moment. Example:
	 * 330 minutes gives "+05:30", and -90 gives "-01:30".
	 */
	static public String formatTimeUTC (int year, int month, int day, int hour, int minute, int second)
	{
		StringBuffer ret = new StringBuffer ();
		ret.append (String.valueOf (year));
		ret.append ('-');
		if (month < 10) ret.append ('0');
		ret.append (String.valueOf (month));
		ret.append ('-');
		if (day < 10) ret.append ('0');
		ret.append (String.valueOf (day));
		ret.append ('T');
		if (hour < 10) ret.append ('0');
		ret.append (String.valueOf (hour));
		ret.append (':');
		if (minute < 10) ret.append ('0');
		ret.append (String.valueOf (minute));
		ret.append (':');
		if (second < 10) ret.append ('0');
		ret.append (String.valueOf (second));
		ret.append (".000");

		calendar = Calendar.getInstance ();
		calendar.set (year, month - 1, day, hour, minute, 0);
		int offsetMinutes = Format.getOffsetUTC (calendar.getTime ());
		if (offsetMinutes < 0)
		{
			ret.append ('-');
			offsetMinutes = -offsetMinutes;
		}
		else ret.append ('+');
		// Under 600 minutes the hour part is a single digit, so it gets a leading zero.
		if (offsetMinutes < 600) ret.append ('0');
		ret.append (String.valueOf (offsetMinutes / 60));
		ret.append (':');
		if (offsetMinutes % 60 < 10) ret.append ('0');
		ret.append (String.valueOf (offsetMinutes % 60));
		
		return ret.toString ();
	}
	
	/**
	 * Expects fixed positions: the date in the first 10 characters, the time at 11 to 18, and an
	 * optional offset sign at index 23. Fewer than 10 characters returns 0. Between 11 and 18
	 * characters, the time substrings throw.
	 */
	static public long parseTimeUTC (String timeUTC)
	{
		long ret = 0;
		
		int n = timeUTC.length ();
		if (n < 10) return ret;
		
		int year = Integer.parseInt (timeUTC.substring (0, 4));
		int month = Integer.parseInt (timeUTC.substring (5, 7));
		int day = Integer.parseInt (timeUTC.substring (8, 10));
		int date = year * 10000 + month * 100 + day;
		ret = (long) date * 100000000L;
		
		if (n > 10) 
		{
			int hour = Integer.parseInt (timeUTC.substring (11, 13));
			int minute = Integer.parseInt (timeUTC.substring (14, 16));
			int second = Integer.parseInt (timeUTC.substring (17, 19));
			
			// The result is shifted by the local offset minus the string's offset. For example,
			// local +60 and "+00:00" adds 60 minutes. A character other than + or - at index 23 is
			// treated as zero offset.
			if (n > 23)
			{
				Format.calendar.set (year, month - 1, day, hour, minute, 0);
				int offsetMinutes = Format.getOffsetUTC (Format.calendar.getTime ());
				switch (timeUTC.charAt (23)) 
				{
					case '+':
						offsetMinutes -= Integer.parseInt (timeUTC.substring (24, 26)) * 60 + Integer.parseInt (timeUTC.substring (27, 29));
						break;
					case '-':
						offsetMinutes += Integer.parseInt (timeUTC.substring (24, 26)) * 60 + Integer.parseInt (timeUTC.substring (27, 29));
						break;
				}
				// Seconds are never shifted because offsets are whole minutes.
				if (offsetMinutes != 0)
				{
					Format.calendar.add (Calendar.MINUTE, offsetMinutes);

					year = Format.calendar.get (Calendar.YEAR);
					month = Format.calendar.get (Calendar.MONTH) + 1;
					day = Format.calendar.get (Calendar.DAY_OF_MONTH); 
					hour = Format.calendar.get (Calendar.HOUR_OF_DAY); 
					minute = Format.calendar.get (Calendar.MINUTE); 
					date = year * 10000 + month * 100 + day;
					ret = (long) date * 100000000L;
				}
			}

			int time = hour * 1000000 + minute * 10000 + second * 100;
			ret += time;
		}
		
		return ret;
	}
	
	// in minutes, as some zones are half an hour or 45 minutes off whole hours
	static public int getOffsetUTC (Date dateTime)
	{
		// The offset at that instant includes daylight saving time.
		return timezone.getOffset (dateTime.getTime ()) / 60000;
	}
	
	/**
	 * Units 1 to 4 add days, weeks, months or years; any other unit returns the date unchanged. A
	 * period of 0 counts as 1. Example: unit 2 with period 2 moves 14 days ahead, and adding a
	 * month from the 31st lands on the last day of a shorter month.
	 */
	static public int getNextDate (int actDate, int unit, int period)
	{
		int year = actDate / 10000;
		int month = (actDate / 100) % 100;
		int day = actDate % 100;
		
		calendar.set (year, month - 1, day);
		if (period == 0) period = 1;
		
		switch (unit) 
		{
			case 1 : // Days
				calendar.add (Calendar.DAY_OF_MONTH, period);
				break;
			case 2 : // Weeks
				calendar.add (Calendar.WEEK_OF_YEAR, period);
				break;
			case 3 : // Months
				calendar.add (Calendar.MONTH, period);
				break;
			case 4 : // Years
				calendar.add (Calendar.YEAR, period);
				break;
		}
		
		year = calendar.get (Calendar.YEAR);
		month = calendar.get (Calendar.MONTH) + 1;
		day = calendar.get (Calendar.DAY_OF_MONTH); 
		return year * 10000 + month * 100 + day;
	}
}
