/*
 * Verifies the one-time code sent to the guest's phone, reusing the code-entry screen of
 * ActivityDgcOtpVerification and swapping in this flow's server calls. It needs a Trial extra;
 * without one it shows an error dialog and finishes. The check and resend requests run on worker
 * threads and report back on the main looper. A valid code leads to the success screen. When that
 * screen returns SUCCESS, this screen returns SUCCESS=1 together with the Trial.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.guest.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.account.settings.ActivitySettingsOtpVerification;
import com.selnenia.vivabahrain.feature.digitalgiftcards.guest.ActivityDgcOtpVerification;
import com.selnenia.vivabahrain.feature.nontelcooffers2.guest.model.Trial;

public class ActivityNtoGuestOtpVerification extends ActivityDgcOtpVerification {
    private Trial trial;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only SUCCESS=1 is handled here. The result goes out with the Trial, so the caller
        // receives the name, phone and merchant.
        if (data != null && data.getIntExtra("SUCCESS", 0) == 1) {
            Intent intent = new Intent();
            intent.putExtra("Trial", trial);
            intent.putExtra("SUCCESS", 1);
            finishWithIntent(intent);
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getContentView() { return R.layout.activity_nto_guest_otp_verification; }

    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.color_bg_settings, false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle("");
        changeStatusBarColor(R.color.colorwhite, false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        if (getIntent() != null && getIntent().hasExtra("Trial")) {
            trial = getIntent().getParcelableExtra("Trial");
            initialize();
        }
        else
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
    }

    // --- initialize ---
    @Override
    protected void initialize() {
        super.initialize();

        // After super.initialize(), the inherited txtResendCode field is rebound to this layout's
        // txtResendOtp view, so later enable and disable calls act on that view. The base's own
        // txtResendCode view is hidden below.
        txtResendCode = findViewById(R.id.txtResendOtp);
        enableResendCode();

        SpannableString spannableHeader = new SpannableString(getString(R.string.nto_guest_otp_header));
        ((TextView) findViewById(R.id.txtHeader)).setText(getFormattedSpannableWithBold(spannableHeader, getString(R.string.nto_guest_otp_header_bold), R.color.colorgreen));

        findViewById(R.id.txtResendCode).setVisibility(View.GONE);
        txtResendCode.setVisibility(View.VISIBLE);
        findViewById(R.id.txtOtpVerification).setVisibility(View.GONE);
        findViewById(R.id.txtDetailsVerificationdesc).setVisibility(View.GONE);
        findViewById(R.id.llSeperator).setVisibility(View.GONE);

        disableButtonAct((Button) findViewById(R.id.btnContinue));
    }

    // --- validate pin ---
    @Override
    protected void validatePin(ActivitySettingsOtpVerification.IOtpValidation listener) {
        displayLoading();
        // The code is read on the main thread before the worker starts. The same value is sent to
        // the server and passed to proceedWithValidatedPin.
        String otp = readOtp();
        new Thread(() -> {
           DataResult dataResult = DataAccess.getInstance().validateNtoGuestOtp(trial.getFullPhone(), otp);
           new Handler(Looper.getMainLooper()).post(() -> {
               // On failure the loading view is hidden here; on success it is not hidden here but
               // left to proceedWithValidatedPin.
               if (dataResult.failed()) {
                   hideLoading();
                   onPinError();
               } else {
                   proceedWithValidatedPin(listener, otp);
               }
           });
        }).start();
    }

    // --- continue click ---
    @Override
    protected void onContinueClick() {
        // If the code was already accepted, the success screen opens without a second check.
        // Otherwise it opens only from the listener given to validatePin, after pin input is
        // disabled.
        if (validated)
            startActivityForResult(new Intent(this, ActivityNtoGuestSuccess.class), 2140);
        else {
            validatePin((otp) -> {
                disablePinInput();
                startActivityForResult(new Intent(this, ActivityNtoGuestSuccess.class), 2140);
            });
        }
    }

    // --- resend code click ---
    @Override
    protected void onResendCode() {
        // getResendCodeTimeout() returns 0 here. The resend link is enabled again once the request
        // returns, whatever its outcome, and checkDataResultError then handles any error.
        disableResendCode(getResendCodeTimeout());
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().sendNtoGuestOtp(trial.getFullPhone());
            new Handler(Looper.getMainLooper()).post(() -> {
                enableResendCode();
                checkDataResultError(dataResult);
            });
        }).start();
    }
    @Override
    protected long getResendCodeTimeout() { return 0; }
}
