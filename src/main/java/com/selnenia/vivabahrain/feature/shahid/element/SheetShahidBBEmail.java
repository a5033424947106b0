/*
 * A full-height bottom sheet that asks for an email address twice and passes it to a listener once
 * it passes the app's email format check and matches the confirmation. Every text and focus
 * listener reruns one validation routine, which recolours the field container and turns the send
 * button on or off. The button is turned off by removing its click listener, not only by restyling
 * it. A prefilled email is locked until the edit link is tapped, which unlocks both fields, clears
 * the confirmation and turns sending off; sending closes the sheet before it calls the listener.
 */
package com.selnenia.vivabahrain.feature.shahid.element;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.Environment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class SheetShahidBBEmail extends BottomSheetBase {

    /* INTERFACES */

    public interface IBottomSheetShahidEmail {
        void onSendOTP(String email);
    }

    /* Globals */

    // Controls
    private View txtEdit;
    /**
     * Checked against the email format; the confirmation field only has to match it, ignoring
     * case.
     */
    private EditText edtShahidEmail;
    private EditText edtShahidConfirmEmail;
    private Button btnSendOTP;

    // Listener
    private IBottomSheetShahidEmail listener;

    /* CONSTRUCTOR */

    public SheetShahidBBEmail(@NonNull Activity activity) {
        // The layout has to be set before loadComponents, because that method looks up its views.
        super(activity);
        setContentView(R.layout.sheet_shahid_bb_email);
        // Load the components
        loadComponents();
        // Initialize the objects
        initialize();
    }

    /* FUNCTIONS */

    // Display the email
    public void display(String email, IBottomSheetShahidEmail listener) {
        // Set the listener
        this.listener = listener;
        // Set the user's email
        if (email != null && !email.equals("")) {
            edtShahidEmail.setText(email);
            // A supplied email is shown read-only; the edit link is the way to unlock it.
            edtShahidEmail.setEnabled(false);
        }
        // Set height to full screen size
        getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        // On top of the peek height and expanded state, this stretches the sheet's frame to the
        // full display height once the sheet is shown, so it opens at full height.
        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                params.height = Resources.getSystem().getDisplayMetrics().heightPixels;
                bottomSheet.setLayoutParams(params);
            }
        });
        // Display the bottom sheet
        show();
        // Display the soft keyboard
        // if the user's email is empty
        if (!(email == null || email.length() == 0)) {
            // With a prefilled email the keyboard stays closed and the edit link stays visible;
            // only an empty email opens the keyboard and hides the link, since nothing is locked.
            return;
        }
        Environment.showSoftKeyboard(getContext(), edtShahidEmail);
        // Hide edit button
        txtEdit.setVisibility(View.GONE);
    }

    // Load components
    private void loadComponents() {
        txtEdit = findViewById(R.id.txtEdit);
        edtShahidEmail = findViewById(R.id.edtEmail);
        edtShahidConfirmEmail = findViewById(R.id.edtConfirmEmail);
        // The edit link may be missing from the layout, so it only gets a listener when it was
        // found.
        if (txtEdit != null)
            txtEdit.setOnClickListener(clickListenerEditEmail);
        btnSendOTP = findViewById(R.id.btnSendOtp);
    }

    // Initialize objects
    private void initialize() {
        // Button listeners
        btnSendOTP.setOnClickListener(clickListenerSendOTP);
        // Start disabled until the fields pass validation
        disableSendOtpButton();
        // Text and focus listeners
        edtShahidEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Check meter validation
                checkEmailValidation(findViewById(R.id.llMeter));
                // Set the hint title
                View titleHint = findViewById(R.id.txtHintEmail);
                // The floating hint shows only while the field has text; INVISIBLE keeps its
                // space, so the layout doesn't shift.
                if (titleHint != null) {
                    if (s.length() > 0)
                        titleHint.setVisibility(View.VISIBLE);
                    else
                        titleHint.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Passing null resets the email container to its unfocused background before the match is
        // checked again.
        edtShahidConfirmEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Check meter validation
                checkEmailValidation(null);
            }
        });
        // The confirmation container's background follows focus only; it never shows whether the
        // email is valid.
        edtShahidConfirmEmail.setOnFocusChangeListener((v, hasFocus) -> {
            View container = findViewById(R.id.llMeterConfirmEmail);
            if (container != null)
                container.setBackgroundResource(hasFocus ? R.drawable.containeredittext_focused : R.drawable.containeredittext);
        });
        // Gaining focus highlights the email container and losing it resets it; after that,
        // validation restyles it to match the current text.
        edtShahidEmail.setOnFocusChangeListener((v, hasFocus) -> checkEmailValidation(hasFocus ? findViewById(R.id.llMeter) : null));
    }

    // Check email address format
    private void checkEmailValidation(View lMeter) {
        // Change background
        if (lMeter != null)
            lMeter.setBackgroundResource(R.drawable.containeredittext_focused);
        else {
            lMeter = findViewById(R.id.llMeter);
            if (lMeter != null)
                lMeter.setBackgroundResource(R.drawable.containeredittext);
        }
        // An empty email always turns sending off and leaves the container in its focused or
        // unfocused style.
        if (edtShahidEmail.getText().length() == 0) {
            disableSendOtpButton();
            return;
        }
        // Check format
        if (Environment.checkFormats(getContext(), "email", edtShahidEmail.getText().toString()) != 0){
            // Any nonzero result from the format check counts as a rejected email.
            if (lMeter != null)
                lMeter.setBackgroundResource(R.drawable.containeredittext_error);
            // Change the button appearance
            disableSendOtpButton();
        } else {
            if (lMeter != null)
                lMeter.setBackgroundResource(R.drawable.containeredittext_correct);
            if (!edtShahidEmail.getText().toString().equalsIgnoreCase(edtShahidConfirmEmail.getText().toString())) {
                disableSendOtpButton();
                return;
            }
            // Change the button appearance
            enableSendOtpButton();
        }
    }

    // Listen for clicks on the send otp button handler
    private final View.OnClickListener clickListenerSendOTP = view -> onSendOtpClicked();

    // Disable the send otp button
    private void disableSendOtpButton() {
        btnSendOTP.setBackgroundResource(R.drawable.button_disabled);
        Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.stc_forward);
        btnSendOTP.setTypeface(typeface);
        btnSendOTP.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        // Removing the listener is what actually stops taps from sending; the lines above only
        // change the button's look.
        btnSendOTP.setOnClickListener(null);
    }

    // Enable the send otp button
    private void enableSendOtpButton() {
        btnSendOTP.setBackgroundResource(R.drawable.rippleeffectbutton);
        Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.stcforward_medium);
        btnSendOTP.setTypeface(typeface);
        btnSendOTP.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        // Reattaching the shared listener is the only thing that makes the button send again.
        btnSendOTP.setOnClickListener(clickListenerSendOTP);
    }

    // Listen for clicks on the edit email
    private final View.OnClickListener clickListenerEditEmail = view -> onEditEmailClicked();

    // Handle the case when the user selects to edit the email address
    private void onEditEmailClicked() {
        // Allow the user to edit the field
        edtShahidEmail.setEnabled(true);
        edtShahidEmail.setFocusable(true);
        edtShahidConfirmEmail.setEnabled(true);
        edtShahidConfirmEmail.setFocusable(true);
        // Clearing the confirmation makes the user type it again, so sending stays off until
        // validation passes once more.
        edtShahidConfirmEmail.setText("");
        edtShahidEmail.requestFocus();
        edtShahidEmail.selectAll();
        Environment.showSoftKeyboard(getContext(), edtShahidEmail);
        disableSendOtpButton();
    }

    // Handle the case when the user clicks on Send OTP
    private void onSendOtpClicked(){
        // Close the sheet
        dismiss();
        // The sheet closes first; the listener then gets the field's text exactly as typed, with
        // nothing trimmed.
        if (listener != null)
            listener.onSendOTP(edtShahidEmail.getText().toString());
    }
}
