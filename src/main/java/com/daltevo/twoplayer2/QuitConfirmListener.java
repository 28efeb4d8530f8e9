/*
 * Handles the confirm button of the quit dialog by calling the hosting activity's doFinish instead
 * of calling finish directly.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;

class QuitConfirmListener implements DialogInterface.OnClickListener
{
	QuitConfirmListener(TwoPlayer2Activity.QuitDialogFragment f)
	{
		this.fragment = f;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        TwoPlayer2Activity activity = (TwoPlayer2Activity)fragment.getActivity();
        activity.doFinish();
    }
    
    final TwoPlayer2Activity.QuitDialogFragment fragment;
}
