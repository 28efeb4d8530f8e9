/*
 * Opens the settings activity through the "com.daltevo.twoplayer2.SYNC_PREFS" action and builds
 * the activity it starts in turn. It then checks that the screen shown carries the sync title and
 * that the stored "SyncSchedule" value is unchanged.
 */
package com.daltevo.twoplayer2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.daltevo.common.Utility;
import com.daltevo.twoplayerservice.TwoPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A settings screen opens as its own fragment and leaves the user's settings as they were. */
@RunWith(RobolectricTestRunner.class)
public class TwoPlayerPreferencesScreenTest {
	@Test
	public void syncScreenOpensAndKeepsChosenDays() {
		Application app = RuntimeEnvironment.getApplication();
		// TwoPlayerService is made unbindable so that the settings screens run without it.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, TwoPlayerService.class));
		Utility.getDefaultSharedPreferences(app).edit().putInt("SyncSchedule", 0x7f).commit();
		TwoPlayerPreferences entry = Robolectric.buildActivity(TwoPlayerPreferences.class, new Intent("com.daltevo.twoplayer2.SYNC_PREFS")).setup().get();
		// The entry activity only starts another activity; the intent it started is built into a
		// second activity, which shows the screen.
		TwoPlayerPreferences screen = Robolectric.buildActivity(TwoPlayerPreferences.class, shadowOf(entry).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.download_and_sync_preference_screen_title), screen.getTitle().toString());
		// The default of -1 tells a missing key apart from the value 0x7f written before the
		// screens opened.
		assertEquals(0x7f, Utility.getDefaultSharedPreferences(app).getInt("SyncSchedule", -1));
	}
}
