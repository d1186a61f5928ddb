/*
 * Receives push registrations and messages, and turns catalogue messages into local notifications.
 * A new registration id is sent to the server on a background thread. If that upload fails, the
 * old id is handed back to setRegistrationId. Each incoming message first runs a partial
 * synchronization. Only after it succeeds, and only if notifications are allowed, is the message's
 * catalogue looked up and a notification built from the message's flash, title and message fields.
 */
package com.dalmeria.reklamist;

import android.content.Context;
import android.os.AsyncTask;

import com.dalmeria.reklamist.catalogue.CatalogueActivity;
import com.dalmeria.reklamist.catalogue.CatalogueModel;
import com.dalmeria.reklamist.settings.Account;
import com.dalmeria.reklamist.sync.AppPartialSynchronization;
import com.dalmeria.studio.Config;
import com.dalmeria.studio.DalmeriaNotification;
import com.dalmeria.studio.LogCat;
import com.dalmeria.studio.PushBroadcastReceiver;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class AppPushReceiver extends PushBroadcastReceiver {

	@Override
	protected String defineSenderId(Context context) {
		// The sender id is read from the _gcm_project_id config string.
		return Config.getString(R.string._gcm_project_id, context);
	}

	@Override
	protected void onGooglePlayServicesError(Context context, int code) {
	}

	@Override
	protected void handleNewRegistrationId(final Context context, final String oldID, final String newID) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				try {
					API.subscribe(context, newID);
				} catch (Exception e) {
					// Any exception from subscribing falls back to oldID here, not only network
					// errors.
					setRegistrationId(context, oldID);
					e.printStackTrace();
				}
				return null;
			}

		}.execute();
	}

	@Override
	protected void handleMessage(final Context context, final Record message) {

		new AppPartialSynchronization(context) {

			@Override
			protected void onSuccess() {

				if (AppStatus.getAllowNotifications(context)) {
					DalmeriaNotification notification = new DalmeriaNotification(context,
							R.drawable.ic_notify, message.get("flash"), message.get("title"),
							message.get("message"));

					// Looks up the message's catalogue_id and reads at most one row, keeping it
					// only if its validity window covers the current date. An expired or unknown
					// catalogue therefore takes the warning branch below.
					RecordSet cathalogeArray = new CatalogueModel(context).find(
							new String[] { "*" },
							"id = " + message.getInt("catalogue_id")
									+ " AND `valid_until` >= Date() AND valid_from <= Date()",
							null, 1, null);

					if (cathalogeArray.size() > 0) {
						Record cathalogObject = cathalogeArray.get(0);
						boolean is_whosale_notification = message.getBool("is_wholesale");
						boolean isLogedIn = Account.isLoggedIn(context);

						// The notification is shown only when the wholesale flag matches the login
						// state: wholesale messages reach logged-in users, and other messages
						// reach only logged-out users.
						if (is_whosale_notification == isLogedIn) {
							notification.setTriggeredAction(context, CatalogueActivity.class,
									"Details", cathalogObject);
							acquireLock(context);
							notification.dispatch(context, 0);
						}
					} else {
						LogCat.warning("Catalogue with id " + message.getInt("catalogue_id")
								+ " could not have been found");
					}

				}
				// releaseLock runs at the end of every onSuccess call, whether or not a
				// notification was dispatched above.
				releaseLock();
			}

		}.execute();
	}
}
