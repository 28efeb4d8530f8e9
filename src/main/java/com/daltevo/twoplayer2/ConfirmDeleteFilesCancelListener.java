/*
 * Handles the Cancel button of the confirm-delete-files dialog; the click does nothing, so the
 * dialog closes and no files are deleted.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;

class ConfirmDeleteFilesCancelListener implements DialogInterface.OnClickListener
{
    ConfirmDeleteFilesCancelListener(TwoPlayer2Activity.ConfirmDeleteFilesDialogFragment f)
    {
        fragment = f;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // nothing to do
    }
    
    final TwoPlayer2Activity.ConfirmDeleteFilesDialogFragment fragment;
}
