/*
 * Keeps the app's chosen content language in one static field and maps it to everything that
 * varies by language: the locale applied to an Activity's resources, the home page, the database
 * name, the questions file, the trial rules and the in-app product id. onCreate reads the stored
 * choice, falling back to the device language when none is stored, and applies it.
 * setLanguage(int, Activity) changes, applies and persists the choice. Every getter reads only the
 * static field, so each follows the last value set, and the licence and billing classes depend on
 * it through those getters.
 */
package cz.raltaria.autoskola.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.util.Locale;

public class LanguageHelper {
    /**
     * Language codes stored in preferences. NOT_SPECIFIED is only the default returned when
     * nothing was saved yet, and readPreferences replaces it at once.
     */
    public static final int NOT_SPECIFIED = 0;
    public static final int CZECH = 1;
    public static final int ENGLISH = 2;
    public static final int RUSSIAN = 3;
    public static final int UKRAINIAN = 4;



    private static final String KEY_LANGUAGE = "LanguageHelper.selectedLanguage";


    /**
     * Number of tests allowed before purchase. getTestNumLimit returns it only for CZECH, and
     * Licence uses it to cap the stored test counter.
     */
    public static final int TEST_NUM_LIMIT = 3;


    /**
     * Shared by all callers; it stays CZECH until readPreferences or setLanguage runs.
     */
    private static int selectedLanguage = CZECH;



    /**
     * Order matters: the stored choice must be loaded before setLanguage(Activity) builds the
     * locale from it. Nothing is written back here, so a language taken from the device default is
     * derived again on each start until one is chosen explicitly.
     */
    public static void onCreate(Activity activity) {
        readPreferences(activity);
        setLanguage(activity);
    }


    /**
     * Sets the field first because both the locale update and the save read it. The save uses
     * commit, so the choice is on disk when this returns. Any int is accepted; a value outside the
     * four languages gets each getter's fallback.
     */
    public static void setLanguage(int language, Activity activity) {
        selectedLanguage = language;
        setLanguage(activity);
        savePreferences(activity);
    }


    public static int getLanguage() {
        return selectedLanguage;
    }


    static void readPreferences(Context context) {
        // A missing key yields NOT_SPECIFIED, which triggers the device-language fallback.
        selectedLanguage = PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_LANGUAGE, NOT_SPECIFIED);
        if(selectedLanguage == NOT_SPECIFIED) {
            setDefaultLanguage();
        }
    }


    /**
     * Reads the system-wide configuration rather than the activity's, so it reports the device
     * language even after setLanguage has overridden the app's locale. From API 24 it takes the
     * first entry of the ordered locale list.
     */
    public static Locale getCurrentLocale(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Resources.getSystem().getConfiguration().getLocales().get(0);
        } else{
            return Resources.getSystem().getConfiguration().locale;
        }
    }


    /**
     * Maps the device language to a supported one. cs, uk and ru map directly and anything else
     * becomes ENGLISH, so a device set to German gets English content.
     */
    private static void setDefaultLanguage() {
        String language = getCurrentLocale().getLanguage();

        switch(language) {
            case "cs":
                selectedLanguage = CZECH;
                break;

            case "uk":
                selectedLanguage = UKRAINIAN;
                break;

            case "ru":
                selectedLanguage = RUSSIAN;
                break;

            default:
                selectedLanguage = ENGLISH;
                break;
        }
    }


    private static void savePreferences(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(KEY_LANGUAGE, selectedLanguage);
        editor.commit();
    }


    /**
     * Builds a language-only Locale from getLanguageAbbrev, makes it the JVM default and pushes it
     * into the activity's resources so that later string lookups use it. Any exception is printed
     * and swallowed, which leaves the previous locale in place.
     */
    private static void setLanguage(Activity activity) {
        try {
            String languageAbbrev = getLanguageAbbrev();
            Locale locale = new Locale(languageAbbrev);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            activity.getResources().updateConfiguration(config, null);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A value outside the four languages keeps the initial en, unlike getLocaleAbbreviation, which
     * returns an empty string in that case.
     */
    public static String getLanguageAbbrev() {
        String languageAbbrev = "en";
        switch(selectedLanguage) {
            case CZECH:
                languageAbbrev = "cs";
                break;

            case ENGLISH:
                languageAbbrev = "en";
                break;

            case UKRAINIAN:
                languageAbbrev = "uk";
                break;

            case RUSSIAN:
                languageAbbrev = "ru";
                break;
        }

        return languageAbbrev;
    }


    /**
     * Same mapping pattern as the other getters: the initial value doubles as the fallback for
     * unknown codes, here the English page.
     */
    public static String getHomePage() {
        String homePage = "https://www.quizsite.example/index_en.php?source=android";
        switch(selectedLanguage) {
            case CZECH:
                homePage = "https://www.quizsite.example/?source=android";
                break;

            case ENGLISH:
                homePage = "https://www.quizsite.example/index_en.php?source=android";
                break;

            case UKRAINIAN:
                homePage = "https://uk.quizsite.example/";
                break;

            case RUSSIAN:
                homePage = "https://www.quizsite.example/index_ru.php?source=android";
                break;
        }

        return homePage;
    }


    /**
     * Name of the per-language question database; unknown codes fall back to the English one.
     */
    public static String getDatabaseName() {
        String databaseName = "database_en";
        switch(selectedLanguage) {
            case CZECH:
                databaseName = "database_cs";
                break;

            case ENGLISH:
                databaseName = "database_en";
                break;

            case UKRAINIAN:
                databaseName = "database_uk";
                break;

            case RUSSIAN:
                databaseName = "database_ru";
                break;
        }

        return databaseName;
    }


    /**
     * Czech uses the file without a suffix; the other languages add their language suffix.
     */
    public static String getJsonQuestionsFileName() {
        String jsonQuestionsFileName = "otazky_en.json";
        switch(selectedLanguage) {
            case CZECH:
                jsonQuestionsFileName = "otazky.json";
                break;

            case ENGLISH:
                jsonQuestionsFileName = "otazky_en.json";
                break;

            case UKRAINIAN:
                jsonQuestionsFileName = "otazky_uk.json";
                break;

            case RUSSIAN:
                jsonQuestionsFileName = "otazky_ru.json";
                break;
        }

        return jsonQuestionsFileName;
    }


    /**
     * True for every language except CZECH; unknown codes return false.
     */
    public static boolean isTrialQuestionListLimited() {
        boolean trialQuestionListLimited = false;
        switch(selectedLanguage) {
            case CZECH:
                trialQuestionListLimited = false;
                break;

            case ENGLISH:
                trialQuestionListLimited = true;
                break;

            case UKRAINIAN:
                trialQuestionListLimited = true;
                break;

            case RUSSIAN:
                trialQuestionListLimited = true;
                break;
        }

        return trialQuestionListLimited;
    }


    public static boolean isUsedOnlyDemoQuestionForTest() {
        boolean isUsedOnlyDemoQuestionForTest = false;
        switch(selectedLanguage) {
            case CZECH:
                isUsedOnlyDemoQuestionForTest = false;
                break;

            case ENGLISH:
                isUsedOnlyDemoQuestionForTest = true;
                break;

            case UKRAINIAN:
                isUsedOnlyDemoQuestionForTest = true;
                break;

            case RUSSIAN:
                isUsedOnlyDemoQuestionForTest = true;
                break;
        }

        return isUsedOnlyDemoQuestionForTest;
    }


    /**
     * Only CZECH counts tests. For any other language, Licence.getRemainingTestNum returns
     * Integer.MAX_VALUE without reading the counter.
     */
    public static boolean isUsedTestNumLimit() {
        return selectedLanguage == CZECH;
    }


    /**
     * Integer.MAX_VALUE means unlimited for every language other than CZECH.
     */
    public static int getTestNumLimit() {
        if(selectedLanguage == CZECH) {
            return TEST_NUM_LIMIT;
        }

        return Integer.MAX_VALUE;
    }


    /**
     * Used as the suffix of the billing preference key. Unknown codes give an empty string and
     * therefore share one unsuffixed key.
     */
    public static String getLocaleAbbreviation() {
        String localeAbbreviation = "";
        switch(selectedLanguage) {
            case CZECH:
                localeAbbreviation = "cs";
                break;

            case ENGLISH:
                localeAbbreviation = "en";
                break;

            case UKRAINIAN:
                localeAbbreviation = "uk";
                break;

            case RUSSIAN:
                localeAbbreviation = "ru";
                break;
        }

        return localeAbbreviation;
    }


    /**
     * Product id of the premium purchase, one per language. Because
     * LicenceInAppBilling.isPurchaseIdInList matches against this id, a purchase made under one
     * language is not matched while another language is selected.
     */
    public static String getPremiumGooglePlayId() {
        String id = "";
        switch(selectedLanguage) {
            case CZECH:
                id = "cz.raltaria.autoskola.cs.01";
                break;

            case ENGLISH:
                id = "cz.raltaria.autoskola.en.01";
                break;

            case UKRAINIAN:
                id = "cz.raltaria.autoskola.uk.01";
                break;

            case RUSSIAN:
                id = "cz.raltaria.autoskola.ru.01";
                break;
        }

        return id;
    }


    public static String getEmail() {
        return "info@quizsite.example";
    }
}
