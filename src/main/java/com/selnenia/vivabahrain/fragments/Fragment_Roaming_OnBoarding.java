/*
 * Shows one page of a four-step roaming onboarding, picking its layout from the order argument and
 * reversing the page order for right-to-left locales. The start button is wired only on the page
 * whose order maps to the fourth layout, and it ends onboarding through the hosting
 * Activity_Roaming_OnBoarding.
 */
package com.selnenia.vivabahrain.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selnenia.vivabahrain.Activity_Roaming_OnBoarding;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.Environment;

public class Fragment_Roaming_OnBoarding extends FragmentBase {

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
                    // The instanceof check means the button does nothing when the fragment is
                    // detached or hosted by another activity.
                    if (getActivity() != null && getActivity() instanceof Activity_Roaming_OnBoarding) {
                        ((Activity_Roaming_OnBoarding) getActivity()).endOnBoarding();
                    }
                }
            });
        }
    }

    /**
     * Reads order from the arguments and maps it to a layout, with right-to-left reversing the
     * mapping; for example, order 1 gives layout 4. A missing key makes getInt return 0, which
     * falls to the default branch: layout 4 left-to-right, layout 1 right-to-left.
     */
    @Override
    protected int getContentView() {
        Bundle bundle = getArguments();
        order = bundle.getInt("order");
        if (Environment.isRTL(getContext())) {
            switch (order) {
                case 1:
                    return R.layout.fragment_roaming_onboarding4;
                case 2:
                    return R.layout.fragment_roaming_onboarding3;
                case 3:
                    return R.layout.fragment_roaming_onboarding2;
                default:
                    return R.layout.fragment_roaming_onboarding1;
            }
        } else {
            switch (order) {
                case 1:
                    return R.layout.fragment_roaming_onboarding1;
                case 2:
                    return R.layout.fragment_roaming_onboarding2;
                case 3:
                    return R.layout.fragment_roaming_onboarding3;
                default:
                    return R.layout.fragment_roaming_onboarding4;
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
}
