/*
 * Exercises the question list and the question viewer for group B against the stub database. It
 * covers which questions each category shows, how rows are drawn, keeping the scroll position, the
 * filter dialog, favourites and the viewer's display modes. Activities are opened, queried and
 * closed through helpers from RunTestJobsTest, and closeAll after each test closes whatever was
 * opened. Loading or reordering the list shows a progress dialog, so the helpers wait for it to
 * close before reading the adapter.
 */
package cz.raltaria.autoskola;

import static cz.raltaria.autoskola.RunTestJobsTest.open;
import static cz.raltaria.autoskola.RunTestJobsTest.page;
import static cz.raltaria.autoskola.RunTestJobsTest.sql;
import static cz.raltaria.autoskola.RunTestJobsTest.started;
import static cz.raltaria.autoskola.RunTestJobsTest.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import cz.raltaria.autoskola.activities.ActivityQuestionList;
import cz.raltaria.autoskola.activities.ActivityQuestionViewer;
import cz.raltaria.autoskola.activities.ChooseActionActivity;
import cz.raltaria.autoskola.api.Database;
import cz.raltaria.autoskola.json.Question;

@RunWith(RobolectricTestRunner.class)
public class QuestionJobsTest {

    /**
     * These are the ids of category 1 in id order, the list's order when no filter is set.
     */
    private static final List<Integer> CATEGORY_1 = asList(101, 102, 103, 104, 105, 106, 107, 108, 109, 110);

    @After
    public void closeOpened() {
        RunTestJobsTest.closeAll();
    }

    @Test
    public void categoryListShowsItsQuestionsAndKeepsTheScrollPosition() {
        AppHarness.startApp();
        // Question 402 is marked as answered and 403 as answered wrongly, so the three rows get
        // the neutral, ok and bad backgrounds in the array below.
        sql("UPDATE quest_tabname SET otazka_in_test_num = 1 WHERE otazka_question_id = ?", 402);
        sql("UPDATE quest_tabname SET otazka_in_test_bad = 1 WHERE otazka_question_id = ?", 403);
        ActivityQuestionList list = list(Question.CAT_4);
        assertEquals("Group B", text(list, R.id.groupName));
        assertEquals(asList(401, 402, 403), ids(list));
        int[] backgrounds = {R.drawable.list_row_three_states, R.drawable.list_row_three_states_ok, R.drawable.list_row_three_states_bad};
        for (int i = 0; i < 3; i++) {
            View row = row(list, i);
            assertEquals(((Question) adapterItem(list, i)).zadaniText, text(row, R.id.questionText));
            assertEquals("Category 4", text(row, R.id.notes));
            // The order column counts from 1, while adapter positions start at 0.
            assertEquals("" + (i + 1), text(row, R.id.order));
            assertTrue(((ImageView) row.findViewById(R.id.singlePic)).getDrawable() instanceof BitmapDrawable);
            assertEquals(backgrounds[i], resId(row.findViewById(R.id.frame).getBackground()));
        }
        // Category 1 questions have no picture, so the row hides its image view.
        assertEquals(View.GONE, row(list(Question.CAT_1), 0).findViewById(R.id.singlePic).getVisibility());
        assertEquals(asList(601, 602), ids(list(Question.CAT_6)));

        ActivityQuestionList all = list(Question.CAT_ALL);
        ListView listView = all.findViewById(R.id.list);
        // The position in the all-questions list is stored when the list closes and restored on
        // reopening. Category 1 keeps its own position, which stays 0.
        listView.setSelection(12);
        AppHarness.waitFor(() -> listView.getFirstVisiblePosition() == 12);
        RunTestJobsTest.close(all);
        ListView again = list(Question.CAT_ALL).findViewById(R.id.list);
        AppHarness.waitFor(() -> again.getFirstVisiblePosition() == 12);
        assertEquals(0, ((ListView) list(Question.CAT_1).findViewById(R.id.list)).getFirstVisiblePosition());
    }

    @Test
    public void filterDialogNarrowsAndSortsTheListAndLongPressResetsIt() {
        AppHarness.startApp();
        // Question 101 becomes answered and 102 wrongly answered, which the unanswered and
        // bad-answered filters below rely on.
        sql("UPDATE quest_tabname SET otazka_in_test_num = 1 WHERE otazka_question_id = ?", 101);
        sql("UPDATE quest_tabname SET otazka_in_test_bad = 1 WHERE otazka_question_id = ?", 102);
        ActivityQuestionList list = list(Question.CAT_1);
        assertEquals(CATEGORY_1, ids(list));
        assertEquals(asList(101, 108), filter(list, R.id.rowEasy, R.id.rowOrderById, ""));
        assertTrue(list.findViewById(R.id.filterImage).isActivated());
        assertEquals(asList(102, 104, 105, 106, 109, 110), filter(list, R.id.rowMedium, R.id.rowOrderById, ""));
        assertEquals(asList(103, 107), filter(list, R.id.rowDifficult, R.id.rowOrderById, ""));
        // Only 101 has been answered, so it alone is missing; 102 counts as unanswered because
        // only its bad count was set.
        assertEquals(asList(102, 103, 104, 105, 106, 107, 108, 109, 110), filter(list, R.id.rowUnanswered, R.id.rowOrderById, ""));
        assertEquals(asList(102), filter(list, R.id.rowBadAnswered, R.id.rowOrderById, ""));
        // This is the stub data's order by difficulty; the descending sort must give exactly its
        // reverse.
        List<Integer> up = asList(108, 101, 104, 109, 102, 105, 110, 106, 103, 107);
        assertEquals(up, filter(list, R.id.rowAll, R.id.rowOrderByDifficultyAsc, ""));
        List<Integer> down = new ArrayList<>(up);
        Collections.reverse(down);
        assertEquals(down, filter(list, R.id.rowAll, R.id.rowOrderByDifficultyDesc, ""));
        // A random order can only be checked as the same set of ids.
        assertEquals(new HashSet<>(CATEGORY_1), new HashSet<>(filter(list, R.id.rowAll, R.id.rowOrderByDifficultyRand, "")));
        assertEquals(asList(101, 102), filter(list, R.id.rowAll, R.id.rowOrderById, "KM/H"));
        assertEquals(asList(109), filter(list, R.id.rowAll, R.id.rowOrderById, "alcohol"));

        // A long press resets the filter, so the full list returns and the filter icon is no
        // longer activated.
        assertTrue(list.findViewById(R.id.filter).performLongClick());
        waitForList();
        assertEquals(CATEGORY_1, ids(list));
        assertFalse(list.findViewById(R.id.filterImage).isActivated());
    }

    @Test
    public void favouriteFromTheListShowsInTheViewerAndTheFilterAndIsStored() {
        AppHarness.startApp();
        ActivityQuestionList list = list(Question.CAT_1);
        // The star on the third row marks question 103 and must be stored in the database, not
        // only in the row.
        row(list, 2).findViewById(R.id.favourite).performClick();
        assertTrue(favourite(103));
        assertTrue(row(list, 2).findViewById(R.id.favourite).isActivated());
        assertEquals(asList(103), filter(list, R.id.rowFavourite, R.id.rowOrderById, ""));

        // The list is still filtered to favourites here, so row 0 is question 103, which is why
        // the viewer's button starts activated.
        row(list, 0).findViewById(R.id.frame).performClick();
        ActivityQuestionViewer viewer = open(ActivityQuestionViewer.class, started(list, ActivityQuestionViewer.class));
        View button = page(viewer).getView().findViewById(R.id.favouriteButton);
        assertTrue(button.isActivated());
        button.performClick();
        assertFalse(button.isActivated());
        assertFalse(favourite(103));
    }

    @Test
    public void viewerShowsPagesAndModesAndReturnsItsPositionToTheList() {
        AppHarness.startApp();
        ActivityQuestionList list = list(Question.CAT_ALL);
        row(list, 0).findViewById(R.id.frame).performClick();
        Intent intent = started(list, ActivityQuestionViewer.class);
        ActivityQuestionViewer viewer = open(ActivityQuestionViewer.class, intent);
        // Group B holds 27 questions in all, and the viewer opens on the tapped first row.
        assertEquals("1 / 27", text(viewer, R.id.questionPos));
        View page = page(viewer).getView();
        assertEquals("50 km/h", text(page, R.id.textAnswer1));
        page.findViewById(R.id.infoButton).performClick();
        assertEquals("In a built-up area the limit is 50 km/h unless a sign says otherwise.", text(ShadowDialog.getLatestDialog(), R.id.topMessage));
        viewer.findViewById(R.id.nextButton).performClick();
        // The second question has no explanation, so its info button is hidden.
        assertEquals(View.GONE, page(viewer).getView().findViewById(R.id.infoButton).getVisibility());

        // After seeking to index 10, next moves to the twelfth question; the picture's source
        // width is checked before that.
        RunTestJobsTest.seek(viewer, 10);
        page = page(viewer).getView();
        assertEquals("What does this sign mean?", text(page, R.id.question));
        assertEquals(32, ((SubsamplingScaleImageView) page.findViewById(R.id.singlePic)).getSWidth());
        viewer.findViewById(R.id.nextButton).performClick();
        assertEquals("12 / 27", text(viewer, R.id.questionPos));
        assertTrue(((ImageView) page(viewer).getView().findViewById(R.id.answerPic1)).getDrawable() instanceof BitmapDrawable);

        // Each tap moves to the next display mode and reloads. The first stores mode 1 and marks
        // the correct answer, the second hides the wrong answers and the third shows every row
        // again with neutral icons.
        mode(viewer);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(viewer).getInt("ActivityQuestionViewer.viewQuestionMode", 0));
        page = page(viewer).getView();
        assertEquals(R.drawable.answer_icon_correct, resId(page.findViewById(R.id.iconAnswer2).getBackground()));
        assertEquals(View.VISIBLE, page.findViewById(R.id.rowAnswer1).getVisibility());
        mode(viewer);
        page = page(viewer).getView();
        assertEquals(View.GONE, page.findViewById(R.id.rowAnswer1).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.rowAnswer2).getVisibility());
        assertEquals("", text(page, R.id.iconAnswer2));
        mode(viewer);
        page = page(viewer).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.rowAnswer1).getVisibility());
        assertEquals(R.drawable.answer_icon_neutral, resId(page.findViewById(R.id.iconAnswer2).getBackground()));

        viewer.findViewById(R.id.backButton).performClick();
        assertTrue(viewer.isFinishing());
        // Robolectric does not pass a finished activity's result back by itself, so the viewer's
        // result Intent is handed to the list. The list then scrolls to index 11, where the viewer
        // stopped.
        shadowOf(list).receiveResult(intent, Activity.RESULT_CANCELED, shadowOf(viewer).getResultIntent());
        ListView listView = list.findViewById(R.id.list);
        AppHarness.waitFor(() -> listView.getFirstVisiblePosition() == 11);
    }

    /**
     * The list is always opened for group B with the given category, and waitForList waits until
     * its first load is done.
     */
    static ActivityQuestionList list(int category) {
        ActivityQuestionList list = open(ActivityQuestionList.class, new Intent()
                .putExtra(ChooseActionActivity.KEY_GROUP_CODE, Question.GROUP_B).putExtra(ChooseActionActivity.KEY_CATEGORY, category));
        waitForList();
        return list;
    }

    static View row(ActivityQuestionList list, int position) {
        ListView listView = list.findViewById(R.id.list);
        return listView.getAdapter().getView(position, null, listView);
    }

    private static Object adapterItem(ActivityQuestionList list, int position) {
        return ((ListView) list.findViewById(R.id.list)).getAdapter().getItem(position);
    }

    private static List<Integer> ids(ActivityQuestionList list) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < ((ListView) list.findViewById(R.id.list)).getAdapter().getCount(); i++) {
            ids.add(((Question) adapterItem(list, i)).questionId);
        }
        return ids;
    }

    private static List<Integer> filter(ActivityQuestionList list, int show, int order, String text) {
        list.findViewById(R.id.filter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(show).performClick();
        dialog.findViewById(order).performClick();
        ((EditText) dialog.findViewById(R.id.anyText)).setText(text);
        dialog.findViewById(R.id.buttonOK).performClick();
        waitForList();
        return ids(list);
    }

    /** Waits until the progress dialog of the last question load or answer marking is gone. */
    static void waitForList() {
        // This relies on some dialog having been shown already, the progress dialog of the last
        // load.
        AppHarness.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void mode(ActivityQuestionViewer viewer) {
        viewer.findViewById(R.id.setViewQuestionModeMenu).performClick();
        waitForList();
    }

    private static boolean favourite(int questionId) {
        Database db = new Database();
        db.open(false, null);
        boolean favourite = db.isFavourite(questionId);
        db.close();
        return favourite;
    }

    static int resId(Drawable drawable) {
        // Robolectric records the resource a drawable was made from, so backgrounds can be
        // compared with drawable ids.
        return shadowOf(drawable).getCreatedFromResId();
    }
}
