/*
 * Handles the Exit button of the trial-complete dialog by finishing the hosting activity instead
 * of starting a purchase.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;

class OuyaTrialCompleteExitListener implements DialogInterface.OnClickListener
{
    OuyaTrialCompleteExitListener(TwoPlayer2Activity.OuyaTrialCompleteDialogFragment f)
    {
        fragment = f;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        TwoPlayer2Activity activity = (TwoPlayer2Activity)fragment.getActivity();
        activity.finish();
    }

    final TwoPlayer2Activity.OuyaTrialCompleteDialogFragment fragment;
}
