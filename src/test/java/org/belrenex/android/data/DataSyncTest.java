/*
 * Runs the sync manager against the registered device's server and reads the ts table back to
 * check what a sync sends and stores. Each ts row is rendered as
 * "type:server_id:st:st_c_value:TO_BE_SYNCED:TO_BE_ADDED", ordered by type. The sync helper waits
 * for a new listener call, and the listener is called after a failed sync as well. A failed sync
 * leaves the rows unsent and is retried after two hours of advanced time.
 */
package org.belrenex.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.belrenex.android.AppHost;
import org.belrenex.android.VocabApplication;
import org.belrenex.android.provider.VocabUris;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
	@Rule
	public final AppHost.RegisteredDevice device = new AppHost.RegisteredDevice();
	private final AtomicInteger completions = new AtomicInteger();
	/**
	 * Counts every completion. sync() compares against the count taken before it starts, so a
	 * callback from an earlier run can't satisfy a later wait.
	 */
	private final SyncListener listener = () -> completions.incrementAndGet();

	/** Rows of ts as "type:server_id:st:st_c_value:TO_BE_SYNCED:TO_BE_ADDED", by type. */
	private static String tsRows() {
		Cursor c = AppHost.app().getContentResolver().query(VocabUris.TsUris.contentUri,
				new String[] { "type", "server_id", "st", "st_c_value", "TO_BE_SYNCED", "TO_BE_ADDED" },
				null, null, "type");
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getString(0)).append(':').append(c.getLong(1)).append(':').append(c.getInt(2))
					.append(':').append(c.getInt(3)).append(':').append(c.getInt(4)).append(':')
					.append(c.getInt(5)).append(' ');
		}
		c.close();
		return sb.toString().trim();
	}

	private void sync() {
		int before = completions.get();
		VocabApplication.getInstance().getSyncManager().start(listener);
		assertTrue(AppHost.runUntil(() -> completions.get() > before, 10000));
	}

	@Test
	public void syncPostsSavedWordsThenStatisticsThenStoresTheServerList() {
		VocabDbHelper.replaceTsForTranslation(101L);
		sync();
		// Each of the three types got a server id from the server and cleared both pending flags,
		// for example "1:2:0:0:0:0" for type 1.
		assertEquals("0:1:0:0:0:0 1:2:0:0:0:0 2:3:0:0:0:0", tsRows());

		// a lesson answer on the active card: known, cValue 3
		Cursor c = AppHost.app().getContentResolver().query(VocabUris.TsUris.contentUri,
				new String[] { "_id" }, "type=1", null, null);
		c.moveToFirst();
		VocabDbHelper.updateStats(c.getLong(0), 5, 4, 1);
		c.close();
		sync();
		// statistics marked synced, and the server's list (now with the answer) stored back
		assertEquals("0:1:0:0:0:0 1:2:1:3:0:0 2:3:0:0:0:0", tsRows());
	}

	@Test
	public void failedSyncIsReportedAndRetriedTwoHoursLater() {
		device.server().stop();
		VocabDbHelper.replaceTsForTranslation(102L);
		sync();
		// Each row still has server id -1 and TO_BE_ADDED 1, so it is sent again by the next sync.
		assertEquals("0:-1:0:0:0:1 1:-1:0:0:0:1 2:-1:0:0:0:1", tsRows());

		AppHost.serve(device.server());
		AppHost.advance(Duration.ofHours(2));
		// Two completions: the failed first sync and the retry started when the clock passes two
		// hours.
		assertTrue(AppHost.runUntil(() -> completions.get() >= 2, 10000));
		assertFalse(tsRows().contains(":-1:"));
	}
}
