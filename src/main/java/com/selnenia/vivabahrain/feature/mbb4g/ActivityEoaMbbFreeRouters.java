/*
 * Shows the free routers and shared-SIM counts offered with a mobile broadband plan, stores the
 * user's picks in the EoaHbbDataHandler singleton, and then opens the router selection screen or
 * adds the plan to the cart. onCreate checks that the intent carries SimOrder and Ekyc2Data, seeds
 * the singleton with them, shows skeleton placeholders and fetches the plan's routers. The fetch
 * result drives the screen. With no routers and no shared SIMs the user moves straight on;
 * otherwise a router pager and a row of shared-SIM options are built, and the action button is
 * enabled once a count is selected. After a successful cart add, the cart opens and this screen
 * resets the singleton and finishes with a HALT extra, which onActivityResult here also passes
 * upward so stacked screens close in turn.
 */
package com.selnenia.vivabahrain.feature.mbb4g;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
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
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaCart;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbData;
import com.selnenia.vivabahrain.feature.home5gbb.data.EoaHbbDataHandler;
import com.selnenia.vivabahrain.feature.home5gbb.model.HBBDevice;
import com.selnenia.vivabahrain.feature.mbb4g.adapter.AdapterEoaMbbFreeRouters;
import com.selnenia.vivabahrain.lib.ViewPagerWrapContent;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

public class ActivityEoaMbbFreeRouters extends ActionBarActivityBase implements IEkycApiHandler {

    protected Button btnAct;

    /**
     * Info icon; tapping it opens the sharing-SIMs explanation dialog.
     */
    protected View ivSharedSimInfo;
    /**
     * Holds one row per shared-SIM choice, each with an Integer tag on its llSharedSimClick child;
     * onSharedSimClicked matches rows by that tag.
     */
    protected LinearLayout llSharedSims;
    protected ViewPagerWrapContent vpFreeRouters;
    protected NestedScrollView nsvContent;

    /**
     * Starts true and is replaced in loadRouters by whether the fetch returned any router.
     * onAddAndContinueClicked sends it as 1 or 0 to the router selection screen.
     */
    protected boolean hasEligibleFreeRouters = true;
    /**
     * Set to the first fetched router, then replaced whenever the pager adapter reports a
     * selection. It stays null when no routers are offered.
     */
    protected HBBDevice selectedRouter = null;
    /**
     * Tag of the selected shared-SIM row, where 0 means no shared SIM. It is written to the
     * singleton on continue.
     */
    protected int selectedSharedSimCount = 0;
    /**
     * Read from the intent extras in onCreate. Both codes stay null when the extras are missing.
     */
    protected String planPartCode = null;
    protected String planContractPartCode = null;

    protected final View.OnClickListener clickListenerSharedSimInfo = v -> onSharedSimInfoClicked();
    protected final View.OnClickListener clickListenerAddAndContinue = v -> onAddAndContinueClicked();
    /**
     * The cast needs every shared-SIM row to carry an Integer tag; showSharedSimsOptions sets one
     * on each row before attaching this listener.
     */
    protected final View.OnClickListener clickListenerSharedSim = v -> onSharedSimClicked((int) v.getTag());
    protected final View.OnClickListener clickListenerCart = v -> openCart(true);

    protected final AdapterEoaMbbFreeRouters.IRouterListener freeRoutersListener = this::onFreeRouterSelected;

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    /**
     * Runs for any request code, whether from the cart (2127) or the router selection screen
     * (2191). This screen closes when the child asked to halt or when the order has extra routers;
     * otherwise it closes only in the pass-through case below.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            // Passing the returned intent on keeps the HALT or GOBACKHOMEANDREFRESH extra, so the
            // screen that started this one can react the same way.
            if (data.getIntExtra("HALT", 0) == 1 || (EoaHbbDataHandler.getInstance().getEoaHbbData() != null && EoaHbbDataHandler.getInstance().getEoaHbbData().hasExtraRouters())) {
                finishWithIntent(data);
                return;
            }
        } else if (EoaHbbDataHandler.getInstance().getEoaHbbData() != null && EoaHbbDataHandler.getInstance().getEoaHbbData().hasExtraRouters()) {
            finishWithIntent(null);
            return;
        }

        // With no routers and no shared SIMs, loadRouters skipped this screen automatically. A
        // cancelled child would otherwise land the user on an empty page, so the screen closes
        // instead.
        if (resultCode == RESULT_CANCELED && EoaHbbDataHandler.getInstance().getEoaHbbData() != null && EoaHbbDataHandler.getInstance().getEoaHbbData().getRouters().isEmpty() && EoaHbbDataHandler.getInstance().getEoaHbbData().getCountFreeSharedSims() == 0 && EoaHbbDataHandler.getInstance().getEoaHbbData().getCountMaxSharedSims() == 0) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate() {
        // Missing extras leave both plan codes null.
        if (getIntent() != null) {
            planPartCode = getIntent().getStringExtra("PLAN_PART_CODE");
            planContractPartCode = getIntent().getStringExtra("PLAN_CONTRACT_PART_CODE");
        }

        // The cart icon is optional in the layout, and its listener is set before the intent
        // check.
        if (findViewById(R.id.ivCart) != null) {
            findViewById(R.id.ivCart).setOnClickListener(clickListenerCart);
        }

        // initialize reads SimOrder and Ekyc2Data from the intent, so nothing is built when either
        // extra is absent.
        if (!checkValidIntent()) {
            finish();
            return;
        }

        // Order matters: views are looked up first, initialize seeds the singleton with the
        // intent's order data, and only then does loadRouters start the fetch through that
        // singleton.
        loadComponents();
        initialize();
        loadRouters();
    }

    /**
     * Clears the singleton's selected router each time the screen returns to the foreground,
     * including after the screens it starts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EoaHbbDataHandler.getInstance().setSelectedRouter(null);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_eoa_mbb_free_routers;
    }

    @Override
    public void goBack() {
        finish();
    }

    /**
     * Ends this screen with a flag in the result; the caller's onActivityResult decides how to
     * return home.
     */
    @Override
    public void goBackHomeAndRefresh() {
        Intent intent = new Intent();
        intent.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(intent);
    }

    @Override
    public void onProgress() {

    }

    /**
     * Hides both the modal spinner and its container and always reports success.
     */
    @Override
    public boolean hideProgress() {
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        return true;
    }

    @Override
    public void onEndProgress() {

    }

    @Override
    public void displayProgress() {
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDataError() {

    }

    /**
     * Shared error path for the fetch, for the cart add, and for cart-add results that did not
     * fail. A failed API error uses the API dialog, other failures use the result's dialog, and a
     * result that did not fail gets the generic error. In every case the screen closes on
     * dismissal when the routers could not be fetched, or when a cart add failed during the
     * pass-through case where nothing was offered.
     */
    @Override
    public <T> void onError(DataResult data, Class<T> clazz, String action) {
        // A true result from preProcessResult means the base class already handled it, so no
        // dialog is shown.
        if (preProcessResult(data)) return;
        if (data.failed()) {
            if (data.failedWithApiError()) displayApiError(data.getApiError(), () -> {
                if (action.equalsIgnoreCase("getEoaMbbPlanRouters") || action.equalsIgnoreCase("getEoaGuestMbbPlanRouters") || (action.equalsIgnoreCase("addEoaMbbToCart") && EoaHbbDataHandler.getInstance().getEoaHbbData() != null && EoaHbbDataHandler.getInstance().getEoaHbbData().getRouters().isEmpty() && EoaHbbDataHandler.getInstance().getEoaHbbData().getCountFreeSharedSims() == 0 && EoaHbbDataHandler.getInstance().getEoaHbbData().getCountMaxSharedSims() == 0) || (action.equalsIgnoreCase("addEoaGuestMbbToCart") && EoaHbbDataHandler.getInstance().getEoaHbbData() != null && EoaHbbDataHandler.getInstance().getEoaHbbData().getRouters().isEmpty() && EoaHbbDataHandler.getInstance().getEoaHbbData().getCountFreeSharedSims() == 0 && EoaHbbDataHandler.getInstance().getEoaHbbData().getCountMaxSharedSims() == 0)) {
                    finish();
                }
            });
            else
                displayErrorDialog(data, () -> {
                    // Same close rule as the API-error branch.
                    if (action.equalsIgnoreCase("getEoaMbbPlanRouters") || action.equalsIgnoreCase("getEoaGuestMbbPlanRouters") || (action.equalsIgnoreCase("addEoaMbbToCart") && EoaHbbDataHandler.getInstance().getEoaHbbData() != null && EoaHbbDataHandler.getInstance().getEoaHbbData().getRouters().isEmpty() && EoaHbbDataHandler.getInstance().getEoaHbbData().getCountFreeSharedSims() == 0 && EoaHbbDataHandler.getInstance().getEoaHbbData().getCountMaxSharedSims() == 0) || (action.equalsIgnoreCase("addEoaGuestMbbToCart") && EoaHbbDataHandler.getInstance().getEoaHbbData() != null && EoaHbbDataHandler.getInstance().getEoaHbbData().getRouters().isEmpty() && EoaHbbDataHandler.getInstance().getEoaHbbData().getCountFreeSharedSims() == 0 && EoaHbbDataHandler.getInstance().getEoaHbbData().getCountMaxSharedSims() == 0)) {
                        finish();
                    }
                });
        } else
            displayErrorDialog(R.string.err_generic, () -> {
                // Same close rule, for a result that reached here without failing.
                if (action.equalsIgnoreCase("getEoaMbbPlanRouters") || action.equalsIgnoreCase("getEoaGuestMbbPlanRouters") || (action.equalsIgnoreCase("addEoaMbbToCart") && EoaHbbDataHandler.getInstance().getEoaHbbData() != null && EoaHbbDataHandler.getInstance().getEoaHbbData().getRouters().isEmpty() && EoaHbbDataHandler.getInstance().getEoaHbbData().getCountFreeSharedSims() == 0 && EoaHbbDataHandler.getInstance().getEoaHbbData().getCountMaxSharedSims() == 0) || (action.equalsIgnoreCase("addEoaGuestMbbToCart") && EoaHbbDataHandler.getInstance().getEoaHbbData() != null && EoaHbbDataHandler.getInstance().getEoaHbbData().getRouters().isEmpty() && EoaHbbDataHandler.getInstance().getEoaHbbData().getCountFreeSharedSims() == 0 && EoaHbbDataHandler.getInstance().getEoaHbbData().getCountMaxSharedSims() == 0)) {
                    finish();
                }
            });
    }

    /**
     * Both parcelable extras must be present; their contents are not checked.
     */
    protected boolean checkValidIntent() {
        return (getIntent() != null && getIntent().hasExtra("SimOrder") && getIntent().hasExtra("Ekyc2Data"));
    }

    /**
     * Clears the shared singleton and returns HALT=1. Any screen below that uses the same
     * onActivityResult rule then closes too, unwinding the flow.
     */
    protected void haltOrder() {
        EoaHbbDataHandler.getInstance().reset();
        Intent intent = new Intent();
        intent.putExtra("HALT", 1);
        finishWithIntent(intent);
    }

    /**
     * Request code 2127. canSkip adds CAN_GO_BACK. The session id and Ekyc2Data come from the
     * singleton, so this must run before haltOrder resets it.
     */
    protected void openCart(boolean canSkip) {
        Intent intent = new Intent(this, ActivityEoaCart.class);
        if (canSkip) intent.putExtra("CAN_GO_BACK", true);
        intent.putExtra("SESSIONID", EoaHbbDataHandler.getInstance().getSessionId());
        intent.putExtra("Ekyc2Data", EoaHbbDataHandler.getInstance().getEkyc2data());
        intent.putExtra("DeviceOrder", new DeviceOrder());
        startActivityForResult(intent, 2127);
    }

    private void loadComponents() {
        vpFreeRouters = findViewById(R.id.vpFreeRouters);
        ivSharedSimInfo = findViewById(R.id.ivSharedSimInfo);
        TextView txtSharedSimPrice = findViewById(R.id.txtSharedSimPrice);
        llSharedSims = findViewById(R.id.llSharedSims);
        btnAct = findViewById(R.id.btn1);
        nsvContent = findViewById(R.id.nsvContent);
    }

    /**
     * Sets up the toolbar and colours, shows the logged-in step bar, and initializes the singleton
     * with the intent's SimOrder and Ekyc2Data.
     */
    protected void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.eoa_hbb_routers_title);
        // pbLoading comes from the base class and may be absent, hence the null check.
        if (pbLoading != null) pbLoading.setVisibility(View.GONE);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation icon is set after setSupportActionBar so the custom back drawable
        // replaces the default arrow.
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

        SimOrder simOrder = getIntent().getParcelableExtra("SimOrder");
        Ekyc2Data ekyc2data = getIntent().getParcelableExtra("Ekyc2Data");
        EoaHbbDataHandler.getInstance().initialize(simOrder, ekyc2data);

        ivSharedSimInfo.setOnClickListener(clickListenerSharedSimInfo);

        findViewById(R.id.appBarLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
        // Hides the generic step bar and shows the logged-in variant; the guest variant stays
        // INVISIBLE, keeping its space.
        findViewById(R.id.clStepProgress).setVisibility(View.GONE);
        findViewById(R.id.viewProgressLoggedIn).setVisibility(View.VISIBLE);
        findViewById(R.id.viewProgressGuest).setVisibility(View.INVISIBLE);

        setProgressStep();
    }

    /**
     * Marks steps one and two as reached and step three as remaining. The first connector uses the
     * primary colour and the second the border colour.
     */
    protected void setProgressStep() {
        View vLoggedIn = findViewById(R.id.viewProgressLoggedIn);
        vLoggedIn.findViewById(R.id.llOne).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        vLoggedIn.findViewById(R.id.llTwo).setBackgroundColor(ContextCompat.getColor(this, R.color.colornewborder));

        vLoggedIn.findViewById(R.id.txtOne).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        vLoggedIn.findViewById(R.id.txtTwo).setBackgroundResource(R.drawable.shape_ekyc2_progress_step);
        vLoggedIn.findViewById(R.id.txtThree).setBackgroundResource(R.drawable.shape_ekyc2_progress_step_remaining);
    }

    /**
     * Shows placeholders, then asks the singleton for this plan's routers and shared-SIM limits,
     * passing this activity as the progress and error handler.
     */
    protected void loadRouters() {
        showSkeletons();

        EoaHbbDataHandler.getInstance().getEoaMbbPlanRouters(this, new EoaHbbDataHandler.IEoaHbbDataListener<EoaHbbData>() {
            @Override
            public void onSuccess(EoaHbbData data) {
                // Decided before the branch below, so the auto-continue path also reports no
                // eligible free routers.
                hasEligibleFreeRouters = !data.getRouters().isEmpty();
                // With nothing to offer, the screen continues at once with selectedRouter null and
                // count 0, which sends the user to router selection or to the cart.
                if (data.getRouters().isEmpty() && data.getCountFreeSharedSims() == 0 && data.getCountMaxSharedSims() == 0) {
                    onAddAndContinueClicked();
                } else {
                    findViewById(R.id.llButtons).setVisibility(View.VISIBLE);

                    // The button stays disabled until validateSelection runs.
                    // showSharedSimsOptions reaches it on both of its paths: directly when there
                    // are no shared SIMs, or through the preselected zero row.
                    disableButtonAct(btnAct);

                    // Preselects the first router in server order; the pager listener replaces it
                    // when the user pages.
                    if (!data.getRouters().isEmpty()) selectedRouter = data.getRouters().get(0);
                    showRouters(data.getRouters());
                    showSharedSimsOptions(data.getSharedSimPrice(), data.getCountFreeSharedSims(), data.getCountMaxSharedSims());
                }
            }

            @Override
            public void onError(DataResult data) {

            }
        });
    }

    /**
     * Shows skeleton headers and three placeholder shared-SIM rows, and hides the buttons until
     * the fetch returns. Existing rows are cleared first so repeated calls don't stack
     * placeholders.
     */
    protected void showSkeletons() {
        // Routers
        findViewById(R.id.skeletonTxtHeader).setVisibility(View.VISIBLE);
        findViewById(R.id.skeletonSubHeader).setVisibility(View.VISIBLE);
        ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonSubHeader)).showSkeleton();

        // Shared sims
        llSharedSims.removeAllViews();

        ((SkeletonLayout) findViewById(R.id.skeletonLlSharedSimTitle)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonTxtSharedSimPrice)).showSkeleton();

        View vShare1 = getLayoutInflater().inflate(R.layout.view_eoa_hbb_shared_sim, null);
        llSharedSims.addView(vShare1);
        showSharedSimSkeletons(vShare1);

        View vShare2 = getLayoutInflater().inflate(R.layout.view_eoa_hbb_shared_sim, null);
        llSharedSims.addView(vShare2);
        showSharedSimSkeletons(vShare2);

        View vShare3 = getLayoutInflater().inflate(R.layout.view_eoa_hbb_shared_sim, null);
        llSharedSims.addView(vShare3);
        showSharedSimSkeletons(vShare3);

        findViewById(R.id.llButtons).setVisibility(View.GONE);
    }

    /**
     * Hides the selector marks and count on a placeholder row, keeping the count's space, and
     * starts its image and text skeletons.
     */
    private void showSharedSimSkeletons(View v) {
        v.findViewById(R.id.ivColorSelector).setVisibility(View.GONE);
        v.findViewById(R.id.ivColorSelectorTick).setVisibility(View.GONE);
        v.findViewById(R.id.txtCountSharedSim).setVisibility(View.INVISIBLE);

        ((SkeletonLayout) v.findViewById(R.id.skeletonIvSharedSim)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.skeletonTxtSharedSim)).showSkeleton();
    }

    /**
     * Builds the router pager. For right-to-left layouts the list is reversed and the pager starts
     * on its last page, so the first router still shows first. With routers A, B, C the pages are
     * C, B, A and the pager opens on A.
     */
    protected void showRouters(ArrayList<HBBDevice> routers) {
        // An empty list hides the headers and pager, but an empty adapter is still attached below.
        if (routers == null || routers.isEmpty()) {
            findViewById(R.id.skeletonSubHeader).setVisibility(View.GONE);
            findViewById(R.id.skeletonTxtHeader).setVisibility(View.GONE);
            vpFreeRouters.setVisibility(View.INVISIBLE);
        }
        ((SkeletonLayout) findViewById(R.id.skeletonSubHeader)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.skeletonTxtHeader)).showOriginal();

        // A copy is reversed so the caller's list, still held in the singleton's data, keeps
        // server order.
        ArrayList<HBBDevice> freeRouters = new ArrayList<>(routers);
        if (Environment.isRTL(this)) {
            Collections.reverse(freeRouters);
        }

        AdapterEoaMbbFreeRouters adapterFreeRouters = new AdapterEoaMbbFreeRouters(this, freeRouters, freeRoutersListener);
        // The negated dimension gives a negative page margin, which makes neighbouring pages sit
        // closer together.
        int marginPixels = (int) -getResources().getDimension(R.dimen.generic_padding_10);
        vpFreeRouters.setPageMargin(marginPixels);
        // Keeps every router page alive rather than rebuilding pages while swiping.
        vpFreeRouters.setOffscreenPageLimit(routers.size());
        vpFreeRouters.setAdapter(adapterFreeRouters);
        if (Environment.isRTL(this) && !freeRouters.isEmpty())
            vpFreeRouters.setCurrentItem(freeRouters.size() - 1);
    }

    /**
     * Builds the row of shared-SIM choices and preselects the no-SIM option. Free slots come
     * first, then paid slots up to the maximum. For example, free 2 and max 4 give tags 0, 1, 2,
     * 3, 4, where 1 and 2 show the free label and 3 and 4 show it only when the price is not above
     * zero.
     */
    protected void showSharedSimsOptions(BigDecimal sharedSimPrice, int freeSharedSim, int maxSharedSim) {
        // No shared SIMs offered: the section is hidden, the count is forced to 0 and the button
        // is enabled directly.
        if (freeSharedSim == 0 && maxSharedSim == 0) {
            findViewById(R.id.llSharedSimsContainer).setVisibility(View.GONE);
            selectedSharedSimCount = 0;
            validateSelection();
            return;
        }

        ((SkeletonLayout) findViewById(R.id.skeletonLlSharedSimTitle)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.skeletonTxtSharedSimPrice)).showOriginal();
        // The price is printed with two decimal places; a price of zero or less shows the free
        // text instead.
        if (sharedSimPrice.doubleValue() > 0) {
            String message = String.format(getString(R.string.eoa_hbb_routers_shared_sim_price), Environment.formatBigDecimal(sharedSimPrice, 2).toPlainString());
            ((TextView) findViewById(R.id.txtSharedSimPrice)).setText(message);
        } else {
            ((TextView) findViewById(R.id.txtSharedSimPrice)).setText(getString(R.string.eoa_hbb_shared_sims_free));
        }

        // Replaces the skeleton placeholders.
        llSharedSims.removeAllViews();

        // Zero option, tagged 0. It shows the no-SIM image and text and hides the count and
        // selector marks.
        View vSharedZero = getLayoutInflater().inflate(R.layout.view_eoa_hbb_shared_sim, null);
        ((ImageView) vSharedZero.findViewById(R.id.ivSharedSim)).setImageResource(R.drawable.ic_eoa_hbb_no_shared_sim);
        vSharedZero.findViewById(R.id.txtNoSharedSim).setVisibility(View.VISIBLE);
        vSharedZero.findViewById(R.id.txtCountSharedSim).setVisibility(View.INVISIBLE);
        vSharedZero.findViewById(R.id.txtSharedSim).setVisibility(View.INVISIBLE);
        vSharedZero.findViewById(R.id.ivColorSelector).setVisibility(View.INVISIBLE);
        vSharedZero.findViewById(R.id.ivColorSelectorTick).setVisibility(View.INVISIBLE);
        vSharedZero.findViewById(R.id.llSharedSimClick).setTag(0);
        vSharedZero.findViewById(R.id.llSharedSimClick).setOnClickListener(clickListenerSharedSim);
        llSharedSims.addView(vSharedZero);
        // Clicking after adding sets the count to 0 and enables the button at once. The highlight
        // runs 300 ms later, after the rest of the rows have been added, so the loop sees them
        // all.
        vSharedZero.findViewById(R.id.llSharedSimClick).callOnClick();

        // Tags continue from 1 across both loops, so each row's tag equals the number of shared
        // SIMs it stands for.
        int simIndex = 1;
        // Free rows always show the free label and use the single-SIM image only for tag 1.
        for (int i = 0; i < freeSharedSim; i++) {
            View vFreeSharedSim = getLayoutInflater().inflate(R.layout.view_eoa_hbb_shared_sim, null);
            ((TextView) vFreeSharedSim.findViewById(R.id.txtCountSharedSim)).setText(String.valueOf(simIndex));
            ((TextView) vFreeSharedSim.findViewById(R.id.txtSharedSim)).setText(simIndex > 1 ? R.string.eoa_hbb_shared_sims : R.string.eoa_hbb_shared_sim);
            vFreeSharedSim.findViewById(R.id.ivColorSelector).setVisibility(View.INVISIBLE);
            vFreeSharedSim.findViewById(R.id.ivColorSelectorTick).setVisibility(View.INVISIBLE);
            vFreeSharedSim.findViewById(R.id.txtFree).setVisibility(View.VISIBLE);
            vFreeSharedSim.findViewById(R.id.llSharedSimClick).setTag(simIndex);
            vFreeSharedSim.findViewById(R.id.llSharedSimClick).setOnClickListener(clickListenerSharedSim);

            ((ImageView) vFreeSharedSim.findViewById(R.id.ivSharedSim)).setImageResource(simIndex == 1 ? R.drawable.ic_eoa_hbb_one_shared_sim : R.drawable.ic_eoa_hbb_multiple_shared_sim);

            llSharedSims.addView(vFreeSharedSim);
            simIndex++;
        }

        // Starts after the last free tag. When max is not above the free count, no paid rows are
        // added.
        for (int i = simIndex; i <= maxSharedSim; i++) {
            View vSharedSim = getLayoutInflater().inflate(R.layout.view_eoa_hbb_shared_sim, null);

            ((ImageView) vSharedSim.findViewById(R.id.ivSharedSim)).setImageResource(i == 1 ? R.drawable.ic_eoa_hbb_one_shared_sim : R.drawable.ic_eoa_hbb_multiple_shared_sim);
            ((TextView) vSharedSim.findViewById(R.id.txtCountSharedSim)).setText(String.valueOf(i));
            vSharedSim.findViewById(R.id.ivColorSelector).setVisibility(View.INVISIBLE);
            vSharedSim.findViewById(R.id.ivColorSelectorTick).setVisibility(View.INVISIBLE);
            ((TextView) vSharedSim.findViewById(R.id.txtSharedSim)).setText(i > 1 ? R.string.eoa_hbb_shared_sims : R.string.eoa_hbb_shared_sim);
            vSharedSim.findViewById(R.id.llSharedSimClick).setTag(i);
            vSharedSim.findViewById(R.id.llSharedSimClick).setOnClickListener(clickListenerSharedSim);

            // Paid rows show the free label only when the price is zero or less.
            vSharedSim.findViewById(R.id.txtFree).setVisibility(sharedSimPrice.doubleValue() > 0 ? View.INVISIBLE : View.VISIBLE);

            llSharedSims.addView(vSharedSim);
        }
    }

    /**
     * override is false on the first attempt and true after the user agrees to replace the cart
     * item.
     */
    protected void addToCart(boolean override) {
        // The progress callbacks drive this screen's modal spinner during the cart call.
        EoaHbbDataHandler.getInstance().addEoaMbbToCart(override, new IEkycApiHandler() {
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
            public <T> void onError(DataResult data, Class<T> clazz, String action) {
                if (data.failed()) {
                    // The cart holds an item that must be replaced. Confirming retries with
                    // override=true, and cancelling leaves this screen as it is. Other failures
                    // go to the activity's onError and its finish rule, and so do results that did
                    // not fail.
                    if (data.isEoaMbbPlanReplaceNeeded()) {
                        displaySTCDialog(getString(R.string.eoa_hbb_cart_item_plan_title), getString(R.string.eoa_mbb_cart_contains_hbb), R.string.cart_mix_issue_act_replace, R.string.cancel, new ISTCDialog() {
                            @Override
                            public void onPositive() {
                                addToCart(true);
                            }

                            @Override
                            public void onNegative() {

                            }
                        });
                    } else {
                        ActivityEoaMbbFreeRouters.this.onError(data, clazz, action);
                    }
                } else {
                    ActivityEoaMbbFreeRouters.this.onError(data, clazz, action);
                }
            }
        }, new EoaHbbDataHandler.IEoaHbbDataListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                openCart(true);

                haltOrder();
            }

            @Override
            public void onError(DataResult data) {

            }
        });
    }

    /**
     * Enables the action button and wires it to continue when the count is zero or more, or when
     * it is negative and no shared-SIM rows exist. Every count set in the shown code is zero or
     * more.
     */
    private void validateSelection() {
        if (selectedSharedSimCount >= 0 || (selectedSharedSimCount <= -1 && llSharedSims.getChildCount() == 0)) {
            enableButtonAct(btnAct, clickListenerAddAndContinue);
        }
    }

    /**
     * After 300 ms, animates the scroll view over 375 ms to scrollY equal to the view's bottom
     * minus the scroll view's bottom.
     */
    private void scrollToBottom(final View v) {
        nsvContent.postDelayed(() -> {
            ObjectAnimator a = ObjectAnimator.ofInt(nsvContent, "scrollY", v.getBottom() - nsvContent.getBottom());
            a.setDuration(375);
            a.start();
        }, 300);
    }

    private void onFreeRouterSelected(HBBDevice device) {
        selectedRouter = device;
    }

    private void onSharedSimInfoClicked() {
        displaySTCDialog(R.string.eoa_hbb_sharing_sims_info_title, R.string.eoa_hbb_sharing_sims_info_message, R.string.generic_ok);
    }

    /**
     * Writes the chosen router and shared-SIM count to the singleton before either branch, so the
     * select-router screen or the cart call can read them.
     */
    protected void onAddAndContinueClicked() {
        EoaHbbDataHandler.getInstance().setSelectedFreeRouter(selectedRouter);
        EoaHbbDataHandler.getInstance().setSelectedSharedSimCount(selectedSharedSimCount);

        // Extra routers open the selection screen with request 2191; its result comes back through
        // onActivityResult. Without them, the plan goes straight to the cart.
        if (EoaHbbDataHandler.getInstance().getEoaHbbData().hasExtraRouters()) {
            Intent routerSelection = new Intent(this, ActivityEoaMbbSelectRouter.class);
            routerSelection.putExtra("HAS_ELIGIBLE_FREE_ROUTERS", hasEligibleFreeRouters ? 1 : 0);
            startActivityForResult(routerSelection, 2191);
        } else {
            addToCart(false);
        }
    }

    /**
     * The count is stored and the button enabled immediately, while the highlight is applied 300
     * ms later on the main thread. Each row is matched by its tag.
     */
    private void onSharedSimClicked(int selectedShards) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            for (int i = 0; i < llSharedSims.getChildCount(); i++) {
                View v = llSharedSims.getChildAt(i);
                View click = v.findViewById(R.id.llSharedSimClick);

                // The chosen row loses its listener and clickability so it cannot be chosen again,
                // and every other row gets its listener and ripple back. Exactly one row looks
                // selected at a time.
                if (selectedShards == (int) click.getTag()) {
                    v.findViewById(R.id.ivColorSelector).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.ivColorSelectorTick).setVisibility(View.VISIBLE);
                    click.setOnClickListener(null);
                    click.setClickable(false);
                    click.setBackgroundResource(R.drawable.shape_eoa_hbb_selected);
                } else {
                    v.findViewById(R.id.ivColorSelector).setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.ivColorSelectorTick).setVisibility(View.INVISIBLE);
                    click.setOnClickListener(clickListenerSharedSim);
                    click.setClickable(true);
                    click.setBackgroundResource(R.drawable.ripple_item);
                }
            }
        }, 300);

        selectedSharedSimCount = selectedShards;
        validateSelection();
    }
}
