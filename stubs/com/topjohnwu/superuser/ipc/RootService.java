/*
 * Stand-in for libsu's com.topjohnwu.superuser.ipc.RootService (served by no registry reachable
 * here), written from this app's calls: a subclass implements onBind(Intent), and
 * RootServiceBridge calls the static bind(Intent, ServiceConnection), unbind(ServiceConnection) and
 * stop(Intent). The real library runs the service in a separate root process; this one binds
 * in-process: bind creates the class named by the intent's component once, gives it the
 * application as its context and hands its binder to the connection on another thread; stop
 * drops it and tells its connections that it is gone; unbind drops one connection, and the
 * service with its last one.
 */
package com.topjohnwu.superuser.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RootService extends ContextWrapper {

	private static final Map<ComponentName, RootService> running = new HashMap<>();

	private final List<ServiceConnection> connections = new ArrayList<>();

	public RootService() {
		super(null);
	}

	public abstract IBinder onBind(Intent intent);

	public static void bind(final Intent intent, final ServiceConnection conn) {
		final ComponentName name = intent.getComponent();
		final RootService service;
		synchronized (running) {
			RootService s = running.get(name);
			if (s == null) {
				try {
					s = (RootService) Class.forName(name.getClassName()).getDeclaredConstructor().newInstance();
					s.attachBaseContext((Context) Class.forName("android.app.ActivityThread")
						.getMethod("currentApplication").invoke(null));
				} catch (Exception e) {
					return;
				}
				running.put(name, s);
			}
			s.connections.add(conn);
			service = s;
		}
		new Thread(() -> {
			IBinder binder = service.onBind(intent);
			if (binder != null) conn.onServiceConnected(name, binder);
		}).start();
	}

	public static void unbind(ServiceConnection conn) {
		synchronized (running) {
			for (Map.Entry<ComponentName, RootService> e : running.entrySet()) {
				if (e.getValue().connections.remove(conn)) {
					if (e.getValue().connections.isEmpty()) running.remove(e.getKey());
					return;
				}
			}
		}
	}

	public static void stop(Intent intent) {
		RootService s;
		synchronized (running) {
			s = running.remove(intent.getComponent());
		}
		if (s != null) {
			for (ServiceConnection conn : s.connections) conn.onServiceDisconnected(intent.getComponent());
		}
	}
}
