/*
 * Backs a ListView of finished tests. notifyChanges replaces the list on the UI thread, and
 * getView fills each row with the group name, start time, a pass or mistake icon, the count of
 * correct answers, the points reached and a points progress bar. A row whose test was sent to the
 * server shows the sent mark and hides the group logo. Otherwise the sent mark is hidden and the
 * group logo is shown when the group has one. Tapping a row runs ShowTestInViewTestActivity, which
 * loads that test's questions from the Database in the background behind a progress dialog and, on
 * success, opens ActivityViewTestResult with the test as JSON.
 */
package cz.raltaria.autoskola.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.activities.ActivityResultsList;
import cz.raltaria.autoskola.activities.ActivityViewTestResult;
import cz.raltaria.autoskola.api.Database;
import cz.raltaria.autoskola.dlgs.SimpleProgressDlg;
import cz.raltaria.autoskola.json.Question;
import cz.raltaria.autoskola.json.Test;
import cz.raltaria.autoskola.listener.Result;
import cz.raltaria.autoskola.utils.OtherUtils;

import java.util.ArrayList;

public class TestListAdapter extends BaseAdapter {

    private Activity activity = null;
    private ListView listView = null;
    private LayoutInflater inflater = null;

    /**
     * Empty until the first notifyChanges; the list passed there is kept by reference.
     */
    private ArrayList<Test> tList = new ArrayList<>();

    public TestListAdapter(Activity _activity, ListView _listView) {
        activity = _activity;
        listView = _listView;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return tList.size();
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every rowType a Test can carry, since ListView keeps one recycling pool per
        // type.
        return Test.ROW_TYPES_NUM;
    }

    @Override
    public int getItemViewType(int position) {
        return tList.get(position).rowType;
    }

    @Override
    public Object getItem(int position) {
        return tList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        int rowType = getItemViewType(position);
        // Inflates only when no view is recycled; a recycled view of the same type is refilled by
        // fillTestRow.
        if (convertView == null) {
            if (rowType == Test.ROW_TEST) {
                view = inflater.inflate(R.layout.row_test, null);
            }
        }
        if (rowType == Test.ROW_TEST) {
            fillTestRow(view, position);
        }
        return view;
    }

    /**
     * Fills one test row.
     */
    private void fillTestRow(View view, int position) {
        // Every widget is set on each call, because a recycled row may still show another test.
        Test t = tList.get(position);

        TextView tv = ((TextView) view.findViewById(R.id.groupName));
        tv.setText(Question.getGroupNameString(activity, t.groupCode));

        tv = ((TextView) view.findViewById(R.id.dateTime));
        tv.setText(OtherUtils.formatDateTimeForUser(activity, t.startTime));

        // Any result code other than FULFILLED gets the mistake icon.
        if (t.resultCode == Test.FULFILLED)
            ((TextView) view.findViewById(R.id.iconResult)).setBackgroundResource(R.drawable.answer_icon_correct);
        else
            ((TextView) view.findViewById(R.id.iconResult)).setBackgroundResource(R.drawable.answer_icon_mistake);

        ((TextView) view.findViewById(R.id.answersInfo)).setText(activity.getString(R.string.correct_answers) + " " + t.totalCorrectQuestions + " " +
                activity.getString(R.string.correct_from) + " " + t.questionNum);

        ((TextView) view.findViewById(R.id.reachedPoints)).setText("" + t.totalReachedPoints);

        ImageView groupLogo = view.findViewById(R.id.groupLogo);
        // The sent status decides between the sent mark and the group logo, and both visibilities
        // are set explicitly on each path so a recycled row cannot keep the wrong one.
        if (t.sendedToServer == Test.NOT_SENDED_TO_SERVER) {
            ((ImageView) view.findViewById(R.id.sended)).setVisibility(View.GONE);
            int drawResId = Question.getGroupIcon3ResId(activity, t.groupCode);
            // A resource id of -1 means the group has no icon, so the logo is hidden instead of
            // showing a stale image.
            if (drawResId == -1)
                groupLogo.setVisibility(View.GONE);
            else {
                groupLogo.setVisibility(View.VISIBLE);
                groupLogo.setImageResource(drawResId);
            }
        } else {
            ((ImageView) view.findViewById(R.id.sended)).setVisibility(View.VISIBLE);
            groupLogo.setVisibility(View.GONE);
        }

        // progress bar
        ProgressBar pb = view.findViewById(R.id.totalPointsProgress);
        // The maximum is set before the progress because ProgressBar clamps progress to its
        // current max. For example, with a recycled max of 50 and a new test at 80 of 100 points,
        // setting progress first would clamp it to 50.
        pb.setMax(t.totalPossiblePoints);
        pb.setProgress(t.totalReachedPoints);

        LinearLayout frame = view.findViewById(R.id.frame);
        // The position tag lets onRowPressed pick the Test out of tList.
        frame.setTag(position);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRowPressed(view);
            }
        });
    }


    /**
     * Posted to the UI thread so background loaders can call it. The list is swapped before
     * notifyDataSetChanged so the refresh reads the new data.
     */
    public void notifyChanges(final ArrayList<Test> _tList) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                tList = _tList;
                notifyDataSetChanged();
            }
        });
    }

    private void onRowPressed(View v) {
        // Each tap starts a new task for the tapped Test; the task keeps a reference to that Test
        // and fills in its questions.
        new ShowTestInViewTestActivity(tList.get((Integer) v.getTag())).execute();
    }

    private class ShowTestInViewTestActivity extends AsyncTask<Void, Void, Result> {

        /**
         * Created and shown in onPreExecute on the UI thread, and dismissed in onPostExecute.
         */
        private SimpleProgressDlg progressDlg = null;
        private Test test = null;

        public ShowTestInViewTestActivity(Test t) {
            test = t;
        }

        protected void onPreExecute() {
            progressDlg = new SimpleProgressDlg(activity);
            progressDlg.show();
        }

        @Override
        protected void onPostExecute(Result result) {
            // Dismissal errors are ignored so that the result handling below still runs.
            try {
                if (progressDlg.isShowing())
                    progressDlg.dismiss();
            } catch (Exception e) {
            }


            // Only code 0 opens the result screen; on failure the dialog closes and nothing else
            // happens.
            if (result.getCode() == 0) {
                try {
                    // serializeNulls keeps null fields in the JSON, so the receiving screen sees
                    // every field of the Test.
                    Gson gson = new GsonBuilder().serializeNulls().create();
                    String testJson = gson.toJson(test);

                    Intent intent = new Intent(activity, ActivityViewTestResult.class);
                    intent.putExtra(ActivityViewTestResult.KEY_TEST_JSON, testJson);
                    activity.startActivityForResult(intent, ActivityResultsList.ACTIVITY_VIEW_TEST);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Result doInBackground(Void... arg) {
            // Runs on a worker thread, so the database read does not block the UI.
            return loadTestQuestionFromDatabase();
        }


        /**
         * The database is closed on both branches after a successful open. The code is 0 when the
         * questions were loaded into the test and 1 on either failure.
         */
        private Result loadTestQuestionFromDatabase() {
            Database db = new Database();
            if (db.open(false, activity)) {
                if (db.loadTestQuestions(test)) {
                    db.close();
                    return new Result(0, "OK");
                } else {
                    db.close();
                    return new Result(1, "Impossible to read questions", null);
                }
            } else {
                return new Result(1, "Impossible to open database", null);
            }
        }
    }
}
