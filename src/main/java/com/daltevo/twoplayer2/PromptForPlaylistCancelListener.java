/*
 * Handles the Cancel button of the playlist-name prompt; nothing is saved, and the dialog closes.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;

class PromptForPlaylistCancelListener implements DialogInterface.OnClickListener
{
    PromptForPlaylistCancelListener(TwoPlayer2Activity.PromptForPlaylistDialogFragment f)
    {
        fragment = f;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // nothing to do
    }
    
    final TwoPlayer2Activity.PromptForPlaylistDialogFragment fragment;
}
