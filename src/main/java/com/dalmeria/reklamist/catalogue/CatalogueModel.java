/*
 * Defines the local `catalogues` table and the catalogue queries the app runs against it, with
 * rows listed newest `created` first by default. Every query helper builds a WHERE string and
 * calls `find`. The overridden `find` first passes those conditions through
 * `CatalogueFilter.appendConditions` with the model's context, then hands them to the base model.
 * As a result, each helper's rows are also narrowed by whatever that filter adds.
 */
package com.dalmeria.reklamist.catalogue;

import android.content.Context;

import com.dalmeria.reklamist.AppModel;
import com.dalmeria.reklamist.company.CompanyModel;
import com.dalmeria.reklamist.settings.Account;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;

public class CatalogueModel extends AppModel
{
	private static final long serialVersionUID = 1L;
	private final Context mContext;
	
	public CatalogueModel(final Context context)
	{
		super(context);
		mContext = context;
	}

	@Override
	protected SQLModel.Table setTable()
	{
		// Each entry is a column name and its SQL type. The tabs inside the strings only pad the
		// entries and appear in the column definitions as written.
		final String[] fields = new String[] {
				"cms_company_id INT",
				"cms_catalogue_category_set TEXT",
				"name\tTEXT",
				"label\tTEXT",
				"desc\tTEXT",
				"cover\tTEXT",
				"latest_until\tTEXT",
				"valid_from\t\tTEXT",
				"valid_until\tTEXT",
				"aspect_ratio\tDOUBLE",
				"is_popular\t\tBOOL",
				"is_promoted\tBOOL",
				"is_wholesale\tBOOL",
				"is_active\t\tBOOL", 
				"is_favorite\tBOOL",
				"download\t\tTEXT"
		};
		return new SQLModel.Table("catalogues", fields, "created DESC");
	}

	@Override
	public RecordSet find(
			final String[] aFields,
			final String aConditions,
			final String aOrder,
			final Integer aLimit,
			final Integer aStart)
	{
		// All queries on this model, including the helpers below, pass through here, so the extra
		// filter conditions are applied to every one of them.
		final String lFilter = CatalogueFilter.appendConditions(
				getContext(),
				aConditions);
		return super.find(aFields, lFilter, aOrder, aLimit, aStart);
	}
	
	/**
	 * Find catalogues by category ID.
	 * 
	 * This query returns all catalogues on one of two conditions.
	 * 
	 * 1. The category is in the catalogue's category set
	 * 2. Catalogue's company of origin's category is assigned
	 */
	public RecordSet findByCategoryId(final int aCategoryId)
	{
		// The list starts with "0" so the `IN (...)` clause stays valid when no company matches.
		// For example, companies 4 and 9 give `IN (0,4,9)`, and no matches give `IN (0)`.
		final StringBuilder lCompanies = new StringBuilder("0");
		final CompanyModel lCompanyModel = new CompanyModel(getContext());
		final RecordSet lSet = lCompanyModel.find(
				new String[] {"id"},
				"`cms_catalogue_category_id` = '" + aCategoryId + "'");
		for (Record lItem : lSet)
			lCompanies.append("," + lItem.get("id"));
		return find(
				new String[] {"*"},
				"cms_catalogue_category_set LIKE '%," + aCategoryId + ",%' OR "
				+ "`cms_company_id` IN (" + lCompanies.toString() + ")");
	}
	
	/**
	 * Get a set of latest catalogues.
	 * 
	 * @return RecordSet
	 */
	public RecordSet getLatest()
	{
		Account.isLoggedIn(mContext);
		return find(
				new String[] {"*"},
				"`latest_until` IS NOT NULL AND `latest_until` >= Date()");
	}

	
	public RecordSet getPopular()
	{
		return find(
				new String[] {"*"},
				"`is_popular` = 1");
	}

	public RecordSet getRecommended()
	{
		return find(
				new String[] {"*"},
				"`is_promoted` = 1");
	}
	
	public RecordSet getFavorites()
	{
		return find(
				new String[] {"*"},
				"`is_favorite`= 1");
	}
	
	/**
	 * Get catalogues assigned to a company.
	 */
	public Object getFromCompany(final Integer aCompanyId)
	{
		return find(
				new String[] {"*"},
				"`cms_company_id` = " + aCompanyId);
	}
}
