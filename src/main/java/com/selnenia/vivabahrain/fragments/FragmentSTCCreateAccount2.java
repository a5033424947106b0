/*
 * Shows the second account-creation step, where the user confirms the MSISDN held in
 * accountObject, and turns the page into a login prompt when that account is already registered.
 * accountObject comes from the arguments in onInitialize or from update; both then call loadPage
 * to fill the labels, number and icon, and log one of two screen names. Continue either advances
 * the hosting ActivitySTCCreateAccount through goForth or finishes it with a LOGINOPEN extra, the
 * forgot-password link finishes it with FORGOTPASSWORDOPEN, and the show-me-how link opens
 * WalkthroughActivity.
 */
package com.selnenia.vivabahrain.fragments;

import ae.pelmebex.stc.activities.WalkthroughActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.vivabahrain.ActivitySTCCreateAccount;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.AccountRegistration;
import com.segment.analytics.Analytics;

public class FragmentSTCCreateAccount2 extends FragmentBase {

    private Button btnContinue = null;
    private View txtShowMeHow = null;
    private View txtForgotPassword = null;
    private TextView txtNumber = null;
    private TextView txtStep2 = null;
    private ImageView ivSelectedNumber = null;
    /**
     * Icon from the layout, captured before any change so non-voice numbers can get it back after
     * an earlier voice number replaced it.
     */
    private Drawable defaultSelectedNumberIcon = null;

    private AccountRegistration accountObject = null;
    private View.OnClickListener clickListenerContinue = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity()!=null)
                Analytics.with(getActivity()).track("Account Creation Step 1 Clicked");
            continueClick();
        }
    };

    private View.OnClickListener clickListenerShowMeHow = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity()!=null)
                Analytics.with(getActivity()).track("Show Me How 2 Clicked");
            showMeHowClick();
        }
    };

    private View.OnClickListener clickListenerForgotPassword = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            forgotPasswordClick();
        }
    };

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        loadUIComponents();

        Bundle bundle = getArguments();
        // loadUIComponents ran first, so loadPage can write to the views; without arguments
        // nothing is loaded or logged here.
        if (bundle != null) {
            accountObject = bundle.getParcelable(AccountRegistration.class.getSimpleName());
            loadPage();

            if (getActivity()!=null) {
                if (accountObject!=null && !accountObject.isAlreadyRegistered())
                    Analytics.with(getActivity()).screen("Reg - MSISDN Confirmation");
                else
                    Analytics.with(getActivity()).screen("Account Already Exists");
            }
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_stc_createaccount_2;
    }

    /**
     * Same as the arguments path in onInitialize, for a registration pushed in later; params[0]
     * must be an AccountRegistration.
     */
    @Override
    public void update(Object... params) {
        accountObject = (AccountRegistration) params[0];
        loadPage();

        if (getActivity()!=null) {
            if (accountObject!=null && !accountObject.isAlreadyRegistered())
                Analytics.with(getActivity()).screen("Reg - MSISDN Confirmation");
            else
                Analytics.with(getActivity()).screen("Account Already Exists");
        }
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
        txtStep2 = v.findViewById(R.id.txtStepTwo);
        btnContinue = v.findViewById(R.id.btnContinue);
        txtShowMeHow = v.findViewById(R.id.txtShowMe);
        txtForgotPassword = v.findViewById(R.id.txtForgotPassword);
        txtNumber = v.findViewById(R.id.txtNumber);
        ivSelectedNumber = v.findViewById(R.id.ivSelectedNumber);
        defaultSelectedNumberIcon = ivSelectedNumber.getDrawable();

        btnContinue.setOnClickListener(clickListenerContinue);
        txtShowMeHow.setOnClickListener(clickListenerShowMeHow);
        txtForgotPassword.setOnClickListener(clickListenerForgotPassword);
    }

    private void loadPage() {
        // A null accountObject takes the existing-account branch, so the page reads as a login
        // prompt; the forgot-password link is hidden only for new registrations.
        if (accountObject!=null && !accountObject.isAlreadyRegistered()) {
            txtStep2.setText(R.string.createaccount_step2_title);
            txtForgotPassword.setVisibility(View.GONE);
            btnContinue.setText(R.string.generic_continue);
        }
        else {
            txtStep2.setText(R.string.createaccount_accountexists);
            btnContinue.setText(R.string.login);
        }


        // Number and icon are set only with a registration; for null they keep their earlier
        // contents.
        if (accountObject != null) {
            txtNumber.setText(accountObject.getMsisdn());

            // Any type other than VOICE shows the layout's own icon.
            if (accountObject.getType() == AccountRegistration.TYPE.VOICE) {
                ivSelectedNumber.setImageResource(R.drawable.icon_selectednumber_voice);
            } else {
                ivSelectedNumber.setImageDrawable(defaultSelectedNumberIcon);
            }
        }

    }

    private void continueClick() {
        if (getActivity() != null) {
            ActivitySTCCreateAccount activity = (ActivitySTCCreateAccount) getActivity();

            // A null accountObject is handled as an existing account, as in loadPage.
            if (accountObject == null || accountObject.isAlreadyRegistered()) {
                // Login is not opened here; the flag in the result intent is handed back when the
                // activity finishes.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("LOGINOPEN", 1);
                activity.finishWithIntent(resultIntent);
            }
            else {
                activity.goForth();
            }
        }
    }

    private void showMeHowClick() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), WalkthroughActivity.class);
            // The source is passed as its ordinal, so the extra holds an int, not the enum.
            intent.putExtra(WalkthroughActivity.SOURCE.class.getSimpleName(), WalkthroughActivity.SOURCE.CREATEACCOUNT.ordinal());

            // Started from the activity, so the result goes to the activity's onActivityResult,
            // not this fragment's.
            getActivity().startActivityForResult(intent, 2037);
        }
    }

    private void forgotPasswordClick() {
        if (getActivity() != null) {
            ActivitySTCCreateAccount activity = (ActivitySTCCreateAccount) getActivity();

            Intent resultIntent = new Intent();
            // The hosting activity is closed with this flag in the result intent instead of
            // opening password recovery from here.
            resultIntent.putExtra("FORGOTPASSWORDOPEN", 1);
            activity.finishWithIntent(resultIntent);
        }
    }
}
