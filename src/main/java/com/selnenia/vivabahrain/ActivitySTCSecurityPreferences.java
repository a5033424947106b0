/*
 * Shows and edits two switches for the current profile's security prompts: remembering credentials
 * and enabling biometrics. Loading runs in stages. The profile is read on a background thread, and
 * fetchSecurityPrompts is started from a post to handler. Its callback stores the prompts and
 * posts another step that hides the progress, attaches the switch listeners and sets their initial
 * states. Each later toggle updates the shared prompts object at once and writes it as JSON to the
 * SECURITYPROMPTS preference on a new thread; the remember switch also saves the profile with the
 * matching remember flag.
 */
package com.selnenia.vivabahrain;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.SecurityPrompts;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;

public class ActivitySTCSecurityPreferences extends ActionBarActivityBase
{
    private SwitchCompat swPreferenceBiometrics = null;
    private SwitchCompat swPreferenceRemember = null;
    private View rlPreferenceBiometric = null;

    /**
     * Null until the load callback runs. The switch listeners read it without a check, which holds
     * because they are attached only after it is assigned.
     */
    private SecurityPrompts prompts = null;

    @Override
    protected void onCreate()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.account_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

        rlPreferenceBiometric = findViewById(R.id.rlPreferenceBiometric);
        swPreferenceBiometrics = findViewById(R.id.swPreferenceBiometric);
        swPreferenceRemember = findViewById(R.id.swPreferenceRemember);
        loadPreferences();
    }

    @Override
    protected int getContentView()
    {
        return R.layout.activity_stc_securitypreferences;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {

    }

    @Override
    protected void onSaveState(Bundle outState)
    {

    }

    private void loadPreferences()
    {
        // The biometric row stays hidden until the prompts are loaded. It also stays hidden if the
        // biometrics state is none of UNDEFINED, NO or YES.
        rlPreferenceBiometric.setVisibility(View.GONE);
        displayProgress();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final VivaProfile profile = DataAccess.getInstance().getCurrentProfile();

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fetchSecurityPrompts(profile.getUsername(), new IMethodReturn()
                        {
                            @Override
                            public void onReturned(Object target)
                            {
                                prompts = (SecurityPrompts) target;

                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        hideProgress();

                                        // Because the listener is attached before setChecked, any
                                        // state change made here runs it. That writes the loaded
                                        // value straight back to the preference and the profile.
                                        swPreferenceRemember.setOnCheckedChangeListener(checkedChangeListenerSaveCreds);
                                        if (prompts.isSaveCredentials() == SecurityPrompts.STATE.YES)
                                        {
                                            swPreferenceRemember.setChecked(true);
                                        }

                                        swPreferenceBiometrics.setOnCheckedChangeListener(checkedChangeListenerBiometrics);
                                        // UNDEFINED is shown the same as NO, as an unchecked
                                        // switch. If the switch is already unchecked, no listener
                                        // runs and an UNDEFINED state stays stored until the user
                                        // toggles it.
                                        if (prompts.isEnableBiometrics() == SecurityPrompts.STATE.UNDEFINED || prompts.isEnableBiometrics() == SecurityPrompts.STATE.NO)
                                        {
                                            rlPreferenceBiometric.setVisibility(View.VISIBLE);
                                            swPreferenceBiometrics.setChecked(false);
                                        }
                                        else if (prompts.isEnableBiometrics() == SecurityPrompts.STATE.YES)
                                        {
                                            rlPreferenceBiometric.setVisibility(View.VISIBLE);
                                            swPreferenceBiometrics.setChecked(true);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Maps the switch to YES or NO, then persists off the UI thread: first the prompts JSON, then
     * the profile saved with remember matching the switch. Any exception silently stops the
     * remaining writes.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListenerSaveCreds = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked)
            {
                prompts.setSaveCredentials(SecurityPrompts.STATE.YES);
            }
            else
            {
                prompts.setSaveCredentials(SecurityPrompts.STATE.NO);
            }

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.SECURITYPROMPTS, prompts.toJSONObject().toString());

                        if (prompts.isSaveCredentials() == SecurityPrompts.STATE.YES)
                        {
                            DataAccess.getInstance().saveProfile(vivaProfile.getUsername(), null, true); // Saving the profile with isremember=true
                        }
                        else
                        {
                            DataAccess.getInstance().saveProfile(vivaProfile.getUsername(), null, false); // Saving the profile with isremember=false
                        }
                    }
                    catch (Exception e) {}
                }
            }).start();
        }
    };

    /**
     * Maps the switch to YES or NO and persists only the prompts JSON on a new thread; a failure
     * is caught and has no further effect.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListenerBiometrics = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked)
            {
                prompts.setEnableBiometrics(SecurityPrompts.STATE.YES);
            }
            else
            {
                prompts.setEnableBiometrics(SecurityPrompts.STATE.NO);
            }

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.SECURITYPROMPTS, prompts.toJSONObject().toString());
                    }
                    catch (Exception e)
                    {
                        e.toString();
                    }
                }
            }).start();
        }
    };

    private void logFirebaseSwitchClickEvent(final String type)
    {

    }

    @Override
    public void goBack()
    {

    }
}
