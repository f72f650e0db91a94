/*
 * Plays a question's video full screen in landscape, resuming from the position and play state
 * given in the launching intent. The question arrives as JSON and is handed to
 * QuestionVideoPlayer. Its state listener and the back key both end in finishThisActivity, which
 * returns RESULT_OK with a state code, the question id, a position in milliseconds and a playing
 * flag, so the caller can continue where this screen stopped.
 */
package cz.raltaria.autoskola.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.api.LocaleHelper;
import cz.raltaria.autoskola.json.Question;
import cz.raltaria.autoskola.views.QuestionVideoPlayer;

public class FullScreenVideoPlayer extends FragmentActivity {

	// Video playing state
	public static final String STATE_KEY = "FullScreenVideoPlayer.state";
	public static final String VIDEO_NAME_KEY = "FullScreenVideoPlayer.videoNameKey";
	public static final String QUESTION_ID_KEY = "FullScreenVideoPlayer.questionId";
	public static final String FRAME_TIME_KEY = "FullScreenVideoPlayer.frameTimeMilis";
	public static final String IS_PLAYING_KEY = "FullScreenVideoPlayer.isPlaying";
	public static final String QUESTION_KEY = "FullScreenVideoPlayer.question";

	/**
	 * Default frame time when the intent has no FRAME_TIME_KEY extra; distinct from the two
	 * returned state codes.
	 */
	public static final int NOT_DEFINED = -1;
	// states returned to the caller
	public static final int VIDEO_FINISHED = -2;
	public static final int VIDEO_PLAYED = -3;

	private String videoFileName = "";
	private long questionId = -1;
	private Question question = null;

	private QuestionVideoPlayer questionVideoPlayer = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_screen_video_player);

		// Force landscape orientation
		if (getResources().getBoolean(R.bool.isPortrait))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		ActivityMain.fixCurrentOrientation(this);
		
		questionVideoPlayer = findViewById(R.id.questionVideoPlayer);

		//read arguments
		Intent intent = getIntent();
		videoFileName = intent.getExtras().getString(VIDEO_NAME_KEY);
		questionId = intent.getExtras().getLong(QUESTION_ID_KEY);
		question = Question.fromJson(intent.getExtras().getString(QUESTION_KEY));
		
		if (question == null)
			this.finish();

		playVideoInChildWindow(intent.getExtras().getInt(FRAME_TIME_KEY, NOT_DEFINED), intent.getExtras().getBoolean(IS_PLAYING_KEY, false));
	}

	//sets locale
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.setLanguage(newBase));
	}

	// On back pressed, return the current video state to the caller
	@Override
	public void onBackPressed() {
		finishOnBackPressed();
	}

	private void playVideoInChildWindow(int frameTimeMillis, boolean isPlaying) {
		Log.d("AAA", "time = " + frameTimeMillis + ", isPlaying = " + isPlaying);
		questionVideoPlayer.setQuestionAndPlay(question, frameTimeMillis, isPlaying);
		questionVideoPlayer.setMinimizeToFullScreenButton();
		questionVideoPlayer.setStateListener(new QuestionVideoPlayer.StateListener() {
			@Override
			public void onFullVideoPlayed() {
				// Reaching the end reports VIDEO_FINISHED with the full duration as the position
				// and playing false.
				finishThisActivity(VIDEO_FINISHED, questionVideoPlayer.getDuration(), false);
			}

			@Override
			public void onFullScreenPressed() {
				// The player's minimize button ends the screen the same way as the back key.
				finishOnBackPressed();
			}
		});
	}

	private void finishThisActivity(int state, int time, boolean isPlaying) {
		Intent data = new Intent();
		data.putExtra(STATE_KEY, state);
		data.putExtra(QUESTION_ID_KEY, questionId);
		data.putExtra(FRAME_TIME_KEY, time);
		data.putExtra(IS_PLAYING_KEY, isPlaying);
		setResult(RESULT_OK, data);
		finish();
	}

	private void finishOnBackPressed() {
		// Position and playing flag are read before stopPlayback, so the caller gets the state as
		// it was when the user left.
		boolean isPlaying = questionVideoPlayer.isPlaying();
		int time = questionVideoPlayer.getCurrentPosition();
		questionVideoPlayer.stopPlayback();
		finishThisActivity(VIDEO_PLAYED, time, isPlaying);
	}

}
