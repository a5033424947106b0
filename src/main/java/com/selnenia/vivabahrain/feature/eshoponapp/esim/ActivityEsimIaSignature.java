/*
 * Collects a signature and email address in the eSIM order flow, then uploads both and hands off
 * to the cart. loadComponents binds the views, and initialize then decides from the order's Sumsub
 * information whether a signature is needed and hides the signature section if it is not.
 * initialize also prefills the email from a background customer-address fetch whose result is
 * posted back to the main thread. Continue validates the signature and email; on the ACTIVATE_SIM
 * path it uploads at once, and otherwise only after the user confirms the email in a bottom sheet.
 * A successful upload opens the cart and halts the order.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.base.ActivityEsimIaBase;
import com.selnenia.vivabahrain.feature.eshoponapp.esim.element.BottomSheetEmailConfirmation;
import com.selnenia.vivabahrain.lib.EditTextControl;
import com.github.gcacace.signaturepad.views.SignaturePad;

public class ActivityEsimIaSignature extends ActivityEsimIaBase implements IEkycApiHandler {
    private Button btnCta;
    private SignaturePad signaturePad;
    private Button btnClear;
    private View txtSignatureError;
    private EditTextControl edcEmail;
    /**
     * Starts true and is settled once in initialize; onContinueClicked and both upload calls read
     * it to decide whether a signature bitmap is checked and sent.
     */
    private boolean signatureRequired = true;

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.esim_ia_sign;
    }

    @Override
    protected Ekyc2ActivityBase.Flow getFlow() {
        return Ekyc2ActivityBase.Flow.LOGGED_IN_PLAN_ONLY;
    }

    @Override
    protected void onPostCreate() {
        changeStatusBarColor(R.color.colorwhite, false);
        loadComponents();
        initialize();
    }

    @Override
    protected int getCurrentStep() {
        return 4;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_esim_ia_signature;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A returned intent whose "HALT" extra is 1 finishes this screen with that same intent and
        // skips the base handling; any other result, including a null intent, goes to super.
        if (data != null) {
            if (data.getIntExtra("HALT", 0) == 1) {
                finishWithIntent(data);
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void goBack() {
    }

    @Override
    public void onDataError() {
    }

    @Override
    public void onProgress() {
        displayProgress();
    }

    @Override
    public void onEndProgress() {
        hideProgress();
    }

    @Override
    public boolean hideProgress() {
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        return true;
    }

    @Override
    public void displayProgress() {
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
    }

    @Override
    public <T> void onError(DataResult result, Class<T> clazz, String methodName) {
        // A true return means the base class already dealt with the result, so no second dialog is
        // shown.
        if (preProcessResult(result)) {
            return;
        }

        // Failures with an API error show that error, other failures show a dialog built from the
        // result, and a result that did not fail still shows the generic error text.
        if (result.failed()) {
            if (result.failedWithApiError()) {
                displayApiError(result.getApiError(), () -> {

                });
            } else {
                displayErrorDialog(result, () -> {

                });
            }
        } else {
            displayErrorDialog(R.string.err_generic, () -> {

            });
        }
    }

    private void loadComponents() {
        btnCta = findViewById(R.id.btn1);
        signaturePad = findViewById(R.id.padSignature);
        btnClear = findViewById(R.id.btnClear);
        // The Clear button stays hidden until the pad reports a signature through
        // signedListener.onSigned.
        btnClear.setVisibility(View.GONE);

        txtSignatureError = findViewById(R.id.txtSignatureError);
        // INVISIBLE rather than GONE keeps the error line's space reserved, so the layout does not
        // shift when onContinueClicked shows it.
        txtSignatureError.setVisibility(View.INVISIBLE);

        View viewEmail = findViewById(R.id.viewEmail);
        edcEmail = new EditTextControl(viewEmail);
    }

    private void initialize() {
        // On the ACTIVATE_SIM path the tips are hidden and the description text is swapped for the
        // contact-details wording.
        if (simOrder.getFlowPath().equals(SimOrder.FlowPath.ACTIVATE_SIM)) {
            findViewById(R.id.txtHelpfulTips).setVisibility(View.GONE);
            findViewById(R.id.txtHelpfulTipsDesc).setVisibility(View.GONE);

            TextView txtDesc = findViewById(R.id.txtDesc);
            txtDesc.setText(R.string.ekyc2_contact_details_desc);
        }

        // No Sumsub information means a signature is required; otherwise the flag is copied. For
        // example, null gives true, and an object whose isSignatureRequired is false gives false.
        signatureRequired = simOrder.getSumsubInformation() == null || simOrder.getSumsubInformation().isSignatureRequired();
        if(signatureRequired) {
            signaturePad.setOnSignedListener(signedListener);

            btnClear.setOnClickListener(view -> {
                signaturePad.clear();
            });
        }

        // Takes the signature pad out of the email container and hides the title, separator, Clear
        // button and error line, so only the email field remains.
        if(!signatureRequired) {
            ViewGroup vgEmail = findViewById(R.id.viewEmail);
            vgEmail.removeView(findViewById(R.id.padSignature));
            findViewById(R.id.btnClear).setVisibility(View.GONE);
            findViewById(R.id.llSignatureTitle).setVisibility(View.GONE);
            findViewById(R.id.llSignatureSeperator).setVisibility(View.GONE);
            findViewById(R.id.txtSignatureError).setVisibility(View.GONE);
        }

        btnCta.setOnClickListener(clickListenerCta);

        edcEmail.setHint(R.string.contactus_email);
        edcEmail.setIcon(R.drawable.ic_ekyc2_email, R.drawable.ic_ekyc2_email_focused, R.drawable.ic_ekyc2_email_error);
        edcEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The EMAIL format check and mandatory flag are enforced later by checkForError in
        // onContinueClicked.
        edcEmail.setFormatCheck(EditTextControl.FormatCheck.EMAIL);

        edcEmail.setMandatory(true);

        // The address lookup runs off the main thread; its result is posted through the handler so
        // the email field is touched only on the UI thread.
        displayProgress();
        new Thread(() -> {
            final DataResult result = DataAccess.getInstance().getEkycCustomerAddressNative(sessionID, true);
            handler.post(() -> {
                // When preProcessResult handles the result, it returns before hideLoading and
                // before the field is prefilled.
                if(preProcessResult(result)) {
                    return;
                }

                hideLoading();

                // On failure the email field is simply left for the user to type.
                if(result.succeeded()) {
                    final ParseProvider.EkycCustomerAddress data = (ParseProvider.EkycCustomerAddress) result.getData();
                    edcEmail.setValue(data.email);
                }
            });
        }).start();
    }

    private final SignaturePad.OnSignedListener signedListener = new SignaturePad.OnSignedListener() {
        @Override
        public void onStartSigning() {

        }

        @Override
        public void onSigned() {
            btnClear.setVisibility(View.VISIBLE);
            // Signing clears the error state that onContinueClicked sets: it hides the message and
            // restores the normal pad background.
            txtSignatureError.setVisibility(View.INVISIBLE);
            signaturePad.setBackgroundResource(R.drawable.shape_esim_ia_signature_bg);
        }

        @Override
        public void onClear() {
            // Clearing only hides the button; the error background returns only when Continue is
            // pressed on an empty pad.
            btnClear.setVisibility(View.GONE);
        }
    };

    /**
     * signature is null when no signature is required, and only the email is then meaningful.
     */
    protected void uploadSignature(String email, Bitmap signature) {
        displayProgress();
        new Thread(() -> {
            final DataResult result = DataAccess.getInstance().confirmSignatureNative(email, signature, true);
            // The upload runs on a worker thread, so a main-looper handler is created to post the
            // UI work back.
            final Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(() -> {
                hideProgress();
                // A true result means an error was reported; the user stays on this screen and can
                // retry.
                if (checkDataResultError(result)) {
                    return;
                }

                // The cart is opened before the order is halted.
                openCart(false);
                haltOrder();
            });
        }).start();
    }

    private void onContinueClicked() {
        boolean error = false;
        // The signature check only marks the error and does not return, so the email is still
        // validated and both errors can show at once.
        if (signatureRequired && signaturePad.isEmpty()) {
            signaturePad.setBackgroundResource(R.drawable.shape_esim_ia_signature_error_bg);

            txtSignatureError.setVisibility(View.VISIBLE);
            error = true;
        }

        // checkForError is on the left of the OR, so it always runs and flags the email field even
        // when the signature already failed.
        error = edcEmail.checkForError() != 0 || error;

        if (!error) {
            // ACTIVATE_SIM uploads directly, without the confirmation sheet.
            if(simOrder.getFlowPath().equals(SimOrder.FlowPath.ACTIVATE_SIM)) {
                uploadSignature(edcEmail.getValue(), signatureRequired ? signaturePad.getSignatureBitmap() : null);
                return;
            }

            final BottomSheetEmailConfirmation bte = new BottomSheetEmailConfirmation(this);
            bte.display(edcEmail.getValue(), new BottomSheetEmailConfirmation.EmailConfirmationListener() {
                @Override
                public void onYes() {
                    uploadSignature(edcEmail.getValue(), signatureRequired ? signaturePad.getSignatureBitmap() : null);
                }

                @Override
                public void onNo() {
                    // Declining selects the whole email text and focuses the field, so it can be
                    // retyped at once.
                    edcEmail.getEdt().selectAll();
                    edcEmail.requestFocus();
                }
            });
        }
    }

    private final View.OnClickListener clickListenerCta = view -> onContinueClicked();
}
