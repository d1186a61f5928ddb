/*
 * Supplies PopupDialog with this app's popup layouts and view ids, passing false as the fourth
 * argument to both constructors, which take the title as a resource id or as text. The footer and
 * cancel ids are returned as 0, unlike the other getters.
 */
package com.dalmeria.reklamist;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.PopupDialog;

public class AppDialog extends PopupDialog {
	public AppDialog(DalmeriaActivity context, int title, Object content, OnReadyListener readyListener) {
		super(context, title, content, false, readyListener);
	}
	public AppDialog(DalmeriaActivity context, String title, Object content, OnReadyListener readyListener) {
		super(context, title, content, false, readyListener);
	}

	protected int getTemplateLayout(){return R.layout.z__popup;}
	protected int getMessageLayout() {return R.layout.z__popup_message;}
	protected int getButtonLayout() {return R.layout.z__popup_button;}

	protected int getTitleId() {return R.id.popup_title;}
	protected int getMessageId() {return R.id.popup_message;}
	protected int getContentId() {return R.id.popup_content;}
	protected int getFooterId() {return 0;}

	protected int getCancelId() {return 0;}
}
