/*
 * Runs on the activity's handler with a loaded profile. When the profile names a language
 * different from the default locale's language, it switches the app locale and queues a recreate
 * so the screen is rebuilt in that language.
 */
package ae.pelmebex.stc.activities;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.VivaProfile;

import java.util.Locale;

class ApplyLocaleRunnable implements Runnable {
    ApplyLocaleRunnable(final LocaleProfileRunnable _outer, final VivaProfile _profile) {
        outer = _outer;
        profile = _profile;
    }

    @Override
    public void run() {
        Locale currentLocale = Locale.getDefault();

        final String profileLanguage = profile.getLocaleLanguage();
        // A null or empty profile language leaves the locale unchanged, and so does a language
        // code equal to the current one.
        if (profileLanguage != null && profileLanguage.length() > 0 &&
                currentLocale.getLanguage().compareTo(profileLanguage) != 0) {
            Environment.changeLocale(profile.getLocaleLanguage(), profile.getLocaleCountry(), outer.activity);

            // Recreate the activity on the next handler pass
            outer.activity.handler.postDelayed(new RecreateActivityRunnable(this), 0);
        }
    }

    final LocaleProfileRunnable outer;
    final VivaProfile profile;
}
