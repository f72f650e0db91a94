/*
 * Runs the main screen: a grid of group buttons, each opening ChooseActionActivity for one
 * question group, plus a side menu that slides in and out together with a ViewSwitcher. onCreate
 * applies the saved language and keep-screen-on preference, restores menu visibility and the
 * Licence object after a configuration change, and starts billing. It then launches
 * InitApplicationAsync, which may lead to a download of new questions and then an import into the
 * database, and it tries trial activation. The server version response is kept in one field that
 * the About dialog, the language change and the menu text all read. The static keepScreenOn and
 * priceString values are shared with other code through public statics and a getter.
 */
package cz.raltaria.autoskola.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import cz.raltaria.autoskola.Constants;
import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.api.Database;
import cz.raltaria.autoskola.api.DownloadQuestionsAsync;
import cz.raltaria.autoskola.api.Folders;
import cz.raltaria.autoskola.api.ImportQuestionsToDatabaseAsync;
import cz.raltaria.autoskola.api.InitApplicationAsync;
import cz.raltaria.autoskola.api.LanguageHelper;
import cz.raltaria.autoskola.api.Licence;
import cz.raltaria.autoskola.api.LicenceInAppBilling;
import cz.raltaria.autoskola.api.LocaleHelper;
import cz.raltaria.autoskola.api.RateApplication;
import cz.raltaria.autoskola.dlgs.AboutDlg;
import cz.raltaria.autoskola.dlgs.LanguageSelectDlg;
import cz.raltaria.autoskola.dlgs.MessageDlg;
import cz.raltaria.autoskola.dlgs.RateAppDlg;
import cz.raltaria.autoskola.dlgs.TestSetupDlg;
import cz.raltaria.autoskola.json.Question;
import cz.raltaria.autoskola.json.ServerGetVersionResponse;
import cz.raltaria.autoskola.json.Test;
import cz.raltaria.autoskola.listener.OkCancelListener;
import cz.raltaria.autoskola.listener.Result;
import cz.raltaria.autoskola.utils.OtherUtils;

import java.io.File;

public class ActivityMain extends FragmentActivity {
	
	/**
	 * Preference flag set to true once the group T explanation has been confirmed with OK, so
	 * later presses skip the dialog.
	 */
	private final static String GROUP_T_INFO = "ActivityMain.groupT_info";

	/**
	 * Request codes for startActivityForResult; onActivityResult reacts only to
	 * ACTIVITY_CHOOSE_ACTION.
	 */
	private final static int ACTIVITY_CHOOSE_ACTION = 10000;
	private final static int ACTIVITY_RESULTS_LIST = 10001;
	private final static int ACTIVITY_PURCHASE = 10002;
	
	/**
	 * KEY_SCREEN_MODE and KEY_KEEP_SCREEN_ON are preference keys, while KEY_PURCHASE is used as an
	 * Intent extra name in the result from ChooseActionActivity.
	 */
	public static final String KEY_SCREEN_MODE = "ActivityMain.screenMode";
	public static final String KEY_KEEP_SCREEN_ON = "ActivityMain.keepScreenOn";
	public static final String KEY_PURCHASE = "ActivityMain.purchase";
	public static final int SCREEN_AUTO = 0;
	public static final int SCREEN_DAY = 1;
	public static final int SCREEN_NIGHT = 2;
	/**
	 * Public statics, overwritten from preferences by readPreferences on every onCreate.
	 */
	public static int screenMode;
	public static boolean keepScreenOn;
	
	/**
	 * Shared through getPriceString; reset to empty whenever a group is opened and filled only
	 * when the async price check succeeds, so readers may see an empty string until then.
	 */
	private static String priceString = "";
	
	/**
	 * After a configuration change, onCreate replaces this with the instance retained in
	 * SavedState and then calls onCreate on it again for the new activity.
	 */
	private Licence licence = new Licence();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LanguageHelper.onCreate(this);
		
		// Runs before setContentView because it only sets statics and a window flag and touches no
		// views.
		readPreferences();
		setContentView(R.layout.activity_main);
		
		// The display height in pixels is handed to OtherUtils before any dialog or view code
		// runs.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		OtherUtils.onCreate(metrics.heightPixels);
		Folders.onCreate(this);
		
		// Non-null only when the activity is recreated after a configuration change; it is the
		// object built in onRetainCustomNonConfigurationInstance.
		SavedState savedState = (SavedState) getLastCustomNonConfigurationInstance();
		if (savedState == null) {
			// On a fresh start hideMenu returns early if the menu is already GONE; otherwise it
			// animates the menu out and switches the switcher to child 0.
			hideMenu();
		} else {
			if (savedState.isMenuVisible) {
				displayMenu((LinearLayout) findViewById(R.id.menuLayout));
			} else {
				hideMenu();
			}
			// Reusing the retained Licence keeps the same billing object across rotation instead
			// of the new one created by the field initializer.
			licence = savedState.licence;
		}
		licence.onCreate(this);
		// Runs when the purchase check ends: only a purchased app for which RateApplication.test
		// returns true gets the rate dialog.
		licence.initiateInAppBilling(new LicenceInAppBilling.OnCheckingPurchaseListener() {
			@Override
			public void checkingFinished(int code) {
				Log.d("AAA", "Purchase result = " + code);
				if (LicenceInAppBilling.isPurchased()) {
					Log.d("AAA", "Purchased");
					if (RateApplication.test(ActivityMain.this)) {
						Log.d("AAA", "Show rate dialog");
						openRateDialog();
					} else {
						Log.d("AAA", "Do not show rate dialog");
					}
				} else {
					Log.d("AAA", "Not purchased");
				}
			}
		});
		// RateApplication.test is called a second time here only for logging.
		Log.d("AAA", "RateApplication.test = " + RateApplication.test(this));
		
		// Both startup tasks are started one after the other without waiting for each other's
		// result.
		initApplicationAsync();
		activateTrialFromCreate(false);
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with the language from LocaleHelper so that every resource this
		// activity loads uses that locale.
		super.attachBaseContext(LocaleHelper.setLanguage(newBase));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (licence != null) {
			licence.onDestroy();
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Captures whether the menu is visible and the live Licence, which the next onCreate reads
		// back through getLastCustomNonConfigurationInstance.
		SavedState savedState = new SavedState();
		LinearLayout menuLayout = findViewById(R.id.menuLayout);
		savedState.isMenuVisible = (menuLayout.getVisibility() == View.VISIBLE);
		savedState.licence = licence;
		return savedState;
	}
	
	/**
	 * Holder for state carried across a configuration change; its default Licence is always
	 * overwritten before it is returned.
	 */
	public class SavedState {
		boolean isMenuVisible = false;
		Licence licence = new Licence();
	}
	
	@Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only a RESULT_OK return from ChooseActionActivity is examined, and only the presence of
        // the KEY_PURCHASE extra matters, not its value.
        if (requestCode == ACTIVITY_CHOOSE_ACTION && resultCode == Activity.RESULT_OK) {
        	if (data.hasExtra(ActivityMain.KEY_PURCHASE)) {
        		purchaseApp();
        	}
        }
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open menu; only when the menu was already hidden does it ask
		// whether to close the app.
		if (closeMenu()) {
			return;
		}
		openDismissDlg();
	}
	
	private void openDismissDlg() {
		// Cancel does nothing; OK finishes the activity through dismissApp.
		MessageDlg messageDlg = new MessageDlg(this, new MessageDlg.CancelListener() {
			@Override
			public void cancelPressed() {}
			},
			new MessageDlg.OKListener() {
				@Override
				public void okPressed(final String text) {
					dismissApp();
				}
			});
		messageDlg.setTitle(R.string.close_app_title);
		messageDlg.setMessage(R.string.close_app_text);
		
		messageDlg.show();
	}
	
	private void dismissApp() {
		finish();
	}
	
	/**
	 * Returns true when the menu was visible and has now been hidden, which tells onBackPressed
	 * that the press was consumed.
	 */
	private boolean closeMenu() {
		LinearLayout menuLayout = findViewById(R.id.menuLayout);
		if (menuLayout.getVisibility() == View.VISIBLE) {
			hideMenu(menuLayout);
			return true;
		}
		return false;
	}
	
	/**
	 * Public with a single View parameter, the form used by android:onClick handlers; toggles the
	 * menu according to its current visibility.
	 */
	public void onMenuPressed(View view) {
		LinearLayout menuLayout = findViewById(R.id.menuLayout);
		if (menuLayout.getVisibility() == View.VISIBLE) {
			hideMenu(menuLayout);
		} else {
			displayMenu(menuLayout);
		}
	}
	
	public void onMenuBackPressed(View view) {
		hideMenu();
	}

	/**
	 * After a language is chosen, questions are re-imported and the app restarted when the server
	 * response is known; otherwise the app restarts directly.
	 */
	public void onLanguagePressed(View view) {
		hideMenu();
		LanguageSelectDlg languageSelectDlg = new LanguageSelectDlg(this, new LanguageSelectDlg.OKListener() {
			@Override
			public void okPressed(int selectedLanguage) {
				LanguageHelper.setLanguage(selectedLanguage, ActivityMain.this);
				if (versionServerResponse != null) {
					importQuestionsToDatabase(versionServerResponse, true);
				} else {
					restartApp(ActivityMain.this);
				}
			}
		});
		languageSelectDlg.show();
	}
	
	public void onTestSetupPressed(View view) {
		// The dialog starts from the current Test.questionChoose, and OK stores the new choice
		// through Test.savePreferences.
		new TestSetupDlg(this, Test.questionChoose, new TestSetupDlg.OKListener() {
			@Override
			public void okPressed(int questionChoose) {
				Test.savePreferences(ActivityMain.this, questionChoose);
			}
		}).show();
		
		hideMenu();
	}
	
	public void onDeleteStatisticsPressed(View view) {
		hideMenu();
		
		MessageDlg messageDlg = new MessageDlg(this, new MessageDlg.CancelListener() {
				@Override
				public void cancelPressed() {}
				},
				new MessageDlg.OKListener() {
					@Override
					public void okPressed(final String text) {
						// If the database fails to open nothing is reported; a failed
						// removeStatistics shows an error toast, and close is called only after a
						// successful open.
						Database database = new Database();
						if (database.open(false, ActivityMain.this)) {
							if (!database.removeStatistics()) {
								OtherUtils.toast(ActivityMain.this, getString(R.string.error_DatabaseWriteError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
							}
							database.close();
						}
					}
				});
		messageDlg.setTitle(R.string.removeStatistics);
		messageDlg.setMessage(R.string.ActivityMain_DeleteStatistics);
		
		messageDlg.show();
	}
	
	public void onPurchasePressed(View view) {
		hideMenu();
		purchaseApp();
	}
	
	public void onWriteUsPressed(View view) {
		hideMenu();
		OtherUtils.sendText(this, getString(R.string.app_name), "");
	}
	
	/**
	 * Latest server version info; null until InitApplicationAsync succeeds with code 0, 8 or 9, or
	 * until the About dialog reports a new response.
	 */
	private ServerGetVersionResponse versionServerResponse = null;
	public void onAboutPressed(View view) {
		hideMenu();
		
		// Downloading from the About dialog never exits on failure but shows the error; with no
		// known response the app restarts instead.
		AboutDlg.DownloadQuestionsListener listener = new AboutDlg.DownloadQuestionsListener() {
			@Override
			public void onDownloadPressed() {
				if (versionServerResponse != null) {
					downloadNewData(versionServerResponse, false, true);
				} else {
					restartApp(ActivityMain.this);
				}
			}
			
			@Override
			public void onNewServerGetVersionResponse(ServerGetVersionResponse serverGetVersionResponse) {
				versionServerResponse = serverGetVersionResponse;
			}
		};
		
		AboutDlg aboutDlg = new AboutDlg(this, versionServerResponse, listener);
		aboutDlg.show();
	}
	
	public void onCloseApplicationPressed(View view) {
		hideMenu();
		openDismissDlg();
	}
	
	public void onTitlePressed(View view) {
		OtherUtils.openPage(this, LanguageHelper.getHomePage());
	}
	
	public void onResultsPressed(View view) {
		hideMenu();
		openResultsListActivity();
	}
	
	public void onPressedGroupA(View view) {
		hideMenu();
		openChooseActionActivity(Question.GROUP_A);
	}
	
	public void onPressedGroupB(View view) {
		hideMenu();
		openChooseActionActivity(Question.GROUP_B);
	}
	
	public void onPressedGroupC(View view) {
		hideMenu();
		openChooseActionActivity(Question.GROUP_C);
	}
	
	public void onPressedGroupD(View view) {
		hideMenu();
		openChooseActionActivity(Question.GROUP_D);
	}
	
	/**
	 * Group T opens the GROUP_C question set; the first time an explanation must be confirmed, and
	 * Cancel leaves the flag false so the dialog returns on the next press.
	 */
	public void onPressedGroupT(View view) {
		hideMenu();

		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(GROUP_T_INFO, false)) {
			MessageDlg messageDlg = new MessageDlg(this, new MessageDlg.CancelListener() {
					@Override
					public void cancelPressed() {}
					},
					new MessageDlg.OKListener() {
						@Override
						public void okPressed(final String text) {
							SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ActivityMain.this);
							SharedPreferences.Editor ed = sharedPreferences.edit();
							ed.putBoolean(GROUP_T_INFO, true);
							// commit writes synchronously, so the flag is stored before the next
							// activity starts.
							ed.commit();
							
							openChooseActionActivity(Question.GROUP_C);
						}
					});
			messageDlg.setTitle(R.string.group_T);
			messageDlg.setMessage(R.string.group_T_explanation);
			messageDlg.show();
		} else{
			openChooseActionActivity(Question.GROUP_C);
		}
	}
	
	public void onPressedGroupBE(View view) {
		hideMenu();
		openChooseActionActivity(Question.GROUP_BE);
	}
	
	public void onPressedGroupCE(View view) {
		hideMenu();
		openChooseActionActivity(Question.GROUP_CE);
	}
	
	public void onPressedGroupDE(View view) {
		hideMenu();
		openChooseActionActivity(Question.GROUP_DE);
	}
	
	public void onPressedProfesak(View view) {
		hideMenu();

		// OK first tries the store app through the market URI; when no activity handles it,
		// ActivityNotFoundException falls back to the web page.
		MessageDlg messageDlg = new MessageDlg(this, new MessageDlg.CancelListener() {
			@Override
			public void cancelPressed() {}
			},
			new MessageDlg.OKListener() {
				@Override
				public void okPressed(final String text) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cz.raltaria.profesak")));
					} catch (ActivityNotFoundException anfe) {             
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=cz.raltaria.profesak")));
					}
				}
			});
		messageDlg.setTitle(R.string.groupName_Profesak);
		messageDlg.setMessage(R.string.groupName_Profesak_GooglePlay);
		
		messageDlg.show();
	}
	
	private void hideMenu() {
		hideMenu((LinearLayout) findViewById(R.id.menuLayout));
	}
	
	/**
	 * The early return skips the animation and the switcher change when the menu is already
	 * hidden; the hidden state always pairs with switcher child 0.
	 */
	private void hideMenu(LinearLayout menuLayout) {
		if (menuLayout.getVisibility() == View.GONE) return;
		
		Animation menuAnimation = AnimationUtils.loadAnimation(this, R.anim.view_hide_to_left);
		menuLayout.startAnimation(menuAnimation);
		menuLayout.setVisibility(View.GONE);
		
	ViewSwitcher viewSwitcher = findViewById(R.id.switcher);
	viewSwitcher.setDisplayedChild(0);
	}
	
	/**
	 * Menu texts are refreshed on every opening so that the version, the question status, the
	 * keep-screen-on icon and the purchase row match the current state; the shown state pairs with
	 * switcher child 1.
	 */
	private void displayMenu(LinearLayout menuLayout) {
		fillMenuViews();
		Animation menuAnimation = AnimationUtils.loadAnimation(this, R.anim.view_show_from_left);
		menuLayout.setVisibility(View.VISIBLE);
		menuLayout.startAnimation(menuAnimation);
		ViewSwitcher viewSwitcher = findViewById(R.id.switcher);
		viewSwitcher.setDisplayedChild(1);
	}
	
	private void fillMenuViews() {
		try {
			// If anything here throws, the version text becomes "?"; when the first setText
			// already succeeded, only the question status update is skipped.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView) findViewById(R.id.appVersion)).setText(pInfo.versionName);
			((TextView) findViewById(R.id.questionState)).setText(AboutDlg.getQuestionStatusString(this, versionServerResponse));
		} catch (Exception e) {
			((TextView) findViewById(R.id.appVersion)).setText("?");
			e.printStackTrace();
		}
		
		setKeepScreenOnCheckBox();
		
		// The purchase row is hidden once Licence reports the full version and shown again
		// otherwise.
		if (Licence.isFullVersion()) {
			((TableRow) findViewById(R.id.menuPurchase)).setVisibility(View.GONE);
		} else {
			((TableRow) findViewById(R.id.menuPurchase)).setVisibility(View.VISIBLE);
		}
	}
	
	public void onScreenModePressed(View view) {
		
	}
	
	/**
	 * Order matters: flip the static, update the icon, persist, then apply the window flag, so the
	 * preference and the window agree.
	 */
	public void onKeepScreenOnPressed(View view) {
		keepScreenOn = !keepScreenOn;
		setKeepScreenOnCheckBox();
		savePreferences();
		setKeepScreenOn(this, keepScreenOn);
	}
	
	private void setKeepScreenOnCheckBox() {
		ImageView menuKeepScreenOnImage = findViewById(R.id.menuKeepScreenOnImage);
		menuKeepScreenOnImage.setSelected(keepScreenOn);
	}
	
	private void readPreferences() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Missing preferences default to false and SCREEN_AUTO.
		keepScreenOn = sharedPreferences.getBoolean(KEY_KEEP_SCREEN_ON, false);
		screenMode = sharedPreferences.getInt(KEY_SCREEN_MODE, SCREEN_AUTO);
		
		setKeepScreenOn(this, keepScreenOn);
		
		Test.readPreferences(sharedPreferences);
	}
	
	/**
	 * Static helper usable with any Activity; adds or clears FLAG_KEEP_SCREEN_ON on that
	 * activity's window.
	 */
	public static void setKeepScreenOn(Activity activity, boolean keepScreenOn) {
		if (keepScreenOn) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	/**
	 * Stores the keep-screen-on setting.
	 */
	private void savePreferences() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putBoolean(KEY_KEEP_SCREEN_ON, keepScreenOn);
		ed.commit();
	}
	
	/**
	 * Shows a toast, starts the launcher activity in a new task and exits the process with status
	 * 0; any exception, such as a null launch intent, is only printed and the app keeps running.
	 */
	private void restartApp(Context context) {
		try {
			OtherUtils.toast(this, getString(R.string.app_restart), Toast.LENGTH_SHORT, OtherUtils.TYPE_NEUTRAL);
			context.startActivity(Intent.makeRestartActivityTask(context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName()).getComponent()));
			Runtime.getRuntime().exit(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * SCREEN_ORIENTATION_USER releases a lock set by fixCurrentOrientation.
	 */
	public static void setDefaultOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}
	
	/**
	 * Locks the activity to its current orientation, taking the display rotation
	 * into account to distinguish normal and reverse orientations.
	 *
	 * @param activity
	 */
	public static void fixCurrentOrientation(Activity activity) {
		// Example: a portrait configuration with rotation 0 or 270 locks PORTRAIT and with 90 or
		// 180 locks REVERSE_PORTRAIT; a landscape configuration with rotation 0 or 90 locks
		// LANDSCAPE and with 180 or 270 locks REVERSE_LANDSCAPE.
		try {
			int currentOrientation = activity.getResources().getConfiguration().orientation;
			int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
			if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				}
			} else {
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initApplicationAsync() {
		InitApplicationAsync initApplicationAsync = new InitApplicationAsync(this, new OkCancelListener() {
			@Override
			public void onOK(Result result) {
				// Code 0 only stores the response, 8 stores it and asks the user (Cancel does not
				// exit), and 9 stores it and downloads at once with exitOnFail true; any other
				// code leaves the field unchanged.
				int code = result.getCode();
				switch (code) {
					case 0:
						versionServerResponse = (ServerGetVersionResponse) result.getData();
						break;
					case 8:
						versionServerResponse = (ServerGetVersionResponse) result.getData();
						openNewVersionDlg(versionServerResponse, getString(R.string.download_QuestionUpdateDownload), false);
						break;
					case 9:
						versionServerResponse = (ServerGetVersionResponse) result.getData();
						downloadNewData(versionServerResponse, true, false);
						break;
				}
			}
			
			@Override
			public void onCancel(Result result) {
				// A cancelled start shows its message as a toast when it is not empty and then
				// always closes the activity.
				if (!result.getMessage().isEmpty()) {
					OtherUtils.toast(ActivityMain.this, result.getMessage(), Toast.LENGTH_SHORT, OtherUtils.TYPE_NEUTRAL);
				}
				dismissApp();
			}
		});
		
		initApplicationAsync.execute();
	}
	
	private void openNewVersionDlg(final ServerGetVersionResponse serverGetVersionResponse, final String downloadText, final boolean exitOnCancelPressed) {
		// The message joins the given text, the server's version comment and the download
		// question, separated by blank lines.
		String message = downloadText + "\n\n" + serverGetVersionResponse.question_version_comment + "\n\n" + getString(R.string.download_ServerAsk);
		MessageDlg messageDlg = new MessageDlg(this, new MessageDlg.CancelListener() {
			@Override
			public void cancelPressed() {
				if (exitOnCancelPressed) {
					dismissApp();
				}
			}
		}, new MessageDlg.OKListener() {
			@Override
			public void okPressed(final String text) {
				downloadNewData(serverGetVersionResponse, true, true);
			}
		});
		messageDlg.setTitle(R.string.download_title);
		messageDlg.setMessage(message);
		messageDlg.setCancelButtonText(R.string.button_no);
		messageDlg.setOkButtonText(R.string.button_yes);
		messageDlg.show();
	}
	
	/**
	 * On success the downloaded questions are imported without a restart; on failure an error
	 * dialog appears when either flag is true, and its OK deletes the temp folder and closes the
	 * app only with exitOnFail, while with both flags false nothing is shown.
	 */
	private void downloadNewData(final ServerGetVersionResponse serverGetVersionResponse, final boolean exitOnFail, final boolean displayErrorMessage) {
		DownloadQuestionsAsync downloadQuestionsAsync = new DownloadQuestionsAsync(this, serverGetVersionResponse, new OkCancelListener() {
			@Override
			public void onOK(Result result) {
				importQuestionsToDatabase(serverGetVersionResponse, false);
			}
			
			@Override
			public void onCancel(Result result) {
				if (exitOnFail || displayErrorMessage) {
					MessageDlg.showOkDlg(ActivityMain.this, R.string.error_Error, R.string.error_QuestionNotDownloaded, R.drawable.icon_stop_red, new MessageDlg.OKListener() {
						@Override
						public void okPressed(String text) {
							OtherUtils.deleteRecursive(new File(Folders.getTempPath()));		 					// clean up temporary files
							if (exitOnFail) {
								dismissApp();
							}
						}
					});
				}
			}
		});
		
		downloadQuestionsAsync.execute();
	}
	
	private void importQuestionsToDatabase(final ServerGetVersionResponse serverGetVersionResponse, final boolean restartApp) {
		ImportQuestionsToDatabaseAsync importQuestionsToDatabaseAsync = new ImportQuestionsToDatabaseAsync(this, new OkCancelListener() {
			@Override
			public void onOK(Result result) {
				// A null or non-numeric question_version makes parseInt throw
				// NumberFormatException, so version 0 is stored under OTAZKY_VERSION_KEY.
				int downloadedQuestionVersion = 0;
				try {
					downloadedQuestionVersion = Integer.parseInt(serverGetVersionResponse.question_version);
				} catch (NumberFormatException e) {
					// keep version 0
				}
				Database.putSystemIntStatic(ActivityMain.this, Constants.OTAZKY_VERSION_KEY, downloadedQuestionVersion);
				
				MessageDlg.showOkDlg(ActivityMain.this, R.string.button_ok, R.string.download_QuestionsOK, -1, new MessageDlg.OKListener() {
					@Override
					public void okPressed(String text) {
						OtherUtils.deleteRecursive(new File(Folders.getTempPath()));
					}
				});
				
				// With restartApp the process exits right after the dialog is shown, without
				// waiting for its OK.
				if (restartApp) {
					restartApp(ActivityMain.this);
				}
			}
			
			@Override
			public void onCancel(Result result) {
				// An import failure shows the task's message, and its OK deletes the temp folder
				// and closes the app.
				MessageDlg.showOkDlg(ActivityMain.this, getString(R.string.error_Error), result.getMessage(), R.drawable.icon_stop_red, new MessageDlg.OKListener() {
					@Override
					public void okPressed(String text) {
						// clean up temporary files
						OtherUtils.deleteRecursive(new File(Folders.getTempPath()));
						dismissApp();
					}
				});
			}
		});
		
		importQuestionsToDatabaseAsync.execute();
	}
	
	/**
	 * priceString is reset and refreshed asynchronously each time a group is opened; any exception
	 * while starting the activity is only printed.
	 */
	private void openChooseActionActivity(int groupCode) {
		try {
            checkPriceAsync(groupCode);
            
            Intent intent = new Intent(this, ChooseActionActivity.class);
            intent.putExtra(ChooseActionActivity.KEY_GROUP_CODE, groupCode);
            
            startActivityForResult(intent, ACTIVITY_CHOOSE_ACTION);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void openResultsListActivity() {
		try {
			Intent intent = new Intent(this, ActivityResultsList.class);
			
			startActivityForResult(intent, ACTIVITY_RESULTS_LIST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Trial activation is attempted only when Licence.loadState returns 0; a failure opens a retry
	 * dialog whose OK calls back here with afterShowDlg set to true.
	 */
	private void activateTrialFromCreate(final boolean afterShowDlg) {
		if (Licence.loadState(this) == 0) {
			Licence.activateTrialAsync(this, afterShowDlg, new OkCancelListener() {
				@Override
				public void onOK(Result result) {
				}
				
				@Override
				public void onCancel(Result result) {
					openActivateTrialDlg();
					
					Log.d("AAA", "ActivityMain.initLicence - onCancel");
				}
			});
		}
	}
	
	private void openActivateTrialDlg() {
		MessageDlg messageDlg = new MessageDlg(this, new MessageDlg.CancelListener() {
			@Override
			public void cancelPressed() {}
			},
			new MessageDlg.OKListener() {
				@Override
				public void okPressed(final String text) {
					activateTrialFromCreate(true);
				}
			});
		messageDlg.setTitle(R.string.ActivityMain_ActivateTitle);
		messageDlg.setMessage(R.string.ActivityMain_ActivationError);
		messageDlg.setOkButtonText(R.string.button_TryAgain);
		
		messageDlg.show();
	}
	
	/**
	 * An empty purchase id or a disconnected billing service each give an error toast; only when
	 * both checks pass does licence.purchase start.
	 */
	private void purchaseApp() {
	    String purchaseId = LanguageHelper.getPremiumGooglePlayId();
	    if (purchaseId.isEmpty()) {
            OtherUtils.toast(this, getString(R.string.purchaseIdNotFound), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
        } else if (!licence.isConnected()) {
	        OtherUtils.toast(this, getString(R.string.billingServiceDisconnected), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
        } else {
	        licence.purchase(purchaseId);
        }
    }

    /**
     * The dialog is marked as displayed before it is shown, and either choosing to rate or sending
     * an email marks the app as rated.
     */
    private void openRateDialog() {
        RateApplication.setDialogDisplayed(this);
        new RateAppDlg(this, new RateAppDlg.RateAppListener() {
            @Override
            public void ratePressed() {
                RateApplication.rateApplication(ActivityMain.this, ActivityMain.this);
                RateApplication.applicationRated(ActivityMain.this);
            }
        }, new RateAppDlg.SendEmailListener() {
            @Override
            public void sendEmail() {
                OtherUtils.sendText(ActivityMain.this, getString(R.string.app_name), "");
                RateApplication.applicationRated(ActivityMain.this);
            }
        }).show();
    }

	public static String getPriceString() {
		return priceString;
	}

	/**
	 * The price is cleared first, so a failed check leaves it empty rather than keeping an older
	 * value.
	 */
	private void checkPriceAsync(final int groupCode) {
	    priceString = "";
        String premiumId = LanguageHelper.getPremiumGooglePlayId();
        licence.checkPriceAsync(premiumId, new OkCancelListener() {
            @Override
            public void onOK(Result result) {
                priceString = (String)result.getData();
                Log.d("AAA", "checkPriceAsync() priceString = " + priceString);
            }

            @Override
            public void onCancel(Result result) {
                Log.d("AAA", "error");
            }
        });
    }
}
