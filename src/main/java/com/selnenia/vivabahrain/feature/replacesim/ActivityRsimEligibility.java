/*
 * Shows the SIM replacement eligibility screen on the eSIM eligibility layout without querying
 * eligibility. onCreate sets up the toolbar and components, and then loadEsimEligibility goes
 * straight to the not-eligible state with replacement texts. The action button leads back.
 */
package com.selnenia.vivabahrain.feature.replacesim;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.switchtoesim.ActivitySesimEligibility;

public class ActivityRsimEligibility extends ActivitySesimEligibility {

    private TextView txtHelpfulTipsDesc3;

    @Override
    protected void onCreate() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Replaced below by the replacement title once the components are loaded.
        setActivityToolbarTitle(getString(R.string.mysims_switch_to_esim));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        changeStatusBarColor(R.color.colorwhite, false);

        loadComponents();

        // Looked up before loadEsimEligibility runs, because displayUserNotEligible fills and
        // shows this third tip.
        txtHelpfulTipsDesc3 = findViewById(R.id.txtHelpfulTipsDesc3);
        txtHelpfulTipsDesc3.setVisibility(View.GONE);

        setActivityToolbarTitle(getString(R.string.rsim_title));

        loadEsimEligibility();
    }

    @Override
    protected void loadEsimEligibility() {

        displayUserNotEligible();

    }

    @Override
    protected void displayUserNotEligible() {
        skeletonContent.showOriginal();

        txtEligibilityTitle.setText(R.string.rsim_eligibility_error);
        txtHelpfulTipsDesc.setText(R.string.sesim_not_eligible_helpfult_tip_1);
        txtHelpfulTipsDesc2.setText(R.string.rsim_eligibility_error_desc2);
        txtHelpfulTipsDesc3.setText(R.string.rsim_eligibility_error_desc3);

        txtHelpfulTipsDesc3.setVisibility(View.VISIBLE);
        llCompatibleDevices.setVisibility(View.GONE);

        // Recorded so inherited code sees the not-eligible state.
        eligibilityState = EligibilityState.USER_NOT_ELIGIBLE;

        btnAct.setText(R.string.sesim_home);
        btnAct.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onAct() {

        // The button only goes back, whatever the state.
        goBack();

    }

}
