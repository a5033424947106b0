/*
 * Guest-checkout screen for choosing a mobile broadband plan, built on the shared select router.
 * It restyles the toolbar and swaps in the guest progress bar, and it disables the cart icon.
 * Going home ends the order. Adding to the cart goes through the handler singleton, which reports
 * progress and errors back to this screen. On success it records the order's number-reservation
 * state and opens the guest mobile-number screen.
 */
package com.selnenia.vivabahrain.feature.mbb4g;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.home5gbb.ActivityEoaGuestMobileNumber;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbDataHandler;

public class ActivityEoaGuestMbbSelectRouter extends ActivityEoaMbbSelectRouter {
    @Override
    protected void onCreate() {
        super.onCreate();
        // The listener is cleared so the cart icon does nothing for guests; the null check covers
        // layouts that have no cart icon.
        if (findViewById(R.id.ivCart) != null)
            findViewById(R.id.ivCart).setOnClickListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void goBackHomeAndRefresh() {
        // Going back home ends the order through haltOrder instead of the parent's handling.
        haltOrder();
    }

    @Override
    protected void initialize() {
        super.initialize();
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        findViewById(R.id.appBarLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.colorwhite));
        ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colortext));
        // Only the guest progress bar is shown, so the step styling in setProgressStep, which
        // targets viewProgressGuest, is the one the user sees.
        findViewById(R.id.viewProgressLoggedIn).setVisibility(View.INVISIBLE);
        findViewById(R.id.viewProgressGuest).setVisibility(View.VISIBLE);

    }

    @Override
    protected void setProgressStep() {
        View v = findViewById(R.id.viewProgressGuest);
        // Step one's connector gets the primary color and the later two the border color; steps
        // one and two use the active shape, and three and four the remaining shape.
        v.findViewById(R.id.llOne).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        v.findViewById(R.id.llTwo).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));
        v.findViewById(R.id.llThree).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));
        v.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        v.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        v.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
        v.findViewById(R.id.txtFour).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
    }

    @Override
    protected void addToCart(boolean isVas) {
        // The first callback forwards progress and error events to this activity's own progress
        // display and error handling.
        EoaHbbDataHandler.getInstance().addEoaGuestMbbToCart(new IEkycApiHandler() {
            @Override
            public void onProgress() {
                ActivityEoaGuestMbbSelectRouter.this.displayProgress();
            }

            @Override
            public void onEndProgress() {
                ActivityEoaGuestMbbSelectRouter.this.hideProgress();
            }

            @Override
            public <T> void onError(DataResult result, Class<T> type, String msgTag) {
                ActivityEoaGuestMbbSelectRouter.this.onError(result, type, msgTag);
            }

            @Override
            public void onDataError() {

            }
        }, new EoaHbbDataHandler.IEoaHbbDataListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                // The order is saved first, then a background thread marks the sim order as
                // NUMBER_RESERVATION and stores its JSON in the session, so a restored session
                // resumes at number reservation.
                EoaHbbDataHandler.getInstance().saveHbbOrder();
                new Thread(() -> {
                    EoaHbbDataHandler.getInstance().getSimOrder().setState(SimOrder.State.NUMBER_RESERVATION);
                    DataAccess.getInstance().saveEkyc2SimOrderSession(
                            EoaHbbDataHandler.getInstance().getSimOrder().toJSONString(SimOrder.State.NUMBER_RESERVATION)
                    );
                }).start();
                Intent intent = new Intent(ActivityEoaGuestMbbSelectRouter.this, ActivityEoaGuestMobileNumber.class);
                // Request code 2156 identifies this launch when the mobile-number screen returns
                // its result.
                ActivityEoaGuestMbbSelectRouter.this.startActivityForResult(intent, 2156);
            }

            @Override
            public void onError(DataResult result) {

            }
        });
    }
}
