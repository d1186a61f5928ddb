package com.dalmeria.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.dalmeria.reklamist.settings.Account;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;
import com.dalmeria.studio.data.XMLNode;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class Synchronization extends XMLNode {

	/**
	 * Same 14-digit format that execute() checks for the stored time.
	 */
	public static final String DEFAULT_TIME = "19700101000000";
	public static final String SHARED_KEY_LAST_UPDATE = "sync_time";
	private static String mForceTime = null;
	private final HashMap<String, SQLModel> mTableModels = new HashMap<String, SQLModel>();
	private final Context mContext;
	private Record mDataRoot;
	private Record mDataAppversion;
	private Record mDataMeta;
	private String mDataMessage;
	private boolean mSuccessfull = true;
	private boolean mWorking = false;
	private int mTotalRecords = 0;
	private String mTime = null;
	private ArrayList<SynchronizationTable> mTables = new ArrayList<Synchronization.SynchronizationTable>();
	
	
	/** Construct
	 * @param context - Application context
	 */
	public Synchronization(Context context) {
		this.mContext = context;
		
		final SQLModel[] models = defineUsedModels(mContext);
		for (SQLModel model : models) {
			// Models are keyed by table name; a later model with the same name replaces the
			// earlier one.
			mTableModels.put(model.getTable().getName(), model);
		}
	}

	/**
	 * Define all models that are used and will received the data
	 * @param context - app environment
	 * @return - array of models
	 */
	protected abstract SQLModel[] defineUsedModels(Context context);

	/**
	 * Define base URL of the synchronization feed
	 * @param context - app environment
	 * @return - valid URL string
	 */
	protected abstract String defineURL(Context context);

	/**
	 * Send request, initilize
	 * @param record - data to be send
	 * @return - downloaded records count
	 * @throws MetaErrorException - some error put by the server
	 * @throws AppVersionException - application version too old
	 */
	private int execute(Record record) throws MetaErrorException, AppVersionException, Exception {
		// Returns -1 without sending if a run is already in progress; the flag is cleared in the
		// finally block even when the run throws.
		if (mWorking)
			return -1;
		mWorking = true;
		mSuccessfull = true;

		try {
			mTotalRecords = 0;
			mTables = new ArrayList<Synchronization.SynchronizationTable>();
			mTime = Synchronization.getLastSyncTime(mContext);
			
			// Separators are stripped first, so a stored value like "1970-01-01 00:00:00" becomes
			// "19700101000000"; matches() then requires exactly 14 digits, or the run fails before
			// any request.
			mTime = mTime.replaceAll("[^0-9]", "");
			if (!mTime.matches("^[0-9]{14}"))
				throw new Exception("Supplied time is not in the valid format");
			
			final String url = defineURL(mContext) + "/time:" + mTime;
			
			final Record response = new Record(
				RemoteContent.readJSON(url, null, record, mContext)
			);
	
			LogCat.info("Synchornization: " + url);
	
			// readBasic only ever returns null or throws, so this block always runs once the
			// response passes the meta and version checks.
			if (readBasic(response) == null) {
				// The server's sync time replaces the requested time; apply() stores it so the
				// next request asks only for later changes.
				mTime = mDataRoot.getRecord("sync").get("time");
				
				LogCat.info("Synchronized at: " + mTime);
				
				final boolean authorized = mDataRoot.getBool("authorized");
				LogCat.info("Authorized : " + authorized);
				if(!authorized)
				{
					// An unauthorized response logs the account out, but the received data is
					// still read and applied.
					Account.logout(mContext);
				}
				
				mTotalRecords = mDataRoot.getRecord("sync").getInt("changes");
			}
	
			LogCat.info("    Total records: " + mTotalRecords);
	
			mDataMessage = mDataRoot.get("message");
			if (mDataMessage != null && !mDataMessage.equals(""))
				LogCat.info("    Message: " + mDataMessage);
			else
				LogCat.info("    No message from the feed");
	
			Object datatables = mDataRoot.getRecord("sync").getObject("data");
			// The data node may be missing or not a Record; only a non-empty Record yields tables.
			if (datatables instanceof Record && !((Record) (datatables)).isEmpty()) {
				final RecordSet tables = ((Record) datatables).getRecordSet("table");
	
				for (Record table : tables) {
					mTables.add(new SynchronizationTable(table.get("name"), table.getInt("cache"),
							table.getRecord("records").getRecordSet("record")));
				}
			}
	
			LogCat.info("-------------------");
	
			return mTotalRecords;
		} catch (Exception e) {
			// Any failure clears the success flag before it is rethrown to the caller.
			mSuccessfull = false;
			throw e;
		} finally {
			mWorking = false;
		}
	}
	
	public void setForceTime() {
		mForceTime = null;
	}
	
	/** Read basic information from RecordSet
	 * @param json record set with records and metainformation
	 * @return - always null, errors are thrown
	 * @throws MetaErrorException - error exist and was properly readed
	 * @throws AppVersionException - application version error
	 */
	private Exception readBasic(Record json) throws NullPointerException,
			MetaErrorException, AppVersionException {
		mDataRoot = json;
		mDataMeta = mDataRoot.getRecord("meta");

		final Object error = mDataMeta.getObject("error");
		// Any value under "error" counts, and its integer value becomes the error code.
		if (error != null)
			throw new MetaErrorException(mDataMeta.getInt("error"));

		// check application version
		try {
			mDataAppversion = mDataRoot.getRecord("appversion");
			// Only a server version number greater than this app's versionCode raises the
			// exception; an equal or lower number passes.
			if (mDataAppversion != null
					&& mDataAppversion.getInt("number") > mContext.getPackageManager().getPackageInfo(
						mContext.getPackageName(), 0).versionCode) {
				throw new AppVersionException(mDataAppversion.getInt("number"),
						mDataAppversion.get("message"),
						mDataAppversion.getBool("force"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			mSuccessfull = false;
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Apply all recieved data to the models
	 * @throws IOException 
	 * @throws InvalidKeyException 
	 */
	private void apply() throws InvalidKeyException, IOException {
		for (int i = 0; i < mTables.size(); i++) {
			final SynchronizationTable tab = mTables.get(i);
			final String name = tab.getName();
			final SQLModel model = mTableModels.get(name);

			// Tables with no registered model are logged and skipped.
			if (model != null) {
				final Integer affected = tab.synchronize(model);
				if (affected != null)
					LogCat.verbose("Table `" + name
							+ "` synchronized a total of " + affected + " records");
			} else
				LogCat.error("Model handler for table `" + name
						+ "` not found");
		}
		
		// The new sync time is written only while the flag is still set; any earlier failure keeps
		// the old time, so the same changes are requested again.
		if (mSuccessfull) {
			final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
			p.edit().putString(SHARED_KEY_LAST_UPDATE, mTime).commit();
		}
	}

	
	public class MetaErrorException extends Exception {
		private static final long serialVersionUID = 1L;
		public Integer mErrorCode;

		public MetaErrorException(Integer code) {
			super();
			mErrorCode = code;
		}

		public final Integer getCode() {
			return mErrorCode;
		}
	}

	
	public class AppVersionException extends Exception {
		private static final long serialVersionUID = 1L;
		private final boolean mForce;
		private final Integer mVersion;
		private final String mMessage;

		public AppVersionException(Integer number, String message, boolean force) {
			super();
			this.mForce = force;
			this.mVersion = number;
			this.mMessage = message;
		}

		@Override
		public final String getMessage() {
			return mMessage;
		}

		public final Integer getVersion() {
			return mVersion;
		}

		public final boolean getIsForced() {
			return mForce;
		}

	}

	
	public int getTotalRecords() {
		return mTotalRecords;
	}

	
	public String getMessage() {
		return mDataMessage != null ? mDataMessage : "";
	}

	
	public ArrayList<SynchronizationTable> getTables() {
		return mTables;
	}

		
	public static void resetTime(Context context) {
		LogCat.warning("Time has been reseted!");
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// With the key removed, the next run starts from DEFAULT_TIME and requests all data again.
		sp.edit().remove(SHARED_KEY_LAST_UPDATE).commit();
	}
	
	public static String getLastSyncTime(Context context) {
		// A non-null forced time overrides the stored one.
		if (mForceTime == null) {
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			return sp.getString(SHARED_KEY_LAST_UPDATE, DEFAULT_TIME);
		}
		else
			return mForceTime;
	}

	
	public static boolean hasBeenCompletedAtLeastOnce(Context context) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(SHARED_KEY_LAST_UPDATE, DEFAULT_TIME) != DEFAULT_TIME;
	}

	
	public Context getContext() {
		return this.mContext;
	}
	
	/**
	 * Execute reading
	 * 
	 * @param minDuration - minimal required time to execute
	 * @param listener - to handle events
	 * @throws Exception 
	 */
	public void execute( Integer minDuration, final SyncListener listener ) throws MetaErrorException, AppVersionException, Exception {
		long starttime = System.currentTimeMillis();
		
		// postData() supplies the body sent with the request.
		execute( listener != null ? listener.postData() : null );
		
		// The listener may replace the table list before it is applied.
		if(listener != null )
			mTables = listener.onAfterExecute(getContext(), mTables);
		
		apply();

		// The call is padded to at least minDuration milliseconds; for example, 2000 ms requested
		// and 500 ms taken gives a 1500 ms sleep.
		if( minDuration != null ) {
			long endtime = System.currentTimeMillis();
			long amount = minDuration - (endtime - starttime);
			if( amount > 0 ) {
				Thread.currentThread().sleep(amount);
			}
		}
	}
	
	/**
	 * Execute reading in task
	 * 
	 * @param minDuration - minimal required time to execute
	 * @param listener - to handle events
	 */
	public void executeAsync( final Integer minDuration, final SyncListener listener ) {

		new RemoteAsyncTask<Exception>() {

			@Override
			protected void onPreExecute() {
				listener.onPreExecute();
			}
			
			protected void onStarted() { }
			
			@Override
			protected void onCancelled() { }
			
			@Override
			protected Exception doInBackground() throws Exception {
				// Meta and version errors are returned as values so onSuccess can pass them to the
				// listener; any other exception leaves doInBackground.
				try {
					Synchronization.this.execute(minDuration, listener );
					onStarted();
				}
				catch(MetaErrorException e)
				{
					return e;
				}
				catch(AppVersionException e)
				{
					return e;
				}
				
				// Valid marks success, because the result type is Exception.
				return new Valid();
			}
			
			
			@Override
			protected void onError_NoNetwork() {
				listener.onError_NoNetwork(Synchronization.this.getContext());
			}
			
			
			@Override
			protected void onError_NetworkTimeout() {
				listener.onError_Unknown(Synchronization.this.getContext());
			}
			
			
			@Override
			protected void onError_Other( Exception e ) {
				listener.onError_Unknown(Synchronization.this.getContext());
			}
			
			
			@Override
			protected void onSuccess( Exception exception ) {
				
				boolean handled = false;
				if( exception instanceof Valid )
					handled = true;
				else if( exception instanceof MetaErrorException ) {
					MetaErrorException metaError = (MetaErrorException) exception;
					handled = listener.onError_Meta( Synchronization.this.getContext(), metaError.getCode(), metaError );
				}
				else if( exception instanceof AppVersionException ) {
					AppVersionException versionError = (AppVersionException) exception;
					handled = listener.onAppVersionMissmatch( Synchronization.this.getContext(), versionError.getVersion(), versionError.getMessage(), versionError.getIsForced(), versionError );
				}
				
				// onCompleted is called only for success or for an error the listener reports as
				// handled; otherwise the run is marked unsuccessful.
				if( handled )
					listener.onCompleted( Synchronization.this.getContext(), Synchronization.this.getTables(), Synchronization.this.getMessage(), Synchronization.this.mDataRoot );
				else
					Synchronization.this.mSuccessfull = false;
			}
		}.execute(getContext(), null);
	}
	
	
	/**
	 * Valid value sort of, it is used to avoid not having exception type (return value is Exception)
	 */
	private class Valid extends Exception
	{
		private static final long	serialVersionUID	= 1L;
	}
	

	/**
	 * Interface to listen to changes in thread
	 */
	public interface SyncListener {
		/** Error reported by the server */
		public boolean onError_Meta( Context context, int code, MetaErrorException e );
		/** No network */
		public void onError_NoNetwork( Context context );
		/** Different app version */
		public boolean onAppVersionMissmatch( Context context, Integer version, String message, boolean forced, AppVersionException e );
		/** Error in other form */
		public void onError_Unknown( Context context );
		
		/** Fires before execution start */
		public void onPreExecute();
		/** Supplies data sent with the request */
		public Record postData();
		/** Fires before saving data */
		public ArrayList<SynchronizationTable> onAfterExecute( Context context, ArrayList<SynchronizationTable> tables );
		
		/** Fires when saving successfull*/
		public void onCompleted( Context context, ArrayList<SynchronizationTable> tables, String message, Record data );
	}
	
	
	/**
	 * Record is basic structure over one record
	 * It includes id, fields and action (insert, update, delete)
	 */
	public class SynchronizationRecord {

		public static final int INSERT = 1;
		public static final int UPDATE = 2;
		public static final int DELETE = 3;
		private final Integer mId;
		private final Integer mType;
		private final Record mFields;

		
		/** Construct
		 * @param id - records id
		 * @param type - operation type
		 * @param record - data content
		 */
		public SynchronizationRecord(Integer id, String type, Record record) {
			// An unrecognized type is treated as UPDATE.
			Integer intType = UPDATE;
			if (type.equals("INSERT")) {
				intType = INSERT;
			} else if (type.equals("UPDATE")) {
				intType = UPDATE;
			} else if (type.equals("DELETE")) {
				intType = DELETE;
			}

			this.mId = id;
			this.mType = intType;
			this.mFields = loadFields(record);
		}
		
		
		/**
		 * Merge the record id with the given fields
		 * @param record fields with data
		 * @return loaded record
		 */
		private Record loadFields(Record record) {
			// Adds the record id to the fields so save() gets it along with the data.
			return new Record("id", mId).merge(record);
		}
		
		/**
		 * Save all data into given model
		 * RecordSet must have ID!!
		 *
		 * @param model - model that has the same table as record
		 */
		public void execute( SQLModel model ) {
			if( model != null ) {
				try {
					switch (mType) {
						// Both INSERT and UPDATE go through save().
						case UPDATE: 	// update
						case INSERT:
						{
							model.save( mFields );				
							break;
						}
						case DELETE: {
							model.delete( mId );
							break;
						}
					}
				} catch (Exception e) {
					LogCat.error("" + e.toString() + ": " + e.getMessage());
					mSuccessfull = false;
					e.printStackTrace();
				}
			}
		}
		
		public Integer getId() {
			return mId;
		}
		
		public Integer getType() {
			return mType;
		}
		
		public Record getFields() {
			return mFields;
		}
	}

	
	/**
	 * Wrapper for synchronizable table
	 * Basic structure: $sync->tables[n]->records[k]->fields
	 * 
	 * It enables synchronization of one table. Handling: id, local save, filling 
	 */
	public class SynchronizationTable {

		private final ArrayList<SynchronizationRecord> mRecords = new ArrayList<Synchronization.SynchronizationRecord>();
		private final String mName;
		private final Integer mCache;

		public SynchronizationTable(String name, Integer cache, RecordSet records) {
			this.mName = name;
			this.mCache = cache;

			for (Record r : records) {
				this.mRecords.add(new SynchronizationRecord(r.getInt("id"), r.get("type"), r.getRecord("fields")));
			}
		}

		public Integer synchronize(SQLModel model) throws InvalidKeyException, IOException {
			final RecordSet records = new RecordSet();
			final Integer amount = mRecords.size();

			if (model != null) {
				for (int i = 0; i < amount; i++) {
					final SynchronizationRecord syncRecord = mRecords.get(i);
					final Integer type = syncRecord.mType;
					// Inserts and updates are collected and saved in one batch. A delete first
					// saves the records collected before it, so the changes keep their feed order.
					switch (type) {
					case SynchronizationRecord.UPDATE: // update
					case SynchronizationRecord.INSERT:
						records.add(syncRecord.mFields);
						break;
					case SynchronizationRecord.DELETE: {
						model.saveAll(records);
						records.clear();
						model.delete(syncRecord.mId);
						break;
					}
					}
				}

				// Save to database
				model.saveAll(records);

				// Apply cache
				if (mCache > 0)
					model.truncateCache(mCache);

				// The count includes deleted records as well as saved ones.
				return amount;
			} else
				LogCat.error("Error in model while synchronizing table "
						+ mName);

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
}
