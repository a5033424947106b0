/*
 * Asks the logged-in user whether to keep their credentials for automatic login, and returns the
 * answer to the caller. Back, toolbar back and goBack are all blocked, so only Yes or No leaves
 * the screen. Either button logs an analytics event, then loads the current profile's security
 * prompts on a background thread through fetchSecurityPrompts. When biometrics need setup or do
 * not apply, the answer is stored straight into the SECURITYPROMPTS preference. Otherwise the
 * result carries an extra asking the caller to keep prompting about biometrics. The result intent
 * is built, and finishWithIntent called, inside a Runnable posted to handler.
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

public class ActivitySTCRememberAccount extends ActionBarActivityBase {

    // variables
    private Button btnYes = null;
    private Button btnNo = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_stc_rememberaccount;
    }

    @Override
    protected boolean onToolbarBackPressed() {
        // do nothing
        return true;
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public void goBack() {
        // do nothing
    }

    @Override
    protected void onCreate() {
        // set up the support action bar as toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // set toolbar title
        setToolbarTitle(R.string.landing_login);

        // hide the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // initialize UI
        this.btnYes = findViewById(R.id.btnYes);
        this.btnNo = findViewById(R.id.btnNo);

        this.btnYes.setOnClickListener(this.clickListenerYes);
        this.btnNo.setOnClickListener(this.clickListenerNo);
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    /*****************************************************
     * Methods
     *****************************************************/
    private View.OnClickListener clickListenerYes = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Properties properties = new Properties();
            // Yes and No send the same event name and differ only in the Answer property.
            properties.put("Answer","Yes");
            Analytics.with(ActivitySTCRememberAccount.this).track("Auto-Login Confirmation Clicked", properties);
            yesClick();
        }
    };

    private View.OnClickListener clickListenerNo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Properties properties = new Properties();
            properties.put("Answer","No");
            Analytics.with(ActivitySTCRememberAccount.this).track("Auto-Login Confirmation Clicked", properties);
            ActivitySTCRememberAccount.this.noClick();
        }
    };

    private void yesClick() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // fetch the security prompts of the current user
                VivaProfile vivaProfile = DataAccess.getInstance().getCurrentProfile();

                // fetchSecurityPrompts passes its result to onReturned, which here casts it to
                // SecurityPrompts.
                fetchSecurityPrompts(vivaProfile.getUsername(), new IMethodReturn() {
                    @Override
                    public void onReturned(Object result) {
                        SecurityPrompts securityPrompts = (SecurityPrompts) result;

                        // determine if continue on prompt on enabling secure biometrics
                        boolean isContinuePrompt = true;

                        // biometrics need setup or are not applicable:
                        // store the answer and stop prompting
                        SecurityPrompts.STATE statusBiometrics = securityPrompts.isEnableBiometrics();
                        // Example: with NEEDSSETUP or NOTAPPLICABLE, saveCredentials is stored as
                        // YES and the result carries only SAVECREDS = 1. Any other state leaves
                        // the preference untouched and adds CONTINUEPROMPTENABLEBIOMETRICS = 1.
                        if (statusBiometrics == SecurityPrompts.STATE.NEEDSSETUP || statusBiometrics == SecurityPrompts.STATE.NOTAPPLICABLE) {
                            isContinuePrompt = false;

                            // enable save credentials
                            securityPrompts.setSaveCredentials(SecurityPrompts.STATE.YES);

                            try {
                                // Any exception while serializing or saving is swallowed, and the
                                // result is still returned.
                                DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.SECURITYPROMPTS, securityPrompts.toJSONObject().toString());
                            } catch (Exception ex) {
                            }
                        }

                        // Copied into a final local so the anonymous Runnable below can capture
                        // it.
                        final boolean continuePrompts = isContinuePrompt;

                        // Building the result and calling finishWithIntent are posted through
                        // handler instead of running on this worker thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("SAVECREDS", 1);

                                if (continuePrompts) {
                                    returnIntent.putExtra("CONTINUEPROMPTENABLEBIOMETRICS",1);
                                }
                                finishWithIntent(returnIntent);
                            }
                        });
                    }
                });

            }
        });

        thread.start();
    }

    private void noClick() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // fetch the security prompts of the current user
                VivaProfile vivaProfile = DataAccess.getInstance().getCurrentProfile();

                fetchSecurityPrompts(vivaProfile.getUsername(), new IMethodReturn() {
                    @Override
                    public void onReturned(Object result) {
                        SecurityPrompts securityPrompts = (SecurityPrompts) result;

                        // determine if continue on prompt on enabling secure biometrics
                        boolean isContinuePrompt = true;

                        // biometrics need setup or are not applicable:
                        // store the answer and stop prompting
                        SecurityPrompts.STATE statusBiometrics = securityPrompts.isEnableBiometrics();
                        // Works as in yesClick, but stores saveCredentials as NO and returns
                        // SAVECREDS = 0. When prompting continues, the extra is
                        // CONTINUEPROMPTSECUREBIOMETRICS rather than
                        // CONTINUEPROMPTENABLEBIOMETRICS, so callers must check the key that
                        // matches the answer.
                        if (statusBiometrics == SecurityPrompts.STATE.NEEDSSETUP || statusBiometrics == SecurityPrompts.STATE.NOTAPPLICABLE) {
                            isContinuePrompt = false;

                            // disable save credentials
                            securityPrompts.setSaveCredentials(SecurityPrompts.STATE.NO);

                            try {
                                DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.SECURITYPROMPTS, securityPrompts.toJSONObject().toString());
                            } catch (Exception ex) {
                            }
                        }

                        final boolean continuePrompts = isContinuePrompt;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("SAVECREDS", 0);

                                if (continuePrompts) {
                                    returnIntent.putExtra("CONTINUEPROMPTSECUREBIOMETRICS",1);
                                }
                                finishWithIntent(returnIntent);
                            }
                        });
                    }
                });
            }
        });

        thread.start();
    }
}
