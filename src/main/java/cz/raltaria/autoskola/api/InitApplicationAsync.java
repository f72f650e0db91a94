/*
 * Checks at startup whether a question set is stored locally and whether it is current, by
 * comparing the version saved in the database with the one reported by the server. execute runs
 * onPreExecute on the calling thread, doInBackground on a new Thread and onPostExecute on the UI
 * thread. doInBackground reads the local version, queries the server, stores the server's message
 * and check time in the default SharedPreferences, and encodes the outcome as a Result code.
 * onPostExecute hands codes 0, 8 and 9 to onOK and shows any other code in an error dialog before
 * calling onCancel.
 */
package cz.raltaria.autoskola.api;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import cz.raltaria.autoskola.Constants;
import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.activities.ActivityMain;
import cz.raltaria.autoskola.dlgs.MessageDlg;
import cz.raltaria.autoskola.dlgs.SimpleProgressDlg;
import cz.raltaria.autoskola.json.ServerGetVersionResponse;
import cz.raltaria.autoskola.listener.OkCancelListener;
import cz.raltaria.autoskola.listener.Result;
import cz.raltaria.autoskola.utils.HttpUtils;
import cz.raltaria.autoskola.utils.OtherUtils;

public class InitApplicationAsync {

    /**
     * SharedPreferences keys written by the two save methods and read back by getMessage and
     * getLastCheckTime.
     */
    private static final String LAST_CHECK_KEY = "ServerGetVersionResponse.lastCheck";
    private static final String MESSAGE_KEY = "ServerGetVersionResponse.message";
    /**
     * Sent as question_version when the local version cannot be read; it matches the 0 that
     * getLastDownloadedVersion reports when no version is stored.
     */
    private static final String NO_DOWNLOADED_QUESTIONS = "0";

    private Activity activity = null;
    private OkCancelListener listener = null;
    private SimpleProgressDlg progressDlg = null;
    private int progress = 0;


    public InitApplicationAsync(Activity activity, OkCancelListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void execute(){

        onPreExecute();
        Thread thread = new Thread() {
            @Override
            public void run() {
                final Result result = doInBackground();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        };
        thread.start();
    }

    protected void onPreExecute() {
        // Disable users orientation changes
        ActivityMain.fixCurrentOrientation(activity);
        progressDlg = new SimpleProgressDlg(activity);
        this.progressDlg.setType(SimpleProgressDlg.TYPE_CIRCLE_ONLY);
        progressDlg.show();
        progressDlg.setProgress(0);
        progressDlg.setTopMessage(activity.getString(R.string.download_Downloading));
    }

    protected void onPostExecute(final Result result) {
        // Enable users orientation changes
        ActivityMain.setDefaultOrientation(activity);
        try {
            if (this.progressDlg.isShowing()) {
                this.progressDlg.dismiss();
            }
        } catch (Exception e) {
        }

        int code = result.getCode();

        // Code 0 means up to date, or offline with questions already present; 8 means the server
        // has a newer version; 9 means nothing is downloaded yet but the server answered. Code 7
        // is the only other value doInBackground produces.
        if ( code == 0 || code == 8 || code == 9) {
            this.listener.onOK(result);
        } else {
            MessageDlg.showOkDlg(this.activity, activity.getString(R.string.error_Error), result.getMessage(), R.drawable.icon_stop_red, new MessageDlg.OKListener() {
                @Override
                public void okPressed(String tag) {
                    // The message is cleared after the dialog has shown it, so the listener
                    // receives the Result with an empty message.
                    result.setMessage("");
                    listener.onCancel(result);
                }
            });
        }
    }

    private Result doInBackground() {

        // The data is an Integer version, 0 when the database holds none.
        Result result = InitApplicationAsync.getLastDownloadedVersion(activity);
        Result serverResult = getServerQuestionVersion();

        if (serverResult.isOk()) {
            if (result.isOk()) {

                ServerGetVersionResponse response = (ServerGetVersionResponse) serverResult.getData();
                InitApplicationAsync.saveGetServerVersionData(activity, response.message);

                // Example: stored 5 and server 7 gives code 8; stored 7 and server 7 gives code 0;
                // stored 0 gives code 9 whatever the server version is.
                long latestVersion = Long.valueOf(response.question_version);
                long downloadedVersion = (Integer) result.getData();

                if (downloadedVersion == 0) {
                    return new Result(9, "", response);
                } else if (downloadedVersion < latestVersion) {
                    return new Result(8, "", response);
                } else {
                    return new Result(0, "OK", response);
                }
            } else {
                return new Result(7, activity.getString(R.string.error_DatabaseReadError));
            }
        } else {
            // Without a server reply the app may continue only if some question version was
            // downloaded before.
            if (result.isOk()) {
                int lastDownloadedVersion = (Integer) result.getData();
                if (lastDownloadedVersion == 0) {
                    return new Result(7, activity.getString(R.string.error_QuestionNotDownloaded));
                } else {
                    return new Result(0, "OK");
                }
            } else {
                return new Result(7, activity.getString(R.string.error_DatabaseReadError));
            }
        }
    }

    private Result getServerQuestionVersion() {

        long now = OtherUtils.getNow();
        // The auth parameter is the value Licence.MD5 returns for Licence.getMD5(), "autoskola"
        // and the same timestamp sent as timestamp, cut to its first 10 characters.
        String strUnique = Licence.MD5(Licence.getMD5() + "autoskola" + now);
        if (strUnique.length() >= 10) {
            strUnique = strUnique.substring(0, 10);
        }

        String questionVersion = NO_DOWNLOADED_QUESTIONS;
        try {
            // Opens the database again, independently of the read in doInBackground; if the read
            // fails the request sends "0".
            Result result = getLastDownloadedVersion(activity);
            if (result.isOk()) {
                questionVersion = "" + result.getData();
            }
        } catch (Exception e) {
        }

        String urlParams = "hash=" + Licence.getMD5()
                + "&brand=autoskola"
                + "&version=" + OtherUtils.getVersionCode(activity)
                + "&lng=" + LanguageHelper.getLocaleAbbreviation()
                + "&timestamp=" + now
                + "&question_version=" + questionVersion
                + "&auth=" + strUnique;

        String responseStr = HttpUtils.httpGet(Constants.QUESTION_VERSION_URL, urlParams);
        Log.d("AAA", "responseStr, " + responseStr);

        ServerGetVersionResponse responseObj = ServerGetVersionResponse.getInstance(responseStr);

        // A response that could not be parsed or is not OK gives code 7 with an empty message; a
        // non-empty server message is still stored, but the last check time is not updated.
        if (responseObj != null && responseObj.isOk()) {
            return new Result(0, "", responseObj);
        } else {
            if (responseObj != null && !OtherUtils.isEmpty(responseObj.message)) {
                InitApplicationAsync.saveGetServerVersionMessage(activity, responseObj.message);
            }
            return new Result(7, "");
        }
    }

    public static Result getLastDownloadedVersion(Activity activity) {

        Database database = new Database();
        if (database.open(true, activity)) {
            // A missing key yields 0, which the callers treat as no questions downloaded.
            int version = database.getSystemInt(Constants.OTAZKY_VERSION_KEY, 0);
            database.close();
            return new Result(0, "", version);
        }
        return new Result(1, "SystemMessage: database error");
    }

    public static void saveGetServerVersionMessage(Activity activity, String message) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(InitApplicationAsync.MESSAGE_KEY, message);
        // commit writes synchronously; on this path it is called from the worker thread.
        editor.commit();
    }

    public static void saveGetServerVersionData(Activity activity, String message) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(InitApplicationAsync.MESSAGE_KEY, message);
        // The check time is stored only here, so it changes only after a successful server reply.
        editor.putLong(InitApplicationAsync.LAST_CHECK_KEY, OtherUtils.getNow());
        editor.commit();
    }

    public static final String getMessage(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return preferences.getString(InitApplicationAsync.MESSAGE_KEY, "");
    }

    public static final long getLastCheckTime(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return preferences.getLong(InitApplicationAsync.LAST_CHECK_KEY, 0);
    }
}
