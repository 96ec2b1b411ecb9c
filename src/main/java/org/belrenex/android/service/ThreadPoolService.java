/*
 * Runs each start intent on a fixed pool of two threads. onHandleIntent is called there, and the
 * intent's start id is stopped afterwards.
 */
package org.belrenex.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Like an intent service, but each intent runs on a pool thread, so long loads run side by side.
 */
public abstract class ThreadPoolService extends Service {
	private final String name;
	private ExecutorService executor;

	public ThreadPoolService(String name) {
		this.name = name;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// At most two intents run at once, and later ones wait in the executor's queue.
		executor = Executors.newFixedThreadPool(2);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName(name);
				try {
					onHandleIntent(intent);
				} finally {
					// In finally, so the start id is released even when onHandleIntent throws.
					// stopSelf with a start id stops the service only if that id is the most
					// recent start.
					stopSelf(startId);
				}
			}
		});
		// Not sticky: if the process is killed, intents are not delivered again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected abstract void onHandleIntent(Intent intent);
}
