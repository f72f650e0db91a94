/*
 * Takes whole tests under Robolectric, from the group's rules screen through the question viewer
 * to evaluation. The cases cover the trial's purchase offer when no test is left, the per-category
 * choice of questions, answering, navigating and the timer, the stored result and counters, and
 * time-out or quit, which store nothing. open() keeps each activity's controller in OPENED, and
 * closeAll destroys them after every test. started() takes the next started Intent and checks its
 * target, page() finds the shown question page, and the text overloads read TextViews. Other job
 * tests reuse these static helpers.
 */
package cz.raltaria.autoskola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cz.raltaria.autoskola.activities.ActivityMain;
import cz.raltaria.autoskola.activities.ActivityQuestionViewer;
import cz.raltaria.autoskola.activities.ActivityRunTest;
import cz.raltaria.autoskola.activities.ActivityViewTestResult;
import cz.raltaria.autoskola.activities.ChooseActionActivity;
import cz.raltaria.autoskola.api.Database;
import cz.raltaria.autoskola.api.Folders;
import cz.raltaria.autoskola.api.LanguageHelper;
import cz.raltaria.autoskola.api.Licence;
import cz.raltaria.autoskola.dlgs.MessageDlg;
import cz.raltaria.autoskola.frag.QuestionViewFrag;
import cz.raltaria.autoskola.json.Question;
import cz.raltaria.autoskola.json.QuestionFilter;

@RunWith(RobolectricTestRunner.class)
public class RunTestJobsTest {

    /**
     * Static, so it is shared by every test and helper; it must be emptied after each test, or the
     * activities' timers would keep running into later tests.
     */
    static final List<ActivityController<?>> OPENED = new ArrayList<>();
    /**
     * Number of questions per category 1..7, adding up to the 25 questions of a test.
     */
    private static final int[] STRUCTURE = {10, 3, 4, 3, 2, 2, 1};

    @Test
    public void rulesOfTheGroupsTestAreShown() {
        ActivityRunTest run = open(ActivityRunTest.class, new Intent().putExtra(ChooseActionActivity.KEY_GROUP_CODE, Question.GROUP_D));
        // czech() is not called here, so the labels come out in English.
        assertEquals("Group D", text(run, R.id.titleName));
        assertEquals(run.getString(R.string.group_description_D), text(run, R.id.groupDescription));
        assertEquals("Questions: 25", text(run, R.id.questionNumber));
        assertEquals("Time limit: 30 min", text(run, R.id.timeLimit));
        assertEquals("Maximum points: 50", text(run, R.id.maxPoints));
        assertEquals("Points to pass: 43", text(run, R.id.necessaryPoints));
        int[] ids = {R.id.cat1, R.id.cat2, R.id.cat3, R.id.cat4, R.id.cat5, R.id.cat6, R.id.cat7};
        for (int i = 0; i < ids.length; i++) {
            assertEquals("Category " + (i + 1) + ": " + STRUCTURE[i], text(run, ids[i]));
        }
    }

    @Test
    public void withNoTestLeftStartOffersThePurchaseAtTheStorePrice() {
        // The language preference has to be written before the app starts, so that the Czech
        // strings are loaded.
        czech();
        ActivityMain main = AppHarness.startApp();
        // Waits until the licence state has been loaded, so that the run screen sees the real
        // trial state.
        AppHarness.waitFor(() -> Licence.loadState(main) != Licence.NOT_ACTIVATED);
        ActivityRunTest run = open(ActivityRunTest.class, new Intent().putExtra(ChooseActionActivity.KEY_GROUP_CODE, Question.GROUP_B));
        press(run, R.string.label_start_test);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Zkušební verze", text(dialog, R.id.titleName));
        // OK does not start a test: it ends the run screen with a result that asks for the
        // purchase, and no activity is started.
        assertEquals("Zbývá testů: 0\n\nKoupit plnou verzi za " + ActivityMain.getPriceString() + "?", text(dialog, R.id.topMessage));
        dialog.findViewById(R.id.buttonOK).performClick();
        assertTrue(run.isFinishing());
        assertTrue(shadowOf(run).getResultIntent().getBooleanExtra(ActivityMain.KEY_PURCHASE, false));
        assertNull(shadowOf(run).getNextStartedActivity());
    }

    @Test
    public void testedQuestionsFollowTheStructureAndTheTestSetup() {
        czech();
        ActivityMain main = AppHarness.startApp();
        AppHarness.waitFor(() -> Licence.loadState(main) != Licence.NOT_ACTIVATED);
        // The value under KEY_TEST_NUM counts the tests used: it rises from 2 to 3 in the
        // whole-test case, and left unset the trial reports none left. Resetting it to 0 lets
        // tests start.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt(Licence.KEY_TEST_NUM, 0).commit();
        // Marks question 101 as once tested and once answered wrong. With the default
        // questionChoose it is never chosen; with questionChoose set to 2 it is.
        sql("UPDATE quest_tabname SET otazka_in_test_num = 1, otazka_in_test_bad = 1 WHERE otazka_question_id = ?", 101);
        Map<Integer, Integer> perCategory = new HashMap<>();
        // Each call starts a fresh test through the run screen, so the counts hold for one full
        // choice of 25 questions.
        for (Question q : testQuestions()) {
            perCategory.merge(q.kategorie, 1, Integer::sum);
            assertTrue(q.questionId != 101);
        }
        assertEquals(7, perCategory.size());
        for (int c = 1; c <= 7; c++) {
            assertEquals("category " + c, STRUCTURE[c - 1], (int) perCategory.get(c));
        }
        // questionChoose is a static field, so it is restored in finally; otherwise later tests
        // would choose with the changed setting.
        int choose = cz.raltaria.autoskola.json.Test.questionChoose;
        cz.raltaria.autoskola.json.Test.questionChoose = 2;
        try {
            boolean badOneTaken = false;
            for (Question q : testQuestions()) {
                badOneTaken |= q.questionId == 101;
            }
            assertTrue(badOneTaken);
        } finally {
            cz.raltaria.autoskola.json.Test.questionChoose = choose;
        }
    }

    @Test
    public void wholeTestIsTakenEvaluatedStoredAndCounted() {
        czech();
        ActivityMain main = AppHarness.startApp();
        AppHarness.waitFor(() -> Licence.loadState(main) != Licence.NOT_ACTIVATED);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt(Licence.KEY_TEST_NUM, 2).commit();
        ActivityRunTest run = open(ActivityRunTest.class, new Intent().putExtra(ChooseActionActivity.KEY_GROUP_CODE, Question.GROUP_B));
        press(run, R.string.label_start_test);
        Intent viewerIntent = started(run, ActivityQuestionViewer.class);
        ActivityQuestionViewer viewer = open(ActivityQuestionViewer.class, viewerIntent);
        ViewPager pager = viewer.findViewById(R.id.viewPager);

        Question first = page(viewer).getQuestion();
        // Maps the correct shown row 1→2, 2→3 and 3→1, so the first question is surely answered
        // wrong.
        int wrong = first.getMixed_spravne() % 3 + 1;
        answer(viewer, wrong);
        assertEquals("1 / 25 - 1", text(viewer, R.id.questionPos));
        viewer.findViewById(R.id.nextButton).performClick();
        assertEquals(1, pager.getCurrentItem());
        viewer.findViewById(R.id.prevButton).performClick();
        assertEquals(0, pager.getCurrentItem());
        // Seeks to the last page. showFirstQuestion then sends the pager to page 1, the first page
        // not yet answered, since page 0 already holds an answer.
        seek(viewer, 24);
        assertEquals(24, pager.getCurrentItem());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.showFirstQuestion).getVisibility());
        viewer.findViewById(R.id.showFirstQuestion).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        AppHarness.waitFor(() -> true);
        assertEquals(1, pager.getCurrentItem());

        int points = 0;
        // The wrong first question still counts towards the points possible, but not towards the
        // points reached.
        int possible = first.body;
        boolean shuffled = false;
        for (int i = 1; i < 25; i++) {
            Question q = page(viewer).getQuestion();
            // The first answer row shows the answer that answerOrder places first, which proves
            // that the page shows the shuffled order.
            assertEquals(q.vText[q.answerOrder[0]], text(page(viewer).getView(), R.id.textAnswer1));
            // Across 24 questions, at least one must come out with its first two answers in a
            // changed order.
            shuffled |= q.answerOrder[0] != 0 || q.answerOrder[1] != 1;
            answer(viewer, q.getMixed_spravne());
            points += q.body;
            possible += q.body;
            assertEquals((i + 1) + " / 25 - " + (i + 1), text(viewer, R.id.questionPos));
            viewer.findViewById(R.id.nextButton).performClick();
            AppHarness.waitFor(() -> true);
        }
        assertTrue(shuffled);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.evaluateButton).getVisibility());
        // 65 s after start, the countdown from 30:00 shows 28:55.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        AppHarness.waitFor(() -> text(viewer, R.id.timeText).equals("28:55"));

        viewer.findViewById(R.id.evaluateButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        AppHarness.waitFor(viewer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        // Evaluating the test raises the used-test count from 2 to 3.
        assertEquals(3, Licence.loadTestNum(main));

        Database db = new Database();
        db.open(false, main);
        Cursor tests = db.getAllTestCursor();
        assertEquals(1, tests.getCount());
        tests.moveToFirst();
        cz.raltaria.autoskola.json.Test stored = db.getTest(tests, false);
        tests.close();
        assertEquals(Question.GROUP_B, stored.groupCode);
        // The stored duration equals the 65 s that the clock was advanced.
        assertEquals(65000, stored.duration);
        assertEquals(points, stored.totalReachedPoints);
        assertEquals(24, stored.totalCorrectQuestions);
        // Over all group B questions, the in-test counters sum to 24, and only the wrongly
        // answered first question has inTestBad set to 1.
        QuestionFilter all = new QuestionFilter();
        all.groupCode = Question.GROUP_B;
        all.category = Question.CAT_ALL;
        Cursor c = db.getQuestionCursor(all);
        int inTest = 0;
        for (Question q : db.getArrayListOfQuestions(c)) {
            inTest += q.inTestNum;
            assertEquals(q.questionId == first.questionId ? 1 : 0, q.inTestBad);
        }
        c.close();
        db.close();
        assertEquals(24, inTest);

        // Hands the viewer's result back to the run screen, which then starts the result screen.
        shadowOf(run).receiveResult(viewerIntent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        ActivityViewTestResult result = open(ActivityViewTestResult.class, started(run, ActivityViewTestResult.class));
        // Czech text puts "z" between the reached and the possible points.
        assertEquals(points + " z " + possible, text(result, R.id.totalPointsText));
    }

    @Test
    public void timeOutAndQuitDropTheTest() {
        ActivityMain main = AppHarness.startApp();
        AppHarness.waitFor(() -> Licence.loadState(main) != Licence.NOT_ACTIVATED);
        ActivityRunTest run = open(ActivityRunTest.class, new Intent().putExtra(ChooseActionActivity.KEY_GROUP_CODE, Question.GROUP_B));
        press(run, R.string.label_start_test);
        ActivityQuestionViewer viewer = open(ActivityQuestionViewer.class, started(run, ActivityQuestionViewer.class));
        answer(viewer, 1);
        // After 30 minutes the time-up dialog appears and the clock reads 0:00; OK ends the
        // viewer.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDlg);
        assertEquals("Time is up", text(ShadowDialog.getLatestDialog(), R.id.titleName));
        assertEquals("0:00", text(viewer, R.id.timeText));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        assertTrue(viewer.isFinishing());

        press(run, R.string.label_start_test);
        ActivityQuestionViewer quit = open(ActivityQuestionViewer.class, started(run, ActivityQuestionViewer.class));
        ViewPager pager = quit.findViewById(R.id.viewPager);
        answer(quit, 1);
        // Back asks before quitting the test. Cancel leaves it on page 1, where answering the
        // first question moved the pager.
        quit.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Quit the test", text(dialog, R.id.titleName));
        dialog.findViewById(R.id.buttonCancel).performClick();
        AppHarness.waitFor(() -> true);
        assertFalse(quit.isFinishing());
        assertEquals(1, pager.getCurrentItem());
        quit.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        assertTrue(quit.isFinishing());
        // Quitting ends the viewer with RESULT_CANCELED. Neither dropped test is stored, and the
        // used-test count ends at TEST_NUM_LIMIT.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(quit).getResultCode());

        Database db = new Database();
        db.open(false, main);
        Cursor tests = db.getAllTestCursor();
        assertEquals(0, tests.getCount());
        tests.close();
        db.close();
        assertEquals(LanguageHelper.TEST_NUM_LIMIT, Licence.loadTestNum(main));
    }

    /**
     * The run screen passes the chosen question ids as a string extra; these are loaded back from
     * the database to see which questions were picked.
     */
    private static ArrayList<Question> testQuestions() {
        ActivityRunTest run = open(ActivityRunTest.class, new Intent().putExtra(ChooseActionActivity.KEY_GROUP_CODE, Question.GROUP_B));
        press(run, R.string.label_start_test);
        Intent viewer = started(run, ActivityQuestionViewer.class);
        Database db = new Database();
        db.open(false, run);
        Cursor c = db.getQuestionCursorFromIdArray(viewer.getStringExtra(ActivityQuestionViewer.QUESTIONS_KEY));
        ArrayList<Question> list = db.getArrayListOfQuestions(c);
        c.close();
        db.close();
        return list;
    }

    /**
     * row is the 1-based shown answer position, 1..3, as getMixed_spravne returns it.
     */
    private static void answer(ActivityQuestionViewer viewer, int row) {
        int[] rows = {R.id.rowAnswer1, R.id.rowAnswer2, R.id.rowAnswer3};
        page(viewer).getView().findViewById(rows[row - 1]).performClick();
    }

    static void czech() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("LanguageHelper.selectedLanguage", LanguageHelper.CZECH).commit();
    }

    /**
     * Opens the app's database file read-write for a single statement and closes it again, so the
     * change is on disk before the app reads it.
     */
    static void sql(String statement, Object... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Folders.getDatabasePath() + "/" + LanguageHelper.getDatabaseName(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(statement, args);
        db.close();
    }

    /**
     * Each controller is kept in OPENED so that closeAll can destroy it after the test.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        AppHarness.waitFor(() -> true);
        return controller.get();
    }

    @After
    public void closeOpened() {
        closeAll();
    }

    /** Destroys what open() started, so no test timer outlives its test. */
    static void closeAll() {
        while (!OPENED.isEmpty()) {
            // Activities are taken from the front, so they are paused, stopped and destroyed in
            // the order they were opened.
            OPENED.remove(0).pause().stop().destroy();
        }
    }

    /**
     * Returns right after removing the controller, since going on iterating over the changed list
     * would throw ConcurrentModificationException.
     */
    static void close(Activity activity) {
        for (ActivityController<?> controller : OPENED) {
            if (controller.get() == activity) {
                OPENED.remove(controller);
                controller.pause().stop().destroy();
                return;
            }
        }
    }

    /** Waits for the Intent the activity starts next, checks its target and takes it. */
    static Intent started(Activity from, Class<? extends Activity> type) {
        AppHarness.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The question page the pager shows. */
    static QuestionViewFrag page(FragmentActivity viewer) {
        for (Fragment f : viewer.getSupportFragmentManager().getFragments()) {
            // The pager marks only its current page as menu-visible, so this picks the shown page
            // among the retained neighbours.
            if (f.isMenuVisible()) {
                return (QuestionViewFrag) f;
            }
        }
        throw new AssertionError("no page shown");
    }

    static void seek(ActivityQuestionViewer viewer, int position) {
        SeekBar seekBar = viewer.findViewById(R.id.seekBar);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called directly;
        // the viewer's page change is checked after that call.
        seekBar.setProgress(position);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        AppHarness.waitFor(() -> true);
    }

    static void press(Activity activity, int label) {
        String text = activity.getString(label);
        // Finds the Button whose text equals the label exactly and clicks it; AppHarness.find does
        // the view-tree search.
        AppHarness.find(activity.getWindow().getDecorView(), v -> v instanceof Button && ((Button) v).getText().toString().equals(text)).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
