/*
 * Declares view operations whose implementations differ by platform level, with its own listener
 * type that receives the raw visibility flags.
 */
package com.daltevo.common;

import android.view.View;

public interface IPlatformUtilities {

	void showSystemBar(View topLevelView, boolean value);
	
	public interface CompatibleOnSystemUiVisibilityChangedListener
	{
		public void onSystemUiVisibilityChange(int visibility);
	}
	
	void setOnSystemUiVisibilityChangeListener(View root, CompatibleOnSystemUiVisibilityChangedListener listener);
	
	void setSearchViewIconifiedByDefault(View v, boolean value);

}
