/*
 * Chooses an action-bar implementation by the running platform's API level and gives activities
 * one set of calls for menus, refresh state, up navigation and action modes. createInstance
 * returns the subclass. The base class keeps the activity and supplies default lifecycle and menu
 * hooks. Subclasses must provide the abstract operations.
 */
package com.daltevo.actionbarcompat;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public abstract class ActionBarHelper
{
	protected Activity mActivity;
	/**
	 * API 14 and up gets ActionBarHelperICS, 11 to 13 gets ActionBarHelperHoneycomb, and anything
	 * older gets ActionBarHelperBase. The checks must run from highest to lowest because a
	 * level-14 device also passes the >= 11 test.
	 */
	public static ActionBarHelper createInstance(Activity activity)
	{
		if (Build.VERSION.SDK_INT >= 14)
			return new ActionBarHelperICS(activity);
		if (Build.VERSION.SDK_INT >= 11)
			return new ActionBarHelperHoneycomb(activity);
		return new ActionBarHelperBase(activity);
	}

	protected ActionBarHelper(Activity activity)
	{
		mActivity = activity;
    }

	public void onCreate(Bundle savedInstanceState)
	{
    }

    public void onPostCreate(Bundle savedInstanceState) 
    {
    }

    /**
     * Subclasses that override this call it for their return value, so the default result decides
     * whether the menu is kept.
     */
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	return true;
    }

    protected void onTitleChanged(CharSequence title, int color) 
    {
    }

    /**
     * By default the activity's own inflater is passed through unchanged.
     */
    public MenuInflater getMenuInflater(MenuInflater superMenuInflater) 
    {
    	return superMenuInflater;
    }

    public abstract void setDisplayHomeAsUpEnabled(boolean b);
	public abstract void setHomeButtonEnabled(boolean b);
	public abstract void setRefreshActionItemState(boolean isRefreshing);
	public abstract View getMenuActionView(MenuItem menuItem);
	public abstract void setMenuItemVisible(MenuItem menuItem, boolean visible);
	public abstract ActionBarHelper startActionMode(ActionModeCompatCallback actionModeCompatCallback);
	public abstract void finishActionMode();
	public abstract MenuInflater getMenuInflater();

	/**
	 * Mirrors the platform action-mode callback but passes the helper in place of an ActionMode,
	 * so callers need no API 11 types.
	 */
	public static interface ActionModeCompatCallback 
	{
		boolean onActionItemClicked(ActionBarHelper actionBarHelper, MenuItem item);
		boolean onCreateActionMode(ActionBarHelper actionBarHelper, Menu menu);
		void onDestroyActionMode(ActionBarHelper actionBarHelper);
		boolean onPrepareActionMode(ActionBarHelper actionBarHelper, Menu menu);
	}
}
