/*
 * Guest version of the router-selection step in a home broadband order, built on top of
 * ActivityEoaHbbRouters. It accepts an intent only if it carries a session id, a SimOrder and
 * Ekyc2Data, and it loads all three into the shared EoaHbbDataHandler singleton. loadRouters
 * fetches the guest routers from that singleton, keeps the device-discount and cashback flags, and
 * shows the routers and shared-SIM options. goToHbbPromos passes those flags and the cashback
 * amount on to the promos screen. On each resume, the order is halted if more than 15 minutes have
 * passed since startDate, which is reset after every successful load.
 */
package com.selnenia.vivabahrain.feature.home5gbb;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbData;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbDataHandler;

import java.util.Date;

public class ActivityEoaGuestHbbRouters extends ActivityEoaHbbRouters {

    /**
     * Set when the activity is constructed and set again after each successful router load, so the
     * timeout in onResume counts from the latest data fetch.
     */
    private Date startDate = new Date();
    @Override
    protected void onResume() {
        super.onResume();

        // Check that the user has not gone 15 minutes inactive
        if (new Date().getTime() - startDate.getTime()> 15 * 60 * 1000) {
            handleTimeout();
        }
    }


    @Override
    protected boolean checkValidIntent(){
        // Checks only that the three extras are present, not that their values are non-null. The
        // getIntent() null check comes first so the hasExtra calls cannot run on null.
        return getIntent()!=null && getIntent().hasExtra("SimOrder") && getIntent().hasExtra("Ekyc2Data") && getIntent().hasExtra("SESSIONID");
    }
    @Override
    protected void initialize() {
        super.initialize();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        String sessionId = getIntent().getStringExtra("SESSIONID");
        SimOrder simOrder = getIntent().getParcelableExtra("SimOrder");
        Ekyc2Data ekyc2Data = getIntent().getParcelableExtra("Ekyc2Data");

        // The singleton must be seeded here before goToHbbPromos runs, because that method reads
        // Ekyc2Data back from it rather than from the intent.
        EoaHbbDataHandler.getInstance().initialize(
                sessionId,
                simOrder,
                ekyc2Data);

        findViewById(R.id.appBarLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.colorwhite));
        ((TextView)findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colortext));

        // Set up progress
        findViewById(R.id.clStepProgress).setVisibility(View.GONE);
        findViewById(R.id.viewProgressLoggedIn).setVisibility(View.INVISIBLE);
        findViewById(R.id.viewProgressGuest).setVisibility(View.VISIBLE);
    }


    @Override
    protected void setProgressStep() {
        // The first two step labels get the active shape and the last two the remaining shape;
        // only the first connector uses the primary colour.
        View progressView = findViewById(R.id.viewProgressGuest);

        progressView.findViewById(R.id.llOne).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        progressView.findViewById(R.id.llTwo).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));
        progressView.findViewById(R.id.llThree).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));

        progressView.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        progressView.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        progressView.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
        progressView.findViewById(R.id.txtFour).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
    }


    @Override
    protected void loadRouters() {
        showSkeletons();
        EoaHbbDataHandler.getInstance().getEoaGuestHbbPlanRouters(this, new EoaHbbDataHandler.IEoaHbbDataListener<EoaHbbData>() {
            @Override
            public void onSuccess(EoaHbbData eoaHbbData) {
                // Resets the inactivity clock so the 15-minute check restarts from this load.
                ActivityEoaGuestHbbRouters.this.startDate = new Date();
                findViewById(R.id.llButtons).setVisibility(View.VISIBLE);
                disableButtonAct(btnAct);

                // Stored in inherited fields; goToHbbPromos reads both when it builds the promos
                // intent.
                hasEligibleDiscountedevices = eoaHbbData.hasEligibleDiscountedDevices();
                supportsHbbCashback = eoaHbbData.supportsHbbCashback();

                showRouters(eoaHbbData.getRouters());
                showSharedSimsOptions(eoaHbbData.getSharedSimPrice(),
                        eoaHbbData.getCountFreeSharedSims(),
                        eoaHbbData.getCountMaxSharedSims());
            }

            @Override
            public void onError(DataResult dataResult) {
            }
        });
    }

    @Override
    protected void goToHbbPromos(){
        boolean hasCashback = supportsHbbCashback;

        Intent returnIntent = new Intent(ActivityEoaGuestHbbRouters.this, ActivityEoaGuestHbbPromos.class);
        returnIntent.putExtra("WITH_DISCOUNTED_DEVICES", hasEligibleDiscountedevices);
        returnIntent.putExtra("WITH_CASHBACK", hasCashback);
        returnIntent.putExtra("CASHBACK", EoaHbbDataHandler.getInstance().getEkyc2data().getCashbackAmount());
        // Request code 2203 identifies the promos screen's result when it comes back to this
        // activity.
        startActivityForResult(returnIntent, 2203);
    }


    private void handleTimeout() {
        // Delegates to the inherited haltOrder.
        this.haltOrder();
    }
}
