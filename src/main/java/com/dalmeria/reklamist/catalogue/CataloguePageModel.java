/*
 * Defines the local `catalogue_pages` table, whose default order is `ordering` ascending. It also
 * offers a lookup of one catalogue's pages by `cms_catalogue_id`.
 */
package com.dalmeria.reklamist.catalogue;

import android.content.Context;

import com.dalmeria.reklamist.AppModel;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;

public class CataloguePageModel
		extends AppModel
{

	private static final long serialVersionUID = 1L;

	public CataloguePageModel(final Context aContext) {
		super(aContext);
	}

	@Override
	protected SQLModel.Table setTable() {
		final String[] lFields = new String[] {
				"id INT",
				"cms_catalogue_id INTEGER",
				"ordering INTEGER",
				"file TEXT",
				"modified TEXT",
				"created TEXT"
		};
		return new SQLModel.Table("catalogue_pages", lFields, "ordering ASC");
	}
	
	public RecordSet getPagesForCatalogue(final int aCatalogueId) {
		// No order is passed, so the rows come back in the table's default page order.
		return find(
				new String[] {"*"},
				"`cms_catalogue_id` = " + aCatalogueId);
	}

}
