/*
 * Adds a signature pad to the ekyc3 contact-details step for the guest eSIM flow, driven by the
 * device order instead of a SIM order. onPostCreate reads the order's Sumsub information to set
 * signatureRequired, then either wires up the pad or removes it. continueClicked validates the pad
 * and contact fields, always asks the user to confirm the email, and then writes the email and
 * number into the delivery details. A required signature is uploaded on a worker thread before the
 * cart step opens; otherwise the cart opens directly.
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
import com.selnenia.vivabahrain.feature.ekyc2.controller.ControllerContactDetails;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3Cart;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3ContactDetails;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetEmailConfirmation;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.segment.analytics.Analytics;

public class ActivityEsimIaKyc3GuestSignature extends ActivityEkyc3ContactDetails {

    /**
     * Stays true until onPostCreate recomputes it; continueClicked and onYes read it.
     */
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
        // The clear button is shown only after a signature. The error is kept INVISIBLE so it
        // holds its space.
        signaturePad = findViewById(R.id.padSignature);
        btnClear     = findViewById(R.id.btnClear);
        btnClear.setVisibility(View.GONE);
        txtSignatureError = findViewById(R.id.txtSignatureError);
        txtSignatureError.setVisibility(View.INVISIBLE);
        findViewById(R.id.viewSignature).setVisibility(View.VISIBLE);

        // Null Sumsub info means a signature is required; only a record reporting false turns the
        // pad off.
        signatureRequired = (deviceOrder.getSumSubInfo() == null
                || deviceOrder.getSumSubInfo().isSignatureRequired());

        // When no signature is required, the signature view leaves llContent and continueClicked
        // never reads the pad.
        if (signatureRequired) {
            signaturePad.setOnSignedListener(signedListener);
            btnClear.setOnClickListener(v -> signaturePad.clear());
        } else {
            ((LinearLayout) findViewById(R.id.llContent)).removeView(findViewById(R.id.viewSignature));
        }

        ((Button) findViewById(R.id.btnContinue)).setText(R.string.esim_ia_sign_act);
    }

    /**
     * Unlike the ekyc2 screen, the helpful tips and signing description are shown for every flow
     * here.
     */
    @Override
    protected void initialize() {
        View viewEmail = findViewById(R.id.viewContactEmail);
        controllerContactDetails = new ControllerContactDetails();
        controllerContactDetails.init(this, isUserResident(),
                checkCountryCodeLockForResidents() || checkCountryCodeLockForHbb(), isKsaGuestUser(),
                viewEmail, findViewById(R.id.svContent));

        findViewById(R.id.txtHelpfulTips).setVisibility(View.VISIBLE);
        findViewById(R.id.txtHelpfulTipsDesc).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.txtDescription)).setText(R.string.esim_ia_sign_desc);
    }

    private final SignaturePad.OnSignedListener signedListener = new SignaturePad.OnSignedListener() {
        @Override
        public void onStartSigning() {

        }

        @Override
        public void onSigned() {
            btnClear.setVisibility(View.VISIBLE);
            txtSignatureError.setVisibility(View.INVISIBLE);
            signaturePad.setBackgroundResource(R.drawable.shape_esim_ia_signature_bg);
        }

        @Override
        public void onClear() {
            btnClear.setVisibility(View.GONE);
        }
    };

    /**
     * The bitmap is sent with the session ID off the main thread, and the result is posted back to
     * the main looper for UI work. An error stops here with the user on this screen. Success opens
     * the cart with the device order and request code 2113.
     */
    protected void uploadSignature(Bitmap bitmap) {
        displayLoading();

        Thread thread = new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().confirmSignatureNative(sessionID, bitmap);

            new Handler(Looper.getMainLooper()).post(() -> {
                this.hideLoading();

                if (this.checkDataResultError(dataResult)) return;

                this.openEkyc3ActivityStep(ActivityEkyc3Cart.class, deviceOrder, 2113);
                Analytics.with(this).track("EKYC - Delivery Details Confirmed");
            });
        });

        thread.start();
    }

    @Override
    protected void continueClicked() {
        boolean error = false;

        // An empty required pad gets the error background and message.
        if (signatureRequired && signaturePad.isEmpty()) {
            signaturePad.setBackgroundResource(R.drawable.shape_esim_ia_signature_error_bg);
            txtSignatureError.setVisibility(View.VISIBLE);
            error = true;
        }

        // Contact fields are checked first, so their validation runs even when the signature is
        // missing. Both checks must pass.
        if (controllerContactDetails.checkContactDetails() && !error) {
            controllerContactDetails.hideSoftKeyboard(this);

            // The email confirmation sheet is shown for every flow, and the details are stored
            // only after onYes.
            new BottomSheetEmailConfirmation(this).display(controllerContactDetails.getEmail(), new BottomSheetEmailConfirmation.EmailConfirmationListener() {
                @Override
                public void onYes() {
                    deviceOrder.getDeliveryDetails().setEmail(controllerContactDetails.getEmail());
                    deviceOrder.getDeliveryDetails().setContactNumber(controllerContactDetails.getContactNumber());

                    if (signatureRequired) uploadSignature(signaturePad.getSignatureBitmap());
                    else {
                        openEkyc3ActivityStep(ActivityEkyc3Cart.class, deviceOrder, 2113);
                        Analytics.with(ActivityEsimIaKyc3GuestSignature.this).track("EKYC - Delivery Details Confirmed");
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
