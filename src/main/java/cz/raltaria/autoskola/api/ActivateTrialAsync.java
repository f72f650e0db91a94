/*
 * Requests a trial activation from Constants.TRIAL_URL on a background thread and reports to an
 * OkCancelListener on the UI thread: onOK for result code 0, onCancel otherwise. When any response
 * arrives while the stored Licence state is 0, the state is saved as 1. A response other than "ok"
 * (compared ignoring case) also sets the test count to the trial maximum. An optional progress
 * dialog covers the request.
 */
package cz.raltaria.autoskola.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import cz.raltaria.autoskola.Constants;
import cz.raltaria.autoskola.dlgs.SimpleProgressDlg;
import cz.raltaria.autoskola.listener.OkCancelListener;
import cz.raltaria.autoskola.listener.Result;
import cz.raltaria.autoskola.utils.HttpUtils;
import cz.raltaria.autoskola.utils.OtherUtils;

public class ActivateTrialAsync extends AsyncTask<Void, Void, Result> {

    private SimpleProgressDlg progressDlg = null;
    private boolean showProgressDlg = false;
    private Context context = null;
    private OkCancelListener listener = null;

    public ActivateTrialAsync(Context _context, boolean _showProgress, OkCancelListener _listener) {
        context = _context;
        showProgressDlg = _showProgress;
        listener = _listener;
    }

    protected void onPreExecute() {
        if (showProgressDlg) {
            Log.d("AAA", "ActivateTrialAsync.showProgress");
            progressDlg = new SimpleProgressDlg(context);
            progressDlg.show();
        }
    }

    /**
     * progressDlg exists only when showProgressDlg is true, so this check also keeps the dismissal
     * away from a null dialog.
     */
    @Override
    protected void onPostExecute(Result result) {
        if (showProgressDlg) {
            if (progressDlg.isShowing())
                progressDlg.dismiss();
        }
        if (result.getCode() == 0) {
            listener.onOK(result);
        } else {
            listener.onCancel(result);
        }
    }

    @Override
    protected Result doInBackground(Void... arg) {
        return getTrial();
    }

    /**
     * Builds the GET query from the licence hash, a fixed brand, the app version code and the
     * locale abbreviation.
     */
    private Result getTrial() {
        String url = Constants.TRIAL_URL;
        String urlParameters =
                "hash=" + Licence.getMD5() +
                        "&brand=autoskola" +
                        "&version=" + OtherUtils.getVersionCode(context) +
                        "&lng=" + LanguageHelper.getLocaleAbbreviation();
        String ret =  HttpUtils.httpGet(url, urlParameters);
        Log.d("AAA", "responseStr, " + ret);
        // A null response means the request failed. It yields code 2, which leaves the licence
        // untouched and ends in onCancel.
        if (ret == null) {
            // Internet connection error
            return new Result(Integer.valueOf(2), "");
        } else if (Licence.loadState(context) == 0) {
            // Looks that trial was now activated
            if (!ret.equalsIgnoreCase("ok")) {
                Licence.setTestNumToTrialMax(context);
            }
            Licence.saveState(context, 1);
        }
        // Code 0 is returned for any response, including when the state was already nonzero; the
        // raw response text travels as the result data.
        return new Result(Integer.valueOf(0), "OK", ret);
    }
}
