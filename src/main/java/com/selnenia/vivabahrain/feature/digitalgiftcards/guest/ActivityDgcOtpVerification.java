/*
 * Handles code entry for the guest order by reusing the settings OTP screen's four-box input and
 * validation flow. It reads the order extra, shows a masked email in the subtitle, and checks the
 * typed code against that email with verifyDigitalGiftCardsOtp. Continue verifies first unless the
 * code is already validated, then stores the code in the order and opens the order summary with
 * request code 2220. A DONE=1 result from there is relayed upward. Resend starts the cooldown and
 * requests a new code on a background thread.
 */
package com.selnenia.vivabahrain.feature.digitalgiftcards.guest;

import android.content.Intent;
import android.text.Editable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.DataHandlerErrorListener;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.ErrorInfo;
import com.selnenia.vivabahrain.feature.account.settings.ActivitySettingsOtpVerification;
import com.selnenia.vivabahrain.feature.digitalgiftcards.data.DgcDataHandler;
import com.selnenia.vivabahrain.feature.digitalgiftcards.guest.model.DgcOrder;

import java.util.regex.Pattern;

public class ActivityDgcOtpVerification extends ActivitySettingsOtpVerification {

    private DgcOrder order;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2220 && data != null && data.getIntExtra("DONE", 0) == 1) {
            finishWithIntent(data);
            return;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_dgc_otp_verification;
    }

    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.color_bg_settings, false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle(getString(R.string.dgc_guest_otp));
        changeStatusBarColor(R.color.colorwhite, false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }
        // initialize runs only when the order is present; otherwise the error dialog closes the
        // screen.
        if (getIntent() != null && getIntent().hasExtra("DgcOrder")) {
            order = getIntent().getParcelableExtra("DgcOrder");
            initialize();
        } else {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
        }
    }

    @Override
    protected void initialize() {
        // The parent setup runs first, so the texts and visibility set below replace its defaults.
        super.initialize();
        findViewById(R.id.llSeperator).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txtOtpVerification)).setText(R.string.dgc_guest_otp_title);
        ((TextView) findViewById(R.id.txtOtpVerification)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        // Masked email: first character followed by "***" in place of the local part
        String email = order != null ? order.getEmail().charAt(0) + order.getEmail().replaceFirst(Pattern.quote(order.getEmail().substring(0, order.getEmail().indexOf("@"))), "***") : "";
        String message = String.format(getString(R.string.dgc_guest_otp_subtitle), email);
        ((TextView) findViewById(R.id.txtDetailsVerificationdesc)).setText(message);
        ((TextView) findViewById(R.id.txtResendCode)).setText(R.string.dgc_guest_otp_resend_code);
        ((TextView) findViewById(R.id.txtDetailsVerificationdesc)).setTextColor(ContextCompat.getColor(this, R.color.mysims_color_tab));
        // Continue starts disabled; the text watchers enable it once every box is filled.
        disableButtonAct((Button) findViewById(R.id.btnContinue));
    }

    @Override
    protected void displayLoading() {
        super.displayLoading();
        // Adds this layout's own loading view on top of the parent's indicator.
        findViewById(R.id.viewLoading).setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        super.hideLoading();
        findViewById(R.id.viewLoading).setVisibility(View.GONE);
    }

    @Override
    protected void attachOtpEditListeners() {
        // Chains the four boxes for focus movement; the first has no previous box and the last has
        // no next.
        edtOtp1.addTextChangedListener(new DgcOtpTextWatcher(edtOtp1, null, edtOtp2));
        edtOtp2.addTextChangedListener(new DgcOtpTextWatcher(edtOtp2, edtOtp1, edtOtp3));
        edtOtp3.addTextChangedListener(new DgcOtpTextWatcher(edtOtp3, edtOtp2, edtOtp4));
        edtOtp4.addTextChangedListener(new DgcOtpTextWatcher(edtOtp4, edtOtp3, null));
    }

    @Override
    protected void validatePin(ActivitySettingsOtpVerification.IOtpValidation iOtpValidation) {
        displayLoading();
        // The code is read once and reused in the success callback, so later edits do not change
        // what gets stored.
        String otp = readOtp();
        DgcDataHandler.getInstance().verifyDigitalGiftCardsOtp(order.getEmail(),
                otp, new DataHandlerErrorListener() {
                    @Override
                    public <T> void onDataResultError(final DataResult result, ErrorInfo errorInfo,
                                                      Class<T> requestClass, String requestIdentifier) {
                        hideLoading();
                        // onPinError runs only when checkDataResultError returns true.
                        if (checkDataResultError(result)) {
                            onPinError();
                        }
                    }
                }, (match, statusMSG) -> proceedWithValidatedPin(iOtpValidation, otp));
    }

    @Override
    protected void onContinueClick() {
        // Once the parent's validated flag is set, no second verification request is made.
        if (validated) {
            Intent intent = new Intent(this, ActivityDgcOrderSummary.class);
            // The code goes into the order because the summary's new-card payment sends it
            // together with the email.
            order.setOtp(readOtp());
            startActivityForResult(intent.putExtra("DgcOrder", order), 2220);
        } else {
            validatePin(newPin -> {
                // The boxes are locked before the summary opens, so the verified code cannot be
                // edited afterwards.
                disablePinInput();
                Intent intent = new Intent(this, ActivityDgcOrderSummary.class);
                order.setOtp(readOtp());
                startActivityForResult(intent.putExtra("DgcOrder", order), 2220);
            });
        }
    }

    @Override
    protected void onResendCode() {
        // The resend cooldown starts before the request and whatever its outcome. Success is
        // ignored; only errors reach checkDataResultError.
        disableResendCode(getResendCodeTimeout());
        new Thread(() -> DgcDataHandler.getInstance().sendDigitalGiftCardsOtp(order.getEmail(),
                new DataHandlerErrorListener() {
                    @Override
                    public <T> void onDataResultError(final DataResult result, ErrorInfo errorInfo, Class<T> requestClass, String requestIdentifier) {
                        checkDataResultError(result);
                    }
                }, (match, statusMSG) -> {
                })).start();
    }

    /**
     * Replaces the parent watcher's behaviour for this layout's continue button.
     */
    protected class DgcOtpTextWatcher extends OtpTextWatcher {

        protected DgcOtpTextWatcher(EditText current, EditText previous, EditText next) {
            super(current, previous, next);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // When all boxes are ready, continue is enabled and focus stays put. Otherwise, a box
            // that gained text moves focus to the next box. A box that was emptied moves focus
            // back and selects the previous box's digit, so the next key press replaces it.
            if (checkPinReady()) {
                enableButtonAct((Button) findViewById(R.id.btnContinue), clickListenerContinue);
            } else {
                disableButtonAct((Button) findViewById(R.id.btnContinue));
                if (s.length() > 0) {
                    if (edtOtpNext != null) {
                        edtOtpNext.requestFocus();
                    }
                } else if (edtOtpPrevious != null) {
                    edtOtpPrevious.requestFocus();
                    edtOtpPrevious.selectAll();
                }
            }
        }
    }
}
