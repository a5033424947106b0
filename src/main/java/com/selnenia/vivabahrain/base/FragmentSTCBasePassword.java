/*
 * Runs a password-creation screen. Text watchers on the password and confirm fields re-validate on
 * every edit, grading the password as weak, medium or strong and updating rule icons, meter bars
 * and field borders. The grading uses a length rule, an MSISDN check supplied by the subclass and
 * three character-class rules. The confirm field is usable only after a strong grade, and the
 * button gets its click action only when that grade holds and the confirm text is identical. A tag
 * on each border view marks a pass/fail border that focus changes must keep, and a tag on the eye
 * icon records whether text is shown unmasked.
 */
package com.selnenia.vivabahrain.base;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;

// An abstract base class for password entry fragments.
// All password entries contain a strength meter, rule indicators and a confirm entry field.
// The entered password is checked against the MSISDN (via containsMSISDN) and a set of complexity rules.
//
// The set password button stays disabled until the password meets the rules and the confirm field matches it.
// When pressed, the password is handed to the subclass through setPassword.

public abstract class FragmentSTCBasePassword extends FragmentBase {
    private Button btnSetPassword = null;            // Set password button
    private TextView txtPasswordStrengthVal = null;        // Strong, Weak or Medium text
    private View llMeterWeak = null;        // Weak bar of password strength meter
    private View llMeterMedium = null;        // Medium bar of password strength meter
    private View llMeterStrong = null;        // Strong bar of password strength meter
    private ImageView ivRule1 = null;        // >= 8 characters
    private ImageView ivRule2 = null;        // lower case
    private ImageView ivRule3 = null;        // upper case
    private ImageView ivRule4 = null;        // digits or special characters
    private View llConfirm = null;        // Confirm container
    private TextView txtConfirmError = null;        // Confirm password error text
    private EditText edtConfirm = null;        // Confirm password edit text
    private View llMeterConfirm = null;        // Confirm password edit texts border linear layout. This shows the match / unmatch
    private View txtHintConfirm = null;        // Confirm password hint text
    private ImageView ivViewPassword = null;        // View password
    private TextView txtPasswordError = null;        // Password error text
    private EditText edtPassword = null;        // Password edit text
    private View llMeterPassword = null;        // Password edit texts border linear layout. This shows the passed/failed status. Error is shown underneath
    private View txtHintPassword = null;        // Password hint text
    /**
     * Result of the latest processPasswordComplexity call, true only for a strong grade;
     * confirmTextChanged reads it so a confirm edit can enable the button only after the password
     * has passed.
     */
    private boolean passwordComplexityMatch = false;

    /**
     * Called first on each set-password press, before setPassword.
     */
    protected abstract void segmentOnContinue();

    /**
     * Receives the password field's text on a press, only while an activity is attached; by then
     * the confirm field holds the same string, since the button listener is set only on an exact
     * match.
     */
    protected abstract void setPassword(String password);

    /**
     * Consulted on every non-empty password edit; returning true grades the password weak with the
     * invalid error, whatever the other rules say.
     */
    protected abstract boolean containsMSISDN(String password);

    @Override
    protected void onRefreshNeeded() {

    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    protected void onRestoreState(Bundle bundle) {

    }

    @Override
    protected void onSaveState(Bundle bundle) {

    }

    /**
     * Looks up every view by id and puts it in a neutral start state: hints transparent, errors
     * invisible (keeping their layout space), meter bars gone, every rule icon not passed, confirm
     * area dimmed and disabled, and no button action. Listeners are attached here, so validation
     * starts with the first edit.
     */
    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // Retrieve ui elements
        btnSetPassword = v.findViewById(R.id.btnContinue);
        txtPasswordStrengthVal = v.findViewById(R.id.txtPasswordStrengthVal);
        llMeterWeak = v.findViewById(R.id.llMeterWeak);
        llMeterMedium = v.findViewById(R.id.llMeterMedium);
        llMeterStrong = v.findViewById(R.id.llMeterStrong);
        ivRule1 = v.findViewById(R.id.ivRule1);
        ivRule2 = v.findViewById(R.id.ivRule2);
        ivRule3 = v.findViewById(R.id.ivRule3);
        ivRule4 = v.findViewById(R.id.ivRule4);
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
        // Hints start hidden
        txtHintPassword.setAlpha(0);
        txtHintConfirm.setAlpha(0);
        txtPasswordError.setVisibility(View.INVISIBLE);
        txtConfirmError.setVisibility(View.INVISIBLE);
        txtPasswordStrengthVal.setText("");
        if (getContext() != null)
            txtPasswordStrengthVal.setTextColor(ContextCompat.getColor(getContext(), R.color.colortextdisabled));

        llMeterWeak.setVisibility(View.GONE);
        llMeterMedium.setVisibility(View.GONE);
        llMeterStrong.setVisibility(View.GONE);

        //Disable the confirm password until the password complexity has been met.
        llConfirm.setEnabled(false);
        edtConfirm.setEnabled(false);
        // 0.3 alpha is the dimmed look; passwordTextChanged restores 1 once the password grades
        // strong.
        llConfirm.setAlpha(0.3f);

        ivViewPassword.setOnClickListener(clickListenerViewPassword); // Toggle eye
        btnSetPassword.setOnClickListener(null); // Set password stays inactive until the rules and confirm pass

        // These watchers fire on every change, including programmatic setText, such as the confirm
        // clearing in passwordTextChanged.
        edtConfirm.addTextChangedListener(watcherConfirm);
        edtPassword.addTextChangedListener(watcherPassword);

        edtPassword.setOnFocusChangeListener(focusChangeListenerPassword);
        edtConfirm.setOnFocusChangeListener(focusChangeListenerConfirm);

        ivRule1.setImageResource(R.drawable.icon_rule_not_passed);
        ivRule2.setImageResource(R.drawable.icon_rule_not_passed);
        ivRule3.setImageResource(R.drawable.icon_rule_not_passed);
        ivRule4.setImageResource(R.drawable.icon_rule_not_passed);

        // In right-to-left locales both fields align right while staying vertically centred.
        if (Environment.isRTL(getContext())) {
            edtPassword.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            edtConfirm.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }

        //Toggle to hidden
        viewPasswordClick();
        // The eye tag starts null, so the previous call shows text (tag 1) and this one masks it
        // again (tag null, eye_off), leaving both fields masked with the matching icon.
        viewPasswordClick();
    }

    // Set password click action
    private final View.OnClickListener clickListenerSetPassword = view -> {
        // The button only gets this listener from the match branches of confirmTextChanged and
        // passwordTextChanged; segmentOnContinue runs before the password is handed over.
        segmentOnContinue();
        setPasswordClick();
    };

    private void setPasswordClick() {
        // Skips setPassword when the fragment is not attached to an activity.
        if (getActivity() == null) return;
        setPassword(edtPassword.getText().toString());
    }

    // On focus gain on password
    private void passwordFocused() {
        // A non-null tag on the border view means a correct or error border was set by validation;
        // that border takes priority over the focus outline.
        int passwordLength = edtPassword.getText().length();

        // Show focus border unless a state border is shown
        if (llMeterPassword.getTag() == null)
            llMeterPassword.setBackgroundResource(R.drawable.containeredittext_focused);
    }

    // On focus lost on password
    private void passwordLostFocus() {
        // Restores the plain border on blur only when no pass/fail tag is set, so a graded field
        // keeps its state colour after losing focus.
        int passwordLength = edtPassword.getText().length();
        if (llMeterPassword.getTag() == null) {
            llMeterPassword.setBackgroundResource(R.drawable.containeredittext);
        }
    }

    // View password click action
    private final View.OnClickListener clickListenerViewPassword = view -> viewPasswordClick();

    // On focus gain on confirm
    private void confirmFocused() {
        // The confirm border tag is set to 1 by match and mismatch results, and cleared when the
        // confirm empties while focused or when the password fails grading.
        int confirmLength = edtConfirm.getText().length();

        // Show focus border unless a state border is shown
        if (llMeterConfirm.getTag() == null)
            llMeterConfirm.setBackgroundResource(R.drawable.containeredittext_focused);
    }

    // On focus lost on confirm
    private void confirmLostFocus() {
        // Same rule as the password field: a tagged state border survives losing focus.
        int confirmLength = edtConfirm.getText().length();
        if (llMeterConfirm.getTag() == null) {
            llMeterConfirm.setBackgroundResource(R.drawable.containeredittext);
        }
    }

    /**
     * Focus changes only swap border backgrounds; no validation runs here.
     */
    private final View.OnFocusChangeListener focusChangeListenerPassword = (view, hasFocus) -> {
        if (hasFocus) passwordFocused();
        else passwordLostFocus();
    };

    private final View.OnFocusChangeListener focusChangeListenerConfirm = (view, hasFocus) -> {
        if (hasFocus) confirmFocused();
        else confirmLostFocus();
    };

    /**
     * Flips the eye tag between null (masked) and 1 (visible) and applies the matching input type
     * to both fields, so they always share one masking state.
     */
    private void viewPasswordClick() {
        //Toggle view of password
        if (ivViewPassword.getTag() == null) {
            ivViewPassword.setTag(1);
            ivViewPassword.setImageResource(R.drawable.eye_on);
            edtConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else {
            ivViewPassword.setTag(null);
            ivViewPassword.setImageResource(R.drawable.eye_off);
            edtConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Changing the input type can move the cursor, so the password cursor goes back to the
        // end; with "abc" the selection becomes 3. An empty field is left alone.
        if (edtPassword.getText() != null && edtPassword.getText().length() > 0)
            edtPassword.setSelection(edtPassword.getText().length());
    }

    // Apply the current masking once text is entered
    private final TextWatcher watcherConfirm = new TextWatcher() {
        // True once the input type has been applied for the current non-empty text; it stops the
        // type being reset on every keystroke and is cleared when the field empties.
        boolean inputTypeChanged;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            if (editable.length() > 0) {
                // On the first character the eye tag chooses masked or plain, and the cursor moves
                // to the end because setInputType may reposition it; typing "a" into an empty
                // field applies the type once and sets the selection to 1.
                if (!inputTypeChanged) {
                    if (ivViewPassword.getTag() == null) {  //if password NOT visible
                        edtConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    } else {
                        edtConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    }
                    edtConfirm.setSelection(editable.length());
                    inputTypeChanged = true;
                }

            } else {
                // An empty field gets the unmasked type, so the next first character re-applies
                // the masking choice.
                edtConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                inputTypeChanged = false;
            }

            // Validation runs after the input type work, on every edit.
            confirmTextChanged(editable);
        }
    };

    /**
     * Same masking scheme as the confirm watcher, applied to the password field and ending in
     * passwordTextChanged.
     */
    private final TextWatcher watcherPassword = new TextWatcher() {
        boolean inputTypeChanged;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            if (editable.length() > 0) {
                if (!inputTypeChanged) {
                    if (ivViewPassword.getTag() == null) {  //if password NOT visible
                        edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    } else {
                        edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    }
                    edtPassword.setSelection(editable.length());
                    inputTypeChanged = true;
                }

            } else {
                edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                inputTypeChanged = false;
            }

            passwordTextChanged(editable);
        }
    };

    /**
     * Re-evaluates the button after a confirm edit. An empty confirm hides the error and disables
     * the button. A non-empty confirm is compared only if the password last graded strong: an
     * exact match gives a correct border and enabled button, a mismatch gives an error border and
     * disabled button. Any other case leaves the button disabled.
     */
    private void confirmTextChanged(Editable editable) {
        // Fonts and colours need the activity as context, so a detached fragment does no work.
        if (getActivity() == null) return;

        // Hide error if no text
        if (edtConfirm.getText().length() == 0) {
            // The tag is cleared only while focused so the focus outline shows; otherwise the
            // border and tag are left as they are.
            if (edtConfirm.isFocused()) {
                llMeterConfirm.setTag(null);
                llMeterConfirm.setBackgroundResource(R.drawable.containeredittext_focused);
            }
            txtConfirmError.setVisibility(View.INVISIBLE);
            btnSetPassword.setBackgroundResource(R.drawable.button_disabled);
            Typeface font = ResourcesCompat.getFont(getActivity(), R.font.stc_forward);
            btnSetPassword.setTypeface(font);
            btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorsubtext));
            btnSetPassword.setOnClickListener(null);

            return;
        }

        // The passwordComplexityMatch check keeps a weak or medium password from enabling the
        // button even when both texts match.
        if (editable.length() > 0 && passwordComplexityMatch) {
            // Non-empty, validate

            // Does password match confirm?
            boolean confirmPasswordMatch = checkPasswordAndConfirmPassword(edtPassword.getText().toString(), editable.toString());
            if (confirmPasswordMatch) {
                txtConfirmError.setVisibility(View.INVISIBLE);
                llMeterConfirm.setBackgroundResource(R.drawable.containeredittext_correct);
                // Tag 1 stops the focus handlers from replacing this correct border.
                llMeterConfirm.setTag(1);

                // Button can be pressed
                btnSetPassword.setBackgroundResource(R.drawable.rippleeffectbutton);
                Typeface font = ResourcesCompat.getFont(getActivity(), R.font.stcforward_medium);
                btnSetPassword.setTypeface(font);
                btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorbuttontext));
                btnSetPassword.setOnClickListener(clickListenerSetPassword);
                return;
            } else {
                // Show mismatch error
                txtConfirmError.setVisibility(View.VISIBLE);
                llMeterConfirm.setBackgroundResource(R.drawable.containeredittext_error);
                llMeterConfirm.setTag(1);
                txtConfirmError.setText(R.string.err_passwordmatch);

                btnSetPassword.setBackgroundResource(R.drawable.button_disabled);
                Typeface font = ResourcesCompat.getFont(getActivity(), R.font.stc_forward);
                btnSetPassword.setTypeface(font);
                btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorsubtext));
                btnSetPassword.setOnClickListener(null);
                return;
            }
        }

        // Button disabled
        btnSetPassword.setBackgroundResource(R.drawable.button_disabled);
        // Reached when the confirm has text but the password has not graded strong.
        Typeface font = ResourcesCompat.getFont(getActivity(), R.font.stc_forward);
        btnSetPassword.setTypeface(font);
        btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorsubtext));
        btnSetPassword.setOnClickListener(null);
    }

    /**
     * Re-grades the password after each edit and keeps the confirm area and button in step. An
     * empty password resets rule icons, meter and strength text and disables the button. Otherwise
     * the grade decides whether the confirm area is usable, and the button is enabled only for a
     * strong grade with an identical confirm text.
     */
    private void passwordTextChanged(Editable editable) {
        if (getActivity() == null) return;

        // Hide error if no text
        if (edtPassword.getText().length() == 0) {
            if (edtPassword.isFocused()) {

                llMeterPassword.setTag(null);
                llMeterPassword.setBackgroundResource(R.drawable.containeredittext_focused);
            }
            txtPasswordError.setVisibility(View.INVISIBLE);
            btnSetPassword.setBackgroundResource(R.drawable.button_disabled);
            Typeface font = ResourcesCompat.getFont(getActivity(), R.font.stc_forward);
            btnSetPassword.setTypeface(font);
            btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorsubtext));
            btnSetPassword.setOnClickListener(null);

            //Put all rules back to failed.
            ivRule1.setImageResource(R.drawable.icon_rule_not_passed);
            ivRule2.setImageResource(R.drawable.icon_rule_not_passed);
            ivRule3.setImageResource(R.drawable.icon_rule_not_passed);
            ivRule4.setImageResource(R.drawable.icon_rule_not_passed);
            llMeterWeak.setVisibility(View.GONE);
            llMeterMedium.setVisibility(View.GONE);
            llMeterStrong.setVisibility(View.GONE);
            txtPasswordStrengthVal.setText("");
            return;
        }

        //Validate the password based on complexity rules first.
        passwordComplexityMatch = processPasswordComplexity(edtPassword.getText().toString());

        //Disable the confirm password until the password complexity has been met.
        if (passwordComplexityMatch) {
            // passwordComplexityMatch was recomputed just before this, and both the confirm area
            // state here and the button decision below depend on it.
            llConfirm.setAlpha(1f);
            llConfirm.setEnabled(true);
            edtConfirm.setEnabled(true);
        } else {
            llConfirm.setAlpha(0.3f);
            llConfirm.setEnabled(false);
            edtConfirm.setEnabled(false);
            // Clearing the confirm fires watcherConfirm, which hides its error and disables the
            // button; the border and tag reset afterwards, so the plain outline remains.
            edtConfirm.setText("");
            llMeterConfirm.setBackgroundResource(R.drawable.containeredittext);
            llMeterConfirm.setTag(null);
        }

        //Validates match of pass and confirm password
        boolean passwordMatch = checkPasswordAndConfirmPassword(editable.toString(), edtConfirm.getText().toString());

        // Is confirm password currently present?
        if (passwordComplexityMatch && edtConfirm.getText() != null && passwordMatch) {
            // Confirm matches
            btnSetPassword.setBackgroundResource(R.drawable.rippleeffectbutton);
            // Enabled only for a strong grade and an exact match. With password "Abcdefg1" and an
            // empty confirm the comparison is false, so this branch is skipped; editing one
            // character of a matched password also falls through and removes the action.
            Typeface font = ResourcesCompat.getFont(getActivity(), R.font.stcforward_medium);
            btnSetPassword.setTypeface(font);
            btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorbuttontext));
            btnSetPassword.setOnClickListener(clickListenerSetPassword);

            // Hide confirm error since fields match
            txtConfirmError.setVisibility(View.INVISIBLE);

            llMeterConfirm.setBackgroundResource(R.drawable.containeredittext_correct);
            llMeterConfirm.setTag(1);


            return;
        }

        // Set button to disabled and remove click action
        btnSetPassword.setBackgroundResource(R.drawable.button_disabled);
        // Any failure of grade or match removes the click action, so a stale enabled button cannot
        // submit.
        Typeface font = ResourcesCompat.getFont(getActivity(), R.font.stc_forward);
        btnSetPassword.setTypeface(font);
        btnSetPassword.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorsubtext));
        btnSetPassword.setOnClickListener(null);

        // Show confirm password error if confirm isn't blank and retyped password doesn't match
        if (!passwordMatch && edtConfirm.getText().length() > 0) {
            // Password doesn't match and fields have been set

            // Show error
            txtConfirmError.setVisibility(View.VISIBLE);
            // Only a non-empty, different confirm shows the mismatch error; an empty confirm stays
            // silent.
            txtConfirmError.setText(R.string.err_passwordmatch);
            llMeterConfirm.setBackgroundResource(R.drawable.containeredittext_error);
            llMeterConfirm.setTag(1);
        }
    }

    private boolean checkPasswordAndConfirmPassword(String password, String confirmPassword) {
        // compareTo returns 0 only for identical character sequences, so this is an exact,
        // case-sensitive equality test.
        return password.compareTo(confirmPassword) == 0;
    }

    /**
     * Grades the password, updates the rule icons, meter and strength text, and returns true only
     * when the grade is strong. Length of at least 8 and no MSISDN are required. Among lowercase,
     * uppercase and digit-or-special, all three give strong, exactly two give medium, and fewer
     * give weak. For example, "abcdefg1" is medium and returns false, "Abcdefg1" is strong and
     * returns true, and "Ab1" fails length and is weak.
     */
    private boolean processPasswordComplexity(String pass) {
        // Empty or null input marks every rule failed and returns false without calling
        // containsMSISDN or touching the meter.
        if (pass == null || pass.length() == 0) {
            ivRule1.setImageResource(R.drawable.icon_rule_not_passed);
            ivRule2.setImageResource(R.drawable.icon_rule_not_passed);
            ivRule3.setImageResource(R.drawable.icon_rule_not_passed);
            ivRule4.setImageResource(R.drawable.icon_rule_not_passed);
            return false;
        }

        boolean rule1Valid = false;
        boolean rule2Valid = false;
        boolean rule3Valid = false;
        boolean rule4Valid = false;

        if (pass.length() >= 8)
            rule1Valid = true;

        // The subclass check runs before the character scan, but it only takes effect in the
        // branch below.
        boolean containsMsisdn = containsMSISDN(pass);

        // Cycle through all the characters
        boolean charigcrs = false;
        // Set during the scan: charigcrs for a lowercase letter, alphars for uppercase, digitrs
        // for a digit, and spchrs for a listed special character.
        boolean digitrs = false;
        boolean alphars = false;
        boolean spchrs = false;
        // Only characters in this array count as special; anything else that is not a letter or
        // digit, such as a space or a quote mark, satisfies no rule.
        char[] sepcialCharachtersArray = {'@', '%', '+', '\\', '/', '\\', '!', '#', '$', '^', '?', ':', '.', '(',
                ')', '[', ']', '~', '-', '_', '&', '=', '<', '>', ',', ';', '*'};
        for (int i = 0; pass.length() > i; i++) {
            // Each character lands in the first matching class, checked in this order: digit,
            // uppercase, lowercase, special list. Character's Unicode-aware checks let letters and
            // digits of other scripts count too.
            char ch = pass.charAt(i);
            // check valid characters including other languages
            if (Character.isDigit(ch)) {
                digitrs = true;
            } else if (Character.isUpperCase(ch)) {
                alphars = true;
            } else if (Character.isLowerCase(ch)) {
                charigcrs = true;
            } else {
                for (char specialCharacter : sepcialCharachtersArray) {
                    if (ch == specialCharacter) {
                        spchrs = true;
                        break;
                    }
                }
            }
        }
        rule2Valid = (charigcrs);
        rule3Valid = (alphars);
        // Digits and special characters share one rule, so either one satisfies it.
        rule4Valid = (digitrs || spchrs);
        ivRule1.setImageResource(rule1Valid ? R.drawable.icon_rule_passed : R.drawable.icon_rule_not_passed);
        ivRule2.setImageResource(rule2Valid ? R.drawable.icon_rule_passed : R.drawable.icon_rule_not_passed);
        ivRule3.setImageResource(rule3Valid ? R.drawable.icon_rule_passed : R.drawable.icon_rule_not_passed);
        ivRule4.setImageResource(rule4Valid ? R.drawable.icon_rule_passed : R.drawable.icon_rule_not_passed);
        // All meter bars and the strength text are reset so that one branch below can show its
        // single state.
        llMeterWeak.setVisibility(View.GONE);
        llMeterMedium.setVisibility(View.GONE);
        llMeterStrong.setVisibility(View.GONE);
        txtPasswordStrengthVal.setText("");
        if (getContext() != null)
            txtPasswordStrengthVal.setTextColor(ContextCompat.getColor(getContext(), R.color.colortextdisabled));

        // Failing the length or MSISDN check shows the invalid error and weak text even when every
        // class rule passes; no meter bar is shown and the strength colour stays disabled.
        if (containsMsisdn || !rule1Valid) {
            txtPasswordError.setText(R.string.setpassword_state_invalid);
            txtPasswordStrengthVal.setText(R.string.createaccount_step4_passwordstrength_weak);
            llMeterPassword.setBackgroundResource(R.drawable.containeredittext_error);
            llMeterPassword.setTag(1);
            txtPasswordError.setVisibility(View.VISIBLE);
            return false;
        } else {
            if (rule2Valid && rule3Valid && rule4Valid) {
                llMeterStrong.setVisibility(View.VISIBLE);
                llMeterPassword.setBackgroundResource(R.drawable.containeredittext_correct);
                llMeterPassword.setTag(1);
                txtPasswordStrengthVal.setText(R.string.createaccount_step4_passwordstrength_strong);
                txtPasswordStrengthVal.setTextColor(ContextCompat.getColor(getContext(), R.color.colorgreen));
                txtPasswordError.setVisibility(View.INVISIBLE);
                return true;
            } else if ((rule2Valid && rule3Valid) || (rule2Valid && (rule4Valid)) || (rule3Valid && (rule4Valid))) {
                // Medium is reached when exactly two class rules pass; it returns false, so the
                // confirm area stays disabled.
                llMeterMedium.setVisibility(View.VISIBLE);
                llMeterPassword.setBackgroundResource(R.drawable.containeredittext_correct);
                llMeterPassword.setTag(1);
                txtPasswordStrengthVal.setText(R.string.createaccount_step4_passwordstrength_medium);
                txtPasswordStrengthVal.setTextColor(ContextCompat.getColor(getContext(), R.color.colororange));
                txtPasswordError.setVisibility(View.INVISIBLE);
                return false;
            } else {
                // Weak is reached when at most one class rule passes, despite sufficient length
                // and no MSISDN.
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
    }
}
