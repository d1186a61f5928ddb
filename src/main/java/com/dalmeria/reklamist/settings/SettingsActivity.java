/*
 * Builds the account settings screen: a notification switch, call and registration buttons, and
 * then either the logged-in state with a logout button or a login form. Login input is checked
 * locally and sent to the API in a PleaseWait background task. A returned token is stored through
 * Account before the application is reset, and logout clears the token and resets the same way.
 * The field members are set only in the logged-out branch, and only the login listener reads them.
 */
package com.dalmeria.reklamist.settings;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.reklamist.API;
import com.dalmeria.reklamist.AppActivity;
import com.dalmeria.reklamist.AppStatus;
import com.dalmeria.reklamist.Header;
import com.dalmeria.reklamist.PleaseWait;
import com.dalmeria.reklamist.R;
import com.dalmeria.reklamist.models.SettingsModel;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.Rule;
import com.dalmeria.studio.data.Record;

public class SettingsActivity extends AppActivity {

	private EditText mUsernameField;
	private EditText mPasswordField;

	/**
	 * <h2>Indexless action <i>index</i></h2>
	 * <hr/>
	 * Shows the account settings screen with either the login form or the logged in state.
	 */
	public void __Index() {
		setContentView( R.layout.settings__index,Header.BACK,Header.NOTHING,R.string.left_menu_my_account );

		((TextView)findViewById( R.id.txt_teaser )).setText( new SettingsModel( this ).getTeaserForNewUser() );

		// Each tap flips the stored flag and redraws the switch from the stored value.
		onClick( R.id.btn_notifications,new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				AppStatus.setAllowNotifications( context(),!AppStatus.getAllowNotifications( context() ) );
				refreshAllowNotificationsState();
			}
		} );
		// Draws the switch once so it shows the stored state before any tap.
		refreshAllowNotificationsState();
		onClick( R.id.btn_call,new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				Intent callIntent = new Intent( Intent.ACTION_DIAL,Uri.parse( getString( R.string._phone ) ) );
				// Devices without telephony get a toast instead of the dial screen.
				if ( Global.isTelephonyEnabled( SettingsActivity.this ) ) {
					startActivity( callIntent );
				} else {
					showToast( getString( R.string.no_phone_app ) );
				}
			}
		} );
		onClick( R.id.btn_register,new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				Intent browserIntent = new Intent( Intent.ACTION_VIEW,Uri.parse( getString( R.string._registration_url ) ) );
				startActivity( browserIntent );
			}
		} );
		// The layout holds both an in and an out group; only the one matching the stored token is
		// made visible.
		if ( Account.isLoggedIn( this ) ) {
			findViewById( R.id.in ).setVisibility( View.VISIBLE );
			((TextView)findViewById( R.id.txt_loggedin )).setText( getString( R.string.You_are_logged_in_as_X,Account.getUsername( this ) ) );
			onClick( R.id.btn_logout,new View.OnClickListener() {

				@Override
				public void onClick( View v ) {
					Account.logout( context() );
					resetApplication( true );
				}
			} );
		} else {

			findViewById( R.id.out ).setVisibility( View.VISIBLE );

			mUsernameField = (EditText)prepareField( R.id.login_username,true,new Rule[] {
				new Rule( Rule.NOT_EMPTY,getString( R.string.Please_enter_your_username ) )
			} );
			mPasswordField = (EditText)prepareField( R.id.login_password,false,new Rule[] {
				new Rule( Rule.NOT_EMPTY,getString( R.string.Please_enter_your_password ) )
			} );

			mPasswordField.setTypeface( Typeface.DEFAULT );


			findViewById( R.id.btn_login ).setOnClickListener( executeLogin() );
		}

	}


	/**
	 * Returns the login button's listener; nothing is sent unless both fields pass their not-empty
	 * rules.
	 */
	private View.OnClickListener executeLogin() {
		return new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				if ( validatePreparedInputFields( mUsernameField,mPasswordField ) ) {
					new PleaseWait<Record>( context() ) {

						@Override
						public Record doInBackground() throws Exception {
							return API.login( SettingsActivity.this.context(),mUsernameField.getText().toString(),mPasswordField.getText().toString() );
						}

						@Override
						public void onSuccess( Record response ) {
							String token = response.get( "token" );
							// An empty token means the server refused the login; its message is
							// shown when present, otherwise a generic failure text.
							if ( !token.equals( "" ) ) {
								Account.login( SettingsActivity.this.context(),response.get( "name" ),token );
								SettingsActivity.this.showToast( R.string.Login_successful );
								SettingsActivity.this.resetApplication( true );
							} else {
								SettingsActivity.this.showToast( ( !response.isEmpty( "message" ) ) ? response.get( "message" ) : SettingsActivity.this.getString( R.string.Login_failed_please_check_your_username_or_password ) );
							}
						};
					};
				}
			}
		};
	}


	/**
	 * Shows the on or off switch image for the notification flag stored in AppStatus.
	 */
	private void refreshAllowNotificationsState() {
		ImageView btnAllowNotifications = ((ImageView)findViewById( R.id.chk_notifications ));
		btnAllowNotifications.setImageResource( (AppStatus.getAllowNotifications( this )) ? R.drawable.switch_on : R.drawable.switch_off );
	}
}
