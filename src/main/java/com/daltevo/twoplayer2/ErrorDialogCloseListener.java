/*
 * Handles the close button of the error dialog by telling the hosting TwoPlayer2Activity, through
 * onErrorDialogClosed, that the user dismissed the error.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;

class ErrorDialogCloseListener implements DialogInterface.OnClickListener
{
    ErrorDialogCloseListener(TwoPlayer2Activity.AlertDialogFragment f)
    {
        fragment = f;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        TwoPlayer2Activity activity = (TwoPlayer2Activity)fragment.getActivity();
        activity.onErrorDialogClosed();
    }
    
    final TwoPlayer2Activity.AlertDialogFragment fragment;
}
