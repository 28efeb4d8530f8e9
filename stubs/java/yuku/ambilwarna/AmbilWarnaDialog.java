/*
 * Builds an alert dialog with a preview patch over hue, saturation and value seek bars; each bar
 * rewrites the shared hsv array and repaints the preview, OK passes the converted colour to onOk,
 * and Cancel or back calls onCancel.
 */
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Stand-in for the AmbilWarna colour picker library (yuku.ambilwarna), which no registry serves in
 * this form. Hue, saturation and value sliders over a preview patch; OK hands the colour to onOk,
 * Cancel or back calls onCancel.
 */
public class AmbilWarnaDialog {
	public interface OnAmbilWarnaListener {
		void onCancel(AmbilWarnaDialog dialog);
		void onOk(AmbilWarnaDialog dialog, int color);
	}

	private final AlertDialog dialog;
	private final float[] hsv = new float[3];
	private final View preview;

	public AmbilWarnaDialog(Context context, int color, int titleResID, final OnAmbilWarnaListener listener) {
		Color.colorToHSV(color, hsv);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		preview = new View(context);
		preview.setBackgroundColor(Color.HSVToColor(hsv));
		layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * context.getResources().getDisplayMetrics().density));
		for (int i = 0; i < 3; i++)
			layout.addView(makeSlider(context, i));

		dialog = new AlertDialog.Builder(context)
				.setTitle(titleResID)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						listener.onOk(AmbilWarnaDialog.this, Color.HSVToColor(hsv));
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						listener.onCancel(AmbilWarnaDialog.this);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						listener.onCancel(AmbilWarnaDialog.this);
					}
				})
				.create();
	}

	/** Slider 0 is the hue in degrees (0-359); 1 and 2 are saturation and value in percent. */
	private SeekBar makeSlider(Context context, final int index) {
		final float scale = index == 0 ? 1f : 100f;
		SeekBar bar = new SeekBar(context);
		bar.setMax(index == 0 ? 359 : 100);
		bar.setProgress(Math.round(hsv[index] * scale));
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				hsv[index] = progress / scale;
				preview.setBackgroundColor(Color.HSVToColor(hsv));
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		return bar;
	}

	public void show() {
		dialog.show();
	}
}
