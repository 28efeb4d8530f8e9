/*
 * Handles the Retry button of the purchase-failed dialog by starting the license check again
 * through the hosting activity's startOuyaLicenseCheck.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;

class OuyaPurchaseFailedRetryListener implements DialogInterface.OnClickListener
{
	OuyaPurchaseFailedRetryListener(TwoPlayer2Activity.OuyaPurchaseFailedDialogFragment f)
	{
		this.fragment = f;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        TwoPlayer2Activity activity = (TwoPlayer2Activity)fragment.getActivity();
        activity.startOuyaLicenseCheck();
    }

    final TwoPlayer2Activity.OuyaPurchaseFailedDialogFragment fragment;
}
