package org.belrenex.android.facebook;

class FacebookConnector$LogoutRequestListener$1
    implements Runnable
{


    /**
     * Broadcasts logout, which makes every registered SessionListener clear its stored session.
     */
    public void run()
    {
        SessionEvents.notifyLogout();
    }
}
