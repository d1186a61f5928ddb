package com.dalmeria.reklamist.company;

import android.content.Context;

import com.dalmeria.reklamist.AppActivity;
import com.dalmeria.reklamist.AppModel;
import com.dalmeria.reklamist.catalogue.CatalogueFilter;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;

public class StoreModel extends AppModel {
	private static final long serialVersionUID = 1L;

	public StoreModel(Context c) {
		super(c);
	}

	@Override
	protected SQLModel.Table setTable() {
		String[] fields = {
			"cms_company_id\t\tINT",
			"cms_country_id\t\tINT",
			"cms_post_code_id\tINT",
			"name TEXT",
			"address TEXT",
			"logo TEXT",
			"pin TEXT",
			"gps_location TEXT",
			"is_active BOOL"
		};

		return new SQLModel.Table("stores", fields,"name ASC");
	}

	/**
	 * Returns list of store related to given company
	 * @param company_id
	 * 	Company ID to find stores for
	 * @return
	 * 	RecordSet with store records
	 */
	public RecordSet getForCompany(int company_id) {
		// company_id is an int, so the concatenated condition only ever holds a number.
		return find(new String[] { "*" }, "`cms_company_id` = " + company_id);
	}

	/**
	 * Get list of stores of the companies of the given catalogues, narrowed by the current catalogue filter.
	 */
	public RecordSet getStoresForCatalogues(RecordSet catalogues) {
		// Starting with "0" keeps the IN list non-empty and its commas correct. Catalogues of
		// companies 5 and 7 give IN(0,5,7).
		StringBuilder companies = new StringBuilder("0");
		for (Record catalogue : catalogues) {
			companies.append("," + catalogue.get("cms_company_id"));
		}

		StringBuilder list = new StringBuilder("`cms_company_id` IN(" + companies.toString() + ")");
		// filter type 1: by postal code
		if (CatalogueFilter.getType(getContext()) == CatalogueFilter.TYPE_CITY)
			list.append(" AND `cms_post_code_id` = " + CatalogueFilter.getValue(getContext()));

		RecordSet stores = find(new String[] { "*" }, list.toString());
		// filter type 2: by distance in km from the current location
		if (CatalogueFilter.getType(getContext()) == CatalogueFilter.TYPE_RADIUS) {
			RecordSet mStoresByLocation = new RecordSet();
			for (Record item : stores) {
                Double[] coord = Global.getLocation((AppActivity)getContext(), 0.0, 0.0);
                // Expects "lat, lon": "44.8 , 20.4" splits into ["44.8", "20.4"].
                String[] gps_location = item.get("gps_location").split("\\s*,\\s*");
                // The filter value is in km; 5 becomes 5000 meters.
                int radius = CatalogueFilter.getValue(getContext()) * 1000;

                // Stores with a missing or half-filled location are dropped, not parsed.
                if (gps_location.length < 2 || gps_location[0].equals("") || gps_location[1].equals("")) continue;
                // The check is inclusive: a store exactly at the limit is kept.
                if (Global.getDistanceFromLatLonInMeter(Float.parseFloat(gps_location[0]),
                    Float.parseFloat(gps_location[1]),
                    coord[0],
                    coord[1]) <= radius) mStoresByLocation.add(item);
            }

			return mStoresByLocation;
		}

		return stores;
	}
}
