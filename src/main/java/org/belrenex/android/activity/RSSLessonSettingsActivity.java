/*
 * Lets the user choose which saved words a lesson covers and start an active, passive or spelling
 * lesson over them. onResume asks VocabDbHelper for the narrowest date range that still has saved
 * words, then setupPeriodOptions hides the narrower radio buttons, rewires the remaining ones to
 * the shifted focus images, checks the top choice and sets periodStart. The learnt/not-learnt
 * choice sets notLearntMode, and in not-learnt mode updateButtonVisibility hides each lesson
 * button whose mode has no words. A button tap hands periodStart, notLearntMode and the mode code
 * to LessonActivity in a bundle.
 */
package org.belrenex.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.belrenex.android.model.LessonMode;
import org.belrenex.android.util.AppLog;
import org.belrenex.android.data.VocabDbHelper;
import org.belrenex.android.dictionary_en_id.R;

public class RSSLessonSettingsActivity extends BaseActivity {
	private RadioGroup periodGroup;
	private RadioGroup wordGroup;

	private Button activeButton;
	private Button passiveButton;
	private Button spellingButton;

	/**
	 * Earliest save time the lesson includes; the epoch, Date(0L), means every word. It is set in
	 * onCreate and replaced on every resume and range tap, so it is never null when a lesson
	 * button is tapped.
	 */
	private Date periodStart;
	
	/**
	 * True when the lesson takes not-learnt words; the three flags below record which modes have
	 * such words and only matter while this is true.
	 */
	private boolean notLearntMode;
	private boolean passiveAvailable;
	private boolean activeAvailable;
	private boolean spellingAvailable;

	/**
	 * Shared by all instances and overwritten by each date helper as it runs, so they hold the
	 * text of the last range computed, including the ranges onResume only probes.
	 */
	private static String periodLabel = "Select Words Saved: all";
	private static String periodSummary = "Select Words Saved: all";

	private enum PeriodLimit {
		TODAY,
		WEEK,
		MONTH,
		ALL
	};
	
	/**
	 * Defaults before any data is read: not-learnt words, with every mode assumed available.
	 */
	public RSSLessonSettingsActivity()
	{
		this.notLearntMode = true;
		this.passiveAvailable = true;
		this.activeAvailable = true;
		this.spellingAvailable = true;
	}
	
	/**
	 * Reports the chosen mode and status to both analytics services, then starts LessonActivity
	 * with a bundle under vocab_bundle holding periodStart in milliseconds, notLearntMode and the
	 * mode's code.
	 */
	private void startLesson(LessonMode mode)
	{
		String summ_mode_name, view_name;

		String status = "Not learnt";

		Map <String,String> params = new HashMap <String,String>();

		// The status goes into the Flurry parameters and into the Google Analytics label, for
		// example Select Lesson Mode: Learned when notLearntMode is false.
		if (notLearntMode) {
			params.put("Select Lesson Mode: ","Not learnt");
		} else {
			status = "Learned";
			params.put("Select Lesson Mode: ","Learned");
		}

		if (mode == LessonMode.active)
		{
			view_name = "Start Active Exercises";
			summ_mode_name = "Start Active Exercises (customize way)";
		}
		else
			if (mode == LessonMode.fib)
			{
				view_name = "Start Spelling Exercises";
				summ_mode_name = "Start Spelling Exercises (customize way)";
			} else
			{
				// Any other mode is reported as passive.
				view_name = "Start Passive Exercises";
				summ_mode_name = "Start Passive Exercises (customize way)";
			}

		FlurryAgent.logEvent(summ_mode_name, params);
		GoogleAnalyticsTracker.getInstance().trackEvent("Customize way", view_name, "Select Lesson Mode: " + status, 0);
			
		Intent intent = new Intent (getApplication(), LessonActivity.class);
		Bundle bundle = new Bundle();
		bundle.putLong("TS_DAY_RANGE", periodStart.getTime());
		bundle.putBoolean("TS_STATUS_RANGE", notLearntMode);
		bundle.putInt("TS_MODE", mode.getCode());
		intent.putExtra("vocab_bundle", bundle);
		startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lesson_settings);
		
		periodGroup = (RadioGroup) findViewById(R.id.rgLessSettingsPeriod);
		wordGroup = (RadioGroup) findViewById(R.id.rgLessSettingsChooseWord);
		
		activeButton = (Button)findViewById(R.id.btnLessSettingsActive); 
		activeButton.setFocusable(false);
	
		// The range checked in the layout gives a first periodStart; onResume runs after onCreate
		// and sets it again from the data.
		int checkedRbtn = periodGroup.getCheckedRadioButtonId();
		if (checkedRbtn == R.id.rbLessSettingsToday)
		{
			periodStart = todayStart();
		}
		else{
			if (checkedRbtn == R.id.rbLessSettingsWeek)
			{
				periodStart = lastWeekStart();
			}
			else {
				if (checkedRbtn == R.id.rbLessSettingsMonth)
				{
					periodStart = lastMonthStart();
				}
				else
					periodStart = new Date(0L);
			}
		}
		
		activeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LessonMode mode = LessonMode.active;
				startLesson(mode);
			}
		});

		passiveButton = (Button) findViewById(R.id.btnLessSettingsPassive);
		passiveButton.setFocusable(false);
		passiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LessonMode mode = LessonMode.passive;
				startLesson(mode);
			}
		});

		spellingButton = (Button) findViewById(R.id.btnLessSettingsSpelling);
		spellingButton.setFocusable(false);
		spellingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LessonMode mode = LessonMode.fib;
				startLesson(mode);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		FlurryAgent.logEvent("Exercise Screen");
		GoogleAnalyticsTracker.getInstance().trackPageView("Exercise Screen");
	}
		
	@Override
	protected void onResume() {
		super.onResume();

		// Ranges are probed from narrowest to widest, and the first one for which hasTsSince is
		// true since its start becomes the top limit; for example nothing today but something in
		// the last seven days gives WEEK, and nothing in the last month gives ALL.
		PeriodLimit periodTopLimit = PeriodLimit.TODAY;

		boolean isShowTodayRB = VocabDbHelper.hasTsSince(todayStart());
		if (isShowTodayRB)
		{
			periodTopLimit = PeriodLimit.TODAY;
		} else {
			boolean isShowWeekRB = VocabDbHelper.hasTsSince(lastWeekStart());
			if (isShowWeekRB)
			{
				periodTopLimit = PeriodLimit.WEEK;				
			} else {
					boolean isShowMonthRB = VocabDbHelper.hasTsSince(lastMonthStart());
					if (isShowMonthRB)
					{
						periodTopLimit = PeriodLimit.MONTH;						
					} else {
						periodTopLimit = PeriodLimit.ALL;
					}
				}
		}
		AppLog.log("Period top limit = [" + periodTopLimit + "]");
		// hasNewTs with a null mode decides whether the learnt/not-learnt choice is offered; with
		// a mode it decides whether that mode's button may show in not-learnt mode.
		boolean hasChoise = VocabDbHelper.hasNewTs(null);
		AppLog.log("Has not learned words = [" + hasChoise + "]");

		setupPeriodOptions(periodTopLimit, hasChoise);

		// Availability is read after setupPeriodOptions, which may have forced learnt mode, and
		// updateButtonVisibility then applies both.
		passiveAvailable = VocabDbHelper.hasNewTs(LessonMode.passive);
		activeAvailable = VocabDbHelper.hasNewTs(LessonMode.active);
		spellingAvailable = VocabDbHelper.hasNewTs(LessonMode.fib);
		updateButtonVisibility();
	}

	/**
	 * Start of the current day in the default time zone, with hours, minutes and seconds cleared.
	 * Each call also rewrites the static labels.
	 */
	private static Date todayStart() {

		Date currentTime = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentTime);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);

		periodLabel = "Select Words Saved: today";
		periodSummary = "Select Words Saved: today";

		return cal.getTime();
	}

	/**
	 * The same moment seven days back, not the start of a calendar week.
	 */
	private static Date lastWeekStart() {

		Date currentTime = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentTime);
		cal.add(Calendar.WEEK_OF_YEAR, -1);
		periodLabel = "Select Words Saved: last week";
		periodSummary = "Select Words Saved: last week";

		return cal.getTime();
	}

	/**
	 * The same moment one calendar month back; Calendar.add clamps the day when the earlier month
	 * is shorter, so the span varies with the month.
	 */
	private static Date lastMonthStart() {

		Date currentTime = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentTime);
		cal.add(Calendar.MONTH, -1);

		periodLabel = "Select Words Saved: last month";
		periodSummary = "Select Words Saved: last month";

		return cal.getTime();
	}

	/**
	 * Runs on every resume: it attaches listeners, restores the full layout, then trims it to
	 * periodTopLimit and hasChoise. Each range listener lights one focus image through
	 * highlightFocus and sets periodStart; each status listener shows the focus image for its slot
	 * and recomputes the buttons.
	 */
	private void setupPeriodOptions(PeriodLimit periodTopLimit, boolean hasChoise) {

		RadioButton rbToday = (RadioButton)findViewById(R.id.rbLessSettingsToday);
		rbToday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				highlightFocus(R.id.ivLessSettingsRgPeriodTopFocus);
				selectToday();
			}
		});
		
		RadioButton rbLastWeek = (RadioButton)findViewById(R.id.rbLessSettingsWeek);
		rbLastWeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				highlightFocus(R.id.ivLessSettingsRgPeriod2Focus);
				selectLastWeek();
			}
		});

		RadioButton rbMonth = (RadioButton)findViewById(R.id.rbLessSettingsMonth);
		rbMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				highlightFocus(R.id.ivLessSettingsRgPeriod3Focus);
				selectLastMonth();
			}
		});
		
		RadioButton rbAll = (RadioButton)findViewById(R.id.rbLessSettingsAll);
		rbAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				highlightFocus(R.id.ivLessSettingsRgPeriodBottomFocus);
				selectAllPeriods();
			}
		});

		RadioButton rbLearnt = (RadioButton)findViewById(R.id.rbLessSettingsLearnt);
		// Learnt sits in the top slot of the status group and not-learnt in the bottom, so each
		// listener shows its own focus image and hides the other.
		rbLearnt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.ivLessSettingsRgWordTopFocus).setVisibility(View.VISIBLE);
				findViewById(R.id.ivLessSettingsRgWordBottomFocus).setVisibility(View.GONE);
				notLearntMode = false;
				updateButtonVisibility();
			}
		});
		
		RadioButton rbNotLearnt = (RadioButton)findViewById(R.id.rbLessSettingsNotLearnt);
		rbNotLearnt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.ivLessSettingsRgWordTopFocus).setVisibility(View.GONE);
				findViewById(R.id.ivLessSettingsRgWordBottomFocus).setVisibility(View.VISIBLE);
				notLearntMode = true;
				updateButtonVisibility();
			}
		});

		// Each resume starts again from the full layout, so options hidden for an earlier limit come
		// back when the data allows them.
		rbToday.setVisibility(View.VISIBLE);
		rbLastWeek.setVisibility(View.VISIBLE);
		findViewById(R.id.rgLessSettingsPeriod).setVisibility(View.VISIBLE);
		findViewById(R.id.ivLessSettingsRgPeriodTopPlate).setVisibility(View.VISIBLE);
		findViewById(R.id.ivLessSettingsRgPeriod2Plate).setVisibility(View.VISIBLE);
		findViewById(R.id.ivLessSettingsRgPeriod3Plate).setVisibility(View.VISIBLE);
		findViewById(R.id.ivLessSettingsRgPeriodBottomPlate).setVisibility(View.VISIBLE);
		findViewById(R.id.ivLessSettingsRgPeriod2BottomPlate).setVisibility(View.GONE);
		findViewById(R.id.ivLessSettingsRgPeriod3BottomPlate).setVisibility(View.GONE);
		findViewById(R.id.rlLessRgWord).setVisibility(View.VISIBLE);
		findViewById(R.id.tvLessSettingsLearnedDuring).setVisibility(View.VISIBLE);

		// Ranges narrower than the top limit are hidden, so the remaining buttons move up. In WEEK
		// and MONTH the listeners set above are replaced so each button lights the focus image for
		// its new slot. The checked range is also the one the lesson filters by.
		switch (periodTopLimit) {
		case TODAY:
			rbToday.setChecked(true);
			selectToday();
			break;
		// Today is hidden, so week takes the top slot, month the second and all the third; the
		// bottom plate is swapped for Period3BottomPlate, and the all button lights
		// Period3BottomFocus.
		case WEEK:
			rbLastWeek.setChecked(true);
			selectLastWeek();
			rbToday.setVisibility(View.GONE);
			
			findViewById(R.id.ivLessSettingsRgPeriod3Focus).setVisibility(View.GONE);
			findViewById(R.id.ivLessSettingsRgPeriodBottomFocus).setVisibility(View.GONE);
			findViewById(R.id.ivLessSettingsRgPeriod3Plate).setVisibility(View.GONE);
			findViewById(R.id.ivLessSettingsRgPeriodBottomPlate).setVisibility(View.GONE);
			findViewById(R.id.ivLessSettingsRgPeriod3BottomPlate).setVisibility(View.VISIBLE);

			rbLastWeek.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					highlightFocus(R.id.ivLessSettingsRgPeriodTopFocus);
					selectLastWeek();
				}
			});
			rbMonth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					highlightFocus(R.id.ivLessSettingsRgPeriod2Focus);
					selectLastMonth();
				}
			});
			rbAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					highlightFocus(R.id.ivLessSettingsRgPeriod3BottomFocus);
					selectAllPeriods();
				}
			});
			
			break;
		// Today and week are hidden, leaving month at the top and all in the second slot, closed
		// off by Period2BottomPlate.
		case MONTH:
			rbMonth.setChecked(true);
			selectLastMonth();
			rbToday.setVisibility(View.GONE);
			rbLastWeek.setVisibility(View.GONE);

			findViewById(R.id.ivLessSettingsRgPeriod2Focus).setVisibility(View.GONE);
			findViewById(R.id.ivLessSettingsRgPeriod3Focus).setVisibility(View.GONE);
			findViewById(R.id.ivLessSettingsRgPeriodBottomFocus).setVisibility(View.GONE);
			findViewById(R.id.ivLessSettingsRgPeriod2Plate).setVisibility(View.GONE);
			findViewById(R.id.ivLessSettingsRgPeriod3Plate).setVisibility(View.GONE);
			findViewById(R.id.ivLessSettingsRgPeriodBottomPlate).setVisibility(View.GONE);
			findViewById(R.id.ivLessSettingsRgPeriod2BottomPlate).setVisibility(View.VISIBLE);

			rbMonth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					highlightFocus(R.id.ivLessSettingsRgPeriodTopFocus);
					selectLastMonth();
				}
			});
			rbAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					highlightFocus(R.id.ivLessSettingsRgPeriod2BottomFocus);
					selectAllPeriods();
				}
			});
			
			break;
		// With nothing saved within the last month no range choice remains; the whole group and
		// its plates are hidden and the lesson covers every word.
		case ALL:
			periodStart = new Date(0L);
			
			findViewById(R.id.rgLessSettingsPeriod).setVisibility(View.GONE);
			findViewById(R.id.ivLessSettingsRgPeriodTopPlate).setVisibility(View.GONE);
			findViewById(R.id.ivLessSettingsRgPeriod2Plate).setVisibility(View.GONE);
			findViewById(R.id.ivLessSettingsRgPeriod3Plate).setVisibility(View.GONE);
			findViewById(R.id.ivLessSettingsRgPeriodBottomPlate).setVisibility(View.GONE);
			findViewById(R.id.ivLessSettingsRgPeriodTopFocus).setVisibility(View.GONE);

			break;
		default:
			break;
		}

		// Without not-learnt words only learnt mode has exercises, so it is chosen with the status
		// choice hidden.
		if (!hasChoise)
		{
			findViewById(R.id.rlLessRgWord).setVisibility(View.GONE);
			findViewById(R.id.ivLessSettingsRgWordTopFocus).setVisibility(View.GONE);
			findViewById(R.id.ivLessSettingsRgWordBottomFocus).setVisibility(View.GONE);
			rbLearnt.setChecked(true);
			notLearntMode = false;
		}
		
		// With neither a range nor a status left to choose, the caption
		// tvLessSettingsLearnedDuring is hidden too.
		if (periodTopLimit.equals(PeriodLimit.ALL) && !hasChoise)
		{
			notLearntMode = false;
			findViewById(R.id.tvLessSettingsLearnedDuring).setVisibility(View.GONE);
		}
	}

	/**
	 * Each range setter maps a radio button to its start time; the all range uses the epoch so no
	 * saved word is excluded.
	 */
	private void selectToday() {
		periodStart = todayStart();
	}
	private void selectLastWeek() {
		periodStart = lastWeekStart();
	}
	private void selectLastMonth() {
		periodStart = lastMonthStart();
	}
	private void selectAllPeriods() {
		periodStart = new Date(0L);
	}
	
	/**
	 * Hides all six period focus images, then shows the one given, so among them only that one is
	 * lit in whichever layout variant is active.
	 */
	private void highlightFocus(int id)
	{
		findViewById(R.id.ivLessSettingsRgPeriodTopFocus).setVisibility(View.GONE);
		findViewById(R.id.ivLessSettingsRgPeriod2Focus).setVisibility(View.GONE);
		findViewById(R.id.ivLessSettingsRgPeriod3Focus).setVisibility(View.GONE);
		
		findViewById(R.id.ivLessSettingsRgPeriodBottomFocus).setVisibility(View.GONE);
		findViewById(R.id.ivLessSettingsRgPeriod2BottomFocus).setVisibility(View.GONE);
		findViewById(R.id.ivLessSettingsRgPeriod3BottomFocus).setVisibility(View.GONE);

		findViewById(id).setVisibility(View.VISIBLE);
	}
	
	/**
	 * In learnt mode all three buttons and their descriptions stay visible; in not-learnt mode a
	 * button and its description are hidden when hasNewTs reported nothing for its mode. It runs
	 * on every resume and on each status tap, so the flags must already be current.
	 */
	private void updateButtonVisibility() {
		if (notLearntMode && !passiveAvailable)
		{
			passiveButton.setVisibility(View.GONE);
			findViewById(R.id.tvLessSettingsDescriptionPassiveTest).setVisibility(View.GONE);
		} else
		{
			passiveButton.setVisibility(View.VISIBLE);
			findViewById(R.id.tvLessSettingsDescriptionPassiveTest).setVisibility(View.VISIBLE);
		}

		if (notLearntMode && !activeAvailable)
		{
			activeButton.setVisibility(View.GONE);
			findViewById(R.id.tvLessSettingsDescriptionActiveTest).setVisibility(View.GONE);
		} else
		{
			activeButton.setVisibility(View.VISIBLE);
			findViewById(R.id.tvLessSettingsDescriptionActiveTest).setVisibility(View.VISIBLE);
		}

		if (notLearntMode && !spellingAvailable)
		{
			spellingButton.setVisibility(View.GONE);
			findViewById(R.id.tvLessSettingsDescriptionSpellingTest).setVisibility(View.GONE);
		} else
		{
			spellingButton.setVisibility(View.VISIBLE);
			findViewById(R.id.tvLessSettingsDescriptionSpellingTest).setVisibility(View.VISIBLE);
		}
	}
}
