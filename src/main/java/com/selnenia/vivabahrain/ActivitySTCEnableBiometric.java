/*
 * Asks a signed-in user whether to turn on biometric login and returns the answer to the caller as
 * a result intent. Each button first logs an analytics event carrying the answer. A new thread
 * then fetches the current profile's security prompts, sets biometrics to YES or NO with
 * save-credentials YES in both cases, and stores them as JSON under the SECURITYPROMPTS
 * preference. The finishing step is posted to the shared handler rather than run on that thread.
 * Every back route instead finishes with a BACK extra of 1, which lets the caller tell a dismissal
 * from an answer.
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
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivitySTCEnableBiometric extends ActionBarActivityBase {

    private Button btnYes = null;
    private Button btnNo = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_stc_enablebiometric;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // A restored instance finishes at once instead of rebuilding its screen, which is why
        // onSaveState stores nothing.
        finish();
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {

    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar must be installed as the action bar before getSupportActionBar is called two
        // lines below, otherwise that call returns null.
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.landing_login);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        btnYes = findViewById(R.id.btnYes);
        btnNo = findViewById(R.id.btnNo);
        btnYes.setOnClickListener(clickListenerYes);
        btnNo.setOnClickListener(clickListenerNo);
    }

    @Override
    protected boolean onToolbarBackPressed() {
        // Toolbar up, goBack and the system back key all route to backClick, so every way out
        // without answering gives the same BACK result.
        backClick();
        return true;
    }

    @Override
    public void goBack() {
        backClick();
    }

    @Override
    public void onBackPressed() {
        backClick();
    }

    /**
     * Both listeners send the same event name and differ only in the Answer property, so analytics
     * can split yes from no by that property alone.
     */
    private View.OnClickListener clickListenerYes = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Properties properties = new Properties();
            properties.put("Answer", "Yes");
            Analytics.with(ActivitySTCEnableBiometric.this).track("Biometric-Login Confirmation Clicked", properties);
            yesClick();
        }
    };

    private View.OnClickListener clickListenerNo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Properties properties = new Properties();
            properties.put("Answer", "No");
            Analytics.with(ActivitySTCEnableBiometric.this).track("Biometric-Login Confirmation Clicked", properties);
            noClick();
        }
    };

    private void yesClick() {

        // The profile read, prompt fetch and preference write run on this new thread; only the
        // finish step goes back through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                VivaProfile vivaProfile = DataAccess.getInstance().getCurrentProfile();
                fetchSecurityPrompts(vivaProfile.getUsername(), new IMethodReturn() {
                    @Override
                    public void onReturned(Object object) {
                        SecurityPrompts prompts = (SecurityPrompts) object;
                        final SecurityPrompts prompts1 = prompts;
                        prompts1.setEnableBiometrics(SecurityPrompts.STATE.YES);
                        prompts1.setSaveCredentials(SecurityPrompts.STATE.YES);
                        // A failure to serialise or store the prompts is swallowed, so the
                        // activity still finishes and returns its result even when the preference
                        // was not written.
                        try {
                            DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.SECURITYPROMPTS, prompts1.toJSONObject().toString());
                        } catch (Exception ignored) {
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                // Save-credentials was set to YES a few lines up, so with that
                                // value this check passes and the result carries SAVECREDS 0.
                                if (prompts1.isSaveCredentials() == SecurityPrompts.STATE.YES) {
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
     * Mirrors yesClick except that biometrics is stored as NO; save-credentials is still YES, so
     * the caller gets the same SAVECREDS extra.
     */
    private void noClick() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VivaProfile vivaProfile = DataAccess.getInstance().getCurrentProfile();
                fetchSecurityPrompts(vivaProfile.getUsername(), new IMethodReturn() {
                    @Override
                    public void onReturned(Object object) {
                        SecurityPrompts prompts = (SecurityPrompts) object;
                        final SecurityPrompts prompts1 = prompts;
                        prompts1.setEnableBiometrics(SecurityPrompts.STATE.NO);
                        prompts1.setSaveCredentials(SecurityPrompts.STATE.YES);
                        try {
                            DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.SECURITYPROMPTS, prompts1.toJSONObject().toString());
                        } catch (Exception ignored) {
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                if (prompts1.isSaveCredentials() == SecurityPrompts.STATE.YES) {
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
     * The BACK extra of 1 is what separates a dismissal from an answer, whose result carries
     * SAVECREDS instead.
     */
    private void backClick() {
        Intent intent = new Intent();
        intent.putExtra("BACK", 1);
        finishWithIntent(intent);
    }
}
