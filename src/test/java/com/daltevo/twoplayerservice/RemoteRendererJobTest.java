/*
 * Runs two phones in one process. This phone's activity and LocalPlayerService act as the
 * controller. A UpnpBroadcastServer built on a wrapped context acts as the other phone's renderer,
 * backed by a second LocalPlayerService whose binder the wrapper hands to every binding. The
 * user's choice in the "Play to" dialog switches output to the renderer. The test then checks that
 * play, pause, seek, volume, mute, next and stop reach the renderer, through its AVTransport and
 * RenderingControl services and the Robolectric MediaPlayer shadows. A player state observer
 * stands in for the screens.
 */
package com.daltevo.twoplayerservice;

import static com.daltevo.upnp.RemoteServerDiscoveryJobTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Spinner;

import com.daltevo.host.AppStart;
import com.daltevo.host.MediaStoreProvider;
import com.daltevo.host.ServiceHost;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.twoplayer2.BrowseJobsTest;
import com.daltevo.twoplayer2.R;
import com.daltevo.twoplayer2.TwoPlayer2Activity;
import com.daltevo.upnp.UpnpBroadcastServer;
import com.daltevo.upnp.UpnpHostedMediaRenderer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 8: the player service, switched to a network renderer in the main screen's "Play to" dialog,
 * drives it with UpnpMediaPlayer from the first track on. The renderer is the app's hosted one on
 * another phone: it plays on a LocalPlayerService of its own, so the controller's service is not
 * also its player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class RemoteRendererJobTest
{
	/**
	 * Holds the two tracks that the media store scans.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown()
	{
		ServiceHost.endServices();
	}

	@Test
	public void playsToNetworkRenderer() throws Exception
	{
		final Application app = RuntimeEnvironment.getApplication();
		// This phone's own renderer stays off, so the only renderer offered is the other phone's.
		ServiceUtility.getDefaultServicePreferences(app).edit().putBoolean("AllowRemoteUpnpControl", false).commit();
		InetAddress address = InetAddress.getByName(System.getenv("NETNS_ADDRESS"));
		// Both phones use the address of the test's network namespace.
		AppStart.setWifi(app, address);
		TwoPlayer2Activity activity = Robolectric.buildActivity(TwoPlayer2Activity.class).setup().get();
		File music = folder.newFolder("Music");
		Files.write(new File(music, "1.mp3").toPath(), HostedMediaServerJobTest.id3Track("One", "Band", "Album", 3000));
		Files.write(new File(music, "2.mp3").toPath(), HostedMediaServerJobTest.id3Track("Two", "Band", "Album", 3000));
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media").scan(folder.getRoot());
		final List<ShadowMediaPlayer> played = new ArrayList<ShadowMediaPlayer>();
		// Every media source reports 60 s, so the seek to 30 s below stays inside the track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Records every MediaPlayer either phone creates; the renderer's is later picked out by
		// its started state.
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> played.add(shadow));

		ServiceController<LocalPlayerService> other = Robolectric.buildService(LocalPlayerService.class).create();
		// The second service's binder, which otherPhone returns from every bind.
		final IBinder otherPlayer = other.get().onBind(new Intent());
		Context otherPhone = new ContextWrapper(app)
		{
			public ComponentName startService(Intent intent)
			{
				// Starting a service does nothing on the other phone; the renderer reaches its
				// player through the binding below.
				return intent.getComponent();
			}

			public boolean bindService(final Intent intent, final ServiceConnection connection, int flags)
			{
				// Posting to the main looper delivers the connection later, as a real bind does,
				// and only when the looper runs.
				new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), otherPlayer));
				return true;
			}

			public void unbindService(ServiceConnection connection)
			{
			}
		};
		// The other phone's renderer, found by SSDP; this phone's own is off.
		Field usn = UpnpHostedMediaRenderer.class.getDeclaredField("deviceUSN");
		// deviceUSN is a static field. It is cleared, and the stored MediaRendererUSN removed, so
		// the renderer is built with no USN left by earlier code.
		usn.setAccessible(true);
		usn.set(null, null);
		ServiceUtility.getDefaultServicePreferences(app).edit().remove("MediaRendererUSN").putString("MediaServerName", "Den TV").commit();
		UpnpBroadcastServer renderer = new UpnpBroadcastServer(otherPhone);
		renderer.setMediaServerEnabled(false, true);

		final IPlayerService[] service = new IPlayerService[1];
		ServiceConnection connection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				service[0] = IPlayerService.Stub.asInterface(binder);
			}

			public void onServiceDisconnected(ComponentName name)
			{
			}
		};
		app.bindService(new Intent(app, LocalPlayerService.class), connection, Context.BIND_AUTO_CREATE);
		// The binding completes through the looper, so the service is awaited.
		IPlayerService player = await(() -> service[0]);
		try
		{
			final PlayerState[] shown = new PlayerState[1]; // what the screens show, which is when the user acts
			player.addPlayerStateObserver(new IPlayerStateObserver.Stub()
			{
				public void updateState(PlayerState state)
				{
					shown[0] = state;
				}

				public void updateProgress(long positionMs, long trackLengthMs)
				{
				}

				public void onReadyStateChanged(boolean ready)
				{
				}

				public void onMetadataChanged(PlayerMetadata metadata)
				{
				}

				public void onPlayerError(String message)
				{
				}

				public void onVolumeChanged(int volumeType, boolean mute, int volume, int maxVolume)
				{
				}

				public void onOutputDeviceChanged(String deviceID)
				{
				}

				public boolean onRequestUserInterface(int mediaType, boolean localDevice)
				{
					return false;
				}

				public void onUpnpStopCommand()
				{
				}
			});
			// The user picks the renderer in the main screen's "Play to" dialog and closes it.
			shadowOf(activity).clickMenuItem(R.id.device_select_menu);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The spinner lists output devices; a second entry that is a ClientDeviceInfo means
			// the renderer has been discovered.
			Spinner spinner = BrowseJobsTest.spinner(dialog.getWindow().getDecorView());
			renderer.onNetworkChanged("peer", NetworkWatcher.WIFI_CONNECTED, new InetAddress[] {address}); // it joins the network
			// The renderer is expected as the second of exactly two entries.
			assertTrue(await(() -> spinner.getCount() == 2 && spinner.getItemAtPosition(1) instanceof ClientDeviceInfo));
			ClientDeviceInfo device = (ClientDeviceInfo) spinner.getItemAtPosition(1);
			spinner.setSelection(1);
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue("the choice holds once the dialog is closed",
					await(() -> shown[0] != null && device.getDeviceID().equals(shown[0].getOutputDeviceID())));
			// Container 10 of the local device holds the scanned tracks, two of them here.
			MediaItemList tracks = new LocalMediaItemProvider().getMediaItemList(app, "$localDevice$", "10");
			// Both tracks are queued, starting at the first track, from position 0, playing at
			// once.
			player.updateTrackQueue(tracks.toArray(new MediaItem[2]), 0, 0, true);

			// The first MediaPlayer to reach STARTED is taken as the one playing on the renderer.
			ShadowMediaPlayer peer = await(() -> played.stream().filter(p -> p.getState() == State.STARTED).findFirst().orElse(null));
			assertNotNull("the renderer never played", peer);
			// A control point on this phone for the renderer's AVTransport; loadSCPD is called
			// before any action is invoked.
			UpnpAVTransportService transport = new UpnpAVTransportService(app, device, false);
			transport.loadSCPD();
			DataSource first = DataSource.toDataSource(transport.getMediaInfo(0).getCurrentUri());
			assertTrue(transport.getMediaInfo(0).getCurrentUri().matches("http://.*/audio/[0-9]+"));
			assertTrue("the first track", transport.getMediaInfo(0).getCurrentUriMetadata().contains("<dc:title>One</dc:title>"));
			// The renderer's player must be playing exactly the URI that AVTransport reports.
			assertEquals(first, peer.getDataSource());

			// Each command is checked both at the renderer and in the state the observer shows,
			// which must settle out of transitioning.
			assertTrue(await(() -> shown[0].isPlaying() && !shown[0].isTransitioning()));
			player.pause();
			assertTrue(await(() -> peer.getState() == State.PAUSED));
			assertTrue(await(() -> shown[0].isPaused() && !shown[0].isTransitioning()));
			player.play();
			assertTrue(await(() -> peer.getState() == State.STARTED));
			assertTrue(await(() -> shown[0].isPlaying() && !shown[0].isTransitioning()));
			player.seek(30000);
			// The check is for at least 30000 ms, since playback goes on after the seek.
			assertTrue(await(() -> peer.getCurrentPositionRaw() >= 30000));

			player.setVolume(3);
			UpnpRenderingControlService rendering = new UpnpRenderingControlService(app, device, false);
			rendering.loadSCPD();
			// The volume set on this phone must show in the renderer's RenderingControl, on the
			// Master channel of instance 0.
			assertTrue(await(() -> rendering.getVolume(0, "Master") == 3));
			assertEquals(3, player.getVolume());
			player.toggleMute();
			assertTrue(await(() -> rendering.getMute(0, "Master")));
			assertEquals(100, new UpnpRenderingControlService(app, device, true).getMaxVolume()); // without the renderer's own description

			player.nextTrack();
			// The next track must change the URI the renderer reports away from the first one.
			assertTrue(await(() -> !first.equals(DataSource.toDataSource(transport.getMediaInfo(0).getCurrentUri()))));

			player.stop();
			// Stop must show as STOPPED in the renderer's transport state.
			assertTrue(await(() -> "STOPPED".equals(transport.getTransportInfo(0).getCurrentTransportState())));
		}
		finally
		{
			// The renderer is disposed and the second service destroyed even after a failed
			// assertion.
			renderer.dispose();
			other.destroy();
		}
	}
}
