/*
 * Handles the Rate button of the rating request. It marks AskedForRating as true, then opens this
 * app's store page through a market link.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.daltevo.common.Utility;

class RatingsRequestRateListener implements DialogInterface.OnClickListener
{
	RatingsRequestRateListener(TwoPlayer2Activity.RatingsRequestDialogFragment f)
	{
		fragment = f;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        SharedPreferences prefs = Utility.getDefaultSharedPreferences(fragment.getActivity());
        // The flag is saved before the store activity starts, so it persists even if no app can
        // handle the link and startActivity throws.
        prefs.edit().putBoolean("AskedForRating", true).commit();
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("market://details?id=com.daltevo.twoplayer2"));
        fragment.startActivity(marketIntent);
    }
    
    final TwoPlayer2Activity.RatingsRequestDialogFragment fragment;
}
