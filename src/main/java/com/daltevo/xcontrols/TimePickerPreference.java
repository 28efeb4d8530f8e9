/*
 * Stores a time of day as milliseconds since midnight in one persisted long and edits it in a
 * dialog holding a TimePicker. onCreateView sets up the locale time format that timeToString, and
 * therefore persistLong, need for the summary. The dialog opens at the stored hour and minute. On
 * a positive close it writes the picked time back if the change listener accepts it.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.TimeZone;

public class TimePickerPreference extends DialogPreference {
    
    private long defaultValue;
    
    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }
    
    public TimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }
    
    private void initialize() {
        setPersistent(true);
    }
    
    DateFormat timeFormat;
    TimeZone tz;
    TimePicker timePicker;
    
    @Override
    protected View onCreateView(ViewGroup parent) {
        long value = getPersistedLong(defaultValue);
        timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
        tz = TimeZone.getDefault();
        setSummary(timeToString(value));
        return (super.onCreateView(parent));
    }
    
    // The value is the time of day in milliseconds since midnight.
    private String timeToString(long value) {
        // For example, 34,200,000 gives hour 9 and minute 30. Only hour and minute are set on a
        // fresh Time, which is converted to millis and formatted.
        int h = (int) ((value / 3600000) % 24);
        int m = (int) ((value / 60000) % 60);
        Time time = new Time();
        time.hour = h;
        time.minute = m;
        long actualTime = time.toMillis(false);
        String text = timeFormat.format(actualTime);
        return (text);
    }
    
    @Override
    protected boolean persistLong(long value) {
        setSummary(timeToString(value));
        return (super.persistLong(value));
    }
    
    @Override
    protected View onCreateDialogView() {
        timePicker = new TimePicker(getContext());
        
        if (android.text.format.DateFormat.is24HourFormat(getContext())) {
            timePicker.setIs24HourView(true);
        }
        
        int h = getHour();
        int m = getMinute();
        // Negative stored values give a negative hour or minute through Java's remainder, and the
        // picker then keeps its own defaults.
        if ((h >= 0) && (m >= 0)) {
            timePicker.setCurrentHour(h);
            timePicker.setCurrentMinute(m);
        }
        
        return (timePicker);
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // 9:30 gives (9 * 60 + 30) * 60000 = 34,200,000, and the long literal makes the result
            // a long.
            long result = ((timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute()) * 60000L);
            if (callChangeListener(result)) {
                persistLong(result);
            }
        }
        
        super.onDialogClosed(positiveResult);
    }
    
    @Override
    public void setDefaultValue(Object defaultValue) {
        // Values that are not Long are dropped and never reach super.
        if (defaultValue instanceof Long) {
            super.setDefaultValue(defaultValue);
            this.defaultValue = (Long) defaultValue;
        }
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int and returned boxed as a Long, so the Long check in
        // onSetInitialValue accepts it.
        long value = a.getInt(index, 0);
        this.defaultValue = value;
        return (value);
    }
    
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // timeFormat is not yet assigned here, so the summary is left to onCreateView.
        if (!restorePersistedValue && (defaultValue instanceof Long)) {
            super.persistLong((Long) defaultValue);
        }
    }
    
    /**
     * Reads the persisted value, falling back to defaultValue, and splits it the same way as
     * timeToString.
     */
    private int getHour() {
        return ((int) ((getPersistedLong(defaultValue) / 3600000) % 24));
    }
    
    private int getMinute() {
        return ((int) ((getPersistedLong(defaultValue) / 60000) % 60));
    }
    
}
