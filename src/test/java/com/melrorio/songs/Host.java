package com.melrorio.songs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Robolectric as the app's host: it binds AudioCacheService for the screen, and runs each service
 * that the app starts, one instance a class, as Android would.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, ServiceController<? extends Service>> services =
			new HashMap<Class<?>, ServiceController<? extends Service>>();
	final AudioCacheService audioCache;
	private int startId;

	/** A new process: no receivers and no registered caches of an earlier one. */
	Host() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.put(AudioCacheService.class, controller);
		audioCache = controller.get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), audioCache.onBind(null));
	}

	/** Registers the receiver for the broadcasts of the actions. */
	void listen(BroadcastReceiver receiver, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/** Adds to received the name, after prefix, of each broadcast of prefix + one of names. */
	void listen(final List<String> received, final String prefix, String... names) {
		String[] actions = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			actions[i] = prefix + names[i];
		}
		listen(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction().substring(prefix.length()));
			}
		}, actions);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		return services.containsKey(type) ? (T) services.get(type).get() : null;
	}

	/** Delivers the intents one after the other, without waiting in between. */
	void start(Intent... intents) throws ClassNotFoundException {
		for (Intent intent : intents) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> controller = services.get(type);
			if (controller == null) {
				controller = Robolectric.buildService(type, intent).create();
				services.put(type, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** Runs what the app starts and posts until the condition holds, for at most ten seconds. */
	void runUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				// Robolectric lists the screen's bind among the starts.
				if (intent.getAction() != null || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
					start(intent);
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
