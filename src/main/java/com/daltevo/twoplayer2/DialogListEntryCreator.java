/*
 * Rebuilds DialogListEntry objects from a Parcel for Android's Parcelable machinery and creates
 * arrays of them at the requested size.
 */
package com.daltevo.twoplayer2;

import android.os.Parcel;
import android.os.Parcelable;

class DialogListEntryCreator implements Parcelable.Creator<TwoPlayer2Activity.DialogListEntry>
{
    DialogListEntryCreator(TwoPlayer2Activity.DialogListEntry dle)
    {
        entry = dle;
    }
    
    @Override
    public TwoPlayer2Activity.DialogListEntry createFromParcel(Parcel source)
    {
        // Fields are read text first and id second; the writing side must use this same order, or
        // each value is read into the wrong field.
        TwoPlayer2Activity.DialogListEntry e = new TwoPlayer2Activity.DialogListEntry();
        e.text = source.readString();
        e.id = source.readInt();
        return e;
    }
    
    @Override
    public TwoPlayer2Activity.DialogListEntry[] newArray(int size)
    {
        return new TwoPlayer2Activity.DialogListEntry[size];
    }
    
    final TwoPlayer2Activity.DialogListEntry entry;
}
