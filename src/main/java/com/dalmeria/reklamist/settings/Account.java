/*
 * Keeps the login state in shared storage as a token and a username. A user counts as logged in
 * whenever the stored token is non-empty, and a missing key reads back as an empty string.
 */
package com.dalmeria.reklamist.settings;

import android.content.Context;

import com.dalmeria.studio.data.SharedStorage;

public class Account {

	private static final String SPKEY_TOKEN = "account_token";
	private static final String SPKEY_USERNAME = "account_username";

	public static void login( Context context,String username,String token ) {
		SharedStorage.put( context,SPKEY_TOKEN,token );
		SharedStorage.put( context,SPKEY_USERNAME,username );
	}

	public static void logout( Context context ) {
		// Only the token is removed; the username stays stored.
		SharedStorage.remove( context,SPKEY_TOKEN );
	}

	public static String getToken( Context context ) {
		return SharedStorage.getString( context,SPKEY_TOKEN,"" );
	}

	public static String getUsername( Context context ) {
		return SharedStorage.getString( context,SPKEY_USERNAME,"" );
	}

	public static boolean isLoggedIn( Context context ) {
		return !getToken( context ).equals( "" );
	}
}
