/*
 * Gives Godot scripts calls to check and request notification permission, to start and stop the
 * background journey watch service, and to restart the app. Watch requests go through the same
 * endpoint and token-length checks the service applies. Service intents are sent on the UI thread.
 * Pause and resume callbacks set the service's shared foreground flag, which decides whether the
 * service polls.
 */
package org.renvozo.platform;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.godotengine.godot.utils.ProcessPhoenix;

public final class KovchegPlatform extends GodotPlugin {
	public KovchegPlatform(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "KovchegPlatform";
	}

	/**
	 * True only when an activity exists, the notification runtime permission is granted on Android
	 * 13 and later, and notifications are enabled for the app.
	 */
	@UsedByGodot
	public boolean can_notify() {
		Activity activity = getActivity();
		return activity != null
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED)
				&& activity.getSystemService(NotificationManager.class).areNotificationsEnabled();
	}

	@UsedByGodot
	public void request_notifications() {
		runOnUiThread(() -> {
			Activity activity = getActivity();
			// Asks only on Android 13 and later, where the permission exists, and only when
			// notifying is not yet possible.
			if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !can_notify()) {
				activity.requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 3407);
			}
		});
	}

	@UsedByGodot
	public void watch_journey(String endpoint, String subscriptionToken) {
		// Requests the service would reject are dropped here before any intent is sent. With
		// notifications off, no watch starts, because its alerts could not show.
		if (!can_notify() || !endpoint.equals(JourneyService.endpoint()) || subscriptionToken.length() < 32 || subscriptionToken.length() > 128) {
			return;
		}
		startWatch(endpoint, subscriptionToken);
	}

	private void startWatch(String endpoint, String subscriptionToken) {
		runOnUiThread(() -> {
			Activity activity = getActivity();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			// The token travels as an intent extra, which the service removes once it has read it.
			Intent service = new Intent(activity, JourneyService.class)
					.putExtra("endpoint", endpoint)
					.putExtra("token", subscriptionToken);
			// On Android O and later the service must call startForeground soon after this, which
			// onStartCommand does for valid requests.
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					activity.startForegroundService(service);
				} else {
					activity.startService(service);
				}
			} catch (IllegalStateException | SecurityException ignored) {
				// Android rejected foreground-service startup from this lifecycle state.
			}
		});
	}

	/**
	 * Reports the service's static running flag, set when a start passes validation and cleared in
	 * onDestroy.
	 */
	@UsedByGodot
	public boolean watching() { return JourneyService.running; }

	@UsedByGodot
	public void stop_watching() {
		runOnUiThread(() -> {
			Activity activity = getActivity();
			if (activity != null) {
				activity.stopService(new Intent(activity, JourneyService.class));
			}
		});
	}

	@UsedByGodot
	public void restart_app() {
		runOnUiThread(() -> {
			Activity activity = getActivity();
			if (activity != null && !activity.isFinishing()) {
				// Relaunches the app in a fresh process through Godot's ProcessPhoenix helper.
				ProcessPhoenix.triggerRebirth(activity);
			}
		});
	}

	@Override
	public void onMainPause() {
		// From here on the service polls and holds the wake lock.
		JourneyService.foreground = false;
	}

	@Override
	public void onMainResume() {
		JourneyService.foreground = true;
	}

	@Override
	public void onGodotTerminating() {
		// Stops the watch when the engine shuts down.
		stop_watching();
	}
}
