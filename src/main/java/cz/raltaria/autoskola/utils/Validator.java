package cz.raltaria.autoskola.utils;

import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;

/**
 * Every check treats a null field or empty text as failing and returns null or false.
 */
public class Validator {

    /**
     * Validace rodného čísla
     * @param editText edit text pole obsahující rodné číslo
     * @return vrací Date element reprezentující datum narození, jestliže je obsah editText platné rodné číslo, jinak vrací null
     */
    public static Date personalId(EditText editText) {
        Date birthDate = null;

        if (editText != null && !editText.getText().toString().isEmpty()) {
            // The slash is stripped so both the form with a slash and plain digits are accepted.
            String rc = editText.getText().toString().replaceAll("/", "");

            // Zda je rodné číslo číselné
            if (!rc.matches("\\d+")) {
                return null;
            }

            // Zda je délka správná (mezi 53-20 => devítimístné, mimo toto má vždy desetimístné)
            int yearSide = 0;
            // With fewer than two digits yearSide stays 0, the expected length becomes 10, and the
            // input is rejected before any substring is taken.
            if (rc.length() > 1) {
                yearSide = Integer.parseInt(rc.substring(0, 2));
            }
            // Prefixes 21 to 52 expect 9 digits and any other prefix expects 10. A 10-digit number
            // is still accepted for every prefix.
            int correctLength = (yearSide < 53 && yearSide > 20) ? 9 : 10;
            if (rc.length() != correctLength) {
                // Porovnání 10 kvůli starším rodným číslům, která bývala zadávána jako deset-ti místná
                if (rc.length() != 10) {
                    return null;
                }
            }

            // Nesmí končit na 000
            if (rc.length() == 9 && rc.endsWith("000")) {
                return null;
            }

            // Zda je elektronicky kontrolováné datum korektní
            int year;
            // The two-digit year below 20 maps to the 2000s, otherwise to the 1900s, so 85 gives
            // 1985 and 05 gives 2005.
            if (yearSide < 20) {
                year = yearSide + 2000;
            } else {
                year = yearSide + 1900;
            }
            int month = Integer.parseInt(rc.substring(2, 4));
            // výpočetní číslo: pro muže č.měs.+0, pro ženy pmenší o 50
            if (month > 12) {
                // For example, month digits 55 become 5. Values from 13 to 50 go negative and fail
                // the range check below.
                month -= 50;
            }
            // Zda je měsíc číselně korektní
            if (month > 0 && month <= 12) {
                int day = Integer.parseInt(rc.substring(4, 6));
                if (day < 1 || day > 31) {
                    return null;
                }

                // Ten digits can exceed the int range, so the number is parsed as a long, and the
                // whole ten-digit number must be divisible by 11.
                if (rc.length() == 10 && (Long.parseLong(rc) % 11) > 0) {
                    return null;
                }

                // TODO: zda je kontrolované datum korektní nekontrolním výpočtem

                Calendar c = Calendar.getInstance();
                // clear() resets all fields, so the result is midnight of the birth date in the
                // default time zone.
                c.clear();
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, month - 1);
                c.set(Calendar.DAY_OF_MONTH, day);
                birthDate = new Date(c.getTimeInMillis());
            } else {
                return null;
            }
        }

        return birthDate;
    }

    public static boolean notEmpty(EditText editText) {
        if (editText != null && !editText.getText().toString().isEmpty()) {
            return true;
        }
        return false;
    }

    public static boolean number(EditText editText) {
        if (editText != null && !editText.getText().toString().isEmpty()) {
            String string = editText.getText().toString();
            // Only an optional leading minus is allowed, with no plus sign and no decimal point.
            if (string.matches("-?\\d+")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validace čísla typu float
     * @param editText edit text pole obsahující validované číslo
     * @return vrací true, jestliže je obsah editText číslo typu float, jinak vrací false
     */
    public static boolean decimalNumber(EditText editText) {
        if (editText != null && !editText.getText().toString().isEmpty()) {
            String string = editText.getText().toString();
            // Accepts an optional sign, digits and an optional single dot followed by digits, such
            // as "+1.5", "+5" or "-3". Inputs "1." and ".5" fail.
            if ((string.matches("(\\+|-)?([0-9]+(\\.?[0-9]+))")) || (string.matches("(\\+|-)?\\d+"))) {
                return true;
            }
        }
        return false;
    }

    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Validace emailové adresy
     * @param input string obsahující validovanou emailovou adresu
     * @return vrací true, jestliže je obsah string emailová adresa, jinak vrací false
     */
    public static boolean email(String input) {
        // input must not be null, because String.matches would throw.
        if ((input.matches(EMAIL_PATTERN))) {
            return true;
        }
        return false;
    }
}
