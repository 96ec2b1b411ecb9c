/*
 * Base of the server answer objects: an operation code and a message, filled in through the
 * setters.
 */
package org.belrenex.android.service.parser;

/**
 * Fields every server answer carries: 0 is success, anything else an error code.
 */
public class AbstractResponse {
	/**
	 * Null until set, so a test against 0 must handle an absent code.
	 */
	private Integer operationCode;
	private String message;

	public Integer getOperationCode() {
		return operationCode;
	}

	public void setOperationCode(Integer operationCode) {
		this.operationCode = operationCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
