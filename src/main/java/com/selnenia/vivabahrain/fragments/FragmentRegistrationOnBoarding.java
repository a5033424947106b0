/*
 * Shows one page of a three-page registration onboarding sequence, picking its layout from the
 * "order" argument and sizing its square icon to at most a third of the screen height.
 */
package com.selnenia.vivabahrain.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.Environment;

public class FragmentRegistrationOnBoarding extends FragmentBase {
    private int order = 1;
    private View rlIcon = null;

    @Override
    protected int getContentView() {
        // The arguments must include "order". A missing key reads as 0, which falls to the last
        // branch.
        Bundle bundle = getArguments();
        order = bundle.getInt("order");
        // Right-to-left mirrors the mapping: order 1 gets layout 3, order 2 keeps layout 2, and
        // any other value gets layout 1.
        if (Environment.isRTL(getContext())) {
            if (order == 1) return R.layout.fragment_registration_onboarding3;
            else if (order == 2) return R.layout.fragment_registration_onboarding2;
            else  return R.layout.fragment_registration_onboarding1;
        } else {
            if (order == 1) return R.layout.fragment_registration_onboarding1;
            else if (order == 2) return R.layout.fragment_registration_onboarding2;
            else return R.layout.fragment_registration_onboarding3;
        }
    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        rlIcon =rootView.findViewById(R.id.rlIcon);

        int iconSize = (int) getContext().getResources().getDimension(R.dimen.register_onboarding_image_width);
        // Caps the icon at a third of the screen height. For example, a 300 px dimension on an 810
        // px tall screen gives a cap of 270, so the icon is 270 by 270.
        int deviceThird = Environment.getScreenSize(getContext()).y / 3;
        if (iconSize > deviceThird) iconSize = deviceThird;

        // The cast requires rlIcon's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams)rlIcon.getLayoutParams();
        layoutParam.height = iconSize;
        layoutParam.width = iconSize;
        rlIcon.setLayoutParams(layoutParam);
    }

    @Override
    protected void onRefreshNeeded() {

    }

    @Override
    public void update(Object... object) {

    }
}
