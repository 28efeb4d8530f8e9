/*
 * Handles the Cancel button of the trial dialog; nothing is done, and the dialog simply closes.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;

class OuyaTrialCancelListener implements DialogInterface.OnClickListener
{
	OuyaTrialCancelListener(TwoPlayer2Activity.OuyaTrialDialogFragment f)
	{
		this.fragment = f;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        // nothing to do
    }

    final TwoPlayer2Activity.OuyaTrialDialogFragment fragment;
}
