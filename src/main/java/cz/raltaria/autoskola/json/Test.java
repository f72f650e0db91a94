/*
 * Holds one test for a group: its Question array, timing, send state and the scores derived from
 * the questions. calculateResults rebuilds the per-category AnswersByCat counts and point totals
 * from each question's isAnswerCorrect and body. It then sets resultCode by comparing the reached
 * points with Question.getGroupNecessaryPoints. The copy constructor builds a view limited to
 * wrong, correct or all questions. questionChoose is a static setting shared by every Test and
 * loaded or stored through SharedPreferences.
 */
package cz.raltaria.autoskola.json;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.Serializable;

/**
 * Class performing counting results and have results in data.
 */
public class Test implements Serializable {
  public long version = VERSION_1;
  public long id = -1;
  public int groupCode = -1;
  public long startTime = 0; // test start time in millis
  public long duration = 0; // in seconds
  public int resultCode = -1; // 0 = OK, otherwise = not OK
  public int questionNum = -1; // count of questions

  // only calculated items
  public int totalPossiblePoints = 0;
  public int totalReachedPoints = 0;
  public int totalCorrectQuestions = 0;
  public int sendedToServer = NOT_SENDED_TO_SERVER; // 0 - not sended, 1 - sended

  public Question[] questionArr = null;
  /**
   * Has one slot per category order (Question.CAT_NUM). The entries stay null until
   * resetCalculatedItems runs, so call it, or calculateResults, before reading any counts.
   */
  private AnswersByCat[] answersByCatArr = new AnswersByCat[Question.CAT_NUM];
  /**
   * Static, so every instance shares one value. Its default is Test.UNANSWERED (1), which differs
   * from QuestionFilter.UNANSWERED (7).
   */
  public static int questionChoose = Test.UNANSWERED;
  public int rowType = ROW_TEST;

  public static final int ROW_TEST = 0;
  public static final int ROW_TYPES_NUM = 1;

  public static final int NOT_SENDED_TO_SERVER = 0;
  public static final int SENDED_TO_SERVER = 1;

  public static final int RANDOM_CHOICE = 0;
  public static final int UNANSWERED = 1;
  public static final String QUESTION_CHOOSE_KEY = "Test.questionChoose";

  public static final int VERSION_1 = 1;

  public static final int FULFILLED = 0;
  public static final int NOT_FULFILLED = 1;
  public static final int BAD = 2;

  public class AnswersByCat implements Serializable {
    public int num = 0;
    public int correctAnswers = 0;
    public int mistakes = 0;
    public int answered = 0;

    @Override
    public String toString() {
      return "Num = " + num +", correct = " + correctAnswers + ", mistakes = " + mistakes + ", answerred = " + answered;
    }
  }

  public Test() {

  }

  /**
   * Scalar fields are copied. answersByCatArr starts as the source's own array, and the Question
   * objects are the same instances, so changes to a question's fields show in both tests.
   */
  public Test(Test test, int whatQuestions) {
    this.version = test.version;
    this.id = test.id;
    this.groupCode = test.groupCode;
    this.startTime = test.startTime;
    this.duration = test.duration;
    this.resultCode = test.resultCode;
    this.questionNum = test.questionNum;
    this.totalPossiblePoints = test.totalPossiblePoints;
    this.sendedToServer = test.sendedToServer;
    this.totalReachedPoints = test.totalReachedPoints;
    this.totalCorrectQuestions = test.totalCorrectQuestions;
    this.rowType = test.rowType;
    this.answersByCatArr = test.answersByCatArr;

    this.questionArr = getQuestionArr(test.questionArr, whatQuestions);
  }

  /**
   * Uses two passes: the first counts matches to size the array exactly, and the second copies
   * them in their original order.
   */
  private Question[] getQuestionArr(Question[] orig, int whatQuestions) {
    int num = 0;
    for (int i=0; i<orig.length; i++) {
      if (matchesFilter(orig[i], whatQuestions)) num++;
    }
    if (num == 0) return orig; // if num == 0 then default All selected
    Question[] filtered = new Question[num];

    int count = 0;
    for (int i=0; i<orig.length; i++) {
      if (matchesFilter(orig[i], whatQuestions)) {
        filtered[count] = orig[i];
        count++;
      }
     }
    return filtered;
  }

  private boolean matchesFilter(Question question, int whatQuestions) {
    switch (whatQuestions) {
      case QuestionFilter.WRONG: return !question.isAnswerCorrect();
      case QuestionFilter.CORRECT: return question.isAnswerCorrect();
      case QuestionFilter.ALL: return true;
    }
    return false;
  }

  /**
   * Allocates a new array before zeroing, so an array shared through the copy constructor is left
   * untouched.
   */
  public void resetCalculatedItems() {
    answersByCatArr = new AnswersByCat[Question.CAT_NUM];
    for (int i=0; i<answersByCatArr.length; i++) {
      if (answersByCatArr[i] == null) answersByCatArr[i] = new AnswersByCat();
      answersByCatArr[i].num = 0;
      answersByCatArr[i].correctAnswers = 0;
      answersByCatArr[i].mistakes = 0;
      answersByCatArr[i].answered = 0;
    }
    totalReachedPoints = 0;
    totalPossiblePoints = 0;
    totalCorrectQuestions = 0;
  }

  /**
   * Example: a question answered correctly in three tests in a row has inTestNum 3 and inTestBad
   * 0. One wrong answer then sets them to 0 and 1.
   */
  public void incrementInTestQuestions() {
    for (int i=0; i< questionArr.length; i++) {
      Question question = questionArr[i];
      if (question.isAnswerCorrect()) {
        question.inTestNum++;
        question.inTestBad = 0;
      } else {
        question.inTestNum = 0;
        question.inTestBad++;
      }
    }
  }

  public boolean calculateResults() {
    Log.d("AAA", "calculateResults()");
    AnswersByCat answers;
    resetCalculatedItems();

    // Each question adds body to the possible points, and also to the reached points when correct.
    // Its category order picks the AnswersByCat slot, so every kategorie must map into
    // 0..CAT_NUM-1. A question counts as answered when userAnswer is 0 or more.
    for (int i=0; i<questionArr.length; i++) {
      Question question = questionArr[i];
      totalPossiblePoints += question.body;
      answers = answersByCatArr[question.getCategoryOrder()];
      answers.num++;
      if (question.isAnswerCorrect()) {
        answers.correctAnswers++;
        totalReachedPoints += question.body;
        totalCorrectQuestions++;
      } else {
        answers.mistakes++;
      }
      if (question.userAnswer >= 0) {
        answers.answered++;
      }
    }

    // With the tables in Question, 43 of 50 points passes: 43 gives FULFILLED and 42 gives
    // NOT_FULFILLED.
    if (totalReachedPoints >= Question.getGroupNecessaryPoints(groupCode)) { // splneno
      resultCode = FULFILLED;
    } else {
      resultCode = NOT_FULFILLED;
    }

    return true;
  }

  /**
   * Sums num over all categories, so after calculateResults it equals questionArr.length.
   */
  public int getTotalAnswersNum() {
    int sum = 0;
    for (int i=0; i<answersByCatArr.length; i++) sum += answersByCatArr[i].num;
    return sum;
  }

  public int getTotalCorrectAnswersNum() {
    int sum = 0;
    for (int i=0; i<answersByCatArr.length; i++) sum += answersByCatArr[i].correctAnswers;
    return sum;
  }

  public int getTotalMistakesNum() {
    int sum = 0;
    for (int i=0; i<answersByCatArr.length; i++) sum += answersByCatArr[i].mistakes;
    return sum;
  }

  public int getTotalAnswerredNum() {
    int sum = 0;
    for (int i=0; i<answersByCatArr.length; i++) sum += answersByCatArr[i].answered;
    return sum;
  }

  /**
   * Takes a CAT_ code, not an index: CAT_1 returns slot 0.
   */
  public AnswersByCat getAnswersByCat(int category) {
    return answersByCatArr[Question.getCategoryOrder(category)];
  }

  /**
   * Falls back to UNANSWERED when the key has never been saved.
   */
  public static void readPreferences(SharedPreferences prefs) {
    questionChoose = prefs.getInt(QUESTION_CHOOSE_KEY, UNANSWERED);
  }

  /**
   * Updates the static value before writing, so the new choice applies at once even if the commit
   * does not succeed.
   */
  public static void savePreferences(Context context, int questionChooseValue) {
    questionChoose = questionChooseValue;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(QUESTION_CHOOSE_KEY, questionChoose);
    editor.commit();
  }

}
