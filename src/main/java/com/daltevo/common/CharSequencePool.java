/*
 * Copies character sequences into one shared, growable char buffer and hands out reusable
 * PooledCharSequence views onto slices of it. Allocation works like a stack: mark returns the
 * count of sequences handed out, and release with that token rewinds both the sequence count and
 * the character position to that point. Later allocations then reuse the same view objects and
 * buffer space, and reset rewinds everything to empty.
 */
package com.daltevo.common;

public class CharSequencePool {

	private char[] mCharBuffer = new char[128];
	private PooledCharSequence[] mSequences;
	int mCharPosition;
	int mSequencePosition;
	
	public CharSequencePool(int defaultSequences, int defaultChars)
	{
		mSequences = new PooledCharSequence[defaultSequences];
		mCharBuffer = new char[defaultChars];
	}

	public CharSequencePool()
	{
		this(4, 128);
	}
	
	public CharSequence allocate(CharSequence original){
		PooledCharSequence newSequence = allocateSequence();
		int length = original.length();
		int start = mCharPosition;
		int pos = start;
		reserveCharacters(length);
		char[] buf = mCharBuffer;
		for (int i = 0; i < length; i++)
		{
			buf[pos++] = original.charAt(i);
		}
		mCharPosition = pos;
		newSequence.set(buf, start, length);
		return newSequence;

	}

	
	public int mark()
	{
		return mSequencePosition;
	}
	
	public void release(int token)
	{
		if (token > 0)
		{
			PooledCharSequence seq = mSequences[token - 1];
			// Rewinds characters to the end of the last sequence kept; for token 2 that is the end
			// index of the sequence in slot 1.
			mCharPosition = seq.getEndIndex();
		}
		else
		{
			mCharPosition = 0;
		}
		mSequencePosition = token;
	}	

	private void reserveCharacters(int length)	
	{
		if ((mCharPosition + length) > mCharBuffer.length)
		{		
			// Grows to at least double, or to exactly the needed size if that is larger; for
			// example, 120 chars used of 128 plus a 40-char request gives max(256, 160) = 256.
			char[] newBuffer = new char[Math.max(mCharBuffer.length * 2, mCharPosition + length)];
			System.arraycopy(mCharBuffer, 0,  newBuffer, 0, mCharPosition);
			mCharBuffer = newBuffer;
			// Sequences already handed out must point at the new buffer.
			for (int i = 0; i < mSequencePosition; i++)
			{
				mSequences[i].updateBuffer(newBuffer);
			}
		}
		
	}
	
	private PooledCharSequence allocateSequence()
	{
		if (mSequencePosition >= mSequences.length)
		{
			growSequences();
		}
		PooledCharSequence result = mSequences[mSequencePosition];
		// Slots are created lazily and then kept, so released slots are reused rather than
		// reallocated.
		if (result == null)
		{
			result = new PooledCharSequence(mCharBuffer, 0, 0);
			mSequences[mSequencePosition] = result;
		}
		mSequencePosition++;
		return result;
	}
	
	private void growSequences()
	{
		PooledCharSequence [] newSequences = new PooledCharSequence[mSequences.length * 2];
		for (int i = 0; i < mSequences.length; i++)
		{
			newSequences[i] = mSequences[i];
		}
		mSequences = newSequences;
	}

	public void reset()
	{
		mSequencePosition = 0;
		mCharPosition = 0;
		
	}
}
