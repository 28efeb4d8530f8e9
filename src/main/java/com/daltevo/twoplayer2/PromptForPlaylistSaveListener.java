/*
 * Handles the Save button of the playlist-name prompt. It reads the typed name, records it as the
 * last name used for the playlist type, and then saves the list or item to that playlist through
 * saveToPlaylist.
 */
package com.daltevo.twoplayer2;

import android.app.Activity;
import android.content.DialogInterface;

import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.PlaylistMediaProvider;
import com.daltevo.xcontrols.DropdownView;

class PromptForPlaylistSaveListener implements DialogInterface.OnClickListener
{
    PromptForPlaylistSaveListener(TwoPlayer2Activity.PromptForPlaylistDialogFragment f, DropdownView dv)
    {
        fragment = f;
        dropdownView = dv;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        String newName = dropdownView.getText();
        // An empty name saves nothing and records nothing.
        if (newName.length() != 0)
        {
            // menuID, list and item come from the fragment's arguments; the playlist type is
            // worked out from item alone.
            int menuID = fragment.getArguments().getInt("menuID");
            MediaItemList list = fragment.getArguments().getParcelable("list");
            MediaItem item = fragment.getArguments().getParcelable("item");
            int playlistType = PlaylistMediaProvider.getPlaylistType(item);
            Activity activity = fragment.getActivity();
            // The last name is recorded before the save, and both calls use the same playlistType
            // and name.
            PlaylistMediaProvider.getInstance(activity).setLastPlaylistName(playlistType, newName);
            TwoPlayer2Activity.saveToPlaylist(activity, playlistType, newName, menuID, list, item);
        }
    }
    
    final TwoPlayer2Activity.PromptForPlaylistDialogFragment fragment;
    private final DropdownView dropdownView;
}
