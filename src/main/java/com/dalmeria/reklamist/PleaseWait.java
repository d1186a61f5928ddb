/*
 * Wraps one background job as a RemoteAsyncTask that shows a cancelable progress dialog and
 * reports network failures as toasts. Subclasses supply doInBackground and onSuccess, and may
 * override onInstant, defineMessage and defineTimeout. execute first lets onInstant skip the task
 * entirely, then starts it with the chosen timeout.
 */
package com.dalmeria.reklamist;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.RemoteAsyncTask;

public abstract class PleaseWait<RESULT> {

	private boolean mShowProgress = true;

	public PleaseWait(DalmeriaActivity context, boolean execute) {
		this(context, execute, true);
	}

	public PleaseWait(DalmeriaActivity context) {
		this(context, true, true);
	}

	/**
	 * With execute true, the task starts inside this constructor, before a subclass's own field
	 * initializers have run, so overridden hooks called from execute must not depend on them.
	 */
	public PleaseWait(DalmeriaActivity context, boolean execute, boolean showProgress) {
		mShowProgress = showProgress;

		if (execute) {
			execute(context);
		}
	}

	public void execute(DalmeriaActivity context) {

		if (onInstant(context)) {
			return; // task finished instantly, quit
		}

		int timeout = defineTimeout();
		RemoteAsyncTask<RESULT> task = getTask(context);

		// A timeout of -1, the default from defineTimeout, means the configured _network_timeout
		// is used instead.
		if (timeout == -1) {
			task.execute(context, Config.getInt(R.string._network_timeout, context));
		} else {
			task.execute(context, timeout);
		}
	}

	public abstract RESULT doInBackground() throws Exception;
	public abstract void onSuccess(RESULT result);

	protected boolean onInstant(DalmeriaActivity context) {
		// implement this method if need to check
		// calculation cache or data from RAM etc.
		// return true if AsyncTask should not be executed
		return false;
	}

	protected int defineMessage() {
		return R.string.Please_wait_;
	}

	protected int defineTimeout() {
		return -1;
	};

	@SuppressWarnings("unchecked")
	private RemoteAsyncTask<RESULT> getTask(final DalmeriaActivity context) {
		return new RemoteAsyncTask<RESULT>() {

			@Override
			protected void onPreExecute() {
				if (mShowProgress) {
					// The dialog text comes from defineMessage, which is R.string.Please_wait_
					// unless overridden.
					setProgressDialog(context.showCancelableDialog(getTask(),
							context.getString(defineMessage())));
				}
			}

			@Override
			protected RESULT doInBackground() throws Exception {
				return PleaseWait.this.doInBackground();
			}

			@Override
			protected void onSuccess(RESULT result) {
				PleaseWait.this.onSuccess(result);
			}

			@Override
			protected void onCancelled() {
			}

			@Override
			protected void onError_NoNetwork() {
				context.showToast(R.string.network_unavailable);
			}

			@Override
			protected void onError_NetworkTimeout() {
				context.showToast(R.string.network_error_occured);
			}

			@Override
			protected void onError_Other(Exception e) {
				// Timeouts and other errors share one message; only other errors also print a
				// stack trace.
				context.showToast(R.string.network_error_occured);
				e.printStackTrace();
			}

			@Override
			protected boolean useThreadPool() {
				return false;
			}
		};
	}
}
