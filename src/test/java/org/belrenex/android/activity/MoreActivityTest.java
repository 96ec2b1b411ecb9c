/*
 * Tests the rows of the "more" list: the store review link, a share row that only toasts, a
 * feedback mail chooser, account recovery and the other-apps link. Rows are tapped through tapRow,
 * which returns the intent they started, or null when they started none.
 */
package org.belrenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.belrenex.android.AppHost;
import org.belrenex.android.dictionary_en_id.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

	private static Intent tapRow(MoreActivity more, int position) {
		ListView list = (ListView) more.findViewById(R.id.lvMoreList);
		// The row view comes from the adapter and its position doubles as the item id. The next
		// started intent is read from the shadow and is null when the tap started nothing.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf(more).getNextStartedActivity();
	}

	@Test
	public void rowsOpenReviewShareMailRecoveryAndOtherApps() {
		MoreActivity more = AppHost.start(MoreActivity.class, new Intent(AppHost.app(), MoreActivity.class));
		ListView list = (ListView) more.findViewById(R.id.lvMoreList);
		// Seven rows, of which rows 0 and 5 can't be clicked, so the usable rows are 1–4 and 6.
		assertEquals(7, list.getAdapter().getCount());
		assertTrue(!list.getAdapter().isEnabled(0) && !list.getAdapter().isEnabled(5));

		Intent review = tapRow(more, 1);
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals("market://details?id=org.belrenex.android.dictionary_en_id", review.getDataString());

		// Row 2 starts no screen; its only visible effect is a toast that appears some time after
		// the tap, hence the wait.
		assertEquals(null, tapRow(more, 2));
		assertTrue(AppHost.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
		assertEquals(more.getString(R.string.facebook_updated_message), ShadowToast.getTextOfLatestToast());

		Intent chooser = tapRow(more, 3);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail intent is wrapped inside the chooser, so it is read from EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("English-Indonesian Dictionary 1.0 feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// Row 4 opens recovery, and row 6 opens the link held in the get_more_title_url resource.
		assertEquals(RecoveryActivity.class.getName(), tapRow(more, 4).getComponent().getClassName());
		assertEquals(more.getString(R.string.get_more_title_url), tapRow(more, 6).getDataString());
	}
}
