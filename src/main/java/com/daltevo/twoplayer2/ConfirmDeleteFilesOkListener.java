/*
 * Handles the OK button of the confirm-delete-files dialog by passing the command, list and
 * position captured at construction to the hosting activity's onConfirmDeleteFiles.
 */
package com.daltevo.twoplayer2;

import android.content.DialogInterface;

import com.daltevo.media.MediaItemList;

class ConfirmDeleteFilesOkListener implements DialogInterface.OnClickListener
{
    ConfirmDeleteFilesOkListener(TwoPlayer2Activity.ConfirmDeleteFilesDialogFragment f, int c, MediaItemList l, int p)
    {
        fragment = f;
        command = c;
        list = l;
        position = p;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        // The cast assumes the fragment is attached to a TwoPlayer2Activity; the three values go
        // back unchanged from when the dialog was built.
        TwoPlayer2Activity activity = (TwoPlayer2Activity)fragment.getActivity();
        activity.onConfirmDeleteFiles(command, list, position);
    }

    final TwoPlayer2Activity.ConfirmDeleteFilesDialogFragment fragment;
    private final int command;
    private final MediaItemList list;
    private final int position;
}
