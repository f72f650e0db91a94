/*
 * Checks language switching from the main menu through to the restarted app, and the per-language
 * names, limits and flags LanguageHelper derives from the chosen language. The first test picks
 * Russian in the language dialog and expects ActivityMain to be started again and a Russian
 * database file to exist. On the new launch it expects Russian texts, and it expects the question
 * list to be filled from the Russian stub data. The second test walks the four languages by index.
 * Both tests save the language and the default Locale first and restore them in finally, because
 * both settings outlive a single test.
 */
package cz.raltaria.autoskola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import cz.raltaria.autoskola.activities.ActivityMain;
import cz.raltaria.autoskola.activities.ActivityQuestionList;
import cz.raltaria.autoskola.activities.ChooseActionActivity;
import cz.raltaria.autoskola.api.Folders;
import cz.raltaria.autoskola.api.InitApplicationAsync;
import cz.raltaria.autoskola.api.LanguageHelper;
import cz.raltaria.autoskola.dlgs.LanguageSelectDlg;
import cz.raltaria.autoskola.json.Question;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void chosenLanguageIsStoredReimportedAndShownAfterRestart() throws Exception {
        ActivityMain main = AppHarness.startApp();
        int language = LanguageHelper.getLanguage();
        Locale locale = Locale.getDefault();
        try {
            MainMenuJobsTest.click(main, R.string.label_language);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof LanguageSelectDlg);
            dialog.findViewById(R.id.rowRussian).performClick();
            dialog.findViewById(R.id.buttonOK).performClick();
            // The restart Intent only appears once the work started by OK has finished, so the
            // test polls for it instead of reading it at once.
            AppHarness.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            Intent restart = shadowOf(main).getNextStartedActivity();
            assertEquals(ActivityMain.class.getName(), restart.getComponent().getClassName());
            assertTrue(new File(Folders.getDatabasePath(), "database_ru").isFile());

            // startAgain returns only after the launch's version check, and any download, has
            // closed its progress dialog, so the values below are final.
            ActivityMain again = MainMenuJobsTest.startAgain(restart);
            assertEquals(LanguageHelper.RUSSIAN, LanguageHelper.getLanguage());
            assertEquals("Язык", again.getString(R.string.label_language));
            assertNotNull(MainMenuJobsTest.find(again.findViewById(android.R.id.content), "Язык"));
            assertEquals(1, InitApplicationAsync.getLastDownloadedVersion(again).getData());

            Activity list = Robolectric.buildActivity(ActivityQuestionList.class, new Intent()
                    .putExtra(ChooseActionActivity.KEY_CATEGORY, Question.CAT_1)
                    .putExtra(ChooseActionActivity.KEY_GROUP_CODE, Question.GROUP_B)).setup().get();
            ListView listView = list.findViewById(R.id.list);
            AppHarness.waitFor(() -> listView.getAdapter().getCount() > 0);
            // A fresh row view is built from the adapter so the text is read exactly as the list
            // would show it.
            String shown = ((TextView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.questionText)).getText().toString();
            String russian = new String(Files.readAllBytes(new File("stubs/data/otazky_ru.json").toPath()), StandardCharsets.UTF_8);
            // The shown text has to appear as a quoted JSON string value in otazky_ru.json. For
            // example, a row text X is looked for as "X", which ties the row to the Russian file
            // and not just to any file holding the same words.
            assertTrue(shown, russian.contains("\"" + shown + "\""));
        } finally {
            // Restoring through setLanguage, not just a field, also resets whatever else
            // setLanguage applies; the Locale is restored separately on the next line.
            LanguageHelper.setLanguage(language, main);
            Locale.setDefault(locale);
        }
    }

    @Test
    public void perLanguageRules() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int language = LanguageHelper.getLanguage();
        Locale locale = Locale.getDefault();
        // The order must match the language constants, since language CZECH + i is paired with
        // codes[i]: 0 is cs, 1 en, 2 ru, 3 uk.
        String[] codes = { "cs", "en", "ru", "uk" };
        try {
            for (int i = 0; i < codes.length; i++) {
                LanguageHelper.setLanguage(LanguageHelper.CZECH + i, activity);
                boolean czech = i == 0;
                String code = codes[i];
                assertEquals(code, LanguageHelper.getLocaleAbbreviation());
                assertEquals("database_" + code, LanguageHelper.getDatabaseName());
                String questions = LanguageHelper.getJsonQuestionsFileName();
                assertEquals(czech ? "otazky.json" : "otazky_" + code + ".json", questions);
                assertTrue(questions, new File("stubs/data", questions).isFile());
                // Czech alone has a finite test limit. The other languages get Integer.MAX_VALUE
                // and instead limit themselves to demo questions and a limited trial list.
                assertEquals(czech ? LanguageHelper.TEST_NUM_LIMIT : Integer.MAX_VALUE, LanguageHelper.getTestNumLimit());
                assertEquals(czech, LanguageHelper.isUsedTestNumLimit());
                assertEquals(!czech, LanguageHelper.isUsedOnlyDemoQuestionForTest());
                assertEquals(!czech, LanguageHelper.isTrialQuestionListLimited());
                // The premium product id embeds the language code, e.g.
                // cz.raltaria.autoskola.uk.01 for i = 3.
                assertEquals("cz.raltaria.autoskola." + code + ".01", LanguageHelper.getPremiumGooglePlayId());
            }
        } finally {
            LanguageHelper.setLanguage(language, activity);
            Locale.setDefault(locale);
        }
    }
}
