/*
 * Manages the contact step of a form: one EditTextControl holding an email (or a full name after
 * setFullnameMode) and a pair of phone number fields, each with its own country picker. Every edit
 * to either number field and every country change reruns checkMobileNumbers, which repaints the
 * error backgrounds and error texts as the user types. Whether errors are painted at all follows
 * the email control's isErrorCheckEnabled flag. The two pickers are kept on the same country, and
 * changing either one clears both numbers. init must run before any other method, because every
 * view field is looked up there.
 */
package com.selnenia.vivabahrain.feature.ekyc2.controller;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.lib.EditTextControl;
import com.hbb20.CountryCodePicker;

public class ControllerContactDetails {

    /**
     * Primary and confirmation country pickers; a country change on either one is copied onto the
     * other by the listeners below.
     */
    protected CountryCodePicker edtCCP, edtConfirmCCP;
    private EditText edtContactNumber, edtConfirmContactNumber;
    private EditTextControl edcContactEmail;

    /**
     * Root for every findViewById of the number widgets and error texts; scrollToBottom casts it
     * to ScrollView, so it must be one when a confirm error is painted.
     */
    private View viewParent;
    /**
     * When false, the confirmation number is not compared with the primary number; only emptiness
     * and matching countries are checked.
     */
    private boolean checkContactNumberMatch = true;

    /**
     * The email control is built on view, while every number widget is looked up under viewParent.
     * showConfirmNoPhone locks both pickers on the default country with a white arrow, and
     * hideCountryPickers skips the default country setup. The country listeners are attached last,
     * so setting the default country here neither clears fields nor triggers validation.
     */
    public void init(Context context, 
                     boolean checkMobileMatch, 
                     boolean showConfirmNoPhone,
                     boolean hideCountryPickers,
                     View view, View viewParent) {
        this.viewParent = viewParent;
        this.checkContactNumberMatch = checkMobileMatch;
        edcContactEmail = new EditTextControl(view);
        edcContactEmail.setHint(R.string.ekyc2_contact_details_email);
        edcContactEmail.setIcon(R.drawable.ic_ekyc2_email, R.drawable.ic_ekyc2_email_focused, R.drawable.ic_ekyc2_email_error);
        edcContactEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        edcContactEmail.setMandatory(true);
        edcContactEmail.setTextErrorFormat(R.string.ekyc2_contact_details_email_mandatory);
        edcContactEmail.setFormatCheck(EditTextControl.FormatCheck.EMAIL);
        edcContactEmail.setMaxLength(255);
        edcContactEmail.setListener(listener);

        edtCCP = viewParent.findViewById(R.id.edtCCP);
        edtConfirmCCP = viewParent.findViewById(R.id.edtConfirmCCP);
        edtContactNumber = viewParent.findViewById(R.id.edtContactNumber);
        edtConfirmContactNumber = viewParent.findViewById(R.id.edtConfirmContactNumber);
        // Each watcher toggles its field's floating hint and reruns checkMobileNumbers on every
        // edit, including the clears done by the country listeners.
        edtContactNumber.addTextChangedListener(new DeliveryTextWatcher(viewParent.findViewById(R.id.txtHintContactNumber), edtContactNumber, textChangedListener));
        edtConfirmContactNumber.addTextChangedListener(new DeliveryTextWatcher(viewParent.findViewById(R.id.txtHintConfirmContactNumber), edtConfirmContactNumber, textChangedListener));
        // Focusing a number field tells the email control to drop its focused state.
        edtContactNumber.setOnFocusChangeListener((v, hasFocus) -> {if (hasFocus) edcContactEmail.loseFocus();});
        edtConfirmContactNumber.setOnFocusChangeListener((v, hasFocus) -> {if (hasFocus) edcContactEmail.loseFocus();});

        if (!hideCountryPickers) {
            edtCCP.setCountryForNameCode("BH");
            edtConfirmCCP.setCountryForNameCode("BH");
            if (showConfirmNoPhone) {
                edtCCP.setCcpClickable(false);
                edtCCP.setArrowColor(ContextCompat.getColor(context, R.color.colorwhite));
                edtConfirmCCP.setCcpClickable(false);
                edtConfirmCCP.setArrowColor(ContextCompat.getColor(context, R.color.colorwhite));
            }
        }
        edtConfirmCCP.setOnCountryChangeListener(confirmCountryChangeListener);
        edtCCP.setOnCountryChangeListener(countryChangeListener);
    }

    /**
     * Applies one hint to both number fields and to both floating hint labels, so the primary and
     * confirm fields always read the same.
     */
    public void setContactNumberHint(int hintResId) {
        edtContactNumber.setHint(hintResId);
        ((TextView)viewParent.findViewById(R.id.txtHintContactNumber)).setText(hintResId);
        edtConfirmContactNumber.setHint(hintResId);
        ((TextView)viewParent.findViewById(R.id.txtHintConfirmContactNumber)).setText(hintResId);
    }

    public void setCheckContactNumberMatch(boolean checkContactNumberMatch) {
        this.checkContactNumberMatch = checkContactNumberMatch;
    }

    /**
     * Keeps the primary picker in step with the confirm picker. Both numbers are cleared first, so
     * no number typed for the old country is kept. The primary picker's listener is detached while
     * its country is set, so its callback does not fire and echo the change back here.
     */
    private final CountryCodePicker.OnCountryChangeListener confirmCountryChangeListener = new CountryCodePicker.OnCountryChangeListener() {
        @Override
        public void onCountrySelected() {
            edtConfirmContactNumber.setText("");
            edtContactNumber.setText("");
            edtCCP.setOnCountryChangeListener(null);
            edtCCP.setCountryForNameCode(edtConfirmCCP.getSelectedCountryNameCode());
            edtCCP.setOnCountryChangeListener(countryChangeListener);
            checkMobileNumbers();
        }
    };

    /**
     * Mirror of the listener above: it syncs the confirm picker to the primary one using the same
     * order of detach, set, then reattach.
     */
    private final CountryCodePicker.OnCountryChangeListener countryChangeListener = new CountryCodePicker.OnCountryChangeListener() {
        @Override
        public void onCountrySelected() {
            edtConfirmContactNumber.setText("");
            edtContactNumber.setText("");
            edtConfirmCCP.setOnCountryChangeListener(null);
            edtConfirmCCP.setCountryForNameCode(edtCCP.getSelectedCountryNameCode());
            edtConfirmCCP.setOnCountryChangeListener(confirmCountryChangeListener);
            checkMobileNumbers();
        }
    };

    /**
     * Nothing reacts to focus or clicks on the email control here, so both callbacks are empty.
     */
    private final EditTextControl.IEditTextControl listener = new EditTextControl.IEditTextControl() {

        @Override
        public void onFocused(EditTextControl edt) {

        }

        @Override
        public void onClick(EditTextControl edt) {

        }
    };

    private final IDeliveryTextWatcher textChangedListener = (edtText, newText) -> {
        checkMobileNumbers();
    };

    /**
     * Validates both numbers and repaints their state. Backgrounds are reset to normal first so
     * that each run starts clean, then the primary and confirm fields are judged separately. Error
     * backgrounds, visible error texts and scrolling happen only when the email control's
     * isErrorCheckEnabled is true, but the returned result does not depend on that flag.
     */
    private boolean checkMobileNumbers() {
        boolean mobileNoCheckPassed = true;
        edtConfirmContactNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext);
        edtContactNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext);
        if (edtContactNumber.getText().length() != 0) { //yes filled
            // A number for any country other than BH passes without a length check, and its error
            // text is left as it was.
            if (!edtCCP.getSelectedCountryNameCode().equalsIgnoreCase("BH")) { //non bh number, just ignore and consider valid
            } else { //bh phone
                // A BH number must have exactly 8 characters after trimming: for example 3912345
                // (7 characters) fails and 39123456 passes.
                if (edtContactNumber.getText().toString().trim().length() != 8) { //not 8 digits
                    if (edcContactEmail.isErrorCheckEnabled())
                        edtContactNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext_error);
                    viewParent.findViewById(R.id.txtErrorContactNumber).setVisibility(edcContactEmail.isErrorCheckEnabled() ? View.VISIBLE : View.GONE);
                    mobileNoCheckPassed = false;
                } else { //valid
                    viewParent.findViewById(R.id.txtErrorContactNumber).setVisibility(View.GONE);
                }
            }
        } else { //empty
            // An empty primary number fails, but it shows only the error background and never the
            // error text.
            if (edcContactEmail.isErrorCheckEnabled())
                edtContactNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext_error);
            viewParent.findViewById(R.id.txtErrorContactNumber).setVisibility(View.GONE);
            mobileNoCheckPassed = false;
        }

        // Confirm rules, in order: empty fails; when matching is on, text that differs from the
        // primary number fails (compared case-insensitively and untrimmed); otherwise both pickers
        // must show the same country.
        if (edtConfirmContactNumber.getText().length() == 0) { //not filled
            if (edcContactEmail.isErrorCheckEnabled())
                edtConfirmContactNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext_error);
            viewParent.findViewById(R.id.txtErrorConfirmContactNumber).setVisibility(View.GONE);
            mobileNoCheckPassed = false;
        } else if (checkContactNumberMatch && !edtConfirmContactNumber.getText().toString().equalsIgnoreCase(edtContactNumber.getText().toString())) { //filled but doesn't match previous field
            viewParent.findViewById(R.id.txtErrorConfirmContactNumber).setVisibility(edcContactEmail.isErrorCheckEnabled() ? View.VISIBLE : View.GONE);
            if (edcContactEmail.isErrorCheckEnabled()) {
                edtConfirmContactNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext_error);
                // Scrolls viewParent down whenever a confirm error is painted.
                scrollToBottom();
            }
            mobileNoCheckPassed = false;
        } else if (edtCCP.getSelectedCountryNameCode().equalsIgnoreCase(edtConfirmCCP.getSelectedCountryNameCode())) { //filled and match previous
            viewParent.findViewById(R.id.txtErrorConfirmContactNumber).setVisibility(View.GONE);
        } else { //not same country
            viewParent.findViewById(R.id.txtErrorConfirmContactNumber).setVisibility(edcContactEmail.isErrorCheckEnabled() ? View.VISIBLE : View.GONE);
            if (edcContactEmail.isErrorCheckEnabled()) {
                edtConfirmContactNumber.setBackgroundResource(R.drawable.selector_ekyc_edittext_error);
                scrollToBottom();
            }
            mobileNoCheckPassed = false;
        }
        // The length checks repeat the empty cases above, so the result is true only when both
        // fields are filled and every rule passed.
        return mobileNoCheckPassed && edtContactNumber.getText().length() != 0 && edtConfirmContactNumber.getText().length() != 0;
    }

    /**
     * Posted with a 300 ms delay; the hit rect gives viewParent's bottom edge in its parent's
     * coordinates, which is used as the vertical scroll target.
     */
    private void scrollToBottom() {
        viewParent.postDelayed(() -> {
            Rect viewRect = new Rect();
            viewParent.getHitRect(viewRect);

            ((ScrollView) viewParent).smoothScrollTo(0, viewRect.bottom);
        }, 300);
    }

    /**
     * The non-short-circuit & keeps checkMobileNumbers running, so number errors are painted even
     * when the email check fails; checkForError returning 0 means no error.
     */
    public boolean checkContactDetails() {
        return edcContactEmail.checkForError() == 0 & checkMobileNumbers();
    }

    public boolean checkEmailDetails() {
        return edcContactEmail.checkForError() == 0;
    }

    /**
     * Turns the email control into a plain mandatory text field with no icon and no format check,
     * for a full name that is then read back through getFullname.
     */
    public void setFullnameMode(int hintResId, int mandatoryErrorFormat) {

        edcContactEmail.setHint(hintResId);
        edcContactEmail.setInputType(InputType.TYPE_CLASS_TEXT);
        edcContactEmail.setNoIcon();
        edcContactEmail.setMandatory(true);
        edcContactEmail.setTextErrorFormat(mandatoryErrorFormat);
        edcContactEmail.setFormatCheck(EditTextControl.FormatCheck.NA);
        edcContactEmail.setMaxLength(255);
    }

    public String getFullname() {
        return getEmail();
    }

    /**
     * Input that is blank or whitespace only comes back as null; any other value is returned
     * untrimmed.
     */
    public String getEmail() {
        String val = edcContactEmail.getValue();
        return val==null || val.trim().isEmpty()?null:val;
    }

    /**
     * Selects the current text before focusing, so typing replaces the whole address.
     */
    public void setForChangeEmail() {
        edcContactEmail.getEdt().selectAll();
        edcContactEmail.requestFocus();
    }

    /**
     * Returns the picker's country code string followed directly by the raw, untrimmed number with
     * no separator, so for example a code of 973 and text 39123456 give 97339123456; blank text
     * gives null.
     */
    public String getContactNumber() {
        return !edtContactNumber.getText().toString().trim().isEmpty()?edtCCP.getSelectedCountryCode()+edtContactNumber.getText().toString():null;
    }

    /**
     * Called by DeliveryTextWatcher after each edit with the edited field and its full new text.
     */
    interface IDeliveryTextWatcher {
        void onNewTextWritten(EditText edt, String newText);
    }

    /**
     * Shows a field's floating hint label only while that field has text, then forwards the edit.
     */
    private static class DeliveryTextWatcher implements TextWatcher {

        private final EditText edtText;
        private final TextView txtHint;
        private final IDeliveryTextWatcher listener;

        private DeliveryTextWatcher(final TextView hint, final EditText text, IDeliveryTextWatcher listener) {
            this.txtHint = hint;
            // INVISIBLE rather than GONE keeps the label's space in the layout, so the form does
            // not shift when the label appears.
            hint.setVisibility(View.INVISIBLE);
            this.edtText = text;
            this.listener = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable text) {
            if (text.length() == 0) {
                txtHint.setVisibility(View.INVISIBLE);
            } else {
                txtHint.setVisibility(View.VISIBLE);
            }
            if (listener!=null) listener.onNewTextWritten(edtText, text.toString());
        }
    }

    public EditTextControl getEdcContactEmail() {
        return edcContactEmail;
    }
    
    /**
     * Same blank-to-null rule as getContactNumber, but without the country code.
     */
    public String getContactNumberWithNoCode() {
        return !edtContactNumber.getText().toString().trim().isEmpty()?edtContactNumber.getText().toString():null;
    }

    /**
     * Uses the email field as the target for hiding the keyboard.
     */
    public void hideSoftKeyboard(Context context) {
        Environment.hideSoftKeyboard(context, edcContactEmail.getEdt());
    }
}
