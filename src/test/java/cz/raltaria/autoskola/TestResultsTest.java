/*
 * Checks how a Test totals its questions: points and counts overall and per category, the pass or
 * fail code for each group, and copies filtered to wrong or correct questions. Each case builds
 * questions whose first answer is the correct one, gives each a chosen user answer, and then lets
 * calculateResults fill in the totals.
 */
package cz.raltaria.autoskola;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.raltaria.autoskola.json.Question;
import cz.raltaria.autoskola.json.QuestionFilter;

@RunWith(RobolectricTestRunner.class)
public class TestResultsTest {

    /**
     * spravne[0] = 1 marks the first answer correct, so answer 1 is right, 2 is wrong and -1
     * leaves the question unanswered.
     */
    private static Question question(int category, int points, int answer) {
        Question q = new Question();
        q.kategorie = category;
        q.body = points;
        q.spravne[0] = 1;
        q.userAnswer = answer;
        return q;
    }

    private static cz.raltaria.autoskola.json.Test test(int group, Question... questions) {
        cz.raltaria.autoskola.json.Test test = new cz.raltaria.autoskola.json.Test();
        test.groupCode = group;
        test.questionArr = questions;
        test.calculateResults();
        return test;
    }

    private static void assertCategory(cz.raltaria.autoskola.json.Test test, int category, int num, int correct, int answered) {
        cz.raltaria.autoskola.json.Test.AnswersByCat c = test.getAnswersByCat(category);
        // Mistakes are expected as num minus correct, so an unanswered question counts as a
        // mistake.
        assertArrayEquals(new int[] {num, correct, num - correct, answered}, new int[] {c.num, c.correctAnswers, c.mistakes, c.answered});
    }

    @Test
    public void resultsAreSummedInTotalAndPerCategory() {
        cz.raltaria.autoskola.json.Test t = test(Question.GROUP_B,
                question(1, 2, 1), question(1, 2, 2), question(2, 1, -1), question(7, 4, 1));
        // A second calculation must give the same sums, so calculateResults must not add onto the
        // earlier totals.
        t.calculateResults();
        // Possible points are 2+2+1+4 = 9 and reached points are 2+4 = 6 from the two right
        // answers; the skipped question counts among the 4 questions but not among the 3 answered.
        assertArrayEquals(new int[] {9, 6, 2}, new int[] {t.totalPossiblePoints, t.totalReachedPoints, t.totalCorrectQuestions});
        assertArrayEquals(new int[] {4, 2, 2, 3},
                new int[] {t.getTotalAnswersNum(), t.getTotalCorrectAnswersNum(), t.getTotalMistakesNum(), t.getTotalAnswerredNum()});
        assertCategory(t, Question.CAT_1, 2, 1, 2);
        assertCategory(t, Question.CAT_2, 1, 0, 0);
        assertCategory(t, Question.CAT_3, 0, 0, 0);
        assertCategory(t, Question.CAT_7, 1, 1, 1);
        assertEquals(cz.raltaria.autoskola.json.Test.NOT_FULFILLED, t.resultCode);
    }

    @Test
    public void passMarkIsTheGroupsNecessaryPoints() {
        for (int group = Question.GROUP_A; group <= Question.GROUP_DE; group++) {
            // Reaching 41+2 = 43 of 50 points passes every group from A to DE, while 41+1 = 42 of
            // 50 fails, so 43 is their shared pass mark.
            assertEquals(cz.raltaria.autoskola.json.Test.FULFILLED,
                    test(group, question(1, 41, 1), question(2, 2, 1), question(3, 7, 2)).resultCode);
            assertEquals(cz.raltaria.autoskola.json.Test.NOT_FULFILLED,
                    test(group, question(1, 41, 1), question(2, 1, 1), question(3, 8, 2)).resultCode);
        }
        // Group code 7 fails even with all 50 points reached.
        assertEquals(cz.raltaria.autoskola.json.Test.NOT_FULFILLED, test(7, question(1, 50, 1)).resultCode);
    }

    @Test
    public void wrongAndCorrectCopiesTakeTheirQuestions() {
        Question right = question(1, 2, 1);
        Question wrong = question(1, 2, 2);
        Question skipped = question(4, 4, -1);
        cz.raltaria.autoskola.json.Test t = test(Question.GROUP_B, right, wrong, skipped);
        t.id = 5;

        // The WRONG copy keeps the wrong and the skipped question but carries the source's id,
        // totals, result code and category counts; recounting only its own two questions would
        // give 6 possible points, not 8.
        cz.raltaria.autoskola.json.Test wrongCopy = new cz.raltaria.autoskola.json.Test(t, QuestionFilter.WRONG);
        assertArrayEquals(new Question[] {wrong, skipped}, wrongCopy.questionArr);
        assertArrayEquals(new long[] {5, 2, 8, t.resultCode},
                new long[] {wrongCopy.id, wrongCopy.totalReachedPoints, wrongCopy.totalPossiblePoints, wrongCopy.resultCode});
        assertCategory(wrongCopy, Question.CAT_1, 2, 1, 2);
        assertArrayEquals(new Question[] {right}, new cz.raltaria.autoskola.json.Test(t, QuestionFilter.CORRECT).questionArr);
        assertEquals(3, new cz.raltaria.autoskola.json.Test(t, QuestionFilter.ALL).questionArr.length);

        cz.raltaria.autoskola.json.Test allRight = test(Question.GROUP_B, right);
        // With no wrong question, the WRONG copy holds the source's questions instead of an empty
        // array.
        assertArrayEquals(new Question[] {right}, new cz.raltaria.autoskola.json.Test(allRight, QuestionFilter.WRONG).questionArr);
    }
}
