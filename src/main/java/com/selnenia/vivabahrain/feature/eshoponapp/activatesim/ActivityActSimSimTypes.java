/*
 * Lets the user choose postpaid voice, prepaid voice or prepaid data for a SIM being activated,
 * after the tutorial screen has validated its scanned code. onPreInitialize reads the scanned code
 * and SIM number from the launching intent, and initialize wires one single-click listener per
 * option. Each listener fills the inherited simOrder with the activate-SIM flow path, line type,
 * SIM type, code and number, then logs the choice to Segment analytics. The next step depends on
 * login state: logged-in users go to ActivityEoaPlans, others to ActivityEkyc2Plans. The order's
 * information is reset when this screen is destroyed.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.activatesim;

import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2Plans;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaPlans;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivityActSimSimTypes extends Ekyc2ActivityBase {

    // Members
    private String simCode = null;
    /**
     * Both come from the intent extras "CODE" and "SIM_NUMBER" and are copied into simOrder
     * whichever option is tapped.
     */
    private String simNumber = null;

    // Click Listeners
    private final OnSingleClickListener clickListenerPostpaid = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            postpaidClicked();

            Analytics.with(ActivityActSimSimTypes.this).track("EKYC - Line Type Clicked",
                    new Properties().putValue("Label", "Postpaid"));
        }
    };

    private final OnSingleClickListener clickListenerPrepaid = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            prepaidClicked();

            Analytics.with(ActivityActSimSimTypes.this).track("EKYC - Line Type Clicked",
                    new Properties().putValue("Label", "Prepaid"));
        }
    };

    private final OnSingleClickListener clickListenerPrepaidData = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            prepaidDataClicked();

            Analytics.with(ActivityActSimSimTypes.this).track("EKYC - Line Type Clicked",
                    new Properties().putValue("Label", "Prepaid Data"));
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_actsim_simtypes;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.actsim_simtype_header;
    }

    @Override
    protected boolean isEkycDataRecoverable() {
        return true;
    }

    @Override
    protected int getCurrentStep() {
        return 1;
    }

    @Override
    protected void onPostCreate() {
        initialize();
    }

    @Override
    protected void onPreInitialize() {
        // A missing intent and a missing CODE extra are both handled as unrecoverable, and the
        // dialog's action finishes the activity.
        if (getIntent() == null || !getIntent().hasExtra("CODE")) {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
        }

        simCode = getIntent().getStringExtra("CODE");
        simNumber = getIntent().getStringExtra("SIM_NUMBER");

        // An empty string counts as missing here, so a code or number of "" also ends in the
        // nonrecoverable error dialog.
        if (simCode == null || simCode.isEmpty() || simNumber == null || simNumber.isEmpty()) {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // resetInformation runs after the base class teardown, so the line and SIM choices made
        // here are discarded once this screen is gone.
        simOrder.resetInformation();
    }

    private void initialize() {
        findViewById(R.id.clPostpaid).setOnClickListener(clickListenerPostpaid);
        findViewById(R.id.clPrepaid).setOnClickListener(clickListenerPrepaid);
        findViewById(R.id.clPrepaidData).setOnClickListener(clickListenerPrepaidData);
    }

    private void postpaidClicked() {
        // Postpaid always pairs with the VOICE SIM type; the three handlers differ only in line
        // type and SIM type.
        simOrder.setFlowPath(SimOrder.FlowPath.ACTIVATE_SIM);
        simOrder.setLineType(SimOrder.LineType.POSTPAID);
        simOrder.setSimType(SimOrder.SimType.VOICE);
        simOrder.setActivateSimCode(simCode);
        simOrder.setActivateSimNumber(simNumber);

        // Logged-in users open ActivityEoaPlans with request code 2132; everyone else opens
        // ActivityEkyc2Plans with 2101.
        if (vivaProfile.isLoggedIn()) {
            openEkyc2ActivityStep(ActivityEoaPlans.class, 2132);

        } else {
            openEkyc2ActivityStep(ActivityEkyc2Plans.class, 2101);
        }
    }

    private void prepaidClicked() {
        simOrder.setFlowPath(SimOrder.FlowPath.ACTIVATE_SIM);
        simOrder.setLineType(SimOrder.LineType.PREPAID);
        simOrder.setSimType(SimOrder.SimType.VOICE);
        simOrder.setActivateSimCode(simCode);
        simOrder.setActivateSimNumber(simNumber);

        if (vivaProfile.isLoggedIn()) {
            openEkyc2ActivityStep(ActivityEoaPlans.class, 2132);

        } else {
            openEkyc2ActivityStep(ActivityEkyc2Plans.class, 2101);
        }
    }

    private void prepaidDataClicked() {
        simOrder.setFlowPath(SimOrder.FlowPath.ACTIVATE_SIM);
        simOrder.setLineType(SimOrder.LineType.PREPAID);
        // Prepaid data is the only option that sets the DATA SIM type; its PREPAID line type is
        // the same as in prepaidClicked.
        simOrder.setSimType(SimOrder.SimType.DATA);
        simOrder.setActivateSimCode(simCode);
        simOrder.setActivateSimNumber(simNumber);

        if (vivaProfile.isLoggedIn()) {
            openEkyc2ActivityStep(ActivityEoaPlans.class, 2132);

        } else {
            openEkyc2ActivityStep(ActivityEkyc2Plans.class, 2101);
        }
    }
}
