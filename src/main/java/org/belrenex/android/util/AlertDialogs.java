/*
 * Builds AlertDialogs for the app's screens. Every titled dialog starts from builder, and each
 * button action passes through wrap, which turns a View listener into a dialog listener that
 * receives the pressed Button. A null action leaves its button only closing the dialog. Dialogs
 * are returned unshown, so callers must call show themselves.
 */
package org.belrenex.android.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.belrenex.android.dictionary_en_id.R;

/**
 * The application's dialogs. Button actions are View listeners and get the pressed button.
 */
public final class AlertDialogs {
	private AlertDialogs() {
	}

	/**
	 * Message with an OK button that closes it.
	 */
	public static Dialog createDialog(Context context, String title, String message) {
		return builder(context, title, message).setPositiveButton(android.R.string.ok, null).create();
	}

	/**
	 * Returns exactly what createDialog builds.
	 */
	public static Dialog createMessage(Context context, String title, String message) {
		return createDialog(context, title, message);
	}

	/**
	 * Message whose OK button runs the action.
	 */
	public static Dialog createDialogWithAction(Context context, String title, String message,
			View.OnClickListener action) {
		return builder(context, title, message)
				.setPositiveButton(android.R.string.ok, wrap(action)).create();
	}

	/**
	 * Upgrade choice: Buy or Later.
	 */
	public static Dialog createChoice(Context context, String title, String message,
			View.OnClickListener buy, View.OnClickListener later) {
		// The positive button is labelled with buy_premium and the negative with later; either
		// action may be null.
		return builder(context, title, message)
				.setPositiveButton(R.string.buy_premium, wrap(buy))
				.setNegativeButton(R.string.later, wrap(later)).create();
	}

	/**
	 * Confirmation: Buy or Cancel.
	 */
	public static Dialog createConfirmDialog(Context context, String title, String message,
			View.OnClickListener confirm, View.OnClickListener cancel) {
		// Differs from createChoice only in the negative label, which is the platform Cancel
		// string.
		return builder(context, title, message)
				.setPositiveButton(R.string.buy_premium, wrap(confirm))
				.setNegativeButton(android.R.string.cancel, wrap(cancel)).create();
	}

	/**
	 * Hint pages: each pair is a picture and its text.
	 */
	public static AlertDialog hintDialog(Context context, List<Pair<Integer, Integer>> pictures) {
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		// For each pair, adds an ImageView from the first resource id and, below it, a TextView
		// whose setText reads the second as a string resource id; an empty list gives an untitled
		// dialog with only its OK button.
		for (Pair<Integer, Integer> picture : pictures) {
			ImageView image = new ImageView(context);
			image.setImageResource(picture.first);
			content.addView(image);
			TextView text = new TextView(context);
			text.setText(picture.second);
			content.addView(text);
		}
		return new AlertDialog.Builder(context).setView(content)
				.setPositiveButton(android.R.string.ok, null).create();
	}

	private static AlertDialog.Builder builder(Context context, String title, String message) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message);
	}

	private static DialogInterface.OnClickListener wrap(final View.OnClickListener action) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (action != null) {
					// which is the pressed button's constant, such as BUTTON_POSITIVE, so
					// getButton gives the action the Button view itself; the dialog still
					// dismisses after the click.
					action.onClick(((AlertDialog) dialog).getButton(which));
				}
			}
		};
	}
}
