/* Stand-in for the Facebook SDK's service error (obfuscated name); see com.a.a.a. */
package com.a.a;

public class e extends Exception {
    private static final long serialVersionUID = 1L;

    public e(String message) {
        super(message);
    }
}
