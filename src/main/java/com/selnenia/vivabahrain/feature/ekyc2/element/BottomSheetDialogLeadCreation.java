/*
 * Collects a name, a country code with phone number, and an email, and returns them through a
 * listener. The constructor wires the views and may fix the country to BH; display attaches text
 * watchers, sizes the sheet to the full screen and shows it. Each edit re-validates the fields and
 * turns the submit button on or off. Submit dismisses the sheet and calls onSubmit with the joined
 * phone number, and any dismissal also reaches onDismissed.
 */
package com.selnenia.vivabahrain.feature.ekyc2.element;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.hbb20.CountryCodePicker;
import com.segment.analytics.Analytics;

public class BottomSheetDialogLeadCreation extends BottomSheetBase {

    public interface IBottomSheetDialogLeadCreation {
        void onSubmit(String name, String contactNumber, String email);
        void onDismissed();
    }

    private IBottomSheetDialogLeadCreation listener = null;

    private TextView btnSubmit;
    private EditText edtFullName, edtEmail;
    private CountryCodePicker edtCCP;
    private EditText edtContactNumber;

    public BottomSheetDialogLeadCreation(Context context, boolean forceDefaultCountry, String prefilledName) {
        super(context, R.style.BottomSheetDialogDefaultTheme);
        setContentView(R.layout.sheet_esim_ia_leadcreation);
        loadComponents(forceDefaultCountry);
        initialize();

        if (prefilledName != null) edtFullName.setText(prefilledName);
    }

    public void setEmail(String email) {
        edtEmail.setText(email);
    }

    private void loadComponents(boolean forceDefaultCountry) {
        btnSubmit = findViewById(R.id.btnSubmit);
        edtFullName = findViewById(R.id.edtFullName);
        // In right-to-left locales only the name and email fields get right-to-left text
        // direction; the phone number keeps its default.
        if (Environment.isRTL(getContext())) edtFullName.setTextDirection(View.TEXT_DIRECTION_RTL);
        edtEmail = findViewById(R.id.edtEmail);
        if (Environment.isRTL(getContext())) edtEmail.setTextDirection(View.TEXT_DIRECTION_RTL);
        edtCCP = findViewById(R.id.edtCCP);
        edtContactNumber = findViewById(R.id.edtContactNumber);

        VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
        // The country is fixed to BH when the caller forces it or when a profile exists and is
        // logged in; otherwise the picker keeps its default.
        if (forceDefaultCountry || (profile != null && profile.isLoggedIn())) {
            edtCCP.setCountryForNameCode("BH");
        }
    }

    private void initialize() {
        // Submit starts with no click handler until the watchers find every field valid.
        disableButtonSubmit();
        View ivSheetClose = findViewById(R.id.ivSheetClose);
        // The close icon may be missing from the layout; it only dismisses, which still reaches
        // onDismissed through the dismiss listener set in display.
        if (ivSheetClose != null) ivSheetClose.setOnClickListener(v -> dismiss());
    }

    public void display(IBottomSheetDialogLeadCreation listener) {
        this.listener = listener;
        // Watchers are attached here, so text set by the constructor's prefill or by setEmail
        // before display does not run validation.
        setup();
        // The peek height equal to the screen height, the expanded state and the full display
        // height set on show together make the sheet cover the whole screen.
        getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                layoutParams.height = Resources.getSystem().getDisplayMetrics().heightPixels;
                bottomSheet.setLayoutParams(layoutParams);
            }
        });

        setOnDismissListener(dialog -> {
            if (this.listener != null) this.listener.onDismissed();
        });
        show();

        if (getContext() != null) Analytics.with(getContext()).track("Error Lead Form viewed");
    }

    private void setup() {
        edtContactNumber.addTextChangedListener(watcherEditTexts);
        edtFullName.addTextChangedListener(watcherEditTexts);
        edtEmail.addTextChangedListener(watcherEditTexts);
    }

    /**
     * Resets the email background on each run and marks it as error or correct only when it has
     * text. A non-zero result from Environment.checkFormats fails the check at once.
     */
    private boolean checkMandatoryFields() {
        edtEmail.setBackgroundResource(R.drawable.selector_ekyc_edittext);
        if (edtEmail.getText().length() > 0) {
            if(Environment.checkFormats(getContext(), "email", edtEmail.getText().toString()) != 0){
                edtEmail.setBackgroundResource(R.drawable.selector_ekyc_edittext_error);
                return false;
            }else{
                edtEmail.setBackgroundResource(R.drawable.selector_ekyc_edittext_correct);
            }
        }
        // All three fields must be non-empty, so a name and number with an empty email return
        // false while the email background stays neutral.
        return (edtFullName.getText().length() > 0 && edtContactNumber.getText().length() != 0 && edtEmail.getText().length() != 0);
    }

    /**
     * Enabling and disabling swap the click handler along with the look, so a disabled button
     * ignores taps.
     */
    private void enableButtonSubmit() {
        btnSubmit.setOnClickListener(clickListenerSubmit);
        btnSubmit.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnSubmit.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
    }

    private void disableButtonSubmit() {
        btnSubmit.setOnClickListener(null);
        btnSubmit.setBackgroundResource(R.drawable.button_disabled);
        btnSubmit.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
    }

    private void onSubmitClick() {
        dismiss();

        if (listener != null) {
            // Code and number are joined with nothing between them, so code 973 and number
            // 33334444 become 97333334444.
            listener.onSubmit(edtFullName.getText().toString(),
                    edtCCP.getSelectedCountryCode() + edtContactNumber.getText(),
                    edtEmail.getText().toString());
        }

        Environment.hideSoftKeyboard(getContext(), edtFullName);

        if (getContext() != null) Analytics.with(getContext()).track("EKYC - Manual Details Confirmed");
    }

    /*
     * Listeners
     * */

    private final OnSingleClickListener clickListenerSubmit = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onSubmitClick();
        }
    };

    private final TextWatcher watcherEditTexts = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every change in any of the three fields, keeping the button state in step
            // with the current text.
            if (checkMandatoryFields()) {
                enableButtonSubmit();
            } else {
                disableButtonSubmit();
            }
        }
    };
}
