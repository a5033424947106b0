package com.selnenia.vivabahrain.feature.shahid.element;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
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

/**
 * Bottom sheet that asks for a local mobile number. The number is validated with the +973 prefix,
 * and Confirm is only made active when the "mobile" format check passes.
 */
public class SheetShahidBBMobile extends BottomSheetBase {

    /* INTERFACES */

    public interface IBottomSheetShahidMobile {
        void onConfirm(String mobile);
    }

    /* Globals */

    // Controls
    private View txtEdit;
    private EditText edtShahidMobile;
    private Button btnConfirm;

    // Listener
    private IBottomSheetShahidMobile listener;

    /* CONSTRUCTOR */

    public SheetShahidBBMobile(@NonNull Activity activity) {
        super(activity);
        setContentView(R.layout.sheet_shahid_bb_mobile);
        // Load the components
        loadComponents();
        // Initialize the objects
        initialize();
    }

    /* FUNCTIONS */

    // Display the MSISDN
    public void display(String mobile, IBottomSheetShahidMobile listener) {
        // Set the listener
        this.listener = listener;
        // Set the user's mobile
        if (mobile != null && !mobile.equals("")) {
            // A prefilled number is locked; only the edit link makes it editable again.
            edtShahidMobile.setText(mobile);
            edtShahidMobile.setEnabled(false);
        }
        // Set height to full screen size
        getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        // Peek height equal to the screen height, together with the expanded state, opens the
        // sheet fully.
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                // On show, the sheet container is forced to the full system display height.
                params.height = Resources.getSystem().getDisplayMetrics().heightPixels;
                bottomSheet.setLayoutParams(params);
            }
        });
        // Display the bottom sheet
        show();
        // Display the soft keyboard
        // if the user's mobile is empty
        if (!(mobile == null || mobile.length() == 0)) {
            // With a prefilled number, no keyboard is shown and the edit link stays visible. With
            // none, the keyboard opens and the edit link is hidden.
            return;
        }
        Environment.showSoftKeyboard(getContext(), edtShahidMobile);
        // Hide edit button
        txtEdit.setVisibility(View.GONE);
    }

    // Load components
    private void loadComponents() {
        txtEdit = findViewById(R.id.txtEdit);
        edtShahidMobile = findViewById(R.id.edtMobile);
        if (txtEdit != null)
            txtEdit.setOnClickListener(clickListenerEditMobile);
        btnConfirm = findViewById(R.id.btnConfirm);
    }

    // Initialize objects
    private void initialize() {
        // Button listeners
        btnConfirm.setOnClickListener(clickListenerConfirm);
        // Confirm starts disabled until the number passes validation
        disableConfirmButton();
        // Text and focus listeners
        edtShahidMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Check meter validation
                checkMobileValidation(findViewById(R.id.llMeter));
                // Set the hint title
                View titleHint = findViewById(R.id.txtHintMobile);
                if (titleHint != null) {
                    if (s.length() > 0)
                        titleHint.setVisibility(View.VISIBLE);
                    else
                        titleHint.setVisibility(View.INVISIBLE);
                }
            }
        });

        // RTL support
        if (Environment.isRTL(getContext())) {
            // In RTL locales the number field is right-aligned with RTL text direction.
            edtShahidMobile.setTextDirection(View.TEXT_DIRECTION_RTL);
            edtShahidMobile.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }

        // Losing focus passes null, so the meter drops its focused style but still shows the
        // validation state.
        edtShahidMobile.setOnFocusChangeListener((v, hasFocus) -> checkMobileValidation(hasFocus ? findViewById(R.id.llMeter) : null));
    }

    // Check mobile format
    private void checkMobileValidation(View lMeter) {
        // Change background
        if (lMeter != null)
            lMeter.setBackgroundResource(R.drawable.containeredittext_focused);
        else {
            lMeter = findViewById(R.id.llMeter);
            if (lMeter != null)
                lMeter.setBackgroundResource(R.drawable.containeredittext);
        }
        // Empty input disables Confirm without the error background. Otherwise the typed text is
        // checked with "+973" prepended, so typing X validates "+973X".
        if (edtShahidMobile.getText().length() == 0) {
            disableConfirmButton();
            return;
        }
        // Get the prefixed MSISDN
        String msisdn = "+973" + edtShahidMobile.getText().toString();
        // Check format
        if (Environment.checkFormats(getContext(), "mobile", msisdn) != 0) {
            if (lMeter != null)
                lMeter.setBackgroundResource(R.drawable.containeredittext_error);
            // Change the button appearance
            disableConfirmButton();
        } else {
            if (lMeter != null)
                lMeter.setBackgroundResource(R.drawable.containeredittext_correct);
            // Change the button appearance
            enableConfirmButton();
        }
    }

    // Listen for clicks on the confirm button handler
    private final View.OnClickListener clickListenerConfirm = view -> onConfirmClicked();

    // Disable the confirm button
    private void disableConfirmButton() {
        btnConfirm.setBackgroundResource(R.drawable.button_disabled);
        Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.stc_forward);
        btnConfirm.setTypeface(typeface);
        btnConfirm.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        // Disabling works by restyling and removing the click listener; the view itself stays
        // enabled.
        btnConfirm.setOnClickListener(null);
    }

    // Enable the confirm button
    private void enableConfirmButton() {
        btnConfirm.setBackgroundResource(R.drawable.rippleeffectbutton);
        Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.stcforward_medium);
        btnConfirm.setTypeface(typeface);
        btnConfirm.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        btnConfirm.setOnClickListener(clickListenerConfirm);
    }

    // Listen for clicks on the edit mobile
    private final View.OnClickListener clickListenerEditMobile = view -> onEditMobileClicked();

    // Handle the case when the user selects to edit the mobile number
    private void onEditMobileClicked() {
        // Allow the user to edit the field
        edtShahidMobile.setEnabled(true);
        edtShahidMobile.setFocusable(true);
        edtShahidMobile.requestFocus();
        edtShahidMobile.selectAll();
        Environment.showSoftKeyboard(getContext(), edtShahidMobile);
        // After unlocking, Confirm stays disabled until the text changes and passes validation
        // again.
        disableConfirmButton();
    }

    // Handle the case when the user clicks on Confirm
    private void onConfirmClicked(){
        // Close the sheet
        dismiss();
        // The listener receives the number as typed, without the +973 prefix.
        if (listener != null)
            listener.onConfirm(edtShahidMobile.getText().toString());
    }
}
