/*
 * Controls a panel that slides down to show the formatted details of one word and slides back up
 * to hide them. showDetails fills the text and scrolls it back to the top. expand places the
 * container relative to the text view plus a 50 dp offset, makes it visible and animates it in
 * from one content height above. collapse animates it the same distance upward and hides it when
 * the animation ends. The expanded flag records the state and gates the details button, which can
 * only collapse the panel.
 */
package org.belrenex.android.activity;

import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import org.belrenex.android.model.WordDetail;
import org.belrenex.android.util.FontPreferences;
import org.belrenex.android.dictionary_en_id.R;

/**
 * Panel that shows word details.
 */
public class TranslationDetailsPanel {
	private View container;
	private View flexibleContent;
	private boolean expanded;
	private Button detailsButton;
	private TextView translationText;

	/**
	 * Panel that shows word details inside the given container.
	 */
	public TranslationDetailsPanel(View container) {
		this.container = container;
		this.flexibleContent = container.findViewById(R.id.lesson_translation_flexible_content);
		this.translationText = (TextView) container.findViewById(R.id.lesson_translation_text);
		translationText.setMovementMethod(ScrollingMovementMethod.getInstance());
		detailsButton = (Button) container.findViewById(R.id.lesson_translation_details_btn);

		// Setup listeners
		detailsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				if (expanded) {
					TranslationDetailsPanel.this.collapse();
				}
			}
		});
	}

	/**
	 * Fills in the panel with the word details.
	 */
	public void showDetails(WordDetail details) {
		// The text scrolls through ScrollingMovementMethod, so the scroll position is reset before
		// new details replace the old ones.
		translationText.scrollTo(0, 0);
		translationText.setText(FontPreferences.formatDetails(details.getBaseform(), details));
	}

	/**
	 * @return height of the flexible content. Useful for animation.
	 */
	private int getContentHeight() {
		// Before the first layout pass this height is 0, and the slide then covers no distance.
		return flexibleContent.getHeight();
	}

	/**
	 * Moves the container next to the translation text.
	 */
	private void alignToTextOffset() {
		int textViewTop    = 0;
		int containerTop   = 0;
		int lessonHeaderBottom = 0;

		int[] loc1 = { 0, 0 };
		container.getLocationInWindow(loc1);

		containerTop = loc1[1];
		loc1[1] = 0;
		translationText.getLocationInWindow(loc1);
		textViewTop = loc1[1];
		DisplayMetrics displayMetrics = container.getContext().getResources()
				.getDisplayMetrics();
		float scale = displayMetrics.density;
		// This is 50 dp converted to pixels: at density 2.0 it gives 100 px.
		lessonHeaderBottom = (int)(50 * scale);
		// offsetTopAndBottom moves the view by a delta, so the current top is subtracted. For
		// example, containerTop 200, textViewTop 260, header 100 and getTop 150 give 200 - 260 +
		// 100 - 150 = -110 px.
		container.offsetTopAndBottom(containerTop - textViewTop + lessonHeaderBottom
				- container.getTop());
		container.forceLayout();
	}
	
	/**
	 * Shows full details using flexible space between top and bottom rows.
	 */
	public void expand() {
		expanded = true;
		// Alignment happens before the container becomes visible, so it first appears at its
		// shifted position.
		alignToTextOffset();
		container.setVisibility(View.VISIBLE);
		// The animation starts one content height above and ends in place; for a 300 px content
		// area it starts at -300.
		TranslateAnimation anim = new TranslateAnimation(0, 0, getContentHeight() * -1, 0);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(500);
		container.startAnimation(anim);
	}
	
	public final boolean isExpanded() {
		return expanded;
	}

	/**
	 * Collapses details.
	 */
	public void collapse() {
		expanded = false;
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, getContentHeight() * -1);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setDuration(500);
		// The animation does not fill after it ends, so the view would snap back into place; the
		// listener hides the container at the end instead, and INVISIBLE keeps its layout space.
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				container.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationStart(Animation arg0) {
			}
		});
		container.startAnimation(anim);
	}
}
