package com.daltevo.twoplayer2;

import static com.daltevo.twoplayer2.PlayerJobs.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.SurfaceView;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Job 6: a video from the phone played here, stopped, and resumed through the prompt. Robolectric
 * draws no video, so the surface the window system would create is handed to the player screen
 * here; the MediaPlayer behind it is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class LocalVideoJobTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void stop() {
		PlayerJobs.stop();
	}

	private PlayerActivity showVideo(TwoPlayer2Activity main) {
		PlayerActivity screen = PlayerJobs.start(PlayerActivity.class, shadowOf(main).getNextStartedActivity());
		((VideoPlayerFragment) screen.getPlayerFragment()).surfaceCreated(((SurfaceView) screen.findViewById(R.id.videoSurface)).getHolder());
		run(1000);
		return screen;
	}

	@Test
	public void videoPlaysAndResumesFromTheSavedPosition() throws Exception {
		File movies = folder.newFolder("Movies");
		for (String name : new String[] {"Clip 1.mp4", "Clip 2.mp4"})
			Files.write(new File(movies, name).toPath(), new byte[400]);
		MediaItemList videos = PlayerJobs.library(folder.getRoot(), "11");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		TwoPlayer2Activity main = PlayerJobs.start(TwoPlayer2Activity.class, null);
		DataModelFragment dataModel = PlayerJobs.dataModel(main);
		main.onMediaItemSelected(videos, videos.get(0));
		run(1000);
		PlayerActivity screen = showVideo(main);
		run(20000);
		assertTrue(dataModel.playerState.isPlaying());
		assertTrue(dataModel.playerPositionMs >= 19000);
		screen.findViewById(R.id.stopButton).performClick();
		run(1000);
		assertTrue(screen.isFinishing() && PlayerJobs.current() == null);

		// Another video takes the player over, and the first one's position is kept.
		main.onMediaItemSelected(videos, videos.get(1));
		run(1000);
		assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("resumePrompt"));
		assertEquals("Clip 2", dataModel.getCurrentPlaylist().get(0).getTitle());
		shadowOf(main).getNextStartedActivity();
		int saved = dataModel.getSavedVideoPosition(videos.get(0));
		assertTrue(saved >= 19000 && saved < 23000);

		main.onMediaItemSelected(videos, videos.get(0));
		run(500);
		DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("resumePrompt");
		((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(500);
		screen = showVideo(main);
		assertTrue(PlayerJobs.current().getCurrentPosition() >= saved);
		assertTrue(dataModel.playerState.isPlaying());

		// The service stops the video behind its screen; a tap on play/pause then finds no player.
		dataModel.stop();
		run(1000);
		screen.findViewById(R.id.playButton).performClick();
		run(500);
		assertFalse(dataModel.playerState.isPlaying());
	}
}
