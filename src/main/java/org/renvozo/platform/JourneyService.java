/*
 * Runs a foreground service that takes a subscription token, checked against the pinned poll
 * endpoint, and trades it at the matching start URL for an observer token. It then polls the
 * endpoint on one worker thread while the app is in the background. Each accepted start bumps a
 * shared generation counter so that older workers quit. The static running and foreground flags
 * are shared with the plugin, which flips foreground on pause and resume. A partial wake lock is
 * held only during background work, and a final inactive poll raises one event notification,
 * deduplicated by id.
 */
package org.renvozo.platform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public final class JourneyService extends Service {
	/**
	 * Channel id for the low-importance ongoing watch notification, created in onCreate on Android
	 * O and later.
	 */
	private static final String WATCH = "journey_watch";

	/**
	 * Channel id for alerts, also used as the name of the preferences file that holds the last
	 * shown event id.
	 */
	private static final String EVENTS = "journey_events";

	/**
	 * Notification id of the foreground notification. EVENT serves as both the alert notification
	 * id and the PendingIntent request code, so each new alert replaces the previous one.
	 */
	private static final int ONGOING = 3407;

	private static final int EVENT = 3408;

	/**
	 * Set true once a start passes validation and cleared by onDestroy; both worker loops check it
	 * between steps.
	 */
	public static volatile boolean running;

	/**
	 * Defaults to true, so no background polling or wake lock happens until the plugin reports a
	 * pause.
	 */
	public static volatile boolean foreground = true;

	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	/**
	 * The in-flight request, kept so onStartCommand and onDestroy can disconnect it from another
	 * thread and unblock a pending read.
	 */
	private volatile HttpURLConnection connection;

	private volatile Future<?> task;

	/**
	 * Incremented by each accepted start and by onDestroy. A worker captures its value and stops
	 * once the two differ; for example, a worker started at 2 exits when a restart makes it 3.
	 */
	private volatile int generation;

	private PowerManager.WakeLock wake;

	private NotificationManager notifications;

	/**
	 * The pinned poll endpoint, read at each comparison. The system property kovcheg.endpoint
	 * points it elsewhere.
	 */
	static String endpoint() {
		return System.getProperty("kovcheg.endpoint", "https://203.0.113.10/v1/background/poll");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notifications = getSystemService(NotificationManager.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(WATCH, "Наблюдение за переходом", NotificationManager.IMPORTANCE_LOW);
			channel.setSound(null, null);
			channel.enableVibration(false);
			notifications.createNotificationChannel(channel);
			notifications.createNotificationChannel(new NotificationChannel(EVENTS, "Прибытие и нападения", NotificationManager.IMPORTANCE_HIGH));
		}
		// With reference counting off, a single release frees the lock however many times acquire
		// ran, which releaseWake relies on.
		wake = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Kovcheg:Journey");
		wake.setReferenceCounted(false);
	}

	private Notification notice(String channel, String title, String text, boolean ongoing) {
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// A fixed request code with FLAG_UPDATE_CURRENT makes every notice share one PendingIntent
		// to the launch activity.
		PendingIntent open = PendingIntent.getActivity(this, EVENT, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, channel) : new Notification.Builder(this);
		return builder
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(text)
				.setStyle(new Notification.BigTextStyle().bigText(text))
				.setContentIntent(open)
				.setOngoing(ongoing)
				.setAutoCancel(!ongoing)
				.setOnlyAlertOnce(ongoing)
				.setVisibility(Notification.VISIBILITY_PRIVATE)
				.setPriority(ongoing ? Notification.PRIORITY_LOW : Notification.PRIORITY_HIGH)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent arrives when the system redelivers no command. Without a token there is
		// nothing to watch, so the service stops.
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		String token = intent.getStringExtra("token");
		String endpoint = intent.getStringExtra("endpoint");
		intent.removeExtra("token");
		// Applies the same 32 to 128 character range and pinned endpoint check as the plugin's
		// watch_journey. A mismatch stops this start before it goes foreground.
		if (token == null || token.length() < 32 || token.length() > 128 || endpoint == null || !endpoint.equals(endpoint())) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		Notification notification = notice(WATCH, "Персонаж в пути", "Сектор сообщит о прибытии или нападении. Нажмите, чтобы открыть игру.", true);
		// Android 14 and later take a foreground service type argument; special use is passed
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			startForeground(ONGOING, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		} else {
			startForeground(ONGOING, notification);
		}
		running = true;
		// The generation is bumped before the cancel, so the old worker sees a mismatch even if
		// the interrupt or disconnect lands late.
		int current = ++generation;
		if (task != null) {
			task.cancel(true);
		}
		if (connection != null) {
			connection.disconnect();
		}
		// The single-thread executor queues the new authorize behind whatever old work is still
		// unwinding.
		task = worker.submit(() -> authorize(endpoint, token, current, startId));
		return START_NOT_STICKY;
	}

	/**
	 * Runs on the worker. It exchanges the subscription token at the start URL, checks the length
	 * of the returned observer token, then queues observe on the same worker. The future of
	 * observe is stored in task so a later start can cancel it.
	 */
	private void authorize(String poll, String subscription, int current, int startId) {
		try {
			if (!running || current != generation) {
				return;
			}
			// Only a background run takes the wake lock, bounded to 30 seconds for this exchange;
			// the finally block releases it.
			if (!foreground && !wake.isHeld()) {
				wake.acquire(30000);
			}
			// replace swaps every /poll in the URL, so a URL ending in /v1/background/poll yields
			// one ending in /v1/background/start.
			JSONObject start = fetch(poll.replace("/poll", "/start"), subscription);
			// A 401 or 403 makes fetch return an object without a token. The empty default then
			// fails the length check and ends as a failure.
			String observer = start.optString("token", "");
			if (observer.length() < 32 || observer.length() > 128) {
				throw new IOException("observer unavailable");
			}
			if (!running || current != generation) {
				return;
			}
			task = worker.submit(() -> observe(poll, observer, current, startId));
		} catch (IOException | JSONException | SecurityException e) {
			// Failures of a superseded generation stay silent, so they neither notify nor stop the
			// newer watch.
			if (current == generation) {
				try {
					if (!foreground) {
						notifications.notify(EVENT, notice(EVENTS, "Наблюдение не включилось", "Откройте игру, чтобы проверить переход и связь с Сектором.", false));
					}
				} catch (SecurityException e2) {
					// Permission was revoked; nothing safe remains to notify.
				} finally {
					// stopSelf(startId) stops the service only if no newer start has been
					// delivered since this one.
					stopSelf(startId);
				}
			}
		} finally {
			releaseWake();
		}
	}

	/**
	 * Every 8 seconds in the background, posts the observer token. A response with active false
	 * shows the event and ends the watch. Three failures in a row post a lost-connection alert and
	 * end it.
	 */
	private void observe(String poll, String observer, int current, int startId) {
		try {
			int errors = 0;
			while (running && current == generation && !Thread.currentThread().isInterrupted()) {
				// While the app is in the foreground, the loop idles in 500 ms steps without
				// polling and without the wake lock.
				if (foreground) {
					releaseWake();
					Thread.sleep(500);
					continue;
				}
				if (!wake.isHeld()) {
					// The 10-minute timeout bounds the lock; foreground idling and the finally
					// block release it sooner.
					wake.acquire(600000);
				}
				long started = SystemClock.elapsedRealtime();
				try {
					JSONObject response = fetch(poll, observer);
					// A success resets the counter, so only three consecutive failures end the
					// watch.
					errors = 0;
					// A missing active field counts as inactive, as does the object fetch builds
					// for 401 and 403. Since that object has no id, showEvent shows nothing for
					// it.
					if (!response.optBoolean("active", false)) {
						if (current == generation && !foreground) {
							showEvent(response);
						}
						break;
					}
				} catch (IOException | JSONException e) {
					if (++errors >= 3) {
						if (!foreground && current == generation) {
							notifications.notify(EVENT, notice(EVENTS, "Связь с Сектором потеряна", "Откройте игру, чтобы проверить переход. Уведомление о прибытии ещё не получено.", false));
						}
						break;
					}
				}
				// Starts one poll about every 8 seconds, with at least 1 second of sleep: a
				// 3-second request sleeps 5 seconds, and a 7.5-second request sleeps 1 second.
				Thread.sleep(Math.max(1000, 8000 - (SystemClock.elapsedRealtime() - started)));
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag set by task.cancel(true) or shutdownNow.
			Thread.currentThread().interrupt();
		} catch (SecurityException e) {
			// Notification permission was revoked; the watch ends.
		} finally {
			releaseWake();
			// Only the current generation stops the service, so a superseded worker cannot end the
			// newer watch.
			if (current == generation) {
				stopSelf(startId);
			}
		}
	}

	/**
	 * Posts an empty JSON object with the bearer token and returns the parsed body. A 401 or 403
	 * becomes an object with active false; any other status other than 200 throws.
	 */
	private JSONObject fetch(String url, String bearer) throws IOException, JSONException {
		HttpURLConnection current = (HttpURLConnection)new URL(url).openConnection();
		connection = current;
		try {
			current.setConnectTimeout(5000);
			current.setReadTimeout(5000);
			// Redirects are not followed, so a 3xx response takes the status-other-than-200 path
			// and throws.
			current.setInstanceFollowRedirects(false);
			current.setUseCaches(false);
			current.setRequestMethod("POST");
			current.setDoOutput(true);
			// The length is exactly two bytes, the {} body written below.
			current.setFixedLengthStreamingMode(2);
			current.setRequestProperty("Authorization", "Bearer " + bearer);
			current.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = current.getOutputStream()) {
				out.write(new byte[] {'{', '}'});
			}
			int status = current.getResponseCode();
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
				return new JSONObject().put("active", false);
			}
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("watch unavailable");
			}
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			try (InputStream stream = current.getInputStream()) {
				byte[] chunk = new byte[1024];
				int count;
				while ((count = stream.read(chunk)) != -1) {
					// The check runs before each write, so a 9000-byte body throws on the chunk
					// that would pass 8192 bytes.
					if (buffer.size() + count > 8192) {
						throw new IOException("response too large");
					}
					buffer.write(chunk, 0, count);
				}
			}
			return new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
		} finally {
			current.disconnect();
			// Clears the shared field only if no newer request has replaced it meanwhile.
			if (connection == current) {
				connection = null;
			}
		}
	}

	/**
	 * Skips events with no id or with the id stored last, so the same final event seen by a
	 * restarted watch alerts only once.
	 */
	private void showEvent(JSONObject event) {
		String id = event.optString("id", "");
		if (id.isEmpty()) {
			return;
		}
		SharedPreferences prefs = getSharedPreferences(EVENTS, MODE_PRIVATE);
		if (id.equals(prefs.getString("last", ""))) {
			return;
		}
		notifications.notify(EVENT, notice(EVENTS, event.optString("title", "Сектор Ковчег"), event.optString("body", ""), false));
		// The id is stored after notify, so a SecurityException from notify leaves it unstored.
		prefs.edit().putString("last", id).apply();
	}

	private void releaseWake() {
		if (wake != null && wake.isHeld()) {
			wake.release();
		}
	}

	@Override
	public void onTaskRemoved(Intent root) {
		// Swiping the app away from recents ends the watch.
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Running is cleared and the generation bumped before the disconnect, so any worker woken
		// by the disconnect or interrupt exits without acting.
		running = false;
		generation++;
		if (connection != null) {
			connection.disconnect();
		}
		worker.shutdownNow();
		releaseWake();
		// Also removes the ongoing watch notification.
		stopForeground(true);
		super.onDestroy();
	}
}
