/*
 * One page of the invite-friend onboarding; it picks its layout from the order argument and
 * mirrors the page order for right-to-left layouts, with no other logic.
 */
package com.selnenia.vivabahrain.fragments;

import android.content.Context;
import android.os.Bundle;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.Environment;

public class FragmentInviteFriendOnBoarding extends FragmentBase {

    private int order = 1;

    @Override
    protected int getContentView() {
        // A missing key reads as 0. In RTL, order 1 shows onboarding3, order 2 stays onboarding2,
        // and any other value, 0 included, shows onboarding1; in LTR that same other value shows
        // onboarding3.
        this.order = getArguments().getInt("order");
        // Pages are mirrored for right-to-left layouts
        if(Environment.isRTL(getContext())) {
            if(this.order == 1)
                return R.layout.fragment_invitefriend_onboarding3;
            else if(this.order == 2)
                return R.layout.fragment_invitefriend_onboarding2;
            else
                return R.layout.fragment_invitefriend_onboarding1;
        }else{
            if(this.order == 1)
                return R.layout.fragment_invitefriend_onboarding1;
            else if(this.order == 2)
                return R.layout.fragment_invitefriend_onboarding2;
            else
                return R.layout.fragment_invitefriend_onboarding3;
        }

    }

    @Override
    protected void onInitialize(Bundle bundle) {
    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    public void update(Object... args) {

    }

    @Override
    protected void onRefreshNeeded() {
    }

    @Override
    protected void onRestoreState(Bundle bundle) {

    }

    @Override
    protected void onSaveState(Bundle bundle) {

    }

}
