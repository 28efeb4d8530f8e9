/*
 * Presents a slice of a char array as a CharSequence without copying, so parsed text can be
 * compared and hashed in place. set and updateBuffer let one object point at new data. Equality
 * with a String or other CharSequence is checked character by character, and getFixedCopy makes an
 * owned copy when the slice must outlive its buffer.
 */
package com.daltevo.common;

import android.text.GetChars;

import com.daltevo.upnp.FastXmlReader;

public class PooledCharSequence implements GetChars {

	private char[] mBuffer;
	private FastXmlReader.ElementDescription mParent;
	private int mOffset;
	private int mLength;
	private int mHash;

	public PooledCharSequence(char[] buffer, int offset, int length) {
		mOffset = offset;
		mLength = length;
		mBuffer = buffer;
	}

	/**
	 * Keeps offset, length and any cached hash; only the backing array changes.
	 */
	void updateBuffer(char[] newBuffer) {
		mBuffer = newBuffer;
	}

	@Override
	public void getChars(int start, int end, char[] dest, int destoff) {
		int count = end - start;
		int ix = mOffset + start;
		char[] buffer = mBuffer;
		for (int i = 0; i < count;) {
			dest[destoff++] = buffer[ix++];
			i++;
		}
	}

	private PooledCharSequence(CharSequence source) {
		mLength = source.length();
		mOffset = 0;
		mBuffer = new char[mLength];
		for (int i = 0; i < mLength; i++)
			mBuffer[i] = source.charAt(i);
	}

	public static PooledCharSequence getFixedCopy(CharSequence source) {
		return new PooledCharSequence(source);
	}

	@Override
	public int hashCode() {
		// Zero means not yet computed, so a sequence whose hash is 0 recomputes it on each call.
		if (mHash == 0)
			makeHash();
		return mHash;
	}

	private void makeHash() {

		int hash = 0;
		int factor = 1;
		// Matches String.hashCode for the same text: the last char has factor 1 and the first has
		// 31^(n-1); e.g. "ab" gives 98 + 97*31 = 3105.
		int ix = mOffset + mLength - 1; // Last char first
		for (int i = 0; i < mLength; ++i) {
			char c = mBuffer[ix--];
			hash += c * factor;
			factor *= 31;
		}
		mHash = hash;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof PooledCharSequence) {
			PooledCharSequence otherObj = (PooledCharSequence) other;

			// Length and cached hash are cheap early rejects before the char-by-char compare.
			if (mLength != otherObj.mLength || hashCode() != otherObj.hashCode())
				return false;

			int ix = mOffset;
			int ixOther = otherObj.mOffset;
			char[] otherBuffer = otherObj.mBuffer;
			for (int i = 0; i < mLength; i++) {
				if (mBuffer[ix++] != otherBuffer[ixOther++])
					return false;
			}
		} else if (other instanceof CharSequence) {
			CharSequence otherObj = (CharSequence) other;

			if (mLength != otherObj.length())
				return false;

			int ix = mOffset;
			for (int i = 0; i < mLength; i++) {
				if (mBuffer[ix++] != otherObj.charAt(i))
					return false;
			}
		} else
			return false;

		return true;
	}

	@Override
	public char charAt(int location) {
		return mBuffer[mOffset + location];
	}

	@Override
	public int length() {
		return mLength;
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		// Shares the same buffer, so later changes to it show in the sub-sequence.
		return new PooledCharSequence(mBuffer, mOffset + start, end - start);
	}

	@Override
	public String toString() {
		return new String(mBuffer, mOffset, mLength);
	}

	public void set(final char[] buffer, final int offset, final int length) {
		mBuffer = buffer;
		mOffset = offset;
		mLength = length;
		// Clears the cached hash because the text has changed.
		mHash = 0;
	}

	int getEndIndex() {
		return mOffset + mLength;
	}

}
