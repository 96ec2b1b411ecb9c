/*
 * Base for intent services that talk to the server. Each helper takes the shared HTTP client from
 * the application and returns its response stream, and failures surface as ServiceException.
 */
package org.belrenex.android.service;

import android.app.IntentService;
import android.content.Context;

import java.io.InputStream;

import org.belrenex.android.VocabApplication;

/**
 * Intent service whose requests go to the server through the application's HTTP client.
 */
public abstract class AbstractService extends IntentService {

	public AbstractService(String name) {
		super(name);
	}

	protected InputStream doGet(String url, Context context) throws ServiceException {
		// Depends on the application's onCreate having run, since getInstance returns null before
		// that.
		return VocabApplication.getInstance().getHttpClient().getStream(url, context);
	}

	protected InputStream doPost(String url, String body, Context context) throws ServiceException {
		return VocabApplication.getInstance().getHttpClient().postStream(url, body, context);
	}

	/**
	 * Raw bytes, without asking for JSON.
	 */
	protected InputStream openFileStream(String url, Context context) throws ServiceException {
		// Passing false as the last argument of getStreamJson is the only difference from a JSON
		// request.
		return VocabApplication.getInstance().getHttpClient().getStreamJson(url, context, false);
	}
}
