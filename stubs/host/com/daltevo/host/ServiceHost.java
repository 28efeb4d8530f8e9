package com.daltevo.host;

// Stands in for Android's activity manager, the part that runs an app's own services: the first
// startService or bindService of a service the manifest declares creates it (onCreate), each start
// intent goes to onStartCommand, each bind gets the binder from onBind through
// ServiceConnection.onServiceConnected, all on the main thread as Android does. Intents for
// anything else keep Robolectric's default handling.

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {
	// services and binders are touched on the main thread only; connections from any thread
	private static final Map<ComponentName, Service> services = new HashMap<>();
	private static final Map<ComponentName, Map<Intent.FilterComparison, IBinder>> binders = new HashMap<>();
	private static final Map<ServiceConnection, ComponentName> connections = new ConcurrentHashMap<>();
	private static int lastStartId;

	private static Context application;

	/** The service for the intent, if the app declares it. A new application (test) has no services running. */
	private static synchronized ComponentName resolve(Intent intent) {
		Context app = RuntimeEnvironment.getApplication();
		if (app != application) {
			application = app;
			services.clear();
			binders.clear();
			connections.clear();
		}
		ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
		if (ri == null || ri.serviceInfo == null || !app.getPackageName().equals(ri.serviceInfo.packageName))
			return null;
		return new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static Service service(ComponentName c) {
		Service s = services.get(c);
		if (s == null) {
			try {
				Class<? extends Service> cls = Class.forName(c.getClassName()).asSubclass(Service.class);
				System.out.println("[host] creating service " + c.getShortClassName());
				ServiceController<? extends Service> controller = Robolectric.buildService(cls, new Intent().setComponent(c));
				services.put(c, s = controller.get());
				controller.create(); // runs posted work, which may reach this service again
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return s;
	}

	/** Ends every running service as the end of the app's process would (unbind, destroy): for a test's @After, on the main thread. */
	public static void endServices() {
		shadowOf(Looper.getMainLooper()).idle(); // starts and binds asked for reach their services first
		connections.clear();
		for (Map.Entry<ComponentName, Map<Intent.FilterComparison, IBinder>> e : binders.entrySet())
			for (Intent.FilterComparison k : e.getValue().keySet())
				services.get(e.getKey()).onUnbind(k.getIntent());
		binders.clear();
		for (Service s : services.values())
			s.onDestroy();
		services.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Implementation
	protected ComponentName startService(Intent intent) {
		final ComponentName c = resolve(intent);
		if (c == null)
			return super.startService(intent);
		final Intent copy = new Intent(intent);
		post(() -> service(c).onStartCommand(copy, 0, ++lastStartId));
		return c;
	}

	@Implementation
	protected ComponentName startForegroundService(Intent intent) {
		return startService(intent);
	}

	@Implementation
	protected boolean bindService(Intent intent, final ServiceConnection conn, int flags) {
		final ComponentName c = resolve(intent);
		if (c == null)
			return super.bindService(intent, conn, flags);
		final Intent copy = new Intent(intent);
		connections.put(conn, c);
		post(() -> {
			if (connections.get(conn) != c)
				return; // unbound before the service answered
			Service s = service(c);
			Map<Intent.FilterComparison, IBinder> m = binders.computeIfAbsent(c, k -> new HashMap<>());
			Intent.FilterComparison key = new Intent.FilterComparison(copy);
			if (!m.containsKey(key))
				m.put(key, s.onBind(copy));
			if (m.get(key) != null)
				conn.onServiceConnected(c, m.get(key));
			else
				conn.onNullBinding(c);
		});
		return true;
	}

	@Implementation
	protected void unbindService(ServiceConnection conn) {
		final ComponentName c = connections.remove(conn);
		if (c == null) {
			super.unbindService(conn);
			return;
		}
		post(() -> {
			if (connections.containsValue(c) || !binders.containsKey(c))
				return;
			for (Intent.FilterComparison k : binders.remove(c).keySet())
				services.get(c).onUnbind(k.getIntent());
		});
	}

	@Implementation
	protected boolean stopService(Intent intent) {
		final ComponentName c = resolve(intent);
		if (c == null)
			return super.stopService(intent);
		post(() -> {
			if (connections.containsValue(c) || !services.containsKey(c))
				return;
			binders.remove(c);
			services.remove(c).onDestroy();
		});
		return true;
	}
}
