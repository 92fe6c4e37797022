package com.lanritor.CL3060.Helper;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import io.paperdb.Paper;

/**
 * Applies the app's language to a context. onAttach runs in attachBaseContext, before
 * MainActivity1 initialises Paper, so it initialises Paper itself.
 */
public class LocaleHelper {

    public static Context onAttach(Context context, String defaultLanguage) {
        Paper.init(context);
        String language = Paper.book().read("language", defaultLanguage);
        return setLocale(context, language);
    }

    public static Context setLocale(Context context, String language) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration);
    }
}
