/*
 * Checks the widget provider's two layouts against live playback. The library is built from a
 * temporary folder of two dummy mp3 files, Robolectric's widget manager hosts a home and a
 * lock-screen instance, and the main activity queues the first track. Each step clicks a button on
 * a widget's current view, runs the main looper for a second, then fetches the view again, because
 * every update rebuilds the views. PlayerJobs.count tallies the shadow MediaPlayers by state.
 * stop() then ends the activities, clears the static queue and ends the services before the next
 * test.
 */
package com.daltevo.twoplayer2;

import static com.daltevo.twoplayer2.PlayerJobs.count;
import static com.daltevo.twoplayer2.PlayerJobs.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.daltevo.host.ServiceHost;
import com.daltevo.media.MediaItemList;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 18: the home-screen and lock-screen widgets show what plays and control the player service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class PlayerWidgetJobTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs after every test, even a failed one, so no activity, queued track or service carries
	 * into the next test.
	 */
	@After
	public void stop() {
		PlayerJobs.stop();
	}

	private static String title(View widget) {
		return ((TextView) widget.findViewById(R.id.albumTitle)).getText().toString();
	}

	@Test
	public void widgetsFollowThePlayerAndControlIt() throws Exception {
		File album = folder.newFolder("Music", "Road");
		// 400 zero bytes per file are enough, because the media info provider set up in
		// PlayerJobs.library reports every source as a 60 s track.
		for (int i = 1; i <= 2; i++)
			Files.write(new File(album, "Song " + i + ".mp3").toPath(), new byte[400]);
		MediaItemList tracks = PlayerJobs.library(folder.getRoot(), "10");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// Each update builds fresh views, so a view fetched before a click is stale afterwards;
		// hence getViewFor is called again after each step.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		int home = widgets.createWidget(TwoPlayerAppWidgetProvider.class, R.layout.twoplayer_appwidget);
		int lock = widgets.createWidget(TwoPlayerAppWidgetProvider.class, R.layout.twoplayer_keyguard_appwidget);
		// Only the lock instance gets the keyguard host category. The assertions below rely on
		// that difference: the home layout hides the previous button while the lock layout shows
		// it.
		Bundle keyguard = new Bundle();
		keyguard.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
		AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()).updateAppWidgetOptions(lock, keyguard);

		TwoPlayer2Activity main = PlayerJobs.start(TwoPlayer2Activity.class, null);
		main.onMediaItemSelected(tracks, tracks.get(0));
		run(1000);
		for (int id : new int[] {home, lock})
			assertEquals("Song 1", title(widgets.getViewFor(id)));
		View view = widgets.getViewFor(home);
		assertEquals(View.GONE, view.findViewById(R.id.prevButton).getVisibility());
		assertEquals(View.VISIBLE, widgets.getViewFor(lock).findViewById(R.id.prevButton).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.pauseButton).getVisibility());

		// One paused player afterwards shows the pause went through the service to the
		// MediaPlayer. The refetched view must then offer an enabled play button.
		view.findViewById(R.id.pauseButton).performClick();
		run(1000);
		assertEquals(1, count(PAUSED));
		view = widgets.getViewFor(home);
		assertTrue(view.findViewById(R.id.playButton).isEnabled());
		view.findViewById(R.id.playButton).performClick();
		run(1000);
		assertEquals(1, count(STARTED));
		// Next is pressed on the lock widget and checked on the home widget, so both must follow
		// the same player.
		widgets.getViewFor(lock).findViewById(R.id.nextButton).performClick();
		run(1000);
		assertEquals("Song 2", title(widgets.getViewFor(home)));

		// After stop, no player is started, the title is empty, and both stop and next are
		// disabled.
		widgets.getViewFor(home).findViewById(R.id.stopButton).performClick();
		run(1000);
		assertEquals(0, count(STARTED));
		view = widgets.getViewFor(home);
		assertEquals("", title(view));
		assertFalse(view.findViewById(R.id.stopButton).isEnabled() || view.findViewById(R.id.nextButton).isEnabled());
	}
}
