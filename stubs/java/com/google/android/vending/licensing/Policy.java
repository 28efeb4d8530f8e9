package com.google.android.vending.licensing;

/**
 * Stand-in for the Google Play licensing library's Policy (com.google.android.vending.licensing),
 * which no registry serves. Only the response codes are kept.
 */
public interface Policy {
	int LICENSED = 0x0100;
	int NOT_LICENSED = 0x0231;
	int RETRY = 0x0123;
}
