/*
 * Holds one test question with its state for a single test run, plus static tables and lookups
 * keyed by group code and category. The constructor gives answerOrder an identity order.
 * mixAnswerOrder shuffles the filled answer slots, getMixed_vText and getMixed_vFile read answers
 * through that order, and getMixed_spravne maps the stored correct slot to its shuffled 1-based
 * position, which isAnswerCorrect compares with userAnswer. serializeAnswerOrder and
 * parseAnswerOrder turn the order into a comma-separated string and back. toJson and fromJson move
 * the whole object through Gson.
 */
package cz.raltaria.autoskola.json;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.utils.OtherUtils;

import java.io.Serializable;

/**
 * One test question as stored in the database and exchanged as JSON through Gson. Answer slots run
 * 0..MAX_ANSWERS-1 in vText/vFile, and the filled ones must be contiguous from slot 0.
 */
public class Question implements Serializable {
  public long id = -1; // id otazky v databazi
  public int questionId = -1; // id otazky, aby se dala poznat otazka zobrazena na vice skupinach
  public int kategorie = -1;
  public int kategorie2 = -1;
  public int podKategorie = -1;
  public int podKategoriePP = -1;
  public String zadaniText = "";
  public String zadaniFile = "";
  /**
   * Both arrays have MAX_ANSWERS entries and start as empty strings, not null, because
   * mixAnswerOrder calls isEmpty on each slot until it reaches the first empty one.
   */
  public String[] vText = { "", "", "", "", "" };
  public String[] vFile = { "", "", "", "", "" };
  /**
   * Only spravne[0] is read in this code. It is the 1-based stored slot of the correct answer, so
   * 3 means vText[2].
   */
  public int[] spravne = { -1, -1, -1, -1, -1 };
  public int body = -1;
  public int placena = -1;
  public int demoTest = -1;
  public String vysvetleni = "";
  public int stav = -1;
  public int obtiznost = -1;
  public int skupina = -1;

  /**
   * Streak counters kept by Test.incrementInTestQuestions. inTestNum counts consecutive correct
   * answers and is reset to 0 by a wrong one. inTestBad counts consecutive wrong answers and is
   * reset to 0 by a correct one.
   */
  public int inTestNum = 0;
  public int inTestBad = 0;
  public int rowType = 0;

  public boolean isFavourite = false;

  public static final int TYPE_QUESTION             = 0;

  public static final int ROW_TYPES_NUM = 1; // pocet ruznych typu radek pro spravne zobralovani

  public static final int MAX_ANSWERS = 5;  // maximum moznych odpovedi na otazku

  public static final String QUESTION_TITLE_PIC_PATH = "single";
  public static final String QUESTION_ANSWER_PIC_PATH = "tripple";
  public static final String QUESTION_TITLE_VIDEO_PATH = "single_anim";

  // kategorie otazek
  public static final int CAT_ALL = 0;
  public static final int CAT_1 = 1;
  public static final int CAT_2 = 2;
  public static final int CAT_3 = 3;
  public static final int CAT_4 = 4;
  public static final int CAT_5 = 5;
  public static final int CAT_6 = 6;
  public static final int CAT_7 = 7;
  /**
   * Size of the per-category arrays in Test, whose slots are indexed by getCategoryOrder; it is
   * not a category itself.
   */
  public static final int CAT_NUM = 8;
  public static final int CAT_V = 9;

  /**
   * Unknown codes, CAT_NUM included, give an empty string rather than an exception;
   * getShortCategoryString uses the same mapping with the short resources.
   */
  public static String getCategoryString(Context context, int cat) {
    switch (cat) {
      case CAT_ALL: return context.getString(R.string.question_all);
      case CAT_1: return context.getString(R.string.category1);
      case CAT_2: return context.getString(R.string.category2);
      case CAT_3: return context.getString(R.string.category3);
      case CAT_4: return context.getString(R.string.category4);
      case CAT_5: return context.getString(R.string.category5);
      case CAT_6: return context.getString(R.string.category6);
      case CAT_7: return context.getString(R.string.category7);
      case CAT_V: return context.getString(R.string.categoryV);
      default: return "";
    }
  }

  public static String getShortCategoryString(Context context, int cat) {
    switch (cat) {
      case CAT_ALL: return context.getString(R.string.question_all);
      case CAT_1: return context.getString(R.string.category1_short);
      case CAT_2: return context.getString(R.string.category2_short);
      case CAT_3: return context.getString(R.string.category3_short);
      case CAT_4: return context.getString(R.string.category4_short);
      case CAT_5: return context.getString(R.string.category5_short);
      case CAT_6: return context.getString(R.string.category6_short);
      case CAT_7: return context.getString(R.string.category7_short);
      case CAT_V: return context.getString(R.string.categoryV_short);
      default: return "";
    }
  }
  /**
   * Each entry is a distinct power of two, so several can be OR-ed into one mask and each tested
   * separately with a bitwise AND. There are seven entries, as many as there are group codes.
   */
  public static final int[] GROUP_BIT_FILTER = { 1, 2, 8, 32, 4, 16, 64 };

  // skupiny otazek
  public static final int GROUP_A = 0;
  public static final int GROUP_B = 1;
  public static final int GROUP_C = 2;
  public static final int GROUP_D = 3;
  public static final int GROUP_BE = 4;
  public static final int GROUP_CE = 5;
  public static final int GROUP_DE = 6;

  public static String getGroupNameString(Context context, int groupCode) {
    switch (groupCode) {
      case GROUP_A: return context.getString(R.string.group_A);
      case GROUP_B: return context.getString(R.string.group_B);
      case GROUP_C: return context.getString(R.string.group_C);
      case GROUP_D: return context.getString(R.string.group_D);
      case GROUP_BE: return context.getString(R.string.group_BE);
      case GROUP_CE: return context.getString(R.string.group_CE);
      case GROUP_DE: return context.getString(R.string.group_DE);
      default: return "";
    }
  }

  public static String getGroupDescriptionString(Context context, int groupCode) {
    switch (groupCode) {
      case GROUP_A: return context.getString(R.string.group_description_A);
      case GROUP_B: return context.getString(R.string.group_description_B);
      case GROUP_C: return context.getString(R.string.group_description_C);
      case GROUP_D: return context.getString(R.string.group_description_D);
      case GROUP_BE: return context.getString(R.string.group_description_BE);
      case GROUP_CE: return context.getString(R.string.group_description_CE);
      case GROUP_DE: return context.getString(R.string.group_description_DE);
      default: return "";
    }
  }


  /**
   * The group tables below are indexed by group code (GROUP_A = 0 to GROUP_DE = 6), so each must
   * keep seven entries in that order. Passing needs 43 of the 50 points in GROUP_MAX_POINTS.
   */
  private static final int GROUP_NECESSARY_POINTS[] = {
      43, // A
      43, // B
      43, // C
      43, // D
      43, // BE
      43, // CE
      43, // DE
  };

  public static final int[] GROUP_QUESTIONS = {
      25, // A
      25, // B
      25, // C
      25, // D
      25, // BE
      25, // CE
      25, // DE
  };

  public static final int GROUP_TIME_LIMIT[] = {
      30, // A
      30, // B
      30, // C
      30, // D
      30, // BE
      30, // CE
      30, // DE
  };

  public static final int GROUP_MAX_POINTS[] = {
      50, // A
      50, // B
      50, // C
      50, // D
      50, // BE
      50, // CE
      50, // DE
  };

  /**
   * Converts minutes to seconds: 30 * 60 = 1800 for every group. An out-of-range group code throws
   * ArrayIndexOutOfBoundsException, which is caught here, and 0 is returned.
   */
  public static long getTestTimeLimitSec(int groupCode) {
    try {
      return GROUP_TIME_LIMIT[groupCode] * 60;
    } catch (Exception e) {
      return 0;

    }
  }

  public static long getTestQuestionNum(int groupCode) {
    try {
      return GROUP_QUESTIONS[groupCode];
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Turns a CAT_ code into a zero-based index: CAT_1 gives 0, CAT_7 gives 6, and CAT_ALL gives -1.
   */
  public static int getCategoryOrder(int cat) {
    return cat - CAT_1;
  }

  public int[] answerOrder = null; // order array of possible answers
  public int userAnswer = -1;

  public boolean validate() {
    return true;
  }

  /**
   * Field initializers, including answerOrder = null, run before this body, so a new instance
   * holds the identity order set here. DEFAULT_ANSWER_ORDER is static, so it is already
   * initialized by then even though it is declared further down.
   */
  public Question() {
    copyDefaultAnswerOrder();
  }

  /*********************************************************************************
   * Create answer order arrays. Fill in default order again.
   */
  private void copyDefaultAnswerOrder() {
    // Builds a fresh array and fills it element by element, so each question owns its order and
    // shuffling one never touches DEFAULT_ANSWER_ORDER.
    this.answerOrder = new int[DEFAULT_ANSWER_ORDER.length];
    for (int i=0; i<DEFAULT_ANSWER_ORDER.length; i++) {
      this.answerOrder[i] = DEFAULT_ANSWER_ORDER[i];
    }
  }


  /**
   * Rows are group codes and columns are category orders, with CAT_1 in column 0. Each row sums to
   * 10+3+4+3+2+2+1 = 25, which matches GROUP_QUESTIONS.
   */
  public static final int[] GROUP_QUESTION_STRUCTURE[] = {
      {10, 3, 4, 3, 2, 2, 1}, // A 25
      {10, 3, 4, 3, 2, 2, 1}, // B 25
      {10, 3, 4, 3, 2, 2, 1}, // C 25
      {10, 3, 4, 3, 2, 2, 1}, // D 25
      {10, 3, 4, 3, 2, 2, 1}, // BE 25
      {10, 3, 4, 3, 2, 2, 1}, // CE 25
      {10, 3, 4, 3, 2, 2, 1}, // DE - 25
  };

  /**
   * An unknown group code gives 999999, which is more than GROUP_MAX_POINTS allows, so
   * Test.calculateResults then reports NOT_FULFILLED.
   */
  public static int getGroupNecessaryPoints(int groupCode) {
    try {
      return GROUP_NECESSARY_POINTS[groupCode];
    } catch (Exception e) {
      e.printStackTrace();
      return 999999;
    }
  }

  /**
   * Uses the same minutes-to-seconds conversion as getTestTimeLimitSec, but an invalid group code
   * returns 30 instead of 0.
   */
  public static int getGroupTimeLimitSeconds(int groupCode) {
    try {
      return GROUP_TIME_LIMIT[groupCode] * 60;
    } catch (Exception e) {
      e.printStackTrace();
      return 30;
    }
  }

  /**
   * Example: GROUP_B with CAT_3 reads GROUP_QUESTION_STRUCTURE[1][2] = 4. Any out-of-range index
   * is caught and 30 is returned.
   */
  public static int getQuestionNumInTest(int groupCode, int category) {

    try {
      return GROUP_QUESTION_STRUCTURE[groupCode][getCategoryOrder(category)];
    } catch (Exception e) {
      e.printStackTrace();
      return 30;
    }
  }

  private static final int DEFAULT_ANSWER_ORDER[]  = {0, 1, 2, 3, 4};
  /*********************************************************************************
   * Mix order of possible answers.
   */
  public void mixAnswerOrder() {
    // Scans for the last filled slot and stops at the first slot whose text and file are both
    // empty; with three answers, lastAnswerIndex ends at 2. With no answers it stays 0, so a
    // one-element order is still built.
    int lastAnswerIndex = 0;
    for (int i=0; i<MAX_ANSWERS; i++) {
      if (!vText[i].isEmpty() || !vFile[i].isEmpty()) {
        lastAnswerIndex =  i; // because begin with 0
      } else {
        break;
      }
    }
    // fill in order
    int[] order = new int[lastAnswerIndex +1];
    for (int i=0; i<=lastAnswerIndex; i++) {
      order[i] = i;
    }

    // mix it
    OtherUtils.shuffleArray(order);

    // save to variable
    for (int i=0; i<=lastAnswerIndex; i++) {
      // Only positions 0..lastAnswerIndex are overwritten. With three answers, a shuffled {2,0,1}
      // lands in answerOrder[0..2], and positions 3 and 4 keep their previous values.
      answerOrder[i] = order[i];
    }

  }

  /*********************************************************************************
   * Return possible answer after mixed its order
   * @param  index of possible answer (0..4)
   * @return answer
   */
  public String getMixed_vText(int index) {
    // index is the displayed position, and answerOrder maps it back to the stored slot. With
    // answerOrder {2,0,1,3,4}, index 0 returns vText[2].
    return vText[answerOrder[index]];
  }
  public String getMixed_vFile(int index) {
    return vFile[answerOrder[index]];
  }

  /*********************************************************************************
   * Return index of correct answer to mixed
   * @return 1-based index of the correct answer in mixed order, or -1
   */
  public int getMixed_spravne() {
    // linear search - find correct answer for mixed order
    for (int i=0; i<MAX_ANSWERS; i++) {
      // Worked case: spravne[0] = 3 (stored slot 2) and answerOrder {1,2,0,3,4} match at i = 1, so
      // the method returns display position 2. The loop reads MAX_ANSWERS entries, so answerOrder
      // must hold at least five.
      if (answerOrder[i] + 1 == spravne[0]) {
        return i + 1;
      }
    }
    return -1;
  }

  /**
   * userAnswer must use the same 1-based display numbering that getMixed_spravne returns.
   */
  public boolean isAnswerCorrect() {
    return (userAnswer == getMixed_spravne());
  }

  public boolean isAnswerCorrect(int userAnswer) {
    return (userAnswer == getMixed_spravne());
  }

  public int getCategoryOrder() {
    return getCategoryOrder(kategorie);
  }

  /**
   * Writes every answerOrder entry, such as "2,0,1,3,4", then drops the trailing comma;
   * parseAnswerOrder reads this form back.
   */
  public String serializeAnswerOrder() {
    final int BUFFER_LEN = 128;
    StringBuilder buffer = new StringBuilder(BUFFER_LEN);
    for (int i=0; i<answerOrder.length; i++) {
      buffer.append(answerOrder[i]).append(",");
    }
    if (buffer.length() > 0) {
      buffer.setLength(buffer.length() - 1);
    }
    return buffer.toString().trim();
  }

  /**
   * Parses the serializeAnswerOrder form and only returns the result; answerOrder is not assigned
   * here. Fewer than five parts, or any part that Integer.parseInt rejects, gives the static
   * DEFAULT_ANSWER_ORDER array itself rather than a copy.
   */
  public int[] parseAnswerOrder(String str) {
    int out[];
    try {
    String[] parts;
    parts = str.split(",");
    if (parts == null || parts.length < 5) {
      out = DEFAULT_ANSWER_ORDER;
    } else {
      out = new int[parts.length];
      for (int i = 0; i < parts.length; i++) {
        out[i] = Integer.parseInt(parts[i]);
      }
    }
    } catch (NumberFormatException e) {
      e.printStackTrace();
      out = DEFAULT_ANSWER_ORDER;
    }

    return out;
  }

  /**
   * The ", " separators and trailing separator make this unreadable by parseAnswerOrder, because
   * Integer.parseInt rejects " 1". Use serializeAnswerOrder for storage.
   */
  public String answerOrderToString() {
    String out = "";
    for (int i=0; i<answerOrder.length; i++) {
      out += answerOrder[i] + ", ";
    }
    return out;
  }

  /**
   * Afterwards isAnswerCorrect() holds, since userAnswer then equals getMixed_spravne().
   */
  public void setCorrectAnswer() {
    userAnswer = getMixed_spravne();
  }

  /**
   * Returns true only for a non-empty file name ending in .mp4 in any letter case, such as
   * "clip.MP4".
   */
  public boolean hasVideo() { // vrati true/false, jestli k otazce existuje video
    if (zadaniFile == null) {
      return false;
    } else {
      if (zadaniFile.isEmpty()) {
        return false;
      } else {
        return (zadaniFile.toLowerCase().endsWith(".mp4"));
      }
    }
  }

  // JSON io
  public static String toJson(Question q) {
    try {
      // serializeNulls writes null fields as explicit JSON nulls instead of dropping them. Any
      // failure is printed and an empty string is returned.
      return new GsonBuilder().serializeNulls().create().toJson(q);
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }

  /**
   * Any parse failure returns null, so callers must check the result. Gson uses the public
   * no-argument constructor, so keys absent from the JSON keep their declared defaults.
   */
  public static Question fromJson(String jsonString) {
    try {
      return new Gson().fromJson(jsonString, Question.class);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Unknown group codes return -1; getGroupIconResId maps the other set of drawables the same way.
   */
  public static int getGroupIcon3ResId(Context context, int groupCode) {
    switch (groupCode) {
      case Question.GROUP_A: return R.drawable.group_logo_a3;
      case Question.GROUP_B: return R.drawable.group_logo_b3;
      case Question.GROUP_C: return R.drawable.group_logo_c3;
      case Question.GROUP_D: return R.drawable.group_logo_d3;
      case Question.GROUP_BE: return R.drawable.group_logo_be3;
      case Question.GROUP_CE: return R.drawable.group_logo_ce3;
      case Question.GROUP_DE: return R.drawable.group_logo_de3;
      default: return  -1;
    }
  }

  public static int getGroupIconResId(Context context, int groupCode) {
    switch (groupCode) {
      case Question.GROUP_A: return R.drawable.group_logo_a;
      case Question.GROUP_B: return R.drawable.group_logo_b;
      case Question.GROUP_C: return R.drawable.group_logo_c;
      case Question.GROUP_D: return R.drawable.group_logo_d;
      case Question.GROUP_BE: return R.drawable.group_logo_be;
      case Question.GROUP_CE: return R.drawable.group_logo_ce;
      case Question.GROUP_DE: return R.drawable.group_logo_de;
      default: return  -1;
    }
  }

}
