/*
 * Builds the account settings menu and handles its entries, including switching the app language
 * between English and Arabic. onCreate styles the toolbar with a blank title and a visible header,
 * then initialize fills five row views and wires each row's clickable area to a single-click
 * listener. Four rows open further screens through openPage, and the language row flips the
 * current profile's locale. A language change saves the profile and reloads the native menu on a
 * worker thread behind a blocking progress dialog. On success it resets caches, applies the locale
 * and restarts the process at the splash screen; on failure it overwrites the saved locale with
 * the other language.
 */
package com.selnenia.vivabahrain.feature.account.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.ActivitySplash;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Cache;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.feature.mysims.ActivityMySIMS;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivitySettingsMain extends ActionBarActivityBase
{
    @Override
    protected int getContentView ()
    {
        return R.layout.activity_settings_main;
    }


    @Override
    protected void onSaveState (Bundle outState)
    {
    }


    @Override
    protected void onRestoreState (Bundle savedInstanceState)
    {
    }


    /**
     ******************************************************************************************************************
     * Life Cycle Methods
     ******************************************************************************************************************
     */
    @Override
    protected void onCreate ()
    {
        changeStatusBarColor (R.color.color_bg_settings, false);

        Toolbar toolbar = findViewById (R.id.toolbar);
        setSupportActionBar (toolbar);
        // A single space keeps the toolbar title blank, while txtHeader, made visible below, shows
        // the screen name instead.
        setActivityToolbarTitle (" ");

        findViewById (R.id.txtHeader).setVisibility (View.VISIBLE);
        ((TextView)findViewById (R.id.txtHeader)).setText (R.string.account_settings);

        if (getSupportActionBar () != null)
        {
            getSupportActionBar ().setDisplayHomeAsUpEnabled (true);
            toolbar.setNavigationIcon (R.drawable.ic_toolbar_back_primary);
        }

        initialize ();
        displayMenuItems ();
    }


    @Override
    protected boolean onToolbarBackPressed ()
    {
        goBack ();
        return true;
    }


    @Override
    public void onBackPressed ()
    {
        goBack ();
    }


    @Override
    public void goBack ()
    {
        supportFinishAfterTransition ();
    }


    private void initialize ()
    {
        View viewPassword = findViewById (R.id.viewPassword);
        ((TextView) viewPassword.findViewById (R.id.txtTitle)).setText (R.string.account_settings_password);
        ((TextView) viewPassword.findViewById (R.id.txtDescription)).setText (R.string.account_settings_password_desc);
        ((TextView) viewPassword.findViewById (R.id.txtIcon)).setText (Environment.getFontIconCode ("\uf300"));
        // Each row layout has its own viewClickable child, and the listener goes on that child
        // rather than on the row view itself.
        viewPassword.findViewById (R.id.viewClickable).setOnClickListener (clickListenerPassword);

        View viewMyEsims = findViewById (R.id.viewMyEsims);
        ((TextView) viewMyEsims.findViewById (R.id.txtTitle)).setText (R.string.esim_ia_settings_title);
        ((TextView) viewMyEsims.findViewById (R.id.txtDescription)).setText (R.string.esim_ia_settings_desc);
        // This row uses an image icon instead of a font glyph, so ivIcon is shown and txtIcon is
        // hidden; INVISIBLE still reserves the glyph's space in the layout.
        viewMyEsims.findViewById (R.id.ivIcon).setVisibility (View.VISIBLE);
        viewMyEsims.findViewById (R.id.txtIcon).setVisibility (View.INVISIBLE);

        viewMyEsims.findViewById (R.id.viewClickable).setOnClickListener (clickListenerMyEsims);

        View viewAdminRights = findViewById (R.id.viewAdminRights);
        ((TextView) viewAdminRights.findViewById (R.id.txtTitle)).setText (R.string.account_settings_admin_rights);
        ((TextView) viewAdminRights.findViewById (R.id.txtDescription)).setText (R.string.account_settings_admin_rights_desc);
        ((TextView) viewAdminRights.findViewById (R.id.txtIcon)).setText (Environment.getFontIconCode ("\uf2f4"));
        viewAdminRights.findViewById (R.id.viewClickable).setOnClickListener (clickListenerAdminRights);

        View viewNotification = findViewById (R.id.viewNotification);
        ((TextView) viewNotification.findViewById (R.id.txtTitle)).setText (R.string.account_settings_notification);
        ((TextView) viewNotification.findViewById (R.id.txtDescription)).setText (R.string.account_settings_notification_desc);
        ((TextView) viewNotification.findViewById (R.id.txtIcon)).setText ("\uf2bf");
        viewNotification.findViewById (R.id.viewClickable).setOnClickListener (clickListenerNotification);

        View viewLanguage = findViewById (R.id.viewLanguage);
        ((TextView) viewLanguage.findViewById (R.id.txtValue)).setText (Environment.isRTL (this) ? R.string.generic_english : R.string.generic_arabic);
        viewLanguage.findViewById (R.id.viewClickable).setOnClickListener (clickListenerLanguage);
    }


    private void displayMenuItems ()
    {
    }


    /**
     ******************************************************************************************************************
     * Click Listeners
     ******************************************************************************************************************
     */
    private final OnSingleClickListener clickListenerPassword = new OnSingleClickListener ()
    {
        @Override
        public void onPerformClick (View v)
        {
            openPassword ();
        }
    };
    private final OnSingleClickListener clickListenerMyEsims = new OnSingleClickListener ()
    {
        @Override
        public void onPerformClick (View v)
        {
            openMySims ();
        }
    };
    private final OnSingleClickListener clickListenerAdminRights = new OnSingleClickListener ()
    {
        @Override
        public void onPerformClick (View v)
        {
            openAdminRights ();
        }
    };
    private final OnSingleClickListener clickListenerNotification = new OnSingleClickListener ()
    {
        @Override
        public void onPerformClick (View v)
        {
            openNotification ();
        }
    };
    private final OnSingleClickListener clickListenerLanguage = new OnSingleClickListener ()
    {
        @Override
        public void onPerformClick (View v)
        {
            changeLanguage ();
        }
    };


    /**
     ******************************************************************************************************************
     * Operational Methods
     ******************************************************************************************************************
     */
    private void openPassword ()
    {
        openPage (null, ActivitySettingsPasswordSecurity.class, 2157);
    }


    private void openMySims ()
    {
        openPage (null, ActivityMySIMS.class, 2186);
    }


    private void openNotification ()
    {
        openPage (null, ActivitySettingsNotifications.class, 2158);
    }


    private void openAdminRights ()
    {
        openPage (null, ActivitySettingsAdminRights.class, 2159);
    }


    private void changeLanguage ()
    {
        VivaProfile profile = DataAccess.getInstance ().getCurrentProfile ();

        // The check ignores case, so any casing of "ar" switches to English; every other value,
        // including "en", switches to Arabic.
        if (profile.getLocaleLanguage ().compareToIgnoreCase ("ar") == 0)
            selectEnglishLanguage ();
        else
            selectArabicLanguage ();
    }


    private void selectArabicLanguage ()
    {
        VivaProfile profile = DataAccess.getInstance ().getCurrentProfile ();

        // Nothing happens if the profile already holds exactly "ar".
        if (profile.getLocaleLanguage ().compareTo ("ar") != 0)
        {
            profile.setLocaleLanguage ("ar");
            profile.setLocaleCountry ("AR");
            // The new locale is saved before the refresh starts; if the refresh fails, onError
            // below overwrites it.
            DataAccess.getInstance ().saveProfile (profile);
            // INVALID makes refreshMenuNative block the screen with the progress dialog and call
            // back here on both success and failure.
            refreshMenuNative (Cache.CACHESTATE.INVALID, new ActivityMainScreen.IMenuNativeListener ()
            {
                @Override
                public void onMenuRetrieved ()
                {
                    DataAccess.getInstance ().invalidateCachedData ();
                    DataAccess.getInstance ().validateDrawerMenuItems ();
                    // Applies the saved language and country to this activity, and the decor view
                    // is switched to right-to-left at once, before the restart below.
                    Environment.changeLocale (profile.getLocaleLanguage (), profile.getLocaleCountry (), ActivitySettingsMain.this);
                    ViewCompat.setLayoutDirection (getWindow ().getDecorView (), ViewCompat.LAYOUT_DIRECTION_RTL);

                    clearCookies ();
                    DataAccess.getInstance ().invalidateCachedData ();
                    profile.clearDrawerMenuItems ();
                    // Restart the app
                    Intent i = new Intent (ActivitySettingsMain.this, ActivitySplash.class);
                    // The splash activity is started in a new task, and Runtime.exit(0) then ends
                    // the whole process, so all in-memory state is dropped and the app comes back
                    // up at the splash screen in the new locale.
                    i.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity (i);
                    Runtime.getRuntime ().exit (0);
                }

                @Override
                public void onError ()
                {
                    // On failure the saved profile is set to en/US. This is not necessarily the
                    // earlier value, because changeLanguage sends every non-Arabic locale here.
                    VivaProfile me = DataAccess.getInstance ().getCurrentProfile ();
                    me.setLocaleLanguage ("en");
                    me.setLocaleCountry ("US");
                    DataAccess.getInstance ().saveProfile (me);
                }
            });
        }
    }


    private void selectEnglishLanguage ()
    {
        VivaProfile profile = DataAccess.getInstance ().getCurrentProfile ();

        // Mirrors selectArabicLanguage with en/US, a left-to-right layout and a rollback to
        // Arabic.
        if (profile.getLocaleLanguage ().compareTo ("en") != 0)
        {
            profile.setLocaleLanguage ("en");
            profile.setLocaleCountry ("US");
            DataAccess.getInstance ().saveProfile (profile);
            refreshMenuNative (Cache.CACHESTATE.INVALID, new ActivityMainScreen.IMenuNativeListener ()
            {
                @Override
                public void onMenuRetrieved ()
                {
                    DataAccess.getInstance ().invalidateCachedData ();
                    DataAccess.getInstance ().validateDrawerMenuItems ();
                    Environment.changeLocale (profile.getLocaleLanguage (), profile.getLocaleCountry (), ActivitySettingsMain.this);
                    ViewCompat.setLayoutDirection (getWindow ().getDecorView (), ViewCompat.LAYOUT_DIRECTION_LTR);

                    clearCookies ();
                    DataAccess.getInstance ().invalidateCachedData ();
                    profile.clearDrawerMenuItems ();
                    // Restart the app
                    Intent i = new Intent (ActivitySettingsMain.this, ActivitySplash.class);
                    i.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity (i);
                    Runtime.getRuntime ().exit (0);
                }

                @Override
                public void onError ()
                {
                    VivaProfile me = DataAccess.getInstance ().getCurrentProfile ();
                    // The rollback to ar/AR restores the earlier language, because changeLanguage
                    // only calls selectEnglishLanguage when the stored language is Arabic.
                    me.setLocaleLanguage ("ar");
                    me.setLocaleCountry ("AR");
                    DataAccess.getInstance ().saveProfile (me);
                }
            });
        }
    }


    /**
     * Created on first use and then only shown again or dismissed; it is never set back to null,
     * so one dialog instance serves every refresh.
     */
    private ProgressDialog pDialog = null;


    /**
     * Fetches the native menu on a worker thread. With INVALID it blocks the screen, reports
     * either outcome to the listener and shows an error on failure. With any other state only
     * listener.onError can fire, and onMenuRetrieved is never called.
     */
    public void refreshMenuNative (final Cache.CACHESTATE cachestate, final ActivityMainScreen.IMenuNativeListener listener)
    {
        if (cachestate.equals (Cache.CACHESTATE.INVALID))
            displayBlockingProgressDialog ();

        Thread thread = new Thread (() -> {
            DataResult result = DataAccess.getInstance ().getMenuNative (false, true);
            handler.post (() -> {
                if (result.failed ())
                {
                    // The listener's onError runs before the dialog is hidden, so a language
                    // rollback is saved before any error dialog appears.
                    if (listener != null)
                        listener.onError ();

                    if (cachestate.equals (Cache.CACHESTATE.INVALID))
                    {
                        hideBlockingProgressDialog ();
                        VivaProfile me = DataAccess.getInstance ().getCurrentProfile ();
                        // With no drawer items in the profile, or on an auth error,
                        // triggerCRMError runs; any other failure gets the generic error dialog.
                        if (me.getDrawerMenuItems ().size () == 0)
                            triggerCRMError ();
                        else if (result.isAuthError ())
                            triggerCRMError ();
                        else
                            displayErrorDialog (R.string.err_generic);
                    }
                }
                else if (cachestate == Cache.CACHESTATE.INVALID)
                {
                    hideBlockingProgressDialog ();
                    if (listener != null)
                        listener.onMenuRetrieved ();
                }
            });
        });
        thread.start ();
    }


    private void displayBlockingProgressDialog ()
    {
        // Reuses the existing dialog and calls show only when it is not already showing, so
        // repeated calls never stack dialogs.
        if (pDialog == null)
            pDialog = displayModalProgressDialog (R.string.generic_inprogress);
        else if (! pDialog.isShowing ())
            pDialog.show ();
    }


    private void hideBlockingProgressDialog ()
    {
        if (pDialog != null && pDialog.isShowing ())
            pDialog.dismiss ();
    }
}
