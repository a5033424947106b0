/*
 * Asks whether to secure sign-in with biometrics and records the answer in the stored security
 * prompts for the current profile. Yes and No follow the same path. On a background thread the
 * current profile's prompts are fetched through fetchSecurityPrompts, biometrics is set to YES or
 * NO, and saving credentials is set to NO. The prompts are then written as JSON to the
 * SECURITYPROMPTS preference, and finishing is posted through handler. Every back route (toolbar,
 * system back and goBack) instead finishes with a "BACK" extra of 1 and leaves the preferences
 * unchanged.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.SecurityPrompts;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;

public class ActivitySTCSecureBiometric extends ActionBarActivityBase
{
    private Button btnYes = null;
    private Button btnNo = null;

    @Override
    protected int getContentView()
    {
        return R.layout.activity_stc_securebiometric;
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
    protected void onCreate()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.biometric_secure);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        btnYes = findViewById(R.id.btnYes);
        btnNo = findViewById(R.id.btnNo);
        btnYes.setOnClickListener(clickListenerYes);
        btnNo.setOnClickListener(clickListenerNo);
    }

    /**
     * The toolbar up arrow is routed to backClick and reported as handled, so it returns the same
     * intent as system back.
     */
    @Override
    protected boolean onToolbarBackPressed()
    {
        backClick();
        return true;
    }

    @Override
    public void goBack()
    {
        backClick();
    }

    @Override
    public void onBackPressed()
    {
        backClick();
    }

    private View.OnClickListener clickListenerYes = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            yesClick();
        }
    };

    private View.OnClickListener clickListenerNo = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            noClick();
        }
    };

    /**
     * Enables biometrics and turns off saved credentials. The profile lookup and the preference
     * write happen off the UI thread, while the finish intent is built and sent through handler.
     */
    private void yesClick()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final VivaProfile current = DataAccess.getInstance().getCurrentProfile();
                fetchSecurityPrompts(current.getUsername(), new IMethodReturn()
                {
                    @Override
                    public void onReturned(Object target)
                    {
                        final SecurityPrompts prompts = (SecurityPrompts) target;
                        prompts.setEnableBiometrics(SecurityPrompts.STATE.YES);
                        prompts.setSaveCredentials(SecurityPrompts.STATE.NO);

                        try
                        {
                            // A failure to serialise or store the prompts is swallowed, so the
                            // screen still finishes even if the choice was not stored.
                            DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.SECURITYPROMPTS, prompts.toJSONObject().toString());
                        }
                        catch (Exception e) {}

                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The result intent carries "SAVECREDS" only when the prompts say
                                // YES for saving credentials.
                                Intent intent = new Intent();

                                if (prompts.isSaveCredentials() == SecurityPrompts.STATE.YES)
                                {
                                    intent.putExtra("SAVECREDS", 0);
                                }

                                finishWithIntent(intent);
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Same sequence as yesClick but with biometrics set to NO, so both answers leave saving
     * credentials off.
     */
    private void noClick()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final VivaProfile current = DataAccess.getInstance().getCurrentProfile();
                fetchSecurityPrompts(current.getUsername(), new IMethodReturn()
                {
                    @Override
                    public void onReturned(Object target)
                    {
                        final SecurityPrompts prompts = (SecurityPrompts) target;
                        prompts.setEnableBiometrics(SecurityPrompts.STATE.NO);
                        prompts.setSaveCredentials(SecurityPrompts.STATE.NO);

                        try
                        {
                            DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.SECURITYPROMPTS, prompts.toJSONObject().toString());
                        }
                        catch (Exception e) {}

                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Intent intent = new Intent();

                                if (prompts.isSaveCredentials() == SecurityPrompts.STATE.YES)
                                {
                                    intent.putExtra("SAVECREDS", 0);
                                }

                                finishWithIntent(intent);
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * The caller can tell a back exit from an answer by the "BACK" extra of 1, which neither
     * answer path sets.
     */
    private void backClick()
    {
        Intent intent = new Intent();
        intent.putExtra("BACK", 1);
        finishWithIntent(intent);
    }
}
