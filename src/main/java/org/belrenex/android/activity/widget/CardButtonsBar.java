/*
 * Wraps the bar of card buttons, showing or hiding the whole bar and enabling its details button.
 */
package org.belrenex.android.activity.widget;

import android.view.View;

import org.belrenex.android.dictionary_en_id.R;

/**
 * Buttons beside the lesson card.
 */
public class CardButtonsBar {
	public final View detailsButton;
	private final View bar;

	public CardButtonsBar(View bar) {
		this.bar = bar;
		detailsButton = bar.findViewById(R.id.lesson_detailsButton);
	}

	public void setButtonsVisible(boolean visible) {
		// GONE and not INVISIBLE, so a hidden bar takes up no layout space.
		bar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The details button works only when the card has a word; audio and image have no button.
	 */
	public void setEnabledFlags(boolean hasAudio, boolean hasImage, boolean hasWord) {
		detailsButton.setEnabled(hasWord);
	}
}
