/*
 * Handles the Purchase button of the trial dialog by calling onPurchaseOuyaLicense with false,
 * unlike the true that the trial-complete dialog passes.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;

class OuyaTrialPurchaseListener implements DialogInterface.OnClickListener
{
    OuyaTrialPurchaseListener(TwoPlayer2Activity.OuyaTrialDialogFragment f)
    {
        fragment = f;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        TwoPlayer2Activity activity = (TwoPlayer2Activity)fragment.getActivity();
        activity.onPurchaseOuyaLicense(false);
    }
    
    final TwoPlayer2Activity.OuyaTrialDialogFragment fragment;
}
