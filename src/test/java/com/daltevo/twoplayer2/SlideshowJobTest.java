/*
 * Builds a gallery of four small JPEG files, binds to the player service to set the slide delay as
 * the settings would, starts the slideshow from the main screen, and opens the picture screen from
 * the intent the main screen fired. A dynamic proxy registered as the data model's player observer
 * records the uptime clock when each picture title first arrives. waitFor advances simulated time
 * in 100 ms steps until a given title has been seen. Delays are measured between these stamps, and
 * a second preference change checks that a new delay is counted from the moment of the change.
 */
package com.daltevo.twoplayer2;

import static com.daltevo.twoplayer2.PlayerJobs.run;
import static com.daltevo.twoplayer2.PlayerJobs.strip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.SystemClock;

import com.daltevo.host.ServiceHost;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItemList;
import com.daltevo.twoplayerservice.IUpnpService;
import com.daltevo.twoplayerservice.PlayerMetadata;
import com.daltevo.twoplayerservice.TwoPlayerService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 7: a gallery shown as a slideshow, each picture for the delay the settings hand to the service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class SlideshowJobTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void stop() {
		PlayerJobs.stop();
	}

	/** When each picture came to the screen, by the data model's clock. */
	private final Map<String, Long> shownAt = new HashMap<>();

	/**
	 * At most 200 rounds of 100 ms, i.e. 20 s of simulated time. If the picture never arrives it
	 * returns quietly, and the caller's shownAt.get then yields null.
	 */
	private void waitFor(String picture) {
		for (int t = 0; t < 200 && !shownAt.containsKey(picture); t++)
			run(100);
	}

	@Test
	public void picturesFollowEachOtherAfterTheConfiguredDelay() throws Exception {
		File gallery = folder.newFolder("Holiday");
		for (int i = 1; i <= 4; i++)
			try (FileOutputStream out = new FileOutputStream(new File(gallery, "Photo " + i + ".jpg"))) {
				// Real 40 x 30 pictures compressed as JPEG at quality 90, so the files decode as
				// images.
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		MediaItemList galleries = PlayerJobs.library(folder.getRoot(), "12");
		TwoPlayer2Activity main = PlayerJobs.start(TwoPlayer2Activity.class, null);
		// A one-element array lets the anonymous connection hand the binder back to the test.
		final IUpnpService[] service = new IUpnpService[1];
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service[0] = IUpnpService.Stub.asInterface(binder);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		main.bindService(new Intent(main, TwoPlayerService.class), connection, Context.BIND_AUTO_CREATE);
		// Lets the bind complete, so service[0] is set before it is used.
		run(500);
		// As the slideshow settings hand it on: seconds, as text.
		service[0].updatePreferences(false, false, false, null, "5");
		MediaItemList photos = new LocalMediaItemProvider().getMediaItemList(main, galleries.get(0));
		main.onMediaItemSelected(photos, photos.get(0));
		run(500);
		// Robolectric runs the picture screen's turn animation at once, moving the clock on 1.5 s:
		// the times are taken when the data model hears of each picture.
		PlayerJobs.dataModel(main).addPlayerObserver((DataModelFragment.IPlayerObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {DataModelFragment.IPlayerObserver.class}, (proxy, method, args) -> {
					// Only metadata changes are recorded. putIfAbsent keeps the first time a title
					// appeared, so repeated notices for the same picture don't move its stamp.
					if (method.getName().equals("onMetadataChanged"))
						shownAt.putIfAbsent(((PlayerMetadata) args[0]).getTitle(), SystemClock.uptimeMillis());
					// Answers false for boolean methods and null otherwise, which covers the void
					// callbacks.
					return method.getReturnType() == boolean.class ? false : null;
				}));
		PlayerActivity screen = PlayerJobs.start(PlayerActivity.class, shadowOf(main).getNextStartedActivity());
		ImagePlayerFragment pictures = (ImagePlayerFragment) screen.getPlayerFragment();
		assertEquals("content://media/external/images/media/1", pictures.lastUpdateUri);
		waitFor("Photo 3");
		assertEquals("content://media/external/images/media/3", pictures.lastUpdateUri);
		long delay = shownAt.get("Photo 3") - shownAt.get("Photo 2");
		// With a delay of "5", the gap between the two pictures must fall between 5000 and 5100
		// ms. The 100 ms slack is one step of run.
		assertTrue(delay + " ms", delay >= 5000 && delay <= 5100);

		// A new delay applies at once, counted from the change.
		long changed = SystemClock.uptimeMillis();
		// Changed while Photo 3 is showing. Photo 4 must then come 2000 to 2100 ms after the
		// change, not 5 s after Photo 3.
		service[0].updatePreferences(false, false, false, null, "2");
		waitFor("Photo 4");
		long shown = shownAt.get("Photo 4") - changed;
		assertTrue(shown + " ms", shown >= 2000 && shown <= 2100);
		// The main screen's track name strip follows the slideshow too.
		assertEquals("Photo 4", strip(main));
		// Releases the test's own connection before the services are ended after the test.
		main.unbindService(connection);
	}
}
