/*
 * Downloads and applies one page of changes for one local table. execute builds the page URL from
 * the base URL, table name, page index and time suffix. It wraps the first table of the response
 * in a SynchronizationTable, which replays the rows into the model. SynchronizationRecord turns
 * each row's type text into a code and joins its id with its fields. execute returns the row count
 * so the caller can report progress.
 */
package com.dalmeria.reklamist.sync;

import com.dalmeria.studio.LogCat;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.ArrayList;

import org.json.JSONException;

public class SingleTablePartialSynchronization {

	private final SQLModel mModel;
	private final int mPage;

	public SingleTablePartialSynchronization( SQLModel model, int page ) {
		mModel = model;
		mPage = page;
	}

	/**
	 * For table countries, page 2 and no time suffix, the request goes to the base URL plus
	 * /countries/2.
	 */
	public Integer execute( PartialSynchronization parent, String timeSuffix ) throws IOException, JSONException, InvalidKeyException {
		RecordSet tables = RemoteContent.readJSON( parent.defineBaseUrl() + "/" + mModel.getTable().getName() + "/" + mPage + timeSuffix, null, null, parent.getContext() )
				.getRecord( "sync" )
				.getRecord( "data" )
				.getRecordSet( "table" );

		// Only the first table entry of the response is read.
		Record table = tables.get( 0 );


		RecordSet records = table.getRecord( "records" )
				.getRecordSet( "record" );

		SynchronizationTable result = new SynchronizationTable(
				table.get( "name" ),
				table.getInt( "cache" ),
				records );

		String tableName = result.getName();
		if ( null != mModel ) {
			Integer aff = result.synchronize( mModel );
			if ( null != aff ) {
				LogCat.verbose( "Table `" + tableName + "` synchronized a total of " + aff + " records" );
			}
		}
		// Returns the page's row count, which the caller adds up for its progress percentage.
		return records.size();
	}

	@Override
	public String toString() {
		return mModel.getTable().getName() + ": " + mPage;
	}

	/**
	 * Holds one downloaded table page: its name, its cache value and the parsed change rows.
	 */
	public class SynchronizationTable {
		private final String mName;
		private final Integer mCache;
		private final ArrayList<SynchronizationRecord> mRecords = new ArrayList<SynchronizationRecord>();

		public SynchronizationTable( String name, Integer cache, RecordSet records ) {
			this.mName = name;
			this.mCache = cache;

			for ( Record record : records ) {
				this.mRecords.add( new SynchronizationRecord( record.getInt("id"), record.get( "type" ), record.getRecord( "fields" ) ) );
			}
		}

		public Integer synchronize( SQLModel model ) throws InvalidKeyException, IOException {
			RecordSet records = new RecordSet();
			Integer size = this.mRecords.size();
			if ( null != model ) {
				for ( int i = 0; i < size; i++ ) {
					SynchronizationRecord current = this.mRecords.get( i );
					switch ( current.getType() ) {
						case SynchronizationRecord.INSERT:
						case SynchronizationRecord.UPDATE:
							// Inserts and updates are collected and saved in one batch. A delete
							// first saves the rows collected before it, so the changes keep their order.
							records.add( current.getFields() );
							break;
						case SynchronizationRecord.DELETE:
							// Example: insert A, delete B, update C gives save [A], delete B, save
							// [C].
							model.saveAll( records );
							records.clear();
							model.delete( current.getId() );
							break;
					}
				}

				model.saveAll( records );

				// A positive cache value is passed to the model's truncateCache; zero or less
				// skips that step.
				if ( this.mCache > 0 ) {
					model.truncateCache( this.mCache );
				}
				return size;
			} else {
				LogCat.error( "Error in model while synchronizing table " + this.mName );
			}
			return null;
		}

		public String getName() {
			return mName;
		}

		public Integer getCache() {
			return mCache;
		}

		public ArrayList<SynchronizationRecord> getRecords() {
			return mRecords;
		}
	}

	/**
	 * One change row: its id, a type code and the fields to save.
	 */
	public class SynchronizationRecord {
		public static final int INSERT = 1;
		public static final int UPDATE = 2;
		public static final int DELETE = 3;

		private final Integer mId;
		private final Integer mType;

		private final Record mFields;

		public SynchronizationRecord( Integer id, String type, Record fields ) {
			// Any type text other than the three known ones is treated as an update.
			Integer intType = UPDATE;
			if ( type.equals( "INSERT" ) ) {
				intType = INSERT;
			} else if ( type.equals( "UPDATE" ) ) {
				intType = UPDATE;
			} else if ( type.equals( "DELETE" ) ) {
				intType = DELETE;
			}
			this.mId = id;
			this.mType = intType;

			this.mFields = loadFields( fields );
		}

		private Record loadFields( Record input ) {
			// Starts from a record holding only the id and merges the sent fields into it, so
			// saved rows carry the id.
			return new Record( "id", this.mId ).merge( input );
		}
		/**
		 * Applies this single change to the model directly; exceptions are logged, not rethrown.
		 */
		public void execute( SQLModel model ) {
			if ( null != model ) {
				try {
					switch ( this.mType ) {
						case INSERT:
						case UPDATE:
							model.save( this.mFields );
							break;
						case DELETE:
							model.delete( this.mId );
							break;
					}
				} catch ( Exception ex ) {
					LogCat.error( ex.toString() + ": " + ex.getMessage() );
					ex.printStackTrace();
				}
			}
		}

		public Integer getId() {
			return this.mId;
		}

		public Integer getType() {
			return this.mType;
		}

		public Record getFields() {
			return this.mFields;
		}
	}
}
