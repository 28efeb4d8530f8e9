/*
 * Action-bar support for API 11 and up, built on the platform ActionBar and ActionMode. It keeps
 * the options menu from onCreateOptionsMenu so that later refresh-state calls can swap an
 * indeterminate progress view into the refresh item. The inner ActionMode.Callback forwards each
 * platform action-mode event to the compat callback, passing this helper, and clears the mode
 * fields when the mode is destroyed. Calls to setRefreshActionItemState that come before
 * onCreateOptionsMenu has run are ignored.
 */
package com.daltevo.actionbarcompat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.daltevo.twoplayer2.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ActionBarHelperHoneycomb extends ActionBarHelper
{
	/**
	 * Inflated on the first refresh and reused for every later one.
	 */
	private View mRefreshIndeterminateProgressView = null;
	private Menu mOptionsMenu;
	/**
	 * Set by startActionMode and cleared in onDestroyActionMode, together with mActionMode.
	 */
	ActionBarHelper.ActionModeCompatCallback mHelperCallback;
	ActionMode mActionMode;

	/**
	 * The prepare, create and click methods dereference mHelperCallback directly; startActionMode
	 * only starts a mode after that field is non-null.
	 */
	ActionMode.Callback mRealCallback = new ActionMode.Callback() 
	{
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return mHelperCallback.onPrepareActionMode(ActionBarHelperHoneycomb.this, menu);
		}
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Both fields are cleared so that the next startActionMode sees no mode running.
			if (mHelperCallback != null)
				mHelperCallback.onDestroyActionMode(ActionBarHelperHoneycomb.this);
			mHelperCallback = null;
			mActionMode = null;
		}
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return mHelperCallback.onCreateActionMode(ActionBarHelperHoneycomb.this, menu);
		}
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return mHelperCallback.onActionItemClicked(ActionBarHelperHoneycomb.this, item);
		}
	};

    protected ActionBarHelperHoneycomb(Activity activity) 
    {
        super(activity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        mOptionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    public void setRefreshActionItemState(boolean refreshing) 
    {
        // On Honeycomb, we can set the state of the refresh button by giving it a custom
        // action view.
        if (mOptionsMenu == null) 
        {
        	// don't have the menu yet, ignore it for now..
        	return; 
        }
        
        MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);
        
        if (refreshItem != null) 
        {
            if (refreshing) 
            {
            	// The progress view is inflated with the themed context so that it matches the
            	// action bar's styling.
            	if (mRefreshIndeterminateProgressView == null) 
            	{
            		LayoutInflater inflater = (LayoutInflater) getActionBarThemedContext().getSystemService(
            					Context.LAYOUT_INFLATER_SERVICE);
            		mRefreshIndeterminateProgressView = inflater.inflate(R.layout.actionbar_indeterminate_progress, null);
            	}
            	refreshItem.setActionView(mRefreshIndeterminateProgressView);
            } 
            else 
            {
            	// Removing the action view makes the item show as a normal menu item again.
            	refreshItem.setActionView(null);
            }
        }
    }

    /**
     * Protected so that a subclass can return a different context for inflating the progress view.
     */
    protected Context getActionBarThemedContext() 
    {
        return mActivity;
    }

	@Override
	public View getMenuActionView(MenuItem menuItem) 
	{
		return menuItem.getActionView();
	}

	@Override
	public void setHomeButtonEnabled(boolean b) 
	{
		// do nothing
	}
	
	@Override
	public void setMenuItemVisible(MenuItem menuItem, boolean visible)
	{
	   	// A hidden item is also disabled, so it cannot be triggered while it is not shown.
	   	menuItem.setVisible(visible);
	   	menuItem.setEnabled(visible);
	}	
	
	@Override
	public ActionBarHelper startActionMode(ActionModeCompatCallback actionModeCompatCallback) 
	{
		// The running mode is finished before the field is replaced, so its callback gets
		// onDestroyActionMode first.
		if (mActionMode != null)
		{
			mActionMode.finish();
			mActionMode = null;
		}
		
		mHelperCallback = actionModeCompatCallback;
		// A null callback only ends the current mode and starts no new one.
		if(mHelperCallback != null)
			mActionMode = mActivity.startActionMode(mRealCallback);
		
		return this;
	}

	@Override
	public void finishActionMode()
	{
		// Finishing the mode leads to onDestroyActionMode in mRealCallback, which clears the
		// callback and the mode.
		if (mActionMode != null)
			mActionMode.finish();
	}
	
	@Override
	public MenuInflater getMenuInflater()
	{
		return mActivity.getMenuInflater();
	}
	
	@Override
	public void setDisplayHomeAsUpEnabled(boolean b)
	{
		mActivity.getActionBar().setDisplayHomeAsUpEnabled(b);
	}
}
