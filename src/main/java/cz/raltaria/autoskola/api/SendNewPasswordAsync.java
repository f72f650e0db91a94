/*
 * Asks the server to send a new password to the given email address in the background, with a
 * progress dialog shown meanwhile. onPreExecute shows the dialog on the UI thread. doInBackground
 * posts the form and maps the reply to a Result code: 0 for success, 2 for no reply, and 6 for an
 * unreadable or refused reply. onPostExecute then closes the dialog and shows a toast chosen by
 * that code.
 */
package cz.raltaria.autoskola.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import cz.raltaria.autoskola.Constants;
import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.dlgs.SimpleProgressDlg;
import cz.raltaria.autoskola.json.ServerResponse;
import cz.raltaria.autoskola.listener.Result;
import cz.raltaria.autoskola.utils.HttpUtils;
import cz.raltaria.autoskola.utils.OtherUtils;

public class SendNewPasswordAsync extends AsyncTask<Void, Void, Result> {

    private Context context = null;
    private String email = null;

    private SimpleProgressDlg progressDlg = null;

    public SendNewPasswordAsync(Context context, String email) {
        this.context = context;
        this.email = email;
    }

    @Override
    protected void onPreExecute() {
        progressDlg = new SimpleProgressDlg(context);
        progressDlg.show();
    }

    @Override
    protected void onPostExecute(Result result) {

        // Any exception from checking or dismissing the dialog is swallowed, so the result toast
        // still appears.
        try {
            if (progressDlg.isShowing()) {
                progressDlg.dismiss();
            }
        } catch (Exception e) { }

        if (0 == result.getCode()) {
            OtherUtils.toast(context, context.getString(R.string.FailedLoginDlg_PasswordSent), Toast.LENGTH_LONG, OtherUtils.TYPE_OK);
        } else {
            switch (result.getCode()) {
                case 2:
                    OtherUtils.toast(context, context.getString(R.string.error_InternetError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
                    break;

                case 6:
                    OtherUtils.toast(context, context.getString(R.string.FailedLoginDlg_ServerError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
                    break;

                // sendNewPassword only ever returns codes 0, 2 or 6, so this branch shows nothing.
                default:
                    break;
            }
        }
    }

    @Override
    protected Result doInBackground(Void... params) {

        return sendNewPassword();
    }

    private Result sendNewPassword() {
        String url = Constants.SEND_NEW_PASSWORD_URL;
        // Only the email is URL-encoded; the hash and the language code are inserted exactly as
        // returned.
        String postdata = "hash="+ Licence.getMD5() + "&lng=" + LanguageHelper.getLocaleAbbreviation() + "&email=" + Uri.encode(email);

        String serverAnswer = HttpUtils.httpPost(url, postdata, false, null,false);
        // A null reply becomes code 2, which onPostExecute reports as an internet error.
        if (serverAnswer == null) {
            return new Result(2, "Impossible to open database", null);
        } else {
            ServerResponse response = ServerResponse.getInstance(serverAnswer);
            if (response == null) {
                return new Result(6, "Server error", null);
            } else if (response.vysledek.equalsIgnoreCase("OK")) {
                return new Result(0, "OK");
            } else {
                return new Result(6, "Server error, " + response.duvod);
            }
        }
    }
}
