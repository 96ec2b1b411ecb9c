package org.belrenex.android.model;

/**
 * Statistics of one lesson session.
 */
public class SessionStats {
}
