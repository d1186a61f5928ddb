/*
 * Wraps an AsyncTask with a network check, an optional timeout and a progress dialog, and sorts
 * the outcome into one callback. Whichever comes first calls finish(): the end of the background
 * job, the timeout runnable or cancel(). The mFinished flag then turns every later call into a
 * no-op. It is never reset, so one instance serves one execution.
 */
package com.dalmeria.studio;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

/**
 * A background job that talks to the network. execute(context, timeout) runs onPreExecute on the
 * calling (UI) thread and doInBackground() off it; then exactly one of onSuccess, onError_NoNetwork
 * (no active network, unknown host or refused connection), onError_NetworkTimeout (a socket
 * timeout, or timeout seconds passed), onError_Other or onCancelled runs on the UI thread, after
 * the progress dialog has been closed.
 */
public abstract class RemoteAsyncTask<R> {
	private static final int DONE = 0, TIMEOUT = 1, CANCELLED = 2;

	/**
	 * Bound to the main looper, so the timeout runnable, and with it finish(TIMEOUT), runs on the
	 * UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AsyncTask<Void, Void, Void> mTask;
	private Dialog mProgressDialog;
	private Runnable mTimeout;
	private boolean mFinished, mNoNetwork;
	private R mResult;
	private Exception mError;

	protected abstract R doInBackground() throws Exception;

	protected void onPreExecute() {}

	protected void onSuccess(R result) {}

	protected void onCancelled() {}

	protected void onError_NoNetwork() {}

	protected void onError_NetworkTimeout() {}

	protected void onError_Other(Exception e) {}

	/** True runs the task on AsyncTask's thread pool, false on its serial executor. */
	protected boolean useThreadPool() {
		return true;
	}

	/** Starts the task; timeout is in seconds, null for none. */
	public void execute(final Context context, Integer timeout) {
		onPreExecute();
		mTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The connection check runs off the UI thread; with no network the job is skipped,
				// and finish later reports onError_NoNetwork.
				mNoNetwork = !Global.hasNetworkConnection(context);
				try {
					if (!mNoNetwork)
						mResult = RemoteAsyncTask.this.doInBackground();
				} catch (Exception e) {
					mError = e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void nothing) {
				finish(DONE);
			}
		};
		if (timeout != null) {
			mTimeout = new Runnable() {
				@Override
				public void run() {
					// cancel(true) interrupts the worker, and the outcome is reported as a timeout
					// even if the job would still have succeeded.
					mTask.cancel(true);
					finish(TIMEOUT);
				}
			};
			// Seconds become milliseconds as a long, so 30 gives 30000 ms.
			mHandler.postDelayed(mTimeout, timeout * 1000L);
		}
		if (useThreadPool())
			mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			mTask.execute();
	}

	public RemoteAsyncTask<R> getTask() {
		return this;
	}

	/** The dialog shown while the task runs; it is dismissed when the task ends. */
	public void setProgressDialog(Dialog dialog) {
		mProgressDialog = dialog;
	}

	public void cancel() {
		if (mTask != null)
			mTask.cancel(true);
		finish(CANCELLED);
	}

	private void finish(int outcome) {
		if (mFinished)
			return;
		// The flag is set before any callback, so a callback that calls cancel() cannot report a
		// second outcome.
		mFinished = true;
		mHandler.removeCallbacks(mTimeout);
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		if (outcome == CANCELLED)
			onCancelled();
		else if (outcome == TIMEOUT || mError instanceof InterruptedIOException)
			onError_NetworkTimeout();
		else if (mNoNetwork || mError instanceof UnknownHostException || mError instanceof ConnectException)
			onError_NoNetwork();
		else if (mError != null)
			onError_Other(mError);
		else
			onSuccess(mResult);
	}
}
