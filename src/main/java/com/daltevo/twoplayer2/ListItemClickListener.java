/*
 * Forwards a tap on a row of the list dialog to the fragment's onClick, with the chosen entry's id
 * and the fragment's "params" bundle, then dismisses the dialog.
 */
package com.daltevo.twoplayer2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

class ListItemClickListener implements AdapterView.OnItemClickListener
{
    ListItemClickListener(TwoPlayer2Activity.ListDialogFragment f, TwoPlayer2Activity.DialogListEntry[] de, AlertDialog ad)
    {
        fragment = f;
        entries = de;
        dialog = ad;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position indexes entries directly, so the array must be in the same order as the
        // rows shown; the callback runs before the dialog is dismissed.
        fragment.onClick(entries[position].id, fragment.getArguments().getBundle("params"));
        dialog.dismiss();
    }
    
    final TwoPlayer2Activity.ListDialogFragment fragment;
    private final TwoPlayer2Activity.DialogListEntry[] entries;
    private final AlertDialog dialog;
}
