/*
 * The step 1 screen of the SIM choice. It copies the line type and user origin from an optional
 * SimOrder extra onto the shared simOrder, then lets the user pick a data or voice SIM. Each
 * choice sets the SIM type, records an analytics event with its label, and opens the plans step
 * when the line type is prepaid or postpaid, or the line-types step otherwise.
 */
package com.selnenia.vivabahrain.feature.ekyc2;

import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivityEkyc2SimTypes extends Ekyc2ActivityBase {
    /**
     * Each listener runs the navigation method first and tracks the event after it, so a subclass
     * that overrides dataSimClicked or voiceSimClicked still gets the analytics call.
     */
    private final OnSingleClickListener clickListenerDataSim = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            dataSimClicked();

            Properties properties = new Properties().putValue("Label", "Data SIM");
            Analytics.with(ActivityEkyc2SimTypes.this).track("EKYC - Sim Type Clicked", properties);
        }
    };
    private final OnSingleClickListener clickListenerVoiceSim = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            voiceSimClicked();

            Properties properties = new Properties().putValue("Label", "Voice SIM");
            Analytics.with(ActivityEkyc2SimTypes.this).track("EKYC - Sim Type Clicked", properties);
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc2_simtypes;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.ekyc2_linetypes;
    }

    @Override
    protected void onPostCreate() {
        if (getIntent() != null) {
            if (getIntent().hasExtra("SimOrder")) {
                // Only lineType and userOrigin are taken from the extra; this.simOrder keeps its
                // own values for everything else.
                SimOrder simOrder = getIntent().getParcelableExtra("SimOrder");

                if (simOrder != null) {
                    this.simOrder.setLineType(simOrder.getLineType());
                    this.simOrder.setUserOrigin(simOrder.getUserOrigin());
                }
            }
        }

        initialize();
    }

    @Override
    protected boolean isEkycDataRecoverable() {
        return true;
    }

    @Override
    protected int getCurrentStep() {
        return 1;
    }

    protected void initialize() {
        findViewById(R.id.llDataSim).setOnClickListener(clickListenerDataSim);
        findViewById(R.id.llVoiceSim).setOnClickListener(clickListenerVoiceSim);
    }

    protected void dataSimClicked() {
        simOrder.setSimType(SimOrder.SimType.DATA);
        // Prepaid and postpaid both open the plans step with request code 2101, and any other line
        // type opens line-type selection with 2100. The SIM type is set before this check so the
        // next screen sees it.
        if (simOrder.getLineType().equals(SimOrder.LineType.PREPAID)) {
            openEkyc2ActivityStep(ActivityEkyc2Plans.class, 2101);
        } else if (simOrder.getLineType().equals(SimOrder.LineType.POSTPAID)) {
            openEkyc2ActivityStep(ActivityEkyc2Plans.class, 2101);
        } else {
            openEkyc2ActivityStep(ActivityEkyc2LineTypes.class, 2100);
        }
    }

    protected void voiceSimClicked() {
        simOrder.setSimType(SimOrder.SimType.VOICE);
        // Routing is the same as in dataSimClicked and differs only in the SIM type stored.
        if (simOrder.getLineType().equals(SimOrder.LineType.PREPAID)) {
            openEkyc2ActivityStep(ActivityEkyc2Plans.class, 2101);
        } else if (simOrder.getLineType().equals(SimOrder.LineType.POSTPAID)) {
            openEkyc2ActivityStep(ActivityEkyc2Plans.class, 2101);
        } else {
            openEkyc2ActivityStep(ActivityEkyc2LineTypes.class, 2100);
        }
    }
}
