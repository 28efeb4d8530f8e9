/*
 * Robolectric tests pinning Utility's conversions. They cover UPnP duration strings to and from
 * milliseconds and display forms, and UPnP dates to years and locale dates. They also cover
 * media-store MIME types to the types used on the network, and exception chains to single-line
 * messages.
 */
package com.daltevo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.format.DateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
	@Test
	public void upnpAndDisplayDurations() {
		assertEquals("0:00:00.000", Utility.millisecondsToDuration(0));
		assertEquals("1:02:03.456", Utility.millisecondsToDuration(3723456));
		// Negative input is clamped to zero rather than producing a signed duration.
		assertEquals("0:00:00.000", Utility.millisecondsToDuration(-1));
		assertEquals(3723456, Utility.durationToMilliseconds("1:02:03.456"));
		// Hours may have leading zeros and the fraction fewer than three digits: ".5" counts as
		// 500 ms, so 60000 + 5000 + 500 = 65500.
		assertEquals(65500, Utility.durationToMilliseconds("00:01:05.5"));
		assertEquals(65000, Utility.durationToMilliseconds("0:01:05"));
		// Unparsable text, the empty string and null all yield -1.
		assertEquals(-1, Utility.durationToMilliseconds("NOT_IMPLEMENTED"));
		assertEquals(-1, Utility.durationToMilliseconds(""));
		assertEquals(-1, Utility.durationToMilliseconds(null));
		assertEquals("1:05", Utility.secondsToDisplayDuration(65));
		assertEquals("1:00:05", Utility.secondsToDisplayDuration(3605));
		// 225999 ms shows as 3:45, so the display form drops the fraction rather than rounding up
		// to 3:46.
		assertEquals("3:45", Utility.millisecondsToDisplayDuration(225999));
	}

	@Test
	public void upnpDates() {
		Context context = RuntimeEnvironment.getApplication();
		// GregorianCalendar months are zero-based, so month 4 is May.
		String date = Utility.timeToUpnpDate(new GregorianCalendar(2012, 4, 6, 7, 8, 9).getTimeInMillis());
		assertEquals("2012-05-06T07:08:09", date);
		// The format sorts as text in time order, so plain string comparison orders the dates.
		assertTrue(Utility.timeToUpnpDate(new GregorianCalendar(2011, 11, 31, 23, 0, 0).getTimeInMillis()).compareTo(date) < 0);
		assertEquals("2012", Utility.upnpDateToYear(date));
		assertNull(Utility.upnpDateToYear(null));
		// The expected value uses the context's short date format, so the test follows whatever
		// locale the runner sets.
		String expected = DateFormat.getDateFormat(context).format(new GregorianCalendar(2012, 4, 6).getTime());
		assertEquals(expected, Utility.upnpDateToLocaleDate(context, date));
		assertEquals(expected, Utility.upnpDateToLocaleDate(context, "2012-05-06"));
		// A bare year has no day to format and comes back as given.
		assertEquals("1999", Utility.upnpDateToLocaleDate(context, "1999"));
		assertNull(Utility.upnpDateToLocaleDate(context, null));
	}

	@Test
	public void mediaStoreMimeTypesBecomeDlnaTypes() {
		assertEquals("audio/mpeg", Utility.fixMimeType("audio/mp3"));
		assertEquals("audio/mpeg", Utility.fixMimeType("audio/x-mp3"));
		assertEquals("audio/mp4", Utility.fixMimeType("audio/x-m4a"));
		assertEquals("audio/mp4", Utility.fixMimeType("audio/mp4a-latm"));
		assertEquals("audio/L16;rate=44100;channels=2", Utility.fixMimeType("audio/L16;rate=44100;channels=2"));
		assertEquals("video/mp4", Utility.fixMimeType("video/mp4"));
		assertNull(Utility.fixMimeType(null));
	}

	@Test
	public void exceptionTextForUsers() {
		Exception e = new Exception("outer", new IOException("inner"));
		// The chain's messages are joined with a slash; a limit of 1 keeps only the outer level.
		assertEquals("outer/inner", Utility.getExceptionMessage(e));
		assertEquals("outer", Utility.getExceptionMessage(e, 1));
		// With no message, the simple class name is used.
		assertEquals("NullPointerException", Utility.getExceptionMessage(new NullPointerException()));
		// CR and LF each become a space, hence the two spaces.
		assertEquals("line1  line2", Utility.getSingleLineExceptionMessage(new Exception("line1\r\nline2")));
	}
}
