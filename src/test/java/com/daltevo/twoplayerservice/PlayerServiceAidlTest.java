/*
 * Checks that the AIDL interfaces IPlayerService and IPlayerStateObserver marshal their Parcelable
 * arguments. Each stub is wrapped in a binder that hides the local interface, so asInterface
 * returns the proxy, every call is written to a Parcel, and the stub reads it back before its
 * method runs. The stub methods store what they receive in got, and the test compares that with
 * what it sent.
 */
package com.daltevo.twoplayerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.daltevo.media.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The AIDL interfaces carry their Parcelables through a real transaction. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceAidlTest {
	/**
	 * Arguments of the last recorded stub call. It is static so the anonymous stubs can write it,
	 * and each recorded call replaces it.
	 */
	private static Object[] got;

	/** A binder that is never local, so asInterface gives the marshalling proxy. */
	private static IBinder remote(final Binder stub) {
		return new Binder() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				return null;
			}

			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				// Binder.transact passes the same parcels to the stub's onTransact, which
				// unmarshals them and calls the method.
				return stub.transact(code, data, reply, flags);
			}
		};
	}

	@Test
	public void trackQueueAndPlayerStateCrossTheBinder() throws Exception {
		// Only updateTrackQueue records anything; the other methods are there to satisfy the
		// interface.
		IPlayerService player = IPlayerService.Stub.asInterface(remote(new IPlayerService.Stub() {
			public void updateTrackQueue(MediaItem[] q, int first, long position, boolean play) { got = new Object[] { q, first, position, play }; }
			public int getVersion() { return 0; } public void play() {} public void stop() {} public void stopIfHasFocus() {}
			public void upnpStopCommand() {} public void pause() {} public int addPlayerStateObserver(IPlayerStateObserver o) { return 0; }
			public boolean removePlayerStateObserver(int h) { return false; } public void setPlaybackMode(int m) {} public void nextTrack() {}
			public void previousTrack() {} public void seek(long p) {} public void seekToTrack(int t) {} public void setSupportedAudioFormats(int f) {}
			public void setVolume(int v) {} public void setDevice(ClientDeviceInfo d, boolean u) {} public void setPlayerAttached(boolean v) {}
			public IForegroundPlayerServices getForegroundPlayerServices() { return null; }
			public void saveVideoPosition(String d, String n, String t, int p, int l) {} public int getSavedVideoPostion(String d, String n, String t) { return 0; }
			public int getMaxVolume() { return 0; } public int getVolume() { return 0; }
			public void setAVTransport(com.daltevo.media.MediaResource r, String m, int s) {} public void onForegroundUpnpError(int c, String m) {}
			public void reset() {} public boolean isSupportedMimeType(String m) { return false; }
			public void setNextAVTransportURI(com.daltevo.media.MediaResource r, String m) {} public void volumeUp() {} public void volumeDown() {}
			public void addReference() {} public void releaseReference() {} public void toggleMute() {} public void setMute(boolean m) {}
			public void joystickChange(float x, float y) {}
		}));

		MediaItem track = new MediaItem("uuid:server", "Song 2", null, "12", "object.item.audioItem.musicTrack");
		track.setAlbum("Album");
		track.setTrackNumber(2);
		// Two items cross the binder, and the second carries an album, a track number and a music
		// track class, so both the array and the item fields are checked.
		player.updateTrackQueue(new MediaItem[] { new MediaItem("uuid:server", "Song 1", null, "11", "object.item.audioItem"), track }, 1, 5000L, true);
		MediaItem[] queue = (MediaItem[]) got[0];
		assertEquals(2, queue.length);
		assertEquals("Song 2", queue[1].getTitle());
		assertEquals("12", queue[1].getNodeID());
		assertEquals("Album", queue[1].getAlbum());
		assertEquals(2, queue[1].getTrackNumber());
		// The class string beginning object.item.audioItem is expected back as AUDIO_ITEM_TYPE.
		assertEquals(MediaItem.AUDIO_ITEM_TYPE, queue[1].getItemType());
		assertEquals(1, got[1]);
		// The position must come back as a Long to equal the boxed 5000L.
		assertEquals(5000L, got[2]);
		assertEquals(true, got[3]);

		IPlayerStateObserver observer = IPlayerStateObserver.Stub.asInterface(remote(new IPlayerStateObserver.Stub() {
			public void updateProgress(long p, long l) {} public void onReadyStateChanged(boolean ready) {}
			public void updateState(PlayerState state) { got = new Object[] { state }; }
			public void onMetadataChanged(PlayerMetadata m) {} public void onPlayerError(String m) {}
			public void onVolumeChanged(int t, boolean m, int v, int max) {} public void onOutputDeviceChanged(String d) {}
			// Records the type and returns the local flag, so the reply shows whether a return
			// value crosses the binder.
			public boolean onRequestUserInterface(int type, boolean local) { got = new Object[] { type }; return local; }
			public void onUpnpStopCommand() {}
		}));
		// canPrevious is left unset and is expected to be false after the round trip.
		PlayerState state = new PlayerState();
		state.setCanNext(true);
		state.setPlaylistItems(7);
		state.setPlaylistPosition(3);
		state.setPlaybackMode(PlayerState.SHUFFLE_PLAYBACK_MODE);
		observer.updateState(state);
		PlayerState received = (PlayerState) got[0];
		assertTrue(received.canNext() && !received.canPrevious());
		assertEquals(3, received.getPlaylistPosition());
		assertEquals(7, received.getPlaylistItems());
		assertEquals(PlayerState.SHUFFLE_PLAYBACK_MODE, received.getPlaybackMode());
		// The one synchronous observer call brings its answer back.
		assertTrue(observer.onRequestUserInterface(1, true));
		assertEquals(1, got[0]);
	}
}
