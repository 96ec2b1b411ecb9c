/*
 * Runs the account recovery screen, which offers three routes: storing an email address on the
 * profile, asking the server to mail recovery info to that address, and recovering an account from
 * a user ID and password. Each route validates input on the UI thread, disables a button and hands
 * the work to an AsyncTask, whose onPostExecute re-enables that button and reports the outcome
 * with a toast or dialog. onCreate loads the last row of the user credentials provider into
 * savedUserValues once; it pre-fills the email field, and the save task rewrites it. A successful
 * password recovery replaces the stored user, starts a sync and offers to open the dictionary
 * screen.
 */
package org.belrenex.android.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.data.ResourceSync;
import org.belrenex.android.data.VocabDbHelper;
import org.belrenex.android.data.SyncListener;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.model.User;
import org.belrenex.android.provider.VocabUris.DictionaryUris;
import org.belrenex.android.provider.VocabUris.UserCredentialsUris;
import org.belrenex.android.service.parser.AbstractResponse;
import org.belrenex.android.service.parser.BindingParser;
import org.belrenex.android.util.AlertDialogs;
import org.belrenex.android.util.AppLog;

public class RecoveryActivity extends BaseActivity {
    private Button recoverButton;
    private EditText recoverPasswordField;
    private EditText recoverUserIdField;
    private Button emailSubmitButton;
    private EditText emailField;
    /**
     * Last stored user row keyed by column name (_id, usr_name, usr_psswd, dict_id, usr_email). It
     * stays null when the provider has no rows, and then saving an email reports failure.
     */
    private ContentValues savedUserValues;
    private Dialog invalidMailDialog;
    /**
     * Reference to this instance, so task callbacks and listeners can pass the activity as a
     * dialog or intent context.
     */
    private RecoveryActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recovery);
        activity = this;

        //Email Alert dialog
        loadSavedUser();
        // One warning dialog is built up front and reused. The isShowing checks below keep it from
        // being shown twice, for example when Enter delivers both a key-down and a key-up event.
        invalidMailDialog = AlertDialogs.createDialog(RecoveryActivity.this, context.getString(R.string.warning),
                context.getString(R.string.recovery_invalid_mail_text));

        //Email Components
        emailField = (EditText) findViewById(R.id.etEmailField);
        // savedUserValues was filled by loadSavedUser just above; with no stored user, the field
        // starts empty.
        if(savedUserValues != null)
        	emailField.setText(savedUserValues.getAsString("usr_email"));
        
        // Only Enter triggers the check. Returning false lets the key event continue to its normal
        // handling.
        emailField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (!isValidEmail(emailField.getText().toString().trim())) {
                    	if (!invalidMailDialog.isShowing()){
                    		invalidMailDialog.show();
                    	}
                    }
                }
                return false;
            }
        });

        // Asks the server to send recovery information to the entered address; RecoveryRequestTask
        // judges the reply.
        Button btnEmailRecovery = (Button) findViewById(R.id.btnEmailRecovery);
        btnEmailRecovery.setOnClickListener(new View.OnClickListener() {            
            public void onClick(View v) {
                FlurryAgent.logEvent("Requesting recover info");
                GoogleAnalyticsTracker.getInstance().trackEvent("Account registration", "Requesting recover info", null, 0);
                try {
                	// The URL is built as scheme + "://" + host + ":" + port + path, with the
                	// trimmed field text, encoded as a path segment, substituted into the
                	// recovery_info_request format string. It is built before validation, but it is
                	// only sent if the email passes.
                	String mailUrlString = getString(R.string.http_scheme) + "://" +
												getString(R.string.http_host) + ":" +
												getString(R.string.http_port) +
												getString(R.string.recovery_info_request, Uri.encode(emailField.getText().toString().trim()));
                	
                    if (isValidEmail(emailField.getText().toString().trim())) {
                    	// The email submit button, not this one, is disabled while the request
                    	// runs; RecoveryRequestTask re-enables it when it finishes.
                    	emailSubmitButton.setEnabled(false);
                        RecoveryRequestTask recoveryRequestTask = new RecoveryRequestTask();
                        recoveryRequestTask.execute(new String[]{mailUrlString});
                    } else {
                        if (!invalidMailDialog.isShowing()){
                        	invalidMailDialog.show();
                        }
                    }
                } catch (Exception e) {
                    // Failures in this handler are only logged; no toast or dialog is shown from
                    // here.
                    AppLog.logException(e);
                }
            }
        });
        
        Button btnEmailHelp = (Button) findViewById(R.id.btnEmailHelp);
        btnEmailHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Dialog diag = AlertDialogs.createDialog(v.getContext(), context.getString(R.string.email_help_popup_title),
                        context.getString(R.string.email_help_popup_content));
                diag.show();
            }
        });        
        // Saves the entered email to the server profile and, on success, to the local user row.
        emailSubmitButton = (Button) findViewById(R.id.btnEmailSubmit);
        emailSubmitButton.setOnClickListener(new View.OnClickListener() {            
            public void onClick(View v) {
                try {
                    FlurryAgent.logEvent("Account registration: Email");
                    GoogleAnalyticsTracker.getInstance().trackEvent("Account registration", "Email", null, 0);
                    if (isValidEmail(emailField.getText().toString().trim())) {
                        emailSubmitButton.setEnabled(false);
                        RecoverySaveEmailTask saveEmailTask = new RecoverySaveEmailTask();
                        // The single task argument is the set_profile_service format string filled
                        // with the session id and the trimmed email; the task fetches it as a URL.
                        saveEmailTask.execute(new String[]{
                                    getString(R.string.set_profile_service,
                                    VocabApplication.getInstance().getSessionManager().getSessionId(v.getContext(), false), //get token
                                    emailField.getText().toString().trim())
                                });
                    } else
                    {
                        if (!invalidMailDialog.isShowing()){
                        	invalidMailDialog.show();
                        }
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                    // As after a failed save: the button comes back and the user is told.
                    emailSubmitButton.setEnabled(true);
                    Toast.makeText(VocabApplication.getInstance(), context.getString(R.string.service_na), 2000).show();
                }
            }
        }); 
        
        // Reads the bundle stored under vocab_bundle; a missing bundle arrives as null and is
        // ignored.
        handleIntentExtras(getIntent().getBundleExtra("vocab_bundle"));
        
        //Recovery by user ID and password
        recoverUserIdField = (EditText) findViewById(R.id.etRecoverUserIDField);
        recoverPasswordField = (EditText) findViewById(R.id.etRecoverPasswordField);
        recoverButton = (Button) findViewById(R.id.btnRecover);
        // Both fields are trimmed. An empty user ID is reported before the password is checked, so
        // each tap shows at most one warning.
        recoverButton.setOnClickListener(new View.OnClickListener() {            
            public void onClick(View v) {
                String userName = recoverUserIdField.getText().toString().trim();
                if (userName.length() != 0) {
                    String password = recoverPasswordField.getText().toString().trim();
                    if (password.length() != 0) {
                        // Stays disabled until AccountRecoveryTask.onPostExecute re-enables it, so
                        // repeated taps do not start parallel recoveries.
                        recoverButton.setEnabled(false);
                        //start recovery task
                        AccountRecoveryTask task = new AccountRecoveryTask();
                        task.execute(new String[]{userName, password});
                    } else {
                        //alert user to the fact the password was empty
                        AlertDialogs.createDialog(v.getContext(), context.getString(R.string.warning),
                                context.getString(R.string.password_empty)).show();
                    }
                } else {
                    //alert user to the fact that the username was empty
                    AlertDialogs.createDialog(v.getContext(), context.getString(R.string.warning),
                            context.getString(R.string.userid_empty)).show();
                }

            }
        });
    }    
 
    @Override
    protected void onStart() {
        // Logs a screen view to both analytics trackers each time the activity becomes visible,
        // including when the user comes back from another screen.
        super.onStart();
        FlurryAgent.logEvent("Recovery Screen");
        GoogleAnalyticsTracker.getInstance().trackPageView("Recovery Screen");
    }   

    /**
     * Shows the email help dialog when the flag is true, after setting the flag back to false in
     * the same Bundle object.
     */
    private void handleIntentExtras(Bundle vocabBundle) {
        if (vocabBundle != null) {
            if (vocabBundle.getBoolean("isEmailPrompt", false)) {
                //let's put false back at for good measure
                vocabBundle.putBoolean("isEmailPrompt", false);
                AlertDialogs.createDialog(RecoveryActivity.this, context.getString(R.string.email_help_popup_title),
                        context.getString(R.string.email_help_popup_content))
                        .show();
            }
        }
    }
    
    // Accepts a single '@' that is not first, with a '.' somewhere after it
    private boolean isValidEmail(String emailStr) {
        boolean result = true;
        if (emailStr.length() != 0) {
            int index = emailStr.indexOf('@');
            if (index == -1) {
                result = false;

            } else if (index != emailStr.lastIndexOf('@')) {
                result = false;

            } else if (index == 0) {
                result = false;

            } else {
                int dotIndex = emailStr.indexOf('.');
                if (dotIndex == -1) {
                    result = false;

                } else if (emailStr.lastIndexOf('.') < index) {
                    result = false;
                }
            }

        } else {
            result = false;
        }
        return result;
    }    
    
    private void loadSavedUser(){
    	// Takes the last row returned. Columns are read by position, so this mapping depends on
    	// the provider returning _id, usr_name, usr_psswd, dict_id and usr_email in that order.
    	Cursor cursor = getContentResolver().query(UserCredentialsUris.contentUri, null, null, null, null);
        if(cursor.moveToLast()){
        	savedUserValues = new ContentValues();
        	savedUserValues.put("_id", cursor.getInt(0));
        	savedUserValues.put("usr_name", cursor.getString(1));
        	savedUserValues.put("usr_psswd", cursor.getString(2));
        	savedUserValues.put("dict_id", cursor.getString(3));
        	savedUserValues.put("usr_email", cursor.getString(4));
        }
        // Closed whether or not a row was found.
        cursor.close();
    }


    /**
     * Sends the profile update URL and parses the reply as an AbstractResponse. When its operation
     * code is 0, the task writes the trimmed email into savedUserValues and updates that row in
     * the provider. The Boolean result picks between a failure toast and closing the screen.
     */
    private class RecoverySaveEmailTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... urls) {
            Cursor cursor = null;
            try {
                InputStream inputStream = VocabApplication.getInstance().getHttpClient().getStream(urls[0], RecoveryActivity.this.getApplication());                        
                //let's parse.....
                AbstractResponse response = BindingParser.parse(inputStream, AbstractResponse.class);
                if (response != null && response.getOperationCode() == 0) {
					// Without a loaded user row there is nothing to update locally, so the task
					// reports failure even though the server accepted the email.
					if(savedUserValues == null){
						return false;
					}
					
					savedUserValues.remove("usr_email");
					savedUserValues.put("usr_email", emailField.getText().toString().trim());
					// The whole saved row is written back with a selection built from its id, for
					// example "_id=3", so only the matching row changes.
					getContentResolver().update(UserCredentialsUris.contentUri, savedUserValues, "_id" + "=" + savedUserValues.getAsInteger("_id"), null);
					return true;
				}
            } catch (Exception e) {
                AppLog.logException(e);

            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } 
            // Reached when the response is null, when its operation code is not 0, or after an
            // exception was logged.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {            
            // Re-enabled in both outcomes. On success the activity finishes, and the user returns
            // to the previous screen.
            emailSubmitButton.setEnabled(true);
            if (result == false) {
                Toast toast = Toast.makeText(VocabApplication.getInstance(),
                        context.getString(R.string.service_na),
                    2000);
                toast.show();
            } else {
                RecoveryActivity.this.finish();
            }   
        }
    }
    
    /**
     * Fetches the recovery-request URL and reports success only when the response body contains
     * the text "success".
     */
    private class RecoveryRequestTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... urls) {
            try{
            	InputStream resultStream = VocabApplication.getInstance().getHttpClient().getStream(urls[0], RecoveryActivity.this.getApplication());
            	// A null stream yields an empty string, which fails the contains test below, so
            	// the task returns false.
            	String s = readResponse(resultStream);
            	
            	if(s != null && s.contains("success")){
            		return true;
            	}
            }
            catch(Exception e){
            	AppLog.logException(e);
            }
            return false;
        }
        
        /**
         * Reads the whole stream as UTF-8, in chunks of up to 1024 chars, into a StringWriter. The
         * finally block closes the stream even when a read throws; the exception then reaches
         * doInBackground, which logs it and returns false.
         */
        public String readResponse(InputStream is) throws IOException {
            String output;
            if (is != null) {
                Writer writer = new StringWriter();

                char[] buffer = new char[1024];
                try {
                    Reader reader = new BufferedReader(
                            new InputStreamReader(is, "UTF-8"));
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                } finally {
                    is.close();
                }
                output = writer.toString();
            } else {
                output = "";
            }
            return output;
        }

        @Override
        protected void onPostExecute(Boolean result) {            
            // The same email submit button that the recovery-request click disabled.
            emailSubmitButton.setEnabled(true);
            if (result == false) {
                Toast toast = Toast.makeText(VocabApplication.getInstance(),
                        context.getString(R.string.service_na),
                    2000);
                toast.show();
            } else {
            	// Confirms that the recovery mail was sent, using the stored activity reference as
            	// the dialog context.
            	AlertDialogs.createDialog(RecoveryActivity.this.activity, context.getString(R.string.email_help_popup_title),
                        context.getString(R.string.recovery_sent_mail)).show();
            }   
        }
    }

    /**
     * Turns the result of the session manager's recoverAccount into a status code in the
     * background, then shows the matching message on the UI thread.
     */
    private class AccountRecoveryTask extends AsyncTask<String, Void, Integer> {
        /**
         * Status codes passed from doInBackground to onPostExecute; they are only compared with
         * each other.
         */
        private final int statusSuccess = 0;
        private final int statusNetworkError = 1;
        private final int statusUserNotFound = 2;
		private final int statusFailed = 3;
		private final int statusTryAnother = 4;
        @Override
        protected Integer doInBackground(String... params) {
            String recoveredEmail = VocabApplication.getInstance().getSessionManager().recoverAccount(params[0], params[1], RecoveryActivity.this.getApplicationContext());
            // A null result is treated as a network problem.
            if (recoveredEmail == null) {
                return statusNetworkError;
            }
            // An "error:" prefix marks a refusal. The text after it selects the try-another
            // message if it matches the please_try_another string, ignoring case; any other text
            // counts as user not found.
            if (recoveredEmail.startsWith("error:")) {
            	String resp = recoveredEmail.substring("error:".length());
            	if(resp.equalsIgnoreCase(context.getString(R.string.please_try_another)))
            	{
            		return statusTryAnother;
            	}
                return statusUserNotFound;
            }
            // Any other result is taken as the recovered email address.
            FlurryAgent.logEvent("Recovery attempt");
            GoogleAnalyticsTracker.getInstance().trackEvent("Recovery Screen", "Recovery attempt", null, 0);
            // Recovery succeeded - save the user
            VocabDbHelper.clearUserData();
            // Local user data is cleared first; then a user with the entered name and password and
            // the returned email is inserted.
            User user = new User();
            user.setName(params[0]);
            user.setPassword(params[1]);
            user.setEmail(recoveredEmail);
            VocabDbHelper.insertUser(user);			            
            //sync data
            SyncListener listener = new SyncListener() {
            	// firstRun limits the translation fetch to the first onComplete call on this
            	// listener; later calls do nothing.
            	boolean firstRun = true;
            	@Override
            	public void onComplete() {
            		if(firstRun){
            			// Requests the translations resource for each lexeme id by appending the
            			// id to the translations URI; a null list skips the loop.
            			List<String> translationIds = VocabDbHelper.listLexemeIds();
						if(translationIds != null){
							for(String id : translationIds){
								Uri uri = Uri.withAppendedPath(DictionaryUris.translationsUri, id);
								ResourceSync.fetchResource(uri, null);
							}
						}
						firstRun = false;
            		}	            		
            	}
			};
            // The task returns success once start returns; the translation fetches run later from
            // the listener's onComplete.
            VocabApplication.getInstance().getSyncManager().start(listener);
            return statusSuccess;
        }
        
        @Override
        protected void onPostExecute(Integer status) {
            // Re-enabled before any message is shown, whatever the status.
            recoverButton.setEnabled(true);
            if (status == statusNetworkError) {
                Toast toast = Toast.makeText(VocabApplication.getInstance(),
                        context.getString(R.string.service_na),
                    2000);
                toast.show();
            } else if (status == statusTryAnother) {
            	AlertDialogs.createDialog(activity, context.getString(R.string.warning), context.getString(R.string.please_try_another))
    			.show();
            } else if (status == statusUserNotFound) {
                AlertDialogs.createDialog(activity, context.getString(R.string.warning), context.getString(R.string.recovery_mail_user_not_found_text))
                        .show();
            } else if (status==statusFailed){
            	AlertDialogs.createDialog(activity, context.getString(R.string.warning), context.getString(R.string.recovery_failed))
            	.show();
            } else {
            	// Reached for statusSuccess and for any status not listed above. The dialog's
            	// action opens DictionaryActivity with FLAG_ACTIVITY_CLEAR_TOP, so if that
            	// activity is already in the task, the activities above it are closed.
            	AlertDialogs.createDialogWithAction(activity, context.getString(R.string.popup_no_lessons_saved_title), context.getString(R.string.recovery_mail_saved_text),
                    new View.OnClickListener() {                
                        public void onClick(View v) {
                //start dictionary screen
                Intent intentDictionary = new Intent(activity, DictionaryActivity.class);
                intentDictionary.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentDictionary);
                        }
                    })
                    .show();

            }
        }        
    }    
}
