/*
 * Defines the SQLModel table "companies" with its column definitions and a default order by name,
 * through the AppModel base that CompaniesActivity queries.
 */
package com.dalmeria.reklamist.company;

import android.content.Context;

import com.dalmeria.reklamist.AppModel;
import com.dalmeria.studio.data.SQLModel;

public class CompanyModel extends AppModel
{
	private static final long serialVersionUID = 1L;

	public CompanyModel(Context c) {
		super(c);
	}

	protected SQLModel.Table setTable()
	{
		String[] fields = {
			"cms_catalogue_category_id INT",
			"category_name TEXT",
			"name TEXT",
			"phone TEXT",
			"email TEXT",
			"website TEXT",
			"desc TEXT",
			"priority INTEGER",
			"contract_date TEXT",
			"is_active BOOLEAN",
			"logo TEXT"
		};

		return new SQLModel.Table("companies", fields, "name ASC");
	}
}
