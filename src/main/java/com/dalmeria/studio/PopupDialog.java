/*
 * Builds an AlertDialog, fills it and shows it inside the constructor, so making the object is
 * showing the dialog. The content becomes a body view. The body goes into the template's content
 * view when a template is named. The title goes into the template's title view, or else into the
 * dialog's own title bar. A footer button and a cancel view both close the dialog. Subclasses
 * steer each step only through the get...() hooks, which the constructor reads while it runs.
 */
package com.dalmeria.studio;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A dialog that is shown as soon as it is made. Its content is a layout id, or a message (a
 * String, or a string resource id) shown in the message layout. Subclasses name the layouts and
 * views through the get...() hooks; 0 means none. The dialog's view is the template layout with
 * the content in its content view, or the content alone when there is no template.
 */
public class PopupDialog {

	/** Called once the dialog shows; content is the dialog's view (template and content). */
	public interface OnReadyListener {
		void onReady(AlertDialog dialog, View content);
	}

	public PopupDialog(DalmeriaActivity context, int title, Object content, boolean cancelable, OnReadyListener readyListener) {
		// The title resource id is resolved here, so both constructors share one path.
		this(context, context.getString(title), content, cancelable, readyListener);
	}

	public PopupDialog(DalmeriaActivity context, String title, Object content, boolean cancelable, OnReadyListener readyListener) {
		final LayoutInflater inflater = context.getLayoutInflater();
		final AlertDialog dialog = new AlertDialog.Builder(context).setCancelable(cancelable).create();

		View body;
		// An Integer is first asked for its resource type: a layout id inflates as the body, and
		// any other Integer falls through and is read as a string resource, so an Integer content
		// must be a valid resource id.
		if (content instanceof Integer && "layout".equals(context.getResources().getResourceTypeName((Integer) content))) {
			body = inflater.inflate((Integer) content, null);
		} else {
			body = getMessageLayout() != 0 ? inflater.inflate(getMessageLayout(), null) : new TextView(context);
			// With a message layout, getMessageId names the TextView inside it; with none, the
			// body itself is the bare TextView.
			final TextView message = getMessageId() != 0 ? (TextView) body.findViewById(getMessageId()) : (TextView) body;
			// Content that is not an Integer goes through String.valueOf, so null shows as "null".
			message.setText(content instanceof Integer ? context.getString((Integer) content) : String.valueOf(content));
		}
		View view = body;
		if (getTemplateLayout() != 0) {
			view = inflater.inflate(getTemplateLayout(), null);
			((ViewGroup) view.findViewById(getContentId())).addView(body);
		}
		if (getTitleId() != 0)
			((TextView) view.findViewById(getTitleId())).setText(title);
		else
			dialog.setTitle(title);

		final View.OnClickListener dismiss = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		};
		if (getCancelId() != 0)
			view.findViewById(getCancelId()).setOnClickListener(dismiss);
		// Both hooks must be non-zero for a button; the one dismiss listener serves this button
		// and the cancel view alike.
		if (getFooterId() != 0 && getButtonLayout() != 0) {
			final ViewGroup footer = (ViewGroup) view.findViewById(getFooterId());
			// Inflating against the footer gives the button the footer's layout params without
			// attaching it, so it is added exactly once, on the next line.
			final View button = inflater.inflate(getButtonLayout(), footer, false);
			footer.addView(button);
			button.setOnClickListener(dismiss);
		}

		dialog.setView(view);
		dialog.show();
		// The listener runs after show(), so the dialog is on screen and its views are attached
		// when it is called.
		if (readyListener != null)
			readyListener.onReady(dialog, view);
	}

	/** The layout around the content, holding the title, content and footer views. */
	protected int getTemplateLayout() {return 0;}

	/** The layout of a message content, holding the message view. */
	protected int getMessageLayout() {return 0;}

	/** A button put into the footer view; a click closes the dialog. */
	protected int getButtonLayout() {return 0;}

	protected int getTitleId() {return 0;}

	protected int getMessageId() {return 0;}

	protected int getContentId() {return 0;}

	protected int getFooterId() {return 0;}

	/** A view of the template that closes the dialog. */
	protected int getCancelId() {return 0;}
}
