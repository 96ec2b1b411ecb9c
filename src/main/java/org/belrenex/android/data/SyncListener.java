/*
 * Lets callers learn when a sync cycle ends, whether it succeeded or failed.
 */
package org.belrenex.android.data;

public interface SyncListener {

	/**
	 * Callback invoked when a sync cycle has finished or failed.
	 */
	public void onComplete();
}
