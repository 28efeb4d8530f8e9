/*
 * Handles the Cancel button of the quit dialog; the activity keeps running, and the dialog closes.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;

class QuitCancelListener implements DialogInterface.OnClickListener
{
	QuitCancelListener(TwoPlayer2Activity.QuitDialogFragment f)
	{
		this.fragment = f;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        // nothing to do
    }
    
    final TwoPlayer2Activity.QuitDialogFragment fragment;
}
