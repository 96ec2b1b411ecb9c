/*
 * Runs background requests delivered as intents and hands each outcome to ResourceSync. The
 * intent's action picks the work: resolving a content URI into data, downloading a resource or
 * file into a byte entity, or posting pending exercises or statistics as marshalled XML.
 * onHandleIntent first fetches a session id, skipping this only for the user-credentials URI, then
 * dispatches on the action. It either reports an error or passes the result to sendResult, which
 * routes it by the "actionType" extra. A service error with code 1000 renews the session and
 * re-runs the same intent once, with the retrying flag stopping a second retry.
 */
package org.belrenex.android.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.belrenex.android.VocabApplication;
import org.belrenex.android.data.ResourceSync;
import org.belrenex.android.data.VocabDbHelper;
import org.belrenex.android.model.Copyright;
import org.belrenex.android.model.ReaderDictionary;
import org.belrenex.android.util.AppLog;
import org.belrenex.android.limitation.LimitationException;
import org.belrenex.android.limitation.LimitationHelper;
import org.belrenex.android.provider.VocabUriMatcher;
import org.belrenex.android.provider.VocabUris;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.exception.VocabRuntimeException;
import org.belrenex.android.service.parser.AbstractResponse;
import org.belrenex.android.service.parser.BindingParser;
import org.belrenex.android.service.parser.CopyrightResponse;
import org.belrenex.android.service.parser.DictionaryResponse;
import org.belrenex.android.service.parser.ExerciseReqInfo;
import org.belrenex.android.service.parser.StatisticsRequest;
import org.belrenex.android.service.parser.TSCreateRequest;
import org.belrenex.android.service.parser.TSCreateResponse;
import org.belrenex.android.service.parser.TSLessonResponse;
import org.belrenex.android.service.parser.TranslationResponse;

public class ContentService extends AbstractService  {

    private static final Integer successCode = Integer.valueOf(0);

    /**
     * Set while an intent is re-run after a session renewal, so a second code 1000 is reported
     * instead of retried again. Intents are handled one at a time on the worker thread.
     */
    private boolean retrying;

    /**
     * The bundle supplies the extras read later, such as "resId" and "resType" for
     * ACTION_GET_RESOURCE and "actionType" for routing in sendResult.
     */
    public static Intent createIntent(Context context, String action, Uri data, Bundle bundle) {
        Intent intent = new Intent(context, ContentService.class);
        intent.setAction(action);
        intent.setData(data);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * With no extras, "actionType" reads as -1 in sendResult, so a non-null result matches no case
     * and nothing is stored.
     */
    public static Intent createIntent(Context context, String action, Uri data) {
        Intent intent = new Intent(context, ContentService.class);
        intent.setAction(action);
        intent.setData(data);
        return intent;
    }

    public ContentService(String name) {
        super(name);
    }

    public ContentService() {
        super(ContentService.class.getSimpleName());
    }


    /**
     * The finally block runs on every path, so a failed request that no catch below reported still
     * reaches sendResult, with a null result.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
    	// Stays null when an exception escapes every catch below, such as the
    	// IllegalArgumentException for an unknown action; the finally then reports service_na and
    	// the exception still propagates.
    	Object result = null;
    	// Set by each catch so the finally does not also send a result for an intent whose error
    	// was already reported.
    	boolean reported = false;
    	try {
            try {
                String sessionId = null;
                // the user credentials uri is processed without a session
                if (!VocabUris.UserCredentialsUris.contentUri.equals(intent.getData())) {
                    // Passes false here, while the code-1000 renewal further down passes true to
                    // force a new session.
                    sessionId = VocabApplication.getInstance().getSessionManager().getSessionId(getApplicationContext(), false);
                }
                AppLog.debug("Session fetched:" + (sessionId != null));
                if ("org.belrenex.android.ACTION_GET_BASE_DATA".equals(intent.getAction())){
                	result = resolveUriData(intent.getData(), sessionId);
                } else if ("org.belrenex.android.ACTION_GET_RESOURCE".equals(intent.getAction())) {
                	// getLong and getInt fall back to 0 when "resId" or "resType" is absent, so
                	// the request is still built.
                	Bundle bunde = intent.getExtras();
                	
                	InputStream is = null;
                	try {
                		is = openFileStream(getString(R.string.resource_service, sessionId, bunde.getLong("resId"), bunde.getInt("resType")), this);
						// Reads the whole response into memory before wrapping it, so the stream
						// can be closed before sendResult runs.
						byte[] data = IOUtils.toByteArray(is);
	                    result = new ByteArrayEntity(data);
					} catch (IOException e) {
						// Converted to a ServiceException so the ServiceException handler below
						// reports it with the service_na message.
						throw new ServiceException(R.string.service_na);					
					} finally {
						// Close failures are swallowed so they neither replace the result nor mask
						// the exception already thrown.
						try {
							if (is != null) {
								is.close();
							}
						} catch (IOException e) {
							// ignore
						}
					}                	
                } else if ("org.belrenex.android.ACTION_GET_FILE".equals(intent.getAction())) {
                    InputStream is = null;
                    try {
                        is = openFileStream(intent.getData().toString(), this);
                        byte[] data = IOUtils.toByteArray(is);
                        result = new ByteArrayEntity(data);
                    } catch (IOException e) {
                        throw new ServiceException(R.string.service_na);
                    } finally {
                        try {
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                } else if ("org.belrenex.android.ACTION_CREATE_TS".equals(intent.getAction())) {
                    List<ExerciseReqInfo> exs = VocabDbHelper.findPendingExercises();
                    // With no pending exercises nothing is posted, yet the action still returns
                    // successCode.
                    if (exs != null && exs.size() > 0) {
                        TSCreateRequest req = new TSCreateRequest();
                        req.setExerciseReqInfo(exs);

                        String xml = BindingParser.marshal(req);
                        StringBuilder url = new StringBuilder(getString(R.string.ts_set_service, sessionId));
                        InputStream is = doPost(url.toString(), xml, this);
                        TSCreateResponse tsRes = BindingParser.parse(is, TSCreateResponse.class);
                        // Runs only after the post and parse succeed; if either throws, the
                        // exercises stay pending and are picked up by a later run.
                        VocabDbHelper.markCreatedTs(tsRes);
                    }
                    result = successCode;
                } else if ("org.belrenex.android.ACTION_SAVE_TS_STATISTICS".equals(intent.getAction())) {
                    StatisticsRequest statisticsRequest = VocabDbHelper.buildStatisticsRequest();
                    if (statisticsRequest != null) {
                        String xml = BindingParser.marshal(statisticsRequest);
                        StringBuilder url = new StringBuilder(getString(R.string.statistics_set, sessionId));
                        InputStream is = doPost(url.toString(), xml, this);
                        AbstractResponse statisticsRes = BindingParser.parse(is, AbstractResponse.class);
                        // As with exercises, statistics are marked synced only after the post and
                        // parse return without throwing.
                        VocabDbHelper.markStatsSynced(statisticsRequest);
                    }
                    result = successCode;
                } else {
                    // No catch here handles this, so the finally reports service_na and the
                    // exception leaves onHandleIntent.
                    throw new IllegalArgumentException("Unknown intent"); 
                }
                
            } catch (LimitationException e) {
                reported = true;
                // Reported with a fixed "LimitationError" tag rather than the exception message.
                ResourceSync.reportError(intent, "LimitationError");
            } catch (VocabRuntimeException e) {
                reported = true;
                ResourceSync.reportError(intent, e.getMessage());
    		} catch (ServiceException e) {
                reported = true;
                // Code 1000 forces a new session and re-runs the whole intent once. The nested call
                // sends its own result.
                if (e.getErrorCode() != null && e.getErrorCode() == 1000 && !retrying) {
                    // renew the session and retry the intent
                    retrying = true;
                    try {
                    	VocabApplication.getInstance().getSessionManager().getSessionId(getApplicationContext(), true);
                        onHandleIntent(intent);
                    } catch (ServiceException ex) {
                        ResourceSync.reportError(intent, getString(ex.getMessageResId()));
                    } finally {
                        // Cleared whatever the outcome, so the next intent may retry once again.
                        retrying = false;
                    }
                } else {
                	ResourceSync.reportError(intent, getString(e.getMessageResId()));
                }
            } catch (UnsupportedEncodingException e) {
                reported = true;
            	ResourceSync.reportError(intent, getString(R.string.service_na));
            }
    	} finally {
            if (!reported) {
                sendResult(intent, result);
            }
    	}    	    	
    }
    

	
    /**
     * Routes a non-null result by "actionType": 0 stores it, 1 runs a transaction without using
     * it, 3 stores an update, and 4 and 5 save a file with the flag false or true. Any other
     * value, including the -1 default, does nothing. Cases 4 and 5 cast to ByteArrayEntity, which
     * only the resource and file actions produce, so other actions must not use those types.
     */
    private void sendResult(Intent intent, Object result) {
        if (result != null) {
            Integer type = intent.getIntExtra("actionType", -1);
            switch (type) {
                case 0:
                    ResourceSync.storeResource(intent, result);
                    break;
                case 1:
                    ResourceSync.processTransaction(intent);
                    break;
                case 3:
                	ResourceSync.storeUpdate(intent, result);
                	break;
            	case 4:
            		ResourceSync.saveFile(intent, (ByteArrayEntity) result, false);
                	break;
                case 5:
                    ResourceSync.saveFile(intent, (ByteArrayEntity) result, true);
                    break;
            }
        } else {
        	ResourceSync.reportError(intent, getString(R.string.service_na));
        }
    }

		
	
	    
    /**
     * The URI matcher code selects a single server request. Codes 1002 and 1006 leave the result
     * null, which sendResult then reports as service_na.
     */
    private Object resolveUriData(Uri uri, String sessionId) throws ServiceException, UnsupportedEncodingException  , LimitationException {
    	
    	Object result = null;

        switch (VocabUriMatcher.getInstance().match(uri)) {
            // Registers a generated user with the server, stores the credentials through the
            // content resolver, then fetches a session.
            case 99:
                String androidId = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                
                String locale = Locale.getDefault().toString();
                String userEmail = getGoogleAccountName();
                // Milliseconds followed by a fixed suffix, e.g. 12345 gives "12345vocab.android".
                String userName = makeUniqueTag();
                // 130 random bits written in base 32 give at most 26 characters, since each digit
                // carries 5 bits.
                String userPsswd = new BigInteger(130, new SecureRandom()).toString(32);
                String sendPsswdMail = "0";                

                StringBuilder url = new StringBuilder(getString(R.string.send_password_service, getString(R.string.app_key), getString(R.string.app_id),
                        getString(R.string.app_version), androidId, userName, userPsswd,
                        userEmail != null ? userEmail : "-", locale,
                        sendPsswdMail));

                InputStream is = doGet(url.toString(), getApplication());
                // The parsed value is discarded; the credentials below are inserted only when the
                // request and parse return without throwing.
                BindingParser.parse(is, AbstractResponse.class);

                ContentValues insertedValue = buildUserValues(userName, userPsswd, userEmail);
                ContentResolver resolver = getContentResolver();
                resolver.insert(VocabUris.UserCredentialsUris.contentUri, insertedValue);
                VocabApplication.getInstance().getSessionManager().getSessionId(getApplicationContext(), false);
                result = successCode;
                break;
            case 1002:
                break;
            case 1006:
                ContentUris.parseId(uri);
                break;
            case 110:
            	// A null lesson list becomes an empty list, so sendResult sees a non-null result
            	// and does not report an error.
            	result = BindingParser.parse(doGet(getString(R.string.ts_get_service, sessionId), this), TSLessonResponse.class).getTs();
         	    if (result == null) {
         	    	result = Collections.emptyList();
         	    }
         	    break;

            case 1021: {
                // The last path segment is sent as the word to look up.
                DictionaryResponse response = BindingParser.parse(doGet(getString(R.string.dictionary_word_get_service, sessionId, uri.getLastPathSegment()), this), DictionaryResponse.class);
                ReaderDictionary rd = response.getLookupDictionary();
                if (rd != null) {
                    // A dictionary is treated as not found when its word-info list is missing or
                    // empty, or its first entry has no details; the exception message is then
                    // reported. A null dictionary skips this check and ends as a null result.
                    if (rd.getTextItemWordInfo() == null
                            || rd.getTextItemWordInfo().size() == 0
                            || rd.getTextItemWordInfo().get(0) == null
                            || rd.getTextItemWordInfo().get(0).getWorddetails() == null
                            || rd.getTextItemWordInfo().get(0).getWorddetails().size() == 0) {
                        throw new VocabRuntimeException(getString(R.string.lookup_word_not_found_message));
                    }
                }
                AppLog.info("######################### ContentService.processContentAction() result="+rd);
                // Checked after the lookup, so the request is made even when the free-version
                // limit then blocks the result.
                if (!LimitationHelper.canAccessArticle(this)) {
                	throw new LimitationException("Limitation of free version");
                }
                result = rd;
            	break;
            }

            case 1022: {
            	result = BindingParser.parse(doGet(getString(R.string.dictionary_translations_get_service, sessionId, uri.getLastPathSegment()), this), TranslationResponse.class).getWorddetails();
                if (result == null) {
                    throw new VocabRuntimeException(getString(R.string.lookup_word_not_found_message));
                }                    	
            	break;
            }

            case 1019: {
            	// parseId takes the numeric last path segment; a non-numeric segment throws before
            	// any request is made.
            	Long id = Long.valueOf(ContentUris.parseId(uri));
                CopyrightResponse response = BindingParser.parse(doGet(getString(R.string.copyright_service, sessionId, id), this), CopyrightResponse.class);
                Copyright copyright = new Copyright();
                copyright.setCopyright(response.getCopyright());
                copyright.setId(id);
                result = copyright;
                break;
            }

            case 1009: {
            	Long id = Long.valueOf(ContentUris.parseId(uri));
            	// The id is mapped to word text through the local database, and that text is what
            	// is sent to the server.
            	DictionaryResponse response = BindingParser.parse(doGet(getString(R.string.dictionary_entry_get_service, sessionId, VocabDbHelper.findWordText(id)), this), DictionaryResponse.class);
            	if (!LimitationHelper.canAccessArticle(this)) {
            		throw new LimitationException("Limitation of free version");
            	}
                result = response.getLookupDictionary();
            	break;
            }

            default:
                // Not caught in onHandleIntent, so the finally there reports service_na before the
                // exception propagates.
                throw new IllegalArgumentException("Uri " + uri.getPath() + " is not supported!");
        }
        return result;
    }

	
	
    private ContentValues buildUserValues(String name, String psswd, String email) {
        ContentValues result = new ContentValues();
        result.put("usr_name", name);
        result.put("usr_psswd", psswd);
        // The email column is left out entirely when no Google account was found.
        if (email != null) {
            result.put("usr_email", email);
        }
        return result;
    }

    private String makeUniqueTag() {
        return String.valueOf(System.currentTimeMillis()) + "vocab.android";
    }

	    
	
	private String getGoogleAccountName() {
		AccountManager am = AccountManager.get(this);
		Account account = findGoogleAccount(am);
		return account == null ? null : account.name;
	}

	/**
	 * Returns the first account of type "com.google", or null when the device has none.
	 */
	private static Account findGoogleAccount(AccountManager am) {
		Account[] accounts = am.getAccountsByType("com.google"); //$NON-NLS-1$
		Account account = null;
		if (accounts.length > 0) {
			account = accounts[0];
		}
		return account;
	}    
}
