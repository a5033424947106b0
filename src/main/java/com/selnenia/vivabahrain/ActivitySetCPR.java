/*
 * Collects a CPR number and starts the OTP request that comes before PIN verification, for
 * registration, password reset or forgotten password, as chosen by the base-class source value.
 * The verify button passes the typed CPR to openRequestOTPClick. The base class calls the progress
 * hooks and onOTPRequested, which forwards the channels and CPR to ActivityVerifyPin under request
 * code 2010. A successful result from that screen is passed straight back to this activity's
 * caller, and the login button instead returns BACKTOLOGIN.
 */
package com.selnenia.vivabahrain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.selnenia.vivabahrain.base.ActionBarOTPRequestCPRActivityBase;

public class ActivitySetCPR
        extends ActionBarOTPRequestCPRActivityBase {

    //<editor-fold desc="Variables">
    private Button btnCPR = null;
    private Button btnLogin = null;
    private ProgressBar pbCPR = null;
    private EditText edtCPR = null;
    //</editor-fold>

    //<editor-fold desc="Overriden Methods">
    @Override
    protected int getContentView() {
        return R.layout.activity_cpr;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only RESULT_OK from ActivityVerifyPin finishes this screen, and it passes that
            // result's data through unchanged; any other result leaves the user here. The case
            // falls through into the empty default, which does nothing.
            case 2010:
                if (resultCode == Activity.RESULT_OK) {
                    finishWithIntent(data);
                }
            default:
        }
    }

    /**
     * Calls to goBack have no effect on this screen.
     */
    @Override
    public void goBack() {
    }

    @Override
    protected void initialize() {
        // compareToIgnoreCase is called on source below, so source must be non-null once
        // super.initialize returns.
        super.initialize();

        edtCPR = findViewById(R.id.edtCPR);
        btnCPR = findViewById(R.id.btnCPR);
        btnCPR.setOnClickListener(clickListenerCPR);
        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(clickListenerLogin);

        pbCPR = findViewById(R.id.pbCPR);

        // Register logs its screen view, and any source other than register or reset logs the
        // forgot-password view. Reset logs nothing and hides the already-registered text and the
        // login button.
        if (source.compareToIgnoreCase("register") == 0) {
            logFirebaseScreenView("Registration 1b");
        } else if (source.compareToIgnoreCase("reset") == 0) {
            findViewById(R.id.txtAlreadyRegistered).setVisibility(View.GONE);
            btnLogin.setVisibility(View.GONE);
        } else {
            logFirebaseScreenView("Forgot Password 1b");
        }
    }

    @Override
    protected void onOTPRequested(String msisdn,
                                  String channelSms,
                                  String channelEmail,
                                  boolean channelSmsIsAlternative,
                                  boolean channelSmsSelected,
                                  boolean channelEmailSelected) {
        final Intent verifyPinIntent = new Intent(getBaseContext(), ActivityVerifyPin.class);
        Bundle extras = new Bundle();

        extras.putString("msisdn", msisdn);
        extras.putString("channelsms", channelSms);
        extras.putString("channelemail", channelEmail);
        extras.putBoolean("channelsmsselected", channelSmsSelected);
        extras.putBoolean("channelemailselected", channelEmailSelected);
        extras.putBoolean("channelsmsisalternative", channelSmsIsAlternative);
        extras.putString("cpr", edtCPR.getText().toString());

        // Normalises source to one of three values. Matching ignores case, so "Register" is sent
        // as "register", and any value other than register or reset is sent as "forgot".
        if (source.compareToIgnoreCase("register") == 0) {
            extras.putString("source", "register");
        } else if (source.compareToIgnoreCase("reset") == 0) {
            extras.putString("source", "reset");
        } else {
            extras.putString("source", "forgot");
        }
        verifyPinIntent.putExtras(extras);

        // The verification box is closed first, and ActivityVerifyPin is started through handler
        // 500 ms later.
        closeBoxVerificationRequest(true);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivitySetCPR.this.startActivityForResult(verifyPinIntent, 2010);
            }
        }, 500);
    }
    //</editor-fold>

    //region Click Listeners
    private View.OnClickListener clickListenerCPR = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String cpr = edtCPR.getText().toString();
            // The CPR is read at click time and passed on without being checked here.
            openRequestOTPClick(cpr);
        }
    };

    private View.OnClickListener clickListenerLogin = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("BACKTOLOGIN", 1);
            finishWithIntent(returnIntent);
        }
    };
    //endregion

    //region Business Methods
    @Override
    protected void onProgressValidatingMSISDN() {
        // While validating, the click listener is removed so repeated taps cannot start a second
        // request, and the label gives way to the spinner. onProgressEndValidatingMSISDN restores
        // all three.
        btnCPR.setOnClickListener(null);
        btnCPR.setText("");
        pbCPR.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onProgressEndValidatingMSISDN() {
        btnCPR.setOnClickListener(clickListenerCPR);
        btnCPR.setText(R.string.cpr_verify);
        pbCPR.setVisibility(View.GONE);
    }

    @Override
    protected void logFirebaseContinueClickEvent() {
        Bundle bundle = new Bundle();
        // Only register and forgot log here, each as a button_click event with category, action
        // and label, followed by a separate event named after the action. This forgot branch
        // matches only the literal source forgot, whereas initialize and onOTPRequested treat
        // every source other than register or reset as forgot.
        if (source.compareToIgnoreCase("register") == 0) {
            bundle.putString("event_category", "Register");
            bundle.putString("event_action", "Register1b_register");
            bundle.putString("event_label", "Validate CPR");
            firebaseAnalytics.logEvent("button_click", bundle);

            firebaseAnalytics.logEvent("Register1b_register", null);
        } else if (source.compareToIgnoreCase("forgot") == 0) {
            bundle.putString("event_category", "Forgot Password");
            bundle.putString("event_action", "ForgotPassword1b_forgot");
            bundle.putString("event_label", "Validate CPR");
            firebaseAnalytics.logEvent("button_click", bundle);

            firebaseAnalytics.logEvent("ForgotPassword1b_forgot", null);
        }
    }

    @Override
    protected void logFirebaseSendVerificationPinClickEvent() {
        Bundle bundle = new Bundle();
        // Same split by source as the continue event: reset, or any other value, logs nothing.
        if (source.compareToIgnoreCase("register") == 0) {
            bundle.putString("event_category", "Register");
            bundle.putString("event_action", "Register2_send_pin");
            bundle.putString("event_label", "Send Verification PIN");
            firebaseAnalytics.logEvent("button_click", bundle);

            firebaseAnalytics.logEvent("Register2_send_pin", null);
        } else if (source.compareToIgnoreCase("forgot") == 0) {
            bundle.putString("event_category", "Forgot Password");
            bundle.putString("event_action", "ForgotPassword2_send_pin");
            bundle.putString("event_label", "Send Verification PIN");
            firebaseAnalytics.logEvent("button_click", bundle);

            firebaseAnalytics.logEvent("ForgotPassword2_send_pin", null);
        }
    }

    @Override
    protected void logFirebaseVerificationPinNumberCheckEvent() {
        // Only the register and forgot sources emit the number-check event.
        if (source.compareToIgnoreCase("register") == 0) {
            firebaseAnalytics.logEvent("Register2_number_check", null);
        } else if (source.compareToIgnoreCase("forgot") == 0) {
            firebaseAnalytics.logEvent("ForgotPassword2_number_check", null);
        }
    }

    @Override
    protected void logFirebaseVerificationPinEmailCheckEvent() {
        // Only the register and forgot sources emit the email-check event.
        if (source.compareToIgnoreCase("register") == 0) {
            firebaseAnalytics.logEvent("Register2_email_check", null);
        } else if (source.compareToIgnoreCase("forgot") == 0) {
            firebaseAnalytics.logEvent("ForgotPassword2_email_check", null);
        }
    }
    //endregion
}
