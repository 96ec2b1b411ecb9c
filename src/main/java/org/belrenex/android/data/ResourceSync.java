/*
 * Sends POST, GET and update requests for content URIs to ContentService as web transactions, then
 * writes what comes back and notifies observers of the resource URI. startTransaction joins a
 * request to an already active transaction or begins a new one, registers a TransactionWatcher on
 * the transaction URI and starts the service. The watcher reads the transaction row: status 1
 * passes the stored message to the observer, while a missing row counts as success. The store
 * methods and saveFile remove the transaction through finishIntent and call notifyChange on the
 * resource URI, which wakes observers that callers registered on that URI.
 */
package org.belrenex.android.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.entity.ByteArrayEntity;
import org.belrenex.android.VocabApplication;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.toast.MessageListener;
import org.belrenex.android.model.Chapter;
import org.belrenex.android.model.Chapter.Section;
import org.belrenex.android.model.Chapter.Section.TextChunk;
import org.belrenex.android.model.Chapter.Section.TextChunk.ChunkItem;
import org.belrenex.android.model.Copyright;
import org.belrenex.android.model.ReaderDictionary;
import org.belrenex.android.model.WordDetail;
import org.belrenex.android.provider.DatabaseAccess;
import org.belrenex.android.provider.DatabaseOperation;
import org.belrenex.android.provider.VocabUriMatcher;
import org.belrenex.android.service.ContentService;
import org.belrenex.android.util.AppLog;
import org.belrenex.android.util.FileStore;

public class ResourceSync {

    /**
     * Provides common entry for all POST operations.
     * @param data
     * @param uri
     * @param aObserver
     */
    public static void postBundle(Bundle data, Uri uri, ContentObserver aObserver) {
        AppLog.debug("Starting postBunble: " + uri);
        String action;
        Bundle bun;
        VocabUriMatcher uriManager = VocabUriMatcher.getInstance();
        // A caller-supplied Bundle is used directly, so the caller's own Bundle ends up with its
        // actionType key overwritten.
        if (data != null) {
            bun = data;
        } else {
            bun = new Bundle();
        }
        bun.putInt("actionType", 1);
        Intent intent;
        // The matcher code picks the ContentService action; any other code throws before a
        // transaction is begun.
        switch (uriManager.match(uri)) {
        case 110:
            action = "org.belrenex.android.ACTION_CREATE_TS";
            intent = ContentService.createIntent(VocabApplication.getInstance(), action, uri, bun);
            break;
        case 118:
            action = "org.belrenex.android.ACTION_SAVE_TS_STATISTICS";
            intent = ContentService.createIntent(VocabApplication.getInstance(), action, uri, bun);
            break;
        default:
            throw new IllegalArgumentException("Uri " + uri.getPath() + " is not supported for creation!");
        }
        // POSTs pass true so the watcher itself calls the observer's onChange on success, because
        // postBundle never registers the observer on the resource URI.
        startTransaction(intent, aObserver, true);
    }

    /**
     * Called after a successful POST; cleans up the transaction.
     * @param in
     */
    public static void processTransaction(Intent in) {
		VocabUriMatcher uriManager = VocabUriMatcher.getInstance();
		Uri uri = in.getData();
		// Both supported codes only end the transaction; an unsupported URI throws before
		// finishIntent, so its transaction stays in place.
		switch (uriManager.match(uri)) {
		case 110:
			break;
		case 118:
			//no additional data has to be stored
			break;
		default:
			throw new IllegalArgumentException("Uri " + uri.getPath() + " is not supported for creation!");
		}
		finishIntent(in);
	}
    
    /**
     * GET method - notifies directly if the resource is already in the DB,
     * otherwise starts the content service to load it.
     * @param uri
     */
    public static void fetchResource(Uri uri, ContentObserver aObserver) {
		ContentResolver contentResolver =
			VocabApplication.getInstance().getContentResolver();
		// The observer is registered with descendants included before the DB check, so it receives
		// either the NotifyTask notification or the later notifyChange from storeResource.
		if ((contentResolver != null) && (aObserver != null)) {
			contentResolver.registerContentObserver(uri, true, aObserver);
		}
		// With no ContentResolver the DB is not consulted and the request goes to the service.
		if ((contentResolver != null) && (VocabDbHelper.exists(uri))) {
    		AppLog.debug("Resource is found in DB: " + uri);
    		// Already stored: the observer is notified from an AsyncTask and no transaction is
    		// started.
    		new NotifyTask().execute(uri);
		} else {
	    	String action = "org.belrenex.android.ACTION_GET_BASE_DATA";
			AppLog.debug("starting action: " + uri);
			
			Intent intentToSend = ContentService.createIntent(VocabApplication.getInstance(),
					action, uri);
			intentToSend.putExtra("actionType", 0);
			// GETs pass false: success reaches the observer through notifyChange on the resource
			// URI, not through the watcher.
			startTransaction(intentToSend, aObserver, false);
		}
	}
	
    /**
     * GET method for a word - notifies directly if the word is already in the DB,
     * otherwise starts the content service to load it.
     * @param uri
     */
    public static void fetchResourceByWord(Uri uri, ContentObserver aObserver) {
		ContentResolver contentResolver =
			VocabApplication.getInstance().getContentResolver();
		if ((contentResolver != null) && (aObserver != null)) {
			contentResolver.registerContentObserver(uri, true, aObserver);
		}
		// The word is the URI's last path segment, e.g. a URI ending in /house looks up "house" in
		// the readable database.
		String word = uri.getLastPathSegment();
		
		SQLiteDatabase db = DatabaseAccess.getInstance(VocabApplication.getInstance()).getReadableDatabase();
		if (VocabDbHelper.findWordId(db, word) != null) {
    		AppLog.debug("Resource is found in DB: " + uri);
    		new NotifyTask().execute(uri);
		} else {
	    	String action = "org.belrenex.android.ACTION_GET_BASE_DATA";
			AppLog.debug("starting action: " + uri);
			
			Intent intentToSend = ContentService.createIntent(VocabApplication.getInstance(),
					action, uri);
			intentToSend.putExtra("actionType", 0);
			startTransaction(intentToSend, aObserver, false);
		}
	}

    /**
     * Do the resource update. 
     * @param uri
     */
    public static void updateResource(Uri uri, ContentObserver aObserver) {
		// Unlike the fetch methods, an update goes to the service whether or not the data is
		// already stored.
		ContentResolver contentResolver =
			VocabApplication.getInstance().getContentResolver();
		if ((contentResolver != null) && (aObserver != null)) {
			contentResolver.registerContentObserver(uri, true, aObserver);
		}
		Bundle extras = new Bundle();
		extras.putInt("actionType", 3);
		String action = "org.belrenex.android.ACTION_GET_BASE_DATA";
		AppLog.debug("starting update for action: " + uri);
		
		Intent intentToSend = ContentService.createIntent(VocabApplication.getInstance(),
				action, uri);
		intentToSend.putExtras(extras);
		// Completion reaches the observer through the notifyChange in storeUpdate; only failures
		// come through the watcher.
		startTransaction(intentToSend, aObserver, false);
	}
    
    /**
     * Receives parsed resouce and stores in the permanent DB.
     * @param in
     * @param aParsedResource parsed document, targeted to be stored
     */
	public static void storeResource(final Intent in, final Object aParsedResource) {
		final Uri aUri = in.getData();
		AppLog.info("Resource received from cloud: " + aUri + ", " + aParsedResource);
		// When the URI or the parsed resource is null, nothing is stored, the transaction is not
		// removed and no observer is notified.
		if (aUri != null && aParsedResource != null) {
			final VocabUriMatcher uriManager = VocabUriMatcher.getInstance();
			DatabaseAccess.getInstance(VocabApplication.getInstance()).run(new DatabaseOperation<Object>() {

				@Override
				public Object execute(SQLiteDatabase db) {
					switch(uriManager.match(aUri)) {
					// This code stores nothing but still finishes the transaction and notifies
					// below.
					case 99:
						break;
					case 1009: {
						ReaderDictionary rd = (ReaderDictionary)aParsedResource;
						// The word id is the URI's trailing numeric segment; ContentUris.parseId
						// throws if it is not a number.
						long wordId = ContentUris.parseId(aUri);
						VocabDbHelper.linkDetailsToWord(rd, db, wordId);
					}
						break;
					case 1021: {
						ReaderDictionary rd = (ReaderDictionary)aParsedResource;
						String word = aUri.getLastPathSegment();
						VocabDbHelper.linkWordToReader(rd, db, word);
					}
						break;
					case 1022: {
						List<WordDetail> worddetails = (List<WordDetail>)aParsedResource;
						for (WordDetail wd : worddetails) {
							// Makes sure the base form has its own word row, which the detail is linked to.
							VocabDbHelper.insertWordIfMissing(db, wd.getBaseform());
							VocabDbHelper.insertWordDetail(db, wd);
						}
					}
						break;
					case 1002: {
						// The chapter tree is written top down, each child row taking its parent's
						// id: the chapter row gets parent 0, sections get the chapter id from the
						// URI, chunks and items get the row id returned by the insert before them.
						Chapter chaptertext = new Chapter();
						chaptertext.setId(ContentUris.parseId(aUri));
						chaptertext.setSectionList((List<Section>) aParsedResource);
						
						db.insert("chapterText", null, EntityBinder.toContentValues(chaptertext, 0l));
						List<Section> sectionList = chaptertext.getSectionList();
						for (Section curSection : sectionList) {
							long sectionId = db.insert("section", null,EntityBinder.toContentValues(curSection, chaptertext.getId()));
							List<TextChunk> textChunkList = curSection.getTextChunk();
							if (textChunkList != null) {
								for (TextChunk textChunk : textChunkList) {
									long textChunkId = db.insert("textChunk", null, EntityBinder.toContentValues(textChunk, sectionId));
									List<ChunkItem> listItem = textChunk.getItem();
									if (listItem != null) {
										for (ChunkItem item : listItem) {
											db.insert("item", null, EntityBinder.toContentValues(item, textChunkId));
										}
									}
								}
							}
						}

					}
						break;
					case 1019: {
						Copyright copyright = (Copyright) aParsedResource;
						
						db.insert("copyright", null, EntityBinder.toContentValues(copyright, null));

					}
						break;
					default:
						throw new IllegalArgumentException("Received URI is "
								+ "not supported by DataProcessor: " + aUri);
					}
					return null;
				}
			});
			// Removing the transaction before notifying means a request made from an observer's
			// onChange finds no active transaction and starts a new one instead of being treated
			// as already running.
			finishIntent(in);
			VocabApplication.getInstance().getContentResolver().notifyChange(aUri, null);
		}
	}
	
	/**
     * Store data, received in an update cycle.
     * @param in
     * @param aParsedResource parsed document, targeted to be stored
     */
	public static void storeUpdate(final Intent in, final Object aParsedResource) {
		final Uri aUri = in.getData();
		AppLog.info("Resource received from cloud for update: " + aUri + ", " + aParsedResource);
		if (aUri != null && aParsedResource != null) {
			final VocabUriMatcher uriManager = VocabUriMatcher.getInstance();
			DatabaseAccess.getInstance(VocabApplication.getInstance()).run(new DatabaseOperation<Object>() {

				@Override
				public Object execute(SQLiteDatabase db) {
					switch(uriManager.match(aUri)) {
					case 110:
						// The whole parsed list is handed over at once.
						VocabDbHelper.syncTsList((List)aParsedResource, db);
						break;
					default:
						throw new IllegalArgumentException("Received URI is "
								+ "not supported by DataProcessor (update): " + aUri);
					}
					return null;
				}
			});
			// As in storeResource, the transaction is removed before observers are notified.
			finishIntent(in);
			VocabApplication.getInstance().getContentResolver().notifyChange(aUri, null);
		}
	}

	public static void saveFile(Intent intentToProcess, ByteArrayEntity result, boolean useUriAsKey) {
		VocabApplication app = VocabApplication.getInstance();
		Uri uri = intentToProcess.getData();
		FileOutputStream fos = null;
		try {
			// With useUriAsKey false only the last path segment names the file, so two URIs ending
			// in the same segment write to the same file.
			String key = useUriAsKey? uri.toString():uri.getLastPathSegment();
			fos = FileStore.openOutput(key, app);
			result.writeTo(fos);
		} catch (Exception ex) {
			AppLog.error(ex);
			// On any failure nothing is notified and the transaction ends with an error.
			reportError(intentToProcess, app.getString(R.string.service_na));
			return;
		} finally {
            // A failure while closing is ignored and the file is still reported as written.
            if (fos != null) {
                    try {
                            fos.close();
                    } catch (IOException e) {
                            // ignored
                    }
            }			
		}
		// Here observers are notified before the transaction is removed, the reverse of the store
		// methods.
		app.getContentResolver().notifyChange(uri, null);
		finishIntent(intentToProcess);
	}

    /**
     * Starts actual intent service unless the same transaction is running already.
     * @param intentToSend
     * @param observer
     * @param useTransactionObserver
     */
	private static void startTransaction(Intent intentToSend, ContentObserver observer,
			boolean useTransactionObserver) {
		VocabApplication app = VocabApplication.getInstance();
		boolean pending = false;
		Uri trUri = WebTransaction.getActiveTransaction(intentToSend);
		// When a matching transaction is active no watcher is created and no service is started;
		// the caller's observer then hears of the result only through a registration it made on
		// the resource URI.
		if (trUri != null) {
			pending = true;
			AppLog.info("Transaction [" + intentToSend.getAction() + "] is running already. Add observer to this transaction");
		} else {
			trUri = WebTransaction.beginTransaction(intentToSend);
			ContentResolver resolver = app.getContentResolver();
			TransactionWatcher wtObserver = new TransactionWatcher(trUri, observer, useTransactionObserver);
			// Descendants are excluded, so only changes to this exact transaction URI reach the
			// watcher.
			resolver.registerContentObserver(trUri, false, wtObserver);
			intentToSend.putExtra("transactionUri", trUri);
		}
		if (!pending) {
			app.startService(intentToSend);
		}
	}
	
	/**
	 * Cleans up transaction in transaction map.
	 * @param in
	 */
    private static void finishIntent(Intent in) {
		WebTransaction.removeTransaction(in);
	}

	public static void reportError(Intent in, String errMsg) {
		WebTransaction.reportTransactionError(in, errMsg);
	}

	private static class TransactionWatcher extends ContentObserver {

		private Uri uri;
		private ContentObserver observer;
		
		private Boolean notifyOnSuccess;
		
		public TransactionWatcher(Uri uri, ContentObserver mainObserver, Boolean notifyOnSuccess) {
			// With a null Handler, onChange is called on the binder thread that delivers the
			// notification, and the observer.onChange call below runs on that thread too.
			super(null);
			this.uri = uri;
			this.observer = mainObserver;
			this.notifyOnSuccess = notifyOnSuccess;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			VocabApplication app = VocabApplication.getInstance();
			ContentResolver resolver = app.getContentResolver();
			// Columns are read by position: 1 holds the status and 5 the error message.
			Cursor cur = resolver.query(uri, null, null, null, null);
			try {
				if (cur.moveToFirst()) {
					int status = cur.getInt(1);
					// status 1 marks a failed transaction
					if (status == 1) {
						String message = cur.getString(5);
						// MessageListener observers get the error text; the observer is then
						// unregistered, so it no longer reacts to the resource URI.
						if (observer instanceof MessageListener) {
							((MessageListener)observer).onMessage(message);
						}
						if (observer != null) {
							resolver.unregisterContentObserver(observer);
						}
					}
				} else {//success
					if (notifyOnSuccess && observer != null) {
						observer.onChange(false);
					}
				}
				// The watcher is one-shot: it unregisters after the first change it handles.
				resolver.unregisterContentObserver(this);
			} finally {
				cur.close();
			}
		}
		
	}

	private final static class NotifyTask extends AsyncTask<Uri, Void, Void> {

		@Override
		protected Void doInBackground(Uri... params) {
			// The notification is sent off the caller's thread; observers built with a Handler get
			// their onChange posted to that Handler.
			VocabApplication.getInstance().getContentResolver().notifyChange(params[0], null);
			return null;
		}
		
	}
}
