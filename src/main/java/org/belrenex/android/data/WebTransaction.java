/*
 * Tracks server calls described by Intents as transactions identified by an MD5 hash of the
 * intent's action, sorted extras and data URI. beginTransaction stores a web_transaction row plus
 * one bundle row per extra, and caches the start time and row URI in a static map guarded by
 * transactionLock. getActiveTransaction answers from that map first and then from the table,
 * treating rows older than two minutes or not in state 0 as over and deleting them.
 * reportTransactionError marks the row failed through the content resolver, while
 * removeTransaction deletes the row and its bundles; both drop the cached entry first.
 */
package org.belrenex.android.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.util.AppLog;
import org.belrenex.android.provider.DatabaseAccess;
import org.belrenex.android.provider.DatabaseOperation;
import org.belrenex.android.provider.VocabUris;

/**
 *
 * This class is used to make operations on web transactions: to begin them, to
 * obtain currently active ones and also to delete them when they are over.
 *
 */
public class WebTransaction {
    /**
     * Zero-length array used only as a monitor; every read or write of pendingTransactions happens
     * while holding it.
     */
    private static final int[] transactionLock = new int[0];
    /**
     * Maps a transaction id to its start time and row URI so an active call can be found without a
     * database query.
     */
    private static final Map<String, PendingTransaction> pendingTransactions
        = new HashMap<String, PendingTransaction>();

    /**
     * Begin web transaction in database and register it also in
     * memory.
     *
     * @param intent intent which represents current server op call
     * @return uri of transaction in database
     */
    public static Uri beginTransaction(Intent intent) {
        final VocabApplication app = VocabApplication.getInstance();
        final ContentResolver resolver = app.getContentResolver();
        String transactionId = computeTransactionId(intent);
        AppLog.debug("TransactionId = [" + transactionId + "]");
        // Captured once, so the database row and the in-memory entry get the same start time.
        final Date now = new Date();
        final String id = transactionId;

        return DatabaseAccess.getInstance(app)
            .perform(new DatabaseOperation<Uri>() {
                @Override
                public Uri execute(SQLiteDatabase db) {
                    synchronized(transactionLock) {
                        ContentValues trValue = new ContentValues();
                        trValue.put("uuid", id);
                        // State 0 marks a running transaction; getActiveTransaction accepts only
                        // this state, and reportTransactionError sets 1.
                        trValue.put("state", Integer.valueOf(0));
                        trValue.put("timestamp", now.getTime());
                        trValue.put("action", intent.getAction());
                        // The new row id links every bundle row below through tr_id and forms the
                        // returned URI.
                        long trId = db.insert("web_transaction", null, trValue);
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            for (String key : extras.keySet()) {
                                ContentValues bundleValue = new ContentValues();
                                bundleValue.put("key", key);
                                // Each extra is stored as its toString() text, one row per key, so
                                // the original value types are not kept.
                                bundleValue.put("value", extras.get(key).toString());
                                bundleValue.put("tr_id", trId);
                                db.insert("bundle", null, bundleValue);
                            }
                        }
                        Uri result = ContentUris.withAppendedId(VocabUris.WebTransactionUris.contentUri, trId);
                        // Registered under the same lock as the inserts, after the rows are
                        // written.
                        pendingTransactions.put(id, new PendingTransaction(now.getTime(), result));
                        return result;
                    }
                }
            });
    }

    /**
     * Compute transaction id which is an MD5 hash calculated on combination
     * of intent action, extras (sorted by key, without "actionType" and
     * "transactionUri") and data. Equal intents therefore get identical
     * transaction ids.
     *
     * @param intent intent which represents action in services web side
     * @return string value to identify this intent
     */
    private static String computeTransactionId(Intent intent) {
        StringBuilder builder = new StringBuilder(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Sorting the keys makes the hash independent of the order in which extras were added:
            // action "X" with extras b="2" and a="1" and no data always hashes the string "X12".
            SortedSet<String> keys = new TreeSet<String>(extras.keySet());
            for (String key : keys) {
                // we want the same transaction even if there are several uris
                if (!key.equals("actionType") &&
                    !key.equals("transactionUri")) {
                    builder.append(extras.get(key).toString());
                }
            }
        }
        Uri uri = intent.getData();
        if (uri != null) {
            builder.append(uri.toString());
        }
        return md5Hex(builder.toString());
    }

    private static String md5Hex(String str) {
        String digest = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            // Hashes the platform default charset bytes of str; each digest byte is written with
            // Integer.toHexString, and a missing MD5 provider is logged and rethrown unchecked.
            m.update(str.getBytes());
            byte[] d = m.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < d.length; i++)
               sb.append(Integer.toHexString(0xff & d[i]));
            digest = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            AppLog.error(e);
            throw new RuntimeException();
        }
        return digest;
    }

    public static void reportTransactionError(Intent intent, String errMsg) {
        final VocabApplication app = VocabApplication.getInstance();
        final ContentResolver resolver = app.getContentResolver();

        final String id = computeTransactionId(intent);
        AppLog.debug("WebTransactio.afterMethodEnd Calculated id = " + id);
        synchronized(transactionLock) {
            // Dropping the cached entry forces the next getActiveTransaction for this intent to
            // consult the table, where the failed state leads to deletion.
            pendingTransactions.remove(id);
        }
        // The row URI is taken from the transactionUri extra, which is excluded from the hash, so
        // the id stays the same whichever URI is attached.
        Uri uri = intent.getParcelableExtra("transactionUri");
        if (uri == null) {
            AppLog.debug("Transaction [" + intent.getAction() + "] don't have transaction id in extras, " +
                        "can't use error reporting");
        } else {
            ContentValues values = new ContentValues();
            // State 1 marks the transaction failed; the update goes through the ContentResolver,
            // not DatabaseAccess.
            values.put("state", Integer.valueOf(1));
            values.put("msg", errMsg);
            resolver.update(uri, values, null, null);
        }
    }
    /**
     * Remove transaction from pending transactions either
     * in memory list and from persistent database.
     * @param intent intent which represents the finished server op call
     */
    public static void removeTransaction(Intent intent) {
        final VocabApplication app = VocabApplication.getInstance();
        final ContentResolver resolver = app.getContentResolver();

        final String id = computeTransactionId(intent);
        AppLog.debug("WebTransactio.afterMethodEnd Calculated id = " + id);
        synchronized(transactionLock) {
            pendingTransactions.remove(id);
        }
        DatabaseAccess.getInstance(app)
            .perform(new DatabaseOperation<Object>() {
                @Override
                public Object execute(SQLiteDatabase db) {
                    Cursor cursor = db.query("web_transaction",
                                             new String[] {"_id"},
                                             "uuid" + "=" + "'" + id + "'" ,
                                             null, null, null, null);
                    try {
                        // Only the first row with this uuid is handled; its bundle rows are
                        // deleted before the transaction row, and observers of that row's URI are
                        // then notified.
                        if (cursor.moveToFirst()) {
                            Long trId = cursor.getLong(0);
                            int bundlesdeleted = db.delete("bundle",
                                             "tr_id" + "= ?",
                                             new String[]{ String.valueOf(trId) });
                            AppLog.debug("[" + bundlesdeleted + "] bundles deleted");
                            db.delete("web_transaction",
                                      "_id" + "=" + trId, null);
                            resolver.notifyChange(ContentUris.withAppendedId(VocabUris.WebTransactionUris.contentUri, trId),
                                    null);
                        }
                    } finally {
                        // Closed in finally so the cursor is released even if a delete throws.
                        cursor.close();
                    }
                    return null;
                }
            });
    }

    /**
     * Get active transaction. The in-memory list is checked first, then the
     * database; an expired or finished transaction found in the database is
     * deleted. Transactions expire after two minutes.
     *
     * @param intent object which hides transaction inside it
     * @return uri of active transaction or null
     */
    public static Uri getActiveTransaction(Intent intent) {
        final VocabApplication app = VocabApplication.getInstance();

        String id = computeTransactionId(intent);
        final Date now = new Date();

        // A cached entry younger than 120000 ms (two minutes) is returned without touching the
        // database: started at 1,000,000 ms, it is still active at 1,100,000 but not at 1,130,000.
        // An expired entry stays in the map and the table is checked instead.
        synchronized(transactionLock) {
            PendingTransaction pendingTransaction = pendingTransactions.get(id);
            // use memory transactions list
            if (pendingTransaction != null &&
                    pendingTransaction.getTimestamp() + 120000L > now.getTime()) {
                return  pendingTransaction.getUri();
            }
        }
        // use database transactions list
        return
        DatabaseAccess.getInstance(app)
            .perform(new DatabaseOperation<Uri>() {
                @Override
                public Uri execute(SQLiteDatabase db) {
                    Uri result = null;
                    Cursor cursor = db.query("web_transaction",
                               new String[] {"_id" ,
                            "timestamp", "state"},
                               "uuid" + "=" + "'" + id + "'" ,
                               null, null, null, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                Long trId = cursor.getLong(0);
                                Long date = cursor.getLong(1);
                                Integer state = cursor.getInt(2);
                                // An active row must be in state 0 and within the same two-minute
                                // window; any other row found is removed together with its
                                // bundles, and null is returned.
                                if (state .intValue() == 0 &&
                                    date.longValue() + 120000L > now.getTime()) {
                                    result = ContentUris.withAppendedId(VocabUris.WebTransactionUris.contentUri, trId);
                                } else {
                                    int bundlesdeleted = db.delete("bundle",
                                                     "tr_id" + "= ?",
                                                     new String[]{ String.valueOf(trId) });
                                    AppLog.debug("[" + bundlesdeleted + "] bundles deleted");
                                    db.delete("web_transaction",
                                              "_id" + "=" + trId,
                                              null);
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                   }
                   return result;
                }
            });
    }

}
