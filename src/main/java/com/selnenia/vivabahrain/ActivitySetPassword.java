/*
 * Collects a new password twice, rates it live against length, case, digit-or-symbol and
 * phone-number rules, and submits it with the msisdn and otp passed in the launching intent. Each
 * edit of the first field runs processPasswordComplexity, and its result in
 * passwordComplexityMatch unlocks the retype field. Both text watchers then enable the submit
 * button only while that flag holds and the two fields are equal. Submitting runs the register or
 * reset call on a background thread and posts the outcome back through handler. On success the
 * screen finishes with a result flag telling the caller which flow completed.
 */
package com.selnenia.vivabahrain;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;

public class ActivitySetPassword extends ActionBarActivityBase {

    /**
     * msisdn and otp come from intent extras; onCreate finishes the screen if either is missing,
     * so later code such as the phone-number rule treats them as non-null.
     */
    private String                                msisdn                    = null;
    private String                                otp                       = null;
    /**
     * Flow name from the "source" extra, defaulting to "register"; compared ignoring case to
     * choose the title, analytics labels, the server call and the success result key.
     */
    private String                                source                    = null;
    /**
     * Last result of processPasswordComplexity, refreshed on each edit of the first field; true
     * only for passwords rated good or strong, and it gates the retype field and the button.
     */
    private boolean                               passwordComplexityMatch   = false;

    private ScrollView                            scContent                 = null;
    private EditText                              edtPassword               = null;
    private EditText                              edtConfirmPassword        = null;
    /**
     * Its tag holds the visibility state of both fields: null means masked, 1 means shown as plain
     * text.
     */
    private ImageView                             ivViewPassword            = null;
    private TextView                              txtError                  = null;
    private TextView                              txtPasswordState          = null;
    private ImageView                             ivRule1                   = null;
    private ImageView                             ivRule2                   = null;
    private ImageView                             ivRule3                   = null;
    private ImageView                             ivRule4                   = null;
    private View                                  llMeterWeak               = null;
    private View                                  llMeterGood               = null;
    private View                                  llMeterStrong             = null;

    private View                                  rlRetypePassword          = null;
    private Button                                btnSetPassword            = null;
    private ProgressBar                           pbSetPassword             = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_setpassword;
    }

    @Override
    protected void onCreate() {

        Intent 		     it 			= getIntent();
        // Without extras there is no msisdn or otp to submit, so the screen closes at once.
        if ((it == null)||(it.getExtras()==null)) {
            finish();
            return;
        }

        msisdn = it.getExtras().getString("msisdn", null);
        otp = it.getExtras().getString("otp", null);
        // Any value other than register is treated as the forgot-password flow for titles and
        // logging, though only the value reset selects the reset call later.
        source  = getIntent().getExtras().getString("source", "register");

        if (source.compareToIgnoreCase("register")==0) {
            logFirebaseScreenView("Registration 4");
        }
        else {
            logFirebaseScreenView("Forgot Password 4");
        }

        if ((msisdn==null)||(otp==null)) {
            finish();
            return;
        }

        loadUIComponents();

        Toolbar toolbar         = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        if (source.compareToIgnoreCase("register")==0) {
            setToolbarTitle(R.string.register);
        }
        else {
            setToolbarTitle(R.string.forgotpassword);
        }

        // Each call flips the tag, so two calls go from null to 1 and back to null: both fields
        // end masked with the eye_on icon and the tag in its masked state.
        viewPasswordClick();
        viewPasswordClick();

        txtPasswordState.setVisibility(View.INVISIBLE);
    }

    @Override
    public void goBack() { finish(); }

    private ProgressDialog pDialog = null;
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {}
    @Override
    protected void onSaveState(Bundle savedInstanceState) {}

    private void loadUIComponents () {

        scContent               = findViewById(R.id.scContent);
        edtConfirmPassword      = findViewById(R.id.edtRetypePassword);
        edtConfirmPassword.setTypeface(android.graphics.Typeface.DEFAULT);
        edtPassword             = findViewById(R.id.edtPassword);
        edtPassword.setTypeface(android.graphics.Typeface.DEFAULT);

        ivRule1                 = findViewById(R.id.ivRule1);
        ivRule2                 = findViewById(R.id.ivRule2);
        ivRule3                 = findViewById(R.id.ivRule3);
        ivRule4                 = findViewById(R.id.ivRule4);
        llMeterWeak             = findViewById(R.id.llMeterWeak);
        llMeterGood             = findViewById(R.id.llMeterGood);
        llMeterStrong           = findViewById(R.id.llMeterStrong);
        txtPasswordState    	= findViewById(R.id.txtPasswordState);
        txtPasswordState.setVisibility(View.INVISIBLE);

        txtError                = findViewById(R.id.txtError);
        txtError.setVisibility(View.INVISIBLE);
        rlRetypePassword        = findViewById(R.id.rlRetypePassword);
        // The retype field starts disabled and half transparent; the first-field watcher unlocks
        // it once the password passes the complexity rules.
        rlRetypePassword.setEnabled(false);
        edtConfirmPassword.setEnabled(false);
        rlRetypePassword.setAlpha((float)0.5);

        ivViewPassword          = findViewById(R.id.ivViewPassword);
        ivViewPassword.setOnClickListener(clickListenerViewPassword);
        btnSetPassword          = findViewById(R.id.btnSetPassword);
        pbSetPassword      		= findViewById(R.id.pbSetPassword);
        pbSetPassword.setVisibility(View.GONE);

        edtConfirmPassword.addTextChangedListener(new TextWatcher() {
            // Tracks whether the input type has already been set for the current non-empty text,
            // so it changes only on the first character and again after the field is emptied.
            boolean inputTypeChanged = false;
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    if (!inputTypeChanged) {
                        if (ivViewPassword.getTag() == null)
                            edtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        else
                            edtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        // Changing the input type can move the cursor, so it is put back at the
                        // end of the text.
                        edtConfirmPassword.setSelection(s.length());
                        inputTypeChanged = true;
                    }
                }
                else {
                    // An empty field uses unmasked plain text input; masking, following the eye
                    // toggle, is applied again when the next character arrives.
                    edtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    inputTypeChanged = false;
                }
                txtError.setVisibility(View.INVISIBLE);

                // The button is enabled only when the first password passed the rules and both
                // fields are equal; for example Abcdefg1 against Abcdefg shows the mismatch error
                // and keeps the button disabled.
                if ((s.length()>0)&&(passwordComplexityMatch)) {
                    if (!checkPasswordAndConfirmPassword(edtPassword.getText().toString(), s.toString())) {
                        txtError.setVisibility(View.VISIBLE);
                        txtError.setText(R.string.err_passwordmatch);
                        btnSetPassword.setBackgroundResource(R.drawable.button_disabled);
                        Typeface tf = ResourcesCompat.getFont(ActivitySetPassword.this, R.font.stc_forward);
                        btnSetPassword.setTypeface(tf);

                        btnSetPassword.setTextColor(ContextCompat.getColor(ActivitySetPassword.this, R.color.colorsubtext));
                        // Removing the listener is what disables the button; the drawable, font
                        // and colour only show that state, and the return skips the enabling
                        // branch below.
                        btnSetPassword.setOnClickListener(null);
                        return;
                    }

                    btnSetPassword.setBackgroundResource(R.drawable.rippleeffectbutton);
                    Typeface tf = ResourcesCompat.getFont(ActivitySetPassword.this, R.font.stcforward_medium);
                    btnSetPassword.setTypeface(tf);
                    btnSetPassword.setTextColor(ContextCompat.getColor(ActivitySetPassword.this, R.color.colorbuttontext));
                    btnSetPassword.setOnClickListener(clickListenerSetPassword);
                }
                else {
                    btnSetPassword.setBackgroundResource(R.drawable.button_disabled);
                    Typeface tf = ResourcesCompat.getFont(ActivitySetPassword.this, R.font.stc_forward);
                    btnSetPassword.setTypeface(tf);
                    btnSetPassword.setTextColor(ContextCompat.getColor(ActivitySetPassword.this, R.color.colorsubtext));
                    btnSetPassword.setOnClickListener(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Re-rates the password on every edit, then locks or unlocks the retype field and the
        // button to match.
        edtPassword.addTextChangedListener(new TextWatcher() {
            boolean inputTypeChanged = false;
            @Override
            public void afterTextChanged(Editable s) {

                if (s.length() > 0) {
                    if (!inputTypeChanged) {
                        if (ivViewPassword.getTag() == null)
                            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        else
                            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        edtPassword.setSelection(s.length());
                        inputTypeChanged = true;
                    }
                }
                else {
                    edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    inputTypeChanged = false;
                }
                txtError.setVisibility(View.INVISIBLE);

                // Rated from the field's current text, so pasting or deleting several characters
                // is handled the same as typing one.
                passwordComplexityMatch = processPasswordComplexity(edtPassword.getText().toString());
                if (passwordComplexityMatch) {
                    rlRetypePassword.setAlpha(1);
                    rlRetypePassword.setEnabled(true);
                    edtConfirmPassword.setEnabled(true);
                }
                else {
                    rlRetypePassword.setAlpha((float)0.5);
                    rlRetypePassword.setEnabled(false);
                    edtConfirmPassword.setEnabled(false);
                    // Clearing the retype text fires the retype watcher with empty text, which
                    // also disables the button, so a confirmation typed for an earlier password
                    // has to be entered again.
                    edtConfirmPassword.setText("");
                }

                // Equality is checked here as well, so editing the first field after both match
                // disables the button until they match again.
                boolean passwordmatch = checkPasswordAndConfirmPassword(s.toString(), edtConfirmPassword.getText().toString());
                if ((passwordComplexityMatch)&&(edtConfirmPassword.getText() != null)&&(passwordmatch)) {
                    btnSetPassword.setBackgroundResource(R.drawable.rippleeffectbutton);
                    Typeface tf = ResourcesCompat.getFont(ActivitySetPassword.this, R.font.stcforward_medium);
                    btnSetPassword.setTypeface(tf);

                    btnSetPassword.setTextColor(ContextCompat.getColor(ActivitySetPassword.this, R.color.colorbuttontext));
                    btnSetPassword.setOnClickListener(clickListenerSetPassword);
                }
                else {
                    btnSetPassword.setBackgroundResource(R.drawable.button_disabled);
                    Typeface tf = ResourcesCompat.getFont(ActivitySetPassword.this, R.font.stc_forward);
                    btnSetPassword.setTypeface(tf);

                    btnSetPassword.setTextColor(ContextCompat.getColor(ActivitySetPassword.this, R.color.colorsubtext));
                    btnSetPassword.setOnClickListener(null);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The listener calls setPasswordClick for every action id, so any editor action key in the
        // retype field submits.
        edtConfirmPassword.setOnEditorActionListener(editorActionlistener);
    }

    /**
     * Runs from both the button and the retype field's editor action; the equality and complexity
     * checks are repeated here because the editor action path does not depend on the button state.
     */
    private void setPasswordClick () {
        txtError.setVisibility(View.INVISIBLE);

        String password = edtPassword.getText().toString();
        String confirmPassword = edtConfirmPassword.getText().toString();
        // A mismatch is shown and logged as a nomatch event; a password failing the rules returns
        // silently, since the rating text already shows why.
        if ((password != null) && (confirmPassword != null) && (password.compareTo(confirmPassword) != 0)) {
            logFirebaseSetPasswordErrClickEvent();
            txtError.setVisibility(View.VISIBLE);
            txtError.setText(R.string.err_passwordmatch);
            return;
        }

        if (!passwordComplexityMatch) {
            return;
        }

        logFirebaseSetPasswordClickEvent();

        // The spinner replaces the button text and both submit paths are removed, so a second tap
        // or editor action cannot start another request while this one runs.
        pbSetPassword.setVisibility(View.VISIBLE);
        btnSetPassword.setText("");
        btnSetPassword.setOnClickListener(null);
        edtConfirmPassword.setOnEditorActionListener(null);

        // The network call runs off the UI thread; only the value reset, ignoring case, picks
        // resetPassword, and every other source uses setPassword.
        new Thread(new Runnable() { public void run() {
            final DataResult rslt;
            if (source.compareToIgnoreCase("reset")==0) {
                rslt = DataAccess.getInstance().resetPassword(ActivitySetPassword.this, msisdn, otp, password);
            }
            else {
                rslt = DataAccess.getInstance().setPassword(ActivitySetPassword.this, msisdn, otp, password);
            }
            // Views are touched only inside the posted runnable; the submit listeners are restored
            // first so the user can retry after a failure.
            handler.post(new Runnable() { public void run() {

                pbSetPassword.setVisibility(View.GONE);
                btnSetPassword.setText(R.string.setpassword);
                btnSetPassword.setOnClickListener(clickListenerSetPassword);
                edtConfirmPassword.setOnEditorActionListener(editorActionlistener);

                // A failure carrying an APIError payload is shown in the inline error text; any
                // other failure goes to the snackbar.
                if (rslt.getCode() != DataResult.DATACODE.SUCCESS) {
                    if ((rslt.getData() != null)&&(rslt.getData() instanceof ParseProvider.APIError)) {
                        displayApiError(txtError, (ParseProvider.APIError) rslt.getData());
                    } else {
                        displayErrorSnackBar(rslt, -1, null);
                    }
                } else {
                    // On success the caller gets REGISTERSUCCESS for the register source and
                    // FORGOTPASSWORDSUCCESS for any other source.
                    Intent returnIntent = new Intent();
                    Bundle bnd = new Bundle();
                    if (source.compareToIgnoreCase("register")==0) {
                        bnd.putInt("REGISTERSUCCESS", 1);
                    }
                    else {
                        bnd.putInt("FORGOTPASSWORDSUCCESS", 1);
                    }
                    returnIntent.putExtras(bnd);
                    finishWithIntent(returnIntent);
                }
            }});
        }}).start();
    }

    private View.OnClickListener clickListenerSetPassword = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setPasswordClick();
        }
    };

    private TextView.OnEditorActionListener editorActionlistener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            setPasswordClick();
            // Returning false lets the keyboard's default handling of the action run as well.
            return false;
        }
    };

    /**
     * Toggles both fields together: tag null switches them to plain text, sets tag 1 and shows
     * eye_off; tag 1 switches them back to masked, clears the tag and shows eye_on.
     */
    private void viewPasswordClick () {

        if (ivViewPassword.getTag() == null) {
            ivViewPassword.setTag(1);
            ivViewPassword.setImageResource(R.drawable.eye_off);

            edtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Only the first field's cursor is moved back to the end after its input type changes.
            if ((edtPassword.getText() != null) && (edtPassword.getText().length() > 0)) {
                edtPassword.setSelection(edtPassword.getText().length());
            }
        }
        else {
            ivViewPassword.setTag(null);
            ivViewPassword.setImageResource(R.drawable.eye_on);
            edtConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            if ((edtPassword.getText() != null) && (edtPassword.getText().length() > 0)) {
                edtPassword.setSelection(edtPassword.getText().length());
            }
        }
    }

    private View.OnClickListener clickListenerViewPassword = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            viewPasswordClick();
        }
    };

    /**
     * Exact, case-sensitive comparison; both arguments must be non-null.
     */
    private boolean checkPasswordAndConfirmPassword (String password, String confirmpassword) {
        return (password.compareTo(confirmpassword) == 0);
    }

    /**
     * Rates a password, updates the four rule icons, the meter and the state text, and returns
     * whether it may be used. Containing the msisdn or being shorter than 8 characters is invalid;
     * upper case, lower case and a digit or listed symbol together is strong; any two of those
     * three groups is good; fewer is weak. Only good and strong return true. For example abcdefg1
     * has lower case and a digit, so it is good; ABCDEFGH has one group and is weak; an empty
     * string is invalid.
     */
    private boolean processPasswordComplexity (String password) {
        boolean has8 = false;
        boolean hasLowerCase = false;
        boolean hasUpperCase = false;
        boolean hasDigit = false;
        boolean hasSpecial = false;
        // Any occurrence of the phone number inside the password makes it invalid whatever the
        // other rules say.
        boolean hasMsisdn = password.contains(msisdn);

        if (password.length() >= 8) {
            ivRule1.setImageResource(R.drawable.round_purple);
            has8 = true;
        } else ivRule1.setImageResource(R.drawable.round_gray);

        // Only characters in this list count as symbols; others, such as a space, meet no rule at
        // all.
        char[] specialcharacters = {'@', '%', '+', '\\', '/', '\\','!', '#', '$', '^', '?', ':', '.', '(', ')', '[', ']', '~', '-', '_', '&', '=', '<', '>', ',', ';', '*'};
        for (int i = 0; i < password.length(); i++)
        {
            char loopcharacter = password.charAt(i);
            // Each character counts toward one group only, tested as digit, then upper case, then
            // lower case; the letter tests follow Unicode, so cased non-Latin letters count too.
            if (Character.isDigit(loopcharacter)) {
                hasDigit = true;
            }
            else if (Character.isUpperCase(loopcharacter)) {
                hasUpperCase = true;
            }
            else if (Character.isLowerCase(loopcharacter)) {
                hasLowerCase = true;
            }
            else {
                for (char char1 : specialcharacters) {
                    if (loopcharacter == char1) {
                        hasSpecial = true;
                        break;
                    }
                }
            }
        }
        if (hasLowerCase == true) ivRule2.setImageResource(R.drawable.round_purple);
        else ivRule2.setImageResource(R.drawable.round_gray);
        if (hasUpperCase == true) ivRule3.setImageResource(R.drawable.round_purple);
        else ivRule3.setImageResource(R.drawable.round_gray);
        // Rule 4 accepts either a digit or a symbol, matching how the strength check treats them
        // as one group.
        if ((hasDigit == true) || (hasSpecial == true)) ivRule4.setImageResource(R.drawable.round_purple);
        else ivRule4.setImageResource(R.drawable.round_gray);

        // All three meters are hidden first so that at most one is shown after rating; an invalid
        // password shows none, only the state text.
        llMeterWeak.setVisibility(View.GONE);
        llMeterGood.setVisibility(View.GONE);
        llMeterStrong.setVisibility(View.GONE);
        txtPasswordState.setVisibility(View.VISIBLE);

        if ((hasMsisdn)||(!has8)) {
            txtPasswordState.setText(R.string.setpassword_state_invalid);
            return false;
        }
        else if ((hasUpperCase)&&(hasLowerCase)&&(hasDigit||hasSpecial)) {
            llMeterStrong.setVisibility(View.VISIBLE);
            txtPasswordState.setText(R.string.setpassword_state_strong);
            return true;
        }
        else if (((hasUpperCase)&&(hasLowerCase))||((hasUpperCase)&&(hasDigit||hasSpecial))||((hasLowerCase)&&(hasDigit||hasSpecial))) {
            llMeterGood.setVisibility(View.VISIBLE);
            txtPasswordState.setText(R.string.setpassword_state_good);
            return true;
        }
        // Reached when fewer than two groups are present, for example abcdefgh, which returns
        // false and keeps the retype field locked.
        llMeterWeak.setVisibility(View.VISIBLE);
        txtPasswordState.setText(R.string.setpassword_state_weak);

        return false;
    }

    /**
     * Logs a button_click event with category, action and label, then a second event named after
     * the action, both chosen by source.
     */
    private void logFirebaseSetPasswordClickEvent () {

        Bundle bundle = new Bundle();
        if (source.compareToIgnoreCase("register")==0) {
            bundle.putString("event_category", "Register");
            bundle.putString("event_action", "Register4_set_password");
        }
        else {
            bundle.putString("event_category", "Forgot Password");
            bundle.putString("event_action", "ForgotPassword4_set_password");
        }
        bundle.putString("event_label", "Set Password");
        firebaseAnalytics.logEvent("button_click", bundle);

        if (source.compareToIgnoreCase("register")==0) {
            firebaseAnalytics.logEvent("Register4_set_password", null);
        }
        else {
            firebaseAnalytics.logEvent("ForgotPassword4_set_password", null);
        }
    }

    /**
     * Logs only the mismatch case from setPasswordClick; nothing is logged when a password fails
     * just the complexity rules.
     */
    private void logFirebaseSetPasswordErrClickEvent () {

        if (source.compareToIgnoreCase("register")==0) {
            firebaseAnalytics.logEvent("Register4_nomatch", null);
        }
        else {
            firebaseAnalytics.logEvent("ForgotPassword4_nomatch", null);
        }
    }
}
