/*
 * Parses an "npt=" seek range into start, end and total milliseconds, with -1 marking an absent
 * start or end.
 */
package com.daltevo.twoplayerservice;

import com.daltevo.common.Utility;

public class NptSeekRange
{
	public long startMilliseconds;
	public long endMilliseconds;
	public long totalMilliseconds;
	
	/**
	 * Example: "npt=10-20/60" gives 10000, 20000 and 60000; "npt=5-" gives an end of -1 because
	 * split drops the trailing empty part. Text without the prefix yields null, and so does a bad
	 * start or end; a bad total is ignored and stays 0.
	 */
	public static NptSeekRange parse(String t)
	{
		NptSeekRange result = null;
		
		if (t.startsWith("npt="))
		{
			t = t.substring(4);
			
			int nPos = t.indexOf('/');
			
			result = new NptSeekRange();
			
			if (nPos != -1)
			{
				String value = t.substring(nPos + 1);
				t = t.substring(0,nPos);
				
				try
				{
					result.totalMilliseconds = parseNptValue(value);
				}
				catch (Exception e)
				{
				}
			}
			
			String parts[] = t.split("-");
			try
			{
				if (parts != null)
				{
					if (parts.length == 2)
					{	// handle regular scenario "start-end"
						result.startMilliseconds = parseNptValue(parts[0]);
						result.endMilliseconds = parseNptValue(parts[1]);
					}
					else if (parts.length == 1)
					{
						result.startMilliseconds = parseNptValue(parts[0]);
						// no end value specified means end of stream
						result.endMilliseconds = -1;
					}
				}
			}
			catch (Throwable e)
			{
				return null;
			}
		}
		return result;
	}
	
	private static long parseNptValue(String n) throws Exception
	{
		long result;
		
		// Values with a colon go through Utility.durationToMilliseconds; others are decimal
		// seconds, so "1.5" becomes 1500.
		if (n.length() == 0)
			result = -1;
		else if (n.indexOf(':') != -1)
		{
			result = Utility.durationToMilliseconds(n);
			if (result == -1)
				throw new Exception("Invalid duration.");
		}
		else
		{
			double seconds = Double.parseDouble(n);
			result = (long)(seconds * 1000.0);
		}
		
		return result;
	}
}
