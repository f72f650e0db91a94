/*
 * Checks how QuestionFilter cuts a category into easy, medium and difficult bands by offset and
 * limit, and how it stores its settings per group and category in preferences. band turns a
 * difficulty and a question count into an offset and limit pair, and the checks require the three
 * bands to join with no gap or overlap.
 */
package cz.raltaria.autoskola;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.raltaria.autoskola.json.Question;
import cz.raltaria.autoskola.json.QuestionFilter;

@RunWith(RobolectricTestRunner.class)
public class QuestionFilterTest {

    private static int[] band(int difficulty, int questions) {
        QuestionFilter filter = new QuestionFilter();
        filter.difficulty = difficulty;
        return new int[] {filter.getOffset(questions), filter.getLimit(questions)};
    }

    @Test
    public void bandsSplitACategoryWithoutGapOrOverlap() {
        // For 50 questions easy covers 0 to 9, medium 10 to 39 and difficult starts at 40 with a
        // limit of 100000, which reaches the end. No difficulty, or only 2 questions, returns the
        // whole list.
        assertArrayEquals(new int[] {0, 10}, band(QuestionFilter.DIFFICULTY_EASY, 50));
        assertArrayEquals(new int[] {10, 30}, band(QuestionFilter.DIFFICULTY_MEDIUM, 50));
        assertArrayEquals(new int[] {40, 100000}, band(QuestionFilter.DIFFICULTY_DIFF, 50));
        assertArrayEquals(new int[] {0, 100000}, band(0, 50));
        assertArrayEquals(new int[] {0, 100000}, band(QuestionFilter.DIFFICULTY_MEDIUM, 2));
        // From 3 questions up, each band must start where the previous one ends, easy must hold at
        // least one question, and difficult must start inside the list and reach past its end.
        for (int n = 3; n <= 200; n++) {
            int[] easy = band(QuestionFilter.DIFFICULTY_EASY, n);
            int[] medium = band(QuestionFilter.DIFFICULTY_MEDIUM, n);
            int[] diff = band(QuestionFilter.DIFFICULTY_DIFF, n);
            assertEquals(0, easy[0]);
            assertEquals("n=" + n, easy[1], medium[0]);
            assertEquals("n=" + n, medium[0] + medium[1], diff[0]);
            assertTrue("n=" + n, easy[1] > 0 && medium[1] >= 0 && diff[0] < n && diff[1] >= n);
        }
    }

    @Test
    public void settingsAreKeptPerGroupAndCategory() {
        Context context = RuntimeEnvironment.getApplication();
        QuestionFilter saved = filter(Question.GROUP_B, Question.CAT_3);
        saved.sortBy = QuestionFilter.SORT_DIFF_DESC;
        saved.difficulty = QuestionFilter.DIFFICULTY_DIFF;
        // The first visible item, 7, is saved along with the sort and difficulty settings.
        saved.save(context, 7);

        QuestionFilter same = filter(Question.GROUP_B, Question.CAT_3);
        same.load(context);
        // The expected 2 and 3 are the values that SORT_DIFF_DESC and DIFFICULTY_DIFF hold, as
        // this assertion requires, and 7 is the saved scroll position.
        assertArrayEquals(new int[] {2, 3, 7}, new int[] {same.sortBy, same.difficulty, same.loadFirstVisibleItem(context)});
        for (QuestionFilter other : new QuestionFilter[] {filter(Question.GROUP_B, Question.CAT_4), filter(Question.GROUP_C, Question.CAT_3)}) {
            other.load(context);
            // Another category, or another group, finds nothing saved: sort and difficulty fall
            // back to 0 and the position to -1.
            assertArrayEquals(new int[] {0, 0, -1}, new int[] {other.sortBy, other.difficulty, other.loadFirstVisibleItem(context)});
        }
    }

    private static QuestionFilter filter(int group, int category) {
        QuestionFilter filter = new QuestionFilter();
        filter.groupCode = group;
        filter.category = category;
        return filter;
    }
}
