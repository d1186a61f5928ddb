/*
 * Tests the settings screen: validation and refusals at login, a successful login and a logout
 * that each restart the dashboard with or without wholesale catalogues, the notifications switch,
 * and the call and register buttons. `login` fills the form, clicks the button, waits while any
 * progress dialog is showing and returns it. A null result therefore means the request was refused
 * before any dialog appeared.
 */
package com.dalmeria.reklamist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.reklamist.catalogue.CatalogueModel;
import com.dalmeria.reklamist.index.IndexActivity;
import com.dalmeria.reklamist.settings.Account;
import com.dalmeria.reklamist.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, login and logout, notifications switch, call and register. */
public class SettingsTest extends JobRunner {
	private final Context app = RuntimeEnvironment.getApplication();


	/** Fills the login form and clicks login; returns the progress dialog shown (or null) once the answer is handled. */
	private Dialog login(String username, String password) throws Exception {
		// The latest dialog before the click is remembered, so an unchanged latest dialog means
		// none was opened.
		Dialog before = ShadowDialog.getLatestDialog();
		((EditText) current().findViewById(R.id.login_username)).setText(username);
		((EditText) current().findViewById(R.id.login_password)).setText(password);
		current().findViewById(R.id.btn_login).performClick();
		Dialog wait = ShadowDialog.getLatestDialog() == before ? null : ShadowDialog.getLatestDialog();
		// Any new dialog must be a progress dialog that is currently showing.
		assertTrue(wait == null || wait instanceof ProgressDialog && wait.isShowing());
		// Steps until the dialog is dismissed, capped at 600 steps, after which the caller's
		// asserts reveal what went wrong.
		for (int i = 0; wait != null && wait.isShowing() && i < 600; i++) {
			step();
		}
		return wait;
	}

	@Test
	public void loginRestartsWithWholesaleCataloguesAndLogoutUndoesIt() throws Exception {
		restartServer();
		try {
			startToDashboard();
			// Logged out, wholesale catalogue 14 is not stored locally.
			assertNull(row(new CatalogueModel(current()), "`id` = 14"));
			click(R.id.txt_left_menu_settings);
			Activity settings = waitFor(SettingsActivity.class, "Index");
			assertEquals("Wholesale buyers get extra catalogues. Register to get your login.", text(R.id.txt_teaser));
			// The logged-out panel is visible and the logged-in panel is hidden.
			assertEquals(View.VISIBLE, settings.findViewById(R.id.out).getVisibility());
			assertEquals(View.GONE, settings.findViewById(R.id.in).getVisibility());
			Dialog wait = login("demo", "demo123");
			assertNotNull("progress dialog", wait);
			IndexActivity dashboard = (IndexActivity) waitFor(IndexActivity.class, "ShowTabCategory");
			assertFalse(wait.isShowing());
			// A successful login finishes settings and opens the dashboard again.
			assertTrue(settings.isFinishing());
			assertEquals("Logged in", ShadowToast.getTextOfLatestToast());
			assertEquals("c0ffee5ee9d1e2a3b4c5d6e7f8091a2b", Account.getToken(app));
			// After login the wholesale catalogue is present, so the restart has brought it in.
			assertEquals("Nova wholesale price list", row(new CatalogueModel(dashboard), "`id` = 14").get("name"));

			click(R.id.txt_left_menu_settings);
			settings = waitFor(SettingsActivity.class, "Index");
			assertEquals(View.VISIBLE, settings.findViewById(R.id.in).getVisibility());
			assertEquals("You are logged in as Demo Wholesaler", text(R.id.txt_loggedin));
			click(R.id.btn_logout);
			// Logout clears the account at once, before the dashboard reopens.
			assertFalse(Account.isLoggedIn(app));
			dashboard = (IndexActivity) waitFor(IndexActivity.class, "ShowTabCategory");
			// Logging out removes the wholesale catalogue again.
			assertNull(row(new CatalogueModel(dashboard), "`id` = 14"));
		} finally {
			restartServer();
		}
	}

	@Test
	public void fieldRulesRefusedLoginsAndTheButtonsOfTheScreen() throws Exception {
		startToDashboard();
		click(R.id.txt_left_menu_settings);
		Activity settings = waitFor(SettingsActivity.class, "Index");

		// An empty username is refused before any request, so no dialog is shown.
		assertNull(login("", "demo123"));
		assertEquals("Please enter your username", ShadowToast.getTextOfLatestToast());
		// A password of spaces only counts as empty.
		assertNull(login("demo", "  "));
		assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());

		// A wrong password gets a progress dialog, because it is refused only after a request is
		// made.
		assertNotNull(login("demo", "wrong"));
		assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// With no network the dialog still appears, and the refusal follows it.
		assertNotNull(login("demo", "demo123"));
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
		assertFalse(Account.isLoggedIn(app));
		// No activity is started, so a failed login leaves the user on settings.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.out).getVisibility());

		// notifications switch: stored flag and image
		ImageView check = (ImageView) settings.findViewById(R.id.chk_notifications);
		// The switch image is identified by the resource it was created from.
		assertEquals(R.drawable.switch_on, shadowOf(check.getDrawable()).getCreatedFromResId());
		click(R.id.btn_notifications);
		assertFalse(AppStatus.getAllowNotifications(app));
		assertEquals(R.drawable.switch_off, shadowOf(check.getDrawable()).getCreatedFromResId());
		click(R.id.btn_notifications);
		assertTrue(AppStatus.getAllowNotifications(app));
		assertEquals(R.drawable.switch_on, shadowOf(check.getDrawable()).getCreatedFromResId());

		// call dials the phone, or a toast without telephony; register opens the registration page
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		click(R.id.btn_call);
		assertEquals("No phone app on this device", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		click(R.id.btn_call);
		// getNextStartedActivity consumes the intent, so each check below sees only the click just
		// made.
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+381111234567", dial.getDataString());
		click(R.id.btn_register);
		Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, register.getAction());
		assertEquals("http://localhost:8089/register", register.getDataString());
	}
}
