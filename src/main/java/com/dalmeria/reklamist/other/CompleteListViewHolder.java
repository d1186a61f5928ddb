/*
 * Holds the text view of a single row in a list.
 */
package com.dalmeria.reklamist.other;

import android.view.View;
import android.widget.TextView;

class CompleteListViewHolder {
	public TextView mTVItem;

	public CompleteListViewHolder( View base ) {
	}
}
