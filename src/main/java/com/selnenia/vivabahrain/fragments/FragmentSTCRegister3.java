/*
 * The set-password step of registration, built on FragmentSTCBasePassword. update stores the
 * AccountRegistration and records an analytics event. containsMSISDN lets the base refuse a
 * password that contains the line number, and setPassword hands the accepted password to
 * ActivitySTCCreateAccount.goForth.
 */
package com.selnenia.vivabahrain.fragments;

import com.selnenia.vivabahrain.ActivitySTCCreateAccount;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentSTCBasePassword;
import com.selnenia.vivabahrain.data.AccountRegistration;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

//Reg- Set Password
public class FragmentSTCRegister3 extends FragmentSTCBasePassword {
    //data
    private AccountRegistration accountObject = null;


    @Override
    protected void segmentOnContinue() {
        if (getActivity()==null) return;

        Analytics.with(getActivity()).track("Account Creation Step 3 Clicked", new Properties()
                .putValue("screen_name", "Reg - Set Password"));
    }

    @Override
    protected void setPassword(String password) {
        if (getActivity()==null) return;

        ((ActivitySTCCreateAccount) getActivity()).goForth(password);
    }

    @Override
    protected boolean containsMSISDN(String password) {
        // This is a substring match, so msisdn "36001234" with password "pw36001234" gives true; a
        // null msisdn never matches.
        if (accountObject.getMsisdn() != null && password.contains(accountObject.getMsisdn())){
            return true;
        }
        return false;
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_stc_register_3;
    }

    @Override
    public void update(Object... data) {
        // The account is kept even when the fragment is detached; only the analytics call depends
        // on the activity.
        accountObject = (AccountRegistration) data[0];

        // Unlike the other steps, this screen is recorded with track rather than screen, and
        // without a screen_name property.
        if (getActivity()==null) return;

        // notify screen loaded
        Analytics.with(getActivity()).track("Reg - Set password");
    }

}
