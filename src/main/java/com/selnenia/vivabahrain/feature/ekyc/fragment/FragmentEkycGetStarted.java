/*
 * Shows the start screen of the eKYC flow, where tapping the visitor option tells the host
 * activity to move forward with the VISITOR user origin and records which user type was chosen.
 */
package com.selnenia.vivabahrain.feature.ekyc.fragment;

import android.os.Bundle;
import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class FragmentEkycGetStarted extends FragmentEkycBase {

    public FragmentEkycGetStarted(final IEkycActivity iEkycActivity) {
        super(iEkycActivity);
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_ekyc_getstarted;
    }

    @Override
    protected void onInitialize(final Bundle savedInstanceState) {
        loadComponents();

        // The visitor row is the only control on this screen that gets a listener.
        v.findViewById(R.id.llvisitor).setOnClickListener(clickListenerVisitor);
    }

    @Override
    protected void updateUI() {

    }

    private void visitorClick() {
        // The host is told to advance first; the analytics event is only sent afterwards, and only
        // when the fragment still has a context.
        activityCallBack.moveForward(FragmentEkycGetStarted.this.getClass(),
                Order.UserOrigin.VISITOR);

        if (getContext() != null) {
            Analytics.with(getContext())
                    .track("EKYC - User Type Clicked", new Properties()
                            .putValue("Label", "Visitor to Bahrain"));
        }

    }

    private void loadComponents() {

    }

    private final View.OnClickListener clickListenerVisitor = view -> {
        visitorClick();
    };

}
