/* Stand-in for the Facebook SDK's service error; see Facebook. */
package com.facebook.android;

public class FacebookError extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Takes only a message; the SDK's FacebookError also has a form taking an error type and code.
     */
    public FacebookError(String message) {
        super(message);
    }
}
