/*
 * Shows one page of a four-step app onboarding, picking its layout from the order argument and
 * reversing the page order for right-to-left locales. The start button is wired only on the page
 * whose order maps to the fourth layout, and it ends onboarding through the hosting
 * Activity_App_OnBoarding.
 */
package com.selnenia.vivabahrain.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selnenia.vivabahrain.Activity_App_OnBoarding;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.Environment;

public class Fragment_App_OnBoarding extends FragmentBase {

    private int order = 1; // step (1 to 4)
    private Button btnStart = null;

    /**
     * lastPos is the order that getContentView maps to the fourth layout: 4 left-to-right, 1
     * right-to-left. order is filled from the arguments in getContentView; if that has not run
     * yet, the default 1 is compared.
     */
    @Override
    protected void onInitialize(Bundle savedInstanceState) {

        int lastPos = 4;
        if (Environment.isRTL(getContext())) {
            lastPos = 1;
        }
        if (order == lastPos) {
            btnStart = v.findViewById(R.id.btnStart);
            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTheLastScreen();
                }
            });
        }
    }

    /**
     * Reads order from the arguments and maps it to a layout, with right-to-left reversing the
     * mapping; for example, order 3 gives layout 2. A missing key makes getInt return 0, which
     * falls to the default branch: layout 4 left-to-right, layout 1 right-to-left.
     */
    @Override
    protected int getContentView() {
        Bundle bundle = getArguments();
        order = bundle.getInt("order");
        if (Environment.isRTL(getContext())) {
            switch (order) {
                case 1:
                    return R.layout.fragment_app_onboarding4;
                case 2:
                    return R.layout.fragment_app_onboarding3;
                case 3:
                    return R.layout.fragment_app_onboarding2;
                default:
                    return R.layout.fragment_app_onboarding1;
            }
        } else {
            switch (order) {
                case 1:
                    return R.layout.fragment_app_onboarding1;
                case 2:
                    return R.layout.fragment_app_onboarding2;
                case 3:
                    return R.layout.fragment_app_onboarding3;
                default:
                    return R.layout.fragment_app_onboarding4;
            }
        }
    }

    @Override
    protected void onInitializeListeners(Context appContext) {}

    @Override
    protected void onRestoreState(Bundle bundle) {}

    @Override
    protected void onSaveState(Bundle bundle) {}

    @Override
    public void update(Object... args) {}

    @Override
    protected void onRefreshNeeded() {}

    /**
     * The instanceof check means the button does nothing when the fragment is detached or hosted
     * by another activity.
     */
    private void onTheLastScreen() {
        if (getActivity() != null && getActivity() instanceof Activity_App_OnBoarding) {
            ((Activity_App_OnBoarding) getActivity()).endOnBoarding();
        }
    }
}
