package org.belrenex.android.activity;

import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.util.AppLog;

/**
 * Two-stage flip: the visible side turns 0 to ±90 degrees, then run() swaps sides and turns the
 * other one from ∓90 to 0. This object is the listener for both stages and the Runnable for the
 * second.
 */
public final class CardFlipper implements Animation.AnimationListener, Runnable {
	private boolean frontVisible = true;
	private boolean flipping = false;
	private FlipCallback listener;
	private TextView frontMainText;
	private TextView frontSecondaryText;
	private TextView backMainText;
	private TextView backSecondaryText;
	private TextView backTitle;
	private TextView askQuestionTitle;
	private View frontView;
	private View backView;
	/**
	 * Stage of the two-part flip animation.
	 */
	private int animationStage = 0;
	/**
	 * Starts true, so taps are ignored until setInputDisabled(false).
	 */
	private boolean inputDisabled = true;
	private View container;

	public interface FlipCallback {
		void onFlipped(Boolean frontSide);
		boolean canFlip();
	}

	public CardFlipper(View container, FlipCallback callback) {
		this.listener = callback;
		this.container = container;
		frontView = container.findViewById(R.id.CardTopView);
		backView  = container.findViewById(R.id.CardBackView);
		frontView.setVisibility(View.VISIBLE);
		backView.setVisibility(View.GONE);
		frontMainText = (TextView) frontView.findViewById(R.id.CardTopMainText);
		frontSecondaryText = (TextView) frontView.findViewById(R.id.CardTopSecondaryText);
		backMainText = (TextView) backView.findViewById(R.id.CardBackMainText);
		backSecondaryText = (TextView) backView.findViewById(R.id.CardBackSecondaryText);
		backTitle = (TextView) backView.findViewById(R.id.tvCardTitle);
		askQuestionTitle = (TextView) container.findViewById(R.id.tvCardTitleAskQuestion);

		// Flip the card on click unless flipping is disabled
		frontView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// flipping blocks taps while a flip runs; canFlip lets the callback veto.
				if (!inputDisabled && !flipping && listener.canFlip()) {
					flip();
				}
			}
		});
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!inputDisabled && !flipping && listener.canFlip()) {
					flip();
				}
			}
		});
	}

	public void setInputDisabled(boolean disabled) {
		inputDisabled = disabled;
	}

	public void refresh() {
		frontView.invalidate();
		frontView.requestLayout();
	}

	public static interface MidFlipListener {
		void onHalfway();
	}

	/**
	 * Slides the card out to the left, notifies the listener and slides it back in from the right.
	 */
	public void slideOutThenNotify(final MidFlipListener listener) {
		AppLog.debug(Integer.toString(container.getWidth()));
		// Example: width 480 slides from 0 to -480, then the second part slides from 480 back to
		// 0, 500 ms each.
		TranslateAnimation anim = new TranslateAnimation(0, container.getWidth()*-1, 0, 0);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setDuration(500);
		container.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				AppLog.debug("second part");
				listener.onHalfway();
				AppLog.debug(Integer.toString(container.getWidth()));
				TranslateAnimation anim2 = new TranslateAnimation(container.getWidth(), 0, 0, 0);
				anim2.setInterpolator(new DecelerateInterpolator());
				anim2.setDuration(500);
				container.startAnimation(anim2);
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationStart(Animation arg0) {
			}
		});
	}

	public void showFront() {
		frontVisible = true;
		backView.setVisibility(View.GONE);
		frontView.setVisibility(View.VISIBLE);
		// Drops any filled-after rotation so the front shows flat.
		frontView.clearAnimation();
	}

	/**
	 * Launches the flip animation.
	 */
	public void flip() {
		flipping = true;
		animationStage = 0;
		// animateRotation reads frontVisible before the toggle below, so it turns the side now
		// showing.
		if (frontVisible) {
			animateRotation(0, 90);
		} else {
			animateRotation(0, -90);
		}
		// From here frontVisible names the side that will be shown; onAnimationEnd and run() rely
		// on that.
		frontVisible = !frontVisible;
	}

	/**
	 * Animates rotation of the cards.
	 * @param fromDegrees starting angle of animation
	 * @param toDegrees finishing angle of animation
	 */
	private void animateRotation(float fromDegrees, float toDegrees) {
		// Find the center of the card
		final float centerX = frontView.getWidth() / 2.0f;
		final float centerY = frontView.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation = new Rotate3dAnimation(
				fromDegrees, toDegrees, centerX, centerY);
		rotation.setDuration(500);
		// Fill-after holds the side edge-on at 90 degrees until run() hides it, so it does not
		// spring back flat.
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(this);
		if (frontVisible) {
			frontView.startAnimation(rotation);
		} else {
			backView.startAnimation(rotation);
		}
	}

	public void onAnimationStart(Animation animation) {
		;
	}

	//
	// Two-stage animation
	//

	/**
	 * Starts the second sub-animation and updates current visible view.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// Stage 0 becomes 1 after the first half and 2 after the second; flipping clears only at
		// the end of the second.
		if (animationStage == 0) {
			listener.onFlipped(frontVisible);
			// Post a runnable to apply the next animation.
			frontView.post(this);
			animationStage = 1;
		} else {
			animationStage = 2;
			flipping = false;
		}
	}

	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void run() {
		// Get the width and height of the layout now visible
		final float centerX = frontView.getWidth() / 2.0f;
		final float centerY = frontView.getHeight() / 2.0f;
		Rotate3dAnimation rotation;

		if (!frontVisible) {
			// Show back side
			frontView.setVisibility(View.GONE);
			backView.setVisibility(View.VISIBLE);
			backView.requestFocus();
			// Back enters from -90 and front from 90, continuing the turn direction of the first
			// half.
			rotation = new Rotate3dAnimation(-90, 0, centerX, centerY);
		} else {
			// Show front side
			backView.setVisibility(View.GONE);
			frontView.setVisibility(View.VISIBLE);
			frontView.requestFocus();
			rotation = new Rotate3dAnimation(90, 0, centerX, centerY);
		}

		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new DecelerateInterpolator());
		rotation.setAnimationListener(this);
		if (!frontVisible) {
			backView.startAnimation(rotation);
		} else {
			frontView.startAnimation(rotation);
		}
	}

	/**
	 * Sets the primary text of the front side.
	 */
	public void setFrontMainText(String text) {
		frontMainText.setText(text);
	}

	/**
	 * Sets the secondary text of the front side.
	 */
	public void setFrontSecondaryText(String text) {
		frontSecondaryText.setText(text);
	}

	/**
	 * Sets the title on the back side.
	 */
	public void setBackTitle(String text) {
		backTitle.setText(text);
	}

	/**
	 * Sets the ask-question title.
	 */
	public void setAskQuestionText(String text) {
		askQuestionTitle.setText(text);
	}

	/**
	 * Sets the main text on the back side.
	 */
	public void setBackMainText(String text) {
		backMainText.setText(text);
	}

	/**
	 * Sets the secondary text on the back side.
	 */
	public void setBackSecondaryText(String text) {
		backSecondaryText.setText(text);
	}

	/**
	 * Aligns the card for text input mode or back to the top.
	 */
	public void setTextInputMode(boolean isTextInputOn) {
		// Toggle alignment for card
		// The container must sit in a FrameLayout; any other parent's params fail this cast.
		FrameLayout.LayoutParams cardLayoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
		if (isTextInputOn) {
			// Align card above text input line
			cardLayoutParams.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
		} else {
			// Align card to the top
			cardLayoutParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
		}
		// Params are set back so the new gravity is applied on the next layout.
		container.setLayoutParams(cardLayoutParams);
		container.requestLayout();
	}
}
