/*
 * Handles the Purchase button of the trial-complete dialog by calling onPurchaseOuyaLicense with
 * true; the trial dialog's purchase button passes false, so the flag tells the two sources apart.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;

class OuyaTrialCompletePurchaseListener implements DialogInterface.OnClickListener
{
    OuyaTrialCompletePurchaseListener(TwoPlayer2Activity.OuyaTrialCompleteDialogFragment f)
    {
        fragment = f;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        TwoPlayer2Activity activity = (TwoPlayer2Activity)fragment.getActivity();
        activity.onPurchaseOuyaLicense(true);
    }
    
    final TwoPlayer2Activity.OuyaTrialCompleteDialogFragment fragment;
}
