/*
 * Unchecked exception built only from a message string, with no cause attached.
 */
package org.belrenex.android.exception;

/**
 * Failure whose message is shown to the user as it is.
 */
public class VocabRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public VocabRuntimeException(String message) {
		super(message);
	}
}
