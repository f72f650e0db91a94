/*
 * Checks the input validators on text fields and strings: birth dates read from personal ID
 * numbers, whole and decimal numbers, e-mail addresses and filled fields, each with accepted
 * samples, rejected samples and a null input.
 */
package cz.raltaria.autoskola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

import cz.raltaria.autoskola.utils.Validator;

@RunWith(RobolectricTestRunner.class)
public class ValidatorTest {

    private static EditText field(String text) {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.setText(text);
        return editText;
    }

    /**
     * Calendar months start at 0, so 1 is added before comparing; the ID is passed as the
     * assertion message, so a failing sample names itself.
     */
    private static void assertBirth(String personalId, int year, int month, int day) {
        Date date = Validator.personalId(field(personalId));
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        assertEquals(personalId, year, c.get(Calendar.YEAR));
        assertEquals(personalId, month, c.get(Calendar.MONTH) + 1);
        assertEquals(personalId, day, c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void personalIdGivesTheBirthDateOfAValidNumberOnly() {
        // A month field of 51 still gives January, the slash is optional, the year 05 gives 2005,
        // and a nine-digit number is accepted for the year 45.
        assertBirth("855101/1007", 1985, 1, 1);
        assertBirth("8551011007", 1985, 1, 1);
        assertBirth("0501011005", 2005, 1, 1);
        assertBirth("451231/123", 1945, 12, 31);
        // Rejected: empty text, a changed last digit, month 13, day 32, nine digits for the year
        // 85, too few digits and a letter.
        for (String bad : new String[] { "", "855101/1008", "451231/000", "851301/1005", "850132/1005",
                "855101/100", "12345678", "85a101/1007" }) {
            assertNull(bad, Validator.personalId(field(bad)));
        }
        assertNull(Validator.personalId(null));
    }

    @Test
    public void numberAcceptsWholeNumbersWithAnOptionalMinus() {
        for (String good : new String[] { "0", "-42", "123456" }) {
            assertTrue(good, Validator.number(field(good)));
        }
        // A plus sign, a dot, letters and a leading space all fail; only digits with an optional
        // leading minus pass.
        for (String bad : new String[] { "", "+5", "1.5", "12a", " 1" }) {
            assertFalse(bad, Validator.number(field(bad)));
        }
        assertFalse(Validator.number(null));
    }

    @Test
    public void decimalNumberAcceptsASignedNumberWithOneDot() {
        for (String good : new String[] { "42", "-3", "1.5", "+1.5", "-0.25" }) {
            assertTrue(good, Validator.decimalNumber(field(good)));
        }
        // A dot needs digits on both sides, only one dot is allowed, and a comma is not accepted
        // as a decimal separator.
        for (String bad : new String[] { "", "1.", ".5", "1,5", "1.2.3", "abc" }) {
            assertFalse(bad, Validator.decimalNumber(field(bad)));
        }
        assertFalse(Validator.decimalNumber(null));
    }

    @Test
    public void emailAcceptsAddressesWithADomain() {
        for (String good : new String[] { "student@example.com", "jan.novak@mail.example.cz", "a_b-c+1@sub-domain.example.org" }) {
            assertTrue(good, Validator.email(good));
        }
        // Rejected: no @, a domain without a dot, a doubled @, a space and a one-letter top-level
        // domain.
        for (String bad : new String[] { "", "no-address", "a@b", "a@@example.com", "a b@example.com", "a@example.c" }) {
            assertFalse(bad, Validator.email(bad));
        }
    }

    @Test
    public void notEmptyIsTrueOnlyForAFilledField() {
        assertTrue(Validator.notEmpty(field("x")));
        assertFalse(Validator.notEmpty(field("")));
        assertFalse(Validator.notEmpty(null));
    }
}
