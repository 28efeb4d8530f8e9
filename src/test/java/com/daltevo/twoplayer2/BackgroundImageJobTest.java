/*
 * Drives the background image feature as a user would, under Robolectric with native graphics. It
 * opens the display preferences and starts the background activity. Because no gallery is
 * installed, it falls back from the system gallery to the app's own picker and picks a scanned
 * white PNG. It then tints the image red and raises transparency and vignette with the D-pad.
 * Finally it checks the saved preferences and the stored landscape image, and checks that the main
 * screen draws its centre pixel in the expected colour.
 */
package com.daltevo.twoplayer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;

import com.daltevo.common.Directories;
import com.daltevo.common.Utility;
import com.daltevo.host.MediaStoreProvider;
import com.daltevo.twoplayerservice.LocalPlayerService;
import com.daltevo.twoplayerservice.TwoPlayerService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/** Job 15: a background picked from the library, tinted and faded, shown on the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundImageJobTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs the tasks queued on the main looper, so posted layout and dialog work is done before
	 * the next check.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user nudges a slider to the right with the D-pad. */
	private static float slide(SeekBar bar, int steps) {
		for (int i = 0; i < steps; i++)
			bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// Returns progress divided by 255, the scale on which the stored transparency and vignette
		// floats are compared below.
		return bar.getProgress() / 255f;
	}

	@Test
	public void pickedTintedFadedImageShownOnMainScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// declareComponentUnbindable makes bindService to each of these two player services fail,
		// so the activities run with no player bound.
		for (Class<?> c : new Class<?>[] {TwoPlayerService.class, LocalPlayerService.class})
			shadowOf(app).declareComponentUnbindable(new ComponentName(app, c));
		// An 80 by 60 all-white picture: white lets the final pixel show the tint and fade
		// unmixed, and it is wider than tall.
		Bitmap white = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		try (FileOutputStream out = new FileOutputStream(new File(folder.newFolder("Pictures"), "white.png"))) {
			white.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Scanning the temporary folder registers Pictures/white.png with the app's media provider
		// under the "media" authority, so the picker grid has one image.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media").scan(folder.getRoot());

		// The first preferences activity starts the display screen; that started intent builds the
		// second activity.
		TwoPlayerPreferences entry = Robolectric.buildActivity(TwoPlayerPreferences.class, new Intent("com.daltevo.twoplayer2.DISPLAY_PREFS")).setup().get();
		TwoPlayerPreferences display = Robolectric.buildActivity(TwoPlayerPreferences.class, shadowOf(entry).getNextStartedActivity()).setup().get();
		idle();
		Preference select = ((PreferenceFragment) display.getFragmentManager().getFragments().get(0)).findPreference("selectBackground");
		select.getOnPreferenceClickListener().onPreferenceClick(select);
		BackgroundImageActivity background = Robolectric.buildActivity(BackgroundImageActivity.class,
				shadowOf(display).getNextStartedActivityForResult().intent).setup().get();

		// The gallery is asked first; with none installed the app's own picker is used.
		background.findViewById(R.id.selectButton).performClick();
		Intent gallery = shadowOf(background).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		// With checkActivities on, startActivity fails when nothing resolves the intent, so the
		// second click cannot reach a gallery.
		shadowOf(app).checkActivities(true);
		background.findViewById(R.id.selectButton).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(background).getNextStartedActivityForResult();
		ImagePickerActivity pickerActivity = Robolectric.buildActivity(ImagePickerActivity.class, picker.intent).setup().get();
		GridView grid = (GridView) pickerActivity.findViewById(R.id.imageGridView);
		// Tapping position 0 picks the only scanned image and must finish the picker.
		grid.performItemClick(null, 0, grid.getItemIdAtPosition(0));
		assertTrue(pickerActivity.isFinishing());
		// The picker's result code and intent are handed to the background activity by hand, since
		// the two activities are driven separately.
		shadowOf(background).receiveResult(picker.intent, shadowOf(pickerActivity).getResultCode(), shadowOf(pickerActivity).getResultIntent());

		// Tint: full saturation at hue 0 is red.
		background.findViewById(R.id.tintButton).performClick();
		AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
		// The colour dialog's custom view holds a group of sliders. After idle, the fourth child
		// must have a laid-out height, and the third is set to 100 with the hue left at 0.
		ViewGroup sliders = (ViewGroup) ((ViewGroup) colours.findViewById(android.R.id.custom)).getChildAt(0);
		idle();
		assertTrue(sliders.getChildAt(3).getHeight() > 0);
		((SeekBar) sliders.getChildAt(2)).setProgress(100);
		colours.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Ten D-pad steps on transparency and three on vignette; the returned fractions are what
		// the preferences must hold.
		float transparency = slide((SeekBar) background.findViewById(R.id.transparencySeekBar), 10);
		float vignette = slide((SeekBar) background.findViewById(R.id.vignetteSeekBar), 3);
		background.findViewById(R.id.okButton).performClick();
		assertTrue(background.isFinishing());

		SharedPreferences prefs = Utility.getDefaultSharedPreferences(app);
		// 0xffff0000 is opaque red: alpha and red at 255, green and blue at 0.
		assertEquals(0xffff0000, prefs.getInt("backgroundTint", 0));
		assertEquals(transparency, prefs.getFloat("backgroundTransparency", -1), 0.001);
		assertEquals(vignette, prefs.getFloat("backgroundVignette", -1), 0.001);
		assertTrue(prefs.getString("backgroundImage", "").endsWith("white.png"));
		BitmapFactory.Options landscape = new BitmapFactory.Options();
		landscape.inJustDecodeBounds = true;
		// inJustDecodeBounds reads only the size of the stored landscape file, which is enough to
		// see it is wider than tall.
		BitmapFactory.decodeFile(Directories.getBackgroundImageFile(app, true).getPath(), landscape);
		assertTrue(landscape.outWidth > landscape.outHeight);

		TwoPlayer2Activity main = Robolectric.buildActivity(TwoPlayer2Activity.class).setup().get();
		idle();
		View view = main.findViewById(R.id.imageBackground);
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		// Red stays at 255, while the green and blue of the white picture scale by the
		// transparency fraction. A fraction of 0.4, for example, would give about 102; each value
		// must be within 8 levels.
		int pixel = screen.getPixel(view.getWidth() / 2, view.getHeight() / 2);
		assertEquals(255, Color.red(pixel), 8);
		assertEquals(255 * transparency, Color.green(pixel), 8);
		assertEquals(255 * transparency, Color.blue(pixel), 8);
	}
}
