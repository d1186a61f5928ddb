/*
 * Shows every entry of the app's default SharedPreferences as text in a scroll view; it runs as
 * the action "Index".
 */
package com.dalmeria.studio;

import android.preference.PreferenceManager;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

/**
 * Development screen: lists the entries of the default SharedPreferences, one "key = value" a
 * line, in key order.
 */
public class DevelopmentActivity extends DalmeriaActivity {

	public void __Index() {
		final StringBuilder text = new StringBuilder();
		// Copying into a TreeMap sorts the keys alphabetically.
		for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(PreferenceManager.getDefaultSharedPreferences(this).getAll()).entrySet())
			text.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
		final TextView view = new TextView(this);
		view.setText(text);
		final ScrollView scroll = new ScrollView(this);
		scroll.addView(view);
		// Setting the sliding menu's content directly skips setContentView and any container from
		// setContentLayout.
		getSlidingMenu().setContent(scroll);
	}
}
