/*
 * Checks the question database against the questions that start-up downloads from the local server
 * and imports. It covers filters and sort orders, which groups see which questions, and the full
 * round trip of a finished test with its statistics. Each test opens a Database on the started app
 * and closes it afterwards. The helpers turn a QuestionFilter into a cursor, read it into
 * questions and close it, or reduce the result to ids.
 */
package cz.raltaria.autoskola;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.raltaria.autoskola.api.Database;
import cz.raltaria.autoskola.json.Question;
import cz.raltaria.autoskola.json.QuestionFilter;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private Database db;

    @Before
    public void setUp() {
        db = new Database();
        // startApp returns only after the download and import have finished, so the questions
        // exist before the database is opened. A failed open fails the set-up.
        assertTrue(db.open(true, AppHarness.startApp()));
    }

    @After
    public void tearDown() {
        db.close();
    }

    private List<Question> questions(int group, int category, int difficulty, int sortBy, String text, boolean forTest) {
        QuestionFilter filter = new QuestionFilter();
        filter.groupCode = group;
        filter.category = category;
        filter.difficulty = difficulty;
        filter.sortBy = sortBy;
        filter.anyText = text;
        filter.isForTest = forTest;
        Cursor c = db.getQuestionCursor(filter);
        List<Question> list = db.getArrayListOfQuestions(c);
        c.close();
        return list;
    }

    private List<Integer> ids(int group, int category, int difficulty, int sortBy, String text) {
        List<Integer> ids = new ArrayList<>();
        for (Question q : questions(group, category, difficulty, sortBy, text, false)) {
            ids.add(q.questionId);
        }
        return ids;
    }

    @Test
    public void filtersAndSortsPickTheirQuestions() {
        int b = Question.GROUP_B;
        // Category 1 of group B holds ids 101 to 110. The two difficulty sorts give exactly
        // reversed orders, and the three difficulty filters split the ten into 2, 6 and 2.
        assertEquals(Arrays.asList(101, 102, 103, 104, 105, 106, 107, 108, 109, 110), ids(b, 1, 0, QuestionFilter.SORT_ID, ""));
        assertEquals(Arrays.asList(108, 101, 104, 109, 102, 105, 110, 106, 103, 107), ids(b, 1, 0, QuestionFilter.SORT_DIFF_ASC, ""));
        assertEquals(Arrays.asList(107, 103, 106, 110, 105, 102, 109, 104, 101, 108), ids(b, 1, 0, QuestionFilter.SORT_DIFF_DESC, ""));
        assertEquals(Arrays.asList(101, 108), ids(b, 1, QuestionFilter.DIFFICULTY_EASY, QuestionFilter.SORT_ID, ""));
        assertEquals(Arrays.asList(102, 104, 105, 106, 109, 110), ids(b, 1, QuestionFilter.DIFFICULTY_MEDIUM, QuestionFilter.SORT_ID, ""));
        assertEquals(Arrays.asList(103, 107), ids(b, 1, QuestionFilter.DIFFICULTY_DIFF, QuestionFilter.SORT_ID, ""));
        // Category 0 means every category, so the text search returns hits from categories 1, 6
        // and 9. A search text with an apostrophe still finds its single question.
        assertEquals(Arrays.asList(102, 108, 110, 602, 902), ids(b, 0, 0, QuestionFilter.SORT_ID, "MOTORWAY"));
        assertEquals(Arrays.asList(501), ids(b, 0, 0, QuestionFilter.SORT_ID, "CAR'S"));
        // Question 603 is marked favourite but shows only among group C's favourites, not group
        // B's. The group filter still applies on top of the favourite filter.
        assertTrue(db.setFavourite(103));
        assertTrue(db.setFavourite(603));
        assertEquals(Arrays.asList(103), ids(b, 0, QuestionFilter.FAVOURITE, QuestionFilter.SORT_ID, ""));
        assertEquals(Arrays.asList(103, 603), ids(Question.GROUP_C, 0, QuestionFilter.FAVOURITE, QuestionFilter.SORT_ID, ""));
    }

    @Test
    public void groupBitsDecideWhichGroupSeesAQuestion() {
        Question q = new Question();
        // Question 101 has skupina 255, all eight low bits set. In category 6, question 603
        // appears only for groups C, D, CE and DE, while category 3 is the same for every group.
        assertTrue(db.loadQuestion(q, 101));
        assertEquals(255, q.skupina);
        for (int group = Question.GROUP_A; group <= Question.GROUP_DE; group++) {
            boolean truck = group == Question.GROUP_C || group == Question.GROUP_D
                    || group == Question.GROUP_CE || group == Question.GROUP_DE;
            assertEquals("group " + group, truck ? Arrays.asList(601, 602, 603) : Arrays.asList(601, 602),
                    ids(group, 6, 0, QuestionFilter.SORT_ID, ""));
            assertEquals(Arrays.asList(301, 302, 303, 304), ids(group, 3, 0, QuestionFilter.SORT_ID, ""));
            // Each group's test draw (last argument true) must leave out questions with placena 1,
            // and 603 outside those four groups. Its per-category counts, indexed by
            // getCategoryOrder, must equal that group's row of GROUP_QUESTION_STRUCTURE.
            int[] perCategory = new int[7];
            for (Question t : questions(group, 0, 0, 0, "", true)) {
                assertTrue(t.placena != 1 && (truck || t.questionId != 603));
                perCategory[t.getCategoryOrder()]++;
            }
            assertArrayEquals(Question.GROUP_QUESTION_STRUCTURE[group], perCategory);
        }
    }

    @Test
    public void testIsWrittenWithItsQuestionsAndStatistics() {
        List<Question> all = questions(Question.GROUP_B, 0, 0, QuestionFilter.SORT_ID, "", false);
        cz.raltaria.autoskola.json.Test test = new cz.raltaria.autoskola.json.Test();
        test.groupCode = Question.GROUP_B;
        test.questionArr = questions(Question.GROUP_B, 0, 0, 0, "", true).toArray(new Question[0]);
        // The shuffled answer order must come back unchanged from the database.
        for (Question q : test.questionArr) {
            q.mixAnswerOrder();
        }
        // Only the first drawn question gets its correct answer. The asserts below expect it to
        // leave the UNANSWERED list and the other 24 to land in BAD_ANSWERED.
        test.questionArr[0].setCorrectAnswer();
        test.calculateResults();
        test.incrementInTestQuestions();
        assertTrue(db.writeTestToDatabase(test));

        Cursor c = db.getAllTestCursor();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        cz.raltaria.autoskola.json.Test stored = db.getTest(c, true);
        c.close();
        // The stored test must match question by question in id, answer order and user answer.
        // loadTestQuestions then fills in the per-question counters inTestNum and inTestBad.
        assertEquals(25, stored.questionNum);
        assertEquals(test.totalReachedPoints, stored.totalReachedPoints);
        for (int i = 0; i < 25; i++) {
            assertEquals(test.questionArr[i].questionId, stored.questionArr[i].questionId);
            assertArrayEquals(test.questionArr[i].answerOrder, stored.questionArr[i].answerOrder);
            assertEquals(test.questionArr[i].userAnswer, stored.questionArr[i].userAnswer);
        }
        assertTrue(db.loadTestQuestions(stored));
        assertTrue(stored.questionArr[0].isAnswerCorrect());
        assertEquals(1, stored.questionArr[0].inTestNum);
        assertEquals(1, stored.questionArr[1].inTestBad);

        List<Integer> notInTest = ids(Question.GROUP_B, 0, QuestionFilter.UNANSWERED, QuestionFilter.SORT_ID, "");
        assertEquals(all.size() - 1, notInTest.size());
        assertFalse(notInTest.contains(test.questionArr[0].questionId));
        assertEquals(24, ids(Question.GROUP_B, 0, QuestionFilter.BAD_ANSWERED, QuestionFilter.SORT_ID, "").size());

        // Marking the test sent drops the unsent count to 0. An id that matches no stored test
        // returns false.
        assertEquals(1, db.getUnsentTestNum());
        assertTrue(db.writeSendedToDatabaseAttr(test.id, 1));
        assertFalse(db.writeSendedToDatabaseAttr(test.id + 1, 1));
        assertEquals(0, db.getUnsentTestNum());

        // A question without answerOrder must make the whole write fail. Neither the test nor any
        // of its question rows may be left behind.
        cz.raltaria.autoskola.json.Test broken = new cz.raltaria.autoskola.json.Test();
        broken.questionArr = new Question[] {stored.questionArr[0], new Question()};
        broken.questionArr[1].answerOrder = null;
        assertFalse(db.writeTestToDatabase(broken));
        assertEquals(0, db.getUnsentTestNum());
        assertEquals(0, db.getTestQuestionArr(broken.id).length);

        // removeStatistics clears the counters, so every group B question is unanswered again and
        // none is badly answered.
        assertTrue(db.removeStatistics());
        assertEquals(all.size(), ids(Question.GROUP_B, 0, QuestionFilter.UNANSWERED, QuestionFilter.SORT_ID, "").size());
        assertEquals(0, ids(Question.GROUP_B, 0, QuestionFilter.BAD_ANSWERED, QuestionFilter.SORT_ID, "").size());
    }
}
