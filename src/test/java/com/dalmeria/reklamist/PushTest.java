package com.dalmeria.reklamist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import com.dalmeria.reklamist.catalogue.CatalogueActivity;
import com.dalmeria.reklamist.settings.Account;
import com.dalmeria.studio.data.Record;
import com.dalmeria.stubs.server.StandInServer;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** Push registration on the splash, push messages and their notifications. */
public class PushTest extends JobRunner {
	private final Application app = RuntimeEnvironment.getApplication();

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Waits until the background tasks queued so far on AsyncTask's serial executor (push subscribe, sync) are done. */
	private static void drain() throws Exception {
		// The first step runs main-thread work that may still be queueing background tasks, so the
		// latch is queued behind them.
		step();
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		});
		// Waits up to 30 seconds and fails rather than hanging if a task never finishes.
		assertTrue("background tasks", done.await(30, TimeUnit.SECONDS));
		// AsyncTask delivers results on the main thread, so another step is needed to run them.
		step();
	}

	/** Delivers a push message as the host does; returns the number of notifications posted after its sync. */
	private int push(String catalogueId, String wholesale) throws Exception {
		// Clears earlier notifications so the returned count belongs to this message alone.
		notifications().cancelAll();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("flash", "New catalogue").putExtra("title", "Maxi").putExtra("message", "The weekly offer is out")
				.putExtra("catalogue_id", catalogueId).putExtra("is_wholesale", wholesale));
		drain();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// Either no wake lock was taken or it has been released after the message was handled.
		assertTrue("wake lock released", lock == null || !lock.isHeld());
		return shadowOf(notifications()).size();
	}

	@Test
	public void splashSubscribesAndAMessageNotifiesAndItsTapOpensTheCatalogue() throws Exception {
		restartServer();
		// Gives the device a known id, which the subscription must report as its device_key.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
		startToDashboard();
		drain();
		assertEquals(1, server.subscriptions().size());
		Map<String, String> subscription = server.subscriptions().get(0);
		assertEquals("android", subscription.get("type"));
		assertEquals("device-42", subscription.get("device_key"));
		// The expected key is whatever registration returns for this sender id here, so the test
		// need not hard-code it.
		assertEquals(GoogleCloudMessaging.getInstance(app).register("123456789012"), subscription.get("registration_key"));

		// Catalogue 1, non-wholesale, while logged out is the case that notifies.
		assertEquals(1, push("1", "0"));
		Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals(R.drawable.ic_notify, notification.getSmallIcon().getResId());
		assertEquals("New catalogue", notification.tickerText.toString());
		assertEquals("Maxi", shadowOf(notification).getContentTitle().toString());
		assertEquals("The weekly offer is out", shadowOf(notification).getContentText().toString());
		assertTrue(ShadowPowerManager.getLatestWakeLock() != null);

		notification.contentIntent.send();
		Intent tap = shadowOf(app).peekNextStartedActivity();
		// The tap intent must carry FLAG_ACTIVITY_NEW_TASK, checked by masking the flags.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, tap.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		// The catalogue record travels in the "_argument-0" extra, and its id selects the
		// catalogue that opens.
		assertEquals(1, ((Record) tap.getSerializableExtra("_argument-0")).getInt("id"));
		CatalogueActivity details = (CatalogueActivity) waitFor(CatalogueActivity.class, "Details");
		assertTrue(((TextView) details.findViewById(R.id.header_text)).getText().toString().startsWith("MAXI WEEKLY OFFER\n"));
	}

	@Test
	public void onlyValidCataloguesOfTheLoginStateNotifyWhenAllowed() throws Exception {
		restartServer();
		try {
			startToDashboard();
			assertEquals("wholesale while logged out", 0, push("14", "1"));
			assertEquals("expired", 0, push("13", "0"));
			assertEquals("unknown", 0, push("99", "0"));
			// An unknown catalogue id is dropped with a log line instead of a notification.
			assertTrue(ShadowLog.getLogs().toString().contains("Catalogue with id 99 could not have been found"));
			AppStatus.setAllowNotifications(app, false);
			assertEquals("notifications off", 0, push("1", "0"));
			// The switch is a stored setting, so it is turned back on before the logged-in cases.
			AppStatus.setAllowNotifications(app, true);

			Record user = API.login(app, "demo", "demo123");
			Account.login(app, user.get("name"), user.get("token"));
			// Once logged in, plain catalogues no longer notify and wholesale ones do.
			assertEquals("plain while logged in", 0, push("1", "0"));
			assertEquals("wholesale while logged in", 1, push("14", "1"));
		} finally {
			restartServer();
		}
	}

	@Test
	public void aFailedSubscriptionIsRetriedOnTheNextStartAndAKnownIdIsNotResent() throws Exception {
		restartServer();
		// Stopping the server makes the splash's subscription request fail.
		server.stop();
		try {
			launch();
			waitFor(com.dalmeria.reklamist.index.IndexActivity.class, "ShowSplash");
			drain();
			// Ends this first start completely before the server returns.
			controller.pause().stop().destroy();
		} finally {
			// Runs in finally so that later starts and tests always have the server on port 8089.
			server = StandInServer.start(8089);
		}
		startToDashboard();
		drain();
		// The next start retries the failed subscription, which now arrives.
		assertEquals(1, server.subscriptions().size());
		startToDashboard();
		drain();
		// A third start sends nothing new, so the count stays at one.
		assertEquals(1, server.subscriptions().size());
	}
}
