/*
 * Looks up post codes and their cities in the local post_codes table, passing search terms and ids
 * through escape before placing them in SQL conditions.
 */
package com.dalmeria.reklamist.models;

import android.content.Context;

import com.dalmeria.reklamist.AppModel;
import com.dalmeria.studio.data.RecordSet;

public class PostCodes extends AppModel {

	private static final long serialVersionUID = 1L;

	public PostCodes( Context context ) {
		super( context );
	}

	@Override
	protected Table setTable() {
		String[] fields =  {"cms_country_id INT",
							"code INT",
							"city TEXT",
							"is_active INT"};
		return new Table( "post_codes",fields,"code ASC" );
	}

	public RecordSet getMatchingPostCodes( String term ) {
		String safeTerm = escape( term );
		// Codes match by prefix and cities anywhere: the term 12 finds code 1234 and any city
		// containing 12.
		return this.find( new String[] {"id","code","city"
			},"`code` LIKE '" + safeTerm + "%' OR `city` LIKE '%" + safeTerm + "%'" );
	}

	public String getCityFor( String postCodeId ) {
		if ( null == postCodeId ) {
			return "";
		}
		RecordSet postCodeRecord = this.find( new String[] {"city"},"`id` = '" + escape( postCodeId ) + "'" );
		// A null id and a missing row both give an empty string.
		return postCodeRecord.size() > 0 ? postCodeRecord.get( 0 ).get( "city" ) : "";
	}

	// Doubles single quotes so the value cannot break out of an SQL string literal
	private static String escape( String value ) {
		return null == value ? null : value.replace( "'","''" );
	}
}
