/*
 * Menu for one question group whose code arrives in the launching intent: it starts
 * ActivityRunTest for a practice test, or ActivityQuestionList for all questions or a single
 * category, passing the group code along. For the non-full version it shows a purchase area with
 * the remaining tests and a price that may arrive late from ActivityMain. A purchase request,
 * whether pressed here or returned by the test run, goes back to the caller as RESULT_OK with
 * KEY_PURCHASE, and this activity closes.
 */
package cz.raltaria.autoskola.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.api.LanguageHelper;
import cz.raltaria.autoskola.api.Licence;
import cz.raltaria.autoskola.api.LocaleHelper;
import cz.raltaria.autoskola.json.Question;

public class ChooseActionActivity extends FragmentActivity {

	/**
	 * ActivityViewTestResult also uses these keys for the extras it sends to
	 * ActivityQuestionViewer.
	 */
	public static final String KEY_CATEGORY = "ActivityQuestionList.categoryKey";
	public static final String KEY_GROUP_CODE = "ChooseActionActivity.groupCode";
	private static final int ACTIVITY_RUN_TEST = 10011;
	private static final int ACTIVITY_QUESTION_LIST = 10012;
	/**
	 * Holds -1 until onCreate reads the extra; Bundle.getInt returns 0 if the key is missing.
	 */
	private int groupCode = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_action);

		readPreferences();
		LanguageHelper.onCreate(this);

		// Read arguments
		Intent intent = getIntent();
		groupCode = intent.getExtras().getInt(KEY_GROUP_CODE);
		setTitle();
		setPurchaseButton();
	}

	// Sets locale
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.setLanguage(newBase));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refreshed whenever a child returns, so the purchase area's visibility, the remaining
		// tests and the price are re-read.
		setPurchaseButton();
		// A purchase request from the test run is forwarded upward by purchaseApp, which also
		// finishes this activity.
		if (requestCode == ACTIVITY_RUN_TEST && resultCode == RESULT_OK) {
			if (data.hasExtra(ActivityMain.KEY_PURCHASE))
				// Purchase app
				purchaseApp();
		}
	}
	
	@Override
	public void onBackPressed() {
		dismissActivity();
	}

	public void onBackButtonPressed(View view) {
		dismissActivity();
	}

	public void onRightButtonPressed(View view) {
		//do nothing
	}

	public void onStartTestPressed(View view) {
		openRunTestActivity();
	}

	public void onQuestionAllPressed(View view) {
		showCategory(Question.CAT_ALL);
	}

	public void onCategory1Pressed(View view) {
		showCategory(Question.CAT_1);
	}

	public void onCategory2Pressed(View view) {
		showCategory(Question.CAT_2);
	}

	public void onCategory3Pressed(View view) {
		showCategory(Question.CAT_3);
	}

	public void onCategory4Pressed(View view) {
		showCategory(Question.CAT_4);
	}

	public void onCategory5Pressed(View view) {
		showCategory(Question.CAT_5);
	}

	public void onCategory6Pressed(View view) {
		showCategory(Question.CAT_6);
	}

	public void onCategory7Pressed(View view) {
		showCategory(Question.CAT_7);
	}
	
	public void onCategoryVPressed(View view) {
		showCategory(Question.CAT_V);
	}
	
	public void onPurchasePressed(View view) {
		purchaseApp();
	}

	// Read preference and tries to set screen on or off
	private void readPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ActivityMain.setKeepScreenOn(this, prefs.getBoolean(ActivityMain.KEY_KEEP_SCREEN_ON, false));
	}

	// Close this activity
	private void dismissActivity() {
		finish();
	}

	// Sets title
	private void setTitle() {
		((TextView)findViewById(R.id.titleName)).setText(Question.getGroupNameString(this, groupCode));
		((ImageView)findViewById(R.id.groupIcon)).setImageResource(Question.getGroupIconResId(this, groupCode));
	}

	/**
	 * The result comes back to onActivityResult under ACTIVITY_RUN_TEST, where a purchase request
	 * is checked.
	 */
	private void openRunTestActivity() {
		try {
			// Show ActivityRunTest and wait for result
			Intent intent = new Intent(this, ActivityRunTest.class);
			intent.putExtra(KEY_GROUP_CODE, groupCode);
			startActivityForResult(intent, ACTIVITY_RUN_TEST);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	private void showCategory(int category) {
		try {
			Intent intent = new Intent(this, ActivityQuestionList.class);
			intent.putExtra(KEY_CATEGORY, category);
			intent.putExtra(KEY_GROUP_CODE, groupCode);
			startActivityForResult(intent, ACTIVITY_QUESTION_LIST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setPurchaseButton() {
		// The full version hides the whole purchase area and skips the price lookup.
		if (Licence.isFullVersion()) {
			((LinearLayout)findViewById(R.id.purchaseButton)).setVisibility(View.GONE);
		} else {
			((LinearLayout)findViewById(R.id.purchaseButton)).setVisibility(View.VISIBLE);

			int language = LanguageHelper.getLanguage();
			// Language 1 shows the remaining test count; 2 to 4 hide it; any other value leaves
			// the view as the layout defines it.
			switch (language) {
			case 1:
				((TextView)findViewById(R.id.remainingTests)).setText(getString(R.string.remaining_tests) + " " + Licence.getRemainingTestNum(this));
				break;
			case 2:
			case 3:
			case 4:
				findViewById(R.id.remainingTests).setVisibility(View.GONE);
				break;
			}
			setPriceAsync();
		}
	}

	private void purchaseApp() {
		Intent data = new Intent();
		data.putExtra(ActivityMain.KEY_PURCHASE, true);
		setResult(RESULT_OK, data);
		dismissActivity();
	}

	/**
	 * Uses the price at once if ActivityMain already has it. Otherwise a background thread checks
	 * after 500 ms and once more after a further 1500 ms, and leaves the label unchanged if the
	 * price is still empty about 2 s after the call.
	 */
	private void setPriceAsync() {
		Log.d("AAA", "setPriceAsync 1");
		if (!ActivityMain.getPriceString().isEmpty()) {
			setPrice();
		} else {
			Thread thread = new Thread() {
				@Override
				public void run() {
					Log.d("AAA", "setPriceAsync 2");
					try {						
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (!ActivityMain.getPriceString().isEmpty()) {
						setPrice();
					} else {
						Log.d("AAA", "setPriceAsync 3");
						try {
							sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (!ActivityMain.getPriceString().isEmpty())
							setPrice();
					}
				}
			};
			thread.start();
		}
	}

	/**
	 * Posts to the UI thread because setPriceAsync may call this from its worker thread.
	 */
	private void setPrice() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView)findViewById(R.id.buyFor)).setText(getString(R.string.in_app_purchases_for) + " " + ActivityMain.getPriceString());
			}
		});
	}

}
