/*
 * Checked failure of a server call. It holds a string resource id to show the user and an optional
 * error code.
 */
package org.belrenex.android.service;

/**
 * Failure of a server call: a string resource to show and, for server answers, the operation code.
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int messageResId;
	private final Integer errorCode;

	public ServiceException(int messageResId) {
		this(messageResId, null);
	}

	public ServiceException(int messageResId, Integer errorCode) {
		// With the one-argument constructor the code is null, so the message reads "Service error
		// null".
		super("Service error " + errorCode);
		this.messageResId = messageResId;
		this.errorCode = errorCode;
	}

	public int getMessageResId() {
		return messageResId;
	}

	public Integer getErrorCode() {
		return errorCode;
	}
}
