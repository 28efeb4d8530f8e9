package com.daltevo.twoplayer2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltevo.host.MediaStoreProvider;
import com.daltevo.host.ServiceHost;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItemList;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Shared by the player job tests: the phone's library filled from a folder, MediaPlayers that know
 * every file as a 60 s track, the app's activities started and the main thread run in step with
 * time, and at the end the activities and the services (ServiceHost keeps them across tests) ended.
 */
class PlayerJobs {
	static final List<MediaPlayer> players = new ArrayList<>();
	private static final List<ActivityController<?>> started = new ArrayList<>();

	static MediaItemList library(File root, String nodeID) {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media").scan(root);
		players.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return new LocalMediaItemProvider().getMediaItemList(RuntimeEnvironment.getApplication(), "$localDevice$", nodeID);
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		started.add(c);
		run(1000);
		return c.get();
	}

	static void run(long ms) {
		for (long t = 0; t < ms; t += 100)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static DataModelFragment dataModel(FragmentActivity a) {
		return (DataModelFragment) a.getSupportFragmentManager().findFragmentByTag(DataModelFragment.class.getName());
	}

	static String strip(Activity main) {
		return ((TextView) main.findViewById(R.id.trackNameView)).getText().toString();
	}

	/** Whether a shown view that has a size holds the text. */
	static boolean shows(View v, String text) {
		if (!v.isShown() || v.getWidth() == 0)
			return false;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (shows(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		run(1000);
	}

	/** How many of the app's MediaPlayers are in this state. */
	static int count(ShadowMediaPlayer.State state) {
		int n = 0;
		for (MediaPlayer p : players)
			n += shadowOf(p).getState() == state ? 1 : 0;
		return n;
	}

	/** The app's MediaPlayer that is playing or paused. */
	static MediaPlayer current() {
		for (MediaPlayer p : players)
			if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED || shadowOf(p).getState() == ShadowMediaPlayer.State.PAUSED)
				return p;
		return null;
	}

	static void stop() {
		for (ActivityController<?> c : started)
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
		started.clear();
		// The app keeps its queue in static fields, for as long as its process lives.
		DataModelFragment.currentPlaylist.unshuffle();
		DataModelFragment.currentPlaylist.clear();
		DataModelFragment.currentTrack = 0;
		run(500);
		ServiceHost.endServices();
	}
}
