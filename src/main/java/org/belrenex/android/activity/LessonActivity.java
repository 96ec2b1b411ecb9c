package org.belrenex.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.belrenex.android.activity.widget.CardButtonsBar;
import org.belrenex.android.data.VocabDbHelper;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.model.LessonMode;
import org.belrenex.android.model.TsItem;
import org.belrenex.android.model.WordDetail;
import org.belrenex.android.util.AlertDialogs;
import org.belrenex.android.util.AppLog;

public class LessonActivity extends BaseActivity {

	/*
	 * Constants that control how a card moves around the time distance array
	 */
	private final int rightAfterZero = 10;
	/**
	 * Each value is the index at which an answered card is reinserted, capped at the queue size;
	 * for example, a right answer on a card with cValue 0 in a queue of 25 inserts it at 10, so
	 * after the head is removed it sits at index 9, behind nine other cards.
	 */
	private final int wrongAfterZero = 3;
	private final int rightAfterOne = 20;
	private final int wrongAfterOne = 7;
	private final int wrongDefault = 10;
	
	/**
	 * Outside fib mode the right, wrong and I-know-it buttons are visible only in EShowingAnswer;
	 * setDisplayState applies this.
	 */
	private enum DisplayState {
		EShowingQuestion,
		EShowingAnswer
	}
	
	private enum AnswerType
	{
		ERight,
		EWrong,
		EIKnowIt
	}
	
	private ProgressBar progressBar;
	private TextView wordsLeftLabel;
	private TextView learntLabel;
	private TextView progressLabelLeft;
	private TextView progressLabelRight;
	
	private RelativeLayout wrongButtonLayout;
	private ImageButton wrongButton;
	private RelativeLayout rightButtonLayout;
	private ImageButton rightButton;
	private ImageButton iKnowItButton;
	
	private ViewSwitcher checkbox1;
	private ViewSwitcher checkbox2;
	private ViewSwitcher checkbox3;
	private ViewSwitcher checkbox3Brackets;
	
	private EditText fibEditText;
	private ProgressDialog loadingDialog;
	
	/**
	 * mode, dayRange and statusRange are read from the intent bundle in onCreate and are passed
	 * unchanged to listTsSince; the three counters are reset in onStart and reported in onStop.
	 */
	private LessonMode mode;
	private int wrongCount;
	private int rightCount;
	private int knowCount;
	private long dayRange;
	private boolean statusRange;
	
	/**
	 * Set to question by resetLesson and by each advanceCard, and to answer by the first flip or
	 * by pressing Enter in fib mode.
	 */
	private DisplayState displayState;
	private TsItem currentTs;
	private WordDetail currentDetail;

	/**
	 * The lesson queue, whose index 0 is the card on screen; after loading its size never changes,
	 * because advanceQueue inserts the current card once and removes the head once.
	 */
	private List<TsItem> tsItems;
	/**
	 * Cards in this set are sent to the end of the queue unscored, count as done, and add nothing
	 * to the remaining potential.
	 */
	private Set<Long> completedIds;
	private Integer totalPotential; // potential at the beginning, retained for progress bar display
	private Map<Long, Integer> penaltyById; // penalty points suffered per card
	
	private Set<Long> answeredIds; // Ids of the cards marked as known during this lesson

	// Lesson chrome to show/hide whilst the Fib card is in its text input mode
	private ViewGroup topBar;
	private ViewGroup progressBarLine;
	private ViewGroup progressLabelsBar;
	private ViewGroup topButtonsBar;
	private ViewGroup bottomButtonsBar;

	// Card, details panel and card button helpers
	private TranslationDetailsPanel detailsPanel;
	private CardFlipper cardFlipper;
    private CardButtonsBar cardButtons;
	
	/**
	 * Checkbox state currently on screen; updateCheckboxes compares it with the new cValue so that
	 * it toggles only the switchers whose threshold was crossed.
	 */
	private int lastCValue = 0;
	private boolean answered = false;
	/**
	 * Sum of penalty increases caused by wrong answers; totalPotential plus this value always
	 * equals the sum of penaltyById, because each card's starting penalty is its starting
	 * potential.
	 */
	private Integer penaltyTotal = 0;
	
	private boolean isFib() {
		return mode == LessonMode.fib;
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lesson_view);
        
        displayState = DisplayState.EShowingQuestion;
        
       	answeredIds = new HashSet<Long>();
       	completedIds = new HashSet<Long>();
       	
       	penaltyById = new HashMap<Long, Integer>();
     	
       	tsItems = new ArrayList<TsItem>();

       	// In fib mode canFlip never allows the flipper's own flip: the first tap opens text input,
       	// and a tap while the answer is shown moves to the next card; in other modes the tap flips
       	// and onFlipped switches to the answer state.
       	cardFlipper = new CardFlipper(findViewById(R.id.card_container), new CardFlipper.FlipCallback() {
       		@Override
       		public void onFlipped(Boolean isTopToBack) {
       			// First flip: Question -> Answer
       			if(displayState == DisplayState.EShowingQuestion) {
       				setDisplayState(DisplayState.EShowingAnswer);
       			}
       		}
       		@Override
       		public boolean canFlip() {
       			// The details panel is collapsed before the input field appears, so the field and
       			// keyboard are not covered by the expanded panel.
       			if(isFib()) {
       				if(displayState == DisplayState.EShowingQuestion) {
       					// Show the question text with a soft keyboard; don't perform the visual flip yet.
       					if (detailsPanel.isExpanded()) {
       						detailsPanel.collapse();
       					}
       					setFibMode(true);
       					return false;
       				}
       				// Answer already shown: finish the lesson or move on to the next card.
       				finishIfDone();
   					advanceCard();
   					return false;
       			}
       			return true;
       		}
       	});

        cardButtons = new CardButtonsBar(findViewById(R.id.lesson_cardButtonsLine));

        detailsPanel = new TranslationDetailsPanel(findViewById(R.id.lesson_translation_frame));

        progressBar = (ProgressBar) findViewById(R.id.lesson_progressBar);
        
        wordsLeftLabel = (TextView) findViewById(R.id.lesson_wordsLeftLabel);
        learntLabel = (TextView) findViewById(R.id.lesson_learntLabel);
        
        progressLabelLeft = (TextView) findViewById(R.id.lesson_progressLabelLeft);
        progressLabelRight = (TextView) findViewById(R.id.lesson_progressLabelRight);
        
        wrongButtonLayout = (RelativeLayout) findViewById(R.id.rlWrongButton);
        wrongButton = (ImageButton) findViewById(R.id.lesson_wrongButton);
        rightButtonLayout = (RelativeLayout) findViewById(R.id.rlRightButton);
        rightButton = (ImageButton) findViewById(R.id.lesson_rightButton);
        iKnowItButton = (ImageButton) findViewById(R.id.lesson_iKnowItButton);
               
        // The same two 200 ms fades are shared by all four switchers, so each checkbox change is a
        // fade out of one child and a fade in of the other.
        AlphaAnimation inAnimation = new AlphaAnimation(0f, 1f);
        inAnimation.setDuration(200);
        inAnimation.setInterpolator(new AccelerateInterpolator());
        AlphaAnimation outAnimation = new AlphaAnimation(1f, 0f);
        outAnimation.setDuration(200);
        outAnimation.setInterpolator(new AccelerateInterpolator());
        
        checkbox1 = (ViewSwitcher) findViewById(R.id.lesson_checkbox1);
        checkbox1.setInAnimation(inAnimation);
        checkbox1.setOutAnimation(outAnimation);
        
        checkbox2 = (ViewSwitcher) findViewById(R.id.lesson_checkbox2);
        checkbox2.setInAnimation(inAnimation);
        checkbox2.setOutAnimation(outAnimation);
        
        checkbox3 = (ViewSwitcher) findViewById(R.id.lesson_checkbox3);
        checkbox3.setInAnimation(inAnimation);
        checkbox3.setOutAnimation(outAnimation);
        // Only one of checkbox3 and its bracketed variant is visible at a time; updateCheckboxes
        // chooses between them when cValue is 3.
        checkbox3.setVisibility(View.GONE);
        
        checkbox3Brackets = (ViewSwitcher) findViewById(R.id.lesson_checkbox3_brackets);
        checkbox3Brackets.setInAnimation(inAnimation);
        checkbox3Brackets.setOutAnimation(outAnimation);
        
        topBar = (ViewGroup) findViewById(R.id.lesson_topBar);
        progressBarLine = (ViewGroup) findViewById(R.id.lesson_progressBarLine);
        progressLabelsBar = (ViewGroup) findViewById(R.id.lesson_progressLabelsBar);
        topButtonsBar = (ViewGroup) findViewById(R.id.lesson_topButtonsBar);
        bottomButtonsBar = (ViewGroup) findViewById(R.id.lesson_bottomButtonsBar);

        fibEditText = (EditText) findViewById(R.id.lesson_fibEditText);
        fibEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Show the answer, hide the soft keyboard and judge the input
					setDisplayState(DisplayState.EShowingAnswer);
					setFibMode(false);
					checkAnswer(fibEditText.getText().toString());
					// Returning true consumes the Enter key, so it never reaches the field as text
					// or triggers another action.
					return true;
				}
				return false;
			}
        });

        ImageButton helpButton = (ImageButton) findViewById(R.id.lesson_helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHint();
			}
        });
                
        rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyAnswer(AnswerType.ERight);
			}
        });
        
        wrongButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyAnswer(AnswerType.EWrong);
			}
        });
        
        iKnowItButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyAnswer(AnswerType.EIKnowIt);
			}
        });
        
        cardButtons.detailsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				expandDetails();
			}
		});
 
        // The intent must carry a "vocab_bundle" extra; without it getBundleExtra returns null and
        // the following getInt throws.
        Bundle bundle = getIntent().getBundleExtra("vocab_bundle");
        mode = LessonMode.fromCode(bundle.getInt("TS_MODE"));
        dayRange = bundle.getLong("TS_DAY_RANGE");
        statusRange = bundle.getBoolean("TS_STATUS_RANGE");
        
        // The dialog stays up until LoadCardsTask.onPostExecute dismisses it; resetLesson runs at
        // once on the UI thread and touches only views, not the queue that the task is filling.
        showLoading(true);
        new LoadCardsTask().execute();
        
        resetLesson();
    }
    
    /**
     * A missing key reads as 0, so the hint shows on the first lesson and stops once markHintShown
     * has stored 1.
     */
    private boolean shouldShowHint() {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	int hintIsShown = settings.getInt("LESSON_HINT_IS_SHOWN", 0);
    	if (hintIsShown == 0) {
    		return true;
    	}
    	return false;
    }
    
    private void markHintShown() {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putInt("LESSON_HINT_IS_SHOWN", 1);
    	// commit writes synchronously, so the flag is stored before the hint dialog can be
    	// dismissed.
    	editor.commit();
    }


    @Override
	protected void onStart() {
		super.onStart();
        FlurryAgent.logEvent("Flashcard Screen");
        GoogleAnalyticsTracker.getInstance().trackPageView("Flashcard Screen");
        // Counters restart on every onStart, so each onStop reports only the answers given while
        // the screen was visible.
        rightCount = 0;
        wrongCount = 0;
        knowCount = 0;
	}


	@Override
    protected void onResume() {
        super.onResume();
		
		AppLog.log("request book");
		
		if (shouldShowHint()) {
			showLoading(true);
			List<Pair<Integer, Integer>> hintPics = new ArrayList<Pair<Integer, Integer>>();
			hintPics.add(new Pair<Integer, Integer>(
					R.drawable.hint_pic_4,
					R.string.hint_mode_FC_text));

			AlertDialog dialog = AlertDialogs.hintDialog(this, hintPics);
			dialog.show();
			markHintShown();
		}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }

    
	@Override
	protected void onStop() {
		super.onStop();
		// The same three counts go to both analytics trackers, as event parameters for one and as
		// separate event values for the other.
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("I know", String.valueOf(knowCount));
		paramMap.put("I was right", String.valueOf(rightCount));
		paramMap.put("I was wrong", String.valueOf(wrongCount));
		FlurryAgent.logEvent("Flashcard Screen", paramMap);
	    GoogleAnalyticsTracker.getInstance().trackEvent("Flashcard Screen","I know", null, knowCount);
	    GoogleAnalyticsTracker.getInstance().trackEvent("Flashcard Screen","I was right", null, rightCount);
	    GoogleAnalyticsTracker.getInstance().trackEvent("Flashcard Screen","I was wrong", null, wrongCount);
	}

    
	/**
	 * Called before any card is loaded: with lastCValue still 0, updateCheckboxes(0, false)
	 * toggles no switcher and only records 0.
	 */
	void resetLesson() {
    	progressBar.setProgress(0);
    	wordsLeftLabel.setText("");
    	learntLabel.setText("");
    	progressLabelLeft.setText("");
    	progressLabelRight.setText("");
    	setDisplayState(DisplayState.EShowingQuestion);
    	updateCheckboxes(0, false);
    }
	
	private void setFibMode(boolean active) {
		if (active) {
			// Transition: prepare and show the input field, raise the keyboard
			fibEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			fibEditText.setText("");
			fibEditText.setVisibility(View.VISIBLE);
			fibEditText.requestFocus();
			// Show soft keyboard
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(fibEditText, 0);
		} else {
			// Transition: dismiss the keyboard and hide the field
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(fibEditText.getWindowToken(), 0);
			fibEditText.setVisibility(View.GONE);
		}

		// Hide the lesson chrome while the text input is active
		setChromeVisible(!active);
		// The flipper is told about input mode after the chrome changes, so both always reflect
		// the same active flag.
		cardFlipper.setTextInputMode(active);
	}

	private void setChromeVisible(boolean visible) {
		// GONE rather than INVISIBLE releases the chrome's space so the card and input field can
		// use the screen while the keyboard is up.
		int vis = visible ? View.VISIBLE : View.GONE;
		topBar.setVisibility(vis);
		progressBarLine.setVisibility(vis);
		progressLabelsBar.setVisibility(vis);
		topButtonsBar.setVisibility(vis);
		bottomButtonsBar.setVisibility(vis);
		cardButtons.setButtonsVisible(visible);
	}
	
	private void showLoading(Boolean isLoading) {
		if (isLoading)
		{
			// Any earlier dialog is dismissed first, so the field only ever holds the one dialog
			// on screen.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			loadingDialog = ProgressDialog.show(LessonActivity.this, "", 
					"Loading lesson please wait...", true);
		}
		else
		{
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
	}


	private void showHint() {
		List<Pair<Integer, Integer>> hintPics = new ArrayList<Pair<Integer, Integer>>();
		hintPics.add(new Pair<Integer, Integer>(
				R.drawable.hint_pic_4,
				R.string.hint_mode_FC_text));

		AlertDialog dialog = AlertDialogs.hintDialog(this, hintPics);
		dialog.show();

	}

	private void expandDetails() {
		// currentDetail is null when no card or translation was found, and then the panel stays
		// collapsed.
		if (currentDetail != null) {
			detailsPanel.expand();
		}
	}
	
	
	private void refreshAll() {
		// updateCard must run before updateButtons, because updateButtons reads the currentDetail
		// that updateCard has just looked up for the new current card.
		updateProgress();
		updateCheckboxesForCurrent();
		updateCard();
		updateButtons();
	}
	
	private void updateButtons()
	{
		boolean hasWord = false;
		boolean hasAudio = false;
		boolean hasImage = false;
		// Audio and image buttons stay disabled here; the word button and the details panel depend
		// only on a loaded detail for the current card.
		if (currentTs!=null && currentDetail != null) {
			hasWord = true;
			detailsPanel.showDetails(currentDetail);
		}
		cardButtons.setEnabledFlags(hasAudio, hasImage, hasWord);
	}
	
	private void updateCard() {
		currentDetail = null;
		AppLog.log("update card");
		// The detail is looked up by translation id each time the card changes; a card without a
		// translation id is shown like a missing detail.
		if (currentTs != null && currentTs.getTranslationId() != null) {
			currentDetail = VocabDbHelper.findWordDetail(currentTs.getTranslationId());
		}
		if (currentDetail != null)
		{
			AppLog.log("Translation:"+currentDetail.getTranslation());
			cardFlipper.setInputDisabled(false);
			// Active and fib modes put the translation on the front and the base form on the back;
			// passive mode swaps them, so the typed fib answer is checked against the base form.
			if (LessonMode.active.equals(mode) || LessonMode.fib.equals(mode)) {
				if (LessonMode.active.equals(mode))	{
					cardFlipper.setAskQuestionText(context.getString(R.string.think_of_english));
				}
				else {
					cardFlipper.setAskQuestionText(context.getString(R.string.spell_english_for));
				}
				cardFlipper.setBackTitle(context.getString(R.string.compare_with_key));
				cardFlipper.setFrontMainText(currentDetail.getTranslation());
				cardFlipper.setFrontSecondaryText(currentDetail.getPartfspeech());
				cardFlipper.setBackMainText(currentDetail.getBaseform());
				cardFlipper.setBackSecondaryText(currentDetail.getPartfspeech());
			} else if (LessonMode.passive.equals(mode)) {
				cardFlipper.setAskQuestionText(context.getString(R.string.think_of_translation));
				cardFlipper.setBackTitle(context.getString(R.string.compare_with_key));
				cardFlipper.setFrontMainText(currentDetail.getBaseform());
				cardFlipper.setFrontSecondaryText(currentDetail.getPartfspeech());
				cardFlipper.setBackMainText(currentDetail.getTranslation());
				cardFlipper.setBackSecondaryText(currentDetail.getPartfspeech());
			}
		}
		else {
			// With no detail, card input is disabled and every text is blanked so nothing from the
			// previous card stays visible.
			AppLog.log("wordDetails == null");
			cardFlipper.setInputDisabled(true);
			cardFlipper.setFrontMainText("");
			cardFlipper.setFrontSecondaryText("");
			cardFlipper.setBackMainText("");
			cardFlipper.setBackSecondaryText("");
			cardFlipper.setBackTitle("");
		}
		cardFlipper.refresh();
	}
	
	private void updateProgress() {
		int currentPotential = remainingPotential();
		// The maximum grows with penalties, so a wrong answer can lower the percentage: with
		// totalPotential 12, penaltyTotal 0 and 7 remaining it shows 41; a wrong answer on a card
		// with cValue 2 raises penaltyTotal to 2 and that card's potential from 1 to 3, giving (14
		// - 9) * 100 / 14 = 35.
		int currentMaxPotential = totalPotential + penaltyTotal;
		// Example: totalPotential 12, penaltyTotal 2 and remaining 7 give (14 - 7) * 100 / 14 =
		// 50. A lesson without cards stays at 0.
		int percentComplete = currentMaxPotential == 0 ? 0 : Math.round((currentMaxPotential - currentPotential) * 100 / currentMaxPotential);

		int done = countDone();

		// Update progress bar
	    progressBar.setProgress(percentComplete);
		// Words left is the fixed queue size minus the union of completed and known cards, so a
		// card that is answered wrong after being known goes back into this count.
		wordsLeftLabel.setText(Integer.toString(totalCount() - done));
		learntLabel.setText(Integer.toString(done));
		
		// Above 50 percent the label is drawn on the left side, otherwise on the right; exactly 50
		// uses the right label.
		if(percentComplete > 50) {
			progressLabelLeft.setText(Integer.toString(percentComplete) + "%");
			progressLabelLeft.setVisibility(View.VISIBLE);
			progressLabelRight.setVisibility(View.INVISIBLE);
		} else {
			progressLabelRight.setText(Integer.toString(percentComplete) + "%");
			progressLabelLeft.setVisibility(View.INVISIBLE);
			progressLabelRight.setVisibility(View.VISIBLE);			
		}
	}
	
	
	private void updateCheckboxesForCurrent() { 
		if (currentTs != null) {
			// With no current card the checkboxes are cleared as if the cValue were 0.
			updateCheckboxes(currentTs.getStatus().getcValue(), true);
		}
		else {
			updateCheckboxes(0, true);
		}
	}
	
	/**
	 * Each switcher has two children and showNext swaps them, so a switcher must be toggled only
	 * when its state should change; for example, going from lastCValue 1 to cVal 3 leaves
	 * checkbox1 alone, toggles checkbox2, and toggles both third-place switchers once.
	 */
	private void updateCheckboxes(int cVal, Boolean animated)
	{
		AppLog.log("cVal" + Integer.toString(cVal));
		
		boolean showCheckbox1 = cVal > 0;
		boolean showCheckbox2 = cVal > 1;
		boolean showBrackets = cVal > 2;
		
		boolean prevCheckbox1Shown = lastCValue > 0;
		boolean prevCheckbox2Shown = lastCValue > 1;
		boolean prevBracketsShown = lastCValue > 2;
		
		if (prevCheckbox1Shown != showCheckbox1) {
			showNextCheckbox(checkbox1, animated);
		}
		if (prevCheckbox2Shown != showCheckbox2) {
			showNextCheckbox(checkbox2, animated);
		}
		if (prevBracketsShown != showBrackets) {
			showNextCheckbox(checkbox3, animated);
			showNextCheckbox(checkbox3Brackets, animated);
		}
		
		// At cValue 3 the answer state shows the plain third checkbox, while the question state
		// shows the bracketed one.
		if (cVal == 3) {
			if (displayState.equals(DisplayState.EShowingAnswer) ) {
				checkbox3Brackets.setVisibility(View.GONE);
				checkbox3.setVisibility(View.VISIBLE);
			} else {
				checkbox3Brackets.setVisibility(View.VISIBLE);
				checkbox3.setVisibility(View.GONE);
			}
		}

		
		lastCValue = cVal;
	}
	
	private static void showNextCheckbox(ViewSwitcher checkBox, Boolean animated) {
		// Swaps to the switcher's other child using the fade animations set in onCreate.
		checkBox.showNext();
	}
	
	private void setDisplayState(DisplayState state) {
		displayState = state;
		// In fib mode the answer comes from the typed text, so the three answer buttons stay
		// hidden in both states.
		if(isFib()) {
			wrongButtonLayout.setVisibility(View.INVISIBLE);
			rightButtonLayout.setVisibility(View.INVISIBLE);
			iKnowItButton.setVisibility(View.INVISIBLE);
		} else if (state == DisplayState.EShowingAnswer) {
			wrongButtonLayout.setVisibility(View.VISIBLE);
			rightButtonLayout.setVisibility(View.VISIBLE);
			iKnowItButton.setVisibility(View.VISIBLE);
		} else {
			wrongButtonLayout.setVisibility(View.INVISIBLE);
			rightButtonLayout.setVisibility(View.INVISIBLE);
			iKnowItButton.setVisibility(View.INVISIBLE);
		}
	}

	private synchronized void advanceQueue(Integer byPositions) {

		int pos = byPositions;

		// A card that is not known is kept ahead of the tail of known cards: with 8 cards, 3 of
		// them known, and a request of 8, pos becomes 5, the card lands at index 4 after the head
		// is removed, and the three cards behind it are still shown later.
		if (currentTs.getStatus().getStatus() != 1) {
			// Never move the card beyond the part of the list that is not yet known
			pos = Math.min(tsItems.size() - answeredIds.size(), byPositions);
		}
		// Inserting before removing keeps the index meaning "positions after the current card",
		// and inserting at size appends, so tsCount sends a card to the very end.
		tsItems.add(pos, currentTs);
		tsItems.remove(0);
		currentTs = tsItems.get(0);
	}


	private void checkAnswer(String answerText) {
		AnswerType answerType = AnswerType.EWrong;
		
		AppLog.log("correct Answers:" + currentDetail.getBaseform());
		
		// The base form may list several accepted answers separated by commas or semicolons; each
		// is trimmed and compared without regard to case, so "colour; color" accepts "Color",
		// while the typed text is compared as entered.
		for(String acceptedAnswer : currentDetail.getBaseform().split("[,;]")) {
			
			AppLog.log(answerText + "=?" + acceptedAnswer.trim());
			
			if (answerText.equalsIgnoreCase(acceptedAnswer.trim())) {
				answerType = AnswerType.ERight;
				break;
			}
		}
		
		applyAnswer(answerType);
		// In fib mode applyAnswer does not move to the next card, so this flip shows the answer
		// side for the card just judged.
		cardFlipper.flip();
	}
	
	private synchronized void applyAnswer(AnswerType answer) {
	
		// The buttons stay unclickable until advanceCard's halfway callback re-enables them, so
		// repeated taps during the animation cannot score the same card twice.
		rightButton.setClickable(false);
		wrongButton.setClickable(false);
		iKnowItButton.setClickable(false);
	
		// Traverse "distance" through the TS set based on correct/incorrect answer
		int newPosition;
		
		TsItem.CardStatus status = currentTs.getStatus();
		// Timestamp and view count change for every answer, including cards that are already
		// completed.
		currentTs.setTimestamp(System.currentTimeMillis());
		status.setViewCount(status.getViewCount() + 1); // increment # of times word has been viewed
		int oldCValue;
		Integer tsCount = tsItems.size();
		
		// A completed card goes to the end of the queue without touching the counters, cValue or
		// penalties.
		if(completedIds.contains(currentTs.getId())) {
			// Just remove the card; no need to factor in user score
			newPosition = tsCount;
		} else {
			if(answer == AnswerType.ERight) {
				rightCount++;
				oldCValue = status.getcValue();
				// cValue is capped at 3, and reaching 3 marks the card as status 1; for example, a
				// right answer at cValue 2 gives 3 and status 1, and the card goes to the end.
				status.setcValue(Math.min(status.getcValue() + 1, 3));
				
				if (status.getcValue() > 2) {
					status.setStatus(1);
				}
				// Move the card further back the better it was known before
				
				switch (oldCValue) {
				case 0:
					newPosition = Math.min(rightAfterZero, tsCount);
					break;
				case 1:
					newPosition = Math.min(rightAfterOne, tsCount);
					break;
				default:
					newPosition = tsCount;
				}
			} else if (answer == AnswerType.EWrong) {
				wrongCount++;
				// A wrong answer resets cValue to 0; a known card with status 1 becomes status 3,
				// which removes it from answeredIds below.
				status.setIsnegativefactor(true); // flag the word as answered wrongly
				oldCValue = status.getcValue();
				// Inflict an appropriately ghastly penalty
				status.setcValue(0);
				if (status.getStatus() == 1)
				{
					status.setStatus(3);
				}

				// The card's penalty rises to 3 and the increase is added to the total; a card
				// loaded at cValue 2 starts with penalty 1, so its first wrong answer adds 2 and
				// later ones add 0.
				penaltyTotal = 3 - penaltyById.get(currentTs.getId()) + penaltyTotal;
				penaltyById.put(currentTs.getId(), 3);
				
				
				// Cards that were weaker come back sooner: old 0 returns at index 3, old 1 at 7,
				// and any other value at 10, each capped at the queue size.
				switch (oldCValue) {
				case 0:
					newPosition = Math.min(wrongAfterZero, tsCount);
					break;
				case 1:
					newPosition = Math.min(wrongAfterOne, tsCount);
					break;
				default:
					newPosition = Math.min(wrongDefault, tsCount);
				}
			} else if (answer == AnswerType.EIKnowIt){
				knowCount++;
				// I-know-it sets the card to fully known immediately and sends it to the end of
				// the queue.
				status.setcValue(3);
				status.setStatus(1);
				
				newPosition = tsCount;
			}
			else
			{
				AppLog.log("Unknown answer");
				return;
			}
		}
		
		// currentTs is still the answered card here, so the checkboxes show its new cValue before
		// the queue moves on.
		updateCheckboxesForCurrent();
	
		// Mark as completed when known well
		if (status.getStatus() == 1 /* STATUS_COMPLETED */ ) {
			answeredIds.add(currentTs.getId());
		} else {
			answeredIds.remove(currentTs.getId());
		}
		// Stats are saved before advanceQueue replaces currentTs, so they are written for the card
		// that was just answered.
		VocabDbHelper.updateStats(currentTs.getId(), status.getcValue(), status.getViewCount(), status.getStatus());
		updateProgress();
		
		advanceQueue(newPosition);
		this.answered = true;
		// Fib mode does not move on here; the next tap on the card reaches canFlip, which calls
		// finishIfDone and advanceCard.
		if (!isFib()) {
			finishIfDone();
			advanceCard();
		}
	}

	private void finishIfDone() {
		// List exhausted? Then we are done.
		if(answeredIds.size() >= tsItems.size()) {
			 Toast.makeText(LessonActivity.this, getResources().getString(R.string.flashcard_lesson_well_done), 7000).show();
			 finish();
		}
	}
	
	// Flip a flashcard from back to front and refresh its content
	private void advanceCard() {
    	// The panel is collapsed so the next card does not open with the previous card's details
    	// expanded.
    	if (detailsPanel.isExpanded()) {
    		detailsPanel.collapse();
    	}
    	// The content is swapped in the callback of the card animation.
    	cardFlipper.slideOutThenNotify(new CardFlipper.MidFlipListener() {
    		@Override
    		public void onHalfway() {
    			// The content is swapped while the card is off screen, and the buttons are
    			// re-enabled only after refreshAll has loaded the new current card.
    			cardFlipper.showFront();
    			setDisplayState(DisplayState.EShowingQuestion);
    			refreshAll();
				rightButton.setClickable(true);
				wrongButton.setClickable(true);
				iKnowItButton.setClickable(true);
    		}
    	});
	}

	private Integer countDone() {
		// The union counts a card that is in both sets only once.
		Set<Long> doneSet = new HashSet<Long>(completedIds);
		doneSet.addAll(answeredIds);
		
		return doneSet.size();
	}
	
	private Integer totalCount() {
		return tsItems.size();
	}
	
	private Integer remainingPotential() {
		Integer result = 0;
		for(TsItem ts : tsItems) {
			/*
			 * Sum the potential as 3 less current CValue, with a minimum value of 1
			 */
			if (!answeredIds.contains(ts.getId()) && !completedIds.contains(ts.getId()))
			{
				// For example, cards with cValues 0, 2 and 3 and none done give 3 + 1 + 1 = 5; a
				// card at 3 that is not marked known still adds 1.
				result += Math.max(1, 3 - ts.getStatus().getcValue());
			}
		}
		return result;
	}
	
	/*
	 *  Once the TS data is loaded, establish the current item to display.
	 */
	private void loadCurrent() {
		// An empty list leaves currentTs null, which updateCard and updateCheckboxesForCurrent
		// treat as having no card.
		if(tsItems.size() > 0)
			currentTs = tsItems.get(0);
	}
	
	
	/**
	 * Queries the database and derives the starting numbers off the UI thread, then dismisses the
	 * loading dialog and draws the first card on the UI thread in onPostExecute.
	 */
	private final class LoadCardsTask extends AsyncTask<Void, Void, Void>
    {
		@Override
		protected Void doInBackground(Void... args) {
			
			tsItems = VocabDbHelper.listTsSince(dayRange, mode, statusRange);
			// No matching card reads as null, which becomes an empty queue.
			if (tsItems == null) {
				tsItems = new ArrayList<TsItem>();
			}
			loadCurrent();
			// answeredIds and completedIds are still empty here, so totalPotential sums the
			// potential of every loaded card.
			totalPotential = remainingPotential();
			
			for(TsItem ts : tsItems) {
				// Note that penalty is clamped at 1 even if it doesn't correspond to unassigned cards
				penaltyById.put(ts.getId(), Math.max(1, (3 - ts.getStatus().getcValue())));
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void v){
			super.onPostExecute(v);
			showLoading(false);
			refreshAll();
		}
    }
}
