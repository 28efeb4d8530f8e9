/*
 * Emulates the action bar before API 11 with a custom title layout: onCreate requests the custom
 * title feature, and onPostCreate installs actionbar_compat and copies the title into it. The
 * options menu captured in onCreateOptionsMenu is shared state for action modes. startActionMode
 * fills it with the callback's items, routes their clicks to the callback and swaps the main panel
 * for the mode panel; finishActionMode rebuilds the menu through the activity and swaps the panels
 * back. Views are looked up by id on each use, and missing ones are ignored.
 */
package com.daltevo.actionbarcompat;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.daltevo.twoplayer2.R;

/**
 * Before API 11: a custom title bar (actionbar_compat) stands in for the action bar. An action mode
 * shows the mode panel and puts its items in the options menu until it is finished.
 */
public class ActionBarHelperBase extends ActionBarHelper
{
	/**
	 * Null until the activity first builds its options menu; until then startActionMode only
	 * finishes any running mode.
	 */
	private Menu mOptionsMenu;
	/**
	 * Non-null exactly while an action mode is active.
	 */
	private ActionModeCompatCallback mModeCallback;

	protected ActionBarHelperBase(Activity activity)
	{
		super(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		mActivity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar_compat);
		// Puts the current title into the new layout. The color is ignored by onTitleChanged here,
		// so 0 is passed.
		onTitleChanged(mActivity.getTitle(), 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		mOptionsMenu = menu;
		return true;
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		// Null before onPostCreate installs the layout, so title changes made earlier are dropped.
		TextView titleView = (TextView) mActivity.findViewById(R.id.actionbar_compat_title);
		if (titleView != null)
			titleView.setText(title);
	}

	@Override
	public void setDisplayHomeAsUpEnabled(boolean b)
	{
	}

	@Override
	public void setHomeButtonEnabled(boolean b)
	{
	}

	@Override
	public void setRefreshActionItemState(boolean isRefreshing)
	{
		showView(R.id.actionbar_compat_item_refresh, !isRefreshing);
		showView(R.id.actionbar_compat_item_refresh_progress, isRefreshing);
	}

	private void showView(int id, boolean visible)
	{
		View view = mActivity.findViewById(id);
		if (view != null)
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public View getMenuActionView(MenuItem menuItem)
	{
		return null;
	}

	@Override
	public void setMenuItemVisible(MenuItem menuItem, boolean visible)
	{
		menuItem.setVisible(visible);
		// Enabled follows visible, so a hidden item is also disabled.
		menuItem.setEnabled(visible);
	}

	@Override
	public ActionBarHelper startActionMode(final ActionModeCompatCallback callback)
	{
		// Ends any running mode first, so the old callback gets onDestroyActionMode before the new
		// one fills the menu.
		finishActionMode();
		if (callback != null && mOptionsMenu != null)
		{
			mModeCallback = callback;
			mOptionsMenu.clear();
			callback.onCreateActionMode(this, mOptionsMenu);
			for (int i = 0; i < mOptionsMenu.size(); i++)
			{
				// Each of the callback's items sends clicks to the callback, with this helper as
				// the mode.
				mOptionsMenu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						return callback.onActionItemClicked(ActionBarHelperBase.this, item);
					}
				});
			}
			showView(R.id.actionbar_compat_main_panel, false);
			showView(R.id.actionbar_compat_mode_panel, true);
		}
		// Returns this even when no mode started because there is no callback or no menu yet.
		return this;
	}

	@Override
	public void finishActionMode()
	{
		if (mModeCallback != null)
		{
			ActionModeCompatCallback callback = mModeCallback;
			// Cleared first, so a nested finishActionMode call during the rebuild or the callback
			// finds no mode and returns.
			mModeCallback = null;
			mOptionsMenu.clear();
			// When the activity is an ActionBarActivity, this passes through onCreateOptionsMenu
			// here again and stores the same menu.
			mActivity.onCreateOptionsMenu(mOptionsMenu);
			showView(R.id.actionbar_compat_mode_panel, false);
			showView(R.id.actionbar_compat_main_panel, true);
			// The callback is told last, after the normal menu and panels are back.
			callback.onDestroyActionMode(this);
		}
	}

	@Override
	public MenuInflater getMenuInflater()
	{
		return mActivity.getMenuInflater();
	}
}
