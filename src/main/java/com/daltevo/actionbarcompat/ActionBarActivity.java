/*
 * Forwards the activity's lifecycle, options menu, title and menu inflater hooks to one helper
 * created with the activity, and subclasses reach it through getActionBarHelper. Each hook still
 * runs the superclass version, in the order each method sets.
 */
package com.daltevo.actionbarcompat;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base activity that hands its action bar events to the ActionBarHelper picked for the platform.
 */
public abstract class ActionBarActivity extends FragmentActivity
{
	/**
	 * Built during field initialisation, before onCreate runs, so the helper exists for every
	 * forwarded call.
	 */
	final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

	public ActionBarHelper getActionBarHelper()
	{
		return mActionBarHelper;
	}

	@Override
	public MenuInflater getMenuInflater()
	{
		// The helper is given the framework inflater and decides what callers get back.
		return mActionBarHelper.getMenuInflater(super.getMenuInflater());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate. ActionBarHelperBase requests a window feature here, which
		// must happen before the subclass sets its content view.
		mActionBarHelper.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		mActionBarHelper.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = mActionBarHelper.onCreateOptionsMenu(menu);
		// The helper runs first. The non-short-circuit | makes super always run too, and the menu
		// is shown if either returns true.
		return super.onCreateOptionsMenu(menu) | result;
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		mActionBarHelper.onTitleChanged(title, color);
		super.onTitleChanged(title, color);
	}
}
