/*
 * Holds the list filter and sort settings for one group and category. It persists sortBy,
 * difficulty and the first visible list position in the default SharedPreferences, under keys
 * suffixed with groupCode and category. It also turns a difficulty level into an offset and limit
 * over a category's question count. groupCode and category must be set before load,
 * loadFirstVisibleItem or save, because they choose the keys. getOffset and getLimit each
 * recompute the easyBorder and diffBorder fields from the count passed in.
 */
package cz.raltaria.autoskola.json;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.Serializable;

public class QuestionFilter implements Serializable {

  /**
   * Test.matchesFilter handles only WRONG, CORRECT and ALL.
   */
  public static final int FAVOURITE = 4;
  public static final int WRONG = 5;
  public static final int CORRECT = 6;
  public static final int UNANSWERED = 7;
  public static final int BAD_ANSWERED = 8;
  public static final int ALL = 0; // take all


  public int difficulty = 0;
  public int groupCode = -1;
  public int category = -1;
  public int sortBy = SORT_ID;
  public String anyText = "";
  public boolean isForTest = false;

  public static final int DIFFICULTY_EASY = 1;
  public static final int DIFFICULTY_MEDIUM = 2;
  public static final int DIFFICULTY_DIFF = 3;

  public static final int SORT_ID = 0;
  public static final int SORT_DIFF_ASC = 1;
  public static final int SORT_DIFF_DESC = 2;
  public static final int SORT_RANDOM = 3;

  private static final double EASY_BORDER = 0.2; // jak velka cast (procento) otazek jsou jednoducah
  private static final double DIFF_BORDER = 0.2; // jak velka cast (procento) otazek je naopak obtizna



  public static final String KEY_SORT_BY = "QuestionFilter.sortBy";
  public static final String KEY_SORT_DIFFICULTY = "QuestionFilter.difficulty";
  public static final String KEY_FIRST_VISIBLE_ITEM = "QuestionFilter.firstVisibleItem";

  /**
   * Example: KEY_SORT_BY with group 1 and category 3 gives "QuestionFilter.sortBy_1_3".
   */
  private static String getPrefName(String key, int groupCode, int category) {
    return key + "_" + groupCode + "_" + category;
  }

  /**
   * Missing keys default to 0, which means SORT_ID and no difficulty filter.
   */
  public boolean load(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    sortBy = prefs.getInt(getPrefName(KEY_SORT_BY, groupCode, category), 0);
    difficulty = prefs.getInt(getPrefName(KEY_SORT_DIFFICULTY, groupCode, category), 0);
    return true;
  }

  /**
   * Returns -1 when nothing has been saved for this group and category.
   */
  public int loadFirstVisibleItem(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getInt(getPrefName(KEY_FIRST_VISIBLE_ITEM, groupCode, category), -1);
  }

  public boolean save(Context context, int firstVisibleItem) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(getPrefName(KEY_SORT_BY, groupCode, category), sortBy);
    editor.putInt(getPrefName(KEY_SORT_DIFFICULTY, groupCode, category), difficulty);
    editor.putInt(getPrefName(KEY_FIRST_VISIBLE_ITEM, groupCode, category), firstVisibleItem);
    // commit writes synchronously; its boolean result is not checked, and the method returns true
    // either way.
    editor.commit();
    return true;
  }

  /**
   * Leaves groupCode and category untouched, so the filter keeps its preference keys.
   */
  public void reset() {
    isForTest = false;
    difficulty = 0;
    sortBy = SORT_ID;
    anyText = "";
  }

  /**
   * sortBy and isForTest do not count as applied filters.
   */
  public boolean isFilterApplied() {
    if (!anyText.isEmpty()) return true;
    if (difficulty != 0) return true;
    return false;
  }

  private int easyBorder = -1;
  private int diffBorder = -1;
  /**
   * Rounds to the nearest integer by adding 0.5 and truncating: 50 questions give easyBorder 10
   * and diffBorder (int)40.5 = 40. With fewer than three questions nothing is computed and false
   * is returned.
   */
  private boolean calculateBorders(int questionsInCategory) {
    if (questionsInCategory < 3) return false;
    easyBorder = (int) (EASY_BORDER * questionsInCategory + 0.5);
    diffBorder = (int) (( 1.0 - DIFF_BORDER ) * questionsInCategory + 0.5);
    return true;
  }

  /**
   * With 50 questions, easy gives offset 0 and limit 10, medium gives offset 10 and limit 30, and
   * difficult gives offset 40 with the 100000 limit, which covers the remaining 10. No difficulty,
   * or fewer than three questions, gives offset 0 and the large limit.
   */
  public int getOffset(int questionsInCategory) {
    if (!calculateBorders(questionsInCategory)) return 0;
    switch (difficulty) {
      case DIFFICULTY_EASY: return 0;
      case DIFFICULTY_MEDIUM: return easyBorder;
      case DIFFICULTY_DIFF: return diffBorder;
      default: return 0;
    }
  }

  public int getLimit(int questionsInCategory) {
    if (!calculateBorders(questionsInCategory)) return 100000; // some big enough number
    switch (difficulty) {
      case DIFFICULTY_EASY: return easyBorder;
      case DIFFICULTY_MEDIUM: return diffBorder - easyBorder;
      default: return 100000;
    }
  }

}
