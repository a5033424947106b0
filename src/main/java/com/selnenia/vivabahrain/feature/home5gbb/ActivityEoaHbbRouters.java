/*
 * Shows the routers and shared-SIM options for a home broadband order and passes the chosen pair
 * on to the promotions step. onCreate requires the SimOrder and Ekyc2Data extras and seeds the
 * EoaHbbDataHandler singleton with them. It then draws skeleton placeholders and asks the same
 * singleton for the plan's routers. On success, router rows are built two to a row with the first
 * router preselected, then shared-SIM rows are built with the "none" row preselected; the choices
 * are held in selectedRouter and selectedSharedSimCount. validateSelection enables the continue
 * button, whose click copies both values into the singleton and starts ActivityEoaHbbPromos for a
 * result.
 */
package com.selnenia.vivabahrain.feature.home5gbb;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.home5gbb.base.ActivityEoaHbbDevicesBase;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbData;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbDataHandler;
import com.selnenia.vivabahrain.feature.home5gbb.model.HBBDevice;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * showDevice, clickListenerDevice and the pbLoading field come from the superclass chain;
 * onDeviceClicked is overridden here so that only one router can be selected at a time.
 */
public class ActivityEoaHbbRouters extends ActivityEoaHbbDevicesBase {

    /**
     * The continue button, found as R.id.btn1. It is disabled in the load-success callback and
     * enabled only through validateSelection.
     */
    protected Button btnAct;

    protected View ivSharedSimInfo;
    protected LinearLayout llRouters;
    protected LinearLayout llSharedSims;
    protected View viewSharedSims;

    protected NestedScrollView nsvContent;

    /**
     * Both flags are overwritten from the loaded data in the success callback of loadRouters and
     * are read only in goToHbbPromos, so these defaults apply only until a load succeeds.
     */
    protected boolean hasEligibleDiscountedevices = true;
    protected boolean supportsHbbCashback = false;

    //DATA
    protected HBBDevice selectedRouter = null;
    /**
     * -1 means no shared-SIM option has been chosen yet. 0 is the "no shared SIMs" row, or a plan
     * that offers none. A value n > 0 is the tag of the row that offers n SIMs.
     */
    protected int selectedSharedSimCount = -1;

    protected final View.OnClickListener clickListenerSharedSimInfo = view -> onSharedSimInfoClicked();
    protected final View.OnClickListener clickListenerAddAndContinue = view -> onAddAndContinueClicked();
    /**
     * Every shared-SIM row stores its SIM count as an Integer tag on llSharedSimClick, and this
     * listener unboxes it, so every view given this listener must carry an Integer tag.
     */
    protected final View.OnClickListener clickListenerSharedSim = view -> onSharedSimClicked((Integer) view.getTag());

    // region Overrides
    @Override
    protected void onCreate() {
        super.onCreate();

        // initialize reads both parcelable extras without checking them, so a missing extra ends
        // the activity here, before any view lookup or data request.
        if (!checkValidIntent()) {
            finish();
            return;
        }

        loadComponents();
        initialize();
        loadRouters();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_eoa_hbb_routers;
    }
    // endregion Overrides

    // region Initialization
    protected boolean checkValidIntent() {
        // A null intent, or a missing SimOrder or Ekyc2Data key, counts as invalid.
        if (getIntent() == null || !getIntent().hasExtra("SimOrder") || !getIntent().hasExtra("Ekyc2Data"))
            return false;

        return true;
    }

    private void loadComponents() {
        llRouters = findViewById(R.id.llRouters);
        ivSharedSimInfo = findViewById(R.id.ivSharedSimInfo);
        TextView txtSharedSimPrice = findViewById(R.id.txtSharedSimPrice);
        llSharedSims = findViewById(R.id.llSharedSims);
        viewSharedSims = findViewById(R.id.viewSharedSims);
        btnAct = findViewById(R.id.btn1);
        nsvContent = findViewById(R.id.nsvContent);
    }

    protected void initialize() {
        // TOOLBAR
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(R.string.eoa_hbb_routers_title);
        if (pbLoading != null) {
            pbLoading.setVisibility(View.GONE);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

        SimOrder simOrder = getIntent().getParcelableExtra("SimOrder");
        Ekyc2Data ekyc2data = getIntent().getParcelableExtra("Ekyc2Data");

        // The singleton receives the order data before onCreate calls loadRouters. goToHbbPromos
        // later reads getEkyc2data() back from the same instance.
        EoaHbbDataHandler.getInstance().initialize(simOrder, ekyc2data);

        ivSharedSimInfo.setOnClickListener(clickListenerSharedSimInfo);

        findViewById(R.id.appBarLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colorwhite));

        findViewById(R.id.clStepProgress).setVisibility(View.GONE);
        findViewById(R.id.viewProgressLoggedIn).setVisibility(View.VISIBLE);
        findViewById(R.id.viewProgressGuest).setVisibility(View.INVISIBLE);

        // The step indicator is styled after the logged-in progress view is made visible and the
        // guest one is hidden, because setProgressStep looks up its children inside
        // viewProgressLoggedIn.
        setProgressStep();
    }
    // endregion Initialization

    // region Methods
    protected void setProgressStep() {
        View viewProgress = findViewById(R.id.viewProgressLoggedIn);
        View llStepOne = viewProgress.findViewById(R.id.llOne);
        View llStepTwo = viewProgress.findViewById(R.id.llTwo);

        // Step one's bar gets the primary colour and step two's bar the border colour. The first
        // two step labels get the progress-step shape and the third gets the "remaining" shape.
        llStepOne.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        llStepTwo.setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));
        viewProgress.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        viewProgress.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        viewProgress.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
    }

    protected void loadRouters() {
        // Placeholders and a hidden button bar come first. Only the success callback below
        // replaces them.
        showSkeletons();
        EoaHbbDataHandler.getInstance().getEoaHbbPlanRouters(ActivityEoaHbbRouters.this, new EoaHbbDataHandler.IEoaHbbDataListener<EoaHbbData>() {
            @Override
            public void onSuccess(EoaHbbData eoaHbbDevices) {
                findViewById(R.id.llButtons).setVisibility(View.VISIBLE);
                // The button is disabled before both lists are rebuilt. Each builder fires a
                // preselection click that calls validateSelection, and this re-enables the button
                // once a router and a SIM count are both set.
                disableButtonAct(btnAct);

                // Show routers
                hasEligibleDiscountedevices = eoaHbbDevices.hasEligibleDiscountedDevices();
                supportsHbbCashback = eoaHbbDevices.supportsHbbCashback();
                // showRouters runs first and preselects the first router. At that moment
                // selectedSharedSimCount is still -1 and the three skeleton SIM rows are present,
                // so validateSelection returns without enabling the button. The shared-SIM call
                // that follows sets the count to 0 and enables it.
                showRouters(eoaHbbDevices.getRouters());

                // Show shared sims option
                showSharedSimsOptions(eoaHbbDevices.getSharedSimPrice(), eoaHbbDevices.getCountFreeSharedSims(), eoaHbbDevices.getCountMaxSharedSims());
            }

            // llButtons stays GONE, as set in showSkeletons, so the continue button cannot be
            // reached after a failed load.
            @Override
            public void onError(DataResult dataResult) {
                // Errors are ignored; the skeletons stay visible
            }
        });
    }

    protected void showSkeletons() {
        ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showSkeleton();

        // Clearing both containers first means a repeated call replaces the earlier rows instead
        // of appending to them.
        llRouters.removeAllViews();
        llSharedSims.removeAllViews();

        // Routers:
        View viewRouterRow1 = getLayoutInflater().inflate(R.layout.view_eoa_hbb_devices_row, null);
        // One placeholder router row and three placeholder SIM rows stand in until the data
        // arrives.
        llRouters.addView(viewRouterRow1);
        showDevicesRowSkeletons(viewRouterRow1);

        // Shared sims option:
        ((SkeletonLayout) viewSharedSims.findViewById(R.id.skeletonLlSharedSimTitle)).showSkeleton();
        ((SkeletonLayout) viewSharedSims.findViewById(R.id.skeletonTxtSharedSimPrice)).showSkeleton();

        View viewSharedSim1 = getLayoutInflater().inflate(R.layout.view_eoa_hbb_shared_sim, null);
        llSharedSims.addView(viewSharedSim1);
        showSharedSimSkeletons(viewSharedSim1);

        View viewSharedSim2 = getLayoutInflater().inflate(R.layout.view_eoa_hbb_shared_sim, null);
        llSharedSims.addView(viewSharedSim2);
        showSharedSimSkeletons(viewSharedSim2);

        View viewSharedSim3 = getLayoutInflater().inflate(R.layout.view_eoa_hbb_shared_sim, null);
        llSharedSims.addView(viewSharedSim3);
        showSharedSimSkeletons(viewSharedSim3);

        // The button bar stays hidden until the success callback shows it again.
        findViewById(R.id.llButtons).setVisibility(View.GONE);
    }

    /**
     * Hides the selector marks and the count text of a placeholder SIM row and starts the skeleton
     * shimmer on its image and label.
     */
    private void showSharedSimSkeletons(View viewSharedSim1) {
        viewSharedSim1.findViewById(R.id.ivColorSelector).setVisibility(View.GONE);
        viewSharedSim1.findViewById(R.id.ivColorSelectorTick).setVisibility(View.GONE);
        viewSharedSim1.findViewById(R.id.txtCountSharedSim).setVisibility(View.INVISIBLE);
        ((SkeletonLayout) viewSharedSim1.findViewById(R.id.skeletonIvSharedSim)).showSkeleton();
        ((SkeletonLayout) viewSharedSim1.findViewById(R.id.skeletonTxtSharedSim)).showSkeleton();
    }

    /**
     * Lays the routers out two per inflated row and then selects the first one. For example, three
     * routers give row A (router 1 in slot 1, router 2 in slot 2) and row B (router 3 in slot 1
     * only). An empty list leaves llRouters empty and selects nothing.
     */
    protected void showRouters(ArrayList<HBBDevice> routers) {
        ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showOriginal();

        llRouters.removeAllViews();

        View viewRouterRow = null;
        View viewRouter1 = null;
        boolean firstRouter = true;
        // Two routers per row
        for(HBBDevice router : routers) {
            // A row is open while viewRouterRow is non-null. The first router of a row inflates
            // it, and the second fills its other slot.
            boolean isFirstRouterInRow = viewRouterRow == null;
            if(isFirstRouterInRow)
                viewRouterRow = getLayoutInflater().inflate(R.layout.view_eoa_hbb_devices_row, null);

            // The flag tells showDevice whether to fill the row's first or second slot.
            showDevice(router, isFirstRouterInRow, viewRouterRow);
            if(firstRouter)
                viewRouter1 = viewRouterRow.findViewById(R.id.viewRouter1);

            if (firstRouter)
                firstRouter = false;
            // A row is added to llRouters as soon as its first router is placed, so a trailing row
            // with one router is still shown. Filling the second slot resets viewRouterRow, which
            // makes the next router start a new row.
            if(!isFirstRouterInRow)
                viewRouterRow = null;
            else
                llRouters.addView(viewRouterRow);
        }

        // Preselect the first router
        if (viewRouter1 != null) {
            // Invokes the click listener on the first router's clickable area, so the preselection
            // goes through the same path as a tap.
            viewRouter1.findViewById(R.id.llDeviceClick).callOnClick();
        }
    }

    /**
     * Builds a "none" row tagged 0, then free rows tagged 1 to countFreeSharedSim, then paid rows
     * up to countPaidSharedSim. For example, free = 1 and paid = 3 give rows tagged 0, 1 (marked
     * free), 2 and 3. A zero or negative price shows the free label.
     */
    protected void showSharedSimsOptions(BigDecimal defaulPrice, int countFreeSharedSim, int countPaidSharedSim) {
        // With both counts at zero the section is hidden and the count is fixed at 0, so
        // validateSelection can enable the button once a router is selected.
        if(countFreeSharedSim == 0 && countPaidSharedSim == 0) { // In case of NO shared sims - remove option
            viewSharedSims.setVisibility(View.GONE);
            selectedSharedSimCount = 0;
            validateSelection();
            return;
        }

        ((SkeletonLayout) viewSharedSims.findViewById(R.id.skeletonLlSharedSimTitle)).showOriginal();
        ((SkeletonLayout) viewSharedSims.findViewById(R.id.skeletonTxtSharedSimPrice)).showOriginal();

        // Show default shared sim price accordingly
        if(defaulPrice.doubleValue() > 0) {
            // A positive price is shown with two decimals inside the formatted label.
            String defaultPriceStr = String.format(getString(R.string.eoa_hbb_routers_shared_sim_price), Environment.formatBigDecimal(defaulPrice, 2).toPlainString());
            ((TextView) viewSharedSims.findViewById(R.id.txtSharedSimPrice)).setText(defaultPriceStr);
        } else {
            ((TextView) viewSharedSims.findViewById(R.id.txtSharedSimPrice)).setText(getString(R.string.eoa_hbb_shared_sims_free));
        }
        // Removes the three skeleton rows before the real rows are added.
        llSharedSims.removeAllViews();

        // One counter is shared by both loops, so the numbering of paid rows continues after the
        // free rows.
        int countSharedSim = 1;

        // No Shared Sims - Start
        View viewNoSharedSims = getLayoutInflater().inflate(R.layout.view_eoa_hbb_shared_sim, null);
        ((ImageView) viewNoSharedSims.findViewById(R.id.ivSharedSim)).setImageResource(R.drawable.ic_eoa_hbb_no_shared_sim);
        viewNoSharedSims.findViewById(R.id.txtNoSharedSim).setVisibility(View.VISIBLE);
        viewNoSharedSims.findViewById(R.id.txtCountSharedSim).setVisibility(View.INVISIBLE);
        viewNoSharedSims.findViewById(R.id.txtSharedSim).setVisibility(View.INVISIBLE);
        viewNoSharedSims.findViewById(R.id.ivColorSelector).setVisibility(View.INVISIBLE);
        viewNoSharedSims.findViewById(R.id.ivColorSelectorTick).setVisibility(View.INVISIBLE);

        // Tag 0 stands for choosing no shared SIMs.
        viewNoSharedSims.findViewById(R.id.llSharedSimClick).setTag(0);
        viewNoSharedSims.findViewById(R.id.llSharedSimClick).setOnClickListener(clickListenerSharedSim);
        llSharedSims.addView(viewNoSharedSims);
        // Preselects "none". onSharedSimClicked restyles the rows in a task posted 300 ms later,
        // so the numbered rows added below in this same pass are styled too.
        viewNoSharedSims.findViewById(R.id.llSharedSimClick).callOnClick();

        for(int i = 0; i < countFreeSharedSim; i++) {
            View viewSharedSim = getLayoutInflater().inflate(R.layout.view_eoa_hbb_shared_sim, null);
            ((TextView) viewSharedSim.findViewById(R.id.txtCountSharedSim)).setText(String.valueOf(countSharedSim));
            ((TextView) viewSharedSim.findViewById(R.id.txtSharedSim)).setText(countSharedSim > 1 ? R.string.eoa_hbb_shared_sims : R.string.eoa_hbb_shared_sim);
            viewSharedSim.findViewById(R.id.ivColorSelector).setVisibility(View.INVISIBLE);
            viewSharedSim.findViewById(R.id.ivColorSelectorTick).setVisibility(View.INVISIBLE);
            viewSharedSim.findViewById(R.id.txtFree).setVisibility(View.VISIBLE);

            // The tag carries the SIM count that a click passes to onSharedSimClicked.
            viewSharedSim.findViewById(R.id.llSharedSimClick).setTag(countSharedSim);
            viewSharedSim.findViewById(R.id.llSharedSimClick).setOnClickListener(clickListenerSharedSim);
            ((ImageView) viewSharedSim.findViewById(R.id.ivSharedSim)).setImageResource(countSharedSim == 1 ? R.drawable.ic_eoa_hbb_one_shared_sim : R.drawable.ic_eoa_hbb_multiple_shared_sim);

            llSharedSims.addView(viewSharedSim);
            countSharedSim++;
        }

        // countPaidSharedSim acts as the highest SIM count offered, not as the number of paid
        // rows. With free = 2 and paid = 2, this loop adds no rows.
        for(; countSharedSim <= countPaidSharedSim; countSharedSim++) {
            View viewSharedSim = getLayoutInflater().inflate(R.layout.view_eoa_hbb_shared_sim, null);
            ((ImageView) viewSharedSim.findViewById(R.id.ivSharedSim)).setImageResource(countSharedSim == 1 ? R.drawable.ic_eoa_hbb_one_shared_sim : R.drawable.ic_eoa_hbb_multiple_shared_sim);
            ((TextView) viewSharedSim.findViewById(R.id.txtCountSharedSim)).setText(String.valueOf(countSharedSim));
            viewSharedSim.findViewById(R.id.ivColorSelector).setVisibility(View.INVISIBLE);
            viewSharedSim.findViewById(R.id.ivColorSelectorTick).setVisibility(View.INVISIBLE);
            ((TextView) viewSharedSim.findViewById(R.id.txtSharedSim)).setText(countSharedSim > 1 ? R.string.eoa_hbb_shared_sims : R.string.eoa_hbb_shared_sim);

            viewSharedSim.findViewById(R.id.llSharedSimClick).setTag(countSharedSim);
            viewSharedSim.findViewById(R.id.llSharedSimClick).setOnClickListener(clickListenerSharedSim);

            // Paid rows show the free label only when the default price is zero or less.
            viewSharedSim.findViewById(R.id.txtFree).setVisibility(defaulPrice.doubleValue() > 0 ? View.INVISIBLE : View.VISIBLE);

            llSharedSims.addView(viewSharedSim);
        }
    }

    protected void goToHbbPromos() {
        // The cashback promo is requested only when the loaded plan supports it and EoaDataHandler
        // reports the user as eligible.
        boolean withCashbackPromo = supportsHbbCashback && EoaDataHandler.getInstance().isUserEligibleFor5gHbbCashback();

        Intent intent = new Intent(this, ActivityEoaHbbPromos.class);
        intent.putExtra("WITH_DISCOUNTED_DEVICES", hasEligibleDiscountedevices);
        intent.putExtra("WITH_CASHBACK", withCashbackPromo);
        intent.putExtra("CASHBACK", EoaHbbDataHandler.getInstance().getEkyc2data().getCashbackAmount());
        // 2203 is the request code for the result of the promotions screen.
        startActivityForResult(intent, 2203);
    }
    // endregion Methods

    // region Listeners
    private void validateSelection() {
        // The method returns early while the router or the SIM count is unset, with one exception:
        // a count that is still negative while llSharedSims has no rows. Example: router selected
        // and count 0 gives false && ..., so the button is enabled.
        if((selectedRouter == null || selectedSharedSimCount <= -1) && !(selectedSharedSimCount < 0 && llSharedSims.getChildCount() == 0))
            return;

        // The method only ever enables the button. Disabling happens only in the load-success
        // callback.
        enableButtonAct(btnAct, clickListenerAddAndContinue);
    }

    private void scrollToBottom(View view) {
        nsvContent.postDelayed(() -> {
            // The target scrollY is read when the delayed task runs, as the view's bottom minus
            // the scroll view's bottom. It is then animated over 375 ms.
            ObjectAnimator objectAnimator = ObjectAnimator.ofInt(nsvContent, "scrollY", view.getBottom() - nsvContent.getBottom());
            objectAnimator.setDuration(375);
            objectAnimator.start();
        }, 300);
    }

    private void onSharedSimInfoClicked() {
        displaySTCDialog(R.string.eoa_hbb_sharing_sims_info_title, R.string.eoa_hbb_sharing_sims_info_message, R.string.generic_ok);
    }

    private void onAddAndContinueClicked() {
        // Both selections are written to the singleton before leaving, so the next step reads them
        // from there.
        EoaHbbDataHandler.getInstance().setSelectedRouter(selectedRouter);
        EoaHbbDataHandler.getInstance().setSelectedSharedSimCount(selectedSharedSimCount);
        goToHbbPromos();
    }

    /**
     * Marks the clicked router as selected and resets every other slot. Each slot is matched by
     * comparing the router with the HBBDevice stored as the tag of its llDeviceClick, using
     * equals.
     */
    @Override
    protected void onDeviceClicked(HBBDevice router) {
        // Update UI
        for (int i = 0; i < llRouters.getChildCount(); i++) {
            View viewRouterRow = llRouters.getChildAt(i);
            View viewRouter1 = viewRouterRow.findViewById(R.id.viewRouter1);
            View viewRouter2 = viewRouterRow.findViewById(R.id.viewRouter2);

            View viewRouter1Clickable = viewRouter1.findViewById(R.id.llDeviceClick);
            // The selected slot loses its listener and clickability, so tapping it again does not
            // repeat the selection or the scroll.
            if (router.equals(viewRouter1Clickable.getTag())) {
                viewRouter1.findViewById(R.id.ivColorSelector).setVisibility(View.VISIBLE);
                viewRouter1.findViewById(R.id.ivColorSelectorTick).setVisibility(View.VISIBLE);
                viewRouter1Clickable.setOnClickListener(null);
                viewRouter1Clickable.setClickable(false);
                viewRouter1.findViewById(R.id.clDevice).setBackgroundResource(R.drawable.shape_eoa_hbb_selected);
            } else {
                viewRouter1.findViewById(R.id.ivColorSelector).setVisibility(View.INVISIBLE);
                viewRouter1.findViewById(R.id.ivColorSelectorTick).setVisibility(View.INVISIBLE);
                viewRouter1Clickable.setOnClickListener(clickListenerDevice);
                viewRouter1Clickable.setClickable(true);
                viewRouter1.findViewById(R.id.clDevice).setBackgroundResource(R.drawable.ripple_container_box_5_white_with_gray_border);
            }

            // Every row is expected to contain a viewRouter2 slot, even a row holding a single
            // router; this slot is handled the same way as the first.
            View viewRouter2Clickable = viewRouter2.findViewById(R.id.llDeviceClick);
            if (router.equals(viewRouter2Clickable.getTag())) {
                viewRouter2.findViewById(R.id.ivColorSelector).setVisibility(View.VISIBLE);
                viewRouter2.findViewById(R.id.ivColorSelectorTick).setVisibility(View.VISIBLE);
                viewRouter2Clickable.setOnClickListener(null);
                viewRouter2Clickable.setClickable(false);
                viewRouter2.findViewById(R.id.clDevice).setBackgroundResource(R.drawable.shape_eoa_hbb_selected);
            } else {
                viewRouter2.findViewById(R.id.ivColorSelector).setVisibility(View.INVISIBLE);
                viewRouter2.findViewById(R.id.ivColorSelectorTick).setVisibility(View.INVISIBLE);
                viewRouter2Clickable.setOnClickListener(clickListenerDevice);

                viewRouter2Clickable.setClickable(true);
                viewRouter2.findViewById(R.id.clDevice).setBackgroundResource(R.drawable.ripple_container_box_5_white_with_gray_border);
            }
        }

        selectedRouter = router;
        validateSelection();
        // This also scrolls during the initial preselection, because the skeleton SIM rows are
        // still present at that point.
        if(llSharedSims.getChildCount() > 0)
            scrollToBottom(viewSharedSims);
    }

    /**
     * Records the chosen SIM count at once but restyles the rows 300 ms later on the main thread.
     * The selected row becomes non-clickable, and every other row gets the shared listener back.
     */
    private void onSharedSimClicked(int numberOfSharedSim) {
        // Update UI
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            for (int i = 0; i < llSharedSims.getChildCount(); i++) {
                View viewSharedSim = llSharedSims.getChildAt(i);

                View viewSharedSimClickable = viewSharedSim.findViewById(R.id.llSharedSimClick);
                // Each row's tag must be an Integer, as set in showSharedSimsOptions, for this
                // cast to succeed.
                if (numberOfSharedSim == (int) viewSharedSimClickable.getTag()) {
                    viewSharedSim.findViewById(R.id.ivColorSelector).setVisibility(View.VISIBLE);
                    viewSharedSim.findViewById(R.id.ivColorSelectorTick).setVisibility(View.VISIBLE);
                    viewSharedSimClickable.setOnClickListener(null);
                    viewSharedSimClickable.setClickable(false);
                    viewSharedSimClickable.setBackgroundResource(R.drawable.shape_eoa_hbb_selected);
                } else {
                    viewSharedSim.findViewById(R.id.ivColorSelector).setVisibility(View.INVISIBLE);
                    viewSharedSim.findViewById(R.id.ivColorSelectorTick).setVisibility(View.INVISIBLE);
                    viewSharedSimClickable.setOnClickListener(clickListenerSharedSim);
                    viewSharedSimClickable.setClickable(true);
                    viewSharedSimClickable.setBackgroundResource(R.drawable.ripple_item);
                }
            }
        }, 300);

        // State and button validation happen at once, ahead of the delayed restyle, so the
        // continue button may become enabled before the highlight appears.
        selectedSharedSimCount = numberOfSharedSim;
        validateSelection();
    }
    // endregion Listeners
}
