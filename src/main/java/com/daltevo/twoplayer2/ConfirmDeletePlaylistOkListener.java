/*
 * Handles the OK button of the confirm-delete-playlist dialog by passing the playlist item
 * captured at construction to the hosting activity's onConfirmDeletePlaylist.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;

import com.daltevo.media.MediaItem;

class ConfirmDeletePlaylistOkListener implements DialogInterface.OnClickListener
{
    ConfirmDeletePlaylistOkListener(TwoPlayer2Activity.ConfirmDeletePlaylistDialogFragment f, MediaItem mi)
    {
        fragment = f;
        item = mi;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        // The cast assumes the host activity is a TwoPlayer2Activity.
        TwoPlayer2Activity activity = (TwoPlayer2Activity)fragment.getActivity();
        activity.onConfirmDeletePlaylist(item);
    }

    final TwoPlayer2Activity.ConfirmDeletePlaylistDialogFragment fragment;
    private final MediaItem item;
}
