package com.zenrilin.recorder;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a context the resources of the language chosen in the app. Language codes are those of
 * LanguageManager: "en", or a language and region in resource-qualifier form such as "zh-rCN".
 */
public class LocaleWrapper {

    /**
     * Returns a context whose configuration uses the language of languageCode, and makes that
     * locale the default. An unreadable code returns base unchanged.
     */
    public static Context wrapContext(Context base, String languageCode) {
        Locale locale = parseLocale(languageCode, false);
        if (locale == null)
            return base;
        Locale.setDefault(locale);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }

    /**
     * Reads "xx", "xx-rYY", "xx-YY" or "xx_YY"; returns null for a null, empty or malformed code.
     * No caller sets the flag, and nothing shows what it would change.
     */
    public static Locale parseLocale(String code, boolean flag) {
        if (code == null)
            return null;
        String[] parts = code.trim().split("-r|-|_", -1);
        String language = parts[0];
        if (parts.length > 2 || language.length() < 2 || language.length() > 3)
            return null;
        if (parts.length == 1)
            return new Locale(language);
        if (parts[1].length() < 2)
            return null;
        return new Locale(language, parts[1]);
    }
}
