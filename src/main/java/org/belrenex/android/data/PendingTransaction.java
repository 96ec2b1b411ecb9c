/*
 * Immutable pair of a transaction's start time and the content URI of its row, visible only within
 * its own package.
 */
package org.belrenex.android.data;

import android.net.Uri;

/**
 * A running web transaction as kept in memory: when it began and its row.
 */
class PendingTransaction {
	private final long timestamp;
	private final Uri uri;

	PendingTransaction(long timestamp, Uri uri) {
		this.timestamp = timestamp;
		this.uri = uri;
	}

	long getTimestamp() {
		return timestamp;
	}

	Uri getUri() {
		return uri;
	}
}
