/*
 * Stand-in for the Facebook SDK client. Not the real SDK: it signs in at once with a token of its
 * own and answers Graph API feed posts the way the service does, from what was sent, without any
 * network.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    /** Dialog callbacks: completed, service error, dialog error, cancelled. */
    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError error);

        void onError(DialogError error);

        void onCancel();
    }

    private final String appId;
    private String accessToken;
    private int posts;

    public Facebook(String appId) {
        this.appId = appId;
    }

    /** True while a session token is held. */
    public boolean isSessionValid() {
        // Only the token counts here; the SDK also treats a session as invalid once its expiry
        // time has passed.
        return accessToken != null;
    }

    /** Sets the session token; null ends the session. */
    public void setAccessToken(String token) {
        accessToken = token;
    }

    /** The session token, or null. */
    public String getAccessToken() {
        return accessToken;
    }

    /** Signs in at once and reports the new token to the listener. */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        accessToken = appId + "|" + System.currentTimeMillis();
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        listener.onComplete(values);
    }

    /** Sign-in result hand-over; this stand-in signs in without an activity result. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Graph API request. A POST to a feed answers the id of the new post; without a session, or
     * without a message or link, it answers the service's error object.
     */
    public String request(String graphPath, Bundle parameters, String method) throws IOException {
        try {
            JSONObject answer = new JSONObject();
            if (accessToken == null) {
                answer.put("error", new JSONObject().put("type", "OAuthException")
                        .put("message", "User has not authorized application " + appId));
            } else if (!"POST".equals(method) || !graphPath.endsWith("/feed")) {
                answer.put("error", new JSONObject().put("type", "GraphMethodException")
                        .put("message", "Unsupported " + method + " request to " + graphPath));
            } else if (parameters.getString("message", "").length() == 0 && parameters.getString("link") == null) {
                answer.put("error", new JSONObject().put("type", "FacebookApiException")
                        .put("message", "(#100) Missing message or attachment"));
            } else {
                answer.put("id", appId + "_" + (++posts));
            }
            return answer.toString();
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
    }
}
