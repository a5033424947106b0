/*
 * Tells the user the device is not trusted and reports their choice to the caller in a result
 * intent: RETRY, CONTINUE, or CONTINUEGUEST when launched with GUESTLOGIN true, each set to 1. The
 * show-me link opens the walkthrough for result, and a walkthrough result asking for a retry
 * closes this screen the same way the retry button does. Hardware back and goBack also count as
 * retry, while the toolbar back only calls finish.
 */
package com.selnenia.vivabahrain;

import ae.pelmebex.stc.activities.WalkthroughActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;

public class ActivitySTCDeviceNotTrusted extends ActionBarActivityBase {
    private TextView txtShowMe = null;
    /**
     * Read from the GUESTLOGIN extra; decides which continue key continueClick sets.
     */
    private boolean isGuestLogin = false;
    private Button btnContinueAsUntrusted = null;
    private Button btnRetry = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_stc_devicenottrusted;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onCreate() {
        if (getIntent() != null && getIntent().hasExtra("GUESTLOGIN")) {
            isGuestLogin = getIntent().getBooleanExtra("GUESTLOGIN", false);
        }

        loadUIComponents();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        // Unlike the other back paths, this calls finish without finishWithIntent, so no choice
        // key is sent.
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        retryClick();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful 2037 result carrying DEVICENOTTRUSTEDRETRY = 1 triggers a retry; any
        // other outcome leaves this screen open.
        if (requestCode == 2037 && resultCode == RESULT_OK && data != null) {
            if (data.getIntExtra("DEVICENOTTRUSTEDRETRY", 0) == 1) {
                retryClick();
            }
        }
    }

    @Override
    public void goBack() {
        retryClick();
    }

    /**
     * The listener fields are created with the instance, before onCreate, so loadUIComponents can
     * attach them.
     */
    private View.OnClickListener clickListenerRetry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            retryClick();
        }
    };

    private View.OnClickListener clickListenerContinueAsUntrusted = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            continueClick();
        }
    };

    private View.OnClickListener clickListenerShowMe = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMeClick();
        }
    };

    private void loadUIComponents() {
        btnContinueAsUntrusted = findViewById(R.id.btnContinue);
        btnRetry = findViewById(R.id.btnRetry);

        txtShowMe = findViewById(R.id.txtShowMe);
        txtShowMe.setOnClickListener(clickListenerShowMe);
        btnRetry.setOnClickListener(clickListenerRetry);
        btnContinueAsUntrusted.setOnClickListener(clickListenerContinueAsUntrusted);
    }

    private void retryClick() {
        Intent intent = new Intent();
        intent.putExtra("RETRY", 1);
        finishWithIntent(intent);
    }

    private void continueClick() {
        Intent intent = new Intent();
        if (isGuestLogin) {
            intent.putExtra("CONTINUEGUEST", 1);
        }
        else {
            intent.putExtra("CONTINUE", 1);
        }
        finishWithIntent(intent);
    }

    private void showMeClick() {
        Intent intent = new Intent(this, WalkthroughActivity.class);
        // The key is the enum's simple name, "SOURCE", and the value is the int ordinal of
        // DEVICENOTTRUSTED rather than the enum itself.
        intent.putExtra(WalkthroughActivity.SOURCE.class.getSimpleName(), WalkthroughActivity.SOURCE.DEVICENOTTRUSTED.ordinal());
        // 2037 is the request code that onActivityResult checks.
        startActivityForResult(intent, 2037);
    }
}
