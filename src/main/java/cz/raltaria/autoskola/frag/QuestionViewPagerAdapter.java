/*
 * Supplies one QuestionViewFrag per question in the array to a pager. Each page is built from the
 * array element, the fixed viewType, the current viewQuestionMode and the shared listener.
 * getItemPosition always returns POSITION_NONE, so a data-set change rebuilds every page and a
 * mode set through setQuestionViewMode takes effect.
 */
package cz.raltaria.autoskola.frag;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import cz.raltaria.autoskola.json.Question;

/**
 * Adapter stranek s otazkami, kazda stranka zobrazuje jednu otazku
 */
public class QuestionViewPagerAdapter extends FragmentStatePagerAdapter {

    private Activity activity = null;
    private Question[] questionArr = null;
    private int viewType = 2;
    /**
     * Stays 0 until setQuestionViewMode is called; only pages built afterwards get the new value.
     */
    private int viewQuestionMode = 0;
    private QuestionViewFrag.OnDataChangedListener listener = null;
    private FragmentManager fragmentManager = null;

    @Override
    public int getItemPosition(Object object)   {
        // Reporting every page as gone forces the pager to recreate the fragments on
        // notifyDataSetChanged instead of keeping stale ones.
        return POSITION_NONE;
    }

    public QuestionViewPagerAdapter(FragmentManager fm, Activity activity, Question[] questionArr, int viewType, QuestionViewFrag.OnDataChangedListener listener) {
        super(fm);
        this.viewType = viewType;
        this.activity = activity;
        this.questionArr = questionArr;
        this.listener = listener;
        this.fragmentManager = fm;
    }

    /**
     * Vraci fragment na kterem je objekt otazky
     */
    @Override
    public Fragment getItem(int position) {
        // A new fragment is created on each call and given the array element itself. Answer taps
        // in that fragment write userAnswer into this same object unless it was replaced by a
        // database load.
        QuestionViewFrag frag = new QuestionViewFrag();
        Question pageQuestion = questionArr[position];
        frag.setData(pageQuestion, viewType , viewQuestionMode, listener);
        return frag;
    }

    /**
     * Navrati pocet otazek
     * @return
     */
    @Override
    public int getCount() {
        // A null array yields an empty pager rather than an exception.
        if (questionArr == null) return 0;
        return questionArr.length;
    }


    /**
     * Ulozeni configurace
     * @param viewQuestionMode  zpusob zobrazeni odpovedi
     */
    public void setQuestionViewMode(int viewQuestionMode) {
        this.viewQuestionMode = viewQuestionMode;
    }

    public void setVisibility(boolean visibility) {
    }
}
