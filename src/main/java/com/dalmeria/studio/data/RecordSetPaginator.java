package com.dalmeria.studio.data;

import android.content.Context;
import android.view.View;

import com.dalmeria.studio.RemoteAsyncTask;

/**
 * Paginates result-set(s) of a RecordSetAdapter, loading the next result-set in the
 * background and showing a footer preloader view at the end of the list.
 * 
 * It can be assigned to a RecordSetAdapter to act as
 * - an infinity loader.
 * - loading indicator for the next record(s)
 */
public abstract class RecordSetPaginator {

	/**
	 * Taken from the adapter's mPaginatorLayout on first use and kept for this paginator's
	 * lifetime.
	 */
	private View mPreloaderView = null;
	
	/**
	 * Set once an empty page arrives. Nothing here clears it, so trigger does nothing afterwards.
	 */
	private boolean mFinished = false;
	private boolean mLoading = false;
	private boolean mError = false; //set on network errors, cleared by tryAgain

	/**
	 * Triggers to load new result-set into the adapter.
	 * 
	 * The adapter's current item count is passed to getData as offset.
	 */
	
	public void trigger(final RecordSetAdapter adapter){
		//exit if previous-query is loading or an error has occurred.
		if( mLoading 
				|| mError
				|| mFinished
		) return;
		
		// Attaches the retry click listener to the footer before any loading starts. This requires
		// the adapter to have a footer layout.
		getFooterPreloader(adapter); 
		
		//start loading 
		(new RemoteAsyncTask<RecordSet>(){
			@Override protected void onPreExecute(){
				// Set when the load starts and cleared on every outcome, including cancellation,
				// so trigger cannot start a second load meanwhile.
				mLoading = true;
				RecordSetPaginator.this.onPreExecute(adapter, getFooterPreloader(adapter));
			}
			@Override protected RecordSet doInBackground() throws Exception {
				// The offset is the number of records already in the adapter. After 20 records,
				// the next request starts at offset 20.
				return getData(adapter, adapter.getCount());
			}
			@Override protected void onSuccess(RecordSet result) {
				mLoading = false;
				// Records are added before onPostExecute runs. An empty page still passes through
				// both steps before onFinished.
				adapter.add(result);
				RecordSetPaginator.this.onPostExecute(adapter, getFooterPreloader(adapter));
				//an empty result-set means there is nothing more to load
				if(result.isEmpty()){
					mFinished = true;
					onFinished(adapter, getFooterPreloader(adapter));
				}
			}
			@Override protected void onCancelled(){mLoading = false;}
			@Override protected void onError_NoNetwork(){
				// The error blocks further triggers until tryAgain, which a footer click can
				// reach.
				mError = true;
				mLoading = false;
				onError_NoActiveNetwork(adapter, getFooterPreloader(adapter));
			}
			@Override protected void onError_NetworkTimeout() {
				mError = true;
				mLoading = false;
				onError_NetworkError(adapter, getFooterPreloader(adapter));
			}
			@Override protected void onError_Other(Exception e) {
				mError = true;
				mLoading = false;
				onError_NetworkError(adapter, getFooterPreloader(adapter));				
			}
		}).execute(adapter.getContext(), 10);
	}
	
	/**
	 * Clears only the error flag. A finished paginator stays finished.
	 */
	public void tryAgain(RecordSetAdapter adapter){
		mError = false;
		this.trigger(adapter);
	}
	
	/**
	 * Creates the footer layout shown at the end of the list while
	 * more records are loading.
	 * @param context used to create the layout
	 */
	public abstract View getFooterPreloader(Context context);
	
	private View getFooterPreloader(final RecordSetAdapter adapter){
		if(mPreloaderView==null){
			mPreloaderView = adapter.mPaginatorLayout;
			mPreloaderView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					//retry only when the subclass agrees
					if(!mLoading && RecordSetPaginator.this.onTryAgain(adapter, getFooterPreloader(adapter))) 
						RecordSetPaginator.this.tryAgain(adapter);
				}
			});
		}
		return mPreloaderView;
	}

	/**
	 * Null until trigger or a footer retry has run.
	 */
	public View getFooterPreloader(){
		return mPreloaderView;			
	}

	protected abstract RecordSet getData(RecordSetAdapter adapter, int offset) throws Exception;
	
	/**
	 * (All)records have been fetched.
	 * @param footerView never null.
	 */
	protected abstract void onFinished(RecordSetAdapter adapter, View footerView);
	
	/**
	 * When posting query to server.
	 * After application has reached the end.
	 */
	protected abstract void onPreExecute(RecordSetAdapter adapter, View footerView);
	
	/**
	 * Same case as above where your paginator's getData has loaded results.
	 */
	protected abstract void onPostExecute(RecordSetAdapter adapter, View footerView);
	
	/**
	 * Network Error or other failure while loading. This type of error occurs
	 * when your device is connected with network but loading still fails.
	 */
	protected abstract void onError_NetworkError(RecordSetAdapter adapter, View footerView);
	
	/**
	 * No Active Network found. This type of error will occur when your device
	 * is not connected to an active network [Wifi/Cellular]. You can use popup
	 * toast or directly display the alert about failure.
	 */
	protected abstract void onError_NoActiveNetwork(RecordSetAdapter adapter, View footerView);
	
	/**
	 * Called when the footer view is clicked while nothing is loading.
	 * Return true to try loading the results again.
	 */
	protected abstract boolean onTryAgain(RecordSetAdapter adapter, View footerView);
}
