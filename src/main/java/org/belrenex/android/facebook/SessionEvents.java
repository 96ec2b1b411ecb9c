/*
 * Static publish/subscribe hub for Facebook session events. Listeners register on one of two lists
 * and are called synchronously, on the caller's thread, by the notify methods. It is used to
 * persist or clear the stored session and to resume a post after login.
 */
package org.belrenex.android.facebook;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Process-wide listener registries; listeners are called in registration order.
 */
public class SessionEvents
{
    public static interface LogoutListener
    {

        public abstract void onLogout();
    }

    public static interface AuthListener
    {

        public abstract void onAuthSucceed();

        public abstract void onAuthFailed(String s);
    }


    /**
     * Auth callbacks iterate over a copy, so a listener may remove itself from inside its callback.
     */
    private static LinkedList authListeners = new LinkedList();
    private static LinkedList logoutListeners = new LinkedList();


    public static void addAuthListener(AuthListener listener)
    {
        authListeners.add(listener);
    }

    public static void removeAuthListener(AuthListener listener)
    {
        // LinkedList.remove drops only the first equal entry, so a listener added twice needs two
        // removals.
        authListeners.remove(listener);
    }

    public static void addLogoutListener(LogoutListener listener)
    {
        logoutListeners.add(listener);
    }

    public static void notifyAuthSucceeded()
    {
        for(Iterator iterator = new LinkedList(authListeners).iterator(); iterator.hasNext(); ((AuthListener)iterator.next()).onAuthSucceed());
    }

    public static void notifyAuthFailed(String error)
    {
        for(Iterator iterator = new LinkedList(authListeners).iterator(); iterator.hasNext(); ((AuthListener)iterator.next()).onAuthFailed(error));
    }

    public static void notifyLogout()
    {
        // Unlike the auth notifications, this iterates the live list, so a logout listener must
        // not change logoutListeners while it runs.
        for(Iterator iterator = logoutListeners.iterator(); iterator.hasNext(); ((LogoutListener)iterator.next()).onLogout());
    }

}
