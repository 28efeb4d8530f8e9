/*
 * Handles the No Thanks button of the rating request by storing AskedForRating as true in the
 * default shared preferences.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.daltevo.common.Utility;

class RatingsRequestNoThanksListener implements DialogInterface.OnClickListener
{
	RatingsRequestNoThanksListener(TwoPlayer2Activity.RatingsRequestDialogFragment f)
	{
		fragment = f;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        SharedPreferences prefs = Utility.getDefaultSharedPreferences(fragment.getActivity());
        // commit writes synchronously, so the flag is stored before the click returns.
        prefs.edit().putBoolean("AskedForRating", true).commit();
    }
    
    final TwoPlayer2Activity.RatingsRequestDialogFragment fragment;
}
