/*
 * Bottom sheet that collects a full name, an email and a phone number by hand and returns them
 * through IBottomSheetDialogConfirmDetailsManual. The constructor inflates the layout, finds the
 * views and starts with Submit disabled. display then stores the listener, attaches the text
 * watcher, expands the sheet to full screen and shows it. Each edit reruns checkMandatoryFields,
 * which switches Submit between its enabled and disabled look and click handler. Submitting
 * dismisses the sheet and hands the values to the listener.
 */
package com.selnenia.vivabahrain.feature.ekyc.element;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.hbb20.CountryCodePicker;
import com.segment.analytics.Analytics;

public class BottomSheetDialogConfirmDetailsManual extends BottomSheetBase {

    private TextView btnSubmit;
    private EditText edtFullName;
    private EditText edtEmail;
    private CountryCodePicker edtCCP;
    private EditText edtContactNumber;

    private final View.OnClickListener clickListenerSubmit = this::onSubmitClick;

    private IBottomSheetDialogConfirmDetailsManual listener = null;

    /**
     * The optional prefilled name is written before display attaches the watcher, so it does not
     * by itself enable Submit; the button turns on only after a later edit passes the checks.
     */
    public BottomSheetDialogConfirmDetailsManual(@NonNull Context context, String prefilledName) {
        super(context, R.style.BottomSheetDialogDefaultTheme);
        setContentView(R.layout.sheet_ekyc_confirmdetails_manual);
        loadComponents();
        initialize();
        if (prefilledName != null)
            edtFullName.setText(prefilledName);
    }

    private void loadComponents() {
        this.btnSubmit = findViewById(R.id.btnSubmit);
        this.edtFullName = findViewById(R.id.edtFullName);
        if (Environment.isRTL(getContext())) {
            edtFullName.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        this.edtEmail = findViewById(R.id.edtEmail);
        if (Environment.isRTL(getContext())) {
            edtEmail.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        edtCCP = findViewById(R.id.edtCCP);
        this.edtContactNumber = findViewById(R.id.edtContactNumber);
        VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
        // Bahrain is preselected in the country picker only for a logged-in profile; otherwise the
        // picker keeps its own default.
        if (profile != null && profile.isLoggedIn()) {
            this.edtCCP.setCountryForNameCode("BH");
        }
    }

    private final TextWatcher watcherEditTexts = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Rechecked after each change in any watched field, so Submit follows the latest text.
            if (checkMandatoryFields())
                enableButtonSubmit();
            else
                disableButtonSubmit();
        }
    };

    private void initialize() {
        disableButtonSubmit();
        View viewClose = findViewById(R.id.ivSheetClose);
        if (viewClose != null) {
            viewClose.setOnClickListener(view -> dismiss());
        }
    }

    public void display(IBottomSheetDialogConfirmDetailsManual listener) {
        this.listener = listener;
        setup();
        // Setting the peek height to the screen height, together with the expanded state, opens
        // the sheet at full height instead of partly collapsed.
        getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        this.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        this.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = this.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                // Once the sheet is shown, its container is stretched to the full display height
                // so the form fills the screen.
                layoutParams.height = Resources.getSystem().getDisplayMetrics().heightPixels;
                bottomSheet.setLayoutParams(layoutParams);
            }
        });
        // Fires for the dismiss in onSubmitClick as well as for the close icon, so listeners get
        // onDismissed after a submit too.
        this.setOnDismissListener(dialog -> {
            if (this.listener != null)
                this.listener.onDismissed();
        });
        show();
        Analytics analytics = Analytics.with(getContext());
        analytics.screen("EKYC - Manual Details");
    }

    private void setup() {
        edtContactNumber.addTextChangedListener(this.watcherEditTexts);
        edtFullName.addTextChangedListener(this.watcherEditTexts);
        edtEmail.addTextChangedListener(this.watcherEditTexts);
    }

    private boolean checkMandatoryFields() {
        // The email background is reset first so an earlier error or success mark does not linger,
        // and a non-zero checkFormats result counts as a format failure. For example, an empty
        // email keeps the plain background and returns false. An address failing the check gets
        // the error background and returns false. A valid address gets the correct background, and
        // the result then depends on the name and number being non-empty.
        edtEmail.setBackgroundResource(R.drawable.selector_ekyc_edittext);
        if (edtEmail.getText().length() > 0) {
            if (Environment.checkFormats(getContext(), "email", edtEmail.getText().toString()) != 0) {
                edtEmail.setBackgroundResource(R.drawable.selector_ekyc_edittext_error);
                return false;
            }
            edtEmail.setBackgroundResource(R.drawable.selector_ekyc_edittext_correct);
        }
        return edtFullName.getText().length() > 0 && edtContactNumber.getText().length() != 0 &&
                edtEmail.getText().length() != 0;
    }

    private void enableButtonSubmit() {
        // Enabling and disabling also swap the click handler, so a greyed-out button ignores taps
        // rather than only looking inactive.
        btnSubmit.setOnClickListener(clickListenerSubmit);
        btnSubmit.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnSubmit.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
    }

    private void disableButtonSubmit() {
        btnSubmit.setOnClickListener(null);
        btnSubmit.setBackgroundResource(R.drawable.button_disabled);
        btnSubmit.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
    }

    private void onSubmitClick(View v) {
        dismiss();
        // The contact number is the picker's country code digits followed by the typed number; for
        // example, 973 and 33334444 give 97333334444.
        if (this.listener != null)
            this.listener.onSubmit(edtFullName.getText().toString(), edtCCP.getSelectedCountryCode() + edtContactNumber.getText(),
                    edtEmail.getText().toString());
        Environment.hideSoftKeyboard(getContext(), edtFullName);
        Analytics analytics = Analytics.with(getContext());
        analytics.track("EKYC - Manual Details Confirmed");
    }

    public interface IBottomSheetDialogConfirmDetailsManual {
        void onSubmit(String fullName, String contactNumber, String email);

        void onDismissed();
    }
}
