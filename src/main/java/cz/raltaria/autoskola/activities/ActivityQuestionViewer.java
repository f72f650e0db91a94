/*
 * Shows driving-test questions in a swipeable pager. The view type passed in the intent selects
 * one of three modes: a timed test run, browsing questions by id, or replaying a finished test
 * from JSON. onCreate builds questionArr, then wires the pager adapter, seek bar and buttons;
 * questionPos is the shared index that swipes, seek-bar drags and prev/next buttons update before
 * calling onQuestionSelected. During a test a Timer polls elapsed time off the UI thread and posts
 * each new whole second to the UI, which counts down and ends the test at the group's limit.
 * Evaluating writes the scored Test on an AsyncTask and returns it as JSON with RESULT_OK.
 */
package cz.raltaria.autoskola.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.api.Database;
import cz.raltaria.autoskola.api.LanguageHelper;
import cz.raltaria.autoskola.api.Licence;
import cz.raltaria.autoskola.api.LocaleHelper;
import cz.raltaria.autoskola.dlgs.MessageDlg;
import cz.raltaria.autoskola.dlgs.SimpleProgressDlg;
import cz.raltaria.autoskola.frag.QuestionViewFrag;
import cz.raltaria.autoskola.frag.QuestionViewPagerAdapter;
import cz.raltaria.autoskola.json.Question;
import cz.raltaria.autoskola.json.Test;
import cz.raltaria.autoskola.listener.Result;
import cz.raltaria.autoskola.utils.OtherUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityQuestionViewer extends FragmentActivity {

	// View type (view only/or performing test)
	public static final int RUN_TEST = 0;
	/**
	 * VIEW_TEST replays a finished Test decoded from JSON; VIEW_QUESTIONS browses questions given
	 * as a comma-separated id list.
	 */
	public static final int VIEW_TEST = 1;
	public static final int VIEW_QUESTIONS = 2;

	/**
	 * Default shared-preferences key under which viewQuestionMode survives between launches.
	 */
	private static final String VIEW_QUESTION_MODE_KEY = "ActivityQuestionViewer.viewQuestionMode";
	// Question viewing mode
	public static final int VIEW_QUESTION_MODE_TEST = 0;
	/**
	 * The three modes cycle TEST, HIGHLIGHT, HIDE_BAD and back to TEST in
	 * onSetViewQuestionModePressed.
	 */
	public static final int VIEW_QUESTION_MODE_HIGHLIGHT = 1;
	public static final int VIEW_QUESTION_MODE_HIDE_BAD = 2;

	// Type of view to start
	public static final String VIEW_TYPE_KEY = "ActivityQuestionViewer.viewType";
	// Question list keys
	public static final String QUESTIONS_KEY = "ActivityQuestionViewer.questions";
	/**
	 * Intent extra giving the index of the first question shown; missing means 0.
	 */
	public static final String QUESTION_POS_KEY = "ActivityQuestionViewer.questionPos";
	// Last screen viewed
	public static final String LAST_ID_KEY = "ActivityQuestionViewer.lastId";
	/**
	 * Returned by dismissActivity only in VIEW_QUESTIONS mode, so the caller can restore the last
	 * viewed position and question id.
	 */
	public static final String LAST_ORDER_KEY = "ActivityQuestionViewer.lastOrder";
	// Test sent as parameter
	public static final String VIEW_TEST_KEY = "ActivityQuestionViewer.test";

	// View types
	private int viewType = VIEW_QUESTIONS;

	// Question viewing mode
	private int viewQuestionMode = VIEW_QUESTION_MODE_TEST;

	// Order of the selected question in question list
	private int questionPos = 0;

	// Question List
	private Question[] questionArr = null;

	// User test
	private Test test = new Test();

	/**
	 * Overwritten in onCreate from the intent. getInt yields 0 for a missing key, so the -1
	 * initial value never survives onCreate. groupCode selects the time limit, required answer
	 * count, group name and seek-bar thumb.
	 */
	private int category = 0;
	private int groupCode = -1;

	// Test timer
	private Timer testTimer = null;

	// Test time check timer: restart at start of the test
	private long testStartTime = 0;
	/**
	 * Milliseconds since testStartTime, written on the Timer thread; testElapsedSeconds keeps the
	 * last whole second that was acted on.
	 */
	private long testElapsedTime = 0;
	// Last receive seconds from the test start
	private long testElapsedSeconds = 0;

	/**
	 * Max is always questionArr.length - 1, so the progress value is the question index itself.
	 */
	private SeekBar questionSeekBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout must be set before readPreferences and the findViewById calls below.
		setContentView(R.layout.activity_question_viewer);

		// Must run before setQuestionViewMode, which applies the stored viewQuestionMode.
		readPreferences();

		LanguageHelper.onCreate(this);

		questionSeekBar = findViewById(R.id.seekBar);

		Intent intent = getIntent();
		// The intent must carry extras. A missing view type reads as 0, which is RUN_TEST.
		category = intent.getExtras().getInt(ChooseActionActivity.KEY_CATEGORY);
		groupCode = intent.getExtras().getInt(ChooseActionActivity.KEY_GROUP_CODE);

		viewType = intent.getExtras().getInt(ActivityQuestionViewer.VIEW_TYPE_KEY);

		questionPos = intent.getExtras().getInt(ActivityQuestionViewer.QUESTION_POS_KEY, 0);

		switch (viewType) {

		// Perform test
		case ActivityQuestionViewer.RUN_TEST:
			String str = intent.getExtras().getString(ActivityQuestionViewer.QUESTIONS_KEY);
			// Loads full questions for a test run. If loading fails, questionArr is set to null and
			// the check below closes the activity.
			if (!readQuestionArrFromDatabase(str))
				questionArr = null;
			break;

		case ActivityQuestionViewer.VIEW_QUESTIONS:
			// Only ids are filled here. Entries whose questionId is still -1 are completed from
			// the database by SetCorrectAnswersAsync.
			str = intent.getExtras().getString(ActivityQuestionViewer.QUESTIONS_KEY);
			createQuestionArr(str);
			break;

		case ActivityQuestionViewer.VIEW_TEST:
			// The decoded Test brings its own questions together with the user's recorded answers.
			str = intent.getExtras().getString(ActivityQuestionViewer.VIEW_TEST_KEY);
			createTestQuestionArr(str);
			break;
		}

		// Check question array
		if (questionArr == null) {
			// An unknown view type also leaves questionArr null and ends up here. Returning early
			// keeps every later step from touching a null array.
			finish();
			return;
		}

		// elapsedRealtime is monotonic, so changing the wall clock does not shorten or extend the
		// countdown.
		testStartTime = SystemClock.elapsedRealtime();

		// The adapter must exist before onQuestionSelected moves the pager and before
		// setQuestionViewMode calls pageAdapter.
		setPageAdapter();

		setListeners();

		setTitle();

		onQuestionSelected();

		// Links test to the same questionArr, so answers entered from here on are part of the
		// saved test.
		initiateTest();

		if (viewType == ActivityQuestionViewer.RUN_TEST) {
			// The group thumb and the countdown are used only in a test run.
			setSeekBarThumb();
			initTestTimer();
		}

		ActivityMain.fixCurrentOrientation(this);

		// Browsing applies the stored view mode; in the highlight modes this starts a background
		// load of the full questions.
		if (viewType == ActivityQuestionViewer.VIEW_QUESTIONS)
			setQuestionViewMode(true);
	}

	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context with the chosen language before any resources are resolved.
		super.attachBaseContext(LocaleHelper.setLanguage(base));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the countdown so no tick posts UI work after the activity is gone.
		removeTestTimer();
	}

	@Override
	public void onBackPressed() {
		Log.d("AAA", "ActivityQuestionViewer.finishThisActivity");
		// Hardware back follows the same mode-dependent path as the on-screen back button.
		dismissActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result from the full-screen video player: hands the frame position and playing state
		// back to the fragment showing the same question.
		if (data != null) {
			if (data.hasExtra(FullScreenVideoPlayer.STATE_KEY)) {
				int state = data.getExtras().getInt(FullScreenVideoPlayer.STATE_KEY, FullScreenVideoPlayer.NOT_DEFINED);
				int frameTimeMilis = data.getExtras().getInt(FullScreenVideoPlayer.FRAME_TIME_KEY, FullScreenVideoPlayer.NOT_DEFINED);
				long questionId = data.getExtras().getLong(FullScreenVideoPlayer.QUESTION_ID_KEY, -1);
				boolean playingStatus = data.getExtras().getBoolean(FullScreenVideoPlayer.IS_PLAYING_KEY, false);

				// Only a non-negative question id and frame time are forwarded.
				if ((questionId >= 0) && (frameTimeMilis >= 0)) {
					List<Fragment> activeFragments = getSupportFragmentManager().getFragments();

					// Find the corresponding fragment and set the new video frame data.
					for (int i = 0; i < activeFragments.size(); i++) {
						// Each active fragment is treated as a QuestionViewFrag; only the one
						// whose question id matches receives the data.
						QuestionViewFrag curFragment = (QuestionViewFrag) activeFragments.get(i);
						if (questionId == curFragment.getQuestion().id)
							curFragment.onFullScreenVideoFinished(state, frameTimeMilis,playingStatus);
					}
				}
			}
		}
	}

	public void onBackButtonPressed(final View view) {
		dismissActivity();
	}

	// *****************************************************************************/
	// Timer
	// *****************************************************************************/
	private void initTestTimer() {
		// The guard keeps a second call from starting a second timer.
		if (testTimer == null) {
			testTimer = new Timer();

			// Runs on the Timer's own thread, first after 50 ms and then every 50 ms, so a new
			// second is noticed within about 50 ms.
			testTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					long testCurrentTime = SystemClock.elapsedRealtime();
					testElapsedTime = testCurrentTime - testStartTime;
					long tmpElapsedSeconds = testElapsedTime / 1000;

					// Acts once per whole second. For example, 2030 ms gives 2; if the last value
					// was 1, checkTestTime runs, and later ticks at 2080 or 2130 ms do nothing.
					if (tmpElapsedSeconds > testElapsedSeconds) {
						testElapsedSeconds = tmpElapsedSeconds;
						checkTestTime();
					}
				}
			}, 50, 50);
		}
	}

	private void removeTestTimer() {
		// Any exception from cancel is ignored; the field is cleared only when cancel returns
		// normally.
		try {
			if (testTimer != null) {
				testTimer.cancel();
				testTimer = null;
			}
		} catch (Exception e) {
		}
	}

	private void fillRestTime(long seconds) {
		// Formats minutes and zero-padded seconds, e.g. 605 s shows as 10:05.
		long sec = seconds % 60;
		long min = seconds / 60;
		((TextView) findViewById(R.id.timeText)).setText(String.format("%d:%02d", min, sec));
	}

	private void checkTestTime() {
		// Views may only be changed on the UI thread, so the check is posted there.
		runOnUiThread(new Runnable() {
			public void run() {
				// Remaining time is the group limit minus elapsed seconds. With a 1800 s limit and
				// 61 s elapsed, 1739 remains, shown as 28:59.
				long seconds = Question.getTestTimeLimitSec(groupCode) - testElapsedSeconds;

				// Perform finishing again if time is too small
				if (seconds <= 0) {
					// The timer is stopped first, so no further seconds are counted while the
					// finish dialog or save runs.
					removeTestTimer();
					fillRestTime(0);
					finishTestByTime();
				} else
					fillRestTime(seconds);
			}
		});
	}

	/**
	 * Advances to the next mode, stores it at once and reapplies it to the pages.
	 */
	public void onSetViewQuestionModePressed(final View view) {
		// Change current (static) mode
		switch (viewQuestionMode) {
		case VIEW_QUESTION_MODE_TEST:
			viewQuestionMode = VIEW_QUESTION_MODE_HIGHLIGHT;
			break;

		case VIEW_QUESTION_MODE_HIGHLIGHT:
			viewQuestionMode = VIEW_QUESTION_MODE_HIDE_BAD;
			break;

		case VIEW_QUESTION_MODE_HIDE_BAD:
			viewQuestionMode = VIEW_QUESTION_MODE_TEST;
			break;
		}

		// Store preference
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(ActivityQuestionViewer.VIEW_QUESTION_MODE_KEY, viewQuestionMode);
		// commit writes synchronously, so the new mode is stored before it is applied.
		editor.commit();

		// Reload mode
		setQuestionViewMode(true);
	}

	/********************************************************************************
	 * Button: Hide correct questions
	 ********************************************************************************/
	private void setQuestionViewMode(boolean redraw) {
		// Updates the mode icon and tells the adapter the mode. TEST clears every userAnswer to
		// -1; the other two modes load and mark correct answers in the background. redraw only
		// matters in TEST mode; the async path redraws on success.
		setCorrectAnswersButton();

		pageAdapter.setQuestionViewMode(viewQuestionMode);

		switch (viewQuestionMode) {
		case VIEW_QUESTION_MODE_TEST:
			for (int i = 0; i < questionArr.length; i++) {
				questionArr[i].userAnswer = -1;
			}
			if (redraw)
				pageAdapter.notifyDataSetChanged();
			break;

		case VIEW_QUESTION_MODE_HIGHLIGHT:
			new SetCorrectAnswersAsync().execute();
			break;

		case VIEW_QUESTION_MODE_HIDE_BAD:
			new SetCorrectAnswersAsync().execute();
			break;
		}
	}

	private void setCorrectAnswersButton() {
		// The icon encodes the mode: neutral check for TEST, highlighted check for HIGHLIGHT,
		// background only for HIDE_BAD.
		ImageView answerImage = findViewById(R.id.setCorrectAnswersImage);

		switch (viewQuestionMode) {
		case VIEW_QUESTION_MODE_TEST:
			answerImage.setImageResource(R.drawable.icon_ok_white);
			answerImage.setBackgroundResource(R.drawable.answer_icon_neutral);
			break;

		case VIEW_QUESTION_MODE_HIGHLIGHT:
			answerImage.setImageResource(R.drawable.icon_ok_white);
			answerImage.setBackgroundResource(R.drawable.answer_icon_correct);
			break;

		case VIEW_QUESTION_MODE_HIDE_BAD:
			answerImage.setImageDrawable(null);
			answerImage.setBackgroundResource(R.drawable.answer_icon_correct);
			break;
		}
	}

	/**
	 * Evaluation applies only to a running test; other modes ignore the press.
	 */
	public void onEvaluateTestPressed(final View v) {
		if (viewType == ActivityQuestionViewer.RUN_TEST)
			openTestFinishDlg();
	}

	public void onFavouritePressed(final View v) {
	}

	public void onPrevPressed(final View v) {
		// Bounded at both ends; navigation does not wrap around.
		if (questionPos > 0) {
			questionPos--;
			onQuestionSelected();
		}
	}

	public void onNextPressed(final View v) {
		if (questionPos < (questionArr.length - 1)) {
			questionPos++;
			onQuestionSelected();
		}
	}

	/**
	 * Asks for confirmation, then jumps to the first question whose answer is still negative.
	 */
	public void onShowFirstQuestionPressed(final View v) {

		// Create message dialog
		MessageDlg dlg = new MessageDlg(this, new MessageDlg.CancelListener() {

			@Override
			public void cancelPressed() {
			}

		}, new MessageDlg.OKListener() {

			@Override
			public void okPressed(String aux) {
				showFirstUnansweredQuestion();
			}

		});
		dlg.setTitle(R.string.dialogs_Question);
		dlg.setMessage(R.string.test_not_finished);
		dlg.setCancelButtonText(R.string.button_no);
		dlg.setOkButtonText(R.string.button_yes);

		// Show dialog
		dlg.show();
	}

	/********************************************************************************
	 * Dismissing
	 ********************************************************************************/
	private void dismissActivity() {
		// Browsing returns position and id with RESULT_CANCELED; a running test asks through a
		// dialog instead of closing; replaying a test just closes.
		switch (viewType) {

		// Return last viewed question and finish
		case ActivityQuestionViewer.VIEW_QUESTIONS:
			Intent intent = new Intent();
			intent.putExtra(LAST_ORDER_KEY, questionPos);
			// Relies on questionPos being a valid index into a non-empty array.
			intent.putExtra(LAST_ID_KEY, questionArr[questionPos].id);

			setResult(Activity.RESULT_CANCELED, intent);
			finish();
			break;

		// Dismiss test dialog
		case ActivityQuestionViewer.RUN_TEST:
			openTestFinishDlg();
			break;

		default:
			finish();
			break;
		}
	}

	/********************************************************************************
	 * Preferences
	 ********************************************************************************/

	private void readPreferences() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Applies the keep-screen-on preference; it defaults to off.
		ActivityMain.setKeepScreenOn(this, sharedPref.getBoolean(ActivityMain.KEY_KEEP_SCREEN_ON, false));

		// A missing value falls back to plain TEST mode.
		viewQuestionMode = sharedPref.getInt(ActivityQuestionViewer.VIEW_QUESTION_MODE_KEY, VIEW_QUESTION_MODE_TEST);
	}

	/********************************************************************************
	 * Initializing
	 ********************************************************************************/

	private void setTitle() {
		((TextView) findViewById(R.id.groupName)).setText(Question.getGroupNameString(this, groupCode));

		// A test shows the countdown and hides the mode menu. Browsing removes the timer box
		// (GONE). Replay hides it but keeps its space (INVISIBLE).
		switch (viewType) {

		// Set name of the activity
		case ActivityQuestionViewer.RUN_TEST:
			((RelativeLayout) findViewById(R.id.setViewQuestionModeMenu)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.titleName)).setText(R.string.question_test);
			break;

		// Set name of the question
		case ActivityQuestionViewer.VIEW_QUESTIONS:
			((RelativeLayout) findViewById(R.id.setViewQuestionModeMenu)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.time)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.titleName)).setText(Question.getShortCategoryString(this, category));

			break;

		// Set name of the question
		case ActivityQuestionViewer.VIEW_TEST:
			((RelativeLayout) findViewById(R.id.setViewQuestionModeMenu)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.time)).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.titleName)).setText(R.string.question_view_test);
			break;
		}
	}

	/********************************************************************************
	 * Question array methods
	 ********************************************************************************/
	public static String getQuestionArrayString(final ArrayList<Question> questionList) {
		// Joins ids with commas, in the format createQuestionArr parses: ids 12, 7, 305 give
		// "12,7,305", and an empty list gives "". The capacity is only a size hint.
		int qNum = questionList.size();
		StringBuilder builder = new StringBuilder(qNum * 5);
		for (int i = 0; i < qNum; i++) {
			builder.append(questionList.get(i).id + ",");
		}

		if (builder.length() > 0)
			builder.setLength(builder.length() - 1);
		return builder.toString().trim();
	}

	private void createQuestionArr(final String str) {
		// str must hold at least one integer id. An empty string splits to [""], and
		// Integer.parseInt then throws NumberFormatException.
		String[] arr = str.split(",");
		// One Question per id, in the order given.
		questionArr = new Question[arr.length];

		for (int i = 0; i < arr.length; i++) {
			questionArr[i] = new Question();
			questionArr[i].id = Integer.parseInt(arr[i]);
		}
	}

	/**
	 * Returns false on any failure. questionArr may then be partly filled, which is why onCreate
	 * discards it. The counter i indexes the array as the cursor advances.
	 */
	private boolean readQuestionArrFromDatabase(final String str) {
		int i = 0;
		Database db = new Database();
		Cursor cursor = null;
		try {
			if (!db.open(false, this))
				return false;
			cursor = db.getQuestionCursorFromIdArray(str);

			if (cursor == null)
				return false;
			int qNum = cursor.getCount();

			// A query that matches no rows counts as a failure, so the activity closes.
			if (qNum <= 0)
				return false;
			questionArr = new Question[qNum];

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				// Create new question with empty id
				Question question = new Question();
				// One row that cannot be read aborts the whole load.
				if (!db.fillQuestion(cursor, question))
					return false;

				// Mix answer order for the test
				if (viewType == RUN_TEST)
					question.mixAnswerOrder();

				// i never exceeds qNum - 1, because the loop visits exactly getCount rows.
				questionArr[i++] = question;

				cursor.moveToNext();
			}
		} catch (Exception e) {
			// Exceptions are logged and reported as failure; finally still closes the cursor and
			// database.
			e.printStackTrace();
			return false;
		} finally {
			// Every path closes what it opened. close is harmless on a database that failed to open.
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return true;
	}

	/********************************************************************************
	 * Setting UI
	 ********************************************************************************/
	/*
	 * Seekbar, buttons, text
	 */
	private void setButtons() {

		// Set visibility of the Forward/Backward buttons
		if (questionPos == 0) {
			// Prev is hidden on the first question and Next on the last; the test branch below
			// then adjusts Next and Evaluate.
			findViewById(R.id.prevButton).setVisibility(View.INVISIBLE);
		} else
			findViewById(R.id.prevButton).setVisibility(View.VISIBLE);

		if (questionPos == (questionArr.length - 1)) {
			findViewById(R.id.nextButton).setVisibility(View.INVISIBLE);
		} else
			findViewById(R.id.nextButton).setVisibility(View.VISIBLE);

		// Modify buttons for tests
		if (viewType != RUN_TEST) {
			findViewById(R.id.nextButton).setVisibility(View.GONE);
			findViewById(R.id.evaluateButton).setVisibility(View.GONE);

			if (questionPos == (questionArr.length - 1)) {
				findViewById(R.id.nextButton).setVisibility(View.INVISIBLE);
			} else
				findViewById(R.id.nextButton).setVisibility(View.VISIBLE);
		} else {
			// Both are hidden first, so on the last question exactly one of Evaluate or the
			// jump-to-unanswered button appears, depending on whether every question is answered.
			findViewById(R.id.evaluateButton).setVisibility(View.GONE);
			findViewById(R.id.showFirstQuestion).setVisibility(View.GONE);

			if (questionPos == (questionArr.length - 1)) {
				findViewById(R.id.nextButton).setVisibility(View.INVISIBLE);

				// Check if test is completed
				if (getAnsweredQuestionNum() == questionArr.length)
					findViewById(R.id.evaluateButton).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.showFirstQuestion).setVisibility(View.VISIBLE);
			} else
				findViewById(R.id.nextButton).setVisibility(View.VISIBLE);
		}

		// Set seek bar position
		Log.d("AAA", "Seekbar pos = " + questionPos);
		// With 25 questions the bar runs 0..24, so progress equals questionPos.
		questionSeekBar.setMax(questionArr.length - 1);
		questionSeekBar.setProgress(questionPos);
		Log.d("AAA", "Seekbar get pos = " + questionSeekBar.getProgress());
		Log.d("AAA", "Seekbar get max = " + questionSeekBar.getMax());

		// Set position in the page text
		setQuestionPosTextView(questionPos);
	}

	private void setQuestionPosTextView(int pos) {
		// Shows a 1-based position. In a test it appends the answered count, e.g. index 4 of 25
		// with 3 answered reads "5 / 25 - 3", and the back icon becomes a check once every
		// question is answered.
		if (viewType != RUN_TEST) {
			((TextView) findViewById(R.id.questionPos)).setText((pos + 1) + " / " + questionArr.length);

			// Set evaluate button to back button
			setBackButtonIcon(View.INVISIBLE);
		} else {
			((TextView) findViewById(R.id.questionPos)).setText((pos + 1) + " / " + questionArr.length + " - " + getAnsweredQuestionNum());

			// Set color for the evaluate button
			if (getAnsweredQuestionNum() == questionArr.length)
				setBackButtonIcon(View.VISIBLE);
			else {
				setBackButtonIcon(View.INVISIBLE);
			}
		}
	}

	/**
	 * The argument picks the icon only; the button itself stays visible.
	 */
	private void setBackButtonIcon(int visible) {
		ImageView backButton = findViewById(R.id.backButton);
		if (visible == View.VISIBLE) {
			backButton.setImageResource(R.drawable.icon_ok_white);
		} else {
			backButton.setImageResource(R.drawable.back_white);
		}
	}

	/*
	 * Question Selected/Listeners
	 */
	private void onQuestionSelected() {
		// Check question list
		if (questionArr == null)
			return;

		// Set enabling of image controls
		setButtons();

		// Set current page
		ViewPager pager = findViewById(R.id.viewPager);
		// If the index differs from the current page, the pager fires onPageSelected, which calls
		// back here with the same questionPos. The second call does not change the page, so the
		// chain stops.
		pager.setCurrentItem(questionPos);
	}

	private void setListeners() {
		// While dragging only the label follows the thumb; the page changes when the touch is
		// released.
		questionSeekBar.setMax(questionArr.length - 1);
		questionSeekBar.setProgress(questionPos);
		questionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Commits the drag: progress is the new question index.
				questionPos = seekBar.getProgress();
				onQuestionSelected();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					setQuestionPosTextView(progress);
				}
			}
		});
	}

	/*
	 * Page adapter
	 */
	private QuestionViewPagerAdapter pageAdapter = null;

	/**
	 * The adapter receives questionArr and viewType. Up to three pages on each side stay alive,
	 * and selecting a page updates questionPos, the buttons and every fragment's seek state.
	 */
	private void setPageAdapter() {
		// Set page adapter
		pageAdapter = new QuestionViewPagerAdapter(getSupportFragmentManager(), this, questionArr, viewType, new QuestionViewFrag.OnDataChangedListener() {

			@Override
			public void dataChanged(Question question) {
				// Copy changed user answer to the local array.
				questionArr[questionPos].userAnswer = question.userAnswer;
				// The answer is copied to questionArr[questionPos], so the change is taken to come
				// from the current page; the counter and buttons are then refreshed.
				setQuestionPosTextView(questionPos);
				setButtons();
			}
		});

		// Create page viewer
		ViewPager pager = findViewById(R.id.viewPager);

		// Set pager properties
		pager.setOffscreenPageLimit(3);

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				questionPos = pos;
				onQuestionSelected();
				// Lets every live fragment refresh its video seek state after a page change.
				updateSeek();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// The adapter is set before the initial page is selected, so setCurrentItem has pages to
		// move to.
		pager.setAdapter(pageAdapter);
		pager.setCurrentItem(questionPos);
	}

	/********************************************************************************
	 * Test specific methods
	 ********************************************************************************/
	// Count answered questions.
	private int getAnsweredQuestionNum() {
		// Only positive userAnswer values count as answered; -1 (set in TEST mode) and 0 do not.
		int answeredQuestionNum = 0;

		if (questionArr == null)
			return 0;

		for (Question question : questionArr) {
			if (question.userAnswer > 0)
				answeredQuestionNum++;
		}

		return answeredQuestionNum;
	}

	// Open test finish dialog
	private void openTestFinishDlg() {
		// Open not answered questions dialog
		if (getAnsweredQuestionNum() < Question.getTestQuestionNum(groupCode))
			openTestFinishDlgQuestionsNotAnswered();

		// Open all questions answered dialog
		else {
			// Reached when the answered count meets the group's required question count, which
			// comes from Question.getTestQuestionNum rather than the array length.
			openTestFinishDlgQuestionsAllAnswered();
		}
	}

	/**
	 * OK scores and saves the test; Back only closes the dialog.
	 */
	private void openTestFinishDlgQuestionsAllAnswered() {
		// Create alert dialog
		MessageDlg dlg = new MessageDlg(this, new MessageDlg.CancelListener() {

			@Override
			public void cancelPressed() {
			}

		}, new MessageDlg.OKListener() {

			@Override
			public void okPressed(String aux) {
				finishTest();
			}

		});
		dlg.setTitle(R.string.test_Show_results);
		dlg.setMessage(R.string.test_Show_results_text);
		dlg.setOkButtonText(R.string.button_Evaluate);
		dlg.setCancelButtonText(R.string.button_Back);

		// Show dialog
		dlg.show();
	}

	/**
	 * Continue jumps to the first unanswered question; Quit closes without saving and without
	 * setting a result.
	 */
	private void openTestFinishDlgQuestionsNotAnswered() {
		// Create alert dialog
		MessageDlg dlg = new MessageDlg(this, new MessageDlg.CancelListener() {

			@Override
			public void cancelPressed() {
				showFirstUnansweredQuestion();
			}

		}, new MessageDlg.OKListener() {

			@Override
			public void okPressed(String aux) {
				finish();
			}

		});
		dlg.setTitle(R.string.interrupt_test);
		dlg.setMessage(R.string.cancel_text);
		dlg.setCancelButtonText(R.string.button_Continue);
		dlg.setOkButtonText(R.string.button_Quit);

		// Show dialog
		dlg.show();
	}

	/**
	 * Selects the first question with a negative answer. If none is found, nothing changes; any
	 * exception is shown as an internal-error toast.
	 */
	private void showFirstUnansweredQuestion() {
		try {
			int qNum = questionArr.length;
			for (int i = 0; i < qNum; i++) {
				if (questionArr[i].userAnswer < 0) {
					questionPos = i;
					onQuestionSelected();
					break;
				}
			}
		} catch (Exception e) {
			OtherUtils.toast(this, getString(R.string.error_Internal), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
		}
	}

	// Init test - set all question list and variables
	private void initiateTest() {
		// Set all questions into test
		test.groupCode = groupCode;
		// The same array object, not a copy, so test sees every answer recorded later.
		test.questionArr = questionArr;
		test.questionNum = questionArr.length;

		// Obtain time AT THE START of the test
		Calendar calendar = Calendar.getInstance();
		// Wall-clock start in epoch milliseconds, separate from the monotonic clock used for the
		// countdown.
		test.startTime = calendar.getTimeInMillis();
	}

	private void finishTest() {
		// Duration comes from whole seconds: 125.7 s elapsed is stored as 125000 ms.
		test.duration = testElapsedSeconds * 1000;

		new WriteTestAsync().execute();
	}

	// Test time is over: finish the test or report timeout
	private void finishTestByTime() {
		// When time runs out with too few answers, the timeout dialog closes the activity without
		// saving; otherwise the test is scored and saved.
		if (getAnsweredQuestionNum() < Question.getTestQuestionNum(groupCode))
			openTimeOutDlg();
		else {
			finishTest();
		}
	}

	private void openTimeOutDlg() {
		// Create alert dialog
		MessageDlg dlg = new MessageDlg(this, null, new MessageDlg.OKListener() {

			@Override
			public void okPressed(String aux) {
				finish();
			}

		});
		dlg.setTitle(R.string.timeout);
		dlg.setMessage(R.string.timeout_text);

		// Show dialog
		dlg.show();
	}

	/**
	 * Shows a progress dialog, scores and writes the test in the background, then returns the test
	 * as JSON with RESULT_OK. A failed write only adds an error toast.
	 */
	private class WriteTestAsync extends AsyncTask<Void, Void, Result> {

		private SimpleProgressDlg progressDlg = null;

		public WriteTestAsync() {
		}

		@Override
		protected void onPreExecute() {
			progressDlg = new SimpleProgressDlg(ActivityQuestionViewer.this);
			progressDlg.show();
		}

		@Override
		protected void onPostExecute(final Result result) {
			// Dismiss progress dialog
			try {
				if (progressDlg.isShowing())
					progressDlg.dismiss();
			} catch (Exception e) {
			}

			// Check result
			if (result.getCode() != 0) {
				OtherUtils.toast(ActivityQuestionViewer.this, getString(R.string.error_DatabaseWriteError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
			}

			// Create result string
			Gson gson = new GsonBuilder().serializeNulls().create();
			// The test is serialized with null fields included and returned even after a write
			// error, so the caller still gets the results.
			String testString = gson.toJson(test);

			// Set result
			Intent intent = new Intent();
			intent.putExtra(ActivityViewTestResult.KEY_TEST_JSON, testString);

			// Change result: RESULT_OK
			setResult(Activity.RESULT_OK, intent);
			finish();
		}

		@Override
		protected Result doInBackground(Void... params) {
			return writeTestToDatabase();
		}

		/**
		 * Scoring runs before the write so the stored test carries its results. The licence test
		 * counter is incremented whenever the database opened, even if the write failed.
		 */
		private Result writeTestToDatabase() {
			Database db = new Database();

			if (db.open(false, ActivityQuestionViewer.this)) {
				Result result = new Result(0, "OK");

				// Calculate test results and increment question index
				test.calculateResults();
				test.incrementInTestQuestions();

				// Write test to the database
				if (!db.writeTestToDatabase(test))
					result = new Result(1, "Error write to database");

				// Close database
				db.close();

				// Increment licence test counter
				Licence.incrementTestNum(ActivityQuestionViewer.this);

				return result;
			}
			// Any non-zero code makes onPostExecute show the write-error toast.
			return new Result(1, "Impossible to open database", null);
		}

	}

	/********************************************************************************
	 * Test from JSON
	 ********************************************************************************/
	private void createTestQuestionArr(final String str) {
		// Decodes the finished Test; its question array, including the recorded answers, becomes
		// questionArr.
		Gson gson = new Gson();
		Test tempTest = gson.fromJson(str, Test.class);
		questionArr = tempTest.questionArr;
	}

	/********************************************************************************
	 * Video play back functions.
	 ********************************************************************************/
	private void updateSeek() {

		// Fragments are updated regardless of which page they show.
		List<Fragment> activeFragments = getSupportFragmentManager().getFragments();

		for (int i = 0; i < activeFragments.size(); i++) {
			QuestionViewFrag curFragment = (QuestionViewFrag) activeFragments.get(i);
			curFragment.updateSeek();
		}

	}

	/********************************************************************************
	 * Change seekbar thumb for different group code.
	 ********************************************************************************/
	private void setSeekBarThumb() {
		// An unrecognised group returns early and leaves the default thumb in place.
		int resId = -1;

		switch (groupCode) {
		case Question.GROUP_A:
			resId = R.drawable.group_logo_a2;
			break;
		case Question.GROUP_B:
			resId = R.drawable.group_logo_b2;
			break;
		case Question.GROUP_C:
			resId = R.drawable.group_logo_c2;
			break;
		case Question.GROUP_D:
			resId = R.drawable.group_logo_d2;
			break;
		case Question.GROUP_BE:
			resId = R.drawable.group_logo_be2;
			break;
		case Question.GROUP_CE:
			resId = R.drawable.group_logo_ce2;
			break;
		case Question.GROUP_DE:
			resId = R.drawable.group_logo_de2;
			break;

		default:
			return;
		}
		setThumb(resId);
	}

	private void setThumb(int resId) {
		// Scales the logo to a 50 dp tall thumb while keeping its aspect ratio. A 200x100 px logo
		// at density 2 becomes 200x100 px, since the height is 100 px and the width is 100 * 200 /
		// 100.
		Bitmap logo = BitmapFactory.decodeResource(getResources(), resId);

		int thumbHeight = convertDpToPx(50);
		int thumbWidth = thumbHeight * logo.getWidth() / logo.getHeight();

		Bitmap scaledLogo = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(scaledLogo);

		canvas.drawBitmap(logo, new Rect(0, 0, logo.getWidth(), logo.getHeight()), new Rect(0, 0, scaledLogo.getWidth(), scaledLogo.getHeight()), null);

		BitmapDrawable thumb = new BitmapDrawable(getResources(), scaledLogo);

		SeekBar seekBar = findViewById(R.id.seekBar);
		seekBar.setThumb(thumb);
	}

	public int convertDpToPx(float dp) {
		// The cast truncates: 50 dp at density 1.5 gives 75 px, and 3.3 dp at density 1.5 gives 4
		// px.
		return (int) (dp * getResources().getDisplayMetrics().density);
	}

	/********************************************************************************
	 * Activity codes.
	 ********************************************************************************/
	public static final int ACTIVITY_FULL_SCREEN = 20001;
	public static final int ACTIVITY_TRANSPARENT = 20002;

	/**
	 * Fills id-only entries of questionArr from the database, marks favourites and sets each
	 * question's correct answer on a background thread; on success it redraws the pages.
	 */
	public class SetCorrectAnswersAsync extends AsyncTask<Void, Void, Result> {

		private SimpleProgressDlg progressDlg = null;

		@Override
		protected void onPreExecute() {
			progressDlg = new SimpleProgressDlg(ActivityQuestionViewer.this);
			progressDlg.show();
		}

		@Override
		protected void onPostExecute(final Result result) {
			// Dismiss progress dialog
			try {
				if (progressDlg.isShowing())
					progressDlg.dismiss();
			} catch (Exception e) {
			}

			// Check result; on error, do nothing (no correct answer is set).
			if (result.getCode() == 0) {
				// Pages are redrawn only on code 0; a failure leaves them as they were.
				pageAdapter.notifyDataSetChanged();
			}

		}

		@Override
		protected Result doInBackground(Void... params) {
			return setCorrectAnswers();
		}

		private Result setCorrectAnswers() {
			// Code 3 signals a missing array; code 1 signals a database that would not open.
			if (questionArr == null)
				return new Result(3, "questionArr == null", null);
			else {
				Database db = new Database();

				if (db.open(false, ActivityQuestionViewer.this)) {
					for (int i = 0; i < questionArr.length; i++) {
						// Update question object from the database if its empty.
						if (questionArr[i].questionId == -1) {
							// If the lookup returns null, the id-only entry stays in place, but
							// setCorrectAnswer is still called on it.
							Question question = db.getQuestion(questionArr[i].id);
							if (question != null) {
								// Replaces the array element itself, so test, which holds the same
								// array, sees the loaded question.
								questionArr[i] = question;
								questionArr[i].isFavourite = db.isFavourite(questionArr[i].questionId);
							}
						}
						questionArr[i].setCorrectAnswer();
					}

					db.close();
					return new Result(0, "OK");
				}

				return new Result(1, "Impossible to open database", null);
			}
		}

	}
}
