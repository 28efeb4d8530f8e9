/*
 * Picks an IPlatformUtilities implementation by Android API level: 14 and up, 11 to 13, or below
 * 11.
 */
package com.daltevo.common;

import android.os.Build;

public class PlatformUtilities {

	private PlatformUtilities() {
	}

	public static IPlatformUtilities create() {
		return Build.VERSION.SDK_INT >= 14 ? new IcsPlatformUtilities()
				: Build.VERSION.SDK_INT >= 11 ? new HoneycombPlatformUtilities() : new BasePlatformUtilities();
	}
}
