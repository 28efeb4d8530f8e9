/*
 * Computes a 64-bit FNV-1a hash of a string; the two-argument form continues from an earlier hash,
 * so several strings can be chained.
 */
package com.daltevo.media;

public class FnVoHash
{
	private static final long FNV_OffsetBasis = 1469598103934665603L;
	private static final long FNV_Prime = 0x00000100000001b3L;
	
	public static long hash(String text)
	{
		return hash(FNV_OffsetBasis,text);
	}
	
	public static long hash(long input, String text)
	{
		long hash = input;
		int l=text.length();
		for(int i=0;i<l;i++)
		{
			// Each 16-bit char is mixed whole rather than byte by byte, and the multiply wraps
			// modulo 2^64.
			int c=text.charAt(i);
			hash ^= c;
			hash *= FNV_Prime;
		}
		return hash;
	}
	
}
