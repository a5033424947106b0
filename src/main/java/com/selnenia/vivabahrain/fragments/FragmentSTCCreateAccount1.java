/*
 * Runs the first account-creation step, where the user types a CPR that is checked live and then
 * sent for validation. Each text change, focus change and the initial load pass the text to
 * checkCPRError, which accepts 3 to 15 characters and, from that, sets the error text, meter
 * background, success icon and whether Continue has a click listener. Continue sends the CPR with
 * the token of accountObject to DataAccess.stcValidateMSISDN on a new thread and posts the outcome
 * through handler. On a successful parse the hosting ActivitySTCCreateAccount gets the returned
 * fields through goForth; otherwise an error is shown.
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

import com.selnenia.vivabahrain.ActivitySTCCreateAccount;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.AccountRegistration;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.segment.analytics.Analytics;

public class FragmentSTCCreateAccount1 extends FragmentBase {

    /**
     * Continue is made usable or not by attaching or removing its click listener in
     * enableButtonContinue and disableButtonContinue; setEnabled is only toggled around the
     * network request.
     */
    private Button btnContinue = null;
    private View pbButtonLoading = null;

    //cpr
    private View txtWhy = null;
    private TextView txtCPRError = null;
    private EditText edtCPR = null;
    private View txtHintCPR = null;

    //cpr meter
    private View llMeter = null;
    private View ivSuccess = null;
    private View llMeterCorrect = null;
    private View llMeterError = null;

    private String error = null;

    /**
     * Holds the registration whose token goes with the CPR; set from the arguments in
     * getContentView or by update, and read on the worker thread in continueClick, so it must be
     * non-null by the time Continue is tapped.
     */
    private AccountRegistration accountObject = null;

    private View.OnClickListener clickListenerContinue = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity()!=null)
                Analytics.with(getActivity()).track("Account Creation Step 1 Clicked");
            continueClick();
        }
    };

    private View.OnClickListener clickListenerWhy = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            whyClick();
        }
    };

    private View.OnFocusChangeListener focusChangeListenerCPR = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus)
                cprFocused();
            else if (!hasFocus) {
                cprLostFocus();
            }
        }
    };

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            cprTextChanged();
        }
    };

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        loadUIComponents();
    }

    @Override
    protected int getContentView() {
        // Arguments are read here rather than in onInitialize; the screen event is logged only
        // when arguments exist, so a fragment fed only through update logs nothing here.
        Bundle bundle = getArguments();
        if (bundle != null) {
            accountObject = bundle.getParcelable(AccountRegistration.class.getSimpleName());
            if (getActivity()!=null) {
                Analytics.with(getActivity()).screen("Reg - CPR Confirmation");
            }
        }
        return R.layout.fragment_stc_createaccount_1;
    }

    @Override
    public void update(Object... params) {
        // Expects an AccountRegistration as the first argument; an empty array or another type
        // throws at this line.
        accountObject = (AccountRegistration) params[0];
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

    private void loadUIComponents() {
        btnContinue = v.findViewById(R.id.btnContinue);
        pbButtonLoading = v.findViewById(R.id.pbButtonLoading);

        txtWhy = v.findViewById(R.id.txtWhy);
        txtCPRError = v.findViewById(R.id.txtCPRError);

        edtCPR = v.findViewById(R.id.edtCPR);
        txtHintCPR = v.findViewById(R.id.txtHintCPR);

        //cpr meter
        llMeter = v.findViewById(R.id.llMeter);

        ivSuccess = v.findViewById(R.id.ivSuccess);
        ivSuccess.setVisibility(View.INVISIBLE);

        llMeterCorrect = v.findViewById(R.id.llMeterStrong);
        llMeterError = v.findViewById(R.id.llMeterWeak);

        // Runs once before the watchers exist so the button and meter match the starting text; for
        // empty text, Continue is given the disabled look and no listener.
        checkCPRError(edtCPR.getText().toString());

        txtWhy.setOnClickListener(clickListenerWhy);
        txtCPRError.setVisibility(View.INVISIBLE);
        // The hint is hidden by alpha rather than visibility because cprTextChanged decides
        // whether to fade it in by testing getAlpha() == 0.
        txtHintCPR.setAlpha(0.0f);

        edtCPR.setOnFocusChangeListener(focusChangeListenerCPR);

        edtCPR.addTextChangedListener(watcher);
    }

    private void continueClick() {
        if (getActivity()==null)
            return;

        // The spinner replaces the button text and the button is disabled, so another tap cannot
        // start a second request until the result comes back.
        pbButtonLoading.setVisibility(View.VISIBLE);
        btnContinue.setText("");
        btnContinue.setEnabled(false);

        // The text is read here, before the thread starts, so the worker uses only this captured
        // string and never touches the view.
        final String cpr = edtCPR.getText().toString();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Blocking call on the new thread; accountObject is dereferenced here, so a null
                // registration fails on this thread.
                final DataResult result = DataAccess.getInstance().stcValidateMSISDN(DataAccess.APICALLTYPE.REGISTER, cpr, accountObject.getToken());

                // Views are changed only inside this posted runnable, not on the worker thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The button is restored before the outcome is checked, so every path
                        // leaves it usable again.
                        pbButtonLoading.setVisibility(View.GONE);
                        btnContinue.setText(R.string.generic_continue);
                        btnContinue.setEnabled(true);

                        if (result.getCode() == DataResult.DATACODE.SUCCESS) {
                            if (result.getData() != null && result.getData() instanceof ParseProvider.ValidateRegMSISDNResult) {
                                ParseProvider.ValidateRegMSISDNResult data = (ParseProvider.ValidateRegMSISDNResult) result.getData();
                                ActivitySTCCreateAccount activity = (ActivitySTCCreateAccount) getActivity();
                                if (activity != null) {
                                    activity.goForth(cpr, data.msisdn, data.has_admin, data.adminMSISDN, data.alreadyRegistered, data.alternateEmail);
                                }
                            } else {
                                displayErrorSnackBar(R.string.err_generic);
                            }
                        } else {
                            // Failures carrying a parsed API error show its details; any other
                            // failure goes to the snackbar with -1 and null.
                            if (result.getData() != null && result.getData() instanceof ParseProvider.APIError) {
                                ParseProvider.APIError data = (ParseProvider.APIError) result.getData();
                                displayApiError(data);
                            } else {
                                displayErrorSnackBar(result, -1, null);
                            }
                        }
                    }
                });
            }
        });
        thread.start();
    }

    private void whyClick() {
        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase)
            ((ActionBarActivityBase) getActivity()).displaySTCDialog(getString(R.string.createaccount_step1_link), getString(R.string.account_cpr_whydoweneed), R.string.generic_ok);
    }

    private void cprFocused() {
        llMeter.setBackgroundResource(R.drawable.containeredittext_focused);

        if (edtCPR.getText().length() > 0) {

            fadeinView(txtHintCPR);

            checkCPRError(edtCPR.getText().toString());
        }
    }

    private void cprLostFocus() {
        if (edtCPR.getText().length() == 0) {
            txtHintCPR.setAlpha(0.0f);
            llMeter.setBackgroundResource(R.drawable.containeredittext);
        } else {
            checkCPRError(edtCPR.getText().toString());
        }
    }

    private void cprTextChanged() {
        if (edtCPR.getText().length() == 0) {
            txtHintCPR.setAlpha(0.0f);
        } else {
            // Fades the hint only when it is fully hidden, so typing further characters while it
            // shows does not call fadeinView again.
            if (txtHintCPR.getAlpha() == 0) {
                fadeinView(txtHintCPR);
            }
        }

        checkCPRError(edtCPR.getText().toString());
    }

    private void checkCPRError(String cpr) {
        // Length alone decides: "12" (2 characters) shows the error, "123" through a 15-character
        // entry pass, 16 characters fail again, and empty text is neutral with no error.
        if (cpr.length() >= 3 && cpr.length() <= 15) {
            txtCPRError.setVisibility(View.INVISIBLE);
            llMeter.setBackgroundResource(R.drawable.containeredittext_correct);
            ivSuccess.setVisibility(View.VISIBLE);

            enableButtonContinue();
            return;
        } else if (cpr.length()>0) {
            txtCPRError.setVisibility(View.VISIBLE);
            llMeter.setBackgroundResource(R.drawable.containeredittext_error);
            ivSuccess.setVisibility(View.INVISIBLE);
        } else {
            ivSuccess.setVisibility(View.INVISIBLE);
            txtCPRError.setVisibility(View.INVISIBLE);

            if (edtCPR.isFocused())
                llMeter.setBackgroundResource(R.drawable.containeredittext_focused);
            else
                llMeter.setBackgroundResource(R.drawable.containeredittext);
        }

        // Reached by both failing branches; the valid branch returned early after enabling
        // Continue.
        disableButtonContinue();
    }

    private void disableButtonContinue() {
        // Without a context nothing changes, so the button keeps whatever look and listener it
        // had.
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
