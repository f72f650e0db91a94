package cz.raltaria.autoskola;

/**
 * The server endpoints are built from one base, SERVER, which the system property
 * "autoskola.server" overrides (e.g. "http://127.0.0.1:8080" for the stand-in in stubs/). Home
 * pages and e-mail are spelled out in full.
 */
public class Constants {
    public static final String BRAND = "autoskola";

    /**
     * Read once, when this class is loaded, so the property must be set before that.
     */
    public static final String SERVER = System.getProperty("autoskola.server", "https://www.quiz-site.example");

    public static final String LOGIN_URL = SERVER + "/_ext_login.php";
    public static final String SEND_TESTS_URL = SERVER + "/_ext_upload.php";
    public static final String TRIAL_URL = SERVER + "/_ext_android_init.php";
    public static final String QUESTION_VERSION_URL = SERVER + "/_ext_android_otazky_verze.php";
    public static final String SEND_NEW_PASSWORD_URL = SERVER + "/_ext_psw.php";

    /**
     * Renaming this key means values stored under the old name are no longer found.
     */
    public static final String OTAZKY_VERSION_KEY = "downloadedQuestionVersion";

    public static final int LIST_DIVIDER_HEIGHT = 2;

    public static final String CZECH_HOME_PAGE = "https://www.quiz-site.example/?source=android";
    public static final String RUSSIAN_HOME_PAGE = "https://www.quiz-site.example/index_ru.php?source=android";
    public static final String ENGLISH_HOME_PAGE = "https://www.quiz-site.example/index_en.php?source=android";
    public static final String UKRAINIAN_HOME_PAGE = "https://uk.quiz-site.example/";

    public static final int LONG_CLICK_VIBRATE_TIME = 50;
    public static final String EMAIL = "info@quiz-site.example";
    public static final String DEBUG_TAG = "AAA";

    /**
     * Both tags are "AAA", so log filtering by tag cannot separate them.
     */
    public static final String DEBUG_TAG_ALWAYS = "AAA";
}
