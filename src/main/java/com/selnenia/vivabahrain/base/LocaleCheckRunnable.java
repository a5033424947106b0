/*
 * Reads the current profile on whichever thread runs this, then compares its locale language with
 * the default locale on the activity's UI handler. If the profile names a different language, it
 * applies the profile's language and country through Environment.changeLocale and posts recreate()
 * so the screen reloads in the new locale.
 */
package com.selnenia.vivabahrain.base;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.VivaProfile;

import java.util.Locale;

class LocaleCheckRunnable implements Runnable
{
    final ActionBarMapViewActivityBase activity;

    LocaleCheckRunnable(ActionBarMapViewActivityBase activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        VivaProfile profile = DataAccess.getInstance().getCurrentProfile();

        final VivaProfile currentProfile = profile;

        activity.handler.post(new Runnable() {
            @Override
            public void run()
            {
                Locale locale = Locale.getDefault();
                // A null or empty profile language leaves the locale unchanged.
                if (currentProfile.getLocaleLanguage() != null && currentProfile.getLocaleLanguage().length() > 0)
                {
                    if (locale.getLanguage().compareTo(currentProfile.getLocaleLanguage()) != 0)
                    {
                        Environment.changeLocale(currentProfile.getLocaleLanguage(), currentProfile.getLocaleCountry(), activity);
                        activity.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.recreate();
                            }
                        }, 0);
                    }
                }
            }
        });
    }
}
