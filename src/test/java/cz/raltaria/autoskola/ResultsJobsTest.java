/*
 * Stores finished group B tests in the app database and drives the results list, the result screen
 * and sharing under Robolectric. storeTest writes each test the same way the test viewer's
 * evaluation does. The UI is then checked for the shown texts, for delete-all with cancel and
 * confirm, for the Intents that open all or only wrong questions in the viewer, and for the PNG
 * that is emailed through a content URI. The helpers open the list, tap a row and take the next
 * started Intent, and the sending tests import them.
 */
package cz.raltaria.autoskola;

import static cz.raltaria.autoskola.RunTestJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import cz.raltaria.autoskola.activities.ActivityQuestionViewer;
import cz.raltaria.autoskola.activities.ActivityResultsList;
import cz.raltaria.autoskola.activities.ActivityViewTestResult;
import cz.raltaria.autoskola.api.Database;
import cz.raltaria.autoskola.json.Question;
import cz.raltaria.autoskola.json.QuestionFilter;
import cz.raltaria.autoskola.utils.OtherUtils;

@RunWith(RobolectricTestRunner.class)
public class ResultsJobsTest {

    /**
     * Epoch millis of the first stored test; the other is stored one hour later (3600000) and is
     * listed first, as row 0.
     */
    static final long START = 1700000000000L;

    /** Stores a group B test of the app's own question choice as the test viewer's evaluation does; category 4 answered wrong if asked. */
    static cz.raltaria.autoskola.json.Test storeTest(Context context, long startTime, boolean cat4Wrong) {
        Database db = new Database();
        assertTrue(db.open(false, context));
        // isForTest makes the query return the app's own choice of test questions, which the
        // assertions below take to be 25 questions.
        QuestionFilter filter = new QuestionFilter();
        filter.groupCode = Question.GROUP_B;
        filter.isForTest = true;
        ArrayList<Question> questions = db.getArrayListOfQuestions(db.getQuestionCursor(filter));
        cz.raltaria.autoskola.json.Test test = new cz.raltaria.autoskola.json.Test();
        test.groupCode = Question.GROUP_B;
        test.questionArr = questions.toArray(new Question[0]);
        test.questionNum = test.questionArr.length;
        test.startTime = startTime;
        // 754000 ms is 12:34, which the result screen shows as the time taken and as 1800 - 754
        // seconds left on the time bar.
        test.duration = 754000;
        for (Question q : test.questionArr) {
            q.mixAnswerOrder();
            // For a wrong answer, getMixed_spravne() % 3 + 1 maps 1→2, 2→3 and 3→1, so it never
            // hits the correct row among three; the 3 category-4 questions then leave 22 of 25
            // correct and 38 points.
            q.userAnswer = cat4Wrong && q.kategorie == 4 ? q.getMixed_spravne() % 3 + 1 : q.getMixed_spravne();
        }
        // Totals are computed before writing so that the stored row carries the points and correct
        // counts the list shows.
        test.calculateResults();
        test.incrementInTestQuestions();
        assertTrue(db.writeTestToDatabase(test));
        db.close();
        return test;
    }

    /**
     * Opens its own database each time, so the count reflects whatever the UI has written so far.
     */
    static int unsentTests(Context context) {
        Database db = new Database();
        db.open(false, context);
        int unsent = db.getUnsentTestNum();
        db.close();
        return unsent;
    }

    /**
     * Waits until the adapter reports the expected row count, then populateItems lays the rows out
     * so getChildAt can return them.
     */
    static ActivityResultsList openList(int rows) {
        ActivityResultsList list = Robolectric.buildActivity(ActivityResultsList.class).setup().get();
        ListView listView = list.findViewById(R.id.list);
        AppHarness.waitFor(() -> listView.getAdapter().getCount() == rows);
        shadowOf(listView).populateItems();
        return list;
    }

    static View row(Activity list, int position) {
        return ((ListView) list.findViewById(R.id.list)).getChildAt(position);
    }

    /**
     * findViewsWithText matches by contained text; get(0) throws when no view matches.
     */
    static View viewWithText(Activity activity, int stringId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(stringId), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    static Intent nextStarted(Activity activity) {
        // Peeks first so that the wait does not consume the Intent; the following get takes it, so
        // each call uses up one started Intent.
        AppHarness.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps a row of the results list and opens the result screen with the Intent the row starts. */
    static ActivityViewTestResult openResult(ActivityResultsList list, int position) {
        // The click handler sits on the row's frame view, not on the row itself.
        row(list, position).findViewById(R.id.frame).performClick();
        Intent intent = nextStarted(list);
        assertEquals(ActivityViewTestResult.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityViewTestResult.class, intent).setup().get();
    }

    @Test
    public void resultsListShowsStoredTestsAndDeletesAllOnConfirm() {
        Activity main = AppHarness.startApp();
        cz.raltaria.autoskola.json.Test passed = storeTest(main, START, false);
        cz.raltaria.autoskola.json.Test failed = storeTest(main, START + 3600000, true);
        Database db = new Database();
        db.open(false, main);
        // Only the passed test is marked sent, so one test stays unsent and only the older row
        // shows the sent badge.
        db.writeSendedToDatabaseAttr(passed.id, 1);
        db.close();

        ActivityResultsList list = openList(2);
        View newest = row(list, 0);
        assertEquals(list.getString(R.string.group_B), text(newest, R.id.groupName));
        assertEquals(OtherUtils.formatDateTimeForUser(list, failed.startTime), text(newest, R.id.dateTime));
        // Row 0 is the failed test: 38 points and 22 correct answers.
        assertEquals("38", text(newest, R.id.reachedPoints));
        assertTrue(text(newest, R.id.answersInfo).contains(" 22 "));
        assertEquals(View.GONE, newest.findViewById(R.id.sended).getVisibility());
        View older = row(list, 1);
        assertEquals("50", text(older, R.id.reachedPoints));
        assertEquals(View.VISIBLE, older.findViewById(R.id.sended).getVisibility());
        // The send button is visible because one unsent test remains.
        assertEquals(View.VISIBLE, list.findViewById(R.id.sendButton).getVisibility());

        viewWithText(list, R.string.label_delete_all).performClick();
        // Cancel must leave both rows and the unsent count untouched.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
        AppHarness.waitFor(() -> true);
        assertEquals(2, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(1, unsentTests(main));

        viewWithText(list, R.string.label_delete_all).performClick();
        // Confirm empties the list, and the database check below shows that the tests themselves
        // are gone, not just the rows.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        AppHarness.waitFor(() -> ((ListView) list.findViewById(R.id.list)).getAdapter().getCount() == 0);
        db.open(false, main);
        assertEquals(0, db.getAllTestCursor().getCount());
        db.close();
    }

    @Test
    public void resultScreenShowsTheTestAndOpensAllOrWrongQuestions() {
        Activity main = AppHarness.startApp();
        storeTest(main, START, false);
        storeTest(main, START + 3600000, true);
        ActivityResultsList list = openList(2);

        ActivityViewTestResult result = openResult(list, 0);
        View screen = result.getWindow().getDecorView();
        // 38 points is below the 43 needed, so the result reads not fulfilled.
        assertEquals(result.getString(R.string.not_fulfilled), text(screen, R.id.resultInfo));
        assertTrue(text(screen, R.id.pointsNeeded).contains("43"));
        assertTrue(text(screen, R.id.totalPointsText).matches("38\\s.*\\s50"));
        assertTrue(text(screen, R.id.totalAnswersText).matches("22\\s.*\\s25"));
        assertEquals("12:34", text(screen, R.id.totalTimeText));
        ProgressBar timeLeft = result.findViewById(R.id.totalTime);
        // The bar's maximum is the 30-minute limit in seconds, and its progress is the time left
        // after 754 s.
        assertEquals(1800, timeLeft.getMax());
        assertEquals(1800 - 754, timeLeft.getProgress());
        // Every category-1 question was answered right and every category-4 question wrong.
        assertEquals("100 %", text(screen, R.id.progressTextCat1));
        assertEquals("0 %", text(screen, R.id.progressTextCat4));

        viewWithText(result, R.string.question_all).performClick();
        assertEquals(25, viewerQuestions(nextStarted(result)).length);
        result.findViewById(R.id.displayWrongQuestionsButton).performClick();
        Intent wrong = nextStarted(result);
        Question[] wrongQuestions = viewerQuestions(wrong);
        // Only the three category-4 questions were answered wrong, so the wrong-questions Intent
        // carries just those.
        assertEquals(3, wrongQuestions.length);
        for (Question q : wrongQuestions) {
            assertEquals(4, q.kategorie);
            assertFalse(q.isAnswerCorrect());
        }
        Activity viewer = Robolectric.buildActivity(ActivityQuestionViewer.class, wrong).setup().get();
        assertFalse(viewer.isFinishing());
        assertEquals("1 / 3", text(viewer.getWindow().getDecorView(), R.id.questionPos));
        assertEquals(viewer.getString(R.string.question_view_test), text(viewer.getWindow().getDecorView(), R.id.titleName));

        result = openResult(list, 1);
        assertEquals(result.getString(R.string.fulfilled), text(result.getWindow().getDecorView(), R.id.resultInfo));
        // The passed test has no wrong answers, so its button is hidden.
        assertEquals(View.GONE, result.findViewById(R.id.displayWrongQuestionsButton).getVisibility());
    }

    /**
     * Checks that the Intent targets the viewer in test-view mode and reads the questions from the
     * Test JSON in its extra.
     */
    private static Question[] viewerQuestions(Intent intent) {
        assertEquals(ActivityQuestionViewer.class.getName(), intent.getComponent().getClassName());
        assertEquals(ActivityQuestionViewer.VIEW_TEST, intent.getIntExtra(ActivityQuestionViewer.VIEW_TYPE_KEY, -1));
        return new Gson().fromJson(intent.getStringExtra(ActivityQuestionViewer.VIEW_TEST_KEY),
                cz.raltaria.autoskola.json.Test.class).questionArr;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareWritesThePictureAndSendsItByEmail() throws Exception {
        Activity main = AppHarness.startApp();
        storeTest(main, START, true);
        ActivityViewTestResult result = openResult(openList(1), 0);

        viewWithText(result, R.string.label_share).performClick();
        Intent chooser = nextStarted(result);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        Uri uri = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("cz.raltaria.autoskola.provider", uri.getAuthority());
        // The file in the external cache is the one the content URI points to; bytes 1..3 of the
        // PNG signature spell "PNG".
        File png = new File(result.getExternalCacheDir(), "test_result.png");
        assertTrue(uri.getPath().endsWith("/" + png.getName()));
        byte[] bytes = Files.readAllBytes(png.toPath());
        assertEquals("PNG", new String(bytes, 1, 3, "US-ASCII"));
        assertEquals(View.GONE, result.findViewById(R.id.shareInfo).getVisibility());
        // A progress dialog was shown while sharing and is no longer showing once the share Intent
        // has started.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress);
        assertFalse(progress.isShowing());
    }
}
