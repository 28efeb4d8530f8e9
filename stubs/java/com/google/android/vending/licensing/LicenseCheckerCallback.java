package com.google.android.vending.licensing;

/**
 * Stand-in for the Google Play licensing library's LicenseCheckerCallback, which no registry
 * serves.
 */
public interface LicenseCheckerCallback {
	void allow(int reason);
	void dontAllow(int reason);
	void applicationError(int errorCode);
}
