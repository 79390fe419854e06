/*
 * Tests the plug-in's own calls on the activity built by GodotHostExample.load(): registration
 * under its name, the notification permission request and a restart through ProcessPhoenix.
 * Robolectric only records the permission requests and started activities, and the tests read
 * those records back.
 */
package org.renvozo.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.renvozo.platform.GodotHostExample.game;
import static org.renvozo.platform.GodotHostExample.load;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.godotengine.godot.utils.ProcessPhoenix;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class KovchegPlatformTest {
	@Test
	public void godotLoadsThePluginFromTheManifest() throws Exception {
		assertEquals("KovchegPlatform", load().getPluginName());
	}

	@Test
	public void notificationsNeedThePlayersPermission() throws Exception {
		KovchegPlatform plugin = load();
		assertFalse(plugin.can_notify());
		plugin.request_notifications();
		ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
		// The plug-in asks for POST_NOTIFICATIONS with the fixed request code 3407.
		assertEquals(3407, request.requestCode);
		assertArrayEquals(new String[] {"android.permission.POST_NOTIFICATIONS"}, request.requestedPermissions);

		shadowOf(game).grantPermissions("android.permission.POST_NOTIFICATIONS");
		assertTrue(plugin.can_notify());
		plugin.request_notifications();
		// assertSame shows that the second call, made after the grant, sent no new request.
		assertSame(request, shadowOf(game).getLastRequestedPermission());
	}

	@Test
	public void restartGoesThroughProcessPhoenixToTheGame() throws Exception {
		load().restart_app();
		Intent rebirth = shadowOf(game).getNextStartedActivity();
		// The restart starts ProcessPhoenix and hands it the game's launch intent in
		// "phoenix_restart_intents". That intent points at the launcher activity that load()
		// registered.
		assertEquals(ProcessPhoenix.class.getName(), rebirth.getComponent().getClassName());
		Intent launch = game.getPackageManager().getLaunchIntentForPackage(game.getPackageName());
		assertEquals(launch.getComponent(), rebirth.<Intent>getParcelableArrayListExtra("phoenix_restart_intents").get(0).getComponent());
	}
}
