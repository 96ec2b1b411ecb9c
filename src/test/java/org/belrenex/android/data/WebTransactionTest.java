/*
 * Checks how WebTransaction tracks a running request in the database. Two requests for the same
 * action and URI share one transaction, whatever their actionType extra. Removing the transaction
 * deletes its web_transaction row and the bundle row stored with it. A reported error is written
 * to the transaction's row. Looking up the same request afterwards finds no active transaction and
 * deletes the failed row.
 */
package org.belrenex.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.belrenex.android.AppHost;
import org.belrenex.android.provider.DatabaseAccess;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebTransactionTest {

	private static Intent request(int actionType) {
		// Every request here has the same action and data URI and differs only in actionType.
		return new Intent("org.belrenex.android.ACTION_GET_BASE_DATA",
				Uri.parse("content://org.belrenex.android.dictionary_en_id/copyright/1")).putExtra("actionType", actionType);
	}

	private static int rows(String table) {
		SQLiteDatabase db = DatabaseAccess.getInstance(AppHost.app()).getReadableDatabase();
		Cursor c = db.query(table, null, null, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void equalRequestsShareOneTransactionUntilItEnds() {
		Uri running = WebTransaction.beginTransaction(request(0));
		// Beginning a transaction also stores one bundle row beside it.
		assertEquals(1, rows("bundle"));
		// the action type does not make another request
		assertEquals(running, WebTransaction.getActiveTransaction(request(3)));

		WebTransaction.removeTransaction(request(0));
		assertNull(WebTransaction.getActiveTransaction(request(0)));
		assertEquals(0, rows("web_transaction"));
		assertEquals(0, rows("bundle"));
	}

	@Test
	public void failedTransactionKeepsItsMessageUntilTheRequestIsMadeAgain() {
		Uri failed = WebTransaction.beginTransaction(request(0));
		WebTransaction.reportTransactionError(request(0).putExtra("transactionUri", failed), "no server");
		Cursor c = AppHost.app().getContentResolver().query(failed, null, null, null, null);
		c.moveToFirst();
		// The failed row holds 1 in column 1 and the reported text in column 5, read by position.
		assertEquals(1, c.getInt(1));
		assertEquals("no server", c.getString(5));
		c.close();

		// Looking the request up again returns null and, as the next check shows, removes the
		// failed row.
		assertNull(WebTransaction.getActiveTransaction(request(0)));
		assertEquals(0, rows("web_transaction"));
	}
}
