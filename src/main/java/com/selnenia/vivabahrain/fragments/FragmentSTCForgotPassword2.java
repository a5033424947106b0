/*
 * Runs the CPR step of password reset. The user types a CPR, and any length from 3 to 15
 * characters marks the field correct and enables Continue; other lengths show an error and disable
 * it. Continue sends the account's number, the CPR and the reset token on a worker thread and
 * handles the reply in a runnable posted to handler. A valid reply hands the CPR, number, admin
 * details, contact number and the SMS and email flags to ActivitySTCForgotPassword.goForth.
 * Continue is switched by attaching or removing its click listener and changing its look, not by
 * setEnabled.
 */
package com.selnenia.vivabahrain.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.ActivitySTCForgotPassword;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.AccountReset;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class FragmentSTCForgotPassword2 extends FragmentBase {
    private Button btnContinue = null;
    private View pbButtonLoading = null;
    private TextView txtCPRError = null;
    private EditText edtCPR = null;
    private View txtHintCPR = null;
    private View llMeter = null;
    private View ivSuccess = null;
    /**
     * Set only through update(); continueClick reads the number and token from it.
     */
    private AccountReset accountObject = null;

    @Override
    protected int getContentView() {
        return R.layout.fragment_stc_resetpassword_1;
    }

    @Override
    public void update(Object... params) {
        // The account is stored before the detached check, so it is kept even when there is no
        // activity to report the screen view to.
        accountObject = (AccountReset) params[0];
        if (getActivity() == null)
            return;
        Analytics.with(getActivity()).screen("RP - Enter CPR");
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        loadUIComponents();
    }

    @Override
    protected void onInitializeListeners(Context context) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onRestoreState(Bundle savedState) {
    }

    @Override
    protected void onRefreshNeeded() {

    }

    /**
     * The tap is tracked before continueClick starts the request.
     */
    private final View.OnClickListener clickListenerContinue = view -> {
        if (getActivity() != null)
            Analytics.with(getActivity()).track("Reset Password Step 2 Clicked",
                    new Properties().putValue("screen_name", "RP - Enter CPR"));
        continueClick();
    };

    private final View.OnClickListener clickListenerWhy = view -> {
        if (getActivity() != null)
            Analytics.with(getActivity()).track("Why do we need this Clicked",
                    new Properties().putValue("screen_name", "RP - Enter CPR"));
        whyClick();
    };

    /**
     * Focus changes re-run the length check, so the field's background follows both focus and
     * validity.
     */
    private final View.OnFocusChangeListener focusChangeListenerCPR = (v, hasFocus) -> {
        if (hasFocus)
            cprFocused();
        else
            cprLostFocus();
    };

    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            cprTextChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * The initial checkCPRError runs before the listeners are attached. With an empty field it
     * leaves Continue looking disabled and without a listener.
     */
    private void loadUIComponents() {
        btnContinue = v.findViewById(R.id.btnContinue);
        pbButtonLoading = v.findViewById(R.id.pbButtonLoading);
        View txtWhy = v.findViewById(R.id.txtWhy);
        txtCPRError = v.findViewById(R.id.txtCPRError);
        edtCPR = v.findViewById(R.id.edtCPR);
        txtHintCPR = v.findViewById(R.id.txtHintCPR);
        llMeter = v.findViewById(R.id.llMeter);
        ivSuccess = v.findViewById(R.id.ivSuccess);
        ivSuccess.setVisibility(View.INVISIBLE);
        checkCPRError(edtCPR.getText().toString());

        txtWhy.setOnClickListener(clickListenerWhy);
        txtCPRError.setVisibility(View.INVISIBLE);
        txtHintCPR.setAlpha(0);
        edtCPR.setOnFocusChangeListener(focusChangeListenerCPR);
        edtCPR.addTextChangedListener(watcher);
    }

    /**
     * The CPR is read here, before the thread starts, so the worker never touches the views. The
     * button is blanked and disabled until the reply comes back, which blocks double submits.
     */
    private void continueClick() {
        if (getActivity() == null)
            return;
        pbButtonLoading.setVisibility(View.VISIBLE);
        btnContinue.setText("");
        btnContinue.setEnabled(false);
        String cpr = edtCPR.getText().toString();
        new Thread(() -> {
            DataResult regMSISDN = DataAccess.getInstance().stcForgotPasswordValidateMSISDN(accountObject.getMsisdn(), cpr, accountObject.getToken());
            handler.post(() -> {
                pbButtonLoading.setVisibility(View.GONE);
                btnContinue.setText(R.string.generic_continue);
                btnContinue.setEnabled(true);
                // Unlike the shop screen, auth errors are not filtered out here: every failure
                // without an API error gets a snackbar.
                if (regMSISDN.failed()) {
                    if (regMSISDN.failedWithApiError())
                        displayApiError((ParseProvider.APIError) regMSISDN.getData());
                    else
                        displayErrorSnackBar(regMSISDN, -1, null);
                } else if (regMSISDN.hasValidData(ParseProvider.ValidateRegMSISDNResult.class)) {
                    ParseProvider.ValidateRegMSISDNResult validateRegMSISDNResult = (ParseProvider.ValidateRegMSISDNResult) regMSISDN.getData();
                    // goForth is skipped if the fragment was detached while the request ran.
                    if (getActivity() != null)
                        ((ActivitySTCForgotPassword) getActivity()).goForth(cpr, validateRegMSISDNResult.msisdn, validateRegMSISDNResult.has_admin, validateRegMSISDNResult.adminMSISDN,
                            validateRegMSISDNResult.contactNumber, validateRegMSISDNResult.channelSms, validateRegMSISDNResult.channelEmail);
                } else
                    displayErrorSnackBar(R.string.err_generic);
            });
        }).start();
    }

    private void whyClick() {
        // The explanation dialog opens only when the host is an ActionBarActivityBase.
        if (getActivity() != null && ActionBarActivityBase.class.isInstance(getActivity()))
            ((ActionBarActivityBase) getActivity()).displaySTCDialog(getString(R.string.createaccount_step1_link), getString(R.string.account_cpr_whydoweneed), R.string.generic_ok);
    }

    /**
     * With text present, the length check overrides the focused background with its correct or
     * error background.
     */
    private void cprFocused() {
        llMeter.setBackgroundResource(R.drawable.containeredittext_focused);
        if (edtCPR.getText().length() > 0) {
            checkCPRError(edtCPR.getText().toString());
        }
    }

    /**
     * An empty field falls back to the plain background. Otherwise the check decides between the
     * correct and error backgrounds.
     */
    private void cprLostFocus() {
        if (edtCPR.getText().length() == 0) {
            llMeter.setBackgroundResource(R.drawable.containeredittext);
        } else {
            checkCPRError(edtCPR.getText().toString());
        }
    }

    private void cprTextChanged() {
        checkCPRError(edtCPR.getText().toString());
    }

    /**
     * Valid lengths run from 3 to 15 inclusive. "12" shows the error and disables Continue. ""
     * shows no error but still disables it. "123" marks the field correct and enables Continue,
     * and 16 characters show the error again.
     */
    private void checkCPRError(String text) {
        if (text.length() < 3 || text.length() > 15) {
            if (text.length() > 0) {
                txtCPRError.setVisibility(View.VISIBLE);
                llMeter.setBackgroundResource(R.drawable.containeredittext_error);
                ivSuccess.setVisibility(View.INVISIBLE);
            } else {
                ivSuccess.setVisibility(View.INVISIBLE);
                txtCPRError.setVisibility(View.INVISIBLE);
                if (edtCPR.isFocused()) {
                    llMeter.setBackgroundResource(R.drawable.containeredittext_focused);
                } else {
                    llMeter.setBackgroundResource(R.drawable.containeredittext);
                }
            }
            disableButtonContinue();
        } else {
            txtCPRError.setVisibility(View.INVISIBLE);
            llMeter.setBackgroundResource(R.drawable.containeredittext_correct);
            ivSuccess.setVisibility(View.VISIBLE);

            enableButtonContinue();
        }
    }

    /**
     * The button stays enabled; removing its listener is what makes taps do nothing. If the
     * context is missing, neither this method nor enableButtonContinue changes the button.
     */
    private void disableButtonContinue() {
        if (getContext() != null) {
            btnContinue.setBackgroundResource(R.drawable.button_disabled);
            btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
            btnContinue.setOnClickListener(null);
        }
    }

    private void enableButtonContinue() {
        if (getContext() != null) {
            btnContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
            btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
            btnContinue.setOnClickListener(clickListenerContinue);
        }

    }
}
