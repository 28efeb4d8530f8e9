/*
 * Joins an editable text field with a button that lists preset choices; picking one replaces the
 * text and selects all of it. The button calls showDropdown, which picks an IDropdown
 * implementation and gives it the choices and a callback that writes into the shared editText.
 * Choices start empty, so setExistingChoices must be called before the button does anything.
 */
package com.daltevo.xcontrols;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.PopupMenu;

import com.daltevo.twoplayer2.R;

public class DropdownView extends FrameLayout {
	String[] mChoices;
	private EditText editText;
	private ImageButton comboDropdownButton;
	protected boolean internalUpdate;

	interface IDropdown {
		interface Callback {
			void onItemSelected(String value);
		}

		void show(Context context, View anchorView, String[] choices,
				Callback callback);

	}

	/**
	 * Shows the choices as a dialog list and passes back the chosen string by its position in the
	 * array.
	 */
	static class BaseDropdown implements IDropdown {
		public void show(Context context, View anchorView, final String[] choices,
				final Callback callback) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			ListAdapter adapter = new ArrayAdapter<String>(context,
					android.R.layout.simple_dropdown_item_1line, choices);

			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					callback.onItemSelected(choices[which]);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	static class HoneycombDropdown extends BaseDropdown {

		/**
		 * Popup menu with one item per string, each titled with that string.
		 */
		private static class StringPopupMenu extends PopupMenu {
			Context context;
			String[] values;

			public StringPopupMenu(Context context, View anchor, String[] values) {
				super(context, anchor);
				this.context = context;
				this.values = values;

				Menu menu = super.getMenu();
				for (int i = 0; i < values.length; i++)
					menu.add(values[i]);
			}
		}

		public void show(Context context, View anchorView, final String[] choices,
				final Callback callback) {
			StringPopupMenu popupMenu = new StringPopupMenu(context, anchorView,
					choices);
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The value is read back from the item's title rather than an index, so no
					// mapping to the array is needed.
					String result = item.getTitle().toString();
					callback.onItemSelected(result);
					return true;
				}
			});

			popupMenu.show();
		}

	}

	public DropdownView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public DropdownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DropdownView(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater li;
		li = (LayoutInflater) this.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflated into this frame, so the layout must hold the comboDropdownButton and
		// comboboxEdit ids that the lookups below use.
		li.inflate(R.layout.combobox, this);

		comboDropdownButton = (ImageButton) findViewById(R.id.comboDropdownButton);
		editText = (EditText) findViewById(R.id.comboboxEdit);

		setFocusable(false);
		setFocusable(false);

		setExistingChoices(new String[] {});
		comboDropdownButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDropdown();
			}
		});
	}

	/**
	 * Length in characters of the longest choice, or 0 for an empty array.
	 */
	private static int getMaxChoiceLength(String[] choices) {
		int result = 0;
		for (String choice : choices) {
			if (choice.length() > result)
				result = choice.length();
		}

		return result;
	}

	private void showDropdown() {
		if (this.mChoices.length == 0)
			return;

		// A dialog list is used below SDK level 11, where PopupMenu does not exist, or for more
		// than 8 choices, or when any choice is longer than 60 characters; otherwise a popup menu
		// anchored to this view is used.
		boolean useBaseVersion = Build.VERSION.SDK_INT < 11;
		if (mChoices.length > 8)
			useBaseVersion = true;

		if (getMaxChoiceLength(mChoices) > 60)
			useBaseVersion = true;

		IDropdown dropdown;
		if (useBaseVersion)
			dropdown = new BaseDropdown();
		else
			dropdown = new HoneycombDropdown();

		dropdown.show(getContext(), this, mChoices, new IDropdown.Callback() {

			@Override
			public void onItemSelected(String value) {
				editText.setText(value);
				editText.selectAll();
			}
		});
	}

	public void setText(String text) {
		editText.setText(text);
		editText.selectAll();
	}

	public String getText() {
		return editText.getText().toString();
	}

	/**
	 * Keeps the given array itself; an empty array makes the button do nothing.
	 */
	public void setExistingChoices(String[] choices) {
		mChoices = choices;
	}
}
