/*
 * Builds the session manager, HTTP client and sync manager once per process and hands them to
 * other code, with the application itself reachable through a static accessor. The static instance
 * is assigned in onCreate before anything else is built, so getInstance returns null until the
 * platform has created the application. A flag set from the sync listener records that the first
 * sync cycle ended, and isDataLoaded reads it.
 */
package org.belrenex.android;

import android.app.Application;

import org.belrenex.android.data.DataSync;
import org.belrenex.android.data.SyncListener;
import org.belrenex.android.service.network.HttpService;
import org.belrenex.android.session.SessionManager;

/**
 * Creates and joins the application's singletons and starts the data sync.
 */
public class VocabApplication extends Application {
	private static VocabApplication instance;

	private SessionManager sessionManager;
	private HttpService httpClient;
	private DataSync syncManager;
	/**
	 * Volatile so a write from the listener's thread is seen by readers on other threads without
	 * extra locking.
	 */
	private volatile boolean dataLoaded;
	private boolean launched;

	public static VocabApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so the objects built below can already reach the application through
		// getInstance.
		instance = this;
		sessionManager = new SessionManager();
		httpClient = new HttpService(this);
		syncManager = new DataSync(this);
		// The first finished (or failed) sync cycle counts as the data being loaded.
		syncManager.start(new SyncListener() {
			@Override
			public void onComplete() {
				dataLoaded = true;
			}
		});
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public HttpService getHttpClient() {
		return httpClient;
	}

	public DataSync getSyncManager() {
		return syncManager;
	}

	public boolean isDataLoaded() {
		return dataLoaded;
	}

	public void setLaunched(boolean launched) {
		this.launched = launched;
	}
}
