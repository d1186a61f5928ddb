package com.dalmeria.reklamist.catalogue;

import android.content.Context;
import android.widget.Toast;

import com.dalmeria.reklamist.AppActivity;
import com.dalmeria.reklamist.R;
import com.dalmeria.reklamist.company.StoreModel;
import com.dalmeria.reklamist.settings.Account;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.LogCat;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SharedStorage;

import java.util.ArrayList;

/**
 * Filter state lives in shared storage, so it is the same for every caller and persists until
 * resetFilter.
 */
public class CatalogueFilter {
    /* Types */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_CITY = 1;
    public static final int TYPE_RADIUS = 2;

    /* Keys */
    public static final String SPKEY_TYPE = "catalogueFilter_type";
    private static final String SPKEY_VALUE = "catalogueFilter_value";
    private static final String SPKEY_COMPANIES = "catalogueFilterCompanies_value";

    /* Editor */
    public static boolean mHasChanged;
    public static Toast mToast;
    
    /**
     * Set new filter options
     * 
     * @param type type of filter: {@link #TYPE_CITY}, {@link #TYPE_RADIUS}
     * @param value value of filter, please see description for {@code type}
     */
    public static void setFilter(AppActivity context, int type, int value) {
        // Post-work and reporting
        switch (type) {
            case TYPE_RADIUS:
                Double[] location = Global.getLocation(context, 0.0, 0.0);
                // 0,0 is the fallback passed to getLocation and is treated as an unknown location:
                // the filter is then not saved.
                if(location[0] ==0 && location[1] == 0) {
                    showToast(context, R.string.Your_location_cannot_be_determened_filter_could_not_be_set);
                    return;
                }
                // Falls through to default, so a radius filter is logged like the other types.
                showToast(context, context.getString(R.string.Showing_only_stores_that_are_Xkm_or_closer, value));
            default:
                LogCat.info("CatalogueFilter set to: " + type + " [ " + value + " ]");
        }
        // Save filter
        SharedStorage.put(context, SPKEY_TYPE, type);
        SharedStorage.put(context, SPKEY_VALUE, value);
        mHasChanged = true;
    }
    
    /**
     * Removes filter.
     */
    public static void resetFilter(AppActivity context) {
    	// Also drops the company list built by saveCompanyFilterData.
    	SharedStorage.remove(context, SPKEY_TYPE, SPKEY_VALUE, SPKEY_COMPANIES);
        showToast(context, R.string.Filter_removed);
        mHasChanged = true;
    }
    
    /**
     * Returns type of current filter
     */
    public static int getType(Context context) {
        return SharedStorage.getInt(context, SPKEY_TYPE, TYPE_NONE);
    }
    
    /**
     * Returns value of current filter
     */
    public static int getValue(Context context) {
        // Returns -1 when no filter value has been stored.
        return SharedStorage.getInt(context, SPKEY_VALUE, -1);
    }
    
    /**
     * Appends current filter to query.
     * 
     * @param query If given, than conditions are appended to query otherwise
     *              it returns only needed conditions.
     * @return New query
     */
    public static String appendConditions(Context context, String query) {
        // For any context that is not an AppActivity, the query is returned unchanged.
        if(context instanceof AppActivity) {
            String is_wholesale = "`is_wholesale` = " + (Account.isLoggedIn(context) ? "1" : "0");
            String cover = "`cover` <> ''";
            // Compares the stored dates as text against Date(), the current date, in the same
            // year-month-day order.
            String valid = "`valid_until` >= Date() AND valid_from <= Date() ";
            
            if(getType(context) == TYPE_NONE) {
                // The caller's query is wrapped in parentheses so that an OR inside it cannot bind
                // to the appended conditions. A null or empty query yields only the conditions.
                query = query != null && !query.equals("")
                        ? "(" + query + ") AND " + valid + " AND " + is_wholesale + " AND " + cover 
                        : valid + " AND " + is_wholesale + " AND " + cover;
            } else {
                // The stored company fragment starts with " AND". If none has been saved, only the
                // common conditions are appended. The caller's query is wrapped here too; a null or
                // empty query yields only the conditions.
                query = (query != null && !query.equals("") ? "(" + query + ")" : "1") + SharedStorage.getString(context, SPKEY_COMPANIES, "") + " AND " + valid + " AND " + is_wholesale + " AND " + cover;
            }
        }
        return query;
    }
    
    /**
     * Saves filter related to stores aka companies.
     * 
     * @param type type of filter: {@link #TYPE_CITY}, {@link #TYPE_RADIUS}
     */
    public static void saveCompanyFilterData(AppActivity context, int type) {
        RecordSet stores = new RecordSet();
        StringBuilder selected = new StringBuilder();
        
        // Get ids where filter should be displayed
        Double[] location = Global.getLocation(context, 0.0, 0.0);
        // The filter value is in kilometres, and distances are in metres: 5 becomes 5000.
        int radius = getValue(context) * 1000;
        switch (type) {
            case CatalogueFilter.TYPE_CITY:
                // For a city filter, the stored value is the post code id.
                stores = new StoreModel(context).find(new String[] { "cms_company_id" }, "`cms_post_code_id` = " + CatalogueFilter.getValue(context));
                break;
            case CatalogueFilter.TYPE_RADIUS:
                RecordSet located = new StoreModel(context).find(new String[] { "*" }, "gps_location IS NOT NULL");
                for (Record store : located) {
                	// gps_location is "lat,lng", with any spaces around the comma allowed.
                	String[] loc = store.get("gps_location").split("\\s*,\\s*");
                	try{
                		// Check if store is withing given radius
	                	double distance = Global.getDistanceFromLatLonInMeter(Float.parseFloat(loc[0]), Float.parseFloat(loc[1]), location[0], location[1]);
		                if(distance <= radius)
		                    stores.add(store);
                	}catch (Exception ignore) {}
                }
                break;
        }
        
        // Generate new query conditions
        ArrayList<String> companies = new ArrayList<String>();
        // Each company id is added once, however many of its stores match.
        for(Record record : stores) {
            String company = record.get("cms_company_id");
            if(!companies.contains(company))
                companies.add(company);
        }
        // The leading 0 keeps the IN list valid when no store matches. For example, companies 4
        // and 9 give " AND `cms_company_id` IN (0, 4, 9)".
        selected.append(" AND `cms_company_id` IN (0");
        for (String company : companies)
            selected.append(", " +company);
        selected.append(")");
        
        // Save
        SharedStorage.put(context, SPKEY_COMPANIES, selected.toString());
    }
    
    /**
     * Wrapper for toast reporting
     * 
     * @param message	String resource of the message
     */
    private static void showToast(Context context, int message) {
        showToast(context, context.getString(message));
    }
    
    /**
     * Wrapper for toast reporting
     * 
     * @param message	Message text
     */
    private static void showToast(Context context, String message) {
        // One toast is reused, so a new message replaces the one on screen instead of queuing. It
        // is created with the application context, so it keeps no activity.
        if(mToast == null)
            mToast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
        mToast.setText(message);
        mToast.show();
    }

    /**
     * Returns whether the filter has changed since the last call and clears the flag
     * 
     * @return	True if the filter has changed
     */
	public static boolean hasChanged() {
		// Reading clears the flag, so a second call returns false until the filter changes again.
		boolean answer = mHasChanged;
		mHasChanged = false;
		return answer;
	}
}
