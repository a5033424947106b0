/*
 * Runs the guest free-router step of the mobile broadband order. initialize copies the session id,
 * SimOrder and Ekyc2Data from the launching intent into the EoaHbbDataHandler singleton.
 * loadRouters, onAddAndContinueClicked, addToCart and skipMobileNumber all read and write that
 * shared state. loadRouters fetches the router and shared-SIM choices, and it continues on its own
 * when there is nothing to choose. The user's choice then either opens the extra-router picker or
 * goes straight to addToCart. After a successful add, the mobile-number step is skipped: the order
 * is marked NUMBER_RESERVED and the almost-done screen opens.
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
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2AlmostDone;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbData;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbDataHandler;

public class ActivityEoaGuestMbbFreeRouters extends ActivityEoaMbbFreeRouters {

    @Override
    protected void onCreate() {
        super.onCreate();

        // Removes the cart icon's click handler so a guest cannot open the cart from this step.
        // The null check covers layouts that have no cart icon.
        if (findViewById(R.id.ivCart) != null)
            findViewById(R.id.ivCart).setOnClickListener(null);
    }

    @Override
    public void goBackHomeAndRefresh() {
        // For a guest, going back home means stopping the order rather than refreshing a home
        // screen.
        haltOrder();
    }

    @Override
    protected void initialize() {
        super.initialize();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        // These extra keys must match the ones the previous screen used. The same keys are written
        // again in skipMobileNumber.
        String sessionId = getIntent().getStringExtra("SESSIONID");
        SimOrder simOrder = getIntent().getParcelableExtra("SimOrder");
        Ekyc2Data ekyc2Data = getIntent().getParcelableExtra("Ekyc2Data");
        EoaHbbDataHandler.getInstance().initialize(sessionId, simOrder, ekyc2Data);

        findViewById(R.id.appBarLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.colorwhite));
        ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colortext));

        // Swaps in the guest progress bar, which setProgressStep then paints.
        findViewById(R.id.viewProgressLoggedIn).setVisibility(View.INVISIBLE);
        findViewById(R.id.viewProgressGuest).setVisibility(View.VISIBLE);
    }

    @Override
    protected void setProgressStep() {
        // Colours the connectors so only the first segment is primary and the next two use the
        // border colour. Step circles one and two are drawn as done or current, and three and four
        // as remaining.
        View viewProgress = findViewById(R.id.viewProgressGuest);
        viewProgress.findViewById(R.id.llOne).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        viewProgress.findViewById(R.id.llTwo).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));
        viewProgress.findViewById(R.id.llThree).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));
        viewProgress.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        viewProgress.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        viewProgress.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
        viewProgress.findViewById(R.id.txtFour).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
    }

    @Override
    protected void loadRouters() {
        showSkeletons();
        EoaHbbDataHandler.getInstance().getEoaGuestMbbPlanRouters(this, new EoaHbbDataHandler.IEoaHbbDataListener<EoaHbbData>() {
            @Override
            public void onSuccess(EoaHbbData hbbData) {
                // Recorded here and passed on later as HAS_ELIGIBLE_FREE_ROUTERS when the router
                // picker opens.
                hasEligibleFreeRouters = !hbbData.getRouters().isEmpty();

                // When there is nothing to pick, the screen continues at once without showing the
                // buttons. For example, no routers with free 0 and max 0 continues immediately. No
                // routers with max 2 still shows the shared-SIM options.
                if (hbbData.getRouters().isEmpty() && hbbData.getCountFreeSharedSims() == 0 && hbbData.getCountMaxSharedSims() == 0) {
                    onAddAndContinueClicked();
                    return;
                }

                findViewById(R.id.llButtons).setVisibility(View.VISIBLE);

                // The action button starts disabled each time the data loads.
                disableButtonAct(btnAct);

                // Preselects the first router so selectedRouter is set whenever routers exist.
                // onAddAndContinueClicked stores that value.
                if (!hbbData.getRouters().isEmpty())
                    selectedRouter = hbbData.getRouters().get(0);

                showRouters(hbbData.getRouters());
                showSharedSimsOptions(hbbData.getSharedSimPrice(), hbbData.getCountFreeSharedSims(), hbbData.getCountMaxSharedSims());
            }

            @Override
            public void onError(DataResult dataResult) {

            }
        });
    }

    @Override
    protected void addToCart(boolean override) {
        // The first handler turns API progress into the progress overlay and sends errors to this
        // activity's onError.
        EoaHbbDataHandler.getInstance().addEoaGuestMbbToCart(new IEkycApiHandler() {
            @Override
            public void onProgress() {
                displayProgress();
            }

            @Override
            public void onEndProgress() {
                hideProgress();
            }

            @Override
            public <T> void onError(DataResult dataResult, Class<T> classOfT, String errorPrefix) {
                ActivityEoaGuestMbbFreeRouters.this.onError(dataResult, classOfT, errorPrefix);
            }

            @Override
            public void onDataError() {

            }
        }, new EoaHbbDataHandler.IEoaHbbDataListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // The order is saved here before skipMobileNumber runs.
                EoaHbbDataHandler.getInstance().saveHbbOrder();

                skipMobileNumber();
            }

            @Override
            public void onError(DataResult dataResult) {

            }
        });
    }

    private void skipMobileNumber() {
        EoaHbbDataHandler.getInstance().saveHbbOrder();
        // If the saved guest order is not valid, a non-recoverable error is shown. Dismissing it
        // clears the stored SIM-order session and stops the order, so no stale session is resumed.
        if (!EoaHbbDataHandler.getInstance().hasValidGuestOrder()) {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, () -> {
                DataAccess.getInstance().resetEkyc2SimOrderSession();
                haltOrder();
            });
            return;
        }

        // The state is set before the SimOrder goes into the intent and into the session JSON, so
        // both carry NUMBER_RESERVED.
        EoaHbbDataHandler.getInstance().getSimOrder().setState(SimOrder.State.NUMBER_RESERVED);
        Intent intent = new Intent(ActivityEoaGuestMbbFreeRouters.this, ActivityEkyc2AlmostDone.class);
        intent.putExtra("SESSIONID", EoaHbbDataHandler.getInstance().getSessionId());
        intent.putExtra("Ekyc2Data", EoaHbbDataHandler.getInstance().getEkyc2data());
        intent.putExtra("SimOrder", EoaHbbDataHandler.getInstance().getSimOrder());

        // The NUMBER_RESERVED state is saved on a background thread, so the session save
        // does not block the UI thread.
        new Thread(() -> {
            DataAccess.getInstance()
                    .saveEkyc2SimOrderSession(EoaHbbDataHandler.getInstance().getSimOrder()
                            .toJSONString(SimOrder.State.NUMBER_RESERVED));
        }).start();

        // Request code 2103 identifies this launch when the result comes back.
        startActivityForResult(intent, 2103);
    }

    @Override
    protected void onAddAndContinueClicked() {
        // Both selections are stored before either branch. This way addToCart and the
        // select-router screen read the same values.
        EoaHbbDataHandler.getInstance().setSelectedFreeRouter(selectedRouter);
        EoaHbbDataHandler.getInstance().setSelectedSharedSimCount(selectedSharedSimCount);
        // Without extra routers to offer, the picker is skipped and the order is added with
        // override false.
        if (!EoaHbbDataHandler.getInstance().getEoaHbbData().hasExtraRouters()) {
            addToCart(false);
            return;
        }
        Intent intent = new Intent(this, ActivityEoaGuestMbbSelectRouter.class);
        // The flag is sent as an int: 1 when free routers were found, otherwise 0.
        intent.putExtra("HAS_ELIGIBLE_FREE_ROUTERS", hasEligibleFreeRouters ? 1 : 0);
        startActivityForResult(intent, 2191);
    }
}
