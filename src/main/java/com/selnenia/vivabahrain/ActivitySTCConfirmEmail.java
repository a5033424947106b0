/*
 * Collects an alternate email address, checks its format on every keystroke, and attaches the
 * Continue handler only while the format check passes. On Continue, a background thread validates
 * the address remotely and, on success, fetches the security prompts for the current profile's
 * username. It then builds a result intent saying which follow-up prompts are still needed and
 * opens ActivitySTCEmailSent with request code 2040. When that screen returns, this one finishes
 * with the prepared intent. The llMeterEmail tag is shared state: null lets focus changes restyle
 * the field frame, and 1 keeps a valid or error frame in place.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.SecurityPrompts;
import com.selnenia.vivabahrain.data.VivaProfile;

public class ActivitySTCConfirmEmail extends ActionBarActivityBase {

    private Button btnContinue = null;
    private View pbButtonLoading = null;
    private TextView txtEmailError = null;
    private EditText edtEmail = null;
    private View llMeterEmail = null;
    private View txtHintEmail = null;
    /**
     * Read from the "DEVICETRUSTED" launch extra, defaulting to false, and passed back unchanged
     * in the finish intent.
     */
    private boolean isDeviceTrusted = false;
    /**
     * Built in the success path just before ActivitySTCEmailSent is started, and handed back by
     * onActivityResult.
     */
    private Intent finishIntent = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code and data are ignored, so any return from the email-sent screen,
        // including a cancel, finishes this activity with finishIntent.
        if (requestCode == 2040) {
            finishWithIntent(finishIntent);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_stc_confirmemail;
    }

    @Override
    protected void onRestoreState(Bundle bundle) {

    }

    @Override
    protected void onSaveState(Bundle bundle) {

    }

    @Override
    protected void onCreate() {
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        setToolbarTitle(R.string.createaccount_confirmemail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        if (getIntent() != null)
            isDeviceTrusted = getIntent().getBooleanExtra("DEVICETRUSTED", false);
        loadUIComponents();
    }

    @Override
    public void goBack() {}

    /**
     * Overridden without calling super, so the system back key does nothing and the user can only
     * leave through the confirmation flow.
     */
    @Override
    public void onBackPressed() {}

    private void loadUIComponents() {
        btnContinue = findViewById(R.id.btnContinue);
        pbButtonLoading = findViewById(R.id.pbButtonLoading);
        txtEmailError = findViewById(R.id.txtEmailError);
        edtEmail = findViewById(R.id.edtEmail);
        llMeterEmail = findViewById(R.id.llMeterEmail);
        txtHintEmail = findViewById(R.id.txtHintEmail);

        // Starting state: error hidden, floating hint transparent and Continue styled as disabled;
        // emailTextChanged changes these once text is entered.
        txtEmailError.setVisibility(View.INVISIBLE);
        txtHintEmail.setAlpha(0.0f);
        edtEmail.setOnFocusChangeListener(focusChangeListenerEmail);
        edtEmail.addTextChangedListener(watcherEmail);
        btnContinue.setBackgroundResource(R.drawable.button_disabled);
        Typeface typeface = ResourcesCompat.getFont(this, R.font.stc_forward);
        btnContinue.setTypeface(typeface);
        btnContinue.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        // Taps are blocked by removing the listener rather than by disabling the button; the
        // button stays enabled but has no handler until the email passes the format check.
        btnContinue.setOnClickListener(null);
    }

    private View.OnClickListener clickListenerContinue = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            continueClick();
        }
    };

    private void continueClick() {
        pbButtonLoading.setVisibility(View.VISIBLE);
        btnContinue.setText("");
        // The button is disabled and its text cleared while the spinner shows, so it cannot be
        // tapped again while the request runs.
        btnContinue.setEnabled(false);

        // The remote calls run off the main thread, and every UI change is sent back through
        // handler.post.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final DataResult result = DataAccess.getInstance().stcValidateAlternateEmailNative(edtEmail.getText().toString(), true);
                if (result.getCode() == DataResult.DATACODE.SUCCESS) {
                    VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
                    fetchSecurityPrompts(profile.getUsername(), new IMethodReturn() {
                        @Override
                        public void onReturned(final Object objRet) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SecurityPrompts prompts = (SecurityPrompts) objRet;
                                    // Maps the save-credentials state to a code: UNDEFINED gives 1
                                    // (still to ask), YES gives 2 (already chosen), and any other
                                    // state gives 0.
                                    int saveCredsPrompt = 0;
                                    if (prompts.isSaveCredentials() == SecurityPrompts.STATE.UNDEFINED)
                                        saveCredsPrompt = 1;
                                    else if (prompts.isSaveCredentials() == SecurityPrompts.STATE.YES)
                                        saveCredsPrompt = 2;

                                    // Set to 1 only when the biometrics choice is still UNDEFINED.
                                    int enableBiometricsPrompt = 0;
                                    if (prompts.isEnableBiometrics() == SecurityPrompts.STATE.UNDEFINED)
                                        enableBiometricsPrompt = 1;

                                    pbButtonLoading.setVisibility(View.GONE);
                                    btnContinue.setText(R.string.generic_continue);
                                    btnContinue.setEnabled(true);

                                    finishIntent = new Intent();
                                    finishIntent.putExtra("EMAILCONFIRMED", 1);
                                    finishIntent.putExtra("DEVICETRUSTED", isDeviceTrusted);
                                    // The biometrics flag is only added when the save-credentials
                                    // question is not pending. Example: save UNDEFINED and
                                    // biometrics UNDEFINED gives only CONTINUEPROMPTSAVECREDS=1.
                                    // Save YES and biometrics UNDEFINED gives SAVECREDS=1 and
                                    // CONTINUEPROMPTENABLEBIOMETRICS=1.
                                    if (saveCredsPrompt == 1)
                                        finishIntent.putExtra("CONTINUEPROMPTSAVECREDS", saveCredsPrompt);
                                    else {
                                        if (saveCredsPrompt == 2)
                                            finishIntent.putExtra("SAVECREDS", 1);
                                        if (enableBiometricsPrompt == 1)
                                            finishIntent.putExtra("CONTINUEPROMPTENABLEBIOMETRICS", 1);
                                    }

                                    Intent intent = new Intent(getBaseContext(), ActivitySTCEmailSent.class);
                                    // Request code 2040 is the one onActivityResult waits for
                                    // before finishing.
                                    startActivityForResult(intent, 2040);
                                }
                            });
                        }
                    });
                }
                else {
                    // On failure the button is restored. API errors get their own display and auth
                    // errors get no snackbar here; any other failure gets the generic snackbar.
                    handler.post(() -> {
                        pbButtonLoading.setVisibility(View.GONE);
                        btnContinue.setText(R.string.generic_continue);
                        btnContinue.setEnabled(true);
                        if (result.failedWithApiError())
                            displayApiError(result.getApiError());
                        else if (!result.isAuthError())
                            displayErrorSnackBar(result, -1, null);
                    });
                }
            }
        }).start();
    }

    private View.OnFocusChangeListener focusChangeListenerEmail = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus)
                emailFocused();
            else
                emailLostFocus();
        }
    };

    /**
     * The hint is faded in only when there is text and it is still fully transparent. The frame
     * takes the focused style only while no validation result is held in the tag.
     */
    private void emailFocused() {
        if (edtEmail.getText().length() > 0) {
            if (txtHintEmail.getAlpha() == 0.0f)
                fadeinView(txtHintEmail, 1.0f);
        }

        if (llMeterEmail.getTag() == null)
            llMeterEmail.setBackgroundResource(R.drawable.containeredittext_focused);
    }

    /**
     * An empty field hides its hint. A valid or error frame, marked by tag 1, is kept when focus
     * leaves.
     */
    private void emailLostFocus() {
        if (edtEmail.getText().length() == 0)
            txtHintEmail.setAlpha(0.0f);

        if (llMeterEmail.getTag() == null)
            llMeterEmail.setBackgroundResource(R.drawable.containeredittext);
    }

    private TextWatcher watcherEmail = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            emailTextChanged(s);
        }
    };

    /**
     * Drives the field's look and Continue's state from the current text. The tag is cleared on
     * empty text only while the field has focus, so an unfocused empty field keeps its previous
     * tag.
     */
    private void emailTextChanged(Editable s) {
        if (edtEmail.getText().length() == 0) {
            txtHintEmail.setAlpha(0.0f);
            if (edtEmail.isFocused()) {
                llMeterEmail.setTag(null);
                llMeterEmail.setBackgroundResource(R.drawable.containeredittext_focused);
            }
            txtEmailError.setVisibility(View.INVISIBLE);
            btnContinue.setBackgroundResource(R.drawable.button_disabled);
            Typeface typeface = ResourcesCompat.getFont(this, R.font.stc_forward);
            btnContinue.setTypeface(typeface);
            btnContinue.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
            btnContinue.setOnClickListener(null);
        }
        else {
            // The tag and error are reset before the format check, so each keystroke starts from
            // the neutral focused frame.
            if (txtHintEmail.getAlpha() == 0.0f)
                fadeinView(txtHintEmail, 1.0f);

            txtEmailError.setVisibility(View.INVISIBLE);
            llMeterEmail.setTag(null);
            llMeterEmail.setBackgroundResource(R.drawable.containeredittext_focused);
            // Returns 0 for a valid address; any other value is used as a string resource id for
            // the error message.
            int resId = Environment.checkFormats(this, "email", s.toString());
            if (resId == 0) {
                txtEmailError.setVisibility(View.INVISIBLE);
                // Tag 1 marks the frame as showing a validation result, which stops the focus
                // handlers from overwriting it.
                llMeterEmail.setTag(1);
                llMeterEmail.setBackgroundResource(R.drawable.containeredittext_correct);
                btnContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
                Typeface typeface = ResourcesCompat.getFont(this, R.font.stcforward_medium);
                btnContinue.setTypeface(typeface);
                btnContinue.setTextColor(ContextCompat.getColor(this, R.color.colorbuttontext));
                // The only place where the Continue click handler is attached.
                btnContinue.setOnClickListener(clickListenerContinue);
            }
            else {
                txtEmailError.setVisibility(View.VISIBLE);
                llMeterEmail.setTag(1);
                llMeterEmail.setBackgroundResource(R.drawable.containeredittext_error);
                txtEmailError.setText(resId);
                btnContinue.setBackgroundResource(R.drawable.button_disabled);
                Typeface typeface = ResourcesCompat.getFont(this, R.font.stc_forward);
                btnContinue.setTypeface(typeface);
                btnContinue.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
                btnContinue.setOnClickListener(null);
            }
        }
    }
}
