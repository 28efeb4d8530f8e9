package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the Google Play licensing library's LicenseChecker, which no registry serves. There
 * is no licence server to ask and no public key: every check is refused with Policy.RETRY, the
 * answer the library gives when the server cannot be reached.
 */
public class LicenseChecker {
	public LicenseChecker(Context context, Policy policy) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(Policy.RETRY);
	}

	public void onDestroy() {
	}
}
