/*
 * Shows the Efada settings screen: a toolbar with a back arrow, the installed app version, and an
 * image that is fetched in the background. onCreate styles the toolbar and calls initialize.
 * initialize reads the version from the package manager, shows a skeleton placeholder and starts a
 * worker thread that calls DataAccess.getEfada(true). The result is posted to the main looper: a
 * failure opens an error dialog, while a valid SettingsEfadaResult swaps the skeleton for an image
 * loaded by Picasso that opens efada.efadaUrl in a web view when tapped.
 */
package com.selnenia.vivabahrain.feature.account.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.squareup.picasso.Picasso;

public class ActivitySettingsEfada extends ActionBarActivityBase
{
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Only forwards to the base class; no request code is handled on this screen.
        super.onActivityResult (requestCode, resultCode, data);
    }


    @Override
    protected int getContentView ()
    {
        return R.layout.activity_settings_efada;
    }


    @Override
    protected void onSaveState (Bundle outState)
    {
    }


    @Override
    protected void onRestoreState (Bundle savedInstanceState)
    {
    }


    @Override
    protected void onCreate ()
    {
        changeStatusBarColor (R.color.color_bg_settings, false);

        Toolbar toolbar = findViewById (R.id.toolbar);
        setSupportActionBar (toolbar);
        setActivityToolbarTitle (getString (R.string.account_settings_efada_title));

        // getSupportActionBar can return null, so the up arrow and back icon are set only when the
        // toolbar was installed as the action bar.
        if (getSupportActionBar () != null)
        {
            getSupportActionBar ().setDisplayHomeAsUpEnabled (true);
            toolbar.setNavigationIcon (R.drawable.ic_toolbar_back_primary);
        }

        initialize ();
    }


    @Override
    protected boolean onToolbarBackPressed ()
    {
        // Toolbar back and system back both go through goBack, so both leave the screen the same
        // way.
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
        // Finishes with the activity's return transition where the platform supports one, and like
        // a plain finish otherwise.
        supportFinishAfterTransition ();
    }


    private void initialize ()
    {
        TextView txtVersion = findViewById (R.id.txtVersion);
        // Cleared first so that the field stays empty, rather than showing layout text, if the
        // package lookup below throws.
        txtVersion.setText ("");
        try
        {
            PackageInfo pInfo = getPackageManager ().getPackageInfo (getPackageName (), 0);
            // The version string resource is used as a format that receives versionName as its
            // single argument.
            txtVersion.setText (String.format (getString (R.string.account_settings_efada_app_version), pInfo.versionName));
        }
        catch (Exception e)
        {
        }

        SkeletonLayout ivEfadaSkeleton = findViewById (R.id.ivEfadaSkeleton);
        // The placeholder shimmers until the worker result arrives and the success branch calls
        // showOriginal.
        ivEfadaSkeleton.showSkeleton ();

        new Thread (() -> {
            DataResult result = DataAccess.getInstance ().getEfada (true);
            Handler handler = new Handler (Looper.getMainLooper ());
            // Views may only be touched on the main thread, so the result is handed to a Handler
            // bound to the main looper.
            handler.post (() -> {
                if (result.failed ())
                {
                    // API errors are shown with their own message; any other failure falls back to
                    // the generic error string.
                    if (result.failedWithApiError ())
                        displayApiError (result.getApiError ());
                    else
                        displayErrorDialog (R.string.err_generic);
                }
                else if (! result.hasValidData (ParseProvider.SettingsEfadaResult.class))
                {
                    // A success whose data is not a SettingsEfadaResult gets the same generic
                    // error as a failure.
                    displayErrorDialog (R.string.err_generic);
                }
                else
                {
                    SkeletonLayout ivEfadaSkeleton1 = findViewById (R.id.ivEfadaSkeleton);
                    ivEfadaSkeleton1.showOriginal ();

                    ImageView ivEfada = findViewById (R.id.ivEfada);
                    // Drops any earlier bitmap before Picasso starts loading efadaImage into the
                    // view.
                    ivEfada.setImageBitmap (null);
                    ParseProvider.SettingsEfadaResult efada = (ParseProvider.SettingsEfadaResult) result.getData ();
                    Picasso.get ().load (efada.efadaImage).into (ivEfada);
                    // The listener captures this result's efada, so a tap opens the URL that came
                    // with the image now shown.
                    ivEfada.setOnClickListener (v -> {
                        openWebview (efada.efadaUrl, getString (R.string.account_settings_efada_title));
                    });
                }
            });
        }).start ();
    }
}
