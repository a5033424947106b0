/*
 * Combines the ekyc2 contact-details step with an optional signature pad. onPostCreate decides
 * from the order's Sumsub information whether a signature is needed, stores that in
 * signatureRequired, and either wires up the pad or removes it; continueClicked reads the flag
 * again. On continue, the signature and contact fields are validated, the email and number go into
 * the order's delivery details, and a required signature is uploaded before the order summary step
 * opens.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2ContactDetails;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2OrderSummary;
import com.selnenia.vivabahrain.feature.ekyc2.controller.ControllerContactDetails;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetEmailConfirmation;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.segment.analytics.Analytics;

public class ActivityEsimIaGuestSignature extends ActivityEkyc2ContactDetails {

    private boolean signatureRequired = true;
    private SignaturePad signaturePad;
    private Button btnClear;
    private View txtSignatureError;

    @Override
    protected void onSaveState(Bundle bundle) {
        super.onSaveState(bundle);
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
        super.onRestoreState(bundle);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // The clear button appears only after onSigned. The error uses INVISIBLE rather than GONE,
        // so it keeps its space and showing it later does not shift the layout.
        signaturePad = findViewById(R.id.padSignature);
        btnClear     = findViewById(R.id.btnClear);
        btnClear.setVisibility(View.GONE);
        txtSignatureError = findViewById(R.id.txtSignatureError);
        txtSignatureError.setVisibility(View.INVISIBLE);
        findViewById(R.id.viewSignature).setVisibility(View.VISIBLE);

        // A missing Sumsub record counts as required. Null gives true; only a record reporting
        // false gives false.
        signatureRequired = (simOrder.getSumsubInformation() == null
                || simOrder.getSumsubInformation().isSignatureRequired());

        // When no signature is required, the whole signature view is removed from llContent. The
        // pad then gets no listener, and continueClicked never reads it.
        if (signatureRequired) {
            signaturePad.setOnSignedListener(signedListener);
            btnClear.setOnClickListener(v -> signaturePad.clear());
        } else {
            ((LinearLayout) findViewById(R.id.llContent)).removeView(findViewById(R.id.viewSignature));
        }

        ((Button) findViewById(R.id.btnContinue)).setText(R.string.esim_ia_sign_act);
    }

    /**
     * Builds the contact controller over the email view and svContent, using the parent's
     * resident, country-code lock and KSA guest flags. Outside ACTIVATE_SIM it also shows the
     * helpful tips and the signing description.
     */
    @Override
    protected void initialize() {
        View viewEmail = findViewById(R.id.viewContactEmail);
        controllerContactDetails = new ControllerContactDetails();
        controllerContactDetails.init(this, isUserResident(),
                checkCountryCodeLockForResidents() || checkCountryCodeLockForHbb(), isKsaGuestUser(),
                viewEmail, findViewById(R.id.svContent));

        if (!simOrder.getFlowPath().equals(SimOrder.FlowPath.ACTIVATE_SIM)) {
            findViewById(R.id.txtHelpfulTips).setVisibility(View.VISIBLE);
            findViewById(R.id.txtHelpfulTipsDesc).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtDescription)).setText(R.string.esim_ia_sign_desc);
        }
    }

    private final SignaturePad.OnSignedListener signedListener = new SignaturePad.OnSignedListener() {
        @Override
        public void onStartSigning() {

        }

        // Undoes the error state that continueClicked sets on an empty pad: it hides the message
        // and restores the normal background.
        @Override
        public void onSigned() {
            btnClear.setVisibility(View.VISIBLE);
            txtSignatureError.setVisibility(View.INVISIBLE);
            signaturePad.setBackgroundResource(R.drawable.shape_esim_ia_signature_bg);
        }

        // Only the clear button is hidden. The error text and background stay as they are until
        // the next signature or continue.
        @Override
        public void onClear() {
            btnClear.setVisibility(View.GONE);
        }
    };

    /**
     * The upload runs on a new thread, and the result is posted to the main looper because hiding
     * the loading state, error handling and navigation all touch the UI. On an error the method
     * stops and the user stays on this screen. On success the order summary opens with request
     * code 2107.
     */
    protected void uploadSignature(Bitmap bitmap) {
        displayLoading();

        Thread thread = new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().confirmSignatureNative(sessionID, bitmap);

            new Handler(Looper.getMainLooper()).post(() -> {
                this.hideLoading();

                if (this.checkDataResultError(dataResult)) return;

                this.openEkyc2ActivityStep(ActivityEkyc2OrderSummary.class, 2107);
                Analytics.with(this).track("EKYC - Delivery Details Confirmed");
            });
        });

        thread.start();
    }

    @Override
    protected void continueClicked() {
        boolean error = false;

        // An empty required pad gets the error background and message; onSigned clears both.
        if (signatureRequired && signaturePad.isEmpty()) {
            signaturePad.setBackgroundResource(R.drawable.shape_esim_ia_signature_error_bg);
            txtSignatureError.setVisibility(View.VISIBLE);
            error = true;
        }

        // checkContactDetails is evaluated before the error flag, so the contact fields are
        // checked even when the signature is missing. The step goes on only if both checks pass.
        if (controllerContactDetails.checkContactDetails() && !error) {
            controllerContactDetails.hideSoftKeyboard(this);

            // ACTIVATE_SIM stores the details and continues at once. Other flows first confirm the
            // email in a bottom sheet.
            if (simOrder.getFlowPath().equals(SimOrder.FlowPath.ACTIVATE_SIM)) {
                simOrder.getDeliveryDetails().setEmail(controllerContactDetails.getEmail());
                simOrder.getDeliveryDetails().setContactNumber(controllerContactDetails.getContactNumber());

                if (signatureRequired) uploadSignature(signaturePad.getSignatureBitmap());
                else {
                    this.openEkyc2ActivityStep(ActivityEkyc2OrderSummary.class, 2107);
                    Analytics.with(this).track("EKYC - Delivery Details Confirmed");
                }
            } else {
                new BottomSheetEmailConfirmation(this).display(controllerContactDetails.getEmail(), new BottomSheetEmailConfirmation.EmailConfirmationListener() {
                    @Override
                    public void onYes() {
                        simOrder.getDeliveryDetails().setEmail(controllerContactDetails.getEmail());
                        simOrder.getDeliveryDetails().setContactNumber(controllerContactDetails.getContactNumber());

                        if (signatureRequired) uploadSignature(signaturePad.getSignatureBitmap());
                        else {
                            openEkyc2ActivityStep(ActivityEkyc2OrderSummary.class, 2107);
                            Analytics.with(ActivityEsimIaGuestSignature.this).track("EKYC - Delivery Details Confirmed");
                        }
                    }

                    // Declining stores nothing in the order.
                    @Override
                    public void onNo() {
                        controllerContactDetails.setForChangeEmail();
                    }
                });
            }
        }
    }

}
