/*
 * Tests JourneyService end to end through the plug-in. Each test starts a fresh GameServer, loads
 * the plug-in through GodotHostExample and grants the notification permission, and tearDown
 * destroys any service the test started, then closes the server. watch() starts a watch the way a
 * game's script would, optionally with the game already paused. The tests show that the service
 * polls only while the game is in the background and stops itself after an arrival, after lost
 * contact or after a failed start. Outcomes are read through notices(), where index 0 is always
 * the ongoing notice and index 1 is the final one.
 */
package org.renvozo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.renvozo.platform.GodotHostExample.await;
import static org.renvozo.platform.GodotHostExample.godot;
import static org.renvozo.platform.GodotHostExample.host;
import static org.renvozo.platform.GodotHostExample.load;
import static org.renvozo.platform.GodotHostExample.notices;
import static org.renvozo.platform.GodotHostExample.startService;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class JourneyServiceTest {
	/**
	 * Long enough to be accepted, unlike "too-short" in badInputStartsNothing.
	 */
	private static final String SUBSCRIPTION = "subscription-token-0123456789abcdef";

	/**
	 * The text of the foreground notification shown while a watch runs; it is always the first
	 * entry in notices().
	 */
	private static final String ONGOING = "Персонаж в пути: Сектор сообщит о прибытии или нападении. Нажмите, чтобы открыть игру.";

	private GameServer server;

	private KovchegPlatform plugin;

	private ServiceController<JourneyService> service;

	@Before
	public void setUp() throws Exception {
		server = new GameServer();
		System.setProperty("kovcheg.endpoint", server.endpoint());
		plugin = load();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
	}

	@After
	public void tearDown() {
		// The field stays null in tests that start no service through watch().
		if (service != null) {
			service.destroy();
		}
		server.close();
	}

	/** Starts a watch as a game's script would, in the background or not, and waits for its end. */
	private ShadowService watch(String subscription, boolean background) throws InterruptedException {
		// Pausing before watch_journey makes the service start in the background, so it polls at
		// once. Only then does the helper wait for it to stop itself, because in the foreground it
		// never stops.
		if (background) {
			godot.onPause(host);
		}
		plugin.watch_journey(server.endpoint(), subscription);
		service = startService();
		ShadowService shadow = shadowOf(service.get());
		if (background) {
			await(shadow::isStoppedBySelf);
		}
		return shadow;
	}

	@Test
	public void badInputStartsNothing() {
		// Neither an endpoint other than the server's nor a short token leads to a service
		// request.
		plugin.watch_journey("https://example.invalid/v1/background/poll", SUBSCRIPTION);
		plugin.watch_journey(server.endpoint(), "too-short");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// Built without an intent, the service must still reject a null intent and a short token:
		// it stops itself, never goes to the foreground and leaves running false.
		ServiceController<JourneyService> direct = Robolectric.buildService(JourneyService.class).create();
		direct.get().onStartCommand(null, 0, 1);
		direct.get().onStartCommand(new Intent().putExtra("endpoint", server.endpoint()).putExtra("token", "too-short"), 0, 2);
		assertTrue(shadowOf(direct.get()).isStoppedBySelf());
		assertNull(shadowOf(direct.get()).getLastForegroundNotification());
		assertFalse(JourneyService.running);
	}

	@Test
	public void arrivalIsShownOnceAndOnlyFromTheBackground() throws Exception {
		// With zero active polls, the very first poll already returns the arrival.
		server.journey(SUBSCRIPTION, 0, "arrival-7", "Прибытие", "Персонаж у цели.");
		ShadowService shadow = watch(SUBSCRIPTION, false);
		assertEquals(List.of(ONGOING), notices());
		assertTrue(plugin.watching());
		// 1.5 s in the foreground without the service stopping shows it never polled, since one
		// poll would have ended the watch.
		Thread.sleep(1500);
		assertFalse("polled in the foreground", shadow.isStoppedBySelf());

		godot.onPause(host);
		await(shadow::isStoppedBySelf);
		assertEquals(List.of(ONGOING, "Прибытие: Персонаж у цели."), notices());
		service.destroy();
		assertFalse(plugin.watching());

		// A new subscription carries the same event id "arrival-7"; the unchanged notices show
		// that an id is shown only once.
		server.journey("another-subscription-token-0123456789", 0, "arrival-7", "Прибытие", "Снова.");
		watch("another-subscription-token-0123456789", true);
		assertEquals(List.of(ONGOING, "Прибытие: Персонаж у цели."), notices());
	}

	@Test
	public void threeFailedPollsShowLostContact() throws Exception {
		// Zero active polls would end the watch at the first poll, but the server is closed before
		// the game is paused, so every background poll fails.
		server.journey(SUBSCRIPTION, 0, "unused", "", "");
		ShadowService shadow = watch(SUBSCRIPTION, false);
		// Gives the start request time to succeed before the server closes; a failed start would
		// show the "did not start" notice instead.
		Thread.sleep(500);
		server.close();
		godot.onPause(host);
		await(shadow::isStoppedBySelf);
		assertEquals("Связь с Сектором потеряна: Откройте игру, чтобы проверить переход. Уведомление о прибытии ещё не получено.", notices().get(1));
	}

	@Test
	public void startWithoutObserverShowsDidNotStart() throws Exception {
		// The server answers 401 to an unknown subscription at start, so the service gets no
		// observer token.
		watch("unknown-subscription-token-0123456789", true);
		assertEquals("Наблюдение не включилось: Откройте игру, чтобы проверить переход и связь с Сектором.", notices().get(1));
	}

	@Test
	public void theWatchEndsWithTheHost() throws Exception {
		// Five active polls keep the journey active for the whole test.
		server.journey(SUBSCRIPTION, 5, "unused", "", "");
		watch(SUBSCRIPTION, false);
		// stop_watching and onGodotTerminating each send their own stop request, and Robolectric
		// records each one separately.
		plugin.stop_watching();
		assertEquals(JourneyService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		plugin.onGodotTerminating();
		assertEquals(JourneyService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// Removing the task, for example when the player swipes the app away, makes the service
		// stop itself; a null intent is accepted here.
		service.get().onTaskRemoved(null);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertFalse(plugin.watching());
	}
}
