/*
 * Uploads tests that are not yet sent to the server, after first verifying the user's login.
 * doInBackground loads every test from the database when no list was given. checkUser then posts
 * the credentials, and getTestsForSend loads the questions for each unsent test and builds
 * TestForSend objects. Gson turns these into JSON, which is posted, and on an OK reply each test
 * is marked sent both in memory and in the database. Result codes are 0 for success, 1 for
 * database errors, 2 for no reply, 3 for hashing, 4 and 5 for login and 6 for server errors;
 * onPostExecute turns the code into a listener call, a toast or the failed-login dialog.
 */
package cz.raltaria.autoskola.api;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.GsonBuilder;

import cz.raltaria.autoskola.Constants;
import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.dlgs.FailedLoginDlg;
import cz.raltaria.autoskola.dlgs.SimpleProgressDlg;
import cz.raltaria.autoskola.json.ServerResponse;
import cz.raltaria.autoskola.json.Test;
import cz.raltaria.autoskola.json.TestForSend;
import cz.raltaria.autoskola.listener.OkCancelListener;
import cz.raltaria.autoskola.listener.Result;
import cz.raltaria.autoskola.utils.HttpUtils;
import cz.raltaria.autoskola.utils.OtherUtils;

import java.util.ArrayList;

public class SendTestsAsync extends AsyncTask<Void, Void, Result> {

    /**
     * May be null, in which case the list is built from the database. Its Test objects are changed
     * in place as they are sent.
     */
    private ArrayList<Test> tList = null;
    private String email = null;
    private String password = null;
    private OkCancelListener listener = null;

    private Activity activity = null;
    private SimpleProgressDlg progressDlg = null;

    public SendTestsAsync(Activity activity, ArrayList<Test> tList, String email, String password, OkCancelListener ocl) {
        this.activity = activity;
        this.tList = tList;
        this.email = email;
        this.password = password;
        this.listener = ocl;
    }

    @Override
    protected void onPreExecute() {
        progressDlg = new SimpleProgressDlg(activity);
        progressDlg.show();
    }

    @Override
    protected void onPostExecute(Result result) {

        try {
            if (progressDlg.isShowing()) {
                progressDlg.dismiss();
            }
        } catch (Exception e) { }

        // Code 0 calls onOK; every other code falls through to the switch and always ends with
        // onCancel, including after the failed-login dialog opens.
        if (result.getCode() == 0) {
            listener.onOK(null);
        } else {
            switch (result.getCode()) {
                case 1:
                    OtherUtils.toast(activity, activity.getString(R.string.error_DatabaseReadError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
                    break;

                case 2:
                    OtherUtils.toast(activity, activity.getString(R.string.error_InternetError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
                    break;

                case 3:
                    OtherUtils.toast(activity, activity.getString(R.string.error_Internal), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
                    break;

                case 4:
                case 5:
                    openFailedLoginDlg();
                    break;

                case 6:
                    OtherUtils.toast(activity, activity.getString(R.string.error_ServerError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
                    break;

                default:
                    break;
            }
            listener.onCancel(null);
        }



    }

    @Override
    protected Result doInBackground(Void... params) {

        // A null list means sending everything in the database; a list from the caller is used as
        // it is, even when it is empty.
        if (tList == null) {
            tList = new ArrayList<Test>();
            if (!createList()) {
                return new Result(1, "Impossible to load list", null);
            }
        }

        return sendTests();
    }

    private Result sendTests() {
        // The login is checked before the database opens, so a rejected login touches no local
        // data.
        Result r = checkUser();
        if (r.getCode() != 0) {
            return r;
        }

        Database db = new Database();
        if (db.open(false, activity)) {
            //result is OK
        } else {
            return new Result(1, "Impossible to open database", null);
        }

        // From here on, every early return closes the database first.
        TestForSend tfsArr[] = getTestsForSend(db);
        if (tfsArr == null) {
            db.close();
            return new Result(1, "error creating TestForSend[]", null);
        }

        // When no test is unsent, the array is empty and Gson posts "[]".
        String json = new GsonBuilder().create().toJson(tfsArr);

        String url = Constants.SEND_TESTS_URL;
        String postdata = "json=" + Uri.encode(json);
        String serverAnswer = HttpUtils.httpPost(url, postdata, false, null, false);
        if (serverAnswer == null) {
            db.close();
            return new Result(2, "server error", null);
        }
        ServerResponse response = ServerResponse.getInstance(serverAnswer);
        if (response != null && response.vysledek.equalsIgnoreCase("ok")) {
            //sending OK
        } else {
            db.close();
            return new Result(6, "server error", null);
        }

        // Tests are marked only after the server accepts the upload, so a failed upload leaves
        // them unsent and they are sent again on the next run; the boolean result is ignored.
        setSendedAttributeToAllTests(db);
        db.close();

        return new Result(0, "OK");
    }

    private Result checkUser() {
        String hesloSHA1 = "";

        // An empty password is sent as an empty hash; a null from getSha1Hex means hashing failed
        // and gives code 3.
        if (!this.password.isEmpty()) {
            hesloSHA1 = OtherUtils.getSha1Hex(this.password);
        }
        if (hesloSHA1 == null ) {
            return new Result(3, "SHA1 error");
        }

        String url = Constants.LOGIN_URL;
        // The email is URL-encoded; the SHA-1 hex string is appended without encoding.
        String postdata = "hash="+ Licence.getMD5() + "&email=" + Uri.encode(this.email) + "&heslo=" + hesloSHA1;

        String serverAnswer = HttpUtils.httpPost(url, postdata, false, null,false);
        if (serverAnswer == null) {
            return new Result(2, "Impossible to open database", null);
        } else {
            ServerResponse response = ServerResponse.getInstance(serverAnswer);
            if (response == null) {
                return new Result(6, "server error", null);
            } else if (response.vysledek.equalsIgnoreCase("OK")) {
                return new Result(0, "OK");
            } else {
                // A reason containing "heslo" is treated as a password failure (5) and any other
                // reason as code 4; onPostExecute opens the same dialog for both.
                if (response.duvod.contains("heslo")) {
                    return new Result(5, "Password login error, " + response.duvod);
                } else {
                    return new Result(4, "Internal login error, " + response.duvod);
                }
            }
        }
    }

    /**
     * Two passes are needed: the first counts unsent tests to size the array exactly, and the
     * second fills it. Example: 5 tests with 2 unsent give an array of length 2, filled at index 0
     * and 1. Any test whose questions fail to load makes the whole batch null.
     */
    private TestForSend[] getTestsForSend(Database db) {
        int toSend = 0;
        for (Test test : tList) {
            if (test.sendedToServer == Test.NOT_SENDED_TO_SERVER) {
                toSend++;
            }
        }

        int version = getVersionCode();
        int num = tList.size();
        TestForSend[] tfsArr = new TestForSend[toSend];
        int index = 0;
        for (int i=0; i< num; i++) {
            Test test = tList.get(i);
            if (test.sendedToServer == Test.NOT_SENDED_TO_SERVER) {
                // Questions are loaded only for unsent tests, and calculateResults runs only after
                // they are loaded.
                test.questionArr = db.getTestQuestionArr(test.id);
                if (test.questionArr == null) {
                    return null;
                }
                if (!db.loadTestQuestions(test)) {
                    return null;
                }
                test.calculateResults();
                tfsArr[index] = new TestForSend(test, version, email);
                index++;
            }
        }

        return tfsArr;
    }

    /**
     * Returns 0 when the package lookup throws NameNotFoundException.
     */
    private int getVersionCode() {
        PackageInfo pInfo = null;
        int version = 0;
        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    private boolean setSendedAttributeToAllTests(Database db) {
        for (Test test : tList) {
            if (test.sendedToServer == Test.NOT_SENDED_TO_SERVER) {
                test.sendedToServer = Test.SENDED_TO_SERVER;
                db.writeSendedToDatabaseAttr(test.id, Test.SENDED_TO_SERVER);
            }
        }

        return true;
    }

    /**
     * Reads every test through a cursor. A null cursor or a null test returns false, which leaves
     * tList partly filled, and both the cursor and the database are closed on every path after
     * opening.
     */
    private boolean createList() {
        Database db = new Database();
        if (db.open(false, activity)) {
            //result is OK
        } else {
            return false;
        }

        Cursor c = db.getAllTestCursor();
        if (c == null) {
            db.close();
            return false;
        }
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Test t = db.getTest(c, false);
            if (t == null) {
                c.close();
                db.close();
                return false;
            } else {
                tList.add(t);
            }

            c.moveToNext();
        }
        c.close();
        db.close();
        return true;

    }

    /**
     * The dialog gets the email that was just rejected.
     */
    private void openFailedLoginDlg() {
        FailedLoginDlg dlg = new FailedLoginDlg(activity, email);
        dlg.show();

    }
}
