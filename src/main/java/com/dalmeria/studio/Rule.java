/*
 * Checks one form field against one rule code and returns the rule's message on failure or null on
 * success; setView must attach the field before validates is called.
 */
package com.dalmeria.studio;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

public class Rule {
	private final String mMessage;
	private final int mRule;

	private View mView;

	public final static int NOT_EMPTY = 1;
	public final static int EMAIL = 2;
	public final static int NUMERIC = 3;
	public final static int POSITIVE = 4;
	public final static int FILESAFE = 5;

	public Rule(int rule, String message) {
		mMessage = message;
		mRule = rule;
	}

	public void setView(View view) {
		mView = view;
	}

	public View getView() {
		return mView;
	}

	/**
	 * EditText text is trimmed before checking, and any exception, such as a non-numeric value for
	 * NUMERIC or POSITIVE, counts as failure. Views of other types, or none, always pass.
	 */
	public String validates() {
		try {
			String input = "";
			if (mView instanceof EditText) {
				input = ((EditText) mView).getText().toString().trim();

				switch (mRule) {
					case NOT_EMPTY:
						if (input.equals(""))
							return mMessage;
						break;
					case EMAIL:
						if (!android.util.Patterns.EMAIL_ADDRESS.matcher(input).matches())
							return mMessage;
						break;
					case NUMERIC:
						Integer.parseInt(input);
						break;
					case POSITIVE:
						// e.g. "0" fails, "12" passes.
						if (Integer.parseInt(input) < 1)
							return mMessage;
						break;
					case FILESAFE:
						// Only letters, digits, underscores and spaces pass: "my file_1" passes,
						// "a.txt" fails.
						if (input == null || Global.match("^[a-zA-Z0-9_ ]+$", input, 0) == null)
							return mMessage;
				}
			}
			else if (mView instanceof CheckBox) {
				// A checkbox only supports NOT_EMPTY, which requires it to be checked.
				switch (mRule) {
					case NOT_EMPTY:
						if (!((CheckBox) mView).isChecked())
							return mMessage;
						break;
				}
			}
		}
		catch (Exception e) {
			return mMessage;
		}

		return null;
	}
}
