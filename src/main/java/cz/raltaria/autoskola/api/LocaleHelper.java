package cz.raltaria.autoskola.api;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives each activity, from attachBaseContext on, a context configured for the language the user chose.
 */
public class LocaleHelper {

    public static Context setLanguage(Context context) {
        LanguageHelper.readPreferences(context);
        Locale locale = new Locale(LanguageHelper.getLanguageAbbrev());
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
