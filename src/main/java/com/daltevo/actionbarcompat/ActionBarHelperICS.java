package com.daltevo.actionbarcompat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

/**
 * API 14 and up: the platform action bar can enable its home button and has a themed context.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActionBarHelperICS extends ActionBarHelperHoneycomb
{
	protected ActionBarHelperICS(Activity activity)
	{
		super(activity);
	}

	@Override
	public void setHomeButtonEnabled(boolean b)
	{
		mActivity.getActionBar().setHomeButtonEnabled(b);
	}

	@Override
	protected Context getActionBarThemedContext()
	{
		return mActivity.getActionBar().getThemedContext();
	}
}
