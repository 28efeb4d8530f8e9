/*
 * Measures the large text appearance size in pixels once with a temporary TextView and caches it
 * statically; zero means not yet measured.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.widget.TextView;

class XControlUtilities {
	private static float largeTextSize;

	public static float getLargeTextHeight(Context context) {
		if (largeTextSize == 0) {
			TextView tv = new TextView(context);
			tv.setTextAppearance(context, android.R.style.TextAppearance_Large);
			largeTextSize = tv.getTextSize();
		}
		return largeTextSize;
	}
}
