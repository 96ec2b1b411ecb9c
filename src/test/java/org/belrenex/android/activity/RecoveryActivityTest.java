/*
 * Tests account recovery by user id and password, saving a profile email, and requesting a
 * recovery mail. Each test runs on a registered device whose name and password setUp reads from
 * the credentials row. Results are awaited with dialog(), which runs the looper until a dialog
 * with the expected message appears.
 */
package org.belrenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import org.belrenex.android.AppHost;
import org.belrenex.android.VocabApplication;
import org.belrenex.android.data.VocabDbHelper;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.provider.DatabaseAccess;
import org.belrenex.android.provider.VocabUris;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RecoveryActivityTest {
	@Rule
	public final AppHost.RegisteredDevice device = new AppHost.RegisteredDevice();
	private String userName;
	private String password;

	@Before
	public void setUp() {
		// Columns are read by index: 1 is the user name and 2 the password. Column 4, read later,
		// holds the profile email.
		Cursor c = AppHost.app().getContentResolver().query(VocabUris.UserCredentialsUris.contentUri, null, null, null, null);
		c.moveToFirst();
		userName = c.getString(1);
		password = c.getString(2);
		c.close();
	}

	private static RecoveryActivity open() {
		return AppHost.start(RecoveryActivity.class, new Intent(AppHost.app(), RecoveryActivity.class));
	}

	private static void fill(RecoveryActivity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	/** Waits for a dialog with the given message and returns it. */
	private static AlertDialog dialog(RecoveryActivity activity, int message) {
		String text = activity.getString(message);
		// The looper runs for up to 10000 ms until the latest dialog's message matches.
		// String.valueOf keeps a dialog with no message from failing the check.
		assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void rightUserIdAndPasswordRestoreTheAccountItsExercisesAndTranslations() {
		// the account saved a word on another device
		VocabDbHelper.replaceTsForTranslation(104L);
		// A one-slot array lets the lambda count the sync callback. Waiting for it means the saved
		// word is on the server before clearUserData wipes the local copy, so only recovery can
		// bring it back.
		int[] done = { 0 };
		VocabApplication.getInstance().getSyncManager().start(() -> done[0]++);
		assertTrue(AppHost.runUntil(() -> done[0] > 0, 10000));
		VocabDbHelper.clearUserData();

		RecoveryActivity recovery = open();
		fill(recovery, R.id.etRecoverUserIDField, userName);
		fill(recovery, R.id.etRecoverPasswordField, password);
		recovery.findViewById(R.id.btnRecover).performClick();

		AlertDialog recovered = dialog(recovery, R.string.recovery_mail_saved_text);
		// Recovery restores the translation in the background, so the test waits for both the
		// detail and the pending transactions.
		assertTrue(AppHost.runUntil(() -> VocabDbHelper.findWordDetail(104L) != null && AppHost.transactionsDone(), 10000));
		assertEquals("water", VocabDbHelper.findWordDetail(104L).getBaseform());
		// the translation is listed under its base form's word row, not under row 104 ("drink")
		Long water = VocabDbHelper.findWordId(DatabaseAccess.getInstance(AppHost.app()).getReadableDatabase(), "water");
		assertEquals(104L, (long) VocabDbHelper.loadWordDetails(
				ContentUris.withAppendedId(VocabUris.WorddetailsUris.dictionaryWorddetailsUri, water)).get(0).getId());
		assertTrue(VocabDbHelper.loadWordDetails(
				ContentUris.withAppendedId(VocabUris.WorddetailsUris.dictionaryWorddetailsUri, 104L)).isEmpty());
		// One saved translation gives one ts row in each of the three modes, three in all.
		assertEquals(3, VocabDbHelper.listTsSince(0, org.belrenex.android.model.LessonMode.passive, false).size()
				+ VocabDbHelper.listTsSince(0, org.belrenex.android.model.LessonMode.active, false).size()
				+ VocabDbHelper.listTsSince(0, org.belrenex.android.model.LessonMode.fib, false).size());
		// After recovery there is still exactly one credentials row.
		Cursor c = AppHost.app().getContentResolver().query(VocabUris.UserCredentialsUris.contentUri, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();

		// Only confirming the saved dialog opens the dictionary.
		recovered.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(100);
		assertTrue(AppHost.next(recovery) instanceof DictionaryActivity);
	}

	@Test
	public void emptyOrWrongCredentialsWarn() {
		RecoveryActivity recovery = open();
		recovery.findViewById(R.id.btnRecover).performClick();
		dialog(recovery, R.string.userid_empty);
		fill(recovery, R.id.etRecoverUserIDField, userName);
		// A password of spaces counts as empty.
		fill(recovery, R.id.etRecoverPasswordField, "  ");
		recovery.findViewById(R.id.btnRecover).performClick();
		dialog(recovery, R.string.password_empty);
		fill(recovery, R.id.etRecoverPasswordField, "wrong");
		recovery.findViewById(R.id.btnRecover).performClick();
		dialog(recovery, R.string.recovery_mail_user_not_found_text);
		// After a failed attempt the recover button is enabled again, so the user can retry.
		assertTrue(recovery.findViewById(R.id.btnRecover).isEnabled());
	}

	@Test
	public void recoveryMailIsRequestedForAProfileEmailAndInvalidEmailsWarn() {
		RecoveryActivity recovery = open();
		// An address with no dot after the @ is rejected before anything is sent.
		fill(recovery, R.id.etEmailField, "me@example");
		recovery.findViewById(R.id.btnEmailRecovery).performClick();
		dialog(recovery, R.string.recovery_invalid_mail_text);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		fill(recovery, R.id.etEmailField, "me@example.org");
		// Submitting saves the email on the server and in column 4 of the credentials row, and the
		// screen finishes when it is done.
		recovery.findViewById(R.id.btnEmailSubmit).performClick();
		assertTrue(AppHost.runUntil(() -> recovery.isFinishing(), 10000));
		Cursor c = AppHost.app().getContentResolver().query(VocabUris.UserCredentialsUris.contentUri, null, null, null, null);
		c.moveToFirst();
		assertEquals("me@example.org", c.getString(4));
		c.close();

		RecoveryActivity again = open();
		// A reopened screen prefills the stored email, and requesting recovery mail for it is
		// reported as sent.
		assertEquals("me@example.org", ((EditText) again.findViewById(R.id.etEmailField)).getText().toString());
		again.findViewById(R.id.btnEmailRecovery).performClick();
		dialog(again, R.string.recovery_sent_mail);
	}

	@Test
	public void typedEmailIsSavedAndLookedUpAsItWasChecked() {
		RecoveryActivity recovery = open();
		// The address is typed with spaces at both ends and later looked up with only the trailing
		// one. The lookup must still find it, so saving and looking up must treat the spaces the
		// same way.
		fill(recovery, R.id.etEmailField, " me+words@example.org ");
		recovery.findViewById(R.id.btnEmailSubmit).performClick();
		assertTrue(AppHost.runUntil(() -> recovery.isFinishing(), 10000));

		RecoveryActivity again = open();
		fill(again, R.id.etEmailField, "me+words@example.org ");
		again.findViewById(R.id.btnEmailRecovery).performClick();
		dialog(again, R.string.recovery_sent_mail);
	}
}
