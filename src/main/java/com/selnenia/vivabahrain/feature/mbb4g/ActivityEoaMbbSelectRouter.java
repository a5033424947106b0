/*
 * Lets the user pick one extra router, or the "no router" option, for a mobile broadband order,
 * then adds the order to the cart. The device list is read from the EoaHbbDataHandler singleton,
 * which also receives the chosen router and performs the cart call. The layout is chosen by the
 * HAS_ELIGIBLE_FREE_ROUTERS intent extra. onCreate binds the views, sets up the toolbar and builds
 * one row per device, then starts with "no router" selected. A successful add opens the cart and
 * then unwinds this screen with HALT=1; a HALT=1 result from a child screen is passed straight
 * back to the caller.
 */
package com.selnenia.vivabahrain.feature.mbb4g;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaCart;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbDataHandler;
import com.selnenia.vivabahrain.feature.home5gbb.model.HBBDevice;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ActivityEoaMbbSelectRouter extends ActionBarActivityBase implements IEkycApiHandler {

    /**
     * Starts true, but whenever an intent exists it is overwritten: only an extra equal to 1 keeps
     * it true, and a missing extra makes it false.
     */
    protected boolean hasEligibleFreeRouters = true;
    protected LinearLayout llExtraRouters;
    /**
     * Row for the "no router" choice; its click target carries tag -1 instead of a list index.
     */
    protected View viewNoRouter;
    protected Button btnAct;

    /**
     * Null stands for "no router". It is written by clickListenerSelectRouter and read by
     * onAddAndContinueClicked.
     */
    protected HBBDevice selectedExtraRouter = null;


    @Override
    public void onProgress() {

    }

    @Override
    public void onEndProgress() {

    }

    @Override
    public void onDataError() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // A child result with HALT=1 is forwarded unchanged, so every screen in the chain that
        // handles HALT finishes in turn. Results without it go to the base class.
        if(data!=null && data.getIntExtra("HALT",0)==1){
            finishWithIntent(data);
            return;
        }
        super.onActivityResult(requestCode, resultCode,data);
    }

    @Override
    protected void onCreate() {
        if(getIntent()!=null){
            // Same read as in getContentView, so the flag matches the inflated layout.
            hasEligibleFreeRouters = getIntent().getIntExtra("HAS_ELIGIBLE_FREE_ROUTERS",0)==1;
        }

        // The cart icon is looked up with a null check before its listener is attached.
        if (findViewById(R.id.ivCart) != null) {
            findViewById(R.id.ivCart).setOnClickListener(clickListenerCart);
        }

        // When the check fails, the screen closes with no result data before any view is bound.
        if (!checkValidIntent()) {
            finishWithIntent(null);
            return;
        }
        loadComponents();
        initialize();
        // Rows come from the shared singleton data rather than the intent. This must follow
        // loadComponents, because showRouters uses llExtraRouters and viewNoRouter.
        showRouters(EoaHbbDataHandler.getInstance().getEoaHbbData().getExtraRouters());
    }

    @Override
    protected void onSaveState(Bundle onState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Example: with HAS_ELIGIBLE_FREE_ROUTERS=1 the extra-routers layout is used; with the extra
     * missing or 0 the select-router layout is used.
     */
    @Override
    protected int getContentView() {
        if(getIntent()!=null){
            hasEligibleFreeRouters = getIntent().getIntExtra("HAS_ELIGIBLE_FREE_ROUTERS",0)==1;
        }
        if(hasEligibleFreeRouters){
            return R.layout.activity_eoa_mbb_extra_routers;
        }
        return R.layout.activity_eoa_mbb_select_router;
    }

    /**
     * Each back path finishes with a null intent, so the caller sees neither HALT nor the refresh
     * flag.
     */
    @Override
    protected boolean onToolbarBackPressed() {
        finishWithIntent(null);
        return true;
    }

    @Override
    public void onBackPressed() {
        finishWithIntent(null);
    }

    @Override
    public void goBack() {
        finishWithIntent(null);
    }

    /**
     * The caller receives GOBACKHOMEANDREFRESH=1 in the result intent.
     */
    @Override
    public void goBackHomeAndRefresh() {
        Intent i = new Intent();
        i.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(i);
    }

    /**
     * Hides both the modal spinner and its overlay, then returns true.
     */
    @Override
    public boolean hideProgress() {
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        return true;
    }

    @Override
    public void displayProgress() {
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
    }

    /**
     * preProcessResult may consume the result first. After that there are three branches: API
     * error, other failure, and a result not marked failed, which gets the generic message. In
     * each branch, dismissing the dialog closes the screen only for the two router-loading method
     * names.
     */
    @Override
    public <T> void onError(DataResult dR, Class<T> c, String method) {
        if (preProcessResult(dR)) {
            return;
        }
        if (dR.failed()) {
            if (dR.failedWithApiError()) {
                displayApiError(dR.getApiError(), () -> {
                    if (method.equalsIgnoreCase("getEoaMbbPlanRouters") || method.equalsIgnoreCase("getEoaGuestMbbPlanRouters")) {
                        finishWithIntent(null);
                    }
                });

            } else {
                displayErrorDialog(dR, () -> {
                    if (method.equalsIgnoreCase("getEoaMbbPlanRouters") || method.equalsIgnoreCase("getEoaGuestMbbPlanRouters")) {
                        finishWithIntent(null);
                    }
                });

            }
        } else {
            displayErrorDialog(R.string.err_generic, () -> {
                if (method.equalsIgnoreCase("getEoaMbbPlanRouters") || method.equalsIgnoreCase("getEoaGuestMbbPlanRouters")) {
                    finishWithIntent(null);
                }
            });
        }
    }

    /**
     * Clears the shared order state before returning HALT=1, so the previous screens unwind
     * instead of resuming this order.
     */
    protected void haltOrder() {
        EoaHbbDataHandler.getInstance().reset();
        Intent i = new Intent();
        i.putExtra("HALT", 1);

        finishWithIntent(i);
    }

    /**
     * Passes the session id, the eKYC data and a new empty DeviceOrder. The result arrives in
     * onActivityResult under request code 2127, where a HALT=1 reply is forwarded.
     */
    protected void openCart(boolean isExisting) {
        Intent i = new Intent(this, ActivityEoaCart.class);
        if (isExisting) {
            i.putExtra("CAN_GO_BACK", true);
        }
        i.putExtra("SESSIONID", EoaHbbDataHandler.getInstance().getSessionId());
        i.putExtra("Ekyc2Data", EoaHbbDataHandler.getInstance().getEkyc2data());
        i.putExtra("DeviceOrder", new DeviceOrder());
        startActivityForResult(i, 2127);
    }

    protected final View.OnClickListener clickListenerCart = v -> openCart(true);
    protected final View.OnClickListener clickListenerRouterInfo = v -> onRouterInfoClicked();
    protected final View.OnClickListener clickListenerAddAndContinue = v -> onAddAndContinueClicked();
    /**
     * The clicked view is the row's llRouterClick, whose tag is the row index or -1. Example:
     * tapping the second row gives tag 1, so the HBBDevice stored on child 1 of llExtraRouters is
     * selected. Every row is first reset to not-selected, then the tapped row is marked. Marking
     * removes its listener, so tapping the same row again does nothing.
     */
    protected final View.OnClickListener clickListenerSelectRouter = v -> {
        final int position = (int) v.getTag();

        // The child row itself holds the HBBDevice as its tag; the integer tag sits on its inner
        // llRouterClick.
        selectedExtraRouter = position ==-1 ? null : (HBBDevice) llExtraRouters.getChildAt(position).getTag();
        setRouterNotSelected(viewNoRouter,-1);
        // Reset all
        for(int x = 0;x < llExtraRouters.getChildCount();x++){
            setRouterNotSelected(llExtraRouters.getChildAt(x),x);
        }

        if(position ==-1) {
            setRouterSelected(viewNoRouter,position);
        }else {
            setRouterSelected(llExtraRouters.getChildAt(position),position);
        }
        // The button says "continue" for no router and "add and continue" for a device. Both
        // labels lead to the same listener.
        if(position==-1) {
            btnAct.setText(R.string.continue_btn);
        }else{
            btnAct.setText(R.string.eoa_hbb_add_and_continue);
        }
        enableButtonAct(btnAct, clickListenerAddAndContinue);
    };

    /**
     * The action button is the view with id btn1.
     */
    private void loadComponents() {
        llExtraRouters = findViewById(R.id.llExtraRouters);
        viewNoRouter = findViewById(R.id.viewNoRouter);
        btnAct = findViewById(R.id.btn1);
    }


    /**
     * Uses the logged-in step indicator and keeps the guest indicator invisible, so it still takes
     * up space. The sub-header icon opens the router-info handler.
     */
    protected void initialize() {
        final Toolbar toolbarBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbarBar);
        setToolbarTitle(R.string.eoa_hbb_routers_title);
        if (pbLoading != null) {
            pbLoading.setVisibility(View.GONE);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbarBar.setNavigationIcon(R.drawable.ic_toolbar_back);
        findViewById(R.id.ivSubHeader).setOnClickListener(clickListenerRouterInfo);

        findViewById(R.id.appBarLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
        findViewById(R.id.clStepProgress).setVisibility(View.GONE);
        findViewById(R.id.viewProgressLoggedIn).setVisibility(View.VISIBLE);
        findViewById(R.id.viewProgressGuest).setVisibility(View.INVISIBLE);
        setProgressStep();
    }

    /**
     * Marks steps one and two as reached and step three as remaining. The first connector is
     * coloured primary and the second gets the border colour.
     */
    protected void setProgressStep() {
        final View progress =findViewById(R.id.viewProgressLoggedIn);
        progress.findViewById(R.id.llOne).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        progress.findViewById(R.id.llTwo).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));
        progress.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        progress.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        progress.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
    }


    /**
     * Shows the loading state. The header and the no-router row become skeletons with their click
     * removed, two placeholder rows are inflated, and the button area is hidden. showRouters
     * restores the skeletons and replaces the placeholders.
     */
    protected void showSkeletons() {
        ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonSubHeader)).showSkeleton();
        viewNoRouter.findViewById(R.id.llRouterClick).setOnClickListener(null);
        viewNoRouter.findViewById(R.id.viewTag).setVisibility(View.GONE);
        viewNoRouter.findViewById(R.id.ivColorSelector).setVisibility(View.INVISIBLE);
        viewNoRouter.findViewById(R.id.ivColorSelectorTick).setVisibility(View.INVISIBLE);
        viewNoRouter.findViewById(R.id.clPrice).setVisibility(View.GONE);
        ((SkeletonLayout) viewNoRouter.findViewById(R.id.skeletonTxtMifi)).showSkeleton();
        ((SkeletonLayout) viewNoRouter.findViewById(R.id.skeletonTxtTitle)).showSkeleton();
        ((SkeletonLayout) viewNoRouter.findViewById(R.id.skeletonIvRouter)).showSkeleton();

        llExtraRouters.removeAllViews();

        View view = getLayoutInflater().inflate(R.layout.view_eoa_mbb_router, null);
        view.findViewById(R.id.viewTag).setVisibility(View.GONE);
        view.findViewById(R.id.ivColorSelector).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.ivColorSelectorTick).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.clPrice).setVisibility(View.GONE);
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtMifi)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonIvRouter)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtTitle)).showSkeleton();
        llExtraRouters.addView(view);

        view = getLayoutInflater().inflate(R.layout.view_eoa_mbb_router, null);
        view.findViewById(R.id.viewTag).setVisibility(View.GONE);
        view.findViewById(R.id.ivColorSelector).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.ivColorSelectorTick).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.clPrice).setVisibility(View.GONE);
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtMifi)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonIvRouter)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtTitle)).showSkeleton();
        llExtraRouters.addView(view);

        findViewById(R.id.llButtons).setVisibility(View.GONE);
    }


    /**
     * Hides the selector marks and keeps the count text's space while the shared-SIM image and
     * text show skeletons.
     */
    private void showSharedSimSkeletons(View view) {

        view.findViewById(R.id.ivColorSelector).setVisibility(View.GONE);
        view.findViewById(R.id.ivColorSelectorTick).setVisibility(View.GONE);
        view.findViewById(R.id.txtCountSharedSim).setVisibility(View.INVISIBLE);
        ((SkeletonLayout) view.findViewById(R.id.skeletonIvSharedSim)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtSharedSim)).showSkeleton();
    }


    /**
     * The position counter tracks the child index in llExtraRouters, which lets the click listener
     * call getChildAt with the tag. An empty list leaves only the no-router row.
     */
    protected void showRouters(ArrayList<HBBDevice> routers) {
        ((SkeletonLayout) viewNoRouter.findViewById(R.id.skeletonTxtMifi)).showOriginal();
        ((SkeletonLayout) viewNoRouter.findViewById(R.id.skeletonIvRouter)).showOriginal();
        ((SkeletonLayout) viewNoRouter.findViewById(R.id.skeletonTxtTitle)).showOriginal();
        // Tag -1 makes the click listener treat this row as "no router".
        viewNoRouter.findViewById(R.id.llRouterClick).setTag(-1);
        viewNoRouter.findViewById(R.id.llRouterClick).setOnClickListener(clickListenerSelectRouter);
        viewNoRouter.findViewById(R.id.ivRouter).setVisibility(View.INVISIBLE);

        ((SkeletonLayout) findViewById(R.id.skeletonSubHeader)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showOriginal();

        // Clears skeleton placeholders or earlier rows, so the indexes restart at 0.
        llExtraRouters.removeAllViews();
        int position = 0;

        for (HBBDevice router : routers) {
            View view = getViewRouter(router, position);
            // The outer row holds the device; getViewRouter has already put the integer position
            // on its llRouterClick.
            view.setTag(router);
            llExtraRouters.addView(view);
            position++;
        }
        // Default -> No router selection
        viewNoRouter.findViewById(R.id.llRouterClick).callOnClick();
    }

    /**
     * The first attempt passes false. If the failed result reports that the plan must replace a
     * cart item, a dialog lets the user retry with true. Other errors go to the activity's
     * onError. Progress callbacks map to this screen's spinner.
     */
    protected void addToCart(boolean isReplaceNeeded) {
        EoaHbbDataHandler.getInstance().addEoaMbbToCart(isReplaceNeeded, new IEkycApiHandler() {
            @Override
            public void onProgress() {
                ActivityEoaMbbSelectRouter.this.displayProgress();
            }

            @Override
            public void onEndProgress() {
                ActivityEoaMbbSelectRouter.this.hideProgress();
            }

            @Override
            public void onDataError() {

            }

            @Override
            public <T> void onError(DataResult dr, Class<T> c, String method) {
                if (dr.failed()) {
                    if (dr.isEoaMbbPlanReplaceNeeded()) {
                        displaySTCDialog(getString(R.string.eoa_hbb_cart_item_plan_title),
                                getString(R.string.eoa_mbb_cart_contains_hbb),
                                R.string.cart_mix_issue_act_replace,
                                R.string.cancel,
                                new ISTCDialog() {
                                    @Override
                                    public void onPositive() {
                                        addToCart(true);
                                    }

                                    @Override
                                    public void onNegative() {

                                    }
                                });
                    } else {
                        ActivityEoaMbbSelectRouter.this.onError(dr, c, method);
                    }
                } else {
                    ActivityEoaMbbSelectRouter.this.onError(dr, c, method);
                }
            }
        }, new EoaHbbDataHandler.IEoaHbbDataListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                // On success, the cart is opened, then the shared order data is reset and this
                // screen is closed with HALT=1.
                openCart(true);
                haltOrder();
            }

            @Override
            public void onError(DataResult result) {

            }
        });
    }


    /**
     * Inflates one row: the name, the contract duration when it is above -1, the image or a text
     * icon, the price or a free label, and an optional tag badge. The row starts in the
     * not-selected state.
     */
    private View getViewRouter(HBBDevice router, int position) {
        final View view = getLayoutInflater().inflate(R.layout.view_eoa_mbb_router, null);
        ((TextView) view.findViewById(R.id.txtTitle)).setText(router.getDevice().getName());

        // A duration of -1 or lower leaves the duration text as inflated.
        if(router.getDevice().getFirstContractDuration() > -1) {
            ((TextView) view.findViewById(R.id.txtContractualPricePeriod)).setText(
                    String.format(getString(R.string.eoa_mbb_select_router_contract_duration), router.getDevice().getFirstContractDuration()));
        }


        ImageView ivRouter = view.findViewById(R.id.ivRouter);
        // Picasso loads the image only for a non-null, non-empty URL; otherwise the text icon is
        // shown in its place.
        if (router.getDevice().getMainImage() != null && router.getDevice().getMainImage().length() > 0) {
            ivRouter.setVisibility(View.VISIBLE);
            view.findViewById(R.id.txtRouterIcon).setVisibility(View.INVISIBLE);
            Picasso.get().load(router.getDevice().getMainImage()).into(ivRouter);
        }else{
            ivRouter.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.txtRouterIcon).setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.clPrice).setVisibility(View.VISIBLE);
        view.findViewById(R.id.txtFree).setVisibility(View.INVISIBLE);

        view.findViewById(R.id.llContractualPrice).setVisibility(View.VISIBLE);


         // Example: an amount of 0 hides the contractual price and shows the free label. A
         // positive amount has its trailing zeros stripped, then goes through
         // Environment.formatBigDecimal with 3 and is shown as plain text.
         if (router.getRouterDiAmount().doubleValue() > 0) {
            ((TextView) view.findViewById(R.id.txtContractualPrice)).setText(
                    Environment.formatBigDecimal(router.getRouterDiAmount().stripTrailingZeros(), 3).toPlainString());
        }else{
            view.findViewById(R.id.llContractualPrice).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.txtFree).setVisibility(View.VISIBLE);
        }

        View viewEoaTag = view.findViewById(R.id.viewTag);
        // The badge is shown only for a non-null, non-empty tag and is removed from the layout
        // otherwise.
        if (router.getDevice().getTag() != null && router.getDevice().getTag().length() > 0) {
            viewEoaTag.setVisibility(View.VISIBLE);
            ((TextView) viewEoaTag.findViewById(R.id.txtEoaTag)).setText(router.getDevice().getTag());
        } else {
            viewEoaTag.setVisibility(View.GONE);
        }
        // Sets the integer position tag and the click listener that the selection logic relies on.
        setRouterNotSelected(view,position);

        return view;
    }

    /**
     * Shows both selector marks and the selected background. It also drops the click listener and
     * the ripple, so the chosen row is inert until another row is tapped.
     */
    private void setRouterSelected(View view,int position) {
        view.findViewById(R.id.ivColorSelector).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ivColorSelectorTick).setVisibility(View.VISIBLE);
        view.findViewById(R.id.clRouter).setBackgroundResource(R.drawable.shape_selectable_white_bg_selected);
        view.findViewById(R.id.llRouterClick).setTag(position);
        view.findViewById(R.id.llRouterClick).setOnClickListener(null);

        // Remove the ripple background
        view.findViewById(R.id.llRouterClick).setBackground(null);
    }

    /**
     * Restores the tag, the click listener and the ripple that setRouterSelected removed.
     */
    private void setRouterNotSelected(View view,int position) {
        view.findViewById(R.id.ivColorSelector).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.ivColorSelectorTick).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.clRouter).setBackgroundResource(R.drawable.shape_selectable_white_bg_not_selected);
        view.findViewById(R.id.llRouterClick).setTag(position);
        view.findViewById(R.id.llRouterClick).setOnClickListener(clickListenerSelectRouter);
        view.findViewById(R.id.llRouterClick).setBackgroundResource(R.drawable.ripple_item);
    }

    /**
     * Enables the action button with the add-and-continue listener, as the last step of the
     * selection listener does.
     */
    private void validateSelection() {
        enableButtonAct(btnAct, clickListenerAddAndContinue);
    }
    private void onExtraRouterSelected(HBBDevice router ) {
        selectedExtraRouter  = router;
    }

    /**
     * Stores the selection in the singleton, null meaning no router, before the cart call reads
     * it.
     */
    protected void onAddAndContinueClicked() {
            EoaHbbDataHandler.getInstance().setSelectedRouter(selectedExtraRouter);
            addToCart(false);
    }

    private void onRouterInfoClicked() {
    }


    /**
     * Returning false makes onCreate finish the screen with no result data.
     */
    protected boolean checkValidIntent() {
        return true;
    }
}
