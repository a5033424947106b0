package com.selnenia.vivabahrain.lib;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.VivaProfile;

import java.util.Locale;

/**
 * Base context of the app's screens, in the language of the current profile. Activities wrap
 * their base context with it in attachBaseContext, after Environment.LoadConfig.
 */
public class CustomContextWrapper extends ContextWrapper {

    public CustomContextWrapper(Context base) {
        super(base);
    }

    /**
     * The profile's language (with its country, when set) becomes the default locale and the
     * locale of the returned context, with its layout direction.
     */
    public static ContextWrapper wrap(Context context) {
        VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
        String language = profile.getLocaleLanguage();
        String country = profile.getLocaleCountry();

        Locale locale = country == null || country.length() == 0 ? new Locale(language) : new Locale(language, country);
        Locale.setDefault(locale);

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        return new CustomContextWrapper(context.createConfigurationContext(configuration));
    }
}
