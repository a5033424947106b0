/*
 * Collects the guest's email for a gift card order and requests a one-time code for it. The
 * DgcOrder arrives as an intent extra; without it an error dialog closes the screen. Continue
 * validates the email through ControllerContactDetails, shows the progress overlay and calls
 * sendDigitalGiftCardsOtp. On success it writes the email into the order and opens OTP
 * verification with request code 2221. A DONE=1 result from that screen is passed back up by
 * finishing with the same intent.
 */
package com.selnenia.vivabahrain.feature.digitalgiftcards.guest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.DataHandlerErrorListener;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.ErrorInfo;
import com.selnenia.vivabahrain.feature.digitalgiftcards.data.DgcDataHandler;
import com.selnenia.vivabahrain.feature.digitalgiftcards.guest.model.DgcOrder;
import com.selnenia.vivabahrain.feature.ekyc2.controller.ControllerContactDetails;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;

public class ActivityDgcGetInTouch extends ActionBarActivityBase {

    /**
     * Bound to the email view; created in initialize only when the order extra is present.
     */
    protected ControllerContactDetails controllerContactDetails;

    protected DgcOrder order;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Relays completion from the OTP screen, whose request code is 2221.
        if (requestCode == 2221 && data != null && data.getIntExtra("DONE", 0) == 1) {
            finishWithIntent(data);
            return;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_dgc_get_in_touch;
    }

    @Override
    public void goBack() {
        // Finishes without a result, so the previous screen's DONE check fails and that screen
        // stays open.
        finish();
    }

    @Override
    protected void onCreate() {
        // The continue listener is attached before initialize, whether or not the order extra
        // exists.
        loadComponents();
        initialize();
    }

    @Override
    public void displayProgress() {
        // The overlay and its spinner are always toggled together. hideProgress returns true.
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean hideProgress() {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        return true;
    }

    private void loadComponents() {
        ((Button) findViewById(R.id.btnContinue)).setOnClickListener(clickListenerContinue);
    }

    protected void initialize() {
        if (getIntent() != null && getIntent().hasExtra("DgcOrder")) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setToolbarTitle(R.string.dgc_guest_get_in_touch_title, true);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
            }
            changeStatusBarColor(R.color.colorwhite, false);
            order = getIntent().getParcelableExtra("DgcOrder");
            View viewEmail = findViewById(R.id.viewContactEmail);
            controllerContactDetails = new ControllerContactDetails();
            // Reuses the eKYC contact controller on the email view and the scroll container, then
            // overrides the hint and mandatory-field error text for this flow.
            controllerContactDetails.init(this, false, false, false, viewEmail, findViewById(R.id.svContent));
            controllerContactDetails.getEdcContactEmail().setHint(R.string.dgc_guest_get_in_touch_email_hint);
            controllerContactDetails.getEdcContactEmail().setTextErrorMandatory(R.string.dgc_guest_get_in_touch_email_mandatory_err);
            controllerContactDetails.getEdcContactEmail().setErrorCapital(false);
            ((LinearLayout) findViewById(R.id.llContent)).removeView(findViewById(R.id.viewSignature));
        } else {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
        }
    }

    protected void continueClicked() {
        // Nothing is sent unless the email check passes.
        if (controllerContactDetails.checkEmailDetails()) {
            controllerContactDetails.hideSoftKeyboard(this);
            displayProgress();
            // The email is read from the controller again in the success callback. It therefore
            // enters the order only after the server accepted sending the code.
            DgcDataHandler.getInstance().sendDigitalGiftCardsOtp(controllerContactDetails.getEmail(),
                    new DataHandlerErrorListener() {
                        @Override
                        public <T> void onDataResultError(final DataResult result, ErrorInfo errorInfo,
                                                          Class<T> requestClass, String requestIdentifier) {
                            hideProgress();
                            // On error the overlay is hidden and the result goes to the shared
                            // checker; the order is left unchanged.
                            checkDataResultError(result);
                        }
                    }, (match, statusMSG) -> {
                        hideProgress();
                        order.setEmail(controllerContactDetails.getEmail());
                        startActivityForResult(new Intent(this, ActivityDgcOtpVerification.class).putExtra("DgcOrder",order),
                                2221);
                    });
        }
    }


    /**
     * Nothing is restored here; the order is read from the intent again whenever initialize runs.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            continueClicked();
            // The event is tracked on every click, after continueClicked returns, even when the
            // email check fails.
            Analytics.with(ActivityDgcGetInTouch.this).track("EKYC - Delivery Details Confirmed");
        }
    };
}
