/*
 * Shows the scored result of one finished test, parsed from JSON in the launching intent: pass or
 * fail, points, correct answers, time used and per-category percentages. From here the user can
 * reopen all questions or only the wrong ones in ActivityQuestionViewer, share a PNG snapshot of
 * the results layout by email through ShareResultsAsync, or send unsent tests to a server through
 * SendTestsDlg and SendTestsAsync. The parsed Test in the test field is shared by every step. Its
 * sendedToServer flag, together with the database's unsent count, decides whether the send buttons
 * show, and a successful send hands RESULT_OK with KEY_ALL_TEST_SENT back to the caller.
 */
package cz.raltaria.autoskola.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.api.Database;
import cz.raltaria.autoskola.api.LanguageHelper;
import cz.raltaria.autoskola.api.LocaleHelper;
import cz.raltaria.autoskola.api.SendTestsAsync;
import cz.raltaria.autoskola.dlgs.SendTestsDlg;
import cz.raltaria.autoskola.dlgs.SimpleProgressDlg;
import cz.raltaria.autoskola.json.Question;
import cz.raltaria.autoskola.json.QuestionFilter;
import cz.raltaria.autoskola.json.Test;
import cz.raltaria.autoskola.listener.OkCancelListener;
import cz.raltaria.autoskola.listener.Result;
import cz.raltaria.autoskola.utils.OtherUtils;

import java.io.File;
import java.io.FileOutputStream;

public class ActivityViewTestResult extends FragmentActivity {

	/**
	 * Request code passed with startActivityForResult when opening the question viewer.
	 */
	public static final int ACTIVITY_QUESTION_VIEWER = 1800;
	/**
	 * Intent extra holding the test as a Gson JSON string; onCreate needs it to build the screen.
	 */
	public static final String KEY_TEST_JSON = "ActivityViewTestResult.testJson";

	private Test test = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_test_result);

		readPreferences();
		LanguageHelper.onCreate(this);

		//read arguments
		Intent intent = getIntent();
		// The extra must be present: the JSON is parsed straight into a Test, and every later step
		// reads this object.
		String testJson = intent.getExtras().getString(KEY_TEST_JSON);
		Gson gson = new Gson();
		test = gson.fromJson(testJson, Test.class);
		// calculateResults runs before showTest, which reads resultCode, the totals and the
		// per-category answers from the same object.
		test.calculateResults();

		showTest();
		
		// Decides send-button visibility at start; the same check runs again after each send
		// attempt.
		checkSendedTestsForSending();
		
		// The share caption and logo start hidden; ShareResultsAsync shows them only while the
		// snapshot is taken.
		findViewById(R.id.shareInfo).setVisibility(View.GONE);
		findViewById(R.id.shareLogo).setVisibility(View.GONE);
	}

	//sets locale
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.setLanguage(newBase));
	}

	@Override
	public void onBackPressed() {
		dismissApp();
	}

	public void onBackButtonPressed(View v) {
		dismissApp();
	}

	public void onViewQuestionPressed(View v) {
		viewQuestion(QuestionFilter.ALL);
	}

	public void onSendResultToServerPressed(View v){
		openSendResultToServerDlg();
	}

	/**
	 * Captures resultsLayout as a PNG in the external cache and offers it by email; success is a
	 * Result with code 0 and the file path as data, anything else is code 7.
	 */
	public class ShareResultsAsync extends AsyncTask<Void, Void, Result> {
		private SimpleProgressDlg progressDlg = null;

		@Override
		protected void onPreExecute() {
			progressDlg = new SimpleProgressDlg(ActivityViewTestResult.this);
			// Made visible before doInBackground captures the layout, and hidden again in
			// onPostExecute.
			findViewById(R.id.shareInfo).setVisibility(View.VISIBLE);
			findViewById(R.id.shareLogo).setVisibility(View.VISIBLE);

			progressDlg.show();
		}

		@Override
		protected void onPostExecute(Result result) {
			findViewById(R.id.shareInfo).setVisibility(View.GONE);
			findViewById(R.id.shareLogo).setVisibility(View.GONE);

			// Errors while dismissing are ignored so the email intent or the error toast still
			// follows.
			try {
				// Close dialog
				if (progressDlg.isShowing())
					progressDlg.dismiss();
			} catch (Exception e) {
				// Do nothing.
			}

			if (result.getCode() == 0) {
				//everything is OK, send data by email
				String pngPath = (String) result.getData();
				OtherUtils.sendFileByEmail(ActivityViewTestResult.this,
						pngPath,
						getString(R.string.testResultShareSubject),
						getString(R.string.testResultShareBodyText),
						"image/png");
			} else {
				OtherUtils.toast(ActivityViewTestResult.this, getString(R.string.error_Internal), Toast.LENGTH_SHORT, OtherUtils.TYPE_NEUTRAL);
			}
		}

		@Override
		protected Result doInBackground(Void... params) {
			try {
				// Waits 300 ms after onPreExecute before capturing the view into a bitmap.
				Thread.sleep(300);
				Bitmap bm = OtherUtils.createBitmapFromView(findViewById(R.id.resultsLayout));
				// Fixed file name, so each share overwrites the previous snapshot in the cache
				// directory.
				File f = new File(ActivityViewTestResult.this.getExternalCacheDir(),"test_result.png");
				String path = f.getAbsolutePath();
				// close() sits in finally so the stream is released even if compress or flush
				// throws; any exception is printed and ends in the code-7 result.
				FileOutputStream fileOutputStream = new FileOutputStream(f);
				try {
					bm.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
					fileOutputStream.flush();
				} finally {
					fileOutputStream.close();
				}

				if (bm == null) {
					return new Result(7, "");
				}
				return new Result(0, "OK", path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return new Result(7, "");
		}
	}

	public void onSendResultPressed(View v){
		new ShareResultsAsync().execute();
	}

	private void openSendResultToServerDlg() {
		// The dialog's send callback hands the entered email and password to
		// sendTestsToServerAsync.
		SendTestsDlg settings = new SendTestsDlg(ActivityViewTestResult.this,
				new SendTestsDlg.OKListener() {
					@Override
					public void sendPressed(final String email, final String password) {
						sendTestsToServerAsync(email, password);
					}
				});
		settings.show();
	}

	public void onViewWrongQuestionPressed(View v) {
		viewQuestion(QuestionFilter.WRONG);
	}

	/**
	 * type is a QuestionFilter value that picks the JSON sent to the viewer through
	 * getJsonFromTest, while the category is always CAT_ALL and the viewer starts at position 0.
	 * Launch failures are only printed.
	 */
	private void viewQuestion(int type) {
		try {
			Intent intent = new Intent(this, ActivityQuestionViewer.class);
			intent.putExtra(ChooseActionActivity.KEY_CATEGORY, Question.CAT_ALL);
			intent.putExtra(ChooseActionActivity.KEY_GROUP_CODE, test.groupCode);
			intent.putExtra(ActivityQuestionViewer.VIEW_TYPE_KEY, ActivityQuestionViewer.VIEW_TEST);
			intent.putExtra(ActivityQuestionViewer.VIEW_TEST_KEY, getJsonFromTest(type));
			intent.putExtra(ActivityQuestionViewer.QUESTION_POS_KEY, 0);
			startActivityForResult(intent, ACTIVITY_QUESTION_VIEWER);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//read preference and tries to set screen on or off
	private void readPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ActivityMain.setKeepScreenOn(this, prefs.getBoolean(ActivityMain.KEY_KEEP_SCREEN_ON, false));
	}

	//close this activity
	private void dismissApp() {
		finish();
	}

	//show test details
	private void showTest() {
		TextView tvResultInfo = findViewById(R.id.resultInfo);
		// A fulfilled test hides the points-needed hint; otherwise the hint shows the group's
		// required points formatted into point_needed.
		if (test.resultCode == Test.FULFILLED) {
			tvResultInfo.setText(R.string.fulfilled);

			//show fulfilled
			tvResultInfo.setActivated(true);

			//set helpful info
			((TextView)findViewById(R.id.pointsNeeded)).setVisibility(View.GONE);
		} else {
			tvResultInfo.setText(R.string.not_fulfilled);

			tvResultInfo.setActivated(false);

			//show necessary info
			String infoText = String.format(getString(R.string.point_needed), Question.getGroupNecessaryPoints(test.groupCode));
			((TextView)findViewById(R.id.pointsNeeded)).setText(infoText);
		}

		//total points
		((TextView)findViewById(R.id.totalPointsText)).setText(formatOutOf(test.totalReachedPoints, R.string.correct_from, test.totalPossiblePoints));
		ProgressBar pb = findViewById(R.id.totalPoints);
		pb.setProgress(test.totalReachedPoints);
		pb.setMax(test.totalPossiblePoints);

		//total answers;
		((TextView)findViewById(R.id.totalAnswersText)).setText(formatOutOf(test.totalCorrectQuestions, R.string.correct_from, test.questionNum));
		pb = findViewById(R.id.totalAnswers);
		pb.setProgress(test.totalCorrectQuestions);
		pb.setMax(test.questionNum);

		// With every question correct there is nothing to list, so the wrong-questions button is
		// hidden.
		if (test.totalCorrectQuestions == test.questionNum)
			((TextView)findViewById(R.id.displayWrongQuestionsButton)).setVisibility(View.GONE);

		//total time
		int totalSeconds = (int)(test.duration / 1000);
		String totalTimeText = String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60);
		((TextView)findViewById(R.id.totalTimeText)).setText(totalTimeText);

		// The time bar shows time left rather than time used: a limit of 1800 s with 754 s used
		// gives 1046, and an overrun clamps to 0.
		int remainingSeconds = Question.getGroupTimeLimitSeconds(test.groupCode) - totalSeconds;
		if (remainingSeconds < 0)
			remainingSeconds = 0;
		pb = findViewById(R.id.totalTime);
		pb.setMax(Question.getGroupTimeLimitSeconds(test.groupCode));
		pb.setProgress(remainingSeconds);

		//show categories progress
		showProgress(R.id.progressCat1, R.id.progressTextCat1, test.getAnswersByCat(Question.CAT_1).correctAnswers, Question.getQuestionNumInTest(test.groupCode, Question.CAT_1));
		showProgress(R.id.progressCat2, R.id.progressTextCat2, test.getAnswersByCat(Question.CAT_2).correctAnswers, Question.getQuestionNumInTest(test.groupCode, Question.CAT_2));
		showProgress(R.id.progressCat3, R.id.progressTextCat3, test.getAnswersByCat(Question.CAT_3).correctAnswers, Question.getQuestionNumInTest(test.groupCode, Question.CAT_3));
		showProgress(R.id.progressCat4, R.id.progressTextCat4, test.getAnswersByCat(Question.CAT_4).correctAnswers, Question.getQuestionNumInTest(test.groupCode, Question.CAT_4));
		showProgress(R.id.progressCat5, R.id.progressTextCat5, test.getAnswersByCat(Question.CAT_5).correctAnswers, Question.getQuestionNumInTest(test.groupCode, Question.CAT_5));
		showProgress(R.id.progressCat6, R.id.progressTextCat6, test.getAnswersByCat(Question.CAT_6).correctAnswers, Question.getQuestionNumInTest(test.groupCode, Question.CAT_6));
		showProgress(R.id.progressCat7, R.id.progressTextCat7, test.getAnswersByCat(Question.CAT_7).correctAnswers, Question.getQuestionNumInTest(test.groupCode, Question.CAT_7));
	}

	/**
	 * Joins reached and total around the correct_from label: a label of two characters or fewer
	 * stays on one line, such as "18 <label> 20", while a longer one puts each part on its own
	 * line.
	 */
	private String formatOutOf(int reached, int labelResId, int total) {
		String text = getString(R.string.correct_from);
		if (text.length() <= 2) {
			text = reached + " " + text + " " + total;
		} else {
			text = reached + "\n" + text + "\n" + total;
		}
		return text;
	}

	//count percents by (answ / ques) and show it in ProgressBar
	private void showProgress(int resourceIdProgressBar, int resourceTextView, int answ, int ques) {
		// Rounds half up to a whole percent: 7 of 9 gives 77.78 + 0.5 = 78.28, shown as 78 %. If
		// ques is 0 the division gives NaN or Infinity, which the cast and the clamps turn into 0
		// or 100.
		double tmp = ((double)answ / ques) * 100.0;
		tmp += 0.5;
		int pts = (int)tmp;
		if (pts < 0)
			pts = 0;
		if (pts > 100)
			pts = 100;
		
		ProgressBar pb = findViewById(resourceIdProgressBar);
		pb.setProgress(pts);
		
		TextView tv = findViewById(resourceTextView);
		tv.setText(String.format("%d %%", pts));
	}
		
	/**
	 * serializeNulls writes null fields explicitly. WRONG serializes a copy built by the filtering
	 * Test constructor; any other type returns an empty string.
	 */
	private String getJsonFromTest(int type) {
		Gson gson = new GsonBuilder().serializeNulls().create();

		switch (type) {
		case QuestionFilter.ALL: //all test
			return gson.toJson(test);
		case QuestionFilter.WRONG: //wrong questions
			Test t = new Test(test, QuestionFilter.WRONG);
			return gson.toJson(t);
		}

		return "";
	}

	private void sendTestsToServerAsync(final String email, final String password) {
		// Both outcomes re-check the send buttons; only onOK also marks this test as sent and sets
		// the activity result.
		final SendTestsAsync sendTestsAsync = new SendTestsAsync(this,
				null,
				email,
				password,
				new OkCancelListener() {
					@Override
					public void onOK(Result result) {
						checkSendedTestsForSending();
						setAllTestSentFinish();
					}

					@Override
					public void onCancel(Result result) {
						checkSendedTestsForSending();
					}
				});
		sendTestsAsync.execute();
	}

	/**
	 * Marks only the in-memory Test; the extra tells the calling activity that all tests went out.
	 */
	private void setAllTestSentFinish(){
		//tests have been sent. Set result for the calling activity
		test.sendedToServer = Test.SENDED_TO_SERVER;

		Intent data = new Intent();
		data.putExtra(ActivityResultsList.KEY_ALL_TEST_SENT, "Sent all OK");
		setResult(RESULT_OK, data);
	}

	private void checkSendedTestsForSending() {
		//check for unsent tests
		boolean canSend = false;
		// The database is consulted only while this test is unsent, so once it is marked sent the
		// buttons hide without a query. If the database fails to open, canSend stays false.
		if (test.sendedToServer == Test.NOT_SENDED_TO_SERVER) {
			Database db = new Database();
			if (db.open(false, this)) {
				canSend = db.getUnsentTestNum() > 0;
				db.close();
			}
		}

		// Show send buttons only when there is something to send
		int visibility = canSend ? View.VISIBLE : View.INVISIBLE;
		((LinearLayout)findViewById(R.id.sendButton)).setVisibility(visibility);
		((LinearLayout)findViewById(R.id.sendButtonToServer)).setVisibility(visibility);
	}

}
