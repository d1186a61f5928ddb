/*
 * Describes the local catalogue_categories table for AppModel: its columns, including an icon, and
 * a default sort by the ordering column in ascending order.
 */
package com.dalmeria.reklamist.models;

import android.content.Context;

import com.dalmeria.reklamist.AppModel;

public class CatalogueCategories extends AppModel {

	public CatalogueCategories( Context context ) {
		super( context );
	}

	@Override
	protected Table setTable() {
		String fields[] = {"id INT",
			               "name TEXT",
			               "ordering INTEGER",
			               "is_active BOOLEAN",
			               // logical
			               "modified TEXT",
			               "created TEXT",
			               // app-specific
			               "icon TEXT"};
		return new Table( "catalogue_categories",fields,"ordering ASC" );
	}

}
