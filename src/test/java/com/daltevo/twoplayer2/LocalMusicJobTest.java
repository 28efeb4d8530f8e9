/*
 * Plays untagged mp3 files through TwoPlayer2Activity, with Robolectric's MediaPlayer shadow and
 * the ServiceHost shadow. Tests then press buttons, drag the seek bar, click notification views
 * and send media-button intents. The play helper builds the library, starts the activity, selects
 * a track and runs the app for a second. It also stores main and dataModel, which every later step
 * reads. Results are checked through PlayerJobs: the title shown in the control strip, the number
 * of players in a given shadow state, and DataModelFragment's playerState. PlayerJobs.stop runs
 * after each test.
 */
package com.daltevo.twoplayer2;

import static com.daltevo.twoplayer2.PlayerJobs.click;
import static com.daltevo.twoplayer2.PlayerJobs.count;
import static com.daltevo.twoplayer2.PlayerJobs.run;
import static com.daltevo.twoplayer2.PlayerJobs.strip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltevo.host.ServiceHost;
import com.daltevo.media.MediaItemList;
import com.daltevo.twoplayerservice.MediaButtonReceiver;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Job 5: music from the phone's library played here, driven from every control the app offers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class LocalMusicJobTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by play; the tests use these fields only after calling it.
	 */
	private TwoPlayer2Activity main;
	private DataModelFragment dataModel;

	/**
	 * tracks is how many songs to write and start is a zero-based index: play(3, 1) writes Songs 1
	 * to 3 and starts "Song 2". The asserted titles match the file names.
	 */
	private MediaItemList play(int tracks, int start) throws Exception {
		File album = folder.newFolder("Music", "Road");
		// Numbering starts at 1, so file i is "Song i" and list index i-1.
		for (int i = 1; i <= tracks; i++)
			Files.write(new File(album, "Song " + i + ".mp3").toPath(), new byte[400]);
		MediaItemList list = PlayerJobs.library(folder.getRoot(), "10");
		main = PlayerJobs.start(TwoPlayer2Activity.class, null);
		dataModel = PlayerJobs.dataModel(main);
		// Selecting an item with its list queues the whole list and starts at that item; the
		// following run lets the player start.
		main.onMediaItemSelected(list, list.get(start));
		run(1000);
		return list;
	}

	@After
	public void stop() {
		PlayerJobs.stop();
	}

	@Test
	public void musicPlaysAndAnswersStripPlayerScreenNotificationAndMediaButtons() throws Exception {
		// Three tracks, starting at the second, so that previous and next both have a track to go
		// to.
		play(3, 1);
		assertEquals("Song 2", strip(main));
		// Exactly one player is in STARTED: the selected track and nothing else.
		assertEquals(1, count(STARTED));
		// Selecting a track recorded a start of PlayerActivity; starting it from that intent gives
		// the screen the user would see.
		PlayerActivity screen = PlayerJobs.start(PlayerActivity.class, shadowOf(main).getNextStartedActivity());
		assertTrue(screen.getPlayerFragment() instanceof AudioPlayerFragment);
		assertEquals(R.drawable.ic_launcher, shadowOf(((ImageView) screen.findViewById(android.R.id.home)).getDrawable()).getCreatedFromResId());

		// Play on the full screen pauses, and play on the main strip resumes. Both buttons act on
		// the same player state.
		click(screen, R.id.playButton);
		assertEquals(1, count(PAUSED));
		assertTrue(dataModel.playerState.isPaused());
		click(main, R.id.playButton);
		assertEquals(1, count(STARTED));
		SeekBar bar = (SeekBar) screen.findViewById(R.id.trackSeekBar);
		// The drag is played through the bar's own listener in the order touch-start, progress,
		// touch-stop, so the seek goes through the code a real drag triggers.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		bar.setProgress(30000);
		drag.onStopTrackingTouch(bar);
		run(500);
		// After seeking to 30000 ms and playing for 500 ms, the position must be at least 30000.
		assertTrue(PlayerJobs.current().getCurrentPosition() >= 30000);

		click(main, R.id.nextButton);
		assertEquals("Song 3", strip(main));
		// The new album view comes once the art lookup, on a pool thread, has answered.
		LibraryScreen.until("Song 3 shown", () -> PlayerJobs.shows(screen.getWindow().getDecorView(), "Song 3"));
		// Previous after next returns to the middle track, since position 1 is past the start.
		click(main, R.id.previousButton);
		assertEquals("Song 2", strip(main));

		Context app = RuntimeEnvironment.getApplication();
		// The notification's RemoteViews are applied to real views so that its pause button can be
		// clicked like the posted one.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		View shown = n.contentView.apply(app, null);
		assertEquals("Song 2", ((TextView) shown.findViewById(R.id.titleView)).getText().toString());
		shown.findViewById(R.id.pauseButton).performClick();
		run(500);
		assertEquals(1, count(PAUSED));

		// Android hands a media button to the receiver registered with AudioManager.
		new MediaButtonReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
		// From paused, the headset-hook key resumes playback, which shows it toggles play and
		// pause.
		run(500);
		assertEquals(1, count(STARTED));

		main.findViewById(R.id.contentButton).performClick();
		// The strip's content button opens the full player screen.
		assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		click(main, R.id.stopButton);
		// After stop no player is started or paused, and the next check shows the notification is
		// gone too.
		assertEquals(0, count(STARTED) + count(PAUSED));
		assertTrue(dataModel.playerState.isStopped());
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
	}

	@Test
	public void playModesCycleAndShuffledQueuePlaysInTheShownOrder() throws Exception {
		// Six tracks, enough for three steps through a shuffled queue before turning shuffle off.
		play(6, 0);
		for (String toast : new String[] {"Repeat", "Shuffle"}) {
			// From play once, each press moves to the next mode and shows a toast naming it:
			// Repeat, then Shuffle. Mode 2 is the value after two presses.
			click(main, R.id.playModeButton);
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
		assertEquals(2, dataModel.playerState.getPlaybackMode());
		MediaItemList queue = dataModel.getCurrentPlaylist();
		// The shown queue is the play order: after i presses of next, the position is i and the
		// strip shows queue[i].
		for (int i = 0; i < 3; i++) {
			assertEquals(i, dataModel.playerState.getPlaylistPosition());
			assertEquals(queue.get(i).getTitle(), strip(main));
			click(main, R.id.nextButton);
		}
		// Back to play once: the queue is in album order again, and the track playing keeps playing.
		String playing = strip(main);
		click(main, R.id.playModeButton);
		assertEquals("Play once", ShadowToast.getTextOfLatestToast());
		// After turning shuffle off, the position points at the playing title in album order. For
		// example, at = 2 holds "Song 3".
		int at = dataModel.playerState.getPlaylistPosition();
		assertEquals(playing, queue.get(at).getTitle());
		assertEquals("Song " + (at + 1), playing);
		click(main, R.id.nextButton);
		// In play-once mode next moves to "Song at+2". At the last index, 5, there is nothing
		// after it, so the title stays.
		assertEquals(at < 5 ? "Song " + (at + 2) : playing, strip(main));
	}

	@Test
	public void queueEndsBadTrackAndTrackEnd() throws Exception {
		// Opening the third scanned item fails, so "Song 3" is the bad track in this test.
		ShadowMediaPlayer.addException(DataSource.toDataSource("content://media/external/audio/media/3"), new java.io.IOException("bad"));
		play(4, 0);
		// Previous at the start wraps to the end; from 10 s on it restarts the track.
		click(main, R.id.previousButton);
		assertEquals("Song 4", strip(main));
		// Seeking to 20000 ms puts the position past 10 s, so the next previous restarts "Song 4"
		// rather than going back a track.
		dataModel.seek(20000);
		run(500);
		click(main, R.id.previousButton);
		assertEquals("Song 4", strip(main));
		assertTrue(dataModel.playerPositionMs < 10000);
		// Play once: nothing follows the last track.
		assertTrue(!dataModel.playerState.canNext() && !main.findViewById(R.id.nextButton).isEnabled());
		click(main, R.id.nextButton);
		// In play-once mode next is disabled at the last track, so a click does nothing.
		assertEquals("Song 4", strip(main));

		// A track that cannot be opened is dropped, and the one after it plays.
		dataModel.seekToTrack(1);
		run(1000);
		// Song 2 is a normal track, so it plays; the failure only comes when it hands over to Song
		// 3.
		assertEquals("Song 2", strip(main));
		click(main, R.id.nextButton);
		assertEquals("Song 4", strip(main));
		// After the dropped track, the queue is down from four items to three.
		assertEquals(3, dataModel.playerState.getPlaylistItems());

		// The end of a track hands over to the next one prepared behind it (Robolectric's MediaPlayer
		// does not start that one by itself); the end of the queue stops.
		dataModel.seekToTrack(0);
		// Enough time for the first track to end and hand over to the one prepared behind it.
		run(61000);
		assertEquals("Song 2", strip(main));
		assertEquals(1, dataModel.playerState.getPlaylistPosition());
		dataModel.seekToTrack(3);
		run(61000);
		assertTrue(dataModel.playerState.isStopped());
		assertEquals(null, PlayerJobs.current());

		// Repeat: the first track follows the last.
		click(main, R.id.playModeButton);
		dataModel.seekToTrack(3);
		run(1000);
		click(main, R.id.nextButton);
		assertEquals("Song 1", strip(main));

		// A track that fails to prepare is dropped as well, and the one after it plays.
		DataSource first = DataSource.toDataSource("content://media/external/audio/media/1");
		// Every track reports 60000 ms. Only item 1 takes 5000 ms to prepare, so after a 1000 ms
		// run it is still PREPARING and the test can fail it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, source.equals(first) ? 5000 : 0));
		dataModel.seekToTrack(0);
		run(1000);
		// Exactly the delayed player is still preparing; the test picks it from all players
		// created.
		MediaPlayer preparing = PlayerJobs.players.stream().filter(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.PREPARING).findFirst().get();
		// Firing the error listener while preparing stands for a failed prepare; the app then
		// drops the track and plays the next one.
		shadowOf(preparing).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		run(1000);
		assertEquals("Song 2", strip(main));
		assertEquals(3, dataModel.playerState.getPlaylistItems());
	}
}
