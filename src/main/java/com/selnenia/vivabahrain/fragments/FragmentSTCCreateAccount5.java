/*
 * Collects an email address and an optional local mobile number during account registration,
 * checks each field as the user types, and passes the result to the hosting
 * ActivitySTCCreateAccount. onInitialize binds the views and attaches focus listeners, text
 * watchers and click listeners. update receives the AccountRegistration and may lock the email
 * field to a supplied address. Each keystroke runs emailTextChanged or numberTextChanged, which
 * call Environment.checkFormats on both fields and enable or disable the continue button. The
 * focus handlers only restyle a field's container while that container's tag is null, so a shown
 * error or success state is not overwritten by focus changes.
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

public class FragmentSTCCreateAccount5 extends FragmentBase {
    private TextView txtStep5 = null;
    private Button btnContinue = null;
    private View txtSkip = null;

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
     * Set by setPreFilledEmail; continueClick passes its negation as the third goForth argument.
     */
    private boolean prefilledEmail = false;
    private AccountRegistration accountObject = null;

    @Override
    protected void onInitialize(Bundle args) {
        txtStep5 = v.findViewById(R.id.txtStepFive);
        btnContinue = v.findViewById(R.id.btnContinue);
        txtSkip = v.findViewById(R.id.txtSkip);
        // Gives the button the greyed style and clears its listener; enableContinueButton reverses
        // both once the inputs pass validation.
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

        // Hint labels start fully transparent rather than hidden, because the focus and text
        // handlers test alpha == 0 to decide whether to fade them in.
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

    @Override
    protected int getContentView() {
        return R.layout.fragment_stc_createaccount_5;
    }

    @Override
    protected void onRestoreState(Bundle savedState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    protected void onRefreshNeeded() {

    }

    @Override
    public void update(Object... params) {
        // Expects params[0] to be an AccountRegistration; an empty array or another type throws
        // here before any field is read.
        AccountRegistration o = (AccountRegistration) params[0];
        accountObject = o;
        // A null or empty email leaves the field editable so the user types one; otherwise it is
        // filled in and locked.
        if (o.getEmail() != null && o.getEmail().length() > 0) {
            setPreFilledEmail(o.getEmail());
        }
        // Screen tracking is skipped when the fragment is not attached, since Analytics needs a
        // context.
        if (getActivity() != null) {
            Analytics.with(getActivity()).screen("Reg - Email Confirmation");
        }
    }

    /**
     * Moves on with a null email, an empty number and false, so nothing entered on this screen is
     * submitted.
     */
    private void skipClick() {
        if (getActivity() != null)  {
            ((ActivitySTCCreateAccount) getActivity()).goForth(null, "", false);
        }
    }

    private void continueClick() {
        if (getActivity() != null) {
            ActivitySTCCreateAccount activity = ((ActivitySTCCreateAccount) getActivity());
            // The number stays "" when the field is empty, as the phone is optional.
            String number = "";
            if (edtNumber.getText().length() > 0) {
                number = edtNumber.getText().toString();
                // Strips the country code before handing the number on, e.g. "+97333334444"
                // becomes "33334444"; replace removes every occurrence, not only the leading one.
                if (number.startsWith("+973")) {
                    number = number.replace("+973", "");
                }

            }
            // A prefilled email is passed through with false, a typed email with true; the text is
            // read from the field in both cases.
            if (prefilledEmail) {
                activity.goForth(edtEmail.getText().toString(), number, false);
            } else {
                activity.goForth(edtEmail.getText().toString(), number, true);
            }
        }
    }

    /****
     * LISTENERS
     */
    private View.OnClickListener clickListenerContinue = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tracks the tap before navigating; continueClick repeats the attachment check itself.
            if (getActivity() != null) {
                Analytics.with(getActivity()).track("Account Creation Step 3 Clicked");
            }
            continueClick();
        }
    };

    private View.OnClickListener clickListenerSkip = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                Analytics.with(getActivity()).track("Skip This Step Clicked");
            }
            skipClick();
        }
    };

    /**
     * Routes focus gain and loss to numberFocused and numberLostFocus, which restyle the container
     * and hint.
     */
    private View.OnFocusChangeListener focusChangeListenerNumber = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                numberFocused();
            } else {
                numberLostFocus();
            }
        }
    };

    private View.OnFocusChangeListener focusChangeListenerEmail = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                emailFocused();
            } else {
                emailLostFocus();
            }
        }
    };

    /**
     * Only afterTextChanged is used, so validation runs on the final text of each edit.
     */
    private TextWatcher watcherNumber = new TextWatcher() {
        boolean inputTypeChanged = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            numberTextChanged(s);

        }
    };

    private TextWatcher watcherEmail = new TextWatcher() {
        boolean inputTypeChanged = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            emailTextChanged(s);
        }
    };

    /***
     * FOCUS CHANGE METHOD
     */

    private void numberFocused() {
        // On focus the hint fades in only if there is text and it is still transparent, which
        // avoids replaying the fade.
        if (edtNumber.getText().length() > 0 && txtHintNumber.getAlpha() == 0) {
            fadeinView(txtHintNumber);
        }
        // A null tag means the container shows no validation result, so it can take the plain
        // focused background; a tag of 1 keeps the error or correct style.
        if (llMeterNumber.getTag() == null) {
            llMeterNumber.setBackgroundResource(R.drawable.containeredittext_focused);
        }
    }

    private void numberLostFocus() {
        // On blur an empty field hides its hint again; a non-empty field keeps it visible.
        if (edtNumber.getText().length() == 0) {
            txtHintNumber.setAlpha(0);
        }
        if (llMeterNumber.getTag() == null) {
            llMeterNumber.setBackgroundResource(R.drawable.containeredittext);
        }
    }

    private void emailFocused() {
        if (edtEmail.getText().length() > 0 && txtHintEmail.getAlpha() == 0) {
            fadeinView(txtHintEmail);
        }
        if (llMeterEmail.getTag() == null) {
            llMeterEmail.setBackgroundResource(R.drawable.containeredittext_focused);
        }
    }

    private void emailLostFocus() {
        if (edtEmail.getText().length() == 0) {
            txtHintEmail.setAlpha(0);
        }
        if (llMeterEmail.getTag() == null) {
            llMeterEmail.setBackgroundResource(R.drawable.containeredittext);
        }
    }


    /*****
     * TEXT CHANGED
     */
    private void emailTextChanged(Editable s) {
        // Clearing the email removes any validation mark and disables continue, since an email is
        // required to proceed.
        if (edtEmail.getText().length() == 0) {
            txtHintEmail.setAlpha(0);
            // The tag is cleared and the focused background set only while the field has focus; an
            // unfocused container keeps its current style.
            if (edtEmail.isFocused()) {
                llMeterEmail.setTag(null);
                llMeterEmail.setBackgroundResource(R.drawable.containeredittext_focused);
            }
            txtEmailError.setVisibility(View.INVISIBLE);
            ivSuccessEmail.setVisibility(View.INVISIBLE);
            disableContinueButton();
        } else {
            // Every non-empty edit first resets the field to the neutral focused state, then the
            // check below decides between error and correct.
            if (txtHintEmail.getAlpha() == 0) {
                fadeinView(txtHintEmail);
            }
            txtEmailError.setVisibility(View.INVISIBLE);
            ivSuccessEmail.setVisibility(View.INVISIBLE);
            llMeterEmail.setTag(null);
            llMeterEmail.setBackgroundResource(R.drawable.containeredittext_focused);
            // A result of 0 means valid; any other value is used as a string resource id for the
            // error text via setText(int).
            int formatResult = Environment.checkFormats(getContext(), "email", s.toString());
            if (formatResult != 0) {
                txtEmailError.setVisibility(View.VISIBLE);
                ivSuccessEmail.setVisibility(View.INVISIBLE);
                // Tag 1 marks the container as showing a result, so the focus handlers leave its
                // background alone.
                llMeterEmail.setTag(1);
                llMeterEmail.setBackgroundResource(R.drawable.containeredittext_error);
                txtEmailError.setText(formatResult);
                disableContinueButton();
                return;
            } else {
                txtEmailError.setVisibility(View.INVISIBLE);
                ivSuccessEmail.setVisibility(View.VISIBLE);
                llMeterEmail.setTag(1);
                llMeterEmail.setBackgroundResource(R.drawable.containeredittext_correct);
                // The phone field is re-checked here so a valid email cannot enable continue while
                // the phone holds an invalid number, e.g. "33334444" is checked as "+97333334444".
                String number = edtNumber.getText().toString();
                StringBuffer buffer = new StringBuffer();
                if (!number.startsWith("+973")) {
                    buffer.append("+973");
                }
                buffer.append(number);
                // the phone number is optional, but if entered it must be valid
                if (number.length() == 0 || Environment.checkFormats(getContext(), "mobile", buffer.toString()) == 0) {
                    enableContinueButton();
                }
            }
        }
    }

    private void numberTextChanged(Editable s) {
        // An empty number is acceptable because the phone is optional, so continue can be enabled
        // if the email is present and valid.
        if (edtNumber.getText().length() == 0) {
            txtHintNumber.setAlpha(0);
            if (edtNumber.isFocused()) {
                llMeterNumber.setTag(null);
                llMeterNumber.setBackgroundResource(R.drawable.containeredittext_focused);
            }
            txtNumberError.setVisibility(View.INVISIBLE);
            ivSuccessNumber.setVisibility(View.INVISIBLE);
            // An empty or invalid email leaves the button state as it was.
            if (edtEmail.getText().length() > 0) {
                int emailResult = Environment.checkFormats(getContext(), "email", edtEmail.getText().toString());
                if (emailResult == 0) {
                    enableContinueButton();
                }
            }
        } else {
            if (txtHintNumber.getAlpha() == 0) {
                fadeinView(txtHintNumber);
            }
            txtNumberError.setVisibility(View.INVISIBLE);
            ivSuccessNumber.setVisibility(View.INVISIBLE);
            // Unlike the email branch, the container is reset only while the field has focus; the
            // outcome below sets its tag and background in either case.
            if (edtNumber.isFocused()) {
                llMeterNumber.setTag(null);
                llMeterNumber.setBackgroundResource(R.drawable.containeredittext_focused);
            }
            String number = s.toString();
            StringBuffer buffer = new StringBuffer();
            // Local digits get the country code prepended before the mobile check; text already
            // starting with "+973" is checked as typed.
            if (!number.startsWith("+973")) {
                buffer.append("+973");
            }
            buffer.append(number);
            int formatResult = Environment.checkFormats(getContext(), "mobile", buffer.toString());
            if (formatResult != 0) {
                txtNumberError.setVisibility(View.VISIBLE);
                ivSuccessNumber.setVisibility(View.INVISIBLE);
                llMeterNumber.setTag(1);
                llMeterNumber.setBackgroundResource(R.drawable.containeredittext_error);
                // The non-zero check result is shown as a string resource id, as in the email
                // branch.
                txtNumberError.setText(formatResult);
                disableContinueButton();
                return;
            } else {
                txtNumberError.setVisibility(View.INVISIBLE);
                ivSuccessNumber.setVisibility(View.VISIBLE);
                llMeterNumber.setTag(1);
                llMeterNumber.setBackgroundResource(R.drawable.containeredittext_correct);
                // Both fields must pass for continue to be enabled, so the email is re-checked on
                // each phone edit.
                if (edtEmail.getText().length() > 0) {
                    int emailResult = Environment.checkFormats(getContext(), "email", edtEmail.getText().toString());
                    if (emailResult == 0) {
                        enableContinueButton();
                    }
                }
            }
        }
    }

    /****
     * STATE CHANGE METHOD
     */

    private void disableContinueButton() {
        // Besides the grey styling, removing the click listener makes taps on the button do
        // nothing until it is enabled again.
        btnContinue.setBackgroundResource(R.drawable.button_disabled);
        Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.stc_forward);
        btnContinue.setTypeface(typeface);
        btnContinue.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorsubtext));
        btnContinue.setOnClickListener(null);
    }

    /**
     * Restores the active style and reattaches clickListenerContinue, which tracks the tap and
     * calls continueClick.
     */
    private void enableContinueButton() {
        btnContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
        Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.stcforward_medium);
        btnContinue.setTypeface(typeface);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        btnContinue.setOnClickListener(clickListenerContinue);
    }

    /**
     * setText below fires watcherEmail, which validates the address and may mark it correct and
     * enable continue; the visibility and background calls after it override the watcher's styling
     * so the locked field looks neutral.
     */
    private void setPreFilledEmail(String email) {
        prefilledEmail = true;
        txtStep5.setText(R.string.createaccount_step5_title_b);
        edtEmail.setText(email);
        ivSuccessEmail.setVisibility(View.GONE);
        txtEmailError.setVisibility(View.INVISIBLE);
        txtHintEmail.setVisibility(View.INVISIBLE);
        // Disabling the field keeps the supplied email fixed, so continueClick always submits it
        // unchanged.
        edtEmail.setEnabled(false);
        edtEmail.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        llMeterEmail.setBackgroundResource(R.drawable.containeredittext);
    }
}
