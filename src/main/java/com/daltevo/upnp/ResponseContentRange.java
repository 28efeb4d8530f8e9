/*
 * Parses one Content-Range response header such as "bytes 0-499/1000" into a single range, kept as
 * begin and exclusive limit, plus the total length. A total of "*" becomes -1. The static parse
 * returns null instead of throwing on any malformed input. For example, "bytes 0-499/1000" stores
 * [0, 500], a length of 500 and a fileLength of 1000.
 */
package com.daltevo.upnp;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Vector;

public class ResponseContentRange {
	/**
	 * Flat list of start and exclusive-limit pairs; this parser stores exactly one pair.
	 */
	Vector<Long> ranges = new Vector<Long>();

	public Vector<Long> getRanges() {
		return ranges;
	}

	public int getNumberOfRanges() {
		return ranges.size() / 2;
	}

	public long getRangeStart(int range) {
		return ranges.get(range * 2);
	}

	public long getRangeLength(int range) {
		return ranges.get(range * 2 + 1) - ranges.get(range * 2);
	}

	public long getRangeEnd(int range) {
		return ranges.get(range * 2 + 1);
	}

	long fileLength; // if known at creation time

	/**
	 * Every failure, including a ParseException from _parse, becomes a null return.
	 */
	public static ResponseContentRange parse(String httpRange) {
		ResponseContentRange result = new ResponseContentRange();
		try {
			result._parse(httpRange);
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	private void _parse(String httpRange) throws ParseException {
		ranges.setSize(0);
		// there must be at least one range
		try {
			int c;
			StringReader reader = new StringReader(httpRange);
			// Has to start with "bytes "
			if (!Expect(reader, "bytes "))
				throwParseException();
			// At least one digit must follow "bytes ".
			c = reader.read();
			if (c < '0' || c > '9')
				throwParseException();
			long begin = c - '0';
			for (c = reader.read(); c >= '0' && c <= '9'; c = reader.read()) {
				begin = 10 * begin + c - '0';
			}
			if (c != '-')
				throwParseException();
			c = reader.read();
			long end;
			if (c < '0' || c > '9')
				throwParseException();
			end = 0;
			while (c >= '0' && c <= '9') {
				end = end * 10 + c - '0';
				c = reader.read();
			}
			// The header's end is inclusive; adding one gives the exclusive limit used by every
			// getter.
			long limit = end + 1;
			// The pair is stored before '/' is checked, but on a later failure parse discards the
			// whole object.
			ranges.add(begin);
			ranges.add(limit);
			if (c != '/')
				throwParseException();
			fileLength = -1;
			c = reader.read();
			if (c == '*') {
				fileLength = -1;
				c = reader.read();
			} else {
				// Digits are optional here, so "bytes 0-4/" ends with fileLength 0 and is
				// accepted.
				fileLength = 0;
				while (c >= '0' && c <= '9') {
					fileLength = fileLength * 10 + (c - '0');
					c = reader.read();
				}
			}
			// Any character left after the total makes the header invalid.
			if (c != -1)
				throwParseException();
		} catch (IOException e) {
			throwParseException();
		}
	}

	private void throwParseException() throws ParseException {
		throw new ParseException("Illegal Range spec.", 0);
	}

	/**
	 * Consumes characters one at a time and returns false at the first mismatch or at end of
	 * input.
	 */
	private boolean Expect(StringReader reader, String string) throws IOException {
		for (int i = 0; i < string.length(); ++i) {
			int c = reader.read();
			if (c != string.charAt(i))
				return false;
		}
		return true;
	}

	public String getContentRangeDescription(int range) {
		// ranges are represented as begin-end where end is one past the end
		long begin = ranges.get(range * 2);
		// Turns the limit back into an inclusive end; with an unknown total the text ends in
		// "/-1".
		long end = ranges.get(range * 2 + 1) - 1;
		return "bytes " + Long.toString(begin) + '-' + Long.toString(end) + '/' + Long.toString(fileLength);
	}
}
