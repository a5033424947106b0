/*
 * Line type step: choosing postpaid or prepaid writes it to the shared simOrder and moves on.
 * Postpaid goes to the SIM types screen when the SIM type is still NA and to plans otherwise,
 * while prepaid always goes to plans without checking the SIM type. Each tap also sends a "Line
 * Type Clicked" analytics event with the chosen label.
 */
package com.selnenia.vivabahrain.feature.ekyc2;

import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivityEkyc2LineTypes extends Ekyc2ActivityBase {

    private final OnSingleClickListener clickListenerPostpaid = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
           postpaidClicked();

            Analytics.with(ActivityEkyc2LineTypes.this).track("EKYC - Line Type Clicked", new Properties().putValue("Label", "Postpaid"));
        }
    };

    private final OnSingleClickListener clickListenerPrepaid = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            prepaidClicked();

            Analytics.with(ActivityEkyc2LineTypes.this).track("EKYC - Line Type Clicked", new Properties().putValue("Label", "Prepaid"));

        }
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc2_linetypes;
    }

    @Override
    protected void onPreInitialize() {
        // The text views are looked up inside viewPrepaid, so only the prepaid card's texts are
        // replaced here; the postpaid card is left as its layout gives it.
        View viewPrepaid = findViewById(R.id.viewPrepaid);
        ((TextView)viewPrepaid.findViewById(R.id.txtLineType)).setText(R.string.ekyc2_linetypes_prepaid);
        ((TextView)viewPrepaid.findViewById(R.id.txtLineTypeDesc)).setText(R.string.ekyc2_linetypes_prepaid_desc);
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.ekyc2_linetypes;
    }

    @Override
    protected void onPostCreate() {
        initialize();

    }

    /** Private Methods */

    private void initialize() {

        findViewById(R.id.viewPostpaid).setOnClickListener(clickListenerPostpaid);
        findViewById(R.id.viewPrepaid).setOnClickListener(clickListenerPrepaid);

    }

    private void postpaidClicked() {
        simOrder.setLineType(SimOrder.LineType.POSTPAID);

        // Postpaid needs a SIM type before plans: SIM type NA opens ActivityEkyc2SimTypes, any
        // other value opens ActivityEkyc2Plans.
        if (simOrder.getSimType().equals(SimOrder.SimType.NA)) {
            openEkyc2ActivityStep(ActivityEkyc2SimTypes.class, 2109);

        } else {
            openEkyc2ActivityStep(ActivityEkyc2Plans.class, 2101);

        }

    }

    private void prepaidClicked() {
        simOrder.setLineType(SimOrder.LineType.PREPAID);

        // Prepaid skips the SIM type check, so plans open even when the SIM type is still NA.
        openEkyc2ActivityStep(ActivityEkyc2Plans.class, 2101);

    }

    /** END ** Private Methods */

    /** Override Ekyc2ActivityBase Methods */

    @Override
    protected boolean isEkycDataRecoverable() {
        return true;
    }

    @Override
    protected int getCurrentStep() {
        // Logged-in users report step 3 and guests step 1, so the step number depends on
        // vivaProfile at the moment it is asked.
        if(vivaProfile.isLoggedIn())
            return 3;
        else
            return 1;
    }

    /** END ** Override Ekyc2ActivityBase Methods */
}
