/*
 * The new-password step of the reset flow, built on FragmentSTCBasePassword. update stores the
 * AccountReset and logs the screen view. containsMSISDN lets the base reject a password that
 * embeds the line number, and setPassword forwards the chosen password to
 * ActivitySTCForgotPassword.goForth.
 */
package com.selnenia.vivabahrain.fragments;

import com.selnenia.vivabahrain.ActivitySTCForgotPassword;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentSTCBasePassword;
import com.selnenia.vivabahrain.data.AccountReset;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

//RP- Reset password
public class FragmentSTCForgotPassword4 extends FragmentSTCBasePassword {
    //data
    private AccountReset accountObject = null;

    @Override
    protected void segmentOnContinue() {
        if (getActivity()==null) return;

        Analytics.with(getActivity()).track("Reset Password Step 4 Clicked", new Properties()
                .putValue("screen_name", "RP - Reset password"));
    }

    @Override
    protected void setPassword(String password) {
        if (getActivity() == null) return;

        ((ActivitySTCForgotPassword) getActivity()).goForth(password);
    }

    @Override
    protected boolean containsMSISDN(String password) {
        // This is a plain substring test, so msisdn "36001234" with password "x36001234y" gives
        // true; a null msisdn always gives false.
        if (accountObject.getMsisdn() != null && password.contains(accountObject.getMsisdn())) {
            return true;
        }
        return false;
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_stc_forgot_password_4;
    }

    @Override
    public void update(Object... data) {
        // The account is stored before the attachment check, so it is kept even when no activity
        // is present and the analytics call is skipped.
        accountObject = (AccountReset) data[0];

        if (getActivity() == null) return;

        // notify screen loaded
        Analytics.with(getActivity()).screen("RP - Reset password");
    }
}
