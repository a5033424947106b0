/*
 * Starting step of the eKYC flow: tapping Resident or Visitor stores that origin on the shared
 * simOrder, picks the next screen from which order fields are still unset, and then sends a "User
 * Type Clicked" analytics event labelled with the choice. A plan chosen earlier sends either kind
 * of user straight to number selection, except that a visitor holding a postpaid plan gets the
 * error page. Visitors without a plan are forced onto a prepaid line, so they never reach the line
 * type screen.
 */
package com.selnenia.vivabahrain.feature.ekyc2;

import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class ActivityEkyc2GetStarted extends Ekyc2ActivityBase {

    private final OnSingleClickListener clickListenerResident = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            residentClicked();

            Analytics.with(ActivityEkyc2GetStarted.this).track("EKYC - User Type Clicked", new Properties().putValue("Label", "Resident"));

        }
    };

    private final OnSingleClickListener clickListenerVisitor = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            visitorClicked();

            Analytics.with(ActivityEkyc2GetStarted.this).track("EKYC - User Type Clicked", new Properties().putValue("Label", "Visitor"));

        }
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc2_getstarted;

    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.ekyc2_getstarted;
    }

    @Override
    protected void onPostCreate() {
        initialize();
    }

    /* Private Methods */

    private void initialize() {

        findViewById(R.id.llResident).setOnClickListener(clickListenerResident);
        findViewById(R.id.llvisitor).setOnClickListener(clickListenerVisitor);
    }

    private void residentClicked() {
        // The origin is set before any branch, so whichever screen opens next already sees it on
        // the order.
        simOrder.setUserOrigin(SimOrder.UserOrigin.RESIDENT);

        // Checks run in order, so a chosen plan wins even when SIM type or line type is still NA;
        // with no plan, a missing SIM type is asked for before a missing line type.
        if (simOrder.getPlan() != null) {
            openEkyc2ActivityStep(ActivityEkyc2Numbers.class, 2102);
        } else if (simOrder.getSimType().equals(SimOrder.SimType.NA)) {
            openEkyc2ActivityStep(ActivityEkyc2SimTypes.class, 2109);

        } else if (simOrder.getLineType().equals(SimOrder.LineType.NA)) {
            openEkyc2ActivityStep(ActivityEkyc2LineTypes.class, 2100);

        } else {
            openEkyc2ActivityStep(ActivityEkyc2Plans.class, 2101);

        }
    }

    private void visitorClicked() {
        simOrder.setUserOrigin(SimOrder.UserOrigin.VISITOR);

        if (simOrder.getPlan() != null) {
            if (simOrder.getPlan() instanceof SimPostpaidPlan) {
                // A visitor with a postpaid plan cannot continue: the error page opens with both
                // arguments null.
                openEkyc2ErrorPage(null, null);
            } else {
                openEkyc2ActivityStep(ActivityEkyc2Numbers.class, 2102);
            }

        } else {
            // Set before the SIM type check so that the SIM types or plans screen already sees a
            // prepaid line; this is why visitors skip ActivityEkyc2LineTypes.
            simOrder.setLineType(SimOrder.LineType.PREPAID);

            if (simOrder.getSimType().equals(SimOrder.SimType.NA)) {
                openEkyc2ActivityStep(ActivityEkyc2SimTypes.class, 2109);
            } else {
                openEkyc2ActivityStep(ActivityEkyc2Plans.class, 2101);
            }
        }
    }

    @Override
    protected boolean isEkycDataRecoverable() {
        return true;
    }

    @Override
    protected int getCurrentStep() {
        // Always step 1 here, whether or not the user is logged in, unlike the later screens.
        return 1;
    }
}
