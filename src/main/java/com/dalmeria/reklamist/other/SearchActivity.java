/*
 * Activity with a search action for a city or post code.
 */
package com.dalmeria.reklamist.other;

import com.dalmeria.reklamist.AppActivity;

public class SearchActivity extends AppActivity {

	public void __searchByCityorPostCode( String keyword ) {}
}
