/*
 * Abstract activity that builds a feed post from the learnt-word count and publishes it through
 * FacebookConnector. postToFacebook picks the texts, then either posts at once or registers a
 * one-shot SessionEvents.AuthListener and starts login. onActivityResult hands login results back
 * to the connector's Facebook instance. postMessage runs postToFeed on a new thread, then posts
 * resultRunnable to the main-thread handler, which reads getLastResponse and shows a toast or
 * retries. onCreate must run before any of these, since it creates the connector they all use.
 */
package org.belrenex.android.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import org.belrenex.android.activity.BaseActivity;
import org.belrenex.android.util.AppLog;
import org.belrenex.android.data.VocabDbHelper;
import org.belrenex.android.dictionary_en_id.R;

public abstract class FacebookPostActivity extends BaseActivity {
    private FacebookConnector facebookConnector;
    /**
     * Static, so it is shared by every instance and reassigned from resources in each onCreate.
     */
    private static String apiId;
    /**
     * Created when the activity is constructed, so it binds to the main thread's Looper and
     * resultRunnable runs on the UI thread.
     */
    private final Handler handler = new Handler();

    protected String getMarketUrl() {
        return "market://details?id=" + getApplicationContext().getPackageName();
    }

    protected String getWebMarketUrl() {
        return  "https://market.android.com/details?id=" + getApplicationContext().getPackageName();
    }

    /**
     * Builds the picture URL by replacing each "dictionary" in the base URL with "en-" plus the
     * lowercased app_key from index 6 on. For example, an app_key whose tail is "XY" gives
     * "en-xy". An app_key shorter than six characters makes substring throw.
     */
    private String getDictionaryImageUrl() {
        String dictionaryImageUrl = "http://media.example/facebook/app_dictionary_icon.jpg";

        String language = "en-"+getResources().getString(R.string.app_key).substring(6).toLowerCase();
        String url = dictionaryImageUrl.replaceAll("dictionary", language);
        return url;
    }

    public void postToFacebook() {
        String msg;
        String linkName;
        String description;
        String url;
        // Above 24 learnt entries msg stays null, which postToFeed sends as an empty message, and the
        // count goes into the link name.
        if (VocabDbHelper.countLearntTs() > 24) {
            msg = null;
            // The count is read a second time here and passed as the format argument of the
            // link-name string.
            linkName = getResources().getString(R.string.facebook_link_name_more_25, VocabDbHelper.countLearntTs());
            url = getWebMarketUrl();
            description = getResources().getString(R.string.facebook_description_more_25);
        } else {
            msg = getResources().getString(R.string.facebook_post_message_less_25);
            linkName = getResources().getString(R.string.facebook_link_name_less_25);
            url = getWebMarketUrl();
            description = getResources().getString(R.string.facebook_description_less_25);
        }

        // Posts at once when the session is valid; otherwise the post runs from the next auth
        // success broadcast.
        if (facebookConnector.getFacebook().isSessionValid()) {
            postMessage(msg, linkName, url, description);
        } else {
            final String finalMsg = msg;
            final String finalLinkName = linkName;
            final String finalUrl = url;
            final String finalDescription = description;
            // The texts are captured in final copies so the post can still run from the auth
            // callback after login completes. The listener serves this one login and leaves the
            // registry on either outcome.
            SessionEvents.AuthListener listener = new SessionEvents.AuthListener() {
                @Override
                public void onAuthSucceed() {
                    SessionEvents.removeAuthListener(this);
                    postMessage(finalMsg, finalLinkName, finalUrl, finalDescription);
                }

                @Override
                public void onAuthFailed(String error) {
                    SessionEvents.removeAuthListener(this);
                }
            };
            SessionEvents.addAuthListener(listener);
            // The listener is registered before login starts, so it is already present when the
            // auth broadcast arrives.
            facebookConnector.login();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiId = getResources().getString(R.string.facebook_api_id);
        // The connector restores any saved session and asks for the publish_stream permission when
        // it has to log in.
        facebookConnector = new FacebookConnector(apiId, this, getApplicationContext(), new String[]{"publish_stream"});
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is handed to the connector's Facebook instance, whatever its request code.
        facebookConnector.getFacebook().authorizeCallback(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs on the main thread after postToFeed returns. A null response means the request threw
     * IOException. A response containing "error" is either a deauthorization, which is retried, or
     * any other failure, which gets the not-updated toast.
     */
    final Runnable resultRunnable = new Runnable() {
        public void run() {
            String resultMsg = facebookConnector.getLastResponse();
            if (resultMsg == null) {
                resultMsg = getResources().getString(R.string.facebook_is_not_updated_message);
                Toast.makeText(getBaseContext(), resultMsg, Toast.LENGTH_LONG).show();
            } else if (resultMsg.contains("error")) {
                if (resultMsg.contains("has not authorized application")) {
                    // reset session
                    facebookConnector.getFacebook().setAccessToken(null);
                    // repeat posting message again
                    postToFacebook();
                } else {
                    resultMsg = getResources().getString(R.string.facebook_is_not_updated_message);
                    Toast.makeText(getBaseContext(), resultMsg, Toast.LENGTH_LONG).show();
                }
            } else {
                AppLog.log("facebook response: " + resultMsg);
                resultMsg = getResources().getString(R.string.facebook_updated_message);
                Toast.makeText(getBaseContext(), resultMsg, Toast.LENGTH_LONG).show();

            }
        }
    };

    /**
     * The texts are copied into finals for the worker thread. The network request runs off the UI
     * thread, and only the handler touches the UI.
     */
    protected void postMessage(String msg, String linkName, String url, String description) {
        final String finalMsg = msg;
        final String finalLinkName = linkName;
        final String finalUrl = url;
        final String finalDescription = description;
        Thread t = new Thread() {
            public void run() {
                String imgUrl = getDictionaryImageUrl();
                String androidAppLink = getWebMarketUrl();
                String nameAndroidAppLink= getResources().getString(R.string.facebook_get_app_name);
                try {
                    facebookConnector.postToFeed(finalMsg, finalLinkName, finalUrl, finalDescription, imgUrl,
                            androidAppLink, nameAndroidAppLink);
                    // This is reached only when postToFeed returns normally; an exception from it
                    // is logged and no toast is shown.
                    handler.post(resultRunnable);
                } catch (Exception ex) {
                    AppLog.log("Error sending msg", ex);
                }
            }
        };

        t.start();
    }

}
