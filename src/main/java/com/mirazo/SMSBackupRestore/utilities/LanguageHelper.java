package com.mirazo.SMSBackupRestore.utilities;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageHelper {

    /**
     * Updates the user's app language preference
     */
    public static void updateAppLanguage(ContextWrapper context, Resources resources, Boolean ignoreSystemLanguageConfiguration) {
        // Uses the configuration the resources currently hold.
        Configuration config = resources.getConfiguration();
        updateAppLanguage(context, resources, config, ignoreSystemLanguageConfiguration);
    }

    /**
     * Updates the user's app language preference
     */
    public static void updateAppLanguage(ContextWrapper context, Resources resources, Configuration config, Boolean ignoreSystemLanguageConfiguration) {
        String userLanguagePreference = PreferenceHelper.getStringPreference(context, "selected_language");
        // An empty preference means follow the system. The flag forces the update path even then.
        boolean userSpecifiedLanguage = ((!"".equals(userLanguagePreference)) || ignoreSystemLanguageConfiguration);
        /* Use the user specified language only if it has been set to something (or) if the
         * default language needs to be changed for any reason.
         * Otherwise, we will use the system default */
        if (userSpecifiedLanguage) {
            Locale currentLocale = config.locale;
            /* The current locale may use region variants e.g. vi-VN.
             * We will try to match the languages only , e.g. vi */
            String languageToUse = userLanguagePreference;
            // ignore case while deciding to update locale-language
            if (!currentLocale.getLanguage().equalsIgnoreCase(userLanguagePreference)) {
                LogHelper.logDebug("Changing app language to: " + userLanguagePreference);
                String countryToUse = "";
                // Reached only when the flag forced the update. The current locale's language and
                // country are applied again.
                if ("".equals(userLanguagePreference)) {
                    // User wants default language: Set it to system's default language
                    languageToUse = currentLocale.getLanguage();
                    countryToUse = currentLocale.getCountry();
                } else if(userLanguagePreference.contains("-")) {
                    // Language contains a intended country(region) e.g vi-VN
                    int spIndex = userLanguagePreference.indexOf("-");
                    countryToUse = userLanguagePreference.substring(spIndex + 1);
                    userLanguagePreference = userLanguagePreference.substring(0, spIndex);
                    languageToUse = userLanguagePreference;
                }
                Locale locale = new Locale(languageToUse, countryToUse);
                // The JVM default is changed as well, so Locale-dependent formatting follows the
                // app language.
                Locale.setDefault(locale);
                config.locale = locale;
                resources.updateConfiguration(config, resources.getDisplayMetrics());
            }
        }
    }
}
