/*
 * Runs the app's start jobs under Robolectric: the first question download and import, a later
 * start that finds the data current, the trial request when its endpoint gives no reply, and when
 * paid users get the rate dialog. Each start reads what the one before it wrote to files and
 * preferences. The proxy selector and the paid flag are shared by the whole process, so each is
 * put back in a finally block.
 */
package cz.raltaria.autoskola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import cz.raltaria.autoskola.activities.ActivityMain;
import cz.raltaria.autoskola.api.Database;
import cz.raltaria.autoskola.api.Folders;
import cz.raltaria.autoskola.api.InitApplicationAsync;
import cz.raltaria.autoskola.api.LanguageHelper;
import cz.raltaria.autoskola.api.Licence;
import cz.raltaria.autoskola.dlgs.RateAppDlg;
import cz.raltaria.autoskola.json.Question;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private static final String FIRST_PURCHASE_TIME = "RateApplication.firstPurchaseTime2";
    /**
     * 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms.
     */
    private static final long TWO_DAYS = 2L * 24 * 60 * 60 * 1000;

    @Test
    public void firstStartDownloadsAndImportsLaterStartIsUpToDate() {
        ActivityMain main = AppHarness.startApp();
        assertEquals(1, InitApplicationAsync.getLastDownloadedVersion(main).getData());
        assertTrue(InitApplicationAsync.getLastCheckTime(main) > 0);
        assertTrue(new File(Folders.getDatabasePath(), LanguageHelper.getJsonQuestionsFileName()).isFile());
        assertTrue(new File(Folders.getTriplePath(), "o202_1.png").isFile());
        assertTrue(new File(Folders.getSingleVideoPath(), "v901.mp4").isFile());
        File picture = new File(Folders.getSinglePath(), "z201.png");
        assertTrue(picture.isFile());
        // Reading question 201 back proves the import stored the picture name in the database, and
        // did not just unpack files.
        Database database = new Database();
        database.open(true, main);
        Question question = new Question();
        assertTrue(database.loadQuestion(question, 201));
        database.close();
        assertEquals("z201.png", question.zadaniFile);

        // A second download would bring the deleted picture back, so its absence after the restart
        // shows that no new download ran.
        assertTrue(picture.delete());
        ActivityMain later = MainMenuJobsTest.startAgain(null);
        assertFalse(picture.exists());
        assertNull(MainMenuJobsTest.messageDlg(later, R.string.download_title));
        later.findViewById(R.id.switcher).performClick();
        assertEquals(later.getString(R.string.Questions_Actual), ((TextView) later.findViewById(R.id.questionState)).getText().toString());
    }

    @Test
    public void trialWithoutReplyOffersRetryAndRetryStoresTheRefusal() throws IOException {
        int closedPort;
        // Port 0 takes a free loopback port, and closing the socket at once leaves that port with
        // no listener, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String trialPath = URI.create(Constants.TRIAL_URL).getPath();
        ProxySelector system = ProxySelector.getDefault();
        // Only the trial path goes through an HTTP proxy at that port, so the trial call fails
        // while every other request goes direct.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(trialPath.equals(uri.getPath())
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), closedPort))
                        : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        ActivityMain main;
        try {
            main = AppHarness.startApp();
            AppHarness.waitFor(() -> MainMenuJobsTest.messageDlg(main, R.string.ActivityMain_ActivateTitle) != null);
        } finally {
            // The selector is restored once the activation dialog is up, so the retry below and
            // the later tests use the normal route.
            ProxySelector.setDefault(system);
        }
        assertEquals(Licence.NOT_ACTIVATED, Licence.loadState(main));

        MainMenuJobsTest.messageDlg(main, R.string.ActivityMain_ActivateTitle).findViewById(R.id.buttonOK).performClick();
        // The licence state is not written at once, so the test polls until it reads TRIAL.
        AppHarness.waitFor(() -> Licence.loadState(main) == Licence.TRIAL);
        assertEquals(LanguageHelper.TEST_NUM_LIMIT, Licence.loadTestNum(main));
    }

    @Test
    public void billingLeavesAppUnpaidAndRateDialogOnlyForPurchaserPastDelay() {
        setFirstPurchaseTime(System.currentTimeMillis() - TWO_DAYS);
        ActivityMain main = AppHarness.startApp();
        assertFalse(Licence.isFullVersion());
        // Two days back is past the delay, but an unpaid app shows no rate dialog.
        assertFalse(rateDialogShown());
        try {
            MainMenuJobsTest.setPaid(main, true);
            // One hour back (3,600,000 ms) is inside the delay, so even a paid start shows no
            // dialog until the time is moved two days back.
            setFirstPurchaseTime(System.currentTimeMillis() - 60 * 60 * 1000);
            MainMenuJobsTest.startAgain(null);
            assertTrue(Licence.isFullVersion());
            assertFalse(rateDialogShown());

            setFirstPurchaseTime(System.currentTimeMillis() - TWO_DAYS);
            MainMenuJobsTest.startAgain(null);
            assertTrue(rateDialogShown());
        } finally {
            // The paid state outlives this test, so it is cleared for the tests that follow.
            MainMenuJobsTest.setPaid(main, false);
        }
    }

    private static void setFirstPurchaseTime(long time) {
        // commit() writes synchronously, so the value is stored before the next start reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong(FIRST_PURCHASE_TIME, time).commit();
    }

    private static boolean rateDialogShown() {
        // ShadowDialog lists every dialog shown so far, dismissed ones too, so the isShowing check
        // is needed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof RateAppDlg && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }
}
