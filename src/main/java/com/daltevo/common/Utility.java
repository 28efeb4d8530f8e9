package com.daltevo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;

import com.daltevo.media.PlaylistMediaProvider;
import com.daltevo.upnp.PreparedScpdArgument;
import com.daltevo.upnp.UpnpUtilities;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole app.
 */
public final class Utility {
	private Utility() {
	}

	public static void safeClose(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Content comparison, so a String equals a Spanned with the same text; two nulls are equal.
	 */
	public static boolean compareStrings(CharSequence a, CharSequence b) {
		if (a == null || b == null)
			return a == b;
		return a.toString().equals(b.toString());
	}

	public static boolean compareStringArray(String[] a, String[] b) {
		return Arrays.equals(a, b);
	}

	public static boolean isNullOrEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/**
	 * The file the preference screens write, opened so values written by the service process are seen.
	 */
	@SuppressWarnings("deprecation")
	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
	}

	/**
	 * UPnP duration "H:MM:SS.mmm"; 3723456 gives "1:02:03.456". Negative values give 0.
	 */
	public static String millisecondsToDuration(long ms) {
		if (ms < 0)
			ms = 0;
		return String.format(Locale.US, "%d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}

	private static final Pattern DURATION_PATTERN = Pattern.compile("(\\d{1,9}):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d+))?");

	/**
	 * Parses "H+:MM:SS[.F+]" (".5" is 500 ms). Null or malformed text, e.g. "NOT_IMPLEMENTED", gives -1.
	 */
	public static long durationToMilliseconds(String duration) {
		if (duration == null)
			return -1;
		Matcher m = DURATION_PATTERN.matcher(duration.trim());
		if (!m.matches())
			return -1;
		long result = ((Long.parseLong(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 60 + Integer.parseInt(m.group(3))) * 1000;
		if (m.group(4) != null)
			result += Math.round(Double.parseDouble("0." + m.group(4)) * 1000);
		return result;
	}

	/**
	 * "M:SS" below one hour, "H:MM:SS" from one hour on.
	 */
	public static String secondsToDisplayDuration(long seconds) {
		if (seconds < 3600)
			return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	public static String millisecondsToDisplayDuration(long ms) {
		return secondsToDisplayDuration(ms / 1000);
	}

	public static String getExceptionMessage(Throwable e) {
		return getExceptionMessage(e, Integer.MAX_VALUE);
	}

	/**
	 * Messages of at most depth levels of the cause chain, joined by '/'; the class name when none
	 * has a message.
	 */
	public static String getExceptionMessage(Throwable e, int depth) {
		StringBuilder sb = new StringBuilder();
		for (Throwable t = e; t != null && depth > 0; t = (t.getCause() == t) ? null : t.getCause(), depth--) {
			String msg = t.getLocalizedMessage();
			if (msg != null) {
				if (sb.length() != 0)
					sb.append('/');
				sb.append(msg);
			}
		}
		return sb.length() != 0 ? sb.toString() : e.getClass().getSimpleName();
	}

	public static String getSingleLineExceptionMessage(Throwable e) {
		return getExceptionMessage(e).replace('\r', ' ').replace('\n', ' ');
	}

	public static boolean isGoogleTv(Context context) {
		return context.getPackageManager().hasSystemFeature("com.google.android.tv");
	}

	public static boolean isOuyaDevice(Context context) {
		return "OUYA".equalsIgnoreCase(Build.MANUFACTURER) || Build.DEVICE.startsWith("ouya");
	}

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Phones always show the local device; TV boxes probe for local content first.
	 */
	public static boolean useLocalStorage(Context context) {
		return !isGoogleTv(context) && !isOuyaDevice(context);
	}

	/**
	 * Reads the whole stream as UTF-8 (line ends become '\r') and leaves it open.
	 */
	public static String StreamToString(InputStream in) throws IOException {
		return UpnpUtilities.readStream(in);
	}

	public static String getStringFromStream(InputStream in) throws IOException {
		return StreamToString(in);
	}

	public static Charset getUtf8Charset() {
		return UpnpUtilities.UTF8;
	}

	/**
	 * Maps MediaStore aliases to the types DLNA renderers know; other types pass unchanged.
	 */
	public static String fixMimeType(String mimeType) {
		if ("audio/mp3".equalsIgnoreCase(mimeType) || "audio/x-mp3".equalsIgnoreCase(mimeType))
			return "audio/mpeg";
		if ("audio/x-m4a".equalsIgnoreCase(mimeType) || "audio/mp4a-latm".equalsIgnoreCase(mimeType))
			return "audio/mp4";
		return mimeType;
	}

	/**
	 * "yyyy-MM-dd..." in the user's date format; other text (e.g. a bare year) is returned unchanged.
	 */
	public static String upnpDateToLocaleDate(Context context, String date) {
		if (date == null)
			return null;
		try {
			Date d = ((SimpleDateFormat) PreparedScpdArgument.ISO8601DATEFORMAT.clone()).parse(date);
			return android.text.format.DateFormat.getDateFormat(context).format(d);
		} catch (ParseException e) {
			return date;
		}
	}

	public static String upnpDateToYear(String date) {
		return (date == null || date.length() <= 4) ? date : date.substring(0, 4);
	}

	/**
	 * Local time as "yyyy-MM-dd'T'HH:mm:ss", which sorts chronologically as text.
	 */
	public static String timeToUpnpDate(long ms) {
		return ((SimpleDateFormat) PreparedScpdArgument.ISO8601DATETIMEFORMAT.clone()).format(new Date(ms));
	}

	/**
	 * "WxH", e.g. "640x480"; null when missing or malformed.
	 */
	public static Point parseResolution(String resolution) {
		Point p = new Point();
		return parseResolution(resolution, p) ? p : null;
	}

	public static boolean parseResolution(String resolution, Point out) {
		int x = resolution == null ? -1 : resolution.indexOf('x');
		if (x < 0)
			return false;
		try {
			int w = Integer.parseInt(resolution.substring(0, x).trim());
			int h = Integer.parseInt(resolution.substring(x + 1).trim());
			out.set(w, h);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Cuts the text at the first NUL character.
	 */
	public static String trimZeros(String s) {
		int pos = s.indexOf('\0');
		return pos == -1 ? s : s.substring(0, pos);
	}

	public static String makeSafeFileName(String name) {
		return PlaylistMediaProvider.encodeFilename(name);
	}

	public static HashMap<String, String> makeDictionary(String... keysAndValues) {
		HashMap<String, String> result = new HashMap<String, String>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
			result.put(keysAndValues[i], keysAndValues[i + 1]);
		return result;
	}

	/**
	 * A new empty file in the cache directory.
	 */
	public static File getTempFile(Context context, String suffix) throws IOException {
		return File.createTempFile("tmp", suffix, context.getCacheDir());
	}
}
