package com.welvavia.feedlyremotelib;

import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Base of the library's background tasks: the platform AsyncTask, plus an executor that runs its
 * tasks one at a time on the shared pool.
 */
public abstract class FeedlyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/**
	 * Runs the submitted tasks one after another, in order, on AsyncTask's thread pool.
	 */
	public static class SerialExecutor implements Executor {
		private final ArrayDeque<Runnable> fTasks = new ArrayDeque<Runnable>();
		private Runnable fActive;

		@Override
		public synchronized void execute(final Runnable r) {
			fTasks.offer(new Runnable() {
				@Override
				public void run() {
					try {
						r.run();
					} finally {
						// In a finally block, so a task that throws still lets the next one start.
						scheduleNext();
					}
				}
			});
			// Starts a run only when idle; otherwise the running task's finally picks this one up.
			if (fActive == null) {
				scheduleNext();
			}
		}

		/**
		 * Synchronized with execute so the queue and fActive change together.
		 */
		private synchronized void scheduleNext() {
			fActive = fTasks.poll();
			if (fActive != null) {
				THREAD_POOL_EXECUTOR.execute(fActive);
			}
		}
	}
}
