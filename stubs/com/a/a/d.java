/* Stand-in for the Facebook SDK's dialog error (obfuscated name); see com.a.a.a. */
package com.a.a;

public class d extends Exception {
    private static final long serialVersionUID = 1L;

    public d(String message) {
        super(message);
    }
}
