/*
 * Binds the generic partial synchronization to this app: the sync URL, the ten local models it may
 * fill, and the screen reactions. Before the first sync a welcome popup shows once per process.
 * Missing network or a failed run shows the no-network box with a retry button, and progress goes
 * to SynchronizationProgressHanlder. Success opens the index on its latest tab and closes the
 * current activity. When the server manifest lacks an authorized entry for a logged-in user, the
 * stored login is dropped.
 */
package com.dalmeria.reklamist.sync;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.dalmeria.reklamist.AppActivity;
import com.dalmeria.reklamist.AppDialog;
import com.dalmeria.reklamist.OnReadyConfirmListener;
import com.dalmeria.reklamist.R;
import com.dalmeria.reklamist.catalogue.CatalogueModel;
import com.dalmeria.reklamist.catalogue.CataloguePageModel;
import com.dalmeria.reklamist.company.CompanyModel;
import com.dalmeria.reklamist.company.StoreModel;
import com.dalmeria.reklamist.index.IndexActivity;
import com.dalmeria.reklamist.index.SynchronizationProgressHanlder;
import com.dalmeria.reklamist.info.FaqModel;
import com.dalmeria.reklamist.models.CatalogueCategories;
import com.dalmeria.reklamist.models.Countries;
import com.dalmeria.reklamist.models.MappingModel;
import com.dalmeria.reklamist.models.PostCodes;
import com.dalmeria.reklamist.models.SettingsModel;
import com.dalmeria.reklamist.settings.Account;
import com.dalmeria.studio.Config;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.LogCat;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.SQLModel;

public class AppPartialSynchronization extends PartialSynchronization {

	/**
	 * Static, so the first-load popup appears at most once per process, across instances.
	 */
	static boolean mLoaded = false;

	@SuppressLint("ShowToast")
	public AppPartialSynchronization( Context context ) {
		super( context );
	}

	@Override
	public String defineBaseUrl() {
		// sync is appended without a separator, so the base URL resource has to end with one.
		return Config.getString( R.string._base_url,getContext() ) + "sync";
	}

	@Override
	protected SQLModel[] defineUsedModels( Context context ) {
		// Only server tables whose names match one of these models are downloaded; others in the
		// manifest are skipped.
		return new SQLModel[] {new Countries( context ),new CompanyModel( context ),new StoreModel( context ),new CatalogueCategories( context ),new CatalogueModel( context ),new CataloguePageModel( context ),new PostCodes( context ),new FaqModel( context ),new SettingsModel( context ),new MappingModel( context )};
	}

	@Override
	protected void onFirstLoad() {
		if ( getContext() instanceof AppActivity && !mLoaded ) {
			mLoaded = true;
			new AppDialog( (AppActivity)getContext(), R.string.app_name,R.layout.index__popup_first_load,new OnReadyConfirmListener() {

				@Override
				public void onReady( AlertDialog dialog,View dialogContent,Object... values ) {
				}

				@Override
				public void onConfirm( AlertDialog dialog,View dialogContent ) {
					dialog.dismiss();
				}
			} );
		}
	}

	@Override
	protected void onNetworkUnavailable() {
		((AppActivity)getContext()).findViewById( R.id.no_network_holder ).setVisibility( View.VISIBLE );

		View noNetworkBtn = ((AppActivity)getContext()).findViewById( R.id.btn_splash_no_network );
		noNetworkBtn.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				// Retry reloads the activity only once a connection exists; otherwise it just
				// tells the user again.
				if ( Global.hasNetworkConnection( getContext() ) ) {
					( (AppActivity)getContext() ).refresh();
				} else {
					( (AppActivity)getContext() ).showToast( R.string.Network_connection_still_not_avaialable );
				}
			}
		} );
	}

	@Override
	protected void onError() {
		LogCat.debug( "onError invoked" );
		// On the splash a failed run, on any launch, shows the no-network box and its retry. This
		// runs in the task, so the views are changed on the UI thread.
		if ( getContext() instanceof AppActivity ) {
			( (AppActivity)getContext() ).runOnUiThread( new Runnable() {

				@Override
				public void run() {
					onNetworkUnavailable();
				}
			} );
		}
	}

	/**
	 * Called from the background task after all pages are saved and the sync time is stored.
	 */
	@Override
	protected void onSuccess() {
		( (AppActivity)getContext() ).triggerAction( IndexActivity.class,"ShowTabCategory",IndexActivity.TAB_LATEST,true );
		( (AppActivity)getContext() ).finish();
	}

	@Override
	protected void onProgressUpdate( int percent ) {
		SynchronizationProgressHanlder.notify( this.getContext(), percent );
	}

	@Override
	protected int defineNumberOfItemsPerPage() {
		// Matches the 500 rows per page used to compute the page count.
		return 500;
	}

	@Override
	protected void onManifestReceived( Record manifest ) {
		// An empty authorized entry while logged in removes the stored token.
		if ( Account.isLoggedIn( getContext() ) && manifest.isEmpty( "authorized" ) ) {
			Account.logout( getContext() );
		}
	}
}
