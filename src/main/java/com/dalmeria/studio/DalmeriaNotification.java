/*
 * Builds an auto-cancelling notification, optionally gives it a tap intent that starts an activity
 * action, and posts it. The constructor fills the builder. setTriggeredAction must come before
 * dispatch for the intent to be part of the notification. On Android 8 and later, dispatch creates
 * the "notifications" channel before posting.
 */
package com.dalmeria.studio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.Serializable;

/**
 * A status bar notification with an icon, a ticker, a title and a text. A tap can start an
 * activity action the way DalmeriaActivity.triggerAction does.
 */
public class DalmeriaNotification {

	/**
	 * The same channel id goes to the builder and is created in dispatch; posts on Android 8 and
	 * later need that channel to exist.
	 */
	private static final String CHANNEL = "notifications";
	private final NotificationCompat.Builder mBuilder;

	public DalmeriaNotification(Context context, int iconRes, String flash, String title, String message) {
		mBuilder = new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(iconRes).setTicker(flash)
				.setContentTitle(title).setContentText(message).setAutoCancel(true);
	}

	/**
	 * A tap starts activity with the extras "_action" = action and "_argument-0", "_argument-1",
	 * ... = args (each Serializable), in a new task.
	 */
	public void setTriggeredAction(Context context, Class<?> activity, String action, Object... args) {
		// Starting an activity from a context that is not an activity requires NEW_TASK.
		Intent intent = new Intent(context, activity).putExtra("_action", action)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		for (int i = 0; i < args.length; i++) {
			intent.putExtra("_argument-" + i, (Serializable) args[i]);
		}
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification that starts the same
		// activity share one PendingIntent, since extras do not tell intents apart; the latest
		// call's extras apply to all of them.
		mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	}

	/** Posts the notification under id, replacing an earlier one with the same id. */
	public void dispatch(Context context, int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists does not change its importance, so calling
			// this on every dispatch keeps the user's settings for it.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					context.getApplicationInfo().loadLabel(context.getPackageManager()),
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		manager.notify(id, mBuilder.build());
	}
}
