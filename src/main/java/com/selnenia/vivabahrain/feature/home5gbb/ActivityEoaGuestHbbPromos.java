/*
 * Guest variant of the home broadband promo screen. It sets up a guest toolbar and halts the order
 * on a back-home request, or when the screen is resumed more than fifteen minutes after the
 * activity was created. It routes the user either to the guest device picker with cashback or
 * straight into the guest cart. A successful cart add saves the order, persists it at the number
 * reservation step and opens the mobile number screen, as the guest device picker does.
 */
package com.selnenia.vivabahrain.feature.home5gbb;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbDataHandler;
import com.selnenia.vivabahrain.feature.home5gbb.element.BottomSheetPromoCashback;

import java.util.Date;

public class ActivityEoaGuestHbbPromos extends ActivityEoaHbbPromos {

    /**
     * Fixed at construction and never reset, so the fifteen-minute limit counts from when this
     * screen was created.
     */
    private final long startDate;

    public ActivityEoaGuestHbbPromos(){
        startDate = new Date().getTime();
    }

    @Override
    public void goBackHomeAndRefresh() {
        // Going back home ends the guest order instead of refreshing.
        haltOrder();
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
    protected void initialise(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.eoa_hbb_promos_header);
        // pbLoading may be null, so it is hidden only when present.
        if(pbLoading!=null) pbLoading.setVisibility(View.GONE);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
    }

    @Override
    protected void goToHbbAvailableDevices(){
        Intent intent = new Intent(ActivityEoaGuestHbbPromos.this, ActivityEoaGuestHbbDevices.class);
        // The device picker is told that cashback applies and receives the cashback value; request
        // code 2155 identifies its return.
        intent.putExtra("WITH_CASHBACK", true);
        intent.putExtra("CASHBACK", cashbackValue);
        startActivityForResult(intent, 2155);
    }

    @Override
    protected void addToCart(boolean withCashback){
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
                ActivityEoaGuestHbbPromos.this.onError(result, type, methodName);
            }
        }, new EoaHbbDataHandler.IEoaHbbDataListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                // Same sequence as the device picker's cart add: save, persist at
                // NUMBER_RESERVATION on a background thread, track, then open the mobile number
                // screen with code 2156.
                EoaHbbDataHandler.getInstance().saveHbbOrder();
                new Thread(() -> {
                    SimOrder simOrder = EoaHbbDataHandler.getInstance().getSimOrder();
                    simOrder.setState(SimOrder.State.NUMBER_RESERVATION);
                    DataAccess.getInstance().saveEkyc2SimOrderSession(EoaHbbDataHandler.getInstance().getSimOrder().toJSONString(SimOrder.State.NUMBER_RESERVATION));
                }).start();

                ecomSegmentProductAdded();

                Intent intent = new Intent(ActivityEoaGuestHbbPromos.this, ActivityEoaGuestMobileNumber.class);
                startActivityForResult(intent, 2156);
            }

            @Override
            public void onError(DataResult result) {

            }
        });
    }

    @Override
    protected void onCashbackSelected(){
        BottomSheetPromoCashback bottomSheetPromoCashback = new BottomSheetPromoCashback(ActivityEoaGuestHbbPromos.this);
        bottomSheetPromoCashback.display(new BottomSheetPromoCashback.IBottomSheetDialogPromoCashback() {
            @Override
            public void onContinue() {
                // Continuing records the cashback promo as (1, cashbackValue) before the cart
                // call. Cancelling does nothing here, so the user stays on this screen.
                EoaHbbDataHandler.getInstance().setCashbackPromo(1, cashbackValue);
                addToCart(false);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void handleTimeout(){
        haltOrder();
    }
}
