package com.google.android.vending.licensing;

/**
 * Stand-in for the Google Play licensing library's StrictPolicy, which no registry serves.
 */
public class StrictPolicy implements Policy {
	}
