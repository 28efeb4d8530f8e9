/*
 * Handles the OK button of the multicast warning dialog; nothing is done beyond the dialog
 * closing.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;

class MulticastWarningOkListener implements DialogInterface.OnClickListener
{
	MulticastWarningOkListener(TwoPlayer2Activity.MulticastWarningDialogFragment f)
	{
		this.fragment = f;
	}
	
       
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
    	// nothing to do
    }
    
    final TwoPlayer2Activity.MulticastWarningDialogFragment fragment;
}
