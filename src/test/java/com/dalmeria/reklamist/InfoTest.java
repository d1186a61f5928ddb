/*
 * Opens the info screens from the dashboard's left menu and follows the activities they start
 * through JobRunner. The tests check the about text, the share and rate intents, terms and
 * conditions, and the help list's expanding answers. The second test saves settings containing
 * HTML through SettingsModel and opens the about screen directly. It checks that tags are removed
 * while entity text stays as written.
 */
package com.dalmeria.reklamist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.reklamist.info.InfoActivity;
import com.dalmeria.reklamist.models.SettingsModel;
import com.dalmeria.studio.data.Record;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** About (description, share, rate), terms and conditions, help (FAQ). */
public class InfoTest extends JobRunner {
	/**
	 * The address both the share text and the rate intent must carry.
	 */
	private static final String APP_URL = "https://play.google.com/store/apps/details?id=com.dalmeria.reklamist";
	/**
	 * The application context, used to save settings and to build intents.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private int arrow(View row) {
		// Index 2 of getCompoundDrawables is the right-hand drawable. The shadow reports the
		// resource id it was created from, so it can be compared with R.drawable ids.
		return shadowOf(((TextView) row.findViewById(R.id.txt_question)).getCompoundDrawables()[2]).getCreatedFromResId();
	}

	@Test
	public void aboutTermsAndHelpFromTheLeftMenu() throws Exception {
		startToDashboard();
		click(R.id.txt_left_menu_about);
		InfoActivity about = (InfoActivity) waitFor(InfoActivity.class, "AboutApplication");
		assertEquals("Reklamist brings the printed catalogues of your favourite shops to your phone.\nBrowse, save and share offers.",
				text(current().findViewById(R.id.txt_about)));
		click(R.id.txt_share);
		// Share starts a chooser, and the ACTION_SEND intent travels inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(APP_URL, share.getStringExtra(Intent.EXTRA_TEXT));
		click(R.id.txt_rate);
		// Rate starts an intent whose data is the store address.
		assertEquals(APP_URL, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		click(R.id.txt_terms);
		InfoActivity terms = (InfoActivity) waitFor(InfoActivity.class, "TermsAndConditions");
		assertEquals("Terms and conditions\nPrices and offers are published by the shops and may change without notice.",
				text(current().findViewById(R.id.txt_terms)));

		// Help is reached from the about screen, so the test goes back there through the left menu
		// first.
		click(R.id.txt_left_menu_about);
		waitFor(InfoActivity.class, "AboutApplication");
		click(R.id.txt_help);
		InfoActivity help = (InfoActivity) waitFor(InfoActivity.class, "Help");
		ListView list = (ListView) help.findViewById(R.id.list);
		String[] questions = {"What is Reklamist?", "How do I see only shops in my city?", "How do I save a page?", "Who can see wholesale catalogues?"};
		// The child count equals the number of questions, so all rows are laid out and every
		// answer starts hidden.
		assertEquals(questions.length, list.getChildCount());
		for (int i = 0; i < questions.length; i++) {
			assertEquals(questions[i], text(list.getChildAt(i).findViewById(R.id.question)));
			assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.answer).getVisibility());
		}
		View row = list.getChildAt(0);
		View answer = row.findViewById(R.id.answer);
		// The first click shows the answer with a slide-down animation and turns the arrow up. One
		// idle second lets the animation finish.
		list.performItemClick(row, 0, 0);
		assertEquals(View.VISIBLE, answer.getVisibility());
		assertEquals("An app with the current catalogues of shops near you.", text(((ViewGroup) answer).getChildAt(0)));
		assertEquals(R.drawable.ic_arrow_up, arrow(row));
		assertNotNull("slide down", answer.getAnimation());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The second click starts the slide-up but leaves the answer visible until the animation
		// ends. Only then does the answer become GONE and the arrow turn down.
		list.performItemClick(row, 0, 0);
		assertNotNull("slide up", answer.getAnimation());
		assertEquals(View.VISIBLE, answer.getVisibility());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, answer.getVisibility());
		assertEquals(R.drawable.ic_arrow_down, arrow(row));
	}

	@Test
	public void tagsAreStrippedAndEntitiesKept() throws Exception {
		// A settings record with HTML in the description and in the terms text.
		new SettingsModel(app).save(new Record("id", 1, "application_description", "<a href=\"https://x.example/?a=1&b=2\">Reklamist</a> &amp; <br/>friends",
				"terms_and_conditions_text", "<h3 class=\"title\">Terms</h3>\n<p>1 &lt; 2</p>"));
		controller = Robolectric.buildActivity(InfoActivity.class, new Intent(app, InfoActivity.class).putExtra("_action", "AboutApplication")).setup();
		// Tags and the br element disappear without leaving a line break, and "&amp;" is kept as
		// literal text.
		assertEquals("Reklamist &amp; friends", text(current().findViewById(R.id.txt_about)));
		click(R.id.txt_terms);
		// The terms click starts an activity, and follow() opens it.
		follow();
		// The newline between the heading and the paragraph in the source survives, and "&lt;"
		// stays undecoded.
		assertEquals("Terms\n1 &lt; 2", text(current().findViewById(R.id.txt_terms)));
	}
}
