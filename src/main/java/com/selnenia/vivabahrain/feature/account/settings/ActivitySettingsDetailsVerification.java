/*
 * Collects the line number and identity number, validates both, and checks the identity with
 * DataAccess.verifyCpr on a background thread. The line number is filled from the profile's
 * username and disabled, so the user types only the identity. On success it opens
 * ActivitySettingsOtpVerification for result with both values as LINE_NUMBER and IDENTITY. When a
 * result carrying CHANGE_PASSWORD_DONE of 1 comes back, it finishes and passes that intent upward.
 */
package com.selnenia.vivabahrain.feature.account.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.lib.EditTextControl;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivitySettingsDetailsVerification extends ActionBarActivityBase {
    private EditTextControl edcLineNumber, edcIdentity;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a returned intent with CHANGE_PASSWORD_DONE equal to 1 closes this screen; any
        // other result goes to the base handling.
        if(data != null) {
            int resultTrue = data.getIntExtra("CHANGE_PASSWORD_DONE", 0);
            if(resultTrue == 1) {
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
        return R.layout.activity_settings_details_verification;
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

        initialize();
    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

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

    private void initialize() {
        View viewLineNumber = findViewById(R.id.viewLineNumber);
        edcLineNumber = new EditTextControl(viewLineNumber);
        edcLineNumber.setHint(R.string.account_settings_details_verification_line_number);
        edcLineNumber.setIcon(R.drawable.ic_settings_line_number, R.drawable.ic_settings_line_number_focused, R.drawable.ic_settings_line_number_error);
        edcLineNumber.setInputType(InputType.TYPE_CLASS_TEXT);
        // The MOBILE format check reports failures with the mobile_validation text.
        edcLineNumber.setFormatCheck(EditTextControl.FormatCheck.MOBILE);
        edcLineNumber.setTextErrorFormat(R.string.mobile_validation);
        edcLineNumber.setMandatory(true);
        // The field is shown with the value from vivaProfile.getUsername() and can't be edited.
        edcLineNumber.disable(vivaProfile.getUsername());

        View viewIdentity = findViewById(R.id.viewIdentity);
        edcIdentity = new EditTextControl(viewIdentity);
        edcIdentity.setHint(R.string.account_settings_details_verification_cpr);
        edcIdentity.setIcon(R.drawable.ic_settings_identity, R.drawable.ic_settings_identity_focused, R.drawable.ic_settings_identity_error);
        edcIdentity.setInputType(InputType.TYPE_CLASS_TEXT);
        // The identity input is capped at 15 characters.
        edcIdentity.setMaxLength(15);
        edcIdentity.setMandatory(true);

        // Focus moves away from the line number and into the identity field, the only one the user
        // fills in.
        edcLineNumber.loseFocus();
        edcIdentity.enabled();
        edcIdentity.requestFocus(0);

        findViewById(R.id.btnContinue).setOnClickListener(clickListenerContinue);
    }

    private final OnSingleClickListener clickListenerContinue = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onContinueClick();
        }
    };

    private void onContinueClick() {
        // Both fields are checked so that each shows its own error
        final boolean isIdentityValid = edcIdentity.checkForError() == 0;
        final boolean isLineNumberValid = edcLineNumber.checkForError() == 0;

        // A nonzero code from either checkForError stops here with the errors already on screen.
        if(!(isIdentityValid & isLineNumberValid)) {
            return;
        }

        Environment.hideSoftKeyboard(this, edcIdentity.getEdt());
        // The button and both fields are disabled while the request runs, so it can't be sent
        // twice.
        findViewById(R.id.pbButtonLoading).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.btnContinue)).setText("");
        findViewById(R.id.btnContinue).setOnClickListener(null);
        edcLineNumber.getEdt().setEnabled(false);
        edcIdentity.getEdt().setEnabled(false);

        new Thread(() -> {
            // Only the identity is sent for verification; the line number is passed on to the next
            // screen.
            DataResult result = DataAccess.getInstance().verifyCpr(edcIdentity.getValue(), true);
            new Handler(Looper.getMainLooper()).post(() -> {
                // The form is restored before the result is inspected, so both outcomes leave it
                // usable.
                edcLineNumber.getEdt().setEnabled(true);
                edcIdentity.getEdt().setEnabled(true);
                findViewById(R.id.pbButtonLoading).setVisibility(View.GONE);
                ((Button) findViewById(R.id.btnContinue)).setText(R.string.generic_continue);
                findViewById(R.id.btnContinue).setOnClickListener(clickListenerContinue);

                // When checkDataResultError returns true, the error is handled there and the OTP
                // screen is not opened.
                if(checkDataResultError(result)) {
                    return;
                }

                Intent i = new Intent(this, ActivitySettingsOtpVerification.class);
                i.putExtra("LINE_NUMBER", edcLineNumber.getValue());
                i.putExtra("IDENTITY", edcIdentity.getValue());
                // The OTP screen's result comes back through onActivityResult above.
                startActivityForResult(i, 2161);
            });
        }).start();
    }
}
