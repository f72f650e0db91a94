/*
 * Runs the unzip step of the question download on its own, after start-up has filled the database.
 * It calls the task's private onPreExecute and unzipFile through reflection. The tests expect code
 * 7 with a specific message when an archive entry's path leaves the target folder. They also
 * expect it when deleting the old questions fails, and in that case no new file may be extracted.
 */
package cz.raltaria.autoskola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cz.raltaria.autoskola.activities.ActivityMain;
import cz.raltaria.autoskola.api.DownloadQuestionsAsync;
import cz.raltaria.autoskola.api.Folders;
import cz.raltaria.autoskola.listener.Result;

@RunWith(RobolectricTestRunner.class)
public class DownloadQuestionsAsyncTest {

    @Test
    public void entryLeavingItsFolderIsRefused() throws Exception {
        ActivityMain main = AppHarness.startApp();
        // Three escaping names are tried: a parent step, the same with a backslash separator, and
        // one that resolves back to the extraction root. The entry before it is still extracted,
        // and no "x" appears under the root.
        for (String escape : new String[] {"../x", "..\\x", "single/.."}) {
            File zip = new File(Folders.getTempPath(), "crafted.zip");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry("single/ok.jpg"));
                out.write(1);
                out.putNextEntry(new ZipEntry(escape));
                out.write(2);
            }
            Result result = unzip(main, zip);

            assertEquals(escape, 7, (int) result.getCode());
            assertEquals(escape, main.getString(R.string.error_unzipSecurity), result.getMessage());
            assertTrue(new File(Folders.getSinglePath(), "ok.jpg").isFile());
            assertFalse(new File(Folders.getRootPath(), "x").exists());
        }
    }

    @Test
    public void failedDeleteOfTheOldQuestionsStopsTheUpdate() throws Exception {
        ActivityMain main = AppHarness.startApp();
        File zip = new File(Folders.getTempPath(), "update.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("single/new.jpg"));
            out.write(1);
        }
        // Dropping the question table makes the delete of the old questions fail.
        RunTestJobsTest.sql("DROP TABLE quest_tabname");

        Result result = unzip(main, zip);

        assertEquals(7, (int) result.getCode());
        assertEquals(main.getString(R.string.error_DatabaseWriteError), result.getMessage());
        assertFalse(new File(Folders.getSinglePath(), "new.jpg").exists());
    }

    private static Result unzip(ActivityMain main, File zip) throws Exception {
        DownloadQuestionsAsync download = new DownloadQuestionsAsync(main, null, null);
        // Invokes the private onPreExecute, then unzipFile on this thread, so the Result comes
        // back directly without any listener.
        Method pre = DownloadQuestionsAsync.class.getDeclaredMethod("onPreExecute");
        pre.setAccessible(true);
        pre.invoke(download);
        Method unzip = DownloadQuestionsAsync.class.getDeclaredMethod("unzipFile", String.class);
        unzip.setAccessible(true);
        return (Result) unzip.invoke(download, zip.getPath());
    }
}
