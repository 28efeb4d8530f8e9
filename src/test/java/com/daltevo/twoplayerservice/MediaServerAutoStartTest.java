/*
 * Checks that the manifest's power, boot and connectivity receivers start and stop the media
 * server according to the stored preferences. Each broadcast is delivered by hand, and the bound
 * service is then asked whether the server runs. Sticky battery broadcasts set the plug state that
 * is in force when the power and boot broadcasts arrive.
 */
package com.daltevo.twoplayerservice;

import static com.daltevo.twoplayerservice.HostedMediaServerJobTest.idle;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.daltevo.host.ServiceHost;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The media server's start rules: the power, boot and connectivity receivers reach TwoPlayerService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class MediaServerAutoStartTest
{
	/**
	 * A sticky ACTION_BATTERY_CHANGED with a battery present and the given EXTRA_PLUGGED value,
	 * where 0 means unplugged.
	 */
	static Intent battery(int plugged)
	{
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
	}

	/** Delivers the broadcast as the system does to the receivers the manifest declares for it (Robolectric registers none). */
	static boolean after(Application app, Intent broadcast, HostedMediaServerJobTest.Binding b) throws Exception
	{
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(broadcast, 0);
		// Exactly one receiver must be declared for the action, and it is built through its
		// no-argument constructor.
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, broadcast);
		// Running the looper lets the work the receiver hands to the service finish before the
		// service's state is read.
		idle();
		return b.service.getMediaServerStarted();
	}

	@After
	public void tearDown()
	{
		ServiceHost.endServices();
	}

	@Test
	public void startsWithPowerBootAndConnection() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ServiceUtility.getDefaultServicePreferences(app).edit().putBoolean("EnableServerWhenPluggedIn", true)
				.putBoolean("AllowRemoteUpnpControl", false).commit();
		// The unplugged state is in place before binding, so binding alone is not expected to
		// start the server.
		app.sendStickyBroadcast(battery(0));
		HostedMediaServerJobTest.Binding b = HostedMediaServerJobTest.Binding.bind(app);
		assertEquals(false, b.service.getMediaServerStarted());
		assertEquals(true, after(app, new Intent(Intent.ACTION_POWER_CONNECTED), b));
		assertEquals(false, after(app, new Intent(Intent.ACTION_POWER_DISCONNECTED), b));

		b.service.startMediaServer(); // by hand: it outlasts the power
		after(app, new Intent(Intent.ACTION_POWER_CONNECTED), b);
		// A server started by hand stays on when power goes, unlike one that the power rule
		// started.
		assertEquals(true, after(app, new Intent(Intent.ACTION_POWER_DISCONNECTED), b));
		b.service.stopMediaServer();
		idle();

		// With AC power as the sticky state, the boot broadcast alone is expected to start the
		// server.
		app.sendStickyBroadcast(battery(BatteryManager.BATTERY_PLUGGED_AC));
		assertEquals(true, after(app, new Intent(Intent.ACTION_BOOT_COMPLETED), b));

		b.service.updatePreferences(false, true, false, null, "30"); // when connected, not when plugged in
		b.service.stopMediaServer();
		idle();
		assertEquals(false, b.service.getMediaServerStarted());
		// A connected Wi-Fi NetworkInfo in the connectivity broadcast is expected to start the
		// server under the new preferences.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		assertEquals(true, after(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi), b));
	}
}
