/*
 * Drives ActivityMain's menu through Robolectric and checks what each entry does: the side menu,
 * test setup, statistics deletion, purchase, mail, about, closing, home page, keep-screen-on,
 * results and the group buttons. Its package-level static helpers are also used by other test
 * classes. They find views by their visible text and dialogs by their title, the way a user does,
 * rather than by id. Tests that change preferences or static settings undo them in finally blocks
 * so that later tests start from the same state.
 */
package cz.raltaria.autoskola;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cz.raltaria.autoskola.activities.ActivityMain;
import cz.raltaria.autoskola.activities.ActivityResultsList;
import cz.raltaria.autoskola.activities.ChooseActionActivity;
import cz.raltaria.autoskola.api.Database;
import cz.raltaria.autoskola.api.LanguageHelper;
import cz.raltaria.autoskola.api.Licence;
import cz.raltaria.autoskola.api.LicenceInAppBilling;
import cz.raltaria.autoskola.dlgs.AboutDlg;
import cz.raltaria.autoskola.dlgs.SimpleProgressDlg;
import cz.raltaria.autoskola.dlgs.TestSetupDlg;
import cz.raltaria.autoskola.json.Question;
import cz.raltaria.autoskola.json.QuestionFilter;

@RunWith(RobolectricTestRunner.class)
public class MainMenuJobsTest {

    /** Clicks the view showing this text, or its nearest clickable parent, as a tap on it would. */
    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        // Text views inside a row usually have no listener of their own, so the walk climbs to the
        // first ancestor that has one. The loop expects such an ancestor to exist above the text.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static void click(Activity activity, int textId) {
        // Only the activity's content view is searched, so text inside an open dialog is not found
        // here.
        click(activity.findViewById(android.R.id.content), activity.getString(textId));
    }

    static View find(View root, String text) {
        // contentEquals compares characters of any CharSequence, so styled or spannable text still
        // matches its plain string.
        return AppHarness.find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The showing MessageDlg with this title, or null. */
    static Dialog messageDlg(Activity activity, int titleId) {
        // Robolectric keeps dialogs in this list after they are dismissed, so isShowing is
        // checked. Dialogs without a titleName view give null and are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(R.id.titleName);
            if (dialog.isShowing() && title != null && activity.getString(titleId).contentEquals(title.getText())) {
                return dialog;
            }
        }
        return null;
    }

    /** A later launch of the app: waits until its version check (and any download) has ended. */
    static ActivityMain startAgain(Intent launch) {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, launch).setup().get();
        // Completion is detected by no SimpleProgressDlg still showing, since the launch reports
        // its version check and download through that dialog.
        AppHarness.waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof SimpleProgressDlg && d.isShowing()));
        return main;
    }

    /** Sets the purchase the billing check keeps in preferences, and the app's state read from it. */
    static void setPaid(Activity activity, boolean paid) {
        LicenceInAppBilling billing = new LicenceInAppBilling();
        // The first onCreate prepares the billing object to write preferences; the second makes it
        // read back what was just saved, so the app's state follows the purchase.
        billing.onCreate(activity);
        billing.savePurchaseResultToPreferences(paid ? LicenceInAppBilling.PURCHASE_PREMIUM : LicenceInAppBilling.PURCHASE_NOT_FOUND);
        billing.onCreate(activity);
    }

    private static String toastText() {
        // The toast uses its own layout, so its text is read from the toast_message view rather
        // than from the standard toast text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }

    @Test
    public void menuOpensWithVersionAndStatusAndCloses() {
        ActivityMain main = AppHarness.startApp();
        View menu = main.findViewById(R.id.menuLayout);
        // The switcher opens the side menu, whose version, question status and purchase entry are
        // filled when it opens.
        main.findViewById(R.id.switcher).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) main.findViewById(R.id.appVersion)).getText().toString());
        assertEquals(main.getString(R.string.Questions_Actual), ((TextView) main.findViewById(R.id.questionState)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.menuPurchase).getVisibility());

        // With the menu open, back only closes the menu; no close-app question may appear.
        main.onBackPressed();
        assertEquals(View.GONE, menu.getVisibility());
        assertNull(messageDlg(main, R.string.close_app_title));

        try {
            // The menu is reopened after paying so that the purchase entry's visibility is
            // evaluated again, now hidden.
            setPaid(main, true);
            main.findViewById(R.id.switcher).performClick();
            assertEquals(View.GONE, main.findViewById(R.id.menuPurchase).getVisibility());
        } finally {
            setPaid(main, false);
        }
        // The menu's own Back entry is found by text within the menu layout only.
        click(menu, main.getString(R.string.button_Back));
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void testSetupStoresTheChoice() {
        ActivityMain main = AppHarness.startApp();
        // questionChoose is a static field, so its value is saved and put back in finally for the
        // other tests.
        int before = cz.raltaria.autoskola.json.Test.questionChoose;
        try {
            click(main, R.string.label_test_setup);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof TestSetupDlg);
            dialog.findViewById(R.id.rowBadAnswered).performClick();
            dialog.findViewById(R.id.buttonOK).performClick();
            assertFalse(dialog.isShowing());
            // The bad-answered choice is stored as 2 both in the static field and in preferences;
            // -1 as the default shows that a missing key fails.
            assertEquals(2, cz.raltaria.autoskola.json.Test.questionChoose);
            assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main)
                    .getInt(cz.raltaria.autoskola.json.Test.QUESTION_CHOOSE_KEY, -1));
        } finally {
            cz.raltaria.autoskola.json.Test.questionChoose = before;
        }
    }

    @Test
    public void deleteStatisticsZeroesTheCounters() {
        ActivityMain main = AppHarness.startApp();
        Database database = new Database();
        database.open(true, main);
        QuestionFilter filter = new QuestionFilter();
        filter.groupCode = Question.GROUP_B;
        filter.category = Question.CAT_1;
        Question question = database.getArrayListOfQuestions(database.getQuestionCursor(filter)).get(0);
        question.inTestNum = 2;
        question.inTestBad = 1;
        cz.raltaria.autoskola.json.Test test = new cz.raltaria.autoskola.json.Test();
        test.questionArr = new Question[] { question };
        assertTrue(database.writeTestToDatabase(test));
        assertEquals(2, database.getQuestion(question.id).inTestNum);

        click(main, R.string.removeStatistics);
        // The confirmation dialog carries the same title as the menu entry, so messageDlg finds it
        // by that title.
        messageDlg(main, R.string.removeStatistics).findViewById(R.id.buttonOK).performClick();
        // The question is read back before the database is closed; the asserts then check the
        // copy.
        Question stored = database.getQuestion(question.id);
        database.close();
        assertEquals(0, stored.inTestNum);
        assertEquals(0, stored.inTestBad);
    }

    @Test
    public void purchaseWithoutStoreShowsDisconnectedAndStaysUnpaid() {
        ActivityMain main = AppHarness.startApp();
        click(main, R.string.label_purchase);
        // The test environment has no billing service, so the purchase ends in the disconnected
        // toast and the app stays unpaid.
        assertEquals(main.getString(R.string.billingServiceDisconnected), toastText());
        assertFalse(Licence.isFullVersion());
    }

    @Test
    public void writeUsSendsAnEmail() {
        ActivityMain main = AppHarness.startApp();
        click(main, R.string.label_write_us);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The started Intent is a chooser, which wraps the actual e-mail Intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] { LanguageHelper.getEmail() }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(main.getString(R.string.app_name), email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aboutShowsVersionAndQuestionStatus() {
        ActivityMain main = AppHarness.startApp();
        click(main, R.string.label_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDlg);
        assertEquals(main.getString(R.string.Version) + " " + BuildConfig.VERSION_NAME,
                ((TextView) about.findViewById(R.id.appVersion)).getText().toString());
        String status = ((TextView) about.findViewById(R.id.questionState)).getText().toString();
        // The status begins with the question label and the up-to-date text and also holds a
        // last-check part, whose date varies, so only its label is matched.
        assertTrue(status, status.startsWith(main.getString(R.string.Questions) + " " + main.getString(R.string.Questions_Actual)));
        assertTrue(status, status.contains(main.getString(R.string.Questions_LastCheck)));
        assertEquals("Questions served by the local stand-in server.",
                ((TextView) about.findViewById(R.id.topMessage)).getText().toString());
        // The download button stays hidden because the questions are current.
        assertEquals(View.GONE, about.findViewById(R.id.buttonDownload).getVisibility());
    }

    @Test
    public void closeAppAsksThenFinishes() {
        ActivityMain main = AppHarness.startApp();
        // Back without an open menu asks before closing; Cancel must leave the activity running.
        main.onBackPressed();
        messageDlg(main, R.string.close_app_title).findViewById(R.id.buttonCancel).performClick();
        assertFalse(main.isFinishing());

        // The close entry in the menu shares its text with the dialog title, and its OK finishes
        // the activity.
        click(main, R.string.close_app_title);
        messageDlg(main, R.string.close_app_title).findViewById(R.id.buttonOK).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void titleOpensTheLanguagesHomePage() {
        ActivityMain main = AppHarness.startApp();
        click(main, R.string.app_name);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The test environment runs in English, which the test asserts, so the home page path
        // carries the en suffix.
        assertEquals(LanguageHelper.ENGLISH, LanguageHelper.getLanguage());
        assertEquals("/index_en.php", intent.getData().getPath());
    }

    @Test
    public void keepScreenOnIsStoredAndAppliedToTheNextScreen() {
        ActivityMain main = AppHarness.startApp();
        click(main, R.string.label_keep_screen_on);
        try {
            assertTrue(main.findViewById(R.id.menuKeepScreenOnImage).isSelected());
            assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(ActivityMain.KEY_KEEP_SCREEN_ON, false));
            click(main, R.string.group_B);
            // The group B Intent is actually launched so that the flag is checked on the window of
            // the next screen, set when it is created.
            Activity next = Robolectric.buildActivity(ChooseActionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            assertTrue((next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        } finally {
            click(main, R.string.label_keep_screen_on);
        }
        assertFalse(ActivityMain.keepScreenOn);
    }

    @Test
    public void resultsOpensTheResultsList() {
        ActivityMain main = AppHarness.startApp();
        click(main, R.string.label_results);
        assertEquals(ActivityResultsList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void groupButtonsOpenTheirGroup() {
        ActivityMain main = AppHarness.startApp();
        int[] groups = { R.string.group_A, R.string.group_B, R.string.group_C, R.string.group_D,
                R.string.group_BE, R.string.group_CE, R.string.group_DE };
        // The group codes equal the array indexes here: A is 0, B 1, C 2, D 3, BE 4, CE 5, DE 6.
        for (int code = 0; code < groups.length; code++) {
            click(main, groups[code]);
            assertGroupOpened(main, code);
        }

        // Group T first starts nothing but shows a notice; after OK it opens group code 2, the C
        // group.
        click(main, R.string.group_T);
        assertNull(shadowOf(main).getNextStartedActivity());
        messageDlg(main, R.string.group_T).findViewById(R.id.buttonOK).performClick();
        assertGroupOpened(main, 2);
        // A second T click opens group 2 directly, and the unchanged dialog count proves the
        // notice is shown only once.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(main, R.string.group_T);
        assertGroupOpened(main, 2);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // The Profesak entry, after its confirmation, opens a market page for another app in the
        // same package family, never this app's own id.
        click(main, R.string.groupName_Profesak);
        messageDlg(main, R.string.groupName_Profesak).findViewById(R.id.buttonOK).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        Uri page = store.getData();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", page.getScheme());
        assertTrue(page.getQueryParameter("id").startsWith("cz.raltaria."));
        assertFalse(page.getQueryParameter("id").equals(main.getPackageName()));
    }

    private static void assertGroupOpened(Activity main, int code) {
        // getNextStartedActivity removes the Intent it returns, so each check sees only the Intent
        // started by the click before it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChooseActionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(code, intent.getIntExtra(ChooseActionActivity.KEY_GROUP_CODE, -1));
    }
}
