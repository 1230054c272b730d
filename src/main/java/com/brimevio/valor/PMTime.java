/*
 * Static helpers that parse server and chat timestamps, format dates in GMT, and turn millisecond
 * spans into clock strings or rough countdown text. Wherever the current time is needed, it is the
 * system clock shifted by timeDelta, so countdowns follow that offset.
 */
package com.brimevio.valor;

import com.brimevio.valor_utils.Translator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PMTime {

	/**
	 * Milliseconds added to System.currentTimeMillis() in secondsLeft, currentTime and timeLeft.
	 */
	public static long timeDelta = 0;
	
	public static String getChatTimestampForDate(Date date) 
	{
		SimpleDateFormat dateformat2 = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US); 
		// Formats in GMT with US day and month names, using the same pattern that
		// dateFromChatServer parses.
		dateformat2.setTimeZone(TimeZone.getTimeZone("gmt")); 
		return dateformat2.format(date);
	}
	
	// Chat server timestamps may say UTC; they are parsed as GMT
	public static Date dateFromChatServer(String dateString) 
	{
		if (dateString!=null) {
			dateString = dateString.replace("UTC", "GMT");
		}
		SimpleDateFormat dateformat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);		
		dateformat.setTimeZone(TimeZone.getTimeZone("gmt"));
        Date result = null;
        if (dateString!=null) {
	        try {
	        	result = dateformat.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
        }
        return result;
    }
		
	public static Date dateFromServerHeader(String dateString)
	{
		// Expects the whole value inside literal square brackets, with a comma after the weekday
		// name.
		SimpleDateFormat dateformat = new SimpleDateFormat("'['EEE',' dd MMM yyyy HH:mm:ss z']'", Locale.US);
		return dateFromServer(dateString, dateformat);
	}

	public static Date dateFromServer(String dateString)
	{
		// No Locale is given, so the device's default locale applies to parsing.
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
		return dateFromServer(dateString, dateformat);
	}
	
	public static Date dateFromServer(String dateString, SimpleDateFormat dateformat)
    {
        Date result = null;
        if (dateString!=null) {
	        try {
	        	// A null input, or a string that fails to parse, gives null; the parse error is
	        	// only printed.
	        	result = dateformat.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
        }
        return result;
    }
	
	// interval string should be in the format "00:00:30" or "00:30" or "30"
	public static long millisecondsFromInterval(String interval)
    {
        long ret = 0;
        // Tokens are read right to left, and each is worth 60 times the previous one: "01:30"
        // gives 30*1000 + 1*60000 = 90000.
        String[] tokens = interval.split(":");
        int multiplier = 1000;
        for (int i = tokens.length - 1; i >= 0; i--)
        {
            ret += Integer.parseInt(tokens[i]) * multiplier;
            multiplier *= 60;
        }
        return ret;
    }
	
	public static String daysAndDigitalFromTime(long timeLeft)
	{
		int numDays = (int)(timeLeft/(60*60*24*1000));
		// Days are split off first: 90061000 ms gives 1 day with 3661000 ms left, which is shown
		// as 01:01:01.
		timeLeft %= (60*60*24*1000);
		return String.format(Translator.translate("days_num"), numDays) + " " + digitalFromTime(timeLeft);
	}
	
	public static String digitalFromTime(long time)
	{
		String digitalString = "";
		
		// For example, 3725000 ms gives 1 hour, 2 minutes and 5 seconds, printed as "01:02:05".
		// Hours above 99 print with more digits, and leftover milliseconds are dropped.
		int hours = (int)Math.floor(time/(60.0*60.0*1000.0));
		time -= hours*60.0*60.0*1000.0;
		int minutes = (int)Math.floor(time/(60.0*1000.0));
		time -= minutes*60.0*1000.0;
		int seconds = (int)Math.floor(time/1000.0);
		
		int[] times = {hours, minutes, seconds};
		
		for (int i=0; i<times.length; i++) {
			if (digitalString.length() > 0) {
				digitalString += ":";
			}
			if (times[i] < 10) {
				digitalString += "0";
			}
			digitalString += Integer.toString(times[i]);
		}
		return digitalString;
	}

	public static String getDateFromDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
	}
	
	public static String getTimeFromDate(Date date) {
		return getTimeFromDate(date, "HH:mm");
	}
	
	public static String getTimeFromDate(Date date, String formater) {
		SimpleDateFormat sdf = new SimpleDateFormat(formater, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
	}
	
	public static long secondsLeft(Date expire) 
	{
		long current = (System.currentTimeMillis() + PMTime.timeDelta);
		// Integer division truncates, so an expiry 1999 ms ahead gives 1; a past date gives a
		// negative count.
		long timeLeft = (expire.getTime() - current) / 1000;	
		return timeLeft;
	}
	
	public static Date currentTime()
	{
		long current = (System.currentTimeMillis() + PMTime.timeDelta);
		return new Date(current);
	}
	
	public static String timeLeft(Date expire) 
	{
		long current = (System.currentTimeMillis() + PMTime.timeDelta);
		long timeLeft = (expire.getTime() - current) / 1000;
		
		String s = "seconds"; long p = timeLeft;
		// The largest whole unit wins, and only days are rounded. For example, 90000 s gives "1
		// days" (1.04 rounded), 7200 s gives "2 hours", and anything under 60 s stays in seconds.
		long h = timeLeft / (24 * 60 * 60);
		if (h > 0) 
		{
			s = "days";
			p = Math.round(timeLeft / (24.0 * 60.0 * 60.0));
		}
		else
		{
			h = timeLeft / (60 * 60);
			if (h > 0) 
			{
				s = "hours";
				p = h;
			}
			else
			{
				h = timeLeft / 60;
				if (h > 0) 
				{
					s = "minutes";
					p = h;
				}
			}
		}
		return String.format("%d " + s + " left", p);
	}
	
	public static String availableIn(Date nextAvailableDate) 
	{
		Calendar gsCalendarNextAvailableDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Builds the next GMT midnight. A date before it reads as today, and any later date reads
		// as tomorrow; the time itself is printed in GMT.
		gsCalendarNextAvailableDate.add(Calendar.DAY_OF_YEAR, 1);
		gsCalendarNextAvailableDate.set(Calendar.HOUR_OF_DAY, 0);
		gsCalendarNextAvailableDate.set(Calendar.MINUTE, 0);
		gsCalendarNextAvailableDate.set(Calendar.SECOND, 0);
		gsCalendarNextAvailableDate.set(Calendar.MILLISECOND, 0);
		
		String timeString = "";
		String day = "";
		Calendar nextDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		nextDate.setTime(nextAvailableDate);
		
		if (nextDate.compareTo(gsCalendarNextAvailableDate) < 0) {
			day = Translator.translate("general_today");
		} else {
			day = Translator.translate("general_tomorrow");
		}
		
		timeString = PMTime.getTimeFromDate(nextAvailableDate, "HH:mm:ss");
		
		return String.format("%s at %s", day, timeString);
		
	}
	
}
