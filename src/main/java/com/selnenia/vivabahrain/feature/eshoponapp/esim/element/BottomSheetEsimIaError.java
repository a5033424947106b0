/*
 * Shows an error bottom sheet for the eSIM flow. The constructor picks one of several layouts and
 * decides which of btn1 and btn2 are visible; display or displayModal then fill the header and
 * description for an error state and wire the close icon and buttons to a caller-supplied
 * listener. The cancellable flag is shared by setCancelable, onBackPressed and initialize, so it
 * has to be set before initialize runs for the close icon to get the right handler. Button
 * handlers report try again, contact or physical delivery to the listener and then dismiss the
 * sheet.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim.element;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class BottomSheetEsimIaError extends BottomSheetBase {

    /**** Enums ****/
    public enum ViewState {
        ONYX_ERROR,
        FINGERPRINT_ERROR,
        CPR_MISMATCH,
        MAXED_OUT_ESIMS,
        ROOTED_DEVICE,
        VPN_CONNECTED,
        FACE_ID_VERIFICATION,
        ESIM_ACTIVATION,
        ESIM_ACTIVATION_FINAL,
        ESIM_OUT_OF_COUNTRY
    }
    /**
     * Chosen once in the constructor: ONLY_RETRY hides btn2, NO_ACTION hides both buttons, and the
     * activation and out-of-country values each load their own layout.
     */
    public enum LayoutView {
        FINAL, WITH_RETRY, ONLY_RETRY, NO_ACTION, /* <-- buttons disabled */
        ESIM_ACTIVATION, ESIM_OUT_OF_COUNTRY
    }

    /**** Listeners ****/
    public interface FingerprintErrorListener {
        void onTryAgain();
        void onContactUs();
        void onPhysicalDelivery();
    }

    /**** Variables ****/
    private boolean cancellable = true;
    private FingerprintErrorListener listener = null;
    /**
     * A non-empty value replaces the state's default description.
     */
    private String customError = null;
    private String deliveryDetails = null;
    private final boolean isFinal;
    /**
     * Kept so initialize can tell the NO_ACTION layout apart when it picks the VPN texts.
     */
    private BottomSheetEsimIaError.LayoutView layoutView;

    /**** Constructor ****/
    public BottomSheetEsimIaError(Context context, BottomSheetEsimIaError.LayoutView layoutView) {
        super(context);
        // FINAL and WITH_RETRY are both replaced by ONLY_RETRY before anything else reads the
        // value, so callers asking for either get the retry layout with only btn1 shown.
        if(layoutView.equals(LayoutView.FINAL) || layoutView.equals(LayoutView.WITH_RETRY)) layoutView = LayoutView.ONLY_RETRY;
        this.layoutView = layoutView;
        isFinal = layoutView.equals(LayoutView.FINAL);
        if(isFinal) setContentView(R.layout.sheet_esim_ia_error_final);
        else if(layoutView.equals(LayoutView.ESIM_ACTIVATION)) {
            setContentView(R.layout.sheet_esim_ia_error_activation);
        }
        else if(layoutView.equals(LayoutView.ESIM_OUT_OF_COUNTRY)) {
            setContentView(R.layout.sheet_esim_ia_error_out_of_country);
        }
        else {
            // ONLY_RETRY and NO_ACTION share this layout and differ only in which buttons are
            // hidden below; initialize still attaches listeners to the hidden buttons.
            setContentView(R.layout.sheet_esim_ia_error_with_retry);
            // -- Handle buttons --
            if(layoutView.equals(LayoutView.ONLY_RETRY)) findViewById(R.id.btn2).setVisibility(View.GONE);
            else if(layoutView.equals(LayoutView.NO_ACTION)) {
                findViewById(R.id.btn2).setVisibility(View.GONE);
                findViewById(R.id.btn1).setVisibility(View.GONE);
            }
        }
    }

    /**** Public Functions ****/
    @Override
    public void setCancelable(boolean cancelable) {
        // Hideable false stops swipe-to-hide and the outside-touch flag stops taps outside from
        // closing the sheet; together with onBackPressed this keeps a non-cancellable sheet open
        // until a handler dismisses it.
        this.cancellable = cancelable;
        if(cancelable) {
            getBehavior().setHideable(true);
            setCanceledOnTouchOutside(true);
        } else {
            getBehavior().setHideable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while the sheet is not cancellable.
        if(cancellable) super.onBackPressed();
    }

    /**
     * Keeps whatever cancellable setting is in place; with the default of true, the close icon
     * simply dismisses for every state.
     */
    public void display(ViewState state, String deliveryDetails, String customError, FingerprintErrorListener listener) {
        this.listener = listener;
        this.customError = customError;
        this.deliveryDetails = deliveryDetails;
        initialize(state);
        show();
    }
    public void displayModal(ViewState state, String deliveryDetails, String customError, FingerprintErrorListener listener) {
        this.listener = listener;
        this.customError = customError;
        this.deliveryDetails = deliveryDetails;
        // Set before initialize, so the close icon gets the non-cancellable handler.
        setCancelable(false);
        initialize(state);
        show();
    }

    /**** Private Functions ****/
    private void initialize(ViewState state) {
        // -- Handle close button --
        if(state.equals(ViewState.ESIM_ACTIVATION) || state.equals(ViewState.ESIM_ACTIVATION_FINAL) || state.equals(ViewState.VPN_CONNECTED)
        || state.equals(ViewState.ROOTED_DEVICE) || state.equals(ViewState.ESIM_OUT_OF_COUNTRY)) {
            // For these states the close icon only dismisses, even on a modal sheet, and the
            // listener is not called.
            findViewById(R.id.ivHeaderClose).setOnClickListener(view -> dismiss());
        } else {
            // For other states a cancellable sheet just dismisses, while a modal one hands the
            // close icon to a listener handler, so with no listener set the tap does nothing and
            // the sheet stays open.
            findViewById(R.id.ivHeaderClose).setOnClickListener(cancellable ? (view -> dismiss()) : (isFinal ? clickListenerPhysicalDelivery : clickListenerTryAgain));
        }

        // -- Set message if exists --
        if(customError != null && customError.length() > 0) ((TextView)findViewById(R.id.txtErrorDesc)).setText(customError);

        // -- Show errors --
        else if(state.equals(ViewState.CPR_MISMATCH)) ((TextView)findViewById(R.id.txtErrorDesc)).setText(isFinal ? R.string.esim_ia_fingerprint_missing_system_final_error : R.string.esim_ia_fingerprint_missing_system_error);
        else if(state.equals(ViewState.MAXED_OUT_ESIMS)) ((TextView)findViewById(R.id.txtErrorDesc)).setText(R.string.esim_ia_error_maxed_out_desc);
        else if(state.equals(ViewState.ROOTED_DEVICE)) {
            ((TextView)findViewById(R.id.txtHeader)).setText(R.string.esim_ia_error_rooted_device);
            ((TextView)findViewById(R.id.txtErrorDesc)).setText(R.string.esim_ia_error_rooted_device_desc);
        }
        else if(state.equals(ViewState.VPN_CONNECTED)) {
            // The NO_ACTION layout gets both a VPN header and a description; other layouts keep
            // their header and get the alternate description.
            if(layoutView.equals(LayoutView.NO_ACTION)) {
                ((TextView)findViewById(R.id.txtHeader)).setText(R.string.esim_ia_error_vpn_connected);
                ((TextView)findViewById(R.id.txtErrorDesc)).setText(R.string.esim_ia_error_vpn_connected_desc);
            }
            else ((TextView)findViewById(R.id.txtErrorDesc)).setText(R.string.esim_ia_error_vpn_connected_desc_alt);
        }
        else if(state.equals(ViewState.FACE_ID_VERIFICATION)) ((TextView)findViewById(R.id.txtErrorDesc)).setText(R.string.esim_ia_error_faceid);

        // -- Handle buttons --
        if(isFinal) {
            findViewById(R.id.btn1).setOnClickListener(clickListenerPhysicalDelivery);
            ((TextView)findViewById(R.id.txtFootnote)).setText(deliveryDetails);
        }
        else if(state.equals(ViewState.ESIM_ACTIVATION)) {
            // Only btn1 is wired for activation errors; btn2 is left as the layout provides it.
            findViewById(R.id.btn1).setOnClickListener(clickListenerTryAgain);
        }
        else if(state.equals(ViewState.ESIM_ACTIVATION_FINAL)) {
            // --- Only 1 button for FINAL ---
            ((Button)findViewById(R.id.btn1)).setText(R.string.esim_ia_activation_get_in_touch);
            findViewById(R.id.btn1).setOnClickListener(clickListenerContact);
            findViewById(R.id.btn2).setVisibility(View.GONE);
        }
        else {
            // Remaining states wire btn1 to retry and btn2 to contact; for ONLY_RETRY and
            // NO_ACTION the constructor already hid some of these, and a hidden button never
            // fires.
            findViewById(R.id.btn1).setOnClickListener(clickListenerTryAgain);
            findViewById(R.id.btn2).setOnClickListener(clickListenerContact);
        }
    }
    private final OnSingleClickListener clickListenerTryAgain = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            // With no listener the tap is ignored and the sheet stays open.
            if(listener == null) return;
            listener.onTryAgain();
            dismiss();
        }
    };
    private final OnSingleClickListener clickListenerPhysicalDelivery = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            if(listener == null) return;
            listener.onPhysicalDelivery();
            dismiss();
        }
    };
    private final OnSingleClickListener clickListenerContact = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onContactSupport();
        }
    };

    /**
     * Used by the contact button: notifies the listener first, then dismisses.
     */
    private void onContactSupport() {
        listener.onContactUs();
        dismiss();
    }

}
