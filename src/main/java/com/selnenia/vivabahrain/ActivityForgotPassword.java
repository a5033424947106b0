/*
 * Runs the first step of the forgot-password and reset-password flow on top of the OTP request
 * base class. The send button calls openRequestOTPClick. The base then signals the two
 * MSISDN-validation progress hooks and, on success, onOTPRequested. That hook packs the number and
 * the chosen channels into a bundle and opens ActivityVerifyPin for result 2010. onActivityResult
 * decides from the returned extras whether to close this screen or pass a success result on to its
 * own caller.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.selnenia.vivabahrain.base.ActionBarOTPRequestActivityBase;

public class ActivityForgotPassword extends ActionBarOTPRequestActivityBase {

    private Button btnSendVerificationCode = null;
    private ProgressBar pbSendVerificationCode = null;

    /**
     * Kept as a field so onProgressEndValidatingMSISDN can reattach the same listener that
     * onProgressValidatingMSISDN removes.
     */
    private View.OnClickListener clickListenerSendVerificationCode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openRequestOTPClick();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results carrying data for codes 2010 or 2020 are handled. The checks run in
        // order: BACKTOLOGIN (2020 only, read from the intent) closes, EXITFORGOTPASSWORD closes,
        // and FORGOTPASSWORDSUCCESS forwards the same data intent upward. Any other result leaves
        // this screen open.
        if ((requestCode == 2010 || requestCode == 2020) && resultCode == RESULT_OK && data != null) {
            if (requestCode == 2020 && data.getIntExtra("BACKTOLOGIN", 0) == 1) {
                finish();
                return;
            }
            Bundle extras = data.getExtras();
            if (extras != null && extras.getInt("EXITFORGOTPASSWORD", 0) == 1) {
                finish();
                return;
            }
            if (extras != null && extras.getInt("FORGOTPASSWORDSUCCESS", 0) == 1) {
                finishWithIntent(data);
            }
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_forgotpassword;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void initialize() {
        // The base initialize runs first, so its setup is done before this class looks up its own
        // views.
        super.initialize();
        this.btnSendVerificationCode = findViewById(R.id.btnSendVerificationCode);
        this.btnSendVerificationCode.setOnClickListener(this.clickListenerSendVerificationCode);
        this.pbSendVerificationCode = findViewById(R.id.pbSendVerificationCode);
        logFirebaseScreenView("Forgot Password 1");
    }

    @Override
    protected void onOTPRequested(String msisdn, String channelsms, String channelemail, boolean channelsmsisalternative, boolean channelsmsselected, boolean channelemailselected) {
        final Intent intent = new Intent(getBaseContext(), ActivityVerifyPin.class);
        Bundle data = new Bundle();
        data.putString("msisdn", msisdn);
        data.putString("channelsms", channelsms);
        data.putString("channelemail", channelemail);
        data.putBoolean("channelsmsselected", channelsmsselected);
        data.putBoolean("channelemailselected", channelemailselected);
        data.putBoolean("channelsmsisalternative", channelsmsisalternative);
        // The next screen receives "reset" when source is SOURCE.RESETPASSWORD and "forgot" for
        // every other source.
        if (source == SOURCE.RESETPASSWORD) {
            data.putString("source", "reset");
        } else {
            data.putString("source", "forgot");
        }
        intent.putExtras(data);
        // The verification box is closed first. The 500 ms delay lets that happen before
        // ActivityVerifyPin is started.
        closeBoxVerificationRequest(true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivityForResult(intent, 2010);
            }
        }, 500);
    }

    @Override
    protected void onProgressValidatingMSISDN() {
        // Removing the listener, rather than only disabling the button, ignores taps while
        // validation runs. Clearing the label lets the progress bar show in its place.
        btnSendVerificationCode.setOnClickListener(null);
        btnSendVerificationCode.setText("");
        pbSendVerificationCode.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onProgressEndValidatingMSISDN() {
        btnSendVerificationCode.setOnClickListener(clickListenerSendVerificationCode);
        btnSendVerificationCode.setText(R.string.register_sendverificationpin);
        pbSendVerificationCode.setVisibility(View.GONE);
    }

    @Override
    protected void logFirebaseContinueClickEvent() {
        // Each click is logged twice: as a generic "button_click" event with category, action and
        // label, and as its own event named after the action.
        Bundle params = new Bundle();
        params.putString("event_category", "Forgot Password");
        params.putString("event_action", "ForgotPassword1_forgot");
        params.putString("event_label", "Start Forgot Password");
        firebaseAnalytics.logEvent("button_click", params);
        firebaseAnalytics.logEvent("ForgotPassword1_forgot", null);
    }

    @Override
    protected void logFirebaseSendVerificationPinClickEvent() {
        Bundle params = new Bundle();
        params.putString("event_category", "Forgot Password");
        params.putString("event_action", "ForgotPassword2_send_pin");
        params.putString("event_label", "Send Verification PIN");
        firebaseAnalytics.logEvent("button_click", params);
        firebaseAnalytics.logEvent("ForgotPassword2_send_pin", null);
    }

    @Override
    protected void logFirebaseVerificationPinNumberCheckEvent() {
        firebaseAnalytics.logEvent("ForgotPassword2_number_check", null);
    }

    @Override
    protected void logFirebaseVerificationPinEmailCheckEvent() {
        firebaseAnalytics.logEvent("ForgotPassword2_email_check", null);
    }

    @Override
    public void goBack() {

    }
}
