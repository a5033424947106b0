/*
 * Shows the admin-confirmation step of account creation, displaying the admin MSISDN when the
 * registration has one and otherwise the account's own MSISDN. Views and listeners are bound in
 * onInitialize, and update then fills the number and icon from the AccountRegistration it receives
 * and logs the screen. Continue advances the hosting ActivitySTCCreateAccount through goForth, and
 * the link opens an information dialog.
 */
package com.selnenia.vivabahrain.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.vivabahrain.ActivitySTCCreateAccount;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.AccountRegistration;
import com.segment.analytics.Analytics;

public class FragmentSTCCreateAccount3 extends FragmentBase {

    private Button btnContinue = null;
    private View txtWhatCanAdminDo = null;
    private TextView txtNumber = null;
    private ImageView ivSelectedNumber = null;
    /**
     * Layout's own icon, kept so a non-voice registration can restore it after a voice one
     * replaced it.
     */
    private Drawable defaultSelectedNumberIcon = null;

    /**
     * Only set by update; continueClick does not read it.
     */
    AccountRegistration accountObject = null;

    private View.OnClickListener clickListenerContinue = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity()!=null)
                Analytics.with(getActivity()).track("Account Creation Step 1 (Admin) Clicked");
            continueClick();
        }
    };

    private View.OnClickListener clickListenerAdminCapabilities = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAdminCapabilities();
        }
    };

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        // Views must be bound here before update runs, since update writes to txtNumber and
        // ivSelectedNumber without null checks.
        btnContinue = v.findViewById(R.id.btnContinue);
        txtWhatCanAdminDo = v.findViewById(R.id.txtWhy);
        txtNumber = v.findViewById(R.id.txtNumber);
        ivSelectedNumber = v.findViewById(R.id.ivSelectedNumber);
        defaultSelectedNumberIcon = ivSelectedNumber.getDrawable();

        btnContinue.setOnClickListener(clickListenerContinue);
        txtWhatCanAdminDo.setOnClickListener(clickListenerAdminCapabilities);
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_stc_createaccount_3;
    }

    @Override
    public void update(Object... params) {
        // params[0] must be an AccountRegistration; null is allowed and leaves the number and icon
        // unchanged but still logs the screen.
        accountObject = (AccountRegistration) params[0];

        if (accountObject != null) {
            // With hasAdmin true, the admin MSISDN is shown in place of the account's own.
            if (accountObject.hasAdmin())
                txtNumber.setText(accountObject.getAdminMSISDN());
            else
                txtNumber.setText(accountObject.getMsisdn());

            if (accountObject.getType() == AccountRegistration.TYPE.VOICE) {
                ivSelectedNumber.setImageResource(R.drawable.icon_selectednumber_voice);
            } else {
                ivSelectedNumber.setImageDrawable(defaultSelectedNumberIcon);
            }
        }

        if (getActivity()!=null) {
            Analytics.with(getActivity()).screen("Reg - Admin Confirmation");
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

    private void continueClick() {
        if (getActivity() != null) {
            ActivitySTCCreateAccount activity = (ActivitySTCCreateAccount) getActivity();
            // No data is passed forward; the step only confirms and moves on.
            activity.goForth();
        }

    }

    private void showAdminCapabilities() {
        // The dialog is shown only when the host extends ActionBarActivityBase; otherwise the tap
        // does nothing.
        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase)
            ((ActionBarActivityBase) getActivity()).displaySTCDialog(getString(R.string.createaccount_step3_link), getString(R.string.account_admin_whatcando), R.string.generic_ok);
    }
}
