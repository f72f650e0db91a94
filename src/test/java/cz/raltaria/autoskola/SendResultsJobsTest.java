/*
 * Sends stored test results to the server through the send dialog, from the results list and from
 * the result screen. An invalid address keeps the dialog open with its email field activated. A
 * successful send marks every unsent test as sent, hides the send button and keeps no password in
 * the preferences. A failed login opens a dialog that can mail a new password and reports the
 * outcome in a toast. The stored tests and screens come from the ResultsJobsTest helpers.
 */
package cz.raltaria.autoskola;

import static cz.raltaria.autoskola.ResultsJobsTest.START;
import static cz.raltaria.autoskola.ResultsJobsTest.openList;
import static cz.raltaria.autoskola.ResultsJobsTest.openResult;
import static cz.raltaria.autoskola.ResultsJobsTest.row;
import static cz.raltaria.autoskola.ResultsJobsTest.storeTest;
import static cz.raltaria.autoskola.ResultsJobsTest.unsentTests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cz.raltaria.autoskola.activities.ActivityResultsList;
import cz.raltaria.autoskola.activities.ActivityViewTestResult;
import cz.raltaria.autoskola.dlgs.FailedLoginDlg;
import cz.raltaria.autoskola.dlgs.SendTestsDlg;

@RunWith(RobolectricTestRunner.class)
public class SendResultsJobsTest {

    /**
     * Opens the send dialog, fills both fields and presses send; the dialog is returned so that
     * callers can check whether it stayed open.
     */
    private static Dialog send(View button, String email, String password) {
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SendTestsDlg);
        ((EditText) dialog.findViewById(R.id.email)).setText(email);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.buttonSend).performClick();
        return dialog;
    }

    /**
     * Waits for the failed-login dialog and checks that its message names the email that was used.
     */
    private static FailedLoginDlg failedLogin(View button, String email, String password) {
        send(button, email, password);
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FailedLoginDlg);
        FailedLoginDlg dialog = (FailedLoginDlg) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.topMessage)).getText().toString().contains(email));
        return dialog;
    }

    /**
     * Counts the toasts before the click and waits for a new one; the text is read from the app's
     * own toast layout.
     */
    private static String toastAfter(View button) {
        int shown = ShadowToast.shownToastCount();
        button.performClick();
        AppHarness.waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }

    @Test
    public void sendFromResultsListUploadsUnsentTestsAndMarksThemSent() {
        Activity main = AppHarness.startApp();
        storeTest(main, START, false);
        storeTest(main, START + 1000, true);
        ActivityResultsList list = openList(2);
        View sendButton = list.findViewById(R.id.sendButton);

        // An address without "@" keeps the dialog open and activates the email field to flag it,
        // so it has to be dismissed here.
        Dialog dialog = send(sendButton, "no-address", "secret1");
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.email).isActivated());
        dialog.dismiss();

        send(sendButton, "petr+autoskola@example.com", "secret3");
        AppHarness.waitFor(() -> sendButton.getVisibility() == View.INVISIBLE);
        assertEquals(0, unsentTests(main));
        // The password must not remain in the preferences after sending.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("SendTestsDlg.password"));
        // The rows are laid out again so that the refreshed sent badges can be read.
        shadowOf((ListView) list.findViewById(R.id.list)).populateItems();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.sended).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.sended).getVisibility());
    }

    @Test
    public void sendFromResultScreenHandlesFailedLoginNewPasswordAndSuccess() {
        Activity main = AppHarness.startApp();
        storeTest(main, START, true);
        ActivityResultsList list = openList(1);
        ActivityViewTestResult result = openResult(list, 0);
        View sendButton = result.findViewById(R.id.sendButtonToServer);
        assertEquals(View.VISIBLE, sendButton.getVisibility());

        FailedLoginDlg failed = failedLogin(sendButton, "jana+skola@example.com", "wrong");
        // A failed login leaves the test unsent. Asking for a new password gives a success toast
        // for one address and a server-error toast for another.
        assertEquals(1, unsentTests(main));
        assertEquals(main.getString(R.string.FailedLoginDlg_PasswordSent), toastAfter(failed.findViewById(R.id.sendPassword)));

        failed = failedLogin(sendButton, "nobody@example.com", "secret1");
        assertEquals(main.getString(R.string.FailedLoginDlg_ServerError), toastAfter(failed.findViewById(R.id.sendPassword)));
        assertEquals(1, unsentTests(main));

        send(sendButton, "student@example.com", "secret1");
        AppHarness.waitFor(() -> sendButton.getVisibility() == View.INVISIBLE);
        assertEquals(0, unsentTests(main));
        // The result screen reports RESULT_OK. Passing that back to the list refreshes it, showing
        // the sent badge and hiding the send button now that no test is unsent.
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        Intent data = shadowOf(result).getResultIntent();
        shadowOf(list).receiveResult(result.getIntent(), Activity.RESULT_OK, data);
        AppHarness.waitFor(() -> true);
        shadowOf((ListView) list.findViewById(R.id.list)).populateItems();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.sended).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.sendButton).getVisibility());
    }
}
