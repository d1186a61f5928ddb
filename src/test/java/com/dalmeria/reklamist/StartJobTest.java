/*
 * Covers app start-up: the first start's splash and full sync into the dashboard, a later start
 * that fetches only the changes since the stored sync time, the no-network box on the splash with
 * its retry button, and a stored login the server rejects. The first test resets a static flag by
 * reflection so that the first-load dialog can appear again in this process.
 */
package com.dalmeria.reklamist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.reklamist.catalogue.CatalogueModel;
import com.dalmeria.reklamist.index.IndexActivity;
import com.dalmeria.reklamist.models.PostCodes;
import com.dalmeria.reklamist.settings.Account;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.SharedStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, splash, first and later synchronization, no network. */
public class StartJobTest extends JobRunner {

	@Test
	public void firstStartSyncsAndOpensTheDashboard() throws Exception {
		// the first-load dialog shows once a process; earlier tests of this run may have shown it
		java.lang.reflect.Field loaded = com.dalmeria.reklamist.sync.AppPartialSynchronization.class.getDeclaredField("mLoaded");
		// setAccessible allows the field to be written whatever its declared access.
		loaded.setAccessible(true);
		// The target is null because the field is static.
		loaded.set(null, false);
		launch();
		// the splash is taken as it opens: a fast sync may already be finishing it
		follow();
		Activity splash = current();
		// The activity's "_action" extra names its screen, which identifies it as the splash.
		assertEquals("ShowSplash", splash.getIntent().getStringExtra("_action"));
		assertNotNull(splash.findViewById(R.id.txt_intro));
		IndexActivity dashboard = (IndexActivity) waitFor(IndexActivity.class, "ShowTabCategory");
		assertTrue(splash.isFinishing());
		assertEquals("Latest catalogues", ((TextView) dashboard.findViewById(R.id.header_text)).getText().toString());
		assertEquals("Maxi weekly offer", row(new CatalogueModel(dashboard), "`id` = 1").get("name"));
		assertEquals("Belgrade", row(new PostCodes(dashboard), "`id` = 1").get("city"));
		// The first sync stores its time, which later starts send so that only changes are
		// fetched.
		assertNotNull(SharedStorage.getString(dashboard, "sync_time", null));
		assertNotNull("first-load dialog", ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));
	}

	@Test
	public void laterStartTakesOnlyTheChangesSinceTheLastSync() throws Exception {
		Activity dashboard = startToDashboard();
		Context context = RuntimeEnvironment.getApplication();
		// local edits: the server sends back only what changed after the stored time
		new PostCodes(dashboard).save(new Record("id", 1, "city", "local"));
		new PostCodes(dashboard).save(new Record("id", 2, "city", "local"));
		// Only post code 1 is marked changed, so the next sync restores it and leaves post code
		// 2's local edit in place.
		server.touch("post_codes", 1);
		// The server deletes catalogue 12, and the later sync must remove it locally.
		server.delete("catalogues", 12);
		try {
			startToDashboard();
			assertEquals("Belgrade", row(new PostCodes(context), "`id` = 1").get("city"));
			assertEquals("local", row(new PostCodes(context), "`id` = 2").get("city"));
			assertNull(row(new CatalogueModel(context), "`id` = 12"));
		} finally {
			server.touch("catalogues", 12);
		}
	}

	@Test
	public void noNetworkShowsTheBoxUntilTheNetworkIsBack() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// Removing the network makes the splash show its no-network box.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		launch();
		Activity splash = waitFor(IndexActivity.class, "ShowSplash");
		settle(300);
		assertEquals(View.VISIBLE, splash.findViewById(R.id.no_network_holder).getVisibility());
		click(R.id.btn_splash_no_network);
		// Retrying while still offline only shows a toast, and the splash stays.
		assertEquals(splash.getString(R.string.Network_connection_still_not_avaialable), ShadowToast.getTextOfLatestToast());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// With the network back, the same button continues to the dashboard.
		click(R.id.btn_splash_no_network);
		waitFor(IndexActivity.class, "ShowTabCategory");
		// a later start whose sync fails (the server unreachable) shows the box too
		server.stop();
		try {
			launch();
			waitFor(IndexActivity.class, "ShowSplash");
			settle(500);
			assertEquals(View.VISIBLE, current().findViewById(R.id.no_network_holder).getVisibility());
		} finally {
			// Restarted in finally on port 8089 so that the remaining steps and tests have a
			// server.
			server = com.dalmeria.stubs.server.StandInServer.start(8089);
		}
		click(R.id.btn_splash_no_network);
		waitFor(IndexActivity.class, "ShowTabCategory");
	}

	@Test
	public void aLoggedInDeviceTheServerNoLongerKnowsIsLoggedOut() throws Exception {
		restartServer();
		// Stores a login whose token the server does not accept.
		Account.login(RuntimeEnvironment.getApplication(), "demo", "c0ffee");
		startToDashboard();
		// The start-up sync must log the device out.
		assertTrue(!Account.isLoggedIn(RuntimeEnvironment.getApplication()));
	}
}
