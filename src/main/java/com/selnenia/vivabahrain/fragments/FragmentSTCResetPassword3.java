/*
 * Runs the last step of a password reset, where the user types a new password and then confirms
 * it, with live checks on both fields. The continue button only gets its click listener once both
 * fields agree. Text watchers on the two fields set the masking, then call passwordTextChanged or
 * confirmTextChanged, which restyle the hint, container, error text and button. A password change
 * also reruns processPasswordComplexity, which updates four rule icons and a strength meter and
 * stores its result in passwordComplexityMatch for the confirm path to read. View tags act as
 * shared flags: a non-null tag on the eye icon means the text is shown, and a non-null tag on a
 * field container pins a validation background so focus changes leave it alone.
 */
package com.selnenia.vivabahrain.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selnenia.vivabahrain.ActivitySTCResetPassword;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.AccountReset;
import com.segment.analytics.Analytics;

public class FragmentSTCResetPassword3 extends FragmentBase
{
    private Button btnSetPassword = null;
    private TextView txtPasswordStrengthVal = null;
    private View llMeterWeak = null, llMeterMedium = null, llMeterStrong = null;
    private ImageView ivRule1 = null, ivRule2 = null, ivRule3 = null, ivRule4 = null;
    private View llConfirm = null;
    private TextView txtConfirmError = null;
    private EditText edtConfirm = null;
    private View llMeterConfirm = null;
    private View txtHintConfirm = null;
    private ImageView ivViewPassword = null;
    private TextView txtPasswordError = null;
    private EditText edtPassword = null;
    private View llMeterPassword = null;
    private View txtHintPassword = null;

    /**
     * Result of the last complexity check, and true only for a strong password. It gates both
     * whether the confirm field is enabled and whether confirmTextChanged compares the two fields
     * at all.
     */
    private boolean passwordComplexityMatch = false;

    /**
     * Set by update. It must be set before any non-empty password is checked, because
     * processPasswordComplexity reads its msisdn without a null check.
     */
    private AccountReset accountObject = null;

    /**
     * The text-change handlers attach and detach this listener; while it is null the button does
     * nothing when tapped.
     */
    private View.OnClickListener clickListenerSetPassword = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // getActivity is null once the fragment is detached, so the Segment screen event is
            // only sent while attached.
            if (FragmentSTCResetPassword3.this.getActivity() != null)
                Analytics.with(FragmentSTCResetPassword3.this.getActivity()).screen("Continue Button Clicked");

            setPasswordClick();
        }
    };

    private View.OnClickListener clickListenerViewPassword  = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            viewPasswordClick();
        }
    };

    private View.OnFocusChangeListener focusChangeListenerPassword = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (hasFocus)
                passwordFocused();
            else
                passwordLostFocus();
        }
    };

    private View.OnFocusChangeListener focusChangeListenerConfirm = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (hasFocus)
                confirmFocused();
            else
                confirmLostFocus();
        }
    };

    private TextWatcher watcherConfirm =  new TextWatcher()
    {
        // Becomes true once the masking has been applied for the current non-empty text, so
        // setInputType runs once per run of typing rather than on every keystroke.
        boolean inputTypeChanged;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            if (s.length() > 0)
            {
                if (!inputTypeChanged)
                {
                    // A null tag on the eye icon means passwords are hidden, so the password
                    // variation is added; otherwise the field stays plain visible text.
                    if (ivViewPassword.getTag() == null)
                        edtConfirm.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    else
                        edtConfirm.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);

                    // Puts the cursor back at the end of the text after the input type has been
                    // switched.
                    edtConfirm.setSelection(s.length());

                    inputTypeChanged = true;
                }
            }
            else
            {
                // An emptied field goes back to plain text and clears the flag, so the next
                // character typed reapplies whatever the eye toggle currently says.
                edtConfirm.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
                inputTypeChanged = false;
            }

            // Validation runs after the input type has been adjusted, and it runs for every
            // change, including the one that empties the field.
            confirmTextChanged(s);
        }
    };

    /**
     * Same masking logic as the confirm watcher, applied to the password field and ending in
     * passwordTextChanged.
     */
    private TextWatcher watcherPassword =  new TextWatcher()
    {
        boolean inputTypeChanged;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            if (s.length() > 0)
            {
                if (!inputTypeChanged)
                {
                    if (ivViewPassword.getTag() == null)
                        edtPassword.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    else
                        edtPassword.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);

                    edtPassword.setSelection(s.length());

                    inputTypeChanged = true;
                }
            }
            else
            {
                edtPassword.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
                inputTypeChanged = false;
            }

            passwordTextChanged(s);
        }
    };

    @Override
    protected void onInitializeListeners(Context context)
    {

    }

    @Override
    protected void onInitialize(Bundle savedInstanceState)
    {
        btnSetPassword = v.findViewById(R.id.btnContinue);
        txtPasswordStrengthVal = v.findViewById(R.id.txtPasswordStrengthVal);
        llMeterWeak = v.findViewById(R.id.llMeterWeak);
        llMeterMedium = v.findViewById(R.id.llMeterMedium);
        llMeterStrong = v.findViewById(R.id.llMeterStrong);
        ivRule1 = v.findViewById(R.id.ivRule1);
        ivRule2 = (ImageView) v.findViewById(R.id.ivRule2);
        ivRule3 = (ImageView) v.findViewById(R.id.ivRule3);
        ivRule4 = (ImageView) v.findViewById(R.id.ivRule4);
        llConfirm = v.findViewById(R.id.llConfirm);
        txtConfirmError = v.findViewById(R.id.txtConfirmError);
        edtConfirm = v.findViewById(R.id.edtConfirm);
        llMeterConfirm = v.findViewById(R.id.llMeterConfirm);
        txtHintConfirm = v.findViewById(R.id.txtHintConfirm);
        ivViewPassword = v.findViewById(R.id.ivViewPassword);
        txtPasswordError = v.findViewById(R.id.txtPasswordError);
        edtPassword = v.findViewById(R.id.edtPassword);
        llMeterPassword = v.findViewById(R.id.llMeterPassword);
        txtHintPassword = v.findViewById(R.id.txtHintPassword);

        // Starting state: hint hidden, error texts invisible but still taking layout space, no
        // strength bar shown, and the confirm section dimmed and disabled until the password is
        // strong.
        txtHintPassword.setAlpha(0);
        txtHintPassword.setAlpha(0);
        txtPasswordError.setVisibility(View.INVISIBLE);
        txtConfirmError.setVisibility(View.INVISIBLE);
        txtPasswordStrengthVal.setText("");
        txtPasswordStrengthVal.setTextColor(ContextCompat.getColor(getContext(), R.color.colortextdisabled));
        llMeterWeak.setVisibility(View.GONE);
        llMeterMedium.setVisibility(View.GONE);
        llMeterStrong.setVisibility(View.GONE);
        llConfirm.setEnabled(false);
        edtConfirm.setEnabled(false);
        llConfirm.setAlpha(0.3f);

        ivViewPassword.setOnClickListener(clickListenerViewPassword);
        btnSetPassword.setOnClickListener(clickListenerSetPassword);
        edtConfirm.addTextChangedListener(watcherConfirm);
        edtPassword.addTextChangedListener(watcherPassword);
        edtPassword.setOnFocusChangeListener(focusChangeListenerPassword);
        edtConfirm.setOnFocusChangeListener(focusChangeListenerConfirm);

        // All four rule icons start as not passed; processPasswordComplexity flips them as the
        // user types.
        ivRule1.setImageResource(R.drawable.icon_rule_not_passed);
        ivRule2.setImageResource(R.drawable.icon_rule_not_passed);
        ivRule3.setImageResource(R.drawable.icon_rule_not_passed);
        ivRule4.setImageResource(R.drawable.icon_rule_not_passed);

        // Each call flips the eye state. Two calls leave the tag null, the eye_off icon, and both
        // fields with the password variation, so the screen opens masked.
        viewPasswordClick();
        viewPasswordClick();
    }

    @Override
    protected void onSaveState(Bundle outState)
    {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {

    }

    @Override
    protected int getContentView()
    {
        return R.layout.fragment_stc_resetpassword_3;
    }

    @Override
    protected void onRefreshNeeded()
    {

    }

    @Override
    public void update(Object... data)
    {
        // data[0] must be an AccountReset: an empty array throws ArrayIndexOutOfBoundsException
        // and any other type throws ClassCastException.
        this.accountObject = (AccountReset) data[0];

        if (getActivity() != null)
            Analytics.with(getActivity()).screen("RP - Reset Password");
    }

    private void setPasswordClick()
    {
        // The host activity must be an ActivitySTCResetPassword, or the cast throws. The password
        // is passed exactly as typed, without trimming.
        if (getActivity() != null)
            ((ActivitySTCResetPassword) getActivity()).goForth(edtPassword.getText().toString());
    }

    private void passwordFocused()
    {
        // The hint only fades in when the field gains focus and already holds text and the hint is
        // still at alpha 0.
        if (edtPassword.getText().length() > 0 && txtHintPassword.getAlpha() == 0)
            fadeinView(txtHintPassword);

        // A non-null tag means a correct or error background is pinned, so focus styling is
        // skipped.
        if (llMeterPassword.getTag() == null)
            llMeterPassword.setBackgroundResource(R.drawable.containeredittext_focused);
    }

    private void passwordLostFocus()
    {
        // The hint stays visible after leaving the field as long as the field holds text.
        if (edtPassword.getText().length() == 0)
            txtHintPassword.setAlpha(0);

        if (llMeterPassword.getTag() == null)
            llMeterPassword.setBackgroundResource(R.drawable.containeredittext);
    }

    private void confirmFocused()
    {
        if (edtConfirm.getText().length() > 0 && txtHintConfirm.getAlpha() == 0)
            fadeinView(txtHintConfirm);

        if (llMeterConfirm.getTag() == null)
            llMeterConfirm.setBackgroundResource(R.drawable.containeredittext_focused);
    }

    private void confirmLostFocus()
    {
        if (edtConfirm.getText().length() == 0)
            txtHintConfirm.setAlpha(0);

        if (llMeterConfirm.getTag() == null)
            llMeterConfirm.setBackgroundResource(R.drawable.containeredittext);
    }

    /**
     * Toggles visibility for both fields together, using the icon's tag as the state. The cursor
     * is moved to the end only in the password field.
     */
    private void viewPasswordClick()
    {
        if (ivViewPassword.getTag() == null)
        {
            ivViewPassword.setTag(1);
            ivViewPassword.setImageResource(R.drawable.eye_on);
            // A tag of 1 means shown: both fields drop the password variation.
            edtConfirm.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
            edtPassword.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);

            if (edtPassword.getText() != null && edtPassword.getText().length() > 0)
                edtPassword.setSelection(edtPassword.getText().length());
        }
        else
        {
            ivViewPassword.setTag(null);
            ivViewPassword.setImageResource(R.drawable.eye_off);
            edtConfirm.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            edtPassword.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            if (edtPassword.getText() != null && edtPassword.getText().length() > 0)
                edtPassword.setSelection(edtPassword.getText().length());
        }
    }

    /**
     * s and edtConfirm hold the same text here; the empty check reads the field directly.
     */
    private void confirmTextChanged(Editable s)
    {
        if (edtConfirm.getText().length() == 0)
        {
            txtHintConfirm.setAlpha(0);

            // The container is reset to the focused style only while the field has focus. When
            // unfocused, the old tag and background are kept.
            if (edtConfirm.isFocused())
            {
                llMeterConfirm.setTag(null);
                llMeterConfirm.setBackgroundResource(R.drawable.containeredittext_focused);
            }

            txtConfirmError.setVisibility(View.INVISIBLE);
            // Disabling the button means three things together: the disabled background, the
            // regular font and subtext colour, and removing the click listener.
            btnSetPassword.setBackgroundResource(R.drawable.button_disabled);
            Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.stc_forward);
            btnSetPassword.setTypeface(typeface);
            btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorsubtext));
            btnSetPassword.setOnClickListener(null);

            return;
        }
        else
        {
            if (txtHintConfirm.getAlpha() == 0)
                fadeinView(txtHintConfirm);

            // Without a strong password the fields are not compared, and the button stays disabled
            // without touching the error text.
            if (s.length() > 0 && passwordComplexityMatch)
            {
                // For example, password "Abcdefg1" with confirm "Abcdefg" gives false and shows
                // the mismatch error; "Abcdefg1" in both gives true and enables the button.
                boolean passwordmatch = checkPasswordAndConfirmPassword(edtPassword.getText().toString(), s.toString());

                if (!passwordmatch)
                {

                    txtConfirmError.setVisibility(View.VISIBLE);
                    llMeterConfirm.setBackgroundResource(R.drawable.containeredittext_error);
                    // Tag 1 pins the error background so a later focus change does not overwrite
                    // it.
                    llMeterConfirm.setTag(1);
                    txtConfirmError.setText(R.string.err_passwordmatch);
                    btnSetPassword.setBackgroundResource(R.drawable.button_disabled);
                    Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.stc_forward);
                    btnSetPassword.setTypeface(typeface);
                    btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorsubtext));
                    btnSetPassword.setOnClickListener(null);
                }
                else
                {
                    txtConfirmError.setVisibility(View.INVISIBLE);
                    llMeterConfirm.setBackgroundResource(R.drawable.containeredittext_correct);
                    llMeterConfirm.setTag(1);
                    // Enabled look: ripple background, medium font, button text colour, and the
                    // click listener attached again.
                    btnSetPassword.setBackgroundResource(R.drawable.rippleeffectbutton);
                    Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.stcforward_medium);
                    btnSetPassword.setTypeface(typeface);
                    btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorbuttontext));
                    btnSetPassword.setOnClickListener(clickListenerSetPassword);
                }
            }
            else
            {
                btnSetPassword.setBackgroundResource(R.drawable.button_disabled);
                Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.stc_forward);
                btnSetPassword.setTypeface(typeface);
                btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorsubtext));
                btnSetPassword.setOnClickListener(null);
            }}
    }

    /**
     * Handles every password edit: empty text resets everything, otherwise it rechecks complexity,
     * opens or closes the confirm section, and re-evaluates the match.
     */
    private void passwordTextChanged(Editable s)
    {
        if (edtPassword.getText().length() == 0)
        {
            txtHintPassword.setAlpha(0);

            // Clears the pinned tag so the focused style can show again on the empty field.
            if (edtPassword.isFocused())
            {
                llMeterPassword.setTag(null);
                llMeterPassword.setBackgroundResource(R.drawable.containeredittext_focused);
            }

            txtPasswordError.setVisibility(View.INVISIBLE);

            btnSetPassword.setBackgroundResource(R.drawable.button_disabled);
            Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.stc_forward);
            btnSetPassword.setTypeface(typeface);
            btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorsubtext));
            btnSetPassword.setOnClickListener(null);

            // Emptying the password resets all rule icons and the strength label.
            ivRule1.setImageResource(R.drawable.icon_rule_not_passed);
            ivRule2.setImageResource(R.drawable.icon_rule_not_passed);
            ivRule3.setImageResource(R.drawable.icon_rule_not_passed);
            ivRule4.setImageResource(R.drawable.icon_rule_not_passed);

            txtPasswordStrengthVal.setText("");

            return;
        }
        else
        {
            if (txtHintPassword.getAlpha() == 0)
                fadeinView(txtHintPassword);
        }

        // The rule icons, strength meter and password error are all updated as side effects of
        // this call.
        passwordComplexityMatch = processPasswordComplexity(edtPassword.getText().toString());

        if (passwordComplexityMatch)
        {
            llConfirm.setAlpha(1);
            llConfirm.setEnabled(true);
            edtConfirm.setEnabled(true);
        }
        else
        {
            llConfirm.setAlpha(0.3f);
            llConfirm.setEnabled(false);
            edtConfirm.setEnabled(false);
            // Clearing the confirm text fires watcherConfirm, whose empty path disables the button
            // and hides the mismatch error; this method then carries on below.
            edtConfirm.setText("");
            llMeterConfirm.setBackgroundResource(R.drawable.containeredittext);
            llMeterConfirm.setTag(null);
        }

        // Compares the new password against the current confirm text. For example, "Abcdefg1"
        // against an empty confirm gives false, so the button stays disabled.
        boolean passwordmatch = checkPasswordAndConfirmPassword(s.toString(), edtConfirm.getText().toString());

        // The button is only enabled when the password is strong and the confirm text matches it
        // exactly.
        if (passwordComplexityMatch && edtConfirm.getText() != null && passwordmatch)
        {
            btnSetPassword.setBackgroundResource(R.drawable.rippleeffectbutton);
            Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.stcforward_medium);
            btnSetPassword.setTypeface(typeface);
            btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorbuttontext));
            btnSetPassword.setOnClickListener(clickListenerSetPassword);

            txtConfirmError.setVisibility(View.INVISIBLE);
            llMeterConfirm.setBackgroundResource(R.drawable.containeredittext_correct);
            llMeterConfirm.setTag(1);
        }
        else
        {
            btnSetPassword.setBackgroundResource(R.drawable.button_disabled);
            Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.stc_forward);
            btnSetPassword.setTypeface(typeface);
            btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorsubtext));
            btnSetPassword.setOnClickListener(null);

            // The mismatch error is shown only when the confirm field holds text; an empty confirm
            // just leaves the button disabled.
            if (!passwordmatch && edtConfirm.getText().length() > 0)
            {
                txtConfirmError.setVisibility(View.VISIBLE);
                txtConfirmError.setText(R.string.err_passwordmatch);
                llMeterConfirm.setBackgroundResource(R.drawable.containeredittext_error);
                llMeterConfirm.setTag(1);
            }
        }
    }

    private boolean checkPasswordAndConfirmPassword(String val1, String val2)
    {
        // compareTo returns 0 exactly when both strings hold the same characters, so the
        // comparison is case-sensitive: "Abc" against "abc" gives false.
        return (val1.compareTo(val2) == 0);
    }

    /**
     * Scores the password, updates the four rule icons, the strength meter, the label and the
     * password error as side effects, and returns true only in the strong case.
     */
    private boolean processPasswordComplexity(String password)
    {
        boolean capitalLetter = false, lowerCaseLetter = false;
        boolean digit = false;
        boolean length = false;
        boolean containsMsisdn = false;

        boolean symbol = false;
        // Characters counted as symbols. Any other character that is not a digit or an upper- or
        // lower-case letter, such as a space, counts toward no rule.
        char[] symbolChars = new char[] { '@', '%', '+', '\\', '/', '\\', '!', '#', '$', '^', '?', ':', '.', '(', ')', '[', ']', '~', '-', '_', '&', '=', '<', '>', ',', ';', '*' };

        // Returns false and resets the icons without touching the meter or labels;
        // passwordTextChanged handles the empty case before calling here.
        if (password == null || password.length() == 0)
        {
            ivRule1.setImageResource(R.drawable.icon_rule_not_passed);
            ivRule2.setImageResource(R.drawable.icon_rule_not_passed);
            ivRule3.setImageResource(R.drawable.icon_rule_not_passed);
            ivRule4.setImageResource(R.drawable.icon_rule_not_passed);

            return false;
        }
        else
        {
            //atleast 8 characters
            if (password.length() >= 8)
            {
                ivRule1.setImageResource(R.drawable.icon_rule_passed);
                length = true;
            }
            else
                ivRule1.setImageResource(R.drawable.icon_rule_not_passed);

            // True if the account's msisdn appears anywhere in the password as a substring, which
            // makes the password invalid whatever else it holds.
            containsMsisdn = password.contains(accountObject.getMsisdn());

            for (int i = 0; i < password.length(); i++)
            {
                char c = password.charAt(i);

                // Each character falls into only one category. Only characters that are neither a
                // digit nor a cased letter are checked against the symbol list, with the inner
                // loop stopping at the first match.
                if (Character.isDigit(c))
                    digit = true;
                else if (Character.isUpperCase(c))
                    capitalLetter = true;
                else if (Character.isLowerCase(c))
                    lowerCaseLetter = true;
                else
                {
                    for (int j = 0; j < symbolChars.length; j++)
                    {
                        if (c == symbolChars[j])
                        {
                            symbol = true;
                            break;
                        }
                    }
                }
            }

            if (lowerCaseLetter)
                ivRule2.setImageResource(R.drawable.icon_rule_passed);
            else
                ivRule2.setImageResource(R.drawable.icon_rule_not_passed);

            if (capitalLetter)
                ivRule3.setImageResource(R.drawable.icon_rule_passed);
            else
                ivRule3.setImageResource(R.drawable.icon_rule_not_passed);

            // Rule 4 passes on either a digit or a listed symbol.
            if (digit || symbol)
                ivRule4.setImageResource(R.drawable.icon_rule_passed);
            else
                ivRule4.setImageResource(R.drawable.icon_rule_not_passed);

            // Hides all three meter bars and clears the label, so only the branch taken below
            // shows one.
            llMeterWeak.setVisibility(View.GONE);
            llMeterMedium.setVisibility(View.GONE);
            llMeterStrong.setVisibility(View.GONE);
            txtPasswordStrengthVal.setText("");
            txtPasswordStrengthVal.setTextColor(ContextCompat.getColor(getContext(), R.color.colortextdisabled));

            // Checked first, so a too-short or msisdn-containing password fails even with every
            // character class present. For example, "Ab1" (length 3) lands here; the weak label
            // keeps the disabled colour set above and no meter bar is shown.
            if (containsMsisdn || length == false)
            {
                txtPasswordError.setText(R.string.setpassword_state_invalid);
                txtPasswordStrengthVal.setText(R.string.createaccount_step4_passwordstrength_weak);
                llMeterPassword.setBackgroundResource(R.drawable.containeredittext_error);
                llMeterPassword.setTag(1);
                txtPasswordError.setVisibility(View.VISIBLE);
                return false;
            }
            else if (capitalLetter && lowerCaseLetter && (digit || symbol))
            {
                llMeterStrong.setVisibility(View.VISIBLE);
                llMeterPassword.setBackgroundResource(R.drawable.containeredittext_correct);
                llMeterPassword.setTag(1);
                txtPasswordStrengthVal.setText(R.string.createaccount_step4_passwordstrength_strong);
                txtPasswordStrengthVal.setTextColor(ContextCompat.getColor(getContext(), R.color.colorgreen));
                txtPasswordError.setVisibility(View.INVISIBLE);
                return true;
            }
            else if ((capitalLetter && lowerCaseLetter) || (capitalLetter && (digit || symbol)) || (lowerCaseLetter && (digit || symbol)))
            {
                llMeterMedium.setVisibility(View.VISIBLE);
                llMeterPassword.setBackgroundResource(R.drawable.containeredittext_correct);
                llMeterPassword.setTag(1);
                txtPasswordStrengthVal.setText(R.string.createaccount_step4_passwordstrength_medium);
                txtPasswordStrengthVal.setTextColor(ContextCompat.getColor(getContext(), R.color.colororange));
                txtPasswordError.setVisibility(View.INVISIBLE);
            }
            else
            {
                llMeterWeak.setVisibility(View.VISIBLE);
                llMeterPassword.setBackgroundResource(R.drawable.containeredittext_error);
                txtPasswordError.setText(R.string.setpassword_state_invalid);
                llMeterPassword.setTag(1);
                txtPasswordStrengthVal.setText(R.string.createaccount_step4_passwordstrength_weak);
                txtPasswordStrengthVal.setTextColor(ContextCompat.getColor(getContext(), R.color.colorred));
                txtPasswordError.setVisibility(View.VISIBLE);
                return false;
            }
        }

        // Reached only from the medium branch, so a medium password keeps the confirm field
        // disabled.
        return false;
    }
}
