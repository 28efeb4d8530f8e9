/*
 * Implements the platform utilities with Honeycomb-level View and SearchView calls. The system bar
 * is dimmed through the low-profile visibility flag, and visibility changes are forwarded to the
 * app's own listener type.
 */
package com.daltevo.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.widget.SearchView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HoneycombPlatformUtilities implements IPlatformUtilities {

	public  HoneycombPlatformUtilities() {
	}

	@Override
	public void showSystemBar(View root, boolean show) {
		int value = root.getSystemUiVisibility();
		int prevValue = value;
		// Clears and then conditionally sets only the low-profile bit, leaving other flags intact,
		// and skips the setter when nothing changed.
		value &= ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
		if (!show) value |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
		if (prevValue != value) root.setSystemUiVisibility(value);
		
	}

	@Override
	public void setOnSystemUiVisibilityChangeListener(View root,
			final CompatibleOnSystemUiVisibilityChangedListener listener) {
		if (listener != null)
		{
			root.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
			{
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					listener.onSystemUiVisibilityChange(visibility);
				}
			});
		}
		else
		{
			root.setOnSystemUiVisibilityChangeListener(null);
		}
		
	}

	@Override
	public void setSearchViewIconifiedByDefault(View v, boolean value) {
		// The view must be a SearchView, or the cast throws.
		SearchView sv = (SearchView) v;
		sv.setIconifiedByDefault(value);
	}

}
