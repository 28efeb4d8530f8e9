/*
 * Implements the platform utilities interface with empty methods, so calls on it change nothing
 * about system bars, visibility listeners or search views.
 */
package com.daltevo.common;

import android.view.View;

public class BasePlatformUtilities implements IPlatformUtilities {

	public BasePlatformUtilities() {
	}

	@Override
	public void showSystemBar(View topLevelView, boolean value) {
	}

	@Override
	public void setOnSystemUiVisibilityChangeListener(View root,
			CompatibleOnSystemUiVisibilityChangedListener listener) {
	}

	@Override
	public void setSearchViewIconifiedByDefault(View v, boolean value) {
	}

}
