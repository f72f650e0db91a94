/*
 * Checks how a question shuffles its answers and remembers that order. mixAnswerOrder permutes the
 * answers, and getMixed_spravne gives the 1-based shown position of the correct one.
 * serializeAnswerOrder and parseAnswerOrder round-trip the order, and parsing falls back to the
 * unshuffled order when the input is malformed.
 */
package cz.raltaria.autoskola;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import cz.raltaria.autoskola.json.Question;

public class QuestionTest {

    @Test
    public void shuffleKeepsTheCorrectAnswer() {
        Set<Integer> positions = new HashSet<>();
        // 200 rounds make it near certain that each of the three shown positions comes up, which
        // the final assertion requires.
        for (int n = 0; n < 200; n++) {
            Question q = new Question();
            q.vFile[0] = "a.png";
            q.vText[1] = "b";
            q.vText[2] = "c";
            // spravne is 1-based: 2 marks "b" (vText[1]) as correct, which is what the mixed
            // lookup must give back.
            q.spravne[0] = 2;
            q.mixAnswerOrder();
            assertEquals("b", q.getMixed_vText(q.getMixed_spravne() - 1));
            // The first three entries of answerOrder must be a permutation of 0..2, so no answer
            // is lost or doubled.
            int[] shown = Arrays.copyOf(q.answerOrder, 3);
            Arrays.sort(shown);
            assertArrayEquals(new int[] {0, 1, 2}, shown);
            q.setCorrectAnswer();
            assertTrue(q.isAnswerCorrect());
            positions.add(q.getMixed_spravne());
        }
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3)), positions);
    }

    @Test
    public void answerOrderSurvivesSerializeAndParse() {
        Question q = new Question();
        q.vText = new String[] {"a", "b", "c", "d", "e"};
        q.spravne[0] = 4;
        q.mixAnswerOrder();
        q.setCorrectAnswer();
        String stored = q.serializeAnswerOrder();
        // Five answers give five comma-separated indices in the range 0..4.
        assertTrue(stored.matches("[0-4](,[0-4]){4}"));

        Question back = new Question();
        back.spravne[0] = 4;
        back.userAnswer = q.userAnswer;
        back.answerOrder = back.parseAnswerOrder(stored);
        assertArrayEquals(q.answerOrder, back.answerOrder);
        assertTrue(back.isAnswerCorrect());

        // A wrong count or a non-number yields the unshuffled order 0..4 for five answers.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, back.parseAnswerOrder("2,0,1"));
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, back.parseAnswerOrder("2,x,1,3,4"));
    }
}
