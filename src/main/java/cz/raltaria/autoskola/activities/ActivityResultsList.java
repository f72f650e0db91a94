/*
 * Lists the stored test results and lets the user delete them all or send the unsent ones to a
 * server, keeping the send button in step with the results' sent flags. At creation LoadTestsAsync
 * reads every test row from the Database on a background thread into tList, and its onPostExecute
 * hands that list to the adapter. The one tList instance is used by loading, deleting, sending and
 * the adapter. After any change to it or its flags, enableSendButton and the adapter refresh run
 * on the UI thread. A test viewer that returns RESULT_OK with KEY_ALL_TEST_SENT causes every
 * unsent entry to be marked sent in memory.
 */
package cz.raltaria.autoskola.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import cz.raltaria.autoskola.Constants;
import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.adapters.TestListAdapter;
import cz.raltaria.autoskola.api.Database;
import cz.raltaria.autoskola.api.LanguageHelper;
import cz.raltaria.autoskola.api.LocaleHelper;
import cz.raltaria.autoskola.api.SendTestsAsync;
import cz.raltaria.autoskola.dlgs.MessageDlg;
import cz.raltaria.autoskola.dlgs.SendTestsDlg;
import cz.raltaria.autoskola.dlgs.SimpleProgressDlg;
import cz.raltaria.autoskola.json.Test;
import cz.raltaria.autoskola.listener.OkCancelListener;
import cz.raltaria.autoskola.listener.Result;
import cz.raltaria.autoskola.utils.OtherUtils;

import java.util.ArrayList;

public class ActivityResultsList extends FragmentActivity
{

    /**
     * Result extra key. Only its presence is checked, together with RESULT_OK from
     * ACTIVITY_VIEW_TEST; its value is never read here.
     */
    public static final String KEY_ALL_TEST_SENT = "ActivityResultsList.allTestSent";

    public static final int ACTIVITY_VIEW_TEST = 1500;

    /**
     * Filled on the background thread by LoadTestsAsync and shown only after onPostExecute
     * notifies the adapter. The same instance is passed to SendTestsAsync.
     */
    private ArrayList<Test> tList = new ArrayList<>();
    private TestListAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results_list);

        readPreferences();

        LanguageHelper.onCreate(this);

        ListView listView = findViewById(R.id.list);
        listView.setAdapter(adapter = new TestListAdapter(this, listView));

        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider_default)));
        listView.setDividerHeight(Constants.LIST_DIVIDER_HEIGHT);

        new LoadTestsAsync().execute();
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
            case ACTIVITY_VIEW_TEST:
                // RESULT_OK is tested first, so a cancelled return, which may carry no data
                // Intent, never reaches the hasExtra call.
                if (resultCode == Activity.RESULT_OK && data.hasExtra(KEY_ALL_TEST_SENT))
                    {allTestSent();}
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        dismissApp();
    }

    public void onBackButtonPressed(View v)
    {
        dismissApp();
    }

    public void onDeleteAllPressed(View v)
    {
        // Only a confirmed Yes starts the deletion; the No listener is empty.
        MessageDlg dialog = new MessageDlg(ActivityResultsList.this, new MessageDlg.CancelListener()
        {
            @Override
            public void cancelPressed()
            {
            }
        }, new MessageDlg.OKListener()
        {
            @Override
            public void okPressed(String value)
            {
                new DeleteAllTestsAsync().execute();
            }
        });
        dialog.setTitle(R.string.dialogs_Question);
        dialog.setMessage(R.string.delete_all_results);
        dialog.setOkButtonText(R.string.button_yes);
        dialog.setCancelButtonText(R.string.button_no);
        dialog.show();
    }

    public void onSendAllPressed(View v)
    {
        // The dialog supplies the credentials, which go straight to the send task together with
        // the current tList.
        new SendTestsDlg(this, new SendTestsDlg.OKListener() {
            @Override
            public void sendPressed(String email, String password)
            {
                sendTestsToServerAsync(email, password);
            }
        }).show();

    }

    private void readPreferences()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityMain.setKeepScreenOn(this, prefs.getBoolean(ActivityMain.KEY_KEEP_SCREEN_ON, false));
    }

    private void dismissApp()
    {
        finish();
    }

    private void enableSendButton()
    {
        // Starts invisible and becomes visible once any test is still unsent, so an empty list
        // keeps the button hidden. For example, three tests flagged sent, unsent and sent give
        // VISIBLE. INVISIBLE, unlike GONE, keeps the button's space in the layout.
        int visibility = View.INVISIBLE;
        for (Test test : tList)
        {
            if (test.sendedToServer == Test.NOT_SENDED_TO_SERVER)
                {visibility = View.VISIBLE;}
        }
        LinearLayout ll = findViewById(R.id.sendButton);
        ll.setVisibility(visibility);
    }

    private void sendTestsToServerAsync(String email, String password)
    {
        new SendTestsAsync(this, tList, email, password, new OkCancelListener()
        {
            @Override
            public void onOK(Result result)
            {
                // Both outcomes take the same path. Whatever flags the task left on tList decide
                // the button state and the redrawn rows.
                checkSendedTestsForSending();
            }

            @Override
            public void onCancel(Result result)
            {
                checkSendedTestsForSending();
            }
        }).execute();
    }

    private void checkSendedTestsForSending()
    {
        enableSendButton();
        adapter.notifyDataSetChanged();
    }

    private void allTestSent()
    {
        // Only the in-memory flags change here; this method writes nothing to the Database.
        for (Test test : tList)
        {
            if (test.sendedToServer == Test.NOT_SENDED_TO_SERVER)
                {test.sendedToServer = Test.SENDED_TO_SERVER;}
        }
        checkSendedTestsForSending();
    }

    private class LoadTestsAsync extends AsyncTask<Void, Void, Result>
    {
        private SimpleProgressDlg progressDlg = null;

        @Override
        protected void onPreExecute()
        {
            progressDlg = new SimpleProgressDlg(ActivityResultsList.this);
            progressDlg.show();
        }

        @Override
        protected void onPostExecute(Result result)
        {

            // Any exception from checking or dismissing the progress dialog is ignored, so the
            // result below is still handled.
            try
            {
                if (progressDlg.isShowing())
                    {progressDlg.dismiss();}
            }
            catch (Exception ex)
            {
            }

            // Any non-zero code is a failure, and loadTestsFromDatabase returns 1 on each error
            // path. On failure the adapter is not notified, so tests added before the error stay
            // in tList but are not shown.
            if (result.getCode() != 0)
            {
                OtherUtils.toast(ActivityResultsList.this, getString(R.string.error_DatabaseReadError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
            }
            else
            {
                enableSendButton();
                adapter.notifyChanges(tList);
            }

        }

        @Override
        protected Result doInBackground(Void... voids)
        {
            return loadTestsFromDatabase();
        }

        private Result loadTestsFromDatabase()
        {
            Database db = new Database();
            if (db.open(false, ActivityResultsList.this))
            {
                // A null cursor means nothing was read; the database is closed before the error is
                // returned.
                Cursor cursor = db.getAllTestCursor();
                if (cursor == null)
                {
                    db.close();
                    return new Result(1, "Cursor error");
                }

                // Walks the rows from first to past-last. An empty cursor is after-last straight
                // away, which leaves tList empty and the result OK. A row that getTest cannot turn
                // into a Test ends the loop after both cursor and database are closed.
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    Test test = db.getTest(cursor, false);
                    if (test == null)
                    {
                        cursor.close();
                        db.close();
                        return new Result(1, "Database read error");
                    }

                    tList.add(test);
                    cursor.moveToNext();
                }

                cursor.close();
                db.close();
            }
            else
            {
                return new Result(1, "Impossible to open database", null);
            }

            return new Result(0, "OK");
        }
    }

    private class DeleteAllTestsAsync extends AsyncTask<Void, Void, Result>
    {
        private SimpleProgressDlg progressDlg = null;


        @Override
        protected void onPreExecute()
        {
            progressDlg = new SimpleProgressDlg(ActivityResultsList.this);
            progressDlg.show();
        }

        @Override
        protected void onPostExecute(Result result)
        {
            try
            {
                if (progressDlg.isShowing())
                    {progressDlg.dismiss();}
            }
            catch (Exception ex)
            {
            }

            // On success the shared list is cleared before the adapter and send button are
            // refreshed, which hides the button because no unsent test remains.
            if (result.getCode() == 0)
            {
                tList.clear();
                adapter.notifyChanges(tList);
                enableSendButton();
            }
            else
            {
                OtherUtils.toast(ActivityResultsList.this, getString(R.string.error_DatabaseWriteError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
            }
        }

        @Override
        protected Result doInBackground(Void... voids)
        {
            return deleteAllTestsFromDatabase();
        }

        private Result deleteAllTestsFromDatabase()
        {
            Database db = new Database();
            if (db.open(false, ActivityResultsList.this))
            {

                // A false return from deleteAllTests yields code 1 after the database is closed.
                // onPostExecute checks only the code and shows a generic write-error toast, not
                // this message.
                if (!db.deleteAllTests())
                {
                    db.close();
                    return new Result(1, "Impossible to read questions", null);
                }
                db.close();

                return new Result(0, "OK");
            }
            else
            {
                return new Result(1, "Impossible to open database", null);
            }
        }
    }
}
