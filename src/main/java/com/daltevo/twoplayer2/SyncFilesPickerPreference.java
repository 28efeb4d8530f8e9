/*
 * A dialog preference whose content is a FilePickerView sized from the screen height. The view
 * loads its own settings when the dialog is built and saves them only when the dialog is
 * confirmed.
 */
package com.daltevo.twoplayer2;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.TimeZone;

public class SyncFilesPickerPreference extends DialogPreference {
    private int defaultValue;
    TimePicker timePicker;
    DateFormat timeFormat;
    FilePickerView filePickerView;
    String listSeparator;
    String[] days;
    TimeZone tz;

    public SyncFilesPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        defaultValue = 1;
        // Because the preference is not persistent, the base class writes no value under this key;
        // the picker view's own loadSettings and saveSettings handle storage.
        setPersistent(false);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }

    @Override
    protected View onCreateDialogView() {
        filePickerView = new FilePickerView(getContext());
        filePickerView.setId(R.id.file_picker_view);
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int width = (int) (displayMetrics.widthPixels - 48 * 2 * displayMetrics.density);
        // Leaves 96dp above and below the picker. For example, at density 2 and 1920 px tall, the
        // height is 1920 - 96*2*2 = 1536 px.
        int height = (int) (displayMetrics.heightPixels - 96 * 2 * displayMetrics.density);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        filePickerView.setLayoutParams(layoutParams);
        filePickerView.setCacheColorHint(0); // This corrects the black background on drag.
        FrameLayout result = new FrameLayout(getContext());
        result.addView(filePickerView);
        // Loads the settings after the view has been added to its frame.
        filePickerView.loadSettings();
        return result;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // A cancelled dialog discards the picker's changes.
        if (positiveResult) {
            filePickerView.saveSettings();
        }
        super.onDialogClosed(positiveResult);
    }
}
