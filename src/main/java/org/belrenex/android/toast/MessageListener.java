/*
 * A single callback that receives the text of a failed request's message.
 */
package org.belrenex.android.toast;

/**
 * Receives the message of a failed request.
 */
public interface MessageListener {
	void onMessage(String message);
}
