/*
 * Reads named, linked areas placed on catalogue pages, each stored with its upload_id and a top
 * and left position. findByCataloguePage fetches the areas of one page id, and getForPage merges
 * one or two pages into a single set, shifting left positions when two pages share the width.
 */
package com.dalmeria.reklamist.models;

import android.content.Context;

import com.dalmeria.reklamist.AppModel;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class MappingModel extends AppModel {

	private static final long serialVersionUID = 1L;

	public MappingModel( Context context ) {
		super( context );
	}

	@Override
	protected Table setTable() {
		String fields[] = { "upload_id\tINT",
							"top\t\tINT",
							"left\t\tINT",
							"name\t\tTEXT",
							"url\t\tTEXT"};
		return new Table( "mappings",fields );
	}

	public RecordSet findByCataloguePage( int cataloguePageId ){
		// The int id is concatenated directly, so no quoting is needed.
		return this.find( new String[] {"top","left","name","url"},"`upload_id` = " + cataloguePageId );
	}

	public RecordSet getForPage( Record page,boolean isDoublePage ) {
		RecordSet result = new RecordSet();

		if ( !isDoublePage ) {
			result = findByCataloguePage( page.getInt( "id" ) );
		} else {
			// On a double page each half takes 50% of the width
			if ( !page.isEmpty( "left" ) ) {
				RecordSet mappingsLeft = findByCataloguePage( page.getRecord( "left" ).getInt( "id" ) );
				for ( Record mapping : mappingsLeft ) {
					// Left half: a left of 40 becomes 20.
					mapping.put( "left",mapping.getInt( "left" ) / 2 );
					result.add( mapping );
				}
			}
			if ( !page.isEmpty( "right" ) ) {
				RecordSet mappingsRight = findByCataloguePage( page.getRecord( "right" ).getInt( "id" ) );
				for ( Record mapping : mappingsRight ) {
					// Right half: a left of 40 becomes 40 / 2 + 50 = 70.
					mapping.put( "left",mapping.getInt( "left" ) / 2 + 50 );
					result.add( mapping );
				}
			}
		}

		return result;
	}
}
