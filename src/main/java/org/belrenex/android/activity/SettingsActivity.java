/*
 * Runs the settings screen: editing the profile email, choosing one of three font sizes and
 * opening the recovery screen. The email part follows the same pattern as the recovery screen.
 * onCreate loads the last stored user row, input is validated locally, and SettingsSaveEmailTask
 * updates the server, then the stored row, and closes the screen on success. Font choices are
 * saved through FontPreferences as 0, 1 or 2. The highlight plates are set both by the button taps
 * and, from the saved choice, in onResume.
 */
package org.belrenex.android.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.InputStream;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.provider.VocabUris.UserCredentialsUris;
import org.belrenex.android.service.parser.AbstractResponse;
import org.belrenex.android.service.parser.BindingParser;
import org.belrenex.android.util.AlertDialogs;
import org.belrenex.android.util.AppLog;
import org.belrenex.android.util.FontPreferences;

public class SettingsActivity extends BaseActivity{

	private Button emailSubmitButton;
	private EditText emailField;
	private Dialog invalidMailDialog;
	private RadioGroup fontRadioGroup;

	/**
	 * Last stored user row by column name, or null when there is none; SettingsSaveEmailTask
	 * rewrites its usr_email.
	 */
	private ContentValues savedUserValues;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		// Email Alert dialog
		loadSavedUser();

		// Built once and reused; the isShowing checks keep Enter's key events or repeated taps
		// from stacking copies.
		invalidMailDialog = AlertDialogs.createDialog(SettingsActivity.this,
				context.getString(R.string.warning),
				context.getString(R.string.recovery_invalid_mail_text));

		// Email Components
		emailField = (EditText) findViewById(R.id.etEmailField);
		if (savedUserValues != null)
			emailField.setText(savedUserValues.getAsString("usr_email"));

		// Only Enter triggers the check; returning false leaves the key to its normal handling.
		emailField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (!isValidEmail(emailField.getText().toString().trim())) {
						if (!invalidMailDialog.isShowing()) {
							invalidMailDialog.show();
						}
					}
				}
				return false;
			}
		});

		// Opens the recovery screen on top of this one; settings stays in the back stack.
		Button btnEmailRecovery = (Button) findViewById(R.id.btnEmailRecovery);
		btnEmailRecovery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent recoveryActivity = new Intent(SettingsActivity.this,
						RecoveryActivity.class);
				startActivity(recoveryActivity);
			}
		});

		// Gets the font setting saved previously by the user
		fontRadioGroup = (RadioGroup) findViewById(R.id.rgFontSettings);
		// The saved selection is restored before the listener is attached, so this check does not
		// write the preference back.
		fontRadioGroup.check((FontPreferences
				.getSelectedFontButtonId(getApplicationContext())));
		fontRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Maps the checked button to a size code: small gives 0, large gives 2,
						// and any other id, medium included, gives 1.
						switch (checkedId) {
						case R.id.rbFontSmall:
							FontPreferences
									.setFontSize(getApplicationContext(), 0);
							break;

						case R.id.rbFontLarge:
							FontPreferences
									.setFontSize(getApplicationContext(), 2);
							break;
						default:
							FontPreferences
									.setFontSize(getApplicationContext(), 1);
							break;
						}
					}
				});

		// Each tap checks the radio button, which saves the size through the listener above, and
		// shows only the plate for that size while hiding the other two.
		RadioButton btnFontSmall = (RadioButton) findViewById(R.id.rbFontSmall);
		btnFontSmall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fontRadioGroup.check(R.id.rbFontSmall);

				SettingsActivity.this.findViewById(
						R.id.ivFocusLargeFontBottomPlate).setVisibility(
						View.GONE);
				SettingsActivity.this.findViewById(R.id.ivFocusSmallFontTopPlate)
						.setVisibility(View.VISIBLE);
				SettingsActivity.this.findViewById(
						R.id.ivFocusMediumFontMiddlePlate).setVisibility(
						View.GONE);

			}
		});

		RadioButton btnFontMedium = (RadioButton) findViewById(R.id.rbFontMedium);
		btnFontMedium.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fontRadioGroup.check(R.id.rbFontMedium);

				SettingsActivity.this.findViewById(
						R.id.ivFocusLargeFontBottomPlate).setVisibility(
						View.GONE);
				SettingsActivity.this.findViewById(R.id.ivFocusSmallFontTopPlate)
						.setVisibility(View.GONE);
				SettingsActivity.this.findViewById(
						R.id.ivFocusMediumFontMiddlePlate).setVisibility(
						View.VISIBLE);
			}
		});

		RadioButton btnFontLarge = (RadioButton) findViewById(R.id.rbFontLarge);
		btnFontLarge.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fontRadioGroup.check(R.id.rbFontLarge);

				SettingsActivity.this.findViewById(
						R.id.ivFocusLargeFontBottomPlate).setVisibility(
						View.VISIBLE);
				SettingsActivity.this.findViewById(R.id.ivFocusSmallFontTopPlate)
						.setVisibility(View.GONE);
				SettingsActivity.this.findViewById(
						R.id.ivFocusMediumFontMiddlePlate).setVisibility(
						View.GONE);
			}
		});

		Button btnEmailHelp = (Button) findViewById(R.id.btnEmailHelp);
		btnEmailHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Dialog diag = AlertDialogs.createDialog(v.getContext(),
						context.getString(R.string.email_help_popup_title),
						context.getString(R.string.email_help_popup_content));
				diag.show();
			}
		});
		// Sends the profile update built from set_profile_service with the session id and the
		// trimmed email. The button stays disabled until the task's onPostExecute.
		emailSubmitButton = (Button) findViewById(R.id.btnEmailSubmit);
		emailSubmitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if (isValidEmail(emailField.getText().toString().trim())) {
						emailSubmitButton.setEnabled(false);
						SettingsSaveEmailTask saveEmailTask = new SettingsSaveEmailTask();
						saveEmailTask
								.execute(new String[] { getString(
										R.string.set_profile_service,
										VocabApplication.getInstance().getSessionManager()
												.getSessionId(v.getContext(), false), // get
																			// token
										emailField.getText().toString().trim()) });
					} else {
						if (!invalidMailDialog.isShowing()) {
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

		handleIntentExtras(getIntent().getBundleExtra("vocab_bundle"));
	}

	protected void onStart() {
		super.onStart();
	}

	/*
	 * Highlights the currently set font
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Shows the plate for the saved choice. The other plates are not hidden here, and an id
		// outside the three buttons shows none.
		switch (FontPreferences
				.getSelectedFontButtonId(getApplicationContext())) {

		case R.id.rbFontSmall:
			findViewById(R.id.ivFocusSmallFontTopPlate).setVisibility(
					View.VISIBLE);
			break;
		case R.id.rbFontMedium:
			findViewById(R.id.ivFocusMediumFontMiddlePlate).setVisibility(
					View.VISIBLE);
			break;
		case R.id.rbFontLarge:
			findViewById(R.id.ivFocusLargeFontBottomPlate).setVisibility(
					View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * When the launching intent's vocab_bundle holds isEmailPrompt as true, the flag is cleared in
	 * that bundle and the email help dialog is shown.
	 */
	private void handleIntentExtras(Bundle vocabBundle) {
		if (vocabBundle != null) {
			if (vocabBundle.getBoolean("isEmailPrompt", false)) {
				// let's put false back at for good measure
				vocabBundle.putBoolean("isEmailPrompt", false);
				AlertDialogs.createDialog(
						SettingsActivity.this,
						context.getString(R.string.email_help_popup_title),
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

	private void loadSavedUser() {
		// Reads the provider's last row by column position 0 to 4. With no rows the values stay
		// null, and the email field is left blank.
		Cursor cursor = getContentResolver().query(UserCredentialsUris.contentUri,
				null, null, null, null);
		if (cursor.moveToLast()) {
			savedUserValues = new ContentValues();
			savedUserValues.put("_id",
					cursor.getInt(0));
			savedUserValues.put("usr_name",
					cursor.getString(1));
			savedUserValues.put("usr_psswd",
					cursor.getString(2));
			savedUserValues.put(
					"dict_id",
					cursor.getString(3));
			savedUserValues.put(
					"usr_email",
					cursor.getString(4));
		}
		cursor.close();
	}

	/**
	 * Fetches the profile URL. Only when the parsed reply has operation code 0 and a user row was
	 * loaded does it store the trimmed field text as usr_email and update the row whose _id
	 * matches; every other outcome returns false.
	 */
	private class SettingsSaveEmailTask extends
			AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... urls) {
			Cursor cursor = null;
			try {
				InputStream inputStream = VocabApplication.getInstance()
						.getHttpClient()
						.getStream(urls[0],
								SettingsActivity.this.getApplication());
				// let's parse.....
				AbstractResponse response = BindingParser.parse(inputStream,
						AbstractResponse.class);
				if (response != null && response.getOperationCode() == 0) {
					if (savedUserValues == null) {
						return false;
					}

					savedUserValues.remove("usr_email");
					savedUserValues.put("usr_email",
							emailField.getText().toString().trim());
					getContentResolver().update(
							UserCredentialsUris.contentUri,
							savedUserValues,
							"_id"
									+ "="
									+ savedUserValues
											.getAsInteger("_id"),
							null);
							return true;
						}
				
			} catch (Exception e) {
				AppLog.logException(e);

			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			emailSubmitButton.setEnabled(true);
			// False shows the service-unavailable toast with the button usable again; true closes
			// settings.
			if (result == false) {
				Toast toast = Toast.makeText(VocabApplication.getInstance(),
						context.getString(R.string.service_na),
						2000);
				toast.show();
			} else {
				SettingsActivity.this.finish();
			}
		}
	}
}
