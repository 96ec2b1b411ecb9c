/*
 * Checked exception that carries only a message, so callers must catch it or declare it.
 */
package org.belrenex.android.limitation;

/**
 * Thrown when the free version has used up its articles.
 */
public class LimitationException extends Exception {
	private static final long serialVersionUID = 1L;

	public LimitationException(String message) {
		super(message);
	}
}
