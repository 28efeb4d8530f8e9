/*
 * Handles the positive button of the license dialog, whose behaviour is fixed at construction by
 * the allowRetry flag.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class LicenseRetryListener implements DialogInterface.OnClickListener
{
    LicenseRetryListener(TwoPlayer2Activity.LicenseDialogFragment fragment, boolean allowRetry)
    {
    	this.fragment = fragment;
        this.allowRetry = allowRetry;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        TwoPlayer2Activity activity = (TwoPlayer2Activity)fragment.getActivity();
    	// When a retry is allowed, the license check runs again through doCheck and the activity
    	// stays open.
    	if (allowRetry == true)
        {
            activity.doCheck();
        } 
        else
        {
	        // Otherwise the store page for this app's own package name is opened in a viewer, and
	        // the activity is then finished.
	        Intent marketIntent = new Intent(
	                    Intent.ACTION_VIEW,
	                    Uri.parse("http://market.android.com/details?id=" + activity.getPackageName()));
            activity.startActivity(marketIntent);
            activity.finish();
        }
    }
    
    final TwoPlayer2Activity.LicenseDialogFragment fragment;
    private final boolean allowRetry;
}
