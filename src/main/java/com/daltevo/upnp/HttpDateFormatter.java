/*
 * Formats dates as RFC 1123 HTTP date strings in GMT, using one shared formatter.
 */
package com.daltevo.upnp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HttpDateFormatter 
{
	public final static String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss";
    public final static TimeZone GMT = TimeZone.getTimeZone("GMT");
    private final static DateFormat dateformat = makeDateFormat();
    
    private static DateFormat makeDateFormat()
    {
    	// Locale.US keeps day and month names in English whatever the device locale is.
    	DateFormat dateformat = new SimpleDateFormat(PATTERN_RFC1123, Locale.US);
    	dateformat.setTimeZone(GMT); 
    	return dateformat;
    }
    
    /**
     * Synchronized because the shared SimpleDateFormat is not thread-safe. The pattern has no zone
     * field, so " GMT" is appended literally.
     */
    public static synchronized String format(final Date date) 
    {
        return dateformat.format(date) + " GMT";
    }
}
