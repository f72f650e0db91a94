/*
 * Backs a ListView of driving-test questions. notifyChanges swaps in a new question list on the UI
 * thread, refreshes the rows and scrolls to a requested position, and getView fills each row from
 * that list with the question text, category, an optional title picture, a 1-based order number
 * and a background chosen from test statistics. The favourite flag is read from and written to the
 * Database on the calling thread whenever a row is filled or its favourite frame is tapped.
 * Tapping the row opens ActivityQuestionViewer with the whole current list. Both click handlers
 * find their question through the position stored as the view's tag.
 */
package cz.raltaria.autoskola.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.activities.ActivityQuestionList;
import cz.raltaria.autoskola.activities.ActivityQuestionViewer;
import cz.raltaria.autoskola.activities.ChooseActionActivity;
import cz.raltaria.autoskola.api.Database;
import cz.raltaria.autoskola.json.Question;
import cz.raltaria.autoskola.utils.OtherUtils;

import java.util.ArrayList;

public class QuestionListAdapter extends BaseAdapter {

    private Activity activity = null;
    private ListView listView = null;
    private LayoutInflater inflater = null;
    /**
     * groupCode and category are not used for display, only passed on as extras when a row opens
     * the question viewer.
     */
    private int groupCode = 0;
    private int category = 0;

    /**
     * Starts empty so getCount is 0 before the first notifyChanges; notifyChanges keeps the
     * caller's list by reference instead of copying it.
     */
    private ArrayList<Question> qList = new ArrayList<>();

    public QuestionListAdapter(Activity _activity, ListView _listView, int _groupCode, int _category) {
        activity = _activity;
        listView = _listView;
        groupCode = _groupCode;
        category = _category;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return qList.size();
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every rowType value a Question can carry, because ListView uses the type as
        // an index into its recycling pools.
        return Question.ROW_TYPES_NUM;
    }

    @Override
    public int getItemViewType(int position) {
        // ListView only hands back a convertView that was created for the same row type, so a
        // recycled view always matches this row's layout.
        return qList.get(position).rowType;
    }

    @Override
    public Object getItem(int position) {
        return qList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        int rowType = getItemViewType(position);
        // A layout is inflated only when nothing is recycled; a recycled row keeps its old
        // contents until fillQuestionRow overwrites them below.
        if (convertView == null) {
            if (rowType == Question.TYPE_QUESTION) {
                view = inflater.inflate(R.layout.row_question, null);
            }
        }
        if (rowType == Question.TYPE_QUESTION) {
            fillQuestionRow(view, position);
        }
        return view;
    }


    /**
     * Sets every widget, tag and listener on each call, because the view may be a recycled row
     * that still shows another question's data.
     */
    private void fillQuestionRow(View view, int position){
        Question q = qList.get(position);

        ((TextView) view.findViewById(R.id.questionText)).setText(q.zadaniText);

        TextView notes = view.findViewById(R.id.notes);
        notes.setText(Question.getCategoryString(activity, q.kategorie));

        ImageView singlePic = view.findViewById(R.id.singlePic);
        // An empty file name hides the picture. The else branch sets VISIBLE explicitly because a
        // recycled row may have been hidden for an earlier question.
        if (q.zadaniFile.isEmpty())
            singlePic.setVisibility(View.GONE);
        else {
            singlePic.setVisibility(View.VISIBLE);
            OtherUtils.setImageFromFile(activity, singlePic, Question.QUESTION_TITLE_PIC_PATH, q.zadaniFile, null);
        }

        ((TextView) view.findViewById(R.id.order)).setText("" + (position + 1));

        // Favourite
        RelativeLayout frame = view.findViewById(R.id.favourite);
        // Queries the database on each bind and caches the answer in the Question, and
        // onFavouritePressed later toggles based on that cached flag.
        q.isFavourite = isFavourite(q.questionId);
        frame.setActivated(q.isFavourite);
        // The position is stored as the tag so the shared click handlers can find the Question in
        // qList without capturing it.
        frame.setTag(position);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFavouritePressed(view);
            }
        });

        LinearLayout rowFrame = view.findViewById(R.id.frame);
        rowFrame.setTag(position);
        rowFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRowPressed(view);
            }
        });

        // Passing questions take precedence: with inTestNum 2 and inTestBad 1 the row gets the ok
        // background, and the bad background is used only when inTestNum is 0.
        if (q.inTestNum > 0)
            rowFrame.setBackgroundResource(R.drawable.list_row_three_states_ok);
        else if (q.inTestBad > 0)
            rowFrame.setBackgroundResource(R.drawable.list_row_three_states_bad);
        else
            rowFrame.setBackgroundResource(R.drawable.list_row_three_states);
    }

    /**
     * Opens a short-lived connection for this one lookup; if the database cannot be opened the
     * question is treated as not favourite.
     */
    private boolean isFavourite(int qId) {
        Database db = new Database();
        if (db.open(false, activity)) {
            boolean ret = db.isFavourite(qId);
            db.close();
            return ret;
        }
        return false;
    }

    /**
     * Toggles from the cached flag. setFavourite's return value becomes the new flag, and a
     * successful removeFavourite clears it. If the database fails to open the flag stays as it
     * was, and the view is still reset to match it.
     */
    private void onFavouritePressed(View view) {
        int questionPos = (Integer) view.getTag();
        Question q = qList.get(questionPos);
        if (!q.isFavourite) {
            Database db = new Database();
            if (db.open(false, activity)) {
                q.isFavourite = db.setFavourite(q.questionId);
                db.close();
            }
        } else {
            Database db = new Database();
            if (db.open(false, activity)) {
                q.isFavourite = !db.removeFavourite(q.questionId);
                db.close();
            }
        }
        view.setActivated(q.isFavourite);
    }

    /**
     * Posted with runOnUiThread so it can be called from a background thread. The list is replaced
     * before notifyDataSetChanged, and the selection is set last, so the scroll position refers to
     * the new list.
     */
    public void notifyChanges(final ArrayList<Question> _qList, final int firstPos) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                qList = _qList;
                notifyDataSetChanged();
                setSelection(firstPos);
            }
        });
    }

    /**
     * An out-of-range position falls back to the first row: firstPos 10 with 5 questions selects
     * row 0, and an empty list leaves the selection alone. Exceptions from ListView are printed
     * and swallowed.
     */
    public void setSelection(int firstPos) {
        try {
            if (qList.size() > 0) {
                if ((firstPos < 0) || (firstPos >= qList.size()))
                    listView.setSelection(0);
                else
                    listView.setSelection(firstPos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onRowPressed(View v) {
        try {
            Intent intent = new Intent(activity, ActivityQuestionViewer.class);
            intent.putExtra(ChooseActionActivity.KEY_CATEGORY, category);
            intent.putExtra(ChooseActionActivity.KEY_GROUP_CODE, groupCode);
            intent.putExtra(ActivityQuestionViewer.VIEW_TYPE_KEY, ActivityQuestionViewer.VIEW_QUESTIONS);
            // The whole current list is serialised so the viewer can page through it starting at
            // the tapped row. The result comes back to the activity under
            // ACTIVITY_QUESTION_VIEWER.
            intent.putExtra(ActivityQuestionViewer.QUESTIONS_KEY, ActivityQuestionViewer.getQuestionArrayString(qList));
            intent.putExtra(ActivityQuestionViewer.QUESTION_POS_KEY, ((Integer) v.getTag()).intValue());
            activity.startActivityForResult(intent, ActivityQuestionList.ACTIVITY_QUESTION_VIEWER);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
