/* Stand-in for the Facebook SDK's dialog error; see Facebook. */
package com.facebook.android;

public class DialogError extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Takes only a message; the SDK's DialogError takes a message, an error code and the failing
     * URL.
     */
    public DialogError(String message) {
        super(message);
    }
}
