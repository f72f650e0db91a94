package cz.raltaria.autoskola;

/**
 * Every server endpoint and home page is spelled out in full, so moving to another host means
 * editing each URL.
 */
public class Constants {
    public static final String BRAND = "autoskola";

    public static final String LOGIN_URL = "https://www.quiz-site.example/_ext_login.php";
    public static final String SEND_TESTS_URL = "https://www.quiz-site.example/_ext_upload.php";
    public static final String TRIAL_URL = "https://www.quiz-site.example/_ext_android_init.php";
    public static final String QUESTION_VERSION_URL = "https://www.quiz-site.example/_ext_android_otazky_verze.php";
    public static final String SEND_NEW_PASSWORD_URL = "https://www.quiz-site.example/_ext_psw.php";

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
