/*
 * Base for the app's SQL-backed models. Every subclass opens the database named reklamist at
 * version 30, performs no migration in onUpgrade and has debugging off. registeredModels lists the
 * ten table models the database knows about.
 */
package com.dalmeria.reklamist;

import android.content.Context;

import com.dalmeria.reklamist.catalogue.CatalogueModel;
import com.dalmeria.reklamist.catalogue.CataloguePageModel;
import com.dalmeria.reklamist.company.CompanyModel;
import com.dalmeria.reklamist.company.StoreModel;
import com.dalmeria.reklamist.info.FaqModel;
import com.dalmeria.reklamist.models.CatalogueCategories;
import com.dalmeria.reklamist.models.Countries;
import com.dalmeria.reklamist.models.MappingModel;
import com.dalmeria.reklamist.models.PostCodes;
import com.dalmeria.reklamist.models.SettingsModel;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.SQLModel;

abstract public class AppModel extends SQLModel {
	private static final long serialVersionUID = 1L;

	public AppModel(Context context) {
		super(context);
	}
	public AppModel(Context context, Record data) {
		super(context, data);
	}
	
	@Override
	protected Database setDatabase() {
        return new Database("reklamist", 30);
	}
	
	@Override
	protected boolean onUpgrade(int oldVersion, int newVersion) {
		return false;
	}
	
	@Override
	protected SQLModel[] registeredModels() {
		// A new array is built on each call, with every model bound to this model's context.
		return new SQLModel[]{
				new Countries(getContext()),
				new CompanyModel(getContext()),
				new StoreModel(getContext()),
				new CatalogueCategories(getContext()),
				new CatalogueModel(getContext()),
				new CataloguePageModel(getContext()),
				new PostCodes(getContext()),
				new FaqModel(getContext()),
				new SettingsModel(getContext()),
				new MappingModel(getContext())
		};
	}
	
	@Override
	protected boolean debugEnabled() {
		return false;
	}
}
