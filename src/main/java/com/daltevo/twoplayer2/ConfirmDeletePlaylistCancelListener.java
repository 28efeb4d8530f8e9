/*
 * Handles the Cancel button of the confirm-delete-playlist dialog; nothing is done, so the dialog
 * closes and the playlist is left as it was.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;

class ConfirmDeletePlaylistCancelListener implements DialogInterface.OnClickListener
{
    ConfirmDeletePlaylistCancelListener(TwoPlayer2Activity.ConfirmDeletePlaylistDialogFragment f)
    {
        fragment = f;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // nothing to do
    }
    
    final TwoPlayer2Activity.ConfirmDeletePlaylistDialogFragment fragment;
}
