package com.dalmeria.reklamist.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;
import com.dalmeria.studio.data.SharedStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Incremental download of table changes: one count request for the manifest, then one request per
 * table page, then the sync time is stored.
 */
public abstract class PartialSynchronization {

	private static final String STATUS_LAST_SYNC_TIME = "sync_time";

	private final Context mContext;

	public PartialSynchronization( Context context ) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}


	public void execute() {

		// Read once, before the task starts. Null means nothing has been synced yet.
		final String lastSyncTime = this.getLastSyncTime();

		// The network is checked only on the first sync. Later runs start the task without a
		// check.
		if ( null == lastSyncTime ) {
			if ( !Global.hasNetworkConnection( mContext ) ) {
				onNetworkUnavailable();
				return;
			}
			// onFirstLoad runs on the calling thread, before the background task starts.
			onFirstLoad();
		}

		new SyncLoader() {
			@Override
			protected Void doInBackground( Void... params ) {
				PartialSynchronization.this.executeInTask( this,lastSyncTime );
				return null;
			}
			@Override
			protected void onProgressUpdate( Integer... values ) {
				// Progress published from the background is passed on to the subclass as a single
				// percent value.
				PartialSynchronization.this.onProgressUpdate( values[0] );
			}
		}.execute();
	}

	/**
	 *
	 * @return True if the execution was successful, false otherwise
	 */
	private boolean executeInTask( SyncLoader task,String lastSyncTime ) {

		SQLModel models[] = this.defineUsedModels( mContext );

		try {

			// Only ask for the changes since the last synchronization
			String timeSuffix = (null != lastSyncTime)
							? "/time:" + lastSyncTime.replaceAll( "[^0-9]","" )
							: "";

			// Get count
			Record count = RemoteContent.readJSON( defineBaseUrl() + "/count" + timeSuffix,null,null,mContext );
			Record sync = count.getRecord( "sync" );

			// The manifest reaches the subclass before any table is fetched, so a logout can
			// happen first.
			this.onManifestReceived( count );

			// Taken from the manifest now, but stored only after every page has synced.
			String timestamp = sync.get( "time" );
			int totalUpdates = sync.getInt( "changes" );
			Record sync_data = sync.getRecord( "data" );

			if ( null != sync_data &&
				!sync_data.isEmpty( "table" ) ) {

				// Prepare the tables
				RecordSet tablesToCheck = sync.getRecord( "data" ).getRecordSet( "table" );

				if ( null != tablesToCheck ) {

					List<SingleTablePartialSynchronization> listOfTables = new ArrayList<SingleTablePartialSynchronization>();
					for ( Record tableData : tablesToCheck ) {
						for ( SQLModel model : models ) {
							if ( model.getTable().getName().equals( tableData.get( "name" ) ) ) {
								// Pages hold 500 rows: a count of 1201 gives 3 pages, and a count
								// of 0 gives none.
								int totalPages = (int)Math.ceil( tableData.getInt( "count" ) / 500.0F );
								for ( int i = 0; i < totalPages; i++ ) {
									listOfTables.add( new SingleTablePartialSynchronization( model,i ) );
								}
								// Stops at the first model whose table name matches.
								break;
							}
						}
					}

					int totalRowsSynced = 0;
					for ( SingleTablePartialSynchronization table : listOfTables ) {
						totalRowsSynced += table.execute( PartialSynchronization.this,timeSuffix );
						// Percent of the manifest's change total: 250 of 1000 rows gives 25. The
						// multiplication happens before the division.
						task.publish( ( totalRowsSynced * 100 ) / totalUpdates );
					}

				}
			}
			// Reached only when every page succeeded. Any exception skips this, so the next run
			// asks for the same changes again.
			this.updateLastSyncTime( timestamp );
			// Runs on the task's background thread, because executeInTask is called from
			// doInBackground.
			this.onSuccess();
			return true;

		} catch ( Exception ex ) {
			// Any failure in network, parsing or saving ends the whole run. Rows written by
			// earlier pages are not rolled back here.
			this.onError();
			ex.printStackTrace();
		}

		return false;
	}

	private abstract class SyncLoader extends AsyncTask<Void,Integer,Void> {
		/**
		 * Exposes the protected publishProgress so executeInTask can report progress.
		 */
		protected void publish( int progress ) {
			this.publishProgress( progress );
		}
	}

	/**
	 * Returns the base URL to be used for synchronization.<br>
	 * The URL has to point to the directory which holds the directories with the page numbers.<br>
	 * It must <b>NOT</b> include a trailing slash.<br>
	 * <b>Example:</b><br>
	 * <code>String defineBaseUrl() {
	 *     return "http://api.example/sync";
	 * }</code>
	 * @return The base URL of the synchronization service
	 */
	public abstract String defineBaseUrl();

	/**
	 * Called when there is no record of a previous sync <b>and</b> there is network available.
	 */
	protected abstract void onFirstLoad();

	/**
	 * Implements the definition of used models. This information is necessary since we don't know beforehand what
	 * information the remote server is going to send.<br>
	 * <b>Example:</b><br>
	 * <code>protected SQLModel[] defineUsedModels( Context c ) {
	 *	   return new SQLModel[] {new ItemsModel( c )};
	 * </code>}<br>
	 * This example informs the class that it can handle the sync process of the "items" table.
	 * All contents that are sent from the server which relate to the "items" table will be saved by using
	 * the functional capabilities of the provided {@link SQLModel}.
	 * @param c The context used to create the models
	 * @return An {@link SQLModel SQLModel[]} with all the models that this partial synchronization process is able to handle.
	 */
	protected abstract SQLModel[] defineUsedModels( Context c );

	/**
	 * Feedback when the application has no network access.
	 */
	protected abstract void onNetworkUnavailable();

	/**
	 * Defines the number of items per page.
	 */
	protected abstract int defineNumberOfItemsPerPage();


	/**
	 * Called when the process was completed succesfully.
	 */
	protected abstract void onSuccess();

	/**
	 * Returns the time of the last successful synchronization, or null if there was none yet.
	 */
	public String getLastSyncTime() {
		// The null default marks that no sync has happened yet.
		return SharedStorage.getString( mContext,STATUS_LAST_SYNC_TIME,null );
	}

	/**
	 * Stores the time of the latest synchronization in the shared storage.
	 */
	private void updateLastSyncTime( String timestamp ) {
		SharedStorage.put( mContext, STATUS_LAST_SYNC_TIME, timestamp );
	}

	/**
	 * Called with the progress of the synchronization in percent.
	 * @param percent
	 */
	protected abstract void onProgressUpdate( int percent );

	/**
	 * Called when the manifest has been received.
	 * @param manifest
	 */
	protected abstract void onManifestReceived( final Record manifest );

	protected abstract void onError();
}
