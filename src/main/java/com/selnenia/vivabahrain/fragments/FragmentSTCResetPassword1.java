/*
 * Runs the password-reset step where the user enters a CPR value. The AccountReset taken from the
 * fragment arguments decides which validation call is made. Each edit and focus change is checked
 * by length only, in checkCPRError, which also arms or disarms continue. Continue runs the request
 * on a new thread and posts the result through handler, which brings the button back. A success
 * moves on through ActivitySTCResetPassword.goForth, and anything else shows an error.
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

import com.selnenia.vivabahrain.ActivitySTCResetPassword;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.AccountReset;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.segment.analytics.Analytics;

public class FragmentSTCResetPassword1 extends FragmentBase {

    private Button btnContinue = null;
    private View pbButtonLoading = null;
    private View txtWhy = null;
    private TextView txtCPRError = null;
    private EditText edtCPR = null;
    private View txtHintCPR = null;
    private View llMeter = null;
    private View ivSuccess = null;
    /**
     * Read from the "AccountReset" argument in getContentView and stays null without arguments;
     * continueClick reads it on the worker thread.
     */
    private AccountReset accountObject = null;

    /**
     * Tracks the event, then starts the request. It is reachable only while enableButtonContinue
     * has set it on the button.
     */
    private View.OnClickListener clickListenerContinue = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() != null)
                Analytics.with(getActivity()).track("Reset Password Clicked");
            continueClick();
        }
    };

    /**
     * Logged as a screen call, not a track call, before the explanation dialog opens.
     */
    private View.OnClickListener clickListenerWhy = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() != null)
                Analytics.with(getActivity()).screen("Reset Password - Why do we need this - Clicked");
            whyClick();
        }
    };

    private View.OnFocusChangeListener focusChangeListenerCPR = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            if (b) {
                cprFocused();
            }
            else {
                cprLostFocus();
            }
        }
    };

    /**
     * Every finished edit goes through cprTextChanged, which checks the text again.
     */
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            cprTextChanged();
        }
    };

    @Override
    protected int getContentView() {
        // Arguments are unpacked here as well as the layout returned. The analytics screen is
        // logged only when arguments exist.
        Bundle bundle = getArguments();
        if (bundle != null) {
            accountObject = bundle.getParcelable("AccountReset");
            if (getActivity() != null)
                Analytics.with(getActivity()).screen("RP - CPR Confirmation");
        }
        return R.layout.fragment_stc_resetpassword_1;
    }

    @Override
    protected void onRestoreState(Bundle bundle) {

    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    protected void onInitialize(Bundle bundle) {
        loadUIComponents();
    }

    @Override
    public void update(Object... objects) {

    }

    @Override
    protected void onRefreshNeeded() {

    }

    @Override
    protected void onSaveState(Bundle bundle) {

    }

    private void loadUIComponents() {
        btnContinue = v.findViewById(R.id.btnContinue);
        pbButtonLoading = v.findViewById(R.id.pbButtonLoading);
        txtWhy = v.findViewById(R.id.txtWhy);
        txtCPRError = v.findViewById(R.id.txtCPRError);
        edtCPR = v.findViewById(R.id.edtCPR);
        txtHintCPR = v.findViewById(R.id.txtHintCPR);
        llMeter = v.findViewById(R.id.llMeter);
        ivSuccess = v.findViewById(R.id.ivSuccess);

        // Hides the tick before the first check, which shows it again if the text already has an
        // accepted length.
        ivSuccess.setVisibility(View.INVISIBLE);

        // Runs before the listeners are attached, so the button and background match whatever text
        // is present. The error label is then hidden below, whatever this check found.
        checkCPRError(edtCPR.getText().toString());

        txtWhy.setOnClickListener(clickListenerWhy);

        txtCPRError.setVisibility(View.INVISIBLE);
        txtHintCPR.setAlpha(0);
        edtCPR.setOnFocusChangeListener(focusChangeListenerCPR);
        edtCPR.addTextChangedListener(watcher);

    }

    private void continueClick() {
        if (getActivity() != null) {
            // The spinner takes the place of the button text, and setEnabled(false) blocks a
            // second request until the posted result turns it back on.
            pbButtonLoading.setVisibility(View.VISIBLE);
            btnContinue.setText("");
            btnContinue.setEnabled(false);
            // The text is read before the thread starts, so the worker only uses this captured
            // string.
            final String cpr = edtCPR.getText().toString();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final DataResult result;
                    // Forgot-password state checks the CPR with the account token. Otherwise the
                    // CPR is checked against the stored MSISDN.
                    if (accountObject.isForgotPasswordState()) {
                        result = DataAccess.getInstance().stcValidateMSISDN(DataAccess.APICALLTYPE.FORGOTPASSWORD, cpr, accountObject.getToken());
                    }
                    else {
                        result = DataAccess.getInstance().stcResetPasswordValidateMSISDN(cpr, accountObject.getMsisdn());
                    }
                    // The view updates below go through handler.post rather than being made from
                    // the worker thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The button comes back before the outcome is looked at, so it is
                            // usable again after either success or failure.
                            pbButtonLoading.setVisibility(View.GONE);
                            btnContinue.setText(R.string.generic_continue);
                            btnContinue.setEnabled(true);
                            if (result.getCode() == DataResult.DATACODE.SUCCESS) {
                                // A success counts only if it carries a ValidateRegMSISDNResult,
                                // whose fields go to goForth; any other payload shows the generic
                                // error.
                                if (result.getData() != null && result.getData() instanceof ParseProvider.ValidateRegMSISDNResult) {
                                    ParseProvider.ValidateRegMSISDNResult resultData = (ParseProvider.ValidateRegMSISDNResult) result.getData();
                                    if (getActivity() != null)
                                        ((ActivitySTCResetPassword) getActivity()).goForth(cpr, resultData.msisdn, resultData.has_admin, resultData.adminMSISDN, resultData.alreadyRegistered);
                                }
                                else {
                                    displayErrorSnackBar(R.string.err_generic);
                                }
                            }
                            else {
                                // An APIError payload gets its own message. Any other failure goes
                                // to the snackbar with -1 and null as the extra arguments.
                                if (result.getData() != null && result.getData() instanceof ParseProvider.APIError) {
                                    ParseProvider.APIError error = (ParseProvider.APIError) result.getData();
                                    displayApiError(error);
                                }
                                else {
                                    displayErrorSnackBar(result, -1, null);
                                }
                            }
                        }
                    });
                }
            }).start();
        }
    }

    private void whyClick() {
        // The dialog is shown only when the activity is an ActionBarActivityBase, and otherwise
        // the tap does nothing.
        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
            ((ActionBarActivityBase)getActivity()).displaySTCDialog(getString(R.string.createaccount_step1_link), getString(R.string.account_cpr_whydoweneed), R.string.generic_ok);
        }
    }

    /**
     * With text already present, gaining focus brings back the hint and checks again, which may
     * replace the focused background.
     */
    private void cprFocused() {
        llMeter.setBackgroundResource(R.drawable.containeredittext_focused);
        if (edtCPR.getText().length() > 0) {
            fadeinView(txtHintCPR);
            checkCPRError(edtCPR.getText().toString());
        }
    }

    private void cprLostFocus() {
        // An empty field loses the hint and the focus styling. A non-empty one keeps its check
        // result.
        if (edtCPR.getText().length() == 0) {
            txtHintCPR.setAlpha(0);
            llMeter.setBackgroundResource(R.drawable.containeredittext);
        }
        else {
            checkCPRError(edtCPR.getText().toString());
        }
    }

    private void cprTextChanged() {
        if (edtCPR.getText().length() == 0) {
            txtHintCPR.setAlpha(0);
        }
        else {
            // The fade starts only from fully hidden, so typing does not restart it on each
            // keystroke.
            if (txtHintCPR.getAlpha() == 0)
                fadeinView(txtHintCPR);
        }

        checkCPRError(edtCPR.getText().toString());
    }

    /**
     * Only the length is checked, from 3 to 15 characters inclusive. "123" passes, "12" and 16
     * characters show the error, and "" shows neither error nor tick. Every non-passing case
     * disarms continue.
     */
    private void checkCPRError(String input) {
        if (input.length() >= 3 && input.length() <= 15) {
            txtCPRError.setVisibility(View.INVISIBLE);
            llMeter.setBackgroundResource(R.drawable.containeredittext_correct);
            ivSuccess.setVisibility(View.VISIBLE);
            enableButtonContinue();
        }
        else {
            if (input.length() > 0) {
                txtCPRError.setVisibility(View.VISIBLE);
                llMeter.setBackgroundResource(R.drawable.containeredittext_error);
                ivSuccess.setVisibility(View.INVISIBLE);
            }
            else {
                ivSuccess.setVisibility(View.INVISIBLE);
                txtCPRError.setVisibility(View.INVISIBLE);
                // An empty field keeps the focused background while focused, so clearing it does
                // not look like leaving it.
                if (edtCPR.isFocused()) {
                    llMeter.setBackgroundResource(R.drawable.containeredittext_focused);
                }
                else {
                    llMeter.setBackgroundResource(R.drawable.containeredittext);
                }
            }
            disableButtonContinue();
        }
    }

    /**
     * With no context, both this method and enableButtonContinue do nothing. Taking away the
     * listener is what keeps a tap from sending a request.
     */
    private void disableButtonContinue() {
        if (getContext() != null) {
            btnContinue.setBackgroundResource(R.drawable.button_disabled);
            btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
            btnContinue.setOnClickListener(null);
        }
    }

    /**
     * Setting clickListenerContinue again is what lets a tap reach continueClick.
     */
    private void enableButtonContinue() {
        if (getContext() != null) {
            btnContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
            btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
            btnContinue.setOnClickListener(clickListenerContinue);
        }
    }
}
