/*
 * Handles cancelling the license dialog, for example with the Back key, by finishing the hosting
 * activity, so cancelling ends it instead of returning to it.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;

class LicenseCancelListener implements DialogInterface.OnCancelListener
{
    LicenseCancelListener(TwoPlayer2Activity.LicenseDialogFragment fragment)
    {
    	this.fragment = fragment;
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
    	TwoPlayer2Activity activity = (TwoPlayer2Activity)fragment.getActivity();
        activity.finish();
    }
    
    final TwoPlayer2Activity.LicenseDialogFragment fragment;
}
