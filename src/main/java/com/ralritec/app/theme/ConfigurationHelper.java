package com.ralritec.app.theme;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Applies the app's chosen language. Languages are tags such as "en", "pt-BR" or "zh_CN"; a null
 * or empty language keeps the system language.
 */
public class ConfigurationHelper {

    /**
     * Sets the language's locale on the configuration in place, and makes it the default locale.
     */
    public static void applyLanguage(Configuration configuration, String language) {
        Locale locale = toLocale(language);
        if (locale == null) {
            return;
        }
        Locale.setDefault(locale);
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
    }

    public static void apply(Configuration configuration, String language) {
        applyLanguage(configuration, language);
    }

    /**
     * Returns a context whose resources use the language, or the context itself when the language
     * keeps the system one.
     */
    public static Context wrapWithLanguage(Context context, String language) {
        if (toLocale(language) == null) {
            return context;
        }
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        applyLanguage(configuration, language);
        return context.createConfigurationContext(configuration);
    }

    public static Context wrapContext(Context context, String language) {
        return wrapWithLanguage(context, language);
    }

    public static Context withLocale(Context context, String language) {
        return wrapWithLanguage(context, language);
    }

    private static Locale toLocale(String language) {
        if (TextUtils.isEmpty(language)) {
            return null;
        }
        return Locale.forLanguageTag(language.replace('_', '-'));
    }
}
