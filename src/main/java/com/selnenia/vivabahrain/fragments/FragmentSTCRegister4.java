/*
 * Runs the registration step that collects an email and an optional phone number. Both fields are
 * checked on every edit through Environment.checkFormats. The continue button is armed only when
 * the email is valid and the phone is either empty or valid. update() can hand in an
 * AccountRegistration whose email is then filled in and locked, which switches the screen into a
 * confirmation mode that the analytics calls and continueClick read back through
 * edtEmail.isEnabled() and prefilledEmail. Each meter view's tag is shared state: null lets focus
 * pick the background, while 1 keeps the correct or error background that the last check set.
 * Continue and skip both end in ActivitySTCCreateAccount.goForth.
 */
package com.selnenia.vivabahrain.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selnenia.vivabahrain.ActivitySTCCreateAccount;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.AccountRegistration;
import com.selnenia.vivabahrain.data.Environment;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class FragmentSTCRegister4 extends FragmentBase {

    private TextView txtStep5 = null;
    private Button btnContinue = null;
    private View ivSuccessEmail = null;
    private TextView txtEmailError = null;
    private EditText edtEmail = null;
    private View llMeterEmail = null;
    private View txtHintEmail = null;

    private View ivSuccessNumber = null;
    private TextView txtNumberError = null;
    private EditText edtNumber = null;
    private View llMeterNumber = null;
    private View txtHintNumber = null;

    /**
     * Set only by setPreFilledEmail and never reset here; continueClick passes its negation to
     * goForth, so that argument is true only when the user typed the email.
     */
    private boolean prefilledEmail = false;

    /**
     * The email field is disabled only after a prefill, so its enabled state picks which analytics
     * event is sent. continueClick runs even when no activity is attached, and then returns early
     * on its own.
     */
    private final View.OnClickListener clickListenerContinue = view -> {
        if (getActivity() != null) {
            if (edtEmail.isEnabled()) {
                Analytics.with(getActivity()).track("Account Creation Step 4 Clicked",
                        new Properties().putValue("screen_name", "Reg - Enter email"));
            }
            else {
                Analytics.with(getActivity()).track("Account Creation - Confirm Email",
                        new Properties().putValue("screen_name", "Reg - Email confirmation"));
            }
        }
        continueClick();
    };

    /**
     * The same event name is sent in both modes, and only the screen_name property tells the entry
     * and confirmation screens apart.
     */
    private final View.OnClickListener clickListenerSkip = view -> {
        if (getActivity() != null) {
            if (edtEmail.isEnabled()) {
                Analytics.with(getActivity()).track("Skip This Step Clicked",
                        new Properties().putValue("screen_name", "Reg - Enter email"));
            }
            else {
                Analytics.with(getActivity()).track("Skip This Step Clicked",
                        new Properties().putValue("screen_name", "Reg - Email confirmation"));
            }
        }
        skipClick();
    };

    private final View.OnFocusChangeListener focusChangeListenerNumber = (view, b) -> {
        if (b) {
            numberFocused();
        }
        else {
            numberLostFocus();
        }
    };

    private final View.OnFocusChangeListener focusChangeListenerEmail = (view, b) -> {
        if (b) {
            emailFocused();
        }
        else {
            emailLostFocus();
        }
    };

    /**
     * Only afterTextChanged does work, so validation always sees the finished text. The watcher
     * also fires for text set from code, such as the prefill in setPreFilledEmail.
     */
    private final TextWatcher watcherNumber = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            numberTextChanged(editable);
        }
    };

    private final TextWatcher watcherEmail = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            emailTextChanged(editable);
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.fragment_stc_register_4;
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    public void update(Object... args) {
        // args[0] must be an AccountRegistration, or this cast throws. The method also uses views
        // assigned in onInitialize, so it relies on that having run first.
        AccountRegistration registrationObject = (AccountRegistration) args[0];
        // A null or empty email leaves the field editable, keeping the entry mode.
        if (registrationObject.getEmail() != null && registrationObject.getEmail().length() > 0) {
            setPreFilledEmail(registrationObject.getEmail());
        }
        if (getActivity() == null)
            return;

        // This is checked after the prefill, so a locked field is reported as the confirmation
        // screen.
        if (edtEmail.isEnabled()) {
            Analytics.with(getActivity()).screen("Reg - Email entry");
        }
        else {
            Analytics.with(getActivity()).screen("Reg - Email confirmation");
        }
    }

    @Override
    protected void onRefreshNeeded() {

    }

    @Override
    protected void onInitialize(Bundle bundle) {

        txtStep5 = v.findViewById(R.id.txtStepFive);
        btnContinue = v.findViewById(R.id.btnContinue);
        View txtSkip = v.findViewById(R.id.txtSkip);

        // The button starts in its disabled look before any field has been checked.
        disableContinueButton();

        ivSuccessEmail = v.findViewById(R.id.ivSuccessEmail);
        txtEmailError = v.findViewById(R.id.txtEmailError);
        edtEmail = v.findViewById(R.id.edtEmail);
        llMeterEmail = v.findViewById(R.id.llMeterEmail);
        txtHintEmail = v.findViewById(R.id.txtHintEmail);

        ivSuccessNumber = v.findViewById(R.id.ivSuccessPhone);
        txtNumberError = v.findViewById(R.id.txtPhoneError);
        edtNumber = v.findViewById(R.id.edtPhone);
        llMeterNumber = v.findViewById(R.id.llMeterPhone);
        txtHintNumber = v.findViewById(R.id.txtHintPhone);

        // INVISIBLE rather than GONE keeps the space for the error text and the tick, so the
        // layout does not shift when they appear.
        txtNumberError.setVisibility(View.INVISIBLE);
        ivSuccessNumber.setVisibility(View.INVISIBLE);
        txtHintNumber.setAlpha(0);

        txtEmailError.setVisibility(View.INVISIBLE);
        ivSuccessEmail.setVisibility(View.INVISIBLE);
        txtHintEmail.setAlpha(0);

        edtEmail.setOnFocusChangeListener(focusChangeListenerEmail);
        edtEmail.addTextChangedListener(watcherEmail);

        edtNumber.setOnFocusChangeListener(focusChangeListenerNumber);
        edtNumber.addTextChangedListener(watcherNumber);

        btnContinue.setOnClickListener(clickListenerContinue);
        txtSkip.setOnClickListener(clickListenerSkip);
    }

    /**
     * Skipping passes a null email, an empty phone and false, so nothing entered on this screen
     * goes forward.
     */
    private void skipClick() {

        if (getActivity() == null)
            return;

        ActivitySTCCreateAccount activity = (ActivitySTCCreateAccount) getActivity();
        activity.goForth(null, "", false);
    }

    private void continueClick() {

        if (getActivity() == null)
            return;

        ActivitySTCCreateAccount activity = (ActivitySTCCreateAccount) getActivity();

        // An empty field stays as "". Otherwise every "+973" is removed, so "+973555" is sent as
        // "555".
        String phoneNumber = "";
        if (edtNumber.getText().length() > 0){
            phoneNumber = edtNumber.getText().toString();
            if (phoneNumber.startsWith("+973")) {
                phoneNumber = phoneNumber.replace("+973", "");
            }
        }

        // The email is passed whether or not it was prefilled, and the third argument tells the
        // activity which case applies.
        activity.goForth(edtEmail.getText().toString(), phoneNumber, !prefilledEmail);
    }

    /**
     * A null tag means no check result is on show, so the background follows focus. Once the tag
     * is 1, the correct or error background stays through focus changes.
     */
    private void numberFocused() {
        int length = edtNumber.getText().length();
        if (llMeterNumber.getTag() == null) {
            llMeterNumber.setBackgroundResource(R.drawable.containeredittext_focused);
        }
    }

    private void numberLostFocus() {
        int length = edtNumber.getText().length();
        if (llMeterNumber.getTag() == null) {
            llMeterNumber.setBackgroundResource(R.drawable.containeredittext);
        }
    }

    private void emailFocused() {
        int length = edtEmail.getText().length();
        if (llMeterEmail.getTag() == null) {
            llMeterEmail.setBackgroundResource(R.drawable.containeredittext_focused);
        }
    }

    private void emailLostFocus() {
        int length = edtEmail.getText().length();
        if (llMeterEmail.getTag() == null) {
            llMeterEmail.setBackgroundResource(R.drawable.containeredittext);
        }
    }

    /**
     * Empty text disables continue. The tag is cleared only if the field has focus, so an
     * unfocused field keeps its last result background.
     */
    private void emailTextChanged(Editable editable) {
        if (edtEmail.getText().length() == 0) {
            if (edtEmail.isFocused()) {
                llMeterEmail.setTag(null);
                llMeterEmail.setBackgroundResource(R.drawable.containeredittext_focused);
            }
            txtEmailError.setVisibility(View.INVISIBLE);
            ivSuccessEmail.setVisibility(View.INVISIBLE);
            disableContinueButton();
        }
        else {
            // The old result is cleared before checking again, so a stale tick or error never
            // lingers.
            txtEmailError.setVisibility(View.INVISIBLE);
            ivSuccessEmail.setVisibility(View.INVISIBLE);
            llMeterEmail.setTag(null);
            llMeterEmail.setBackgroundResource(R.drawable.containeredittext_focused);
            // A result of 0 means the email is valid. Any other value is used as a string resource
            // id by setText(int) below.
            int checkResult = Environment.checkFormats(getContext(), "email", editable.toString());
            if (checkResult == 0) {
                txtEmailError.setVisibility(View.INVISIBLE);
                ivSuccessEmail.setVisibility(View.VISIBLE);
                llMeterEmail.setTag(1);
                llMeterEmail.setBackgroundResource(R.drawable.containeredittext_correct);
                // The phone is checked again here so that fixing the email alone can arm the
                // button. The prefix is added only if it is missing, so "555" is checked as
                // "+973555".
                String phoneNumber = edtNumber.getText().toString();
                StringBuilder newPhone = new StringBuilder();
                if (!phoneNumber.startsWith("+973")) {
                    newPhone.append("+973");
                }
                newPhone.append(phoneNumber);

                // An empty phone counts as acceptable. A valid email with an invalid phone leaves
                // the button as it was.
                if (phoneNumber.length() == 0 || Environment.checkFormats(getContext(), "mobile", newPhone.toString()) == 0) {
                    enableContinueButton();
                }
            }
            else {
                txtEmailError.setVisibility(View.VISIBLE);
                ivSuccessEmail.setVisibility(View.INVISIBLE);
                llMeterEmail.setTag(1);
                llMeterEmail.setBackgroundResource(R.drawable.containeredittext_error);
                txtEmailError.setText(checkResult);
                disableContinueButton();
            }
        }
    }

    /**
     * Mirrors emailTextChanged, but here an empty phone may arm continue, provided the email is
     * non-empty and valid.
     */
    private void numberTextChanged(Editable editable) {
        if (edtNumber.getText().length() == 0) {
            if (edtNumber.isFocused()) {
                llMeterNumber.setTag(null);
                llMeterNumber.setBackgroundResource(R.drawable.containeredittext_focused);
            }
            txtNumberError.setVisibility(View.INVISIBLE);
            ivSuccessNumber.setVisibility(View.INVISIBLE);
            if (edtEmail.getText().length() > 0) {
                int validateEmail = Environment.checkFormats(getContext(), "email", edtEmail.getText().toString());
                if (validateEmail == 0) {
                    enableContinueButton();
                }
            }
        }
        else {
            txtNumberError.setVisibility(View.INVISIBLE);
            ivSuccessNumber.setVisibility(View.INVISIBLE);
            if (edtNumber.isFocused()) {
                llMeterNumber.setTag(null);
                llMeterNumber.setBackgroundResource(R.drawable.containeredittext_focused);
            }
            // Reads from editable rather than edtNumber, which hold the same text once the edit is
            // done.
            String phoneNumber = editable.toString();
            StringBuilder newPhone = new StringBuilder();
            if (!phoneNumber.startsWith("+973")) {
                newPhone.append("+973");
            }
            newPhone.append(phoneNumber);
            // Same rule as the cross-check in emailTextChanged: 0 means valid, and otherwise the
            // value is the error's string resource id.
            int checkResult = Environment.checkFormats(getContext(), "mobile", newPhone.toString());
            if (checkResult == 0) {
                txtNumberError.setVisibility(View.INVISIBLE);
                ivSuccessNumber.setVisibility(View.VISIBLE);
                llMeterNumber.setTag(1);
                llMeterNumber.setBackgroundResource(R.drawable.containeredittext_correct);
                // A valid phone arms continue only if the email is also valid. An empty email
                // leaves the button unchanged.
                if (edtEmail.getText().length() > 0) {
                    int validateEmail = Environment.checkFormats(getContext(), "email", edtEmail.getText().toString());
                    if (validateEmail == 0) {
                        enableContinueButton();
                    }
                }
            }
            else {
                txtNumberError.setVisibility(View.VISIBLE);
                ivSuccessNumber.setVisibility(View.INVISIBLE);
                llMeterNumber.setTag(1);
                llMeterNumber.setBackgroundResource(R.drawable.containeredittext_error);
                txtNumberError.setText(checkResult);
                disableContinueButton();
            }
        }
    }

    /**
     * Taking away the click listener is what really blocks taps; the rest of the method only
     * changes the look.
     */
    private void disableContinueButton() {
        // Disable button
        btnContinue.setBackgroundResource(R.drawable.button_disabled);
        Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.stc_forward);
        btnContinue.setTypeface(typeface);
        btnContinue.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorsubtext));
        btnContinue.setOnClickListener(null);
    }

    /**
     * Puts back the same clickListenerContinue, so continue runs through its analytics step again.
     */
    private void enableContinueButton() {
        // Enable button
        btnContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
        Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.stcforward_medium);
        btnContinue.setTypeface(typeface);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        btnContinue.setOnClickListener(clickListenerContinue);
    }

    /**
     * edtEmail.setText runs watcherEmail at once, which validates the email, sets the tag to 1 and
     * may arm continue. The lines after it then replace the tick and background that the check
     * set.
     */
    private void setPreFilledEmail(String preFilledEmail) {
        prefilledEmail = true;
        txtStep5.setText(R.string.createaccount_step5_title_b);
        edtEmail.setText(preFilledEmail);
        ivSuccessEmail.setVisibility(View.GONE);
        txtEmailError.setVisibility(View.INVISIBLE);
        // Once the field is disabled, edtEmail.isEnabled() reports confirmation mode to the
        // listeners and to update().
        edtEmail.setEnabled(false);
        edtEmail.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        llMeterEmail.setBackgroundResource(R.drawable.containeredittext);
    }

    @Override
    protected void onSaveState(Bundle bundle) {

    }
}
