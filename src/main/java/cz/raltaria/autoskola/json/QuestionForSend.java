/*
 * Copies one answered test question into a small Serializable record with 1-based numbering: the
 * stored correct slot, the user's choice, and the displayed order of the filled stored slots.
 */
package cz.raltaria.autoskola.json;

import java.io.Serializable;

public class QuestionForSend implements Serializable {
  public int id = -1;
  public int questionOrder = -1;
  public int answerOrder[] = null;
  public int userAnswer = -1;
  public int correctAnswer = -1;

  public QuestionForSend(Question question, int testQuestionOrder) {
    id = question.questionId;
    this.questionOrder = testQuestionOrder;
    this.userAnswer = question.userAnswer;
    this.correctAnswer = question.spravne[0];
    // get default answers
    int num = 0;
    // Counts filled slots up to the first empty one, as Question.mixAnswerOrder does. Three
    // answers give num 3 after the increment, and answerOrder {2,0,1,3,4} becomes {3,1,2}.
    for (int i=0; i<Question.MAX_ANSWERS; i++) {
      if (!question.vText[i].isEmpty() || !question.vFile[i].isEmpty()) {
        num = i;
      } else {
        break;
      }
    }
    num++;
    this.answerOrder = new int[num];
    for (int i=0; i<num; i++) {
      answerOrder[i] = question.answerOrder[i] + 1; // original values are 0..4
    }
  }
}
