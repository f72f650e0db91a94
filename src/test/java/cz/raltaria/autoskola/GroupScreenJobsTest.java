/*
 * Checks the group screen, ChooseActionActivity, both when the main screen opens it and when it is
 * started directly. It covers the title, icon, purchase row and remaining-test count, and the
 * intents its buttons send to the test and question-list screens. Helpers from RunTestJobsTest
 * press buttons, read texts and catch started intents, and every opened activity is closed after
 * each test. The static price and purchase-level fields are swapped through reflection and
 * restored in finally blocks, so later tests see the old values.
 */
package cz.raltaria.autoskola;

import static cz.raltaria.autoskola.RunTestJobsTest.open;
import static cz.raltaria.autoskola.RunTestJobsTest.press;
import static cz.raltaria.autoskola.RunTestJobsTest.started;
import static cz.raltaria.autoskola.RunTestJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import cz.raltaria.autoskola.activities.ActivityMain;
import cz.raltaria.autoskola.activities.ActivityQuestionList;
import cz.raltaria.autoskola.activities.ActivityRunTest;
import cz.raltaria.autoskola.activities.ChooseActionActivity;
import cz.raltaria.autoskola.api.LanguageHelper;
import cz.raltaria.autoskola.api.Licence;
import cz.raltaria.autoskola.api.LicenceInAppBilling;
import cz.raltaria.autoskola.json.Question;

@RunWith(RobolectricTestRunner.class)
public class GroupScreenJobsTest {

    @After
    public void closeOpened() {
        RunTestJobsTest.closeAll();
    }

    @Test
    public void groupScreenShowsTheGroupAndThePurchaseRow() throws Exception {
        // The texts asserted below are the Czech ones.
        RunTestJobsTest.czech();
        ActivityMain main = AppHarness.startApp();
        // Waits until the licence has left NOT_ACTIVATED, so the remaining-test count is based on
        // a loaded licence state.
        AppHarness.waitFor(() -> Licence.loadState(main) != Licence.NOT_ACTIVATED);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // A stored count of 1 shows as 2 tests left, and later 2 shows as 1.
        prefs.edit().putInt(Licence.KEY_TEST_NUM, 1).commit();
        press(main, R.string.group_B);
        Intent intent = started(main, ChooseActionActivity.class);
        // The purchase row's text is built from ActivityMain's static priceString. A sample price
        // is placed there only for the open call, and the old value is put back.
        Field price = ActivityMain.class.getDeclaredField("priceString");
        price.setAccessible(true);
        Object noPrice = price.get(null);
        price.set(null, "99 Kč");
        ChooseActionActivity group;
        try {
            group = open(ChooseActionActivity.class, intent);
        } finally {
            price.set(null, noPrice);
        }
        assertEquals("Skupina B", text(group, R.id.titleName));
        assertEquals(R.drawable.group_logo_b, shadowOf(((ImageView) group.findViewById(R.id.groupIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, group.findViewById(R.id.purchaseButton).getVisibility());
        assertEquals("Plná verze za 99 Kč", text(group, R.id.buyFor));
        assertEquals("Zbývá testů: 2", text(group, R.id.remainingTests));

        // The group screen refreshes its count when the test screen returns, even cancelled, so
        // the newly stored 2 shows as 1 left.
        prefs.edit().putInt(Licence.KEY_TEST_NUM, 2).commit();
        press(group, R.string.label_start_test);
        shadowOf(group).receiveResult(started(group, ActivityRunTest.class), Activity.RESULT_CANCELED, null);
        assertEquals("Zbývá testů: 1", text(group, R.id.remainingTests));

        // With English chosen, the remaining-test row is hidden.
        prefs.edit().putInt("LanguageHelper.selectedLanguage", LanguageHelper.ENGLISH).commit();
        assertEquals(View.GONE, open(ChooseActionActivity.class, intent).findViewById(R.id.remainingTests).getVisibility());

        Field level = LicenceInAppBilling.class.getDeclaredField("purchaseLevel");
        level.setAccessible(true);
        Object unpaid = level.get(null);
        // At the premium purchase level the purchase button is hidden.
        level.set(null, LicenceInAppBilling.PURCHASE_PREMIUM);
        try {
            assertEquals(View.GONE, open(ChooseActionActivity.class, intent).findViewById(R.id.purchaseButton).getVisibility());
        } finally {
            level.set(null, unpaid);
        }
    }

    @Test
    public void groupButtonsOpenTheTestAndTheQuestionListsOfTheGroup() {
        // Opened directly with only a group code, the screen passes that group on to the test
        // screen.
        ChooseActionActivity group = open(ChooseActionActivity.class, new Intent().putExtra(ChooseActionActivity.KEY_GROUP_CODE, Question.GROUP_CE));
        press(group, R.string.label_start_test);
        assertEquals(Question.GROUP_CE, started(group, ActivityRunTest.class).getIntExtra(ChooseActionActivity.KEY_GROUP_CODE, -1));
        // Each list button sends the group and its category: all questions as 0, categories 1 to 7
        // as themselves, and the V category as 9.
        int[] labels = {R.string.question_all, R.string.category1, R.string.category2, R.string.category3, R.string.category4,
                R.string.category5, R.string.category6, R.string.category7, R.string.categoryV};
        int[] categories = {0, 1, 2, 3, 4, 5, 6, 7, 9};
        for (int i = 0; i < labels.length; i++) {
            press(group, labels[i]);
            Intent list = started(group, ActivityQuestionList.class);
            assertEquals(categories[i], list.getIntExtra(ChooseActionActivity.KEY_CATEGORY, -1));
            assertEquals(Question.GROUP_CE, list.getIntExtra(ChooseActionActivity.KEY_GROUP_CODE, -1));
        }
    }
}
