/*
 * Shows the rules of a timed test for one group and starts it. The group code comes from the
 * launching Intent and indexes the Question tables for question count, time limit, points and
 * per-category structure, which setTexts displays. Starting checks the licence, fetches a test
 * question set through GetQuestionListAsync and opens ActivityQuestionViewer in RUN_TEST mode. A
 * RESULT_OK return is forwarded as test JSON to ActivityViewTestResult. When no trial tests
 * remain, a purchase dialog either closes this screen or returns KEY_PURCHASE to the caller.
 */
package cz.raltaria.autoskola.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.api.GetQuestionListAsync;
import cz.raltaria.autoskola.api.LanguageHelper;
import cz.raltaria.autoskola.api.Licence;
import cz.raltaria.autoskola.api.LocaleHelper;
import cz.raltaria.autoskola.dlgs.MessageDlg;
import cz.raltaria.autoskola.json.Question;
import cz.raltaria.autoskola.json.QuestionFilter;
import cz.raltaria.autoskola.listener.OkCancelListener;
import cz.raltaria.autoskola.listener.Result;
import cz.raltaria.autoskola.utils.OtherUtils;

import java.util.ArrayList;

public class ActivityRunTest extends FragmentActivity
{

    /**
     * Request code for the result screen. onActivityResult has no case for it, so that screen's
     * result is not acted on.
     */
    private static final int ACTIVITY_VIEW_TEST = 1400;

    private int groupCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_test);

        readPreferences();

        LanguageHelper.onCreate(this);

        Intent i = getIntent();
        // Bundle.getInt returns 0 for a missing key, so groupCode then becomes 0, not the -1
        // default. setTexts indexes arrays with it right after.
        groupCode = i.getExtras().getInt(ChooseActionActivity.KEY_GROUP_CODE);

        setTexts();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.setLanguage(base));
    }

    @Override
    public void onBackPressed()
    {
        dismissActivity();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // The viewer is started under ActivityQuestionList's request code, so its result is
            // matched by that constant here. Only RESULT_OK leads to the result screen.
            case ActivityQuestionList.ACTIVITY_QUESTION_VIEWER:
                if (resultCode == Activity.RESULT_OK)
                    {openTestResults(data);}
                break;
        }
    }

    public void onBackButtonPressed(View v)
    {
        dismissActivity();
    }

    public void onStartTestPressed(View v)
    {
        final QuestionFilter filter = new QuestionFilter();
        filter.groupCode = groupCode;
        // groupCode and isForTest are the only filter fields set; the rest keep QuestionFilter's
        // defaults.
        filter.isForTest = true;

        // pokud neni aplikace plna, overime kolik testu mohu spustit
        if (!Licence.isFullVersion())
        {
            // The full version skips this check entirely. With zero or fewer remaining tests, the
            // purchase dialog is shown and no questions are loaded.
            if (Licence.getRemainingTestNum(this) <= 0)
            {
                openPurchaseDlg();
                return;
            }
        }

        new GetQuestionListAsync(this, filter, new OkCancelListener()
        {
            @Override
            public void onOK(Result result)
            {
                ArrayList<Question> questionList = (ArrayList<Question>) result.getData();
                try
                {
                    Intent i = new Intent(ActivityRunTest.this, ActivityQuestionViewer.class);
                    i.putExtra(ChooseActionActivity.KEY_CATEGORY, Question.CAT_ALL);
                    i.putExtra(ChooseActionActivity.KEY_GROUP_CODE, groupCode);
                    i.putExtra(ActivityQuestionViewer.VIEW_TYPE_KEY, ActivityQuestionViewer.RUN_TEST);
                    // The question list travels as one string built by getQuestionArrayString, and
                    // the viewer starts at position 0 with category CAT_ALL.
                    i.putExtra(ActivityQuestionViewer.QUESTIONS_KEY, ActivityQuestionViewer.getQuestionArrayString(questionList));
                    i.putExtra(ActivityQuestionViewer.QUESTION_POS_KEY, 0);
                    startActivityForResult(i, ActivityQuestionList.ACTIVITY_QUESTION_VIEWER);
                }
                catch (Exception e)
                {
                    // Any failure while building or starting the Intent is only printed, and the
                    // user stays on this screen.
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel(Result result)
            {
                // Unlike the question list screen, a read error here only shows a toast and keeps
                // this screen open.
                OtherUtils.toast(ActivityRunTest.this, getString(R.string.error_DatabaseReadError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
            }
        }).execute();
    }

    private void readPreferences()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityMain.setKeepScreenOn(this, prefs.getBoolean(ActivityMain.KEY_KEEP_SCREEN_ON, false));
    }

    private void dismissActivity()
    {
        finish();
    }

    private void setTexts()
    {
        TextView tv = findViewById(R.id.titleName);
        tv.setText(Question.getGroupNameString(this, groupCode));
        tv = findViewById(R.id.groupDescription);
        tv.setText(Question.getGroupDescriptionString(this, groupCode));
        tv = findViewById(R.id.questionNumber);
        // Each GROUP_ table is indexed by groupCode, so groupCode must be a valid index for all of
        // them. GROUP_QUESTION_STRUCTURE[groupCode] must hold at least seven counts, one for each
        // line from cat1 to cat7.
        tv.setText(String.format(getString(R.string.run_test_quest_num), Question.GROUP_QUESTIONS[groupCode]));
        tv = findViewById(R.id.timeLimit);
        tv.setText(String.format(getString(R.string.run_test_time_limit), Question.GROUP_TIME_LIMIT[groupCode]));
        tv = findViewById(R.id.maxPoints);
        tv.setText(String.format(getString(R.string.run_test_max_points), Question.GROUP_MAX_POINTS[groupCode]));
        tv = findViewById(R.id.necessaryPoints);
        // Necessary points come from a method rather than a table like the other values.
        tv.setText(String.format(getString(R.string.run_test_necessary_points), Question.getGroupNecessaryPoints(groupCode)));
        tv = findViewById(R.id.cat1);
        tv.setText(String.format(getString(R.string.run_test_cat1), Question.GROUP_QUESTION_STRUCTURE[groupCode][0]));
        tv = findViewById(R.id.cat2);
        tv.setText(String.format(getString(R.string.run_test_cat2), Question.GROUP_QUESTION_STRUCTURE[groupCode][1]));
        tv = findViewById(R.id.cat3);
        tv.setText(String.format(getString(R.string.run_test_cat3), Question.GROUP_QUESTION_STRUCTURE[groupCode][2]));
        tv = findViewById(R.id.cat4);
        tv.setText(String.format(getString(R.string.run_test_cat4), Question.GROUP_QUESTION_STRUCTURE[groupCode][3]));
        tv = findViewById(R.id.cat5);
        tv.setText(String.format(getString(R.string.run_test_cat5), Question.GROUP_QUESTION_STRUCTURE[groupCode][4]));
        tv = findViewById(R.id.cat6);
        tv.setText(String.format(getString(R.string.run_test_cat6), Question.GROUP_QUESTION_STRUCTURE[groupCode][5]));
        tv = findViewById(R.id.cat7);
        tv.setText(String.format(getString(R.string.run_test_cat7), Question.GROUP_QUESTION_STRUCTURE[groupCode][6]));
    }

    private void openTestResults(Intent result)
    {
        try
        {
            Intent i = new Intent(this, ActivityViewTestResult.class);
            // Only the test JSON string is forwarded. A result Intent without extras throws here,
            // and the exception is just printed.
            i.putExtra(ActivityViewTestResult.KEY_TEST_JSON, result.getExtras().getString(ActivityViewTestResult.KEY_TEST_JSON));
            startActivityForResult(i, ACTIVITY_VIEW_TEST);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void openPurchaseDlg()
    {
        MessageDlg dialog = new MessageDlg(ActivityRunTest.this, new MessageDlg.CancelListener()
        {
            @Override
            public void cancelPressed()
            {
                // Declining the purchase closes this screen instead of leaving the user on it.
                dismissActivity();
            }
        }, new MessageDlg.OKListener()
        {
            @Override
            public void okPressed(String value)
            {
                purchaseApp();
            }
        });
        dialog.setTitle(R.string.trialDlg_Title);
        // The message shows the remaining count, which is zero or less on this path, followed by
        // the purchase question. The '?' is appended to the format string before the price from
        // ActivityMain.getPriceString is substituted.
        dialog.setMessage(getString(R.string.remaining_tests) + " " + Licence.getRemainingTestNum(this) + "\n\n" + String.format(getString(R.string.menu_purchase) + "?", ActivityMain.getPriceString()));
        dialog.setCancelButtonText(R.string.button_no);
        dialog.setOkButtonText(R.string.button_yes);
        dialog.show();
    }

    private void purchaseApp()
    {
        Intent data = new Intent();
        // The purchase is not handled here. RESULT_OK with KEY_PURCHASE set to true is returned to
        // the starting activity, and this screen finishes.
        data.putExtra(ActivityMain.KEY_PURCHASE, true);
        setResult(Activity.RESULT_OK, data);
        dismissActivity();
    }
}
