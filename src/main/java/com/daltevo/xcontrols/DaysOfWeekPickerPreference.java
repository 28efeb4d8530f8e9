/*
 * Stores a set of weekdays as one persisted int bit mask, bit 0 for Sunday through bit 6 for
 * Saturday, shows the chosen day names as the summary, and edits the set in a multiple-choice list
 * dialog. onCreateView builds the localized day names and the separator that valueToString,
 * onCreateDialogView and onDialogClosed all read. So it must run before the dialog opens or before
 * a value goes through the persistInt override here. The default mask is 1, Sunday alone, unless
 * an Integer default is supplied.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import com.daltevo.twoplayer2.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DaysOfWeekPickerPreference extends DialogPreference {

	ListView listView;
	TimeZone tz;
	TimePicker timePicker;
	DateFormat timeFormat;
	String listSeparator;
	private int defaultValue;

	String[] days;

	// constructor is called when inflating the preference
	public DaysOfWeekPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
		defaultValue = 1;// Sunday only
		setPersistent(true);
	}

	protected View onCreateView(ViewGroup parent) {

		int value = getPersistedInt(defaultValue);
		days = new String[] {
				DateUtils.getDayOfWeekString(Calendar.SUNDAY,
						DateUtils.LENGTH_LONG),
				DateUtils.getDayOfWeekString(Calendar.MONDAY,
						DateUtils.LENGTH_LONG),
				DateUtils.getDayOfWeekString(Calendar.TUESDAY,
						DateUtils.LENGTH_LONG),
				DateUtils.getDayOfWeekString(Calendar.WEDNESDAY,
						DateUtils.LENGTH_LONG),
				DateUtils.getDayOfWeekString(Calendar.THURSDAY,
						DateUtils.LENGTH_LONG),
				DateUtils.getDayOfWeekString(Calendar.FRIDAY,
						DateUtils.LENGTH_LONG),
				DateUtils.getDayOfWeekString(Calendar.SATURDAY,
						DateUtils.LENGTH_LONG) };

		listSeparator = getContext().getString(R.string.day_of_week_list_separator) +" ";
		this.setSummary(valueToString(value));

		return super.onCreateView(parent);
	}

	/**
	 * Walks the mask from bit 0 and appends each set day's name, with the separator between names;
	 * 34 (bits 1 and 5) gives the names for Monday and Saturday. Bits above 6 are ignored, and 0
	 * gives an empty string.
	 */
	private String valueToString(int value) {

		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (int i = 0; i < days.length; i++) {
			if ((value & 0x01) != 0) {
				if (first == false) {
					sb.append(listSeparator);
				}

				first = false;
				sb.append(days[i]);
			}
			value = value >> 1;
		}

		return sb.toString();
	}

	@Override
	protected boolean persistInt(int value) {
		// The summary is refreshed on every save, so it matches the stored mask.
		this.setSummary(valueToString(value));
		return super.persistInt(value);
	}

	protected View onCreateDialogView() {
		listView = new ListView(getContext());
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_multiple_choice, days);
		listView.setAdapter(adapter);

		// Checks each row whose bit is set, in the same bit order valueToString uses.
		int value = getPersistedInt(defaultValue);
		for (int i = 0; i < days.length; i++) {
			if ((value & 0x01) != 0) {
				listView.setItemChecked(i, true);
			}
			value = value >> 1;
		}

		return listView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult == true) {
			// Rebuilds the mask from the checked rows, with row i setting bit i: Monday and
			// Saturday checked give 2 | 32 = 34.
			int result = 0;
			for (int i = 0; i < days.length; i++) {
				if (listView.isItemChecked(i))
					result = result | (1 << i);
			}

			// Let the change listener veto the new value before persisting it.
			if (callChangeListener(result)) {
				persistInt(result);
			}
		}

		super.onDialogClosed(positiveResult);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 1);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (!restorePersistedValue && (defaultValue instanceof Integer)) {
			this.defaultValue = (Integer) defaultValue;
			// Goes straight to the parent persistInt and skips the override, whose summary update
			// needs day names that onCreateView may not have built yet.
			super.persistInt((Integer) defaultValue);
		}
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		// Non-Integer defaults are ignored, so the field and the parent's default stay in
		// agreement.
		if (defaultValue instanceof Integer) {
			super.setDefaultValue(defaultValue);
			this.defaultValue = (Integer) defaultValue;
		}
	}
}
