package org.belrenex.android.data;

import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

import org.belrenex.android.toast.MessageListener;
import org.belrenex.android.provider.VocabUris;
import org.belrenex.android.util.AppLog;

/**
 * Coordinates all DataSynchronization activities for client.
 * 1. Resyncs failed POSTs.
 *  resyncs pending POSTs using timer + execution on completion of any other chunk;
 * 2. Periodical stat update and desired ts list update
 * 3. Provides listener semantics for external UI elements
 *
 */
public class DataSync {

	/**
	 * Bound to the Looper of the thread that constructs DataSync; scheduled runs and observer
	 * callbacks are posted to it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Declared in reverse chain order because each observer takes the next one in its constructor,
	 * so the chain runs local, then resource, then cloud.
	 */
	private final CloudObserver cloudObserver = new CloudObserver();
	private final ResourceObserver resourceObserver = new ResourceObserver(cloudObserver);
	private final LocalObserver localObserver = new LocalObserver(resourceObserver);
	private final SyncRunnable syncRunnable = new SyncRunnable();

	private Context context;
	private Set<SyncListener> listeners = new HashSet<SyncListener>();
	/**
	 * Set when a step of the chain failed and cleared by any successful step; onComplete() uses it
	 * to restart at once.
	 */
	private boolean resyncPending = false;
	
	
	
	private final class ResourceObserver extends ChainedObserver {
		
		public ResourceObserver(ChainedObserver nextObserver) {
			super(nextObserver);
		}

		@Override
		void trigger() {
			// post a stat request (gets the new list from the server)
 	        ResourceSync.postBundle(null, VocabUris.StatRequestUris.contentUri, this);
		}
		
	}
	
	/**
	 * Observer that unregisters itself on change and then triggers the next observer of the chain.
	 */
	private abstract class ChainedObserver extends ContentObserver implements MessageListener {
		
		protected ChainedObserver next;
		
		public ChainedObserver(ChainedObserver nextObserver) {
			super(handler);
			next = nextObserver;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (shouldUnregister()) {
				context.getContentResolver().unregisterContentObserver(this);
			}
			resyncPending = false;
			if (next != null) { 
				next.trigger();
			}
		}
		
		@Override
		public void onMessage(String message) {
			// Failure of a step stops the chain here. notifyListeners() below cancels the retry
			// posted here and reschedules syncRunnable 7200000 ms (2 h) later.
			context.getContentResolver().unregisterContentObserver(this);
			// scheduling a retry
			handler.postDelayed(syncRunnable, 3600000L);
			resyncPending = true;
			// notifying current and external listeners
			notifyListeners();
		}
		
		protected boolean shouldUnregister() {
			return true;
		}

		abstract void trigger();
	}
	
	private final class LocalObserver extends ChainedObserver {
		
		public LocalObserver(ChainedObserver nextObserver) {
			super(nextObserver);
		}
		
		void trigger() {
			// post again while there are still pending adds
			if (VocabDbHelper.hasPendingAdds()) {
				ResourceSync.postBundle(null, VocabUris.TsUris.contentUri, this);
			} else {
				// next is resourceObserver here, so it is never null.
				next.trigger();
			}
		};
		
		
		
	}
	
	private final class CloudObserver extends ChainedObserver {
		
		public CloudObserver() {
			super(null);
		}
		
		void trigger() {
			// fetch the updated ts list
 			ResourceSync.updateResource(VocabUris.TsUris.contentUri, this);
		};
		
		@Override
		public void onChange(boolean selfChange) {
			// super unregisters and triggers nothing since next is null, so the whole cycle has
			// finished.
			super.onChange(selfChange);
			notifyListeners();
		}
		
	}
	
	/**
	 * Starts the chain off the main thread; later steps run from observer callbacks on handler.
	 */
	private final class SyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			//start local sync
			localObserver.trigger();
			return null;
		}
	}
	
	private final class SyncRunnable implements Runnable {

		@Override
		public void run() {
			new SyncTask().execute();
		}
	}

	public DataSync(Context context) {
		super();
		this.context = context;
	}
	
	public void start(SyncListener listener) {
		start(listener, 0);
	}

	/**
	 * interval is in milliseconds. Removing first keeps at most one pending syncRunnable;
	 * listeners is a set, so adding the same one twice has no effect.
	 */
	public void start(SyncListener listener, long interval) {
		AppLog.info("Data Sync started ");
		if (listener != null) {
			listeners.add(listener);
		}
		handler.removeCallbacks(syncRunnable);
		handler.postDelayed(syncRunnable, interval);
	}

	/**
	 * Also schedules the next cycle: start(null, 7200000) cancels any pending run and waits 2
	 * hours.
	 */
	private void notifyListeners() {
		AppLog.info("Data Sync completed ");
		for (SyncListener l: listeners) {
			l.onComplete();
		}
		//set timer for next scan cycle
		start(null, 7200000L);
	}

	public void addListener(SyncListener listener) {
		listeners.add(listener);
	}

	public void removeListener(SyncListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * After a failed cycle restarts sync immediately; otherwise does nothing.
	 */
	public void onComplete() {
		if (resyncPending) {
			start(null);
		}
	}
	
}
