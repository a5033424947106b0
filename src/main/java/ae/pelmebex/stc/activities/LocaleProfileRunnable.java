/*
 * Reads the current profile off the main thread, then hands it to ApplyLocaleRunnable on the
 * activity's handler so the locale change runs on the UI thread.
 */
package ae.pelmebex.stc.activities;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.VivaProfile;

class LocaleProfileRunnable implements Runnable {
    LocaleProfileRunnable(final GuestDashboardActivity _activity) {
        activity = _activity;
    }

    @Override
    public void run() {
        VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
        activity.handler.post(new ApplyLocaleRunnable(this, profile));
    }

    final GuestDashboardActivity activity;
}
