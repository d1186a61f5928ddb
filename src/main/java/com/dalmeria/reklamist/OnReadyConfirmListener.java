/*
 * Adapts a popup's ready callback into a yes/no confirm dialog. Subclasses fill the content and
 * handle confirmation, while no simply dismisses.
 */
package com.dalmeria.reklamist;

import android.app.AlertDialog;
import android.view.View;

import com.dalmeria.studio.PopupDialog;

public abstract class OnReadyConfirmListener implements PopupDialog.OnReadyListener {

	public abstract void onReady(final AlertDialog dialog, final View content, Object... params);

	@Override
	public void onReady(final AlertDialog dialog, final View content) {
		// The variadic hook runs first, with false as its single extra parameter, before the
		// buttons are wired.
		onReady(dialog, content, false);

		// If the layout lacks btn_yes or btn_no, the resulting exception is swallowed, so dialogs
		// missing either button still open.
		try {
			content.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					onConfirm(dialog, content);
				}
			});

		} catch (Exception e) {
		}

		try {
			content.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});

		} catch (Exception e) {
		}

	}

	public abstract void onConfirm(final AlertDialog dialog, final View content);
}
