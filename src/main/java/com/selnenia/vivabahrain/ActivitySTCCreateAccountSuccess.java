/*
 * Shows a success message after registration and closes itself about three seconds later,
 * returning the AccountRegistration it was given to the caller. Back closes it at once with the
 * same result, and opening it logs an App_Activation analytics event.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.AccountRegistration;
import com.selnenia.vivabahrain.data.Environment;
import com.segment.analytics.Analytics;

public class ActivitySTCCreateAccountSuccess extends ActionBarActivityBase {
    private AccountRegistration accountObject = null;
    private TextView txtText = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_stc_createaccount_success;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // Restoring from saved state closes the screen, since nothing is saved.
        finish();
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onCreate() {
        txtText = findViewById(R.id.tv_sub);
        // The description string is parsed as HTML and set as spannable text, so its markup shows
        // as styling.
        txtText.setText(Environment.fromHtml(getString(R.string.createaccount_success_desc)), TextView.BufferType.SPANNABLE);

        if (getIntent() != null && getIntent().hasExtra("AccountRegistration")) {
            accountObject = getIntent().getParcelableExtra("AccountRegistration");
        }

        // The three-second wait runs on its own thread so the screen stays responsive, and the
        // finish is posted through handler instead of being run on the sleeping thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                }
                catch (Exception e) { }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.putExtra("AccountRegistration", accountObject);
                        finishWithIntent(intent);
                    }
                });
            }
        });

        thread.start();

        Analytics.with(this).track("App_Activation");
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Gives the same result as the timed close, without waiting.
     */
    @Override
    public void goBack() {
        Intent intent = new Intent();
        intent.putExtra("AccountRegistration", accountObject);
        finishWithIntent(intent);
    }

    private void logFirebaseFirstLoginEvent() {
    }
}
