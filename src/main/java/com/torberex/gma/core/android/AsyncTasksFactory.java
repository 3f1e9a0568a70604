/*
 * Wraps a Callback in an AsyncTask so the background work and the main-thread follow-up can be
 * written as one object. The task can be started either with the platform's default execution or
 * on a shared thread pool built here.
 */
package com.torberex.gma.core.android;

import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"WeakerAccess", "SameParameterValue", "unused"})
public class AsyncTasksFactory {

	public static <Params, Result> AsyncTask<Params, Void, Result> create(final Callback<Params, Result> callback) {

		return new AsyncTask<Params, Void, Result>() {

			// Holds whatever the callback threw in the background so onPostExecute can rethrow it
			// on the main thread.
			private Throwable error = null;

			@Override
			protected Result doInBackground(Params... params) {

				Result result = null;

				try {
					result = callback.doInBackground(this, params);
				} catch(Throwable e) {
					error = e;
				}

				return result;
			}

			@Override
			public void onPostExecute(Result result) {
				super.onPostExecute(result);

				if(error != null) {
					// The failure surfaces as a RuntimeException whose message carries the error's
					// toString, and callback.onPostExecute is skipped.
					throw new RuntimeException("Exception raised in background: " + error.toString());
				}
				callback.onPostExecute(result);
			}
		};
	}

    private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR;
    static {
        ThreadPoolExecutor defaultExecutor = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
        // With an unbounded queue, tasks beyond the busy core threads wait in line instead of
        // being rejected.
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        // Same pool sizes and keep-alive time as AsyncTask's executor, with an unbounded queue
        THREAD_POOL_EXECUTOR =  new ThreadPoolExecutor(defaultExecutor.getCorePoolSize(), defaultExecutor.getMaximumPoolSize(),
                defaultExecutor.getKeepAliveTime(TimeUnit.SECONDS), TimeUnit.SECONDS, queue);
    }

	@SafeVarargs
	public static <Params, Result> AsyncTask createAndExecuteOnExecutor(Callback<Params, Result> callback, Params... params) {
		AsyncTask<Params, Void, Result> asyncTask = create(callback);

		return asyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}

	public static <Params, Result> AsyncTask createAndExecute(Callback<Params, Result> callback, Params... params) {
		return create(callback).execute(params);
	}

	public interface Callback<Params, Result> {

		Result doInBackground(AsyncTask asyncTask, Params... params) throws Throwable;

		void onPostExecute(Result result);
	}
}
