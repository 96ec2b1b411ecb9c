/*
 * Empty abstract base, extended by FacebookConnector.LogoutRequestListener; it declares no
 * members.
 */
package org.belrenex.android.facebook;

public abstract class BaseRequestListener {
}
