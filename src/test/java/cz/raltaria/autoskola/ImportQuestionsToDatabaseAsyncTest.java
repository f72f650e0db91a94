/*
 * Replaces the questions JSON in the database folder with one good question and several bad
 * entries, runs the import task and waits for its listener. The task must still report success and
 * count three questions, two of them bad. It must store 801 with its fields converted and leave
 * none of the earlier questions in the database.
 */
package cz.raltaria.autoskola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cz.raltaria.autoskola.activities.ActivityMain;
import cz.raltaria.autoskola.api.Database;
import cz.raltaria.autoskola.api.Folders;
import cz.raltaria.autoskola.api.ImportQuestionsToDatabaseAsync;
import cz.raltaria.autoskola.api.LanguageHelper;
import cz.raltaria.autoskola.json.Question;

@RunWith(RobolectricTestRunner.class)
public class ImportQuestionsToDatabaseAsyncTest {

    @Test
    public void badQuestionsAreCountedAndSkipped() throws Exception {
        ActivityMain main = AppHarness.startApp();
        // 801 is complete, 802 has a non-numeric category, the last entry has an empty id, and 803
        // sits outside otazka.
        String json = "{\"verze\":\"2\",\"otazka\":["
                + "{\"id\":\"801\",\"kategorie\":\"1\",\"skupina\":\"0\",\"zadani_text\":\"Good\",\"v1_text\":\"a\","
                + "\"v2_text\":\"b\",\"spravne\":\"2\",\"body\":\"2\",\"stav\":\"1\",\"obtiznost\":\"easy\"},"
                + "{\"id\":\"802\",\"kategorie\":\"one\"},"
                + "\"not a question\","
                + "{\"id\":\"\",\"kategorie\":\"1\"}],"
                + "\"other\":[{\"id\":\"803\"}]}";
        // The importer is expected to read the file named by getJsonQuestionsFileName in the
        // database folder, so overwriting it swaps in this content.
        Files.write(new File(Folders.getDatabasePath(), LanguageHelper.getJsonQuestionsFileName()).toPath(),
                json.getBytes(StandardCharsets.UTF_8));
        AppHarness.Outcome done = new AppHarness.Outcome();
        ImportQuestionsToDatabaseAsync importer = new ImportQuestionsToDatabaseAsync(main, done);
        importer.execute();
        AppHarness.waitFor(() -> done.result != null);

        assertTrue(done.result.isOk());
        assertEquals(3, count(importer, "allQuestionNum"));
        assertEquals(2, count(importer, "badQuestionNum"));
        Database db = new Database();
        db.open(true, main);
        Question good = new Question();
        assertTrue(db.loadQuestion(good, 801));
        assertEquals("Good", good.zadaniText);
        assertEquals(2, good.spravne[0]);
        // The difficulty text "easy" is stored as 80, and the answer text "2" becomes the first
        // entry of spravne.
        assertEquals(80, good.obtiznost);
        // Neither bad entry nor the one outside otazka is stored, and 101 from the start-up import
        // is gone, so the import replaces the old questions.
        for (int id : new int[] {802, 803, 101}) {
            assertFalse("question " + id, db.loadQuestion(new Question(), id));
        }
        db.close();
    }

    /**
     * The counters are private fields of the task, read through reflection.
     */
    private static int count(ImportQuestionsToDatabaseAsync importer, String name) throws Exception {
        Field field = ImportQuestionsToDatabaseAsync.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(importer);
    }
}
