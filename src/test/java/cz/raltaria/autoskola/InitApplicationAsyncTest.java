/*
 * Checks the start-up version check against the local question server. It covers the codes
 * returned for different stored question versions, and what happens when the server refuses the
 * chosen language. The check helper writes a stored version into the system values, runs the task
 * and waits for its listener's result.
 */
package cz.raltaria.autoskola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cz.raltaria.autoskola.activities.ActivityMain;
import cz.raltaria.autoskola.api.Database;
import cz.raltaria.autoskola.api.InitApplicationAsync;
import cz.raltaria.autoskola.api.LanguageHelper;
import cz.raltaria.autoskola.dlgs.MessageDlg;
import cz.raltaria.autoskola.json.ServerGetVersionResponse;
import cz.raltaria.autoskola.listener.Result;

@RunWith(RobolectricTestRunner.class)
public class InitApplicationAsyncTest {

    private static final String VERSION_KEY = "downloadedQuestionVersion";

    private static Result check(ActivityMain main, int storedVersion) {
        Database.putSystemIntStatic(main, VERSION_KEY, storedVersion);
        AppHarness.Outcome done = new AppHarness.Outcome();
        new InitApplicationAsync(main, done).execute();
        AppHarness.waitFor(() -> done.result != null);
        return done.result;
    }

    @Test
    public void codesFollowTheStoredAndTheServerVersion() {
        ActivityMain main = AppHarness.startApp();
        // After start-up the stored version is 1, the server's message is kept, and a check time
        // is recorded.
        assertEquals(1, InitApplicationAsync.getLastDownloadedVersion(main).getData());
        assertEquals("Questions served by the local stand-in server.", InitApplicationAsync.getMessage(main));
        assertTrue(InitApplicationAsync.getLastCheckTime(main) > 0);

        // Stored 1 matches the server's version "1" and gives 0, with the server response as data.
        // Stored -1 gives 8, and 2 also gives 0. Stored 0 gives 9, with a download address ending
        // in the zip name.
        Result upToDate = check(main, 1);
        assertEquals(0, (int) upToDate.getCode());
        assertEquals("1", ((ServerGetVersionResponse) upToDate.getData()).question_version);
        assertEquals(8, (int) check(main, -1).getCode());
        assertEquals(0, (int) check(main, 2).getCode());
        Result nothing = check(main, 0);
        assertEquals(9, (int) nothing.getCode());
        assertTrue(((ServerGetVersionResponse) nothing.getData()).question_download_url.endsWith("/otazky.zip"));
    }

    @Test
    public void refusedLanguageClosesTheAppUnlessQuestionsAreStored() {
        int language = LanguageHelper.getLanguage();
        AppHarness.startServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("LanguageHelper.selectedLanguage", 99).commit();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        try {
            AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDlg);
            Dialog error = ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.error_QuestionNotDownloaded),
                    ((TextView) error.findViewById(R.id.topMessage)).getText().toString());
            assertEquals("Unknown language: ", InitApplicationAsync.getMessage(main));
            error.findViewById(R.id.buttonOK).performClick();
            assertTrue(main.isFinishing());

            // Once a version is stored, the same refused language ends the check with code 0 and
            // no data instead of an error.
            Result offline = check(main, 1);
            assertEquals(0, (int) offline.getCode());
            assertNull(offline.getData());
        } finally {
            // The language is restored in a finally block, so later tests in the same JVM keep the
            // previous one.
            LanguageHelper.setLanguage(language, main);
        }
    }
}
