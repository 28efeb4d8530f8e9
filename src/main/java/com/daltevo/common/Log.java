/*
 * Routes app messages by severity to the Android system log and, while capture is on, also to a
 * UTF-8 trace file in the app's external files folder. One static level filters info, debug,
 * warning and error. One static writer decides whether file lines are written at all:
 * setCapture(true) opens it, and setCapture(false) or stopTracing closes it. The I/O and
 * input-event methods write only to the file and ignore the level. Each file line starts with a
 * minutes:seconds.millis stamp and a one-character kind marker, and turning capture off zips the
 * trace and hands it to a share chooser for sending by email.
 */
package com.daltevo.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.RequestLine;

public class Log {
	private final static String TAG = "twoPlayer";

	/**
	 * Levels are ordered, and a message is emitted when the current level is at or above its own,
	 * so ERROR (0) passes at every level from 0 up and DEBUG (3) needs the highest setting.
	 */
	public final static int ERROR_LOG_LEVEL = 0;
	public final static int WARNING_LOG_LEVEL = 1;
	public final static int INFO_LOG_LEVEL = 2;
	public final static int DEBUG_LOG_LEVEL = 3;

	public final static boolean LOG_UPNP_REQUESTS = true;
	public final static boolean LOG_UPNP_METHOD_CALLS = true;

	/**
	 * Level restored when capture stops, and the starting value of logLevel.
	 */
	private static int defaultLogLevel = WARNING_LOG_LEVEL;
	private static int logLevel = defaultLogLevel;

	public static boolean isDebugLogLevel() {
		return logLevel >= DEBUG_LOG_LEVEL;
	}

	/**
	 * Non-null only while a trace is being captured; every file-writing method checks it first and
	 * locks on it so lines from different threads don't interleave.
	 */
	private static Writer logWriter;

	/**
	 * true starts a fresh trace; false closes it and, if a trace was open, sends it, with
	 * forForeground choosing the mail subject.
	 */
	public static void setCapture(Context context, boolean forForeground, boolean captureEnabled) {
		if (captureEnabled)
			Log.startLogging(context);
		else
			Log.stopLogging(context, forForeground);
	}

	private static void startLogging(Context context) {
		// Raised before the writer exists, so debug output still reaches the system log even if
		// opening the file fails below.
		logLevel = DEBUG_LOG_LEVEL;
		// Closes a writer left from an earlier capture so restarting doesn't leave it open.
		if (logWriter != null) {
			Utility.safeClose(logWriter);
			logWriter = null;
		}

		// Each capture begins with an empty file; the previous trace is discarded.
		File logFile = getTraceFileName(context);
		if (logFile.exists())
			logFile.delete();

		FileOutputStream tracePath = null;
		try {
			tracePath = new FileOutputStream(logFile);
			logWriter = new OutputStreamWriter(tracePath, Charset.forName("UTF8"));
			Log.setLogLevel(Log.DEBUG_LOG_LEVEL);
			Toast toast = Toast.makeText(context, "Trace started.", Toast.LENGTH_LONG);
			toast.show();
		} catch (Exception e) {
			Toast toast = Toast.makeText(context, "Error: " + e.getMessage(), Toast.LENGTH_LONG);
			toast.show();
			// On failure logWriter stays null, so later lines go only to the system log.
			Utility.safeClose(tracePath);
		}

		// Header lines with platform build and app version; any failure, such as the package
		// lookup throwing, is ignored so it can't disturb the start of the trace.
		try {
			Log.debug("Version:" + Build.VERSION.SDK_INT + " " + Build.DISPLAY + " " + Build.MANUFACTURER + " "
					+ Build.MODEL);
			Log.debug("2player "
					+ context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (Throwable t) {
		}

	}

	private static void stopLogging(Context context, boolean forForeground) {
		// Nothing is sent when no trace is open, e.g. when capture failed to start or is turned
		// off twice.
		if (logWriter != null) {
			// Drops back to the default level, undoing the DEBUG forced at start.
			Log.setLogLevel(Log.defaultLogLevel);

			// Closing flushes the writer so the file is complete before it is zipped.
			Utility.safeClose(logWriter);
			logWriter = null;
			File logFile = getTraceFileName(context);
			if (logFile.exists()) {
				sendLog(context, logFile, forForeground);
			}
		}
	}

	public static int getLogLevel() {
		return logLevel;
	}

	public static boolean getIsDebugLoggingEnabled() {
		return logLevel >= DEBUG_LOG_LEVEL;
	}

	public static void setLogLevel(int level) {
		Log.logLevel = level;
	}

	/**
	 * Shared file writer for the level methods: stamp, kind character, text, CRLF, then a flush so
	 * the line reaches the file immediately. Write errors are swallowed so logging can't throw
	 * into callers.
	 */
	private static void logWrite(char type, String s) {
		if (logWriter != null)
			synchronized (logWriter) {
				try {
					writeTimeStamp();
					logWriter.write(type);
					logWriter.write(s);
					logWriter.write("\r\n");
					logWriter.flush();
				} catch (Throwable t) {
				}
			}
	}

	public static void info(String message) {
		if (logLevel >= Log.INFO_LOG_LEVEL) {
			android.util.Log.i(TAG, message);
			logWrite('i', message);
		}
	}

	/**
	 * Unlike the other level methods, verbose ignores logLevel and never reaches the trace file.
	 */
	public static void verbose(String message) {
		android.util.Log.v(TAG, message);
	}

	public static void info(String formatString, Object... args) {
		if (logLevel >= INFO_LOG_LEVEL) {
			// The level is tested before formatting so filtered messages cost no String.format
			// work; Locale.US keeps numbers formatted the same on every device.
			info(String.format(Locale.US, formatString, args));
		}
	}

	public static void debug(String message) {
		if (logLevel >= DEBUG_LOG_LEVEL) {
			android.util.Log.d(TAG, message);
			logWrite('d', message);
		}
	}

	public static void debug(String formatString, Object... args) {
		if (logLevel >= DEBUG_LOG_LEVEL) {
			debug(String.format(Locale.US, formatString, args));
		}
	}

	/**
	 * Builds "(OuterClass:msg1/msg2)" from the outer exception's class name and the non-null
	 * messages of it and its causes in order; e.g. an IOException "read" caused by one with
	 * "reset" gives "(java.io.IOException:read/reset)".
	 */
	private static String getExceptionText(Throwable e) {
		StringBuilder result = new StringBuilder();
		result.append("(");
		result.append(e.getClass().getName());
		result.append(":");

		boolean hadMsg = false;
		while (e != null) {
			String msg = e.getMessage();
			if (msg != null) {
				if (hadMsg)
					result.append('/');
				hadMsg = true;
				result.append(msg);
			}
			// A throwable whose cause is itself ends the walk, which would otherwise loop forever.
			if (e.getCause() == e)
				break;
			if (e == e.getCause())
				e = null;
			else
				e = e.getCause();
		}

		result.append(")");
		return result.toString();
	}

	public static void debug(Throwable e) {
		if (logLevel >= DEBUG_LOG_LEVEL) {
			debug("Exception: ", e);
		}
	}

	public static void debug(String message, Exception e) {
		debug(message, (Throwable) e);
	}

	public static void debug(String message, Throwable e) {
		if (logLevel >= DEBUG_LOG_LEVEL) {
			// The system log receives the full stack trace; the file gets only the one-line
			// exception text.
			android.util.Log.d(TAG, message, e);
			logWrite('d', message + " " + getExceptionText(e));
		}
	}

	public static void warning(String message) {
		if (logLevel >= WARNING_LOG_LEVEL) {
			android.util.Log.w(TAG, message);
			logWrite('w', message);
		}
	}

	public static void warning(String formatString, Object... args) {
		if (logLevel >= WARNING_LOG_LEVEL) {
			String message = String.format(Locale.US, formatString, args);
			warning(message);
		}
	}

	public static void warning(Throwable e) {
		if (logLevel >= WARNING_LOG_LEVEL) {
			warning(getExceptionText(e));
		}
	}

	public static void warning(String message, Throwable e) {
		if (logLevel >= WARNING_LOG_LEVEL) {
			warning(message + " " + getExceptionText(e));
		}
	}

	public static void error(String message) {
		if (logLevel >= ERROR_LOG_LEVEL) {
			android.util.Log.e(TAG, message);
			logWrite('e', message);
		}
	}

	public static void error(String formatString, Object... args) {
		if (logLevel >= ERROR_LOG_LEVEL) {
			String message = String.format(Locale.US, formatString, args);
			error(message);
		}
	}

	public static void error(Throwable e) {
		if (logLevel >= ERROR_LOG_LEVEL) {
			error(getExceptionText(e));
		}
	}

	public static void error(String message, Throwable e) {
		if (logLevel >= ERROR_LOG_LEVEL) {
			error(message + " " + getExceptionText(e));
		}
	}

	public static void error(String message, Exception e) {
		if (logLevel >= ERROR_LOG_LEVEL) {
			error(message + " " + getExceptionText(e));
		}
	}

	/**
	 * Trace, zip and marker file names all live in one subfolder of the app's external files
	 * directory.
	 */
	private final static String LOG_FILE_DIR = "logFiles";
	private final static String LOG_NAME = "2player.trace.text";
	private final static String ZIP_NAME = "2player.trace.zip";
	private final static String SEMAPHORE_NAME = "2player.dev.trace";
	private final static String EMAIL_ADDRESS = "support@vendor.example";

	/**
	 * mkdirs makes sure the folder exists before a file in it is opened, and does nothing harmful
	 * when it already exists.
	 */
	private static File getTraceDirectory(Context context) {
		File result = context.getExternalFilesDir(LOG_FILE_DIR);
		result.mkdirs();
		return result;
	}

	public static File getTraceFileName(Context context) {
		return new File(Log.getTraceDirectory(context), LOG_NAME);
	}

	public static File getTraceZipFileName(Context context) {
		return new File(Log.getTraceDirectory(context), ZIP_NAME);
	}

	public static File getTraceSemaphoreFileName(Context context) {
		return new File(Log.getTraceDirectory(context), SEMAPHORE_NAME);
	}

	private final static int BUFFER_SIZE = 8192;

	/**
	 * Each entry is named after the part of its path following the last '/'. Failures are printed
	 * and swallowed, and the partial zip is deleted, so the zip is absent.
	 */
	private static void zip(String[] _files, String zipFileName) {
		BufferedInputStream origin = null;
		FileOutputStream dest = null;
		ZipOutputStream out = null;
		try {
			dest = new FileOutputStream(zipFileName);
			out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER_SIZE];

			for (int i = 0; i < _files.length; i++) {
				FileInputStream fi = new FileInputStream(_files[i]);
				origin = new BufferedInputStream(fi, BUFFER_SIZE);

				// When the path has no '/', lastIndexOf gives -1, so the substring starts at 0 and
				// the whole name is kept.
				ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;

				// Copies in BUFFER_SIZE chunks until read returns -1 at end of file.
				while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}

			// Closing the zip stream writes the zip's central directory and also closes dest
			// through the buffered stream.
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			Utility.safeClose(origin);
			Utility.safeClose(out);
			Utility.safeClose(dest);
			new File(zipFileName).delete();
		}

	}

	private static void sendLog(Context context, File logFileName, boolean forForeground) {
		// Any failure, including a zip that wasn't produced, is reported by toast; a failure
		// before the zip exists leaves the text trace in place.
		try {
			File zipFileName = getTraceZipFileName(context);
			// An old zip is removed first so the existence check after zip() reflects this attempt
			// only.
			if (zipFileName.exists())
				zipFileName.delete();

			zip(new String[] { logFileName.toString() }, zipFileName.toString());
			if (!zipFileName.exists())
				throw new IOException("Zip not created.");

			// The text trace is deleted only after its zipped copy exists.
			logFileName.delete();

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			String[] TO = { EMAIL_ADDRESS };
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, TO);

			// The subject tells whether the bundle came from the app's foreground side or its
			// background service.
			if (forForeground)
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "2Player Application Log Bundle");
			else
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "2Player Service Log Bundle");

			// Attaches the zip through a file: URI with MIME type application/zip.
			Uri fileUri = Uri.fromFile(zipFileName);
			emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
			emailIntent.setType("application/zip");
			emailIntent.putExtra(Intent.EXTRA_TITLE, "Send 2Player Trace Logs");

			// NEW_TASK lets startActivity work when the context is a service or application
			// context rather than an Activity; it is set on both the send intent and the chooser.
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Intent chooser = Intent.createChooser(emailIntent, "Send 2Player Trace Logs...");
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(chooser);
		} catch (Exception e) {
			Toast toast = Toast.makeText(context, "Trace failed." + e.getMessage(), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Logs an input event line marked '>' with the formatted details, only while capturing and
	 * regardless of level; it formats with the default locale and is not flushed here.
	 */
	public static void inputEvent(String message, String formatString, Object... args) {
		if (logWriter != null) {
			synchronized (logWriter) {
				try {
					writeTimeStamp();
					logWriter.write('>');
					logWriter.write(message);
					logWriter.write(' ');
					logWriter.write(String.format(formatString, args));
					logWriter.write("\r\n");
				} catch (IOException e) {
				}
			}
		}
	}

	private static String hexDigits = "0123456789ABCDEF";

	/**
	 * Logs a byte range as readable text: printable ASCII is copied, CR and LF become backslash-r
	 * and backslash-n, and every other byte, backslash included, becomes backslash-x plus two hex
	 * digits, so escapes are never ambiguous.
	 */
	public static void inputEvent(String message, byte[] buffer, int offset, int length) {
		if (logWriter != null)
			synchronized (logWriter) {
				try {
					StringBuilder builder = new StringBuilder();
					// The stamp goes straight to the file before the built line, under the same
					// lock, so the two stay together.
					writeTimeStamp();
					builder.append('>');
					builder.append(message);
					builder.append(' ');

					for (int i = 0; i < length; ++i) {
						// Bytes are signed, so 0x80 to 0xFF arrive as negative ints and fall under
						// b < 32; e.g. 0xC3 is -61, (-61 >> 4) & 0x0f is 12 and -61 & 0x0f is 3,
						// giving \xC3.
						int b = buffer[offset + i];
						if (b < 32 || b >= 127 || b == '\\')
							switch (b) {
							case '\r':
								builder.append("\\r");
								break;
							case '\n':
								builder.append("\\n");
								break;
							default:
								builder.append("\\x");
								builder.append(hexDigits.charAt((b >> 4) & 0x0f));
								builder.append(hexDigits.charAt((b & 0x0f)));
								break;
							}
						else
							builder.append((char) b);
					}

					builder.append("\r\n");
					logWriter.write(builder.toString());
				} catch (IOException e) {
				}
			}
	}

	public static boolean getIsLogWriterEnabled() {
		return logWriter != null;
	}

	/**
	 * Writes an MM:SS.mmm: stamp from time since boot, keeping minutes modulo 60 and dropping
	 * hours; e.g. uptime 3,723,456 ms gives millis 456, 3723 s, seconds 3, minutes 62 % 60 = 2, so
	 * "02:03.456:". Each digit is written as the char code digit + '0'. Callers must hold the
	 * writer lock and have checked that logWriter is non-null.
	 */
	private static void writeTimeStamp() {
		long currentTime = SystemClock.uptimeMillis();
		int millis = (int) (currentTime % 1000);
		currentTime /= 1000;
		int seconds = (int) (currentTime % 60);
		int minutes = (int) ((currentTime / 60) % 60);
		try {
			logWriter.write(minutes / 10 + '0');
			logWriter.write(minutes % 10 + '0');
			logWriter.write(':');
			logWriter.write(seconds / 10 + '0');
			logWriter.write(seconds % 10 + '0');
			logWriter.write('.');
			logWriter.write(millis / 100 + '0');
			logWriter.write((millis / 10) % 10 + '0');
			logWriter.write(millis % 10 + '0');
			logWriter.write(":");
		} catch (IOException e) {
		}
	}

	/**
	 * Closes any open trace without sending it and sets ERROR level, so afterwards only error
	 * messages pass; stopLogging instead restores the default level.
	 */
	public static void stopTracing() {
		if (logWriter != null) {
			try {
				logWriter.close();
			} catch (IOException e) {
			}
			logWriter = null;
		}
		Log.setLogLevel(Log.ERROR_LOG_LEVEL);
	}

	/**
	 * Writes an '=' line with source and path, then the request text indented one space per line,
	 * using bare LF line ends and no flush.
	 */
	public static void io(String source, String equivPath, String requestText) {
		if (logWriter != null)
			synchronized (logWriter) {
				try {
					writeTimeStamp();
					logWriter.write('=');
					logWriter.write(source);
					logWriter.write(' ');
					logWriter.write(equivPath);
					logWriter.write('\n');
					writeLines(" ", requestText);
				} catch (IOException e) {
				}
			}
	}

	/**
	 * Splits text on any line ending BufferedReader recognises and writes each line with the
	 * prefix and an LF; empty text writes nothing. Callers hold the writer lock.
	 */
	private static void writeLines(String prefix, String text) throws IOException {
		BufferedReader reader = new BufferedReader(new StringReader(text), 8192);
		for (;;) {
			String line = reader.readLine();
			if (line == null)
				break;
			logWriter.write(prefix);
			logWriter.write(line);
			logWriter.write('\n');
		}
	}

	/**
	 * Records an outgoing request marked '@', followed by its indented body and a blank line.
	 */
	public static void ioRequest(String source, String equivPath, String requestText) {

		if (logWriter != null) {
			synchronized (logWriter) {
				try {
					writeTimeStamp();
					logWriter.write('@');
					logWriter.write(source);
					logWriter.write(' ');
					logWriter.write(equivPath);
					logWriter.write("\r\n");
					writeLines(" ", requestText);
					logWriter.write("\r\n");
				} catch (IOException e) {
				}
			}

			// Flushes after the lock is released so the record reaches the file at once; a failure
			// here is ignored.
			try {
				logWriter.flush();
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Records a reply marked '+': source and path, each header as an indented "Name: value" line
	 * when headers is non-null, then the indented body and a blank line.
	 */
	public static void ioReply(String source, String equivPath, Header[] headers, String replyText) {

		if (logWriter != null) {
			synchronized (logWriter) {
				try {
					writeTimeStamp();
					logWriter.write('+');
					logWriter.write(source);
					logWriter.write(' ');
					logWriter.write(equivPath);
					logWriter.write("\r\n");
					if (headers != null)
						for (Header header : headers) {
							logWriter.write(" ");
							logWriter.write(header.getName());
							logWriter.write(": ");
							logWriter.write(header.getValue());
							logWriter.write("\r\n");
						}
					writeLines(" ", replyText);
					logWriter.write("\r\n");
				} catch (IOException e) {
				}
			}

			try {
				logWriter.flush();
			} catch (Exception e1) {
			}
		}

	}

	/**
	 * Writes request and response together under one lock: the '@' header, the indented request, a
	 * lone '+' line, then the indented response, so no other thread's output can split the pair.
	 */
	public static void io(String source, String equivPath, String requestText, String responseText) {

		if (logWriter != null) {
			synchronized (logWriter) {
				try {
					writeTimeStamp();
					logWriter.write('@');
					logWriter.write(source);
					logWriter.write(' ');
					logWriter.write(equivPath);
					logWriter.write("\r\n");
					writeLines(" ", requestText);
					logWriter.write("+\r\n");
					writeLines(" ", responseText);
				} catch (IOException e) {
				}

				try {
					logWriter.flush();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * With a trace open, logs the request line and every header, marked '<', to the file only;
	 * otherwise it falls back to a single debug line, which appears only at DEBUG level. Any
	 * exception while writing is swallowed.
	 */
	public static void httpRequest(HttpRequest request) {
		RequestLine rl = request.getRequestLine();

		if (logWriter != null)
			try {
				synchronized (logWriter) {
					writeTimeStamp();
					logWriter.write('<');
					logWriter.write("httpRequest ");
					logWriter.write(rl.getMethod());
					logWriter.write(" ");
					logWriter.write(rl.getUri());
					logWriter.write(" ");
					logWriter.write(rl.getProtocolVersion().toString());
					logWriter.write("\r\n");
					Header[] headers = request.getAllHeaders();
					for (Header h : headers) {
						logWriter.write(' ');
						logWriter.write(h.getName());
						logWriter.write(": ");
						logWriter.write(h.getValue());
						logWriter.write("\r\n");
					}
				}
			} catch (Exception e) {
			}
		else
			debug("http request: " + rl.getMethod() + " " + rl.getUri() + " " + rl.getProtocolVersion().toString());

	}

}
