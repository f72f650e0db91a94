/*
 * Shows the questions of one category and group, taken from the launching Intent, as a scrollable
 * list. A QuestionFilter bound to that pair is loaded at creation. The list is fetched through
 * GetQuestionListAsync, and each successful fetch replaces the adapter data and lights the filter
 * icon when a filter is applied. Confirming the filter dialog, or long-pressing the filter area to
 * reset the filter, runs the same fetch again. On destroy the filter is saved together with the
 * current first visible row, which is read back at the next creation so the list reopens where it
 * was left.
 */
package cz.raltaria.autoskola.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import cz.raltaria.autoskola.Constants;
import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.adapters.QuestionListAdapter;
import cz.raltaria.autoskola.api.GetQuestionListAsync;
import cz.raltaria.autoskola.api.LanguageHelper;
import cz.raltaria.autoskola.api.LocaleHelper;
import cz.raltaria.autoskola.dlgs.QuestionFilterDlg;
import cz.raltaria.autoskola.json.Question;
import cz.raltaria.autoskola.json.QuestionFilter;
import cz.raltaria.autoskola.listener.OkCancelListener;
import cz.raltaria.autoskola.listener.Result;
import cz.raltaria.autoskola.utils.OtherUtils;

import java.util.ArrayList;

public class ActivityQuestionList extends FragmentActivity
{

    /**
     * Request code under which the question viewer is started; onActivityResult routes results
     * with this code to onQuestionViewerFinish.
     */
    public static final int ACTIVITY_QUESTION_VIEWER = 12000;

    private int category = 0;
    private int groupCode = -1;
    /**
     * Row to restore on the first fetch after creation. onOK passes it once and then resets it to
     * -1, so later reloads caused by filter changes get -1 instead of the saved row.
     */
    private int lastFirstVisibleItem = -1;
    private QuestionFilter filter = new QuestionFilter();
    private ArrayList<Question> list = new ArrayList<>();
    private QuestionListAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_list);

        readPreferences();

        LanguageHelper.onCreate(this);

        Intent i = getIntent();
        // Bundle.getInt yields 0 for a missing key, so an absent category or group code becomes 0,
        // not the -1 field default.
        category = i.getExtras().getInt(ChooseActionActivity.KEY_CATEGORY);
        groupCode = i.getExtras().getInt(ChooseActionActivity.KEY_GROUP_CODE);

        // Category and group are copied into the filter before load() and loadFirstVisibleItem()
        // are called, so both run with this pair already set.
        filter.category = category;
        filter.groupCode = groupCode;
        filter.load(this);
        lastFirstVisibleItem = filter.loadFirstVisibleItem(this);

        ListView listView = findViewById(R.id.list);
        listView.setAdapter(adapter = new QuestionListAdapter(this, listView, groupCode, category));

        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider_default)));
        listView.setDividerHeight(Constants.LIST_DIVIDER_HEIGHT);

        setListeners();
        setTitle();
        getQuestionListAsync();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.setLanguage(base));
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case ACTIVITY_QUESTION_VIEWER:
                onQuestionViewerFinish(data);
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        ListView listView = findViewById(R.id.list);
        // Saves the filter together with the current top row, which the next onCreate restores
        // through loadFirstVisibleItem.
        filter.save(this, listView.getFirstVisiblePosition());
    }

    @Override
    public void onBackPressed()
    {
        dismissActivity();
    }

    public void onBackButtonPressed(View v)
    {
        dismissActivity();
    }

    public void onFilterPressed(View v)
    {
        new QuestionFilterDlg(this, filter, new QuestionFilterDlg.OKListener() {
            @Override
            public void okPressed()
            {
                getQuestionListAsync();
            }
        }).show();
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

    private void setListeners()
    {
        LinearLayout ll = findViewById(R.id.filter);
        ll.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view)
            {
                OtherUtils.vibrate(ActivityQuestionList.this,Constants.LONG_CLICK_VIBRATE_TIME);
                // Resets the filter and reloads at once, without opening the dialog.
                filter.reset();
                getQuestionListAsync();
                return true;
            }
        });
    }

    private void setTitle()
    {
        TextView tv = findViewById(R.id.groupName);
        tv.setText(Question.getGroupNameString(this, groupCode));
        tv = findViewById(R.id.titleName);
        tv.setText(Question.getShortCategoryString(this, category));
    }

    private void getQuestionListAsync()
    {
        new GetQuestionListAsync(this, filter, new OkCancelListener()
        {
            @Override
            public void onOK(Result result)
            {
                // The task's result data is cast to the question list, and the adapter also
                // receives the pending scroll row.
                list = (ArrayList<Question>) result.getData();
                adapter.notifyChanges(list, lastFirstVisibleItem);
                lastFirstVisibleItem = -1;

                ImageView filterImage = findViewById(R.id.filterImage);
                filterImage.setActivated(filter.isFilterApplied());
            }

            @Override
            public void onCancel(Result result)
            {
                OtherUtils.toast(ActivityQuestionList.this, getString(R.string.error_DatabaseReadError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
                // A failed read toasts an error and closes the screen, since there is no list to
                // show.
                dismissActivity();
            }
        }).execute();
    }

    private void onQuestionViewerFinish(Intent data)
    {
        try
        {
            // Rows are redrawn on every return from the viewer, before the scroll check.
            adapter.notifyDataSetChanged();

            // Scrolling happens only when the viewer reported both extras, though only the order
            // is read. A null data Intent throws here, and the catch below swallows it.
            if (data.hasExtra(ActivityQuestionViewer.LAST_ORDER_KEY) && data.hasExtra(ActivityQuestionViewer.LAST_ID_KEY))
            {
                ListView lv = findViewById(R.id.list);
                int firstPosition = lv.getFirstVisiblePosition();
                int lastPosition = lv.getLastVisiblePosition();
                int lastItemOrder = data.getIntExtra(ActivityQuestionViewer.LAST_ORDER_KEY, -1);
                // The returned order is compared with the visible row range. With rows 10 to 18 on
                // screen, order 25 selects row 25, while order 12 leaves the list where it is.
                if (lastItemOrder < firstPosition || lastItemOrder > lastPosition)
                {
                    adapter.setSelection(lastItemOrder);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
