/*
 * Fragment base that passes stored arguments to a reflective getData call. setData saves an array
 * of arguments in the fragment's bundle. Each onAttach invokes the public getData whose parameters
 * accept them, under DalmeriaActivity's matching rules, and onFirstResume runs at the first
 * onResume of this instance.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * A fragment of a DalmeriaActivity. setData(args...) keeps its arguments (in the fragment's
 * arguments, so they survive a re-creation) and, once the fragment is attached and before its
 * view is made, they are handed to the subclass's public getData(...) taking as many arguments.
 */
public class DalmeriaFragment<T extends DalmeriaActivity> extends Fragment {
	private static final String DATA = "_data";
	private boolean mWasResumed;

	@SuppressWarnings("unchecked")
	public T getAppActivity() {
		return (T) getActivity();
	}

	/** Finds a view in this fragment's view. */
	public View findViewById(int id) {
		// Works only once the fragment's view exists; before onCreateView or after the view is
		// destroyed, getView is null.
		return getView().findViewById(id);
	}

	public DalmeriaFragment<T> setData(Object... args) {
		final Bundle arguments = new Bundle();
		// The array and its elements must be Serializable when the fragment's state is saved.
		arguments.putSerializable(DATA, args);
		setArguments(arguments);
		return this;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		final Object[] args = getArguments() == null ? null : (Object[]) getArguments().getSerializable(DATA);
		// Runs on every attach, including after re-creation, so getData can run more than once.
		if (args != null)
			DalmeriaActivity.invoke(this, "getData", args);
	}

	@Override
	public void onResume() {
		super.onResume();
		// mWasResumed is not saved, so a re-created instance runs onFirstResume again.
		if (!mWasResumed) {
			mWasResumed = true;
			onFirstResume();
		}
	}

	/** Runs at the first onResume of this fragment. */
	protected void onFirstResume() {}
}
