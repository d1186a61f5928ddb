/*
 * Reads the application's display texts from the local settings table, with one getter per column.
 * Each getter takes the first row returned and falls back to an empty string when the query yields
 * null or no rows.
 */
package com.dalmeria.reklamist.models;

import android.content.Context;

import com.dalmeria.reklamist.AppModel;
import com.dalmeria.studio.data.RecordSet;

public class SettingsModel extends AppModel {

	private static final long serialVersionUID = 1L;

	public SettingsModel( Context context ) {
		super( context );
	}

	@Override
	protected Table setTable() {
		// The column names before the tab are the keys the getters below read.
		String fields[] = {"application_description\tTEXT",
						   "terms_and_conditions_text \tTEXT",
						   "register_user_text \tTEXT"};
		return new Table( "settings",fields );
	}

	public String getApplicationDescription() {
		RecordSet settings = find( new String[] {"application_description"} );
		return null != settings && settings.size() > 0 ? settings.get( 0 ).get( "application_description" ) : "";
	}

	public String getTermsAndConditions() {
		RecordSet settings = find( new String[] {"terms_and_conditions_text"} );
		return null != settings && settings.size() > 0 ? settings.get( 0 ).get( "terms_and_conditions_text" ) : "";
	}

	public String getTeaserForNewUser() {
		RecordSet settings = find( new String[] {"register_user_text"} );
		return null != settings && settings.size() > 0 ? settings.get( 0 ).get( "register_user_text" ) : "";
	}
}
