/*
 * Describes the local countries table for AppModel, listing its columns (id, name, flag, active
 * state and timestamps) and a default sort by name in ascending order.
 */
package com.dalmeria.reklamist.models;

import android.content.Context;

import com.dalmeria.reklamist.AppModel;

public class Countries extends AppModel {

	private static final long serialVersionUID = 1L;

	public Countries( Context context ) {
		super( context );
	}

	@Override
	protected Table setTable() {
		String fields[] = {"id INT",
			               "name TEXT",
			               "flag TEXT",
			               "is_active BOOLEAN",
			               // logical
			               "modified TEXT",
			               "created TEXT"};
		return new Table( "countries",fields,"name ASC" );
	}

}
