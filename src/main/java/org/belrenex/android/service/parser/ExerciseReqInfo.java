/*
 * Pairs a translation id with a timestamp. Both are primitive longs that read 0 until set.
 */
package org.belrenex.android.service.parser;

/**
 * A saved translation to create exercises for, with the time it was saved.
 */
public class ExerciseReqInfo {
	private long translation;
	private long timestamp;

	public long getTranslation() {
		return translation;
	}

	public void setTranslation(long translation) {
		this.translation = translation;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
