/*
 * Shows a new-password form with a confirmation field, grades the new password live against four
 * rules and a strength level, and submits it through DataAccess.changePassword on a background
 * thread. Each text check from the new-password field runs processPasswordComplexity, which
 * redraws the rule and strength indicators. Pressing Continue reruns the match and complexity
 * checks before anything is sent. The cpr and otp extras from the launching intent go with the
 * request, while lineNumber is used only to reject passwords that contain it. On success the
 * success screen is started for result, and when it returns CHANGE_PASSWORD_DONE of 1 this screen
 * finishes and passes the same intent on.
 */
package com.selnenia.vivabahrain.feature.account.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.lib.EditTextControl;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivitySettingsChangePassword extends ActionBarActivityBase {
    private EditTextControl edcPassword, edcConfirmPassword;
    /**
     * Strength bars and labels; after processPasswordComplexity runs, at most one bar and one
     * label are visible.
     */
    private View llWeak, llStrong, llGood, txtPasswordStrengthStrong, txtPasswordStrengthGood,
            txtPasswordStrengthWeak, txtPasswordStrengthInvalid;
    /**
     * Each rule has an Ok/NotOk label pair, and processPasswordComplexity makes exactly one of
     * each pair visible.
     */
    private View txtPassword8CharsOk, txtPassword8CharsNotOk;
    private View txtPasswordLowercaseOk, txtPasswordLowercaseNotOk;
    private View txtPasswordUppercaseOk, txtPasswordUppercaseNotOk;
    private View txtPasswordNumberSymbolOk, txtPasswordNumberSymbolNotOk;
    private ImageView ivRule8Chars, ivRuleLowercase, ivRuleUppercase, ivRuleNumberSymbol;
    /**
     * Characters that count toward the number-or-symbol rule when they are not digits or letters;
     * any other such character, such as a space, satisfies no rule.
     */
    private final char[] symbols = {'@', '%', '+', '\\', '/', '\\', '!', '#', '$', '^', '?', ':', '.', '(', ')', '[', ']', '~', '-', '_', '&', '=', '<', '>', ',', ';', '*'};
    /**
     * Read from the intent extras in onCreate: cpr and otp are sent with the change request, and
     * lineNumber is only checked for inside the new password.
     */
    private String lineNumber, cpr, otp;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a returned intent with CHANGE_PASSWORD_DONE equal to 1 closes this screen; a result
        // without data or without the flag goes to the base handling.
        if(data != null) {
            int resultTrue = data.getIntExtra("CHANGE_PASSWORD_DONE", 0);
            if(resultTrue == 1) {
                // The same intent is passed upward so that the screen which launched this one also
                // sees the flag and closes.
                finishWithIntent(data);
            }
            else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_settings_change_password;
    }

    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.color_bg_settings, false);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        setActivityToolbarTitle(getString(R.string.account_settings_change_password));

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            myToolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        // getStringExtra yields null for any extra the launcher did not put.
        lineNumber = getIntent().getStringExtra("LINE_NUMBER");
        cpr = getIntent().getStringExtra("IDENTITY");
        otp = getIntent().getStringExtra("OTP");

        loadComponents();
        initialize();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void goBack() {
        supportFinishAfterTransition();
    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    /**
     * A restored instance closes itself instead of showing the form again; onSaveState stores
     * nothing.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        finish();
    }

    private void loadComponents() {
        llWeak = findViewById(R.id.llWeak);
        llStrong = findViewById(R.id.llStrong);
        llGood = findViewById(R.id.llGood);
        txtPasswordStrengthInvalid = findViewById(R.id.txtPasswordStrengthInvalid);
        txtPasswordStrengthWeak = findViewById(R.id.txtPasswordStrengthWeak);
        txtPasswordStrengthGood = findViewById(R.id.txtPasswordStrengthGood);
        txtPasswordStrengthStrong = findViewById(R.id.txtPasswordStrengthStrong);

        ivRule8Chars = findViewById(R.id.ivRule8Chars);
        txtPassword8CharsNotOk = findViewById(R.id.txtPassword8CharsNotOk);
        txtPassword8CharsOk = findViewById(R.id.txtPassword8CharsOk);

        ivRuleLowercase = findViewById(R.id.ivRuleLowercase);
        txtPasswordLowercaseNotOk = findViewById(R.id.txtPasswordLowercaseNotOk);
        txtPasswordLowercaseOk = findViewById(R.id.txtPasswordLowercaseOk);

        ivRuleUppercase = findViewById(R.id.ivRuleUppercase);
        txtPasswordUppercaseNotOk = findViewById(R.id.txtPasswordUppercaseNotOk);
        txtPasswordUppercaseOk = findViewById(R.id.txtPasswordUppercaseOk);

        ivRuleNumberSymbol = findViewById(R.id.ivRuleNumberSymbol);
        txtPasswordNumberSymbolNotOk = findViewById(R.id.txtPasswordNumberSymbolNotOk);
        txtPasswordNumberSymbolOk = findViewById(R.id.txtPasswordNumberSymbolOk);
    }

    private void initialize() {
        View viewNewPassword = findViewById(R.id.viewNewPassword);
        View viewConfirmNewPassword = findViewById(R.id.viewConfirmNewPassword);

        // The confirm control gets only a text-check listener, while the new-password control
        // below also gets the show and hide icons whose toggle is mirrored onto the confirm field.
        edcConfirmPassword = new EditTextControl(viewConfirmNewPassword);
        edcConfirmPassword.setPassword(confirmPasswordEditTextControlListener);
        edcConfirmPassword.setHint(R.string.account_settings_change_password_new_confirm);
        edcConfirmPassword.setMandatory(true);

        edcPassword = new EditTextControl(viewNewPassword);
        edcPassword.setHint(R.string.account_settings_change_password_new);
        edcPassword.setPassword(R.drawable.ic_settings_password_show, R.drawable.ic_settings_password_hide, passwordEditTextControlListener);
        edcPassword.setMandatory(true);
        edcPassword.setListener(listenerFocusChange);

        edcConfirmPassword.setListener(listenerFocusChange);

        // The Ok labels and all strength bars start hidden; the NotOk labels and the invalid label
        // keep their layout visibility until the first evaluation.
        txtPasswordStrengthWeak.setVisibility(View.GONE);
        txtPasswordStrengthStrong.setVisibility(View.GONE);
        txtPasswordStrengthGood.setVisibility(View.GONE);
        
        llStrong.setVisibility(View.GONE);
        llGood.setVisibility(View.GONE);
        llWeak.setVisibility(View.GONE);

        txtPassword8CharsOk.setVisibility(View.GONE);
        txtPasswordLowercaseOk.setVisibility(View.GONE);
        txtPasswordUppercaseOk.setVisibility(View.GONE);
        txtPasswordNumberSymbolOk.setVisibility(View.GONE);

        findViewById(R.id.btnContinue).setOnClickListener(clickListenerContinue);
    }

    private final View.OnClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onChangePassword();
        }
    };

    private void onChangePassword() {
        // Called for its visible error state; its return value is not used, so the match and
        // complexity checks below decide whether to proceed.
        edcConfirmPassword.checkForError();

        if(arePasswordsNotMatched(edcPassword.getValue(), edcConfirmPassword.getValue())) {
            edcConfirmPassword.showError(-1);
            return;
        }

        // This also redraws the indicators, so a weak or invalid password stops here with its
        // state shown.
        if(!processPasswordComplexity(edcPassword.getValue())) {
            return;
        }

        // The button and both fields are disabled while the request runs, so it can't be sent
        // twice.
        Environment.hideSoftKeyboard(this, edcPassword.getEdt());
        findViewById(R.id.pbButtonLoading).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.btnContinue)).setText("");
        findViewById(R.id.btnContinue).setOnClickListener(null);
        edcPassword.getEdt().setEnabled(false);
        edcConfirmPassword.getEdt().setEnabled(false);

        // The network call runs off the main thread, and its result is posted back to the main
        // looper for all view changes.
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().changePassword(cpr, otp, edcPassword.getValue(), true);
            new Handler(Looper.getMainLooper()).post(() -> {
                // The form is restored before the result is inspected, so both the error path and
                // the success path leave it usable.
                edcPassword.getEdt().setEnabled(true);
                edcConfirmPassword.getEdt().setEnabled(true);
                findViewById(R.id.pbButtonLoading).setVisibility(View.GONE);
                ((Button) findViewById(R.id.btnContinue)).setText(R.string.account_settings_change_password_act);
                findViewById(R.id.btnContinue).setOnClickListener(clickListenerContinue);

                // When checkDataResultError returns true, the error is handled there and no
                // success screen is opened.
                if(checkDataResultError(result)) {
                    return;
                }

                Intent i = new Intent(this, ActivitySettingsChangePasswordSuccess.class);
                // The success screen's result comes back through onActivityResult above.
                startActivityForResult(i, 2163);
            });
        }).start();
    }

    private boolean arePasswordsNotMatched(String password, String confirmPassword) {
        // compareTo is exact and case-sensitive, so any difference, for example "abc" against "abc
        // ", counts as a mismatch.
        return (password.compareTo(confirmPassword) != 0);
    }

    // Updates the rule and strength indicators; returns true when the password is good or strong
    private boolean processPasswordComplexity(String password) {
        // The length rule counts chars; "Abc12345" has 8 and passes.
        ivRule8Chars.setImageResource(password.length() >= 8 ? R.drawable.ic_settings_password_rule_green : R.drawable.ic_settings_password_rule_grey);
        final boolean length8Chars = (password.length() >= 8);
        txtPassword8CharsOk.setVisibility(password.length() >= 8 ? View.VISIBLE : View.GONE);
        txtPassword8CharsNotOk.setVisibility(password.length() >= 8 ? View.GONE : View.VISIBLE);

        // The check is a plain substring search: with lineNumber "36001234", the password
        // "Ab36001234" is invalid.
        final boolean sequenceNotExist = !password.contains(lineNumber);

        boolean lowercaseExist = false;
        boolean uppercaseExist = false;
        boolean numberExist = false;
        boolean symbolExist = false;

        // Each character lands in the first class it matches, testing digit, then uppercase, then
        // lowercase, then the symbols table; Character methods accept Unicode digits and letters
        // too.
        for(int i = 0; i< password.length(); i++) {
            char c = password.charAt(i);
            if(Character.isDigit(c)) {
                numberExist = true;
            }
            else if(Character.isUpperCase(c)) {
                uppercaseExist = true;
            }
            else if(Character.isLowerCase(c)) {
                lowercaseExist = true;
            }
            else {
                // Linear scan of symbols; the break stops at the first match.
                for(char s: symbols) {
                    if(c == s) {
                        symbolExist = true;
                        break;
                    }
                }
            }
        }

        ivRuleLowercase.setImageResource(lowercaseExist ? R.drawable.ic_settings_password_rule_green : R.drawable.ic_settings_password_rule_grey);
        txtPasswordLowercaseOk.setVisibility(lowercaseExist ? View.VISIBLE : View.GONE);
        txtPasswordLowercaseNotOk.setVisibility(lowercaseExist ? View.GONE : View.VISIBLE);

        ivRuleUppercase.setImageResource(uppercaseExist ? R.drawable.ic_settings_password_rule_green : R.drawable.ic_settings_password_rule_grey);
        txtPasswordUppercaseOk.setVisibility(uppercaseExist ? View.VISIBLE : View.GONE);
        txtPasswordUppercaseNotOk.setVisibility(uppercaseExist ? View.GONE : View.VISIBLE);

        // Numbers and symbols share one rule, so either one turns it green.
        ivRuleNumberSymbol.setImageResource(numberExist || symbolExist ? R.drawable.ic_settings_password_rule_green : R.drawable.ic_settings_password_rule_grey);
        txtPasswordNumberSymbolOk.setVisibility(numberExist || symbolExist ? View.VISIBLE : View.GONE);
        txtPasswordNumberSymbolNotOk.setVisibility(numberExist || symbolExist ? View.GONE : View.VISIBLE);

        // All strength views are cleared first, so only the branch taken below shows one.
        llStrong.setVisibility(View.GONE);
        llGood.setVisibility(View.GONE);
        llWeak.setVisibility(View.GONE);

        txtPasswordStrengthInvalid.setVisibility(View.GONE);
        txtPasswordStrengthStrong.setVisibility(View.GONE);
        txtPasswordStrengthGood.setVisibility(View.GONE);
        txtPasswordStrengthWeak.setVisibility(View.GONE);

        // Invalid takes priority over character classes: a password that is too short or contains
        // the line number is rejected, whatever classes it has.
        if(!sequenceNotExist || !length8Chars) {
            txtPasswordStrengthInvalid.setVisibility(View.VISIBLE);
            return false;
        }

        // Strong needs all three groups: uppercase, lowercase, and number or symbol; "Abcdefg1" is
        // strong.
        if(uppercaseExist && lowercaseExist && (numberExist || symbolExist)) {
            llStrong.setVisibility(View.VISIBLE);
            txtPasswordStrengthStrong.setVisibility(View.VISIBLE);
            return true;
        }

        // Good means exactly two of the three groups, since all three returned above; "abcdefg1"
        // (lowercase and number) is good.
        if((uppercaseExist && lowercaseExist) || (uppercaseExist && (numberExist || symbolExist)) || (lowercaseExist && (numberExist || symbolExist))) {
            llGood.setVisibility(View.VISIBLE);
            txtPasswordStrengthGood.setVisibility(View.VISIBLE);
            return true;
        }

        // Weak means at most one group, such as "abcdefgh", or none, such as eight spaces; it
        // returns false, so Continue refuses it.
        llWeak.setVisibility(View.VISIBLE);
        txtPasswordStrengthWeak.setVisibility(View.VISIBLE);

        return false;
    }

    /**
     * Showing or masking the new password applies the same state to the confirm field, and every
     * text check on it re-evaluates complexity.
     */
    private final EditTextControl.IPasswordEditTextControl passwordEditTextControlListener = new EditTextControl.IPasswordEditTextControl() {
        @Override
        public void onMasked() {
            edcConfirmPassword.setPasswordMasked();
        }

        @Override
        public void onVisible() {
            edcConfirmPassword.setPasswordVisible();
        }

        @Override
        public void onCheckPasswordFormat(String text) {
            processPasswordComplexity(text);
        }
    };

    /**
     * The confirm field compares the two values only when its error checking is enabled, showing
     * or clearing the mismatch error as the user types.
     */
    private final EditTextControl.IPasswordEditTextControl confirmPasswordEditTextControlListener = new EditTextControl.IPasswordEditTextControl() {
        @Override
        public void onMasked() {
        }

        @Override
        public void onVisible() {
        }

        @Override
        public void onCheckPasswordFormat(String text) {
            if(edcConfirmPassword.isErrorCheckEnabled()) {
                if(arePasswordsNotMatched(edcPassword.getValue(), edcConfirmPassword.getValue())) {
                    edcConfirmPassword.showError(-1);
                }
                else {
                    edcConfirmPassword.hideError();
                }
            }
        }
    };

    /**
     * When either field gains focus, the other is told to lose focus, so only one shows a focused
     * state.
     */
    private final EditTextControl.IEditTextControl listenerFocusChange = new EditTextControl.IEditTextControl() {
        @Override
        public void onClick(EditTextControl editText) {
        }

        @Override
        public void onFocused(EditTextControl editText) {
            if(!edcPassword.equals(editText)) {
                edcPassword.loseFocus();
            }
            if(!edcConfirmPassword.equals(editText)) {
                edcConfirmPassword.loseFocus();
            }
        }
    };
}
