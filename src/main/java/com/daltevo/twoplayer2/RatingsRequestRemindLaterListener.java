/*
 * Handles the Remind Later button of the rating request by clearing AskedForRating and moving
 * RatingRequestDate one day ahead.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.daltevo.common.Utility;

class RatingsRequestRemindLaterListener implements DialogInterface.OnClickListener
{
	RatingsRequestRemindLaterListener(TwoPlayer2Activity.RatingsRequestDialogFragment f)
	{
		fragment = f;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        SharedPreferences prefs = Utility.getDefaultSharedPreferences(fragment.getActivity());
        prefs.edit().putBoolean("AskedForRating", false).commit();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day added to the current time in
        // milliseconds; the two values are committed in separate edits.
        prefs.edit().putLong("RatingRequestDate", System.currentTimeMillis() + (24L * 60L * 60L * 1000L)).commit();
    }
    
    final TwoPlayer2Activity.RatingsRequestDialogFragment fragment;
}
