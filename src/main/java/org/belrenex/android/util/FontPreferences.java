/*
 * Stores the chosen font size as an int in the default shared preferences and uses it as an index
 * into SCALES and BUTTONS, with 1 as the default when nothing is stored. setFontSize writes it,
 * getSelectedFontButtonId maps it to a radio button, and formatDetails scales the details text by
 * it.
 */
package org.belrenex.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.model.WordDetail;

/**
 * The font size chosen in Settings (0 small, 1 medium, 2 large) and the word details text drawn
 * with it.
 */
public final class FontPreferences {
	private static final String FONT_SIZE = "FONT_SIZE";
	private static final float[] SCALES = { 0.8f, 1.0f, 1.3f };
	private static final int[] BUTTONS = { R.id.rbFontSmall, R.id.rbFontMedium, R.id.rbFontLarge };

	private FontPreferences() {
	}

	/**
	 * Only 0, 1 or 2 are usable; any other stored value makes the later array lookups throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void setFontSize(Context context, int size) {
		prefs(context).edit().putInt(FONT_SIZE, size).commit();
	}

	private static int getFontSize(Context context) {
		return prefs(context).getInt(FONT_SIZE, 1);
	}

	public static int getSelectedFontButtonId(Context context) {
		return BUTTONS[getFontSize(context)];
	}

	/**
	 * The base form in bold, then part of speech, translation, definitions and examples, one a
	 * line, all scaled by the chosen size.
	 */
	public static CharSequence formatDetails(String title, WordDetail details) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		text.append(title);
		// Set before anything else is appended and exclusive at both ends, so the bold covers only
		// the title.
		text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		String[] parts = { details.getPartfspeech(), details.getTranslation(), details.getDefinition(),
				details.getTranslationdefinition(), details.getExampleStr(), details.getTranslationexample() };
		for (String part : parts) {
			// Null and empty parts are skipped, so a title "book" with part of speech "noun" and
			// every other part null gives "book\nnoun".
			if (part != null && part.length() > 0) {
				text.append('\n').append(part);
			}
		}
		// Read through the application instance rather than a passed context; a stored size of 2
		// scales the whole text by 1.3.
		float scale = SCALES[getFontSize(VocabApplication.getInstance())];
		text.setSpan(new RelativeSizeSpan(scale), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		return text;
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
