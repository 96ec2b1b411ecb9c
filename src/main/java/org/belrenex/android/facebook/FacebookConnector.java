package org.belrenex.android.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one Facebook instance and keeps the stored session in step with auth and logout events
 * from SessionEvents.
 */
public class FacebookConnector {

    private Facebook facebook = null;
    private Context context;
    private SessionListener sessionListener = new SessionListener();
    private Handler handler;
    private String lastResponse;
    private String[] permissions;
    private Activity activity;

    public FacebookConnector(String apiId, Activity activity, Context context, String[] permissions) {
        facebook = new Facebook(apiId);
        // Loads whatever session SessionListener.onAuthSucceed saved earlier through SessionStore.
        SessionStore.restore(facebook, context);
        // SessionEvents holds listeners statically, so each connector constructed adds one more
        // listener pair.
        SessionEvents.addAuthListener(sessionListener);
        SessionEvents.addLogoutListener(sessionListener);
        this.context = context;
        this.permissions = permissions;
        handler = new Handler();
        this.activity = activity;
    }

    /**
     * Starts login only when facebook.isSessionValid() is false; the outcome arrives through
     * LoginDialogListener as SessionEvents broadcasts.
     */
    public void login() {
        if (!facebook.isSessionValid()) {
            facebook.authorize(activity, permissions, new LoginDialogListener());
        }
    }

    public void postToFeed(String msg, String linkName, String url, String description, String imgUrl, String androidAppLink, String nameAndroidAppLink) {
        // Without a valid session nothing is posted or queued; login starts instead and the caller
        // has to post again.
        if (facebook.isSessionValid()) {

            Bundle parameters = new Bundle();
            if (msg != null) {
                parameters.putString("message", msg);
            } else {
                // A null message is sent as an empty string, while the other null fields are
                // simply left out of the request.
                parameters.putString("message", "");
            }
            if (linkName != null)
                parameters.putString("name", linkName);
            if (url != null)
                parameters.putString("link", url);
            if (description != null)
                parameters.putString("description", description);
            if (imgUrl != null)
                parameters.putString("picture", imgUrl);
            try {
                JSONObject actions = new JSONObject();
                // JSONObject.put with a null value removes the key, so null action values produce
                // fewer keys, down to "{}".
                actions.put("name", nameAndroidAppLink);
                actions.put("link", androidAppLink);
                parameters.putString("actions", actions.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The response text is read later by FacebookPostActivity.resultRunnable; an
            // IOException leaves it null, which is reported as not posted.
            lastResponse = null;
            try {
                lastResponse = facebook.request("me/feed", parameters, "POST");
                System.out.println(lastResponse);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            login();
        }
    }

    public String getLastResponse() {
        return lastResponse;
    }

    /**
     * Turns the DialogListener callbacks into SessionEvents broadcasts; a cancel is reported as a
     * failure with "Action Canceled".
     */
    private final class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
            SessionEvents.notifyAuthSucceeded();
        }

        public void onFacebookError(FacebookError error) {
            SessionEvents.notifyAuthFailed(error.getMessage());
        }

        public void onError(DialogError error) {
            SessionEvents.notifyAuthFailed(error.getMessage());
        }

        public void onCancel() {
            SessionEvents.notifyAuthFailed("Action Canceled");
        }
    }

    /**
     * Saves the session on auth success and clears it on logout; a failed auth leaves the store
     * untouched.
     */
    private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

        @Override
        public void onAuthSucceed() {
            SessionStore.save(facebook, context);
        }

        @Override
        public void onAuthFailed( String error) {
        }

        @Override
        public void onLogout() {
            SessionStore.clear(context);
        }

    }

    public class LogoutRequestListener extends BaseRequestListener {

        private final class LogoutNotifier implements Runnable {

            /**
             * Broadcasts logout, which makes every registered SessionListener clear its stored
             * session.
             */
            public void run() {
                SessionEvents.notifyLogout();
            }
        }
    }

    public Facebook getFacebook() {
        return facebook;
    }

}
