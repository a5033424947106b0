/*
 * Guest variant of the home broadband device picker: it restyles the screen for guests, loads the
 * guest plan devices and sends the chosen device, or none, into the guest cart. A session timer in
 * startDate begins when the activity is constructed and restarts when the device list loads.
 * onResume halts the order once more than fifteen minutes have passed. Add and skip both end in
 * addToCart, which on success saves the order, persists it at the number reservation step and
 * opens the mobile number screen.
 */
package com.selnenia.vivabahrain.feature.home5gbb;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbDataHandler;
import com.selnenia.vivabahrain.feature.home5gbb.element.BottomSheetPromoCashback;
import com.selnenia.vivabahrain.feature.home5gbb.model.HBBDevice;

import java.util.ArrayList;
import java.util.Date;

public class ActivityEoaGuestHbbDevices extends ActivityEoaHbbDevices {

    /**
     * Millisecond timestamp marking the start of the guest session timer, reset after each
     * successful device load.
     */
    private long startDate;

    public ActivityEoaGuestHbbDevices(){
        startDate = new Date().getTime();
    }

    @Override
    protected void onResume() {
        super.onResume();

        long currentDate = new Date().getTime();

        // The guest session expires after 15 minutes
        if ((currentDate - startDate) > 15*60*1000) {
            handleTimeout();
        }
    }

    @Override
    protected void initialize() {
        super.initialize();

        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        findViewById(R.id.appBarLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.colorwhite));

        ((TextView)findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colortext));
        ((TextView)findViewById(R.id.txtToolbarSkip)).setTextColor(ContextCompat.getColor(this, R.color.colortext));

        findViewById(R.id.clStepProgress).setVisibility(View.GONE);
        // Only the guest progress bar is shown. The logged-in bar is INVISIBLE, so it keeps its
        // layout space, while the step header is GONE.
        findViewById(R.id.viewProgressLoggedIn).setVisibility(View.INVISIBLE);
        findViewById(R.id.viewProgressGuest).setVisibility(View.VISIBLE);
    }

    @Override
    protected void setProgressStep() {
        View progressView = findViewById(R.id.viewProgressGuest);
        // Marks the first connector as done and the second and third as pending. Steps one and two
        // are drawn as reached, and steps three and four as remaining.
        progressView.findViewById(R.id.llOne).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        progressView.findViewById(R.id.llTwo).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));
        progressView.findViewById(R.id.llThree).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));

        progressView.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        progressView.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        progressView.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
        progressView.findViewById(R.id.txtFour).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
    }

    @Override
    protected void loadDevices(){
        showSkeletons();
        EoaHbbDataHandler.getInstance().getEoaGuestHbbPlanDevices(ActivityEoaGuestHbbDevices.this, new EoaHbbDataHandler.IEoaHbbDataListener<ArrayList<HBBDevice>>() {
            @Override
            public void onSuccess(ArrayList<HBBDevice> data) {
                // Restarting the timer here makes the fifteen minutes count from when the devices
                // arrived, not from when loading began.
                startDate = new Date().getTime();

                findViewById(R.id.llButtons).setVisibility(View.VISIBLE);
                disableButtonAct(btnAct);
                showDevices(data);
            }

            @Override
            public void onError(DataResult result) {

            }
        });
    }

    @Override
    protected void onAddClicked() {
        // The choice is stored on the shared handler before the cart call; the skip paths store
        // null instead.
        EoaHbbDataHandler.getInstance().setSelectedDevice(selectedDevice);
        addToCart();
    }

    @Override
    protected void onSkipClicked() {
        // With cashback, a sheet asks the user to choose. Continuing sets the cashback promo as
        // (1, cashbackValue) and adds to the cart, while cancelling clears the device and adds to
        // the cart without setting the promo.
        if(withCashback){
            BottomSheetPromoCashback bottomSheetPromoCashback = new BottomSheetPromoCashback(ActivityEoaGuestHbbDevices.this, true);
            bottomSheetPromoCashback.display(new BottomSheetPromoCashback.IBottomSheetDialogPromoCashback() {
                @Override
                public void onContinue() {
                    EoaHbbDataHandler.getInstance().setCashbackPromo(1, cashbackValue);
                    addToCart();
                }

                @Override
                public void onCancel() {
                    EoaHbbDataHandler.getInstance().setSelectedDevice(null);
                    addToCart();
                }
            });
        }else{
            EoaHbbDataHandler.getInstance().setSelectedDevice(null);
            addToCart();
        }
    }

    private void addToCart(){
        EoaHbbDataHandler.getInstance().addEoaGuestHbbToCart(new IEkycApiHandler() {
            @Override
            public void onProgress() {
                displayProgress();
            }

            @Override
            public void onEndProgress() {
                hideProgress();
            }

            @Override
            public void onDataError() {

            }

            @Override
            public <T> void onError(DataResult result, Class<T> type, String methodName) {
                ActivityEoaGuestHbbDevices.this.onError(result, type, methodName);
            }
        }, new EoaHbbDataHandler.IEoaHbbDataListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                // The order is saved first. The background thread then marks the shared SimOrder
                // as NUMBER_RESERVATION and stores its JSON as the session, while the next screen
                // opens without waiting for it.
                EoaHbbDataHandler.getInstance().saveHbbOrder();
                new Thread(() -> {
                    SimOrder simOrder = EoaHbbDataHandler.getInstance().getSimOrder();
                    simOrder.setState(SimOrder.State.NUMBER_RESERVATION);
                    DataAccess.getInstance().saveEkyc2SimOrderSession(EoaHbbDataHandler.getInstance().getSimOrder().toJSONString(SimOrder.State.NUMBER_RESERVATION));
                }).start();

                ecomSegmentProductAdded();

                Intent intent = new Intent(ActivityEoaGuestHbbDevices.this, ActivityEoaGuestMobileNumber.class);
                // Request code 2156 identifies the return from the mobile number screen.
                startActivityForResult(intent, 2156);
            }

            @Override
            public void onError(DataResult result) {

            }
        });
    }

    private void handleTimeout(){
        haltOrder();
    }
}
