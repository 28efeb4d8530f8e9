/*
 * Handles the Exit button of the license dialog by finishing the hosting TwoPlayer2Activity; no
 * other action is taken.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;

class LicenseExitListener implements DialogInterface.OnClickListener
{
	LicenseExitListener(TwoPlayer2Activity.LicenseDialogFragment fragment)
	{
		this.fragment = fragment;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        TwoPlayer2Activity activity = (TwoPlayer2Activity)fragment.getActivity();
        activity.finish();
    }
    
    final TwoPlayer2Activity.LicenseDialogFragment fragment;
}
