/*
 * Imports the dictionary bundled as a raw resource into the local database when handling
 * ACTION_LOAD_DICTIONARY, while ACTION_INSERT_USER is accepted and does nothing. Failures are
 * logged, not reported to a caller. A null result, whether from the insert-user action, an unknown
 * action or a failed import, logs a warning.
 */
package org.belrenex.android.service;

import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

import org.belrenex.android.data.VocabDbHelper;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.util.AppLog;

public class LoadService extends ThreadPoolService {

    private static final Integer successCode = Integer.valueOf(0);

	public LoadService(String name) {
        super(name);
    }

    public LoadService() {
        super(ContentService.class.getSimpleName());
    }


    @Override
	protected void onHandleIntent(Intent intent) {
        Object result = null;
        try {
            if ("org.belrenex.android.ACTION_LOAD_DICTIONARY".equals(intent.getAction())){
                result = loadDictionary();
            } else if ("org.belrenex.android.ACTION_INSERT_USER".equals(intent.getAction())) {
                // nothing to do for this action
            } else {
                throw new IllegalArgumentException("Unknown intent");
            }
        } catch (IllegalArgumentException e) {
            AppLog.error(e.getMessage(), e);
        } finally {
            logIfEmpty(intent, result);
        }
    }


    /**
     * The intent is not used; only a null result is logged.
     */
    private void logIfEmpty(Intent intent, Object resultList) {
            if (resultList == null) {
        	    AppLog.warn("Entry list have not loaded.");
            }
    }
	    
    /**
     * Returns successCode only when the import finishes without throwing; any exception is logged
     * and null is returned, and the stream is closed in every case.
     */
    private Object loadDictionary() {
        InputStream stream = null;
        Object ret = null;
        try {
            stream = getResources().openRawResource(R.raw.lingv);
            VocabDbHelper.DictionarySaver.importDictionary(stream);
            ret = successCode;
        } catch (Exception e) {
            AppLog.error(e.getMessage(), e);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            	} catch (IOException e) {
                // ignore
            }
        }
		return ret;
    }
		
}
