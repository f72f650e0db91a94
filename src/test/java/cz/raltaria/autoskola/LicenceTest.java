/*
 * Checks how Licence counts the tests still allowed from its stored state, the language's limit
 * and a purchase stored per language in preferences. Every test starts in Czech, the only language
 * with a finite limit. tearDown undoes all of this in order: it clears the default preferences,
 * lets a new Licence reread them through onCreate, stores NOT_ACTIVATED and restores the earlier
 * language.
 */
package cz.raltaria.autoskola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.raltaria.autoskola.api.LanguageHelper;
import cz.raltaria.autoskola.api.Licence;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    private Activity activity;
    private int language;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        language = LanguageHelper.getLanguage();
        LanguageHelper.setLanguage(LanguageHelper.CZECH, activity);
    }

    @After
    public void tearDown() {
        // Preferences are cleared before onCreate so that Licence rereads empty values and forgets
        // any purchase level set by a test.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        new Licence().onCreate(activity);
        Licence.saveState(activity, Licence.NOT_ACTIVATED);
        LanguageHelper.setLanguage(language, activity);
    }

    @Test
    public void remainingTestsFollowLanguageAndLicenceState() {
        // Before any activation the state allows no tests at all.
        assertEquals(0, Licence.getRemainingTestNum(activity));
        Licence.saveState(activity, Licence.TRIAL);
        assertEquals(LanguageHelper.TEST_NUM_LIMIT, Licence.getRemainingTestNum(activity));
        Licence.incrementTestNum(activity);
        assertEquals(LanguageHelper.TEST_NUM_LIMIT - 1, Licence.getRemainingTestNum(activity));
        // setTestNumToTrialMax raises the stored count to the limit, which leaves 0 remaining.
        Licence.setTestNumToTrialMax(activity);
        assertEquals(0, Licence.getRemainingTestNum(activity));
        // With limit L the count is first L + 1, and setTestNumToTrialMax then keeps L + 1 instead
        // of lowering it. The remaining number stays 0 rather than going to -1.
        Licence.incrementTestNum(activity);
        Licence.setTestNumToTrialMax(activity);
        assertEquals(LanguageHelper.TEST_NUM_LIMIT + 1, Licence.loadTestNum(activity));
        assertEquals(0, Licence.getRemainingTestNum(activity));
        for (int other : new int[] {LanguageHelper.ENGLISH, LanguageHelper.RUSSIAN, LanguageHelper.UKRAINIAN}) {
            LanguageHelper.setLanguage(other, activity);
            // In every non-Czech language the count is unlimited whatever the stored state or
            // count.
            assertEquals(Integer.MAX_VALUE, Licence.getRemainingTestNum(activity));
        }
    }

    @Test
    public void refusedTrialGivesTheTrialMaximum() {
        // activateTrialAsync contacts the test server, and the Outcome's result is set when it
        // finishes, which the next line waits for.
        AppHarness.startServer();
        AppHarness.Outcome done = new AppHarness.Outcome();
        Licence.activateTrialAsync(activity, false, done);
        AppHarness.waitFor(() -> done.result != null);
        // The answer still records TRIAL, but the count already equals the limit, so no test is
        // left to run.
        assertEquals(Licence.TRIAL, Licence.loadState(activity));
        assertEquals(LanguageHelper.TEST_NUM_LIMIT, Licence.loadTestNum(activity));
        assertEquals(0, Licence.getRemainingTestNum(activity));
    }

    @Test
    public void purchaseOfTheLanguageGivesTheFullVersion() {
        // The purchase level is stored under a key ending in the language code, here cs, and
        // onCreate must run afterwards to read it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt("LicenceInAppBilling.purchaseLevelcs", 3).commit();
        new Licence().onCreate(activity);
        assertTrue(Licence.isFullVersion());
        assertEquals(Integer.MAX_VALUE, Licence.getRemainingTestNum(activity));
        // The same purchase does not count for English, whose key carries a different suffix, so
        // the full version ends once onCreate rereads in that language.
        LanguageHelper.setLanguage(LanguageHelper.ENGLISH, activity);
        new Licence().onCreate(activity);
        assertFalse(Licence.isFullVersion());
    }
}
