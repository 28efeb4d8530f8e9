package com.daltevo.twoplayerservice;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resume positions the player service keeps for videos, and what it keeps across a restart. */
@RunWith(RobolectricTestRunner.class)
public class VideoPositionRulesTest {
	private static final int HOUR = 3600000;

	@Test
	public void keepsTenRecentPositionsOutsideTheFirstSecondsAndTheLastMinutes() {
		Context app = RuntimeEnvironment.getApplication();
		VideoPositionDatabase db = new VideoPositionDatabase(app);
		db.saveVideoPosition("$localDevice$", "video/1", "Clip", 2999, HOUR);
		db.saveVideoPosition("$localDevice$", "video/2", "Clip", HOUR - 3 * 60000, HOUR);
		db.saveVideoPosition("$localDevice$", "video/3", "Clip", 3000, HOUR);
		db.saveVideoPosition("$localDevice$", "video/4", "Clip", HOUR - 3 * 60000 - 1, HOUR);
		assertEquals(0, db.getVideoPosition("$localDevice$", "video/1", "Clip"));
		assertEquals(0, db.getVideoPosition("$localDevice$", "video/2", "Clip"));
		assertEquals(3000, db.getVideoPosition("$localDevice$", "video/3", "Clip"));
		assertEquals(HOUR - 3 * 60000 - 1, db.getVideoPosition("$localDevice$", "video/4", "Clip"));
		// A video shorter than three minutes keeps nothing.
		db.saveVideoPosition("$localDevice$", "video/5", "Clip", 60000, 170000);
		assertEquals(0, db.getVideoPosition("$localDevice$", "video/5", "Clip"));

		// Saving again moves a video to the front; the eleventh newest is dropped.
		db.saveVideoPosition("$localDevice$", "video/3", "Clip", 5000, HOUR);
		for (int i = 10; i < 19; i++)
			db.saveVideoPosition("uuid:server", "v" + i, "Clip", 60000 + i, HOUR);
		VideoPositionDatabase reloaded = new VideoPositionDatabase(app);
		assertEquals(5000, reloaded.getVideoPosition("$localDevice$", "video/3", "Clip"));
		assertEquals(60018, reloaded.getVideoPosition("uuid:server", "v18", "Clip"));
		assertEquals(0, reloaded.getVideoPosition("$localDevice$", "video/4", "Clip"));

		// A video played to its end is saved as 0 of 0, which forgets its position.
		reloaded.saveVideoPosition("$localDevice$", "video/3", "Clip", 0, 0);
		assertEquals(0, new VideoPositionDatabase(app).getVideoPosition("$localDevice$", "video/3", "Clip"));
	}
}
