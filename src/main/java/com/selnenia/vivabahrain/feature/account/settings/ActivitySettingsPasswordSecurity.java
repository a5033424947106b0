/*
 * Shows the password and security settings screen. It has a change-password row and a
 * trusted-devices row that open other screens, plus a biometric-login switch whose state is loaded
 * and saved as a SecurityPrompts object. onCreate sets up the toolbar, then initialize binds the
 * rows and starts loadPreferences. loadPreferences reads the current profile on a background
 * thread, fetches its prompts and fills the switches through the handler. Toggling the biometric
 * switch changes the shared prompts field and writes it back as JSON on another thread, so the
 * prompts must be loaded before the switch can be used; the biometric row stays hidden until then.
 */
package com.selnenia.vivabahrain.feature.account.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.SecurityPrompts;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.switchmaterial.SwitchMaterial;

public class ActivitySettingsPasswordSecurity extends ActionBarActivityBase
{
    /**
     * Filled asynchronously by the loadPreferences callback, then read and changed by the
     * biometric listener; it is null until that callback runs.
     */
    private SecurityPrompts prompts = null;

    private final OnSingleClickListener clickListenerChangePassword = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v)
        {
            openChangePassword();
        }
    };

    private final OnSingleClickListener clickListenerTrustedDevices = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v)
        {
            openTrustedDevices();
        }
    };

    /**
     * Maps the switch to YES or NO, then stores the whole prompts object as a JSON string under
     * the SECURITYPROMPTS preference on a new thread; any exception while serializing or saving is
     * dropped, so the switch can show a state that was not stored.
     */
    private final CompoundButton.OnCheckedChangeListener checkedChangeListenerBiometrics = (buttonView, isChecked) -> {
        if (isChecked)
        {
            prompts.setEnableBiometrics(SecurityPrompts.STATE.YES);
        }
        else
        {
            prompts.setEnableBiometrics(SecurityPrompts.STATE.NO);
        }

        new Thread(() -> {
            try
            {
                org.json.JSONObject json = prompts.toJSONObject();
                DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.SECURITYPROMPTS, json.toString());
            }
            catch (Exception ignored)
            {
            }
        }).start();
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A result carrying RESET_PASSWORD equal to 1 replays a tap on the change-password row
        // through the same listener and skips the base handling; every other result, including one
        // with no data, goes to the base class.
        if (data != null && data.getIntExtra("RESET_PASSWORD", 0) == 1)
        {
            View viewPassword = findViewById(R.id.viewChangePassword);
            clickListenerChangePassword.onClick(viewPassword.findViewById(R.id.viewClickable));
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getContentView()
    {
        return R.layout.activity_settings_password_security;
    }

    @Override
    protected void onCreate()
    {
        changeStatusBarColor(R.color.color_bg_settings, false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle(getString(R.string.account_settings_password));
        // The shared header view is hidden and its text cleared, leaving the toolbar title set
        // above as the only heading.
        findViewById(R.id.txtHeader).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txtHeader)).setText("");

        //Toolbar
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }
        // displayMenuItems runs both inside initialize and here; each run sets the same titles,
        // icons and listeners, so the second call only repeats them.
        initialize();
        displayMenuItems();
    }

    @Override
    protected boolean onToolbarBackPressed()
    {
        goBack();
        return true;
    }

    @Override
    public void onBackPressed()
    {
        goBack();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {
    }

    @Override
    protected void onSaveState(Bundle outState)
    {
    }

    @Override
    public void goBack()
    {
        // Both toolbar back and system back end here, finishing with any shared-element return
        // transition rather than a plain finish.
        supportFinishAfterTransition();
    }

    private void initialize()
    {
        displayMenuItems();
        // Runs after the rows are bound, so the switches it sets already carry their listeners.
        loadPreferences();
    }

    private void loadPreferences()
    {
        View viewBiometric = findViewById(R.id.viewBiometric);
        View viewRememberPassword = findViewById(R.id.viewRememberPassword);
        // Hidden until the prompts arrive, which keeps the biometric switch out of reach while
        // prompts is still null.
        viewBiometric.setVisibility(View.GONE);
        // The profile lookup runs off the UI thread; fetchSecurityPrompts is then started from the
        // handler with the profile's username, and its callback posts again before touching any
        // view.
        new Thread(() -> {
            final VivaProfile vp = DataAccess.getInstance().getCurrentProfile();
            handler.post(() -> fetchSecurityPrompts(vp.getUsername(), data -> {
                prompts = (SecurityPrompts) data;
                handler.post(() -> {
                    // The remember-password switch is only ever turned on here, never off, and its
                    // row is kept GONE by displayMenuItems.
                    if (prompts.isSaveCredentials() == SecurityPrompts.STATE.YES)
                    {
                        ((SwitchMaterial) viewRememberPassword.findViewById(R.id.sw)).setChecked(true);
                    }

                    // UNDEFINED is treated like NO, so the row is shown with the switch off; a
                    // state other than UNDEFINED, NO or YES leaves the row hidden.
                    if (prompts.isEnableBiometrics() == SecurityPrompts.STATE.UNDEFINED || prompts.isEnableBiometrics() == SecurityPrompts.STATE.NO)
                    {
                        viewBiometric.setVisibility(View.VISIBLE);
                        ((SwitchMaterial) viewBiometric.findViewById(R.id.sw)).setChecked(false);
                    }
                    else if (prompts.isEnableBiometrics() == SecurityPrompts.STATE.YES)
                    {
                        viewBiometric.setVisibility(View.VISIBLE);
                        ((SwitchMaterial) viewBiometric.findViewById(R.id.sw)).setChecked(true);
                    }
                });
            }));
        }).start();
    }

    private void displayMenuItems()
    {
        // Each row is an included layout whose txtTitle, txtIcon, ivIcon and viewClickable
        // children are found by id inside that row, so the same ids can repeat across rows.
        View viewChangePassword = findViewById(R.id.viewChangePassword);
        ((TextView) viewChangePassword.findViewById(R.id.txtTitle)).setText(R.string.account_settings_change_password);
        ((TextView) viewChangePassword.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode("\uf2e8"));
        viewChangePassword.findViewById(R.id.viewClickable).setOnClickListener(clickListenerChangePassword);

        View viewTrustedDevices = findViewById(R.id.viewTrustedDevices);
        ((TextView) viewTrustedDevices.findViewById(R.id.txtTitle)).setText(R.string.account_settings_trusted_devices);
        // This row and the biometric row swap the font-icon text for a drawable; INVISIBLE rather
        // than GONE keeps the icon slot's space so titles stay aligned with the change-password
        // row.
        viewTrustedDevices.findViewById(R.id.txtIcon).setVisibility(View.INVISIBLE);
        viewTrustedDevices.findViewById(R.id.ivIcon).setVisibility(View.VISIBLE);
        ((ImageView) viewTrustedDevices.findViewById(R.id.ivIcon)).setImageResource(R.drawable.ic_settings_trusted_device);
        viewTrustedDevices.findViewById(R.id.viewClickable).setOnClickListener(clickListenerTrustedDevices);

        View viewBiometric = findViewById(R.id.viewBiometric);
        ((TextView) viewBiometric.findViewById(R.id.txtTitle)).setText(R.string.account_settings_password_biometric_login);
        viewBiometric.findViewById(R.id.txtIcon).setVisibility(View.INVISIBLE);
        viewBiometric.findViewById(R.id.ivIcon).setVisibility(View.VISIBLE);
        ((ImageView) viewBiometric.findViewById(R.id.ivIcon)).setImageResource(R.drawable.ic_settings_biometric);
        ((SwitchMaterial) viewBiometric.findViewById(R.id.sw)).setOnCheckedChangeListener(checkedChangeListenerBiometrics);

        View viewRememberPassword = findViewById(R.id.viewRememberPassword);
        viewRememberPassword.setVisibility(View.GONE);
    }

    private void openChangePassword()
    {
        // Change password starts at the details verification screen, with 2160 passed to openPage
        // as the request code.
        openPage(null, ActivitySettingsDetailsVerification.class, 2160);
    }

    private void openTrustedDevices()
    {
        openPage(null, ActivitySettingsTrustedDevices.class, 2164);
    }
}
