/*
 * Builds a serializable snapshot of a finished test to send elsewhere. It copies the group,
 * timing, result and score from a Test, adds the brand, locale abbreviation, licence hash, app
 * version and email, and wraps each question in a QuestionForSend.
 */
package cz.raltaria.autoskola.json;

import cz.raltaria.autoskola.Constants;
import cz.raltaria.autoskola.api.LanguageHelper;
import cz.raltaria.autoskola.api.Licence;

import java.io.Serializable;

public class TestForSend implements Serializable {

    /** Group code */
    public int groupCode;

    /** Start time */
    public long startTime;

    /** Test duration */
    public long duration;

    /** Result code */
    public int resultCode;

    /** Brand */
    public String brand;

    /** Language */
    public String language;

    /** MD5 hash */
    public String hash;

    /** App version */
    public int versionCode;

    /** User email */
    public String email;

    public int correctAnswers;
    public int answersNum;
    public int totalReachedPoints;

    public QuestionForSend[] questions;

    public TestForSend(Test test, int versionCode, String email) {
        groupCode = -1;
        startTime = 0;
        duration = 0;
        resultCode = -1;
        brand = "";
        language = "";
        hash = "";
        this.versionCode = 0;
        this.email = "";
        correctAnswers = 0;
        answersNum = 0;
        totalReachedPoints = 0;
        questions = null;

        groupCode = test.groupCode;
        startTime = test.startTime;
        duration = test.duration;
        resultCode = test.resultCode;
        brand = Constants.BRAND;
        language = LanguageHelper.getLocaleAbbreviation();
        hash = Licence.getMD5();
        this.versionCode = versionCode;
        this.email = email;
        correctAnswers = test.getTotalCorrectAnswersNum();
        // Requires a non-null questionArr, since its length is read before fillQuestionArr runs.
        answersNum = test.questionArr.length;
        totalReachedPoints = test.totalReachedPoints;
        fillQuestionArr(test);
    }

    private void fillQuestionArr(Test test) {
        // A null or zero-length question array leaves questions as null rather than an empty
        // array.
        if (test.questionArr == null || test.questionArr.length == 0) {
            questions = null;
            return;
        }

        questions = new QuestionForSend[test.questionArr.length];
        for (int i = 0; i < test.questionArr.length; i++) {
            // Questions are numbered from 1, so the first array element gets number 1 and the
            // third gets 3.
            questions[i] = new QuestionForSend(test.questionArr[i], i+1);
        }
    }
}
