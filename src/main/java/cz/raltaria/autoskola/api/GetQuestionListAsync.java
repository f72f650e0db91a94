/*
 * Loads the questions that match a QuestionFilter from the local Database on a background thread
 * while a SimpleProgressDlg is shown. onPreExecute shows the dialog, doInBackground opens the
 * database and turns a cursor into a question list, and onPostExecute dismisses the dialog and
 * passes the Result to the OkCancelListener.
 */
package cz.raltaria.autoskola.api;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import cz.raltaria.autoskola.dlgs.SimpleProgressDlg;
import cz.raltaria.autoskola.json.Question;
import cz.raltaria.autoskola.json.QuestionFilter;
import cz.raltaria.autoskola.listener.OkCancelListener;
import cz.raltaria.autoskola.listener.Result;

import java.util.ArrayList;

public class GetQuestionListAsync extends AsyncTask<Void, Void, Result> {

    private Context context = null;
    private OkCancelListener listener = null;
    private SimpleProgressDlg progressDlg = null;

    private QuestionFilter filter = null;

    public GetQuestionListAsync(Context context, QuestionFilter filter, OkCancelListener listener) {
        this.context = context;
        this.listener = listener;
        this.filter = filter;
    }

    @Override
    protected void onPreExecute() {
        progressDlg = new SimpleProgressDlg(context);
        progressDlg.show();
    }

    @Override
    protected void onPostExecute(Result result) {
        // Exceptions from dismissing are swallowed so the listener is still called even if the
        // dialog can no longer be dismissed.
        try {
            if (progressDlg.isShowing()) {
                progressDlg.dismiss();
            }
        } catch (Exception e) {
        }

        // Code 0 carries the ArrayList of questions as data; every failure path in getQuestionList
        // returns code 1 with null data.
        if (result.getCode() == 0) {
            this.listener.onOK(result);
        } else {
            this.listener.onCancel(result);
        }
    }

    @Override
    protected Result doInBackground(Void... params) {
        return getQuestionList();
    }

    private Result getQuestionList() {

        Database database = new Database();
        if (!database.open(false, this.context)) {
            return new Result(1, "Impossible to open database", null);
        }

        Cursor cursor = database.getQuestionCursor(this.filter);
        if (cursor == null) {
            // Closed before returning so this early exit does not leave the opened database
            // behind.
            database.close();
            return new Result(1, "Impossible to create cursor", null);
        }

        ArrayList<Question> list = database.getArrayListOfQuestions(cursor);

        try {
            cursor.close();
        } catch (Exception e) {
        }

        database.close();

        // The null list is checked only after the cursor and the database are closed, so both are
        // released on this failure too.
        if (list == null) {
            return new Result(1, "Impossible to read cursor", null);
        }

        return new Result(0, "OK", list);
    }
}
