// Stand-in for the Godot host: does the part that Godot's native engine and app template do on a
// device, then uses the plug-in as a game's script would, against the stand-in for the game's server.
// The tests use the same host part.
package org.renvozo.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotHost;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs under Robolectric so that Android classes and their shadows work on the JVM.
 * JourneyServiceTest and KovchegPlatformTest reach the static fields and helpers below through
 * static imports, so every call to load() replaces the game and Godot that those tests see.
 */
@RunWith(RobolectricTestRunner.class)
public class GodotHostExample {
	static Activity game;

	static Godot godot;

	/**
	 * Reads the two static fields each time Godot asks, so it always returns whatever activity and
	 * engine load() set last.
	 */
	static final GodotHost host = new GodotHost() {
		@Override
		public Activity getActivity() {
			return game;
		}

		@Override
		public Godot getGodot() {
			return godot;
		}
	};

	/** Declares the game's launcher activity, starts Godot and takes the plug-in from its registry. */
	static KovchegPlatform load() throws PackageManager.NameNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		// Registers a launcher activity with an ACTION_MAIN and CATEGORY_LAUNCHER filter so that
		// getLaunchIntentForPackage can resolve it; without the filter it finds no launcher and
		// returns null. restart_app relies on the same launch intent, as KovchegPlatformTest
		// checks.
		ComponentName launcher = new ComponentName(app, Activity.class);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		// setup() takes the activity through create, start and resume, so it begins in the state
		// of a game that is open in front of the player.
		game = Robolectric.buildActivity(Activity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		godot = Godot.Companion.getInstance(game);
		// When the native library cannot be linked on the JVM, the LinkageError is only printed,
		// so that onResume and the lookup in the plug-in registry still run.
		try {
			godot.initEngine(host, Collections.emptyList(), Collections.emptySet());
		} catch (LinkageError e) {
			System.out.println("Godot's native engine is not available here: " + e);
		}
		// Leaves the game in the foreground; the tests send it to the background with onPause.
		godot.onResume(host);
		// Fetches the plug-in registered as "KovchegPlatform".
		return (KovchegPlatform)GodotPluginRegistry.getPluginRegistry().getPlugin("KovchegPlatform");
	}

	/** Android's part: creates and starts the service that the plug-in asked for. */
	static ServiceController<JourneyService> startService() {
		// The plug-in only asks Android for the service, and Robolectric records that request
		// without running anything, so the recorded intent is taken here and the service is built
		// from it. getNextStartedService consumes the entry, so a second call returns the next
		// request or null.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return Robolectric.buildService(JourneyService.class, intent).create().startCommand(0, 1);
	}

	/** What the player sees: each notification's title and text. */
	static List<String> notices() {
		List<String> notices = new ArrayList<>();
		for (Notification notification : shadowOf(game.getSystemService(NotificationManager.class)).getAllNotifications()) {
			// Formats each notification as "title: text", the form that JourneyServiceTest
			// compares against.
			notices.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		return notices;
	}

	/** Waits up to 30 s for the service's workers. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Gives 300 checks 100 ms apart, about 30 s. A timeout raises no error, so the caller's
		// own checks have to notice it.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * Prints what happens at each step and asserts nothing.
	 */
	@Test
	public void run() throws Exception {
		try (GameServer server = new GameServer()) {
			String subscription = "example-subscription-token-0123456789";
			// The journey answers as active for one poll, then ends with its arrival event.
			server.journey(subscription, 1, "arrival-1", "Прибытие", "Персонаж добрался до Ковчега.");
			System.setProperty("kovcheg.endpoint", server.endpoint());
			KovchegPlatform plugin = load();
			// Grants the notification permission before the watch starts, so the service is
			// allowed to post.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
			System.out.println("can_notify(): " + plugin.can_notify());
			plugin.watch_journey(server.endpoint(), subscription);
			ServiceController<JourneyService> service = startService();
			System.out.println("watching(): " + plugin.watching());
			System.out.println("Shown: " + notices());
			System.out.println("The game goes to the background.");
			// The watch ends only after the game is paused: the service then polls, posts the
			// arrival and stops itself.
			godot.onPause(host);
			await(() -> shadowOf(service.get()).isStoppedBySelf());
			System.out.println("Shown: " + notices());
			// Robolectric only records the stop request, so destroy() runs the service's teardown;
			// only after that does watching() report false.
			plugin.stop_watching();
			System.out.println("stop_watching() asked Android to stop " + shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
			service.destroy();
			System.out.println("watching(): " + plugin.watching());
			plugin.restart_app();
			System.out.println("restart_app() started " + shadowOf(game).getNextStartedActivity());
		}
	}
}
