/*
 * Collects ContentProviderOperations and hands them to the Callback as one list once a second
 * passes with no new additions. Every add or addAll cancels the pending Timer and starts a fresh
 * one, so a steady stream of operations keeps postponing the flush. All access to the list is
 * synchronized on the list itself.
 */
package com.syvetia.gomel.andy.chat.util;

import android.content.ContentProviderOperation;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TimedBatchExecutor {

	private final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
	private final Callback task;
	private Timer timer;
	private long lastExecuted;

	public TimedBatchExecutor(final Callback task) {
		this.task = task;
		lastExecuted = System.currentTimeMillis();
	}

	public void add(final ContentProviderOperation operation) {
		synchronized (batch) {
			batch.add(operation);
			initialize();
		}
	}

	public void addAll(final ArrayList<ContentProviderOperation> values) {
		synchronized (batch) {
			batch.addAll(values);
			initialize();
		}
	}

	private void initialize() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (batch) {
					if (!batch.isEmpty()) {
						// The callback runs while the lock is held and receives the shared list,
						// which is cleared right after, so it must not keep that reference.
						task.execute(batch);
						batch.clear();
					}
					lastExecuted = System.currentTimeMillis();
				}
			}
		}, 1000);
	}

	public interface Callback {
		public void execute(final ArrayList<ContentProviderOperation> batch);
	}

}
