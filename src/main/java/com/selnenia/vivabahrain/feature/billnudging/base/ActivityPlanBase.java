/*
 * Builds a plan-upgrade screen for the line number passed in the launch intent. onCreate checks
 * for that extra, sets up the toolbar and the shared views, then leaves loading to the subclass's
 * loadPlan and asks the digital engagement controller for popups and spin-to-win offers.
 * Subclasses fill the screen through the helpers here: skeleton placeholders, the
 * important-to-know and winners sections, application logos, and a swipeable pager of recommended
 * plans whose chosen plan is stored in planResult.upgradePlan. onOk succeeds only once the
 * disclaimer row's tag marks it accepted. Leaving goes through goBack, which can first show one
 * exit popup and one exit spin, and results reach the caller as intent extras.
 */
package com.selnenia.vivabahrain.feature.billnudging.base;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.ViewPager;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.billnudging.adapter.AdapterNudgePlans;
import com.selnenia.vivabahrain.feature.billnudging.element.BottomSheetDialogPlanDetails;
import com.selnenia.vivabahrain.feature.billnudging.element.SheetWinners;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlan;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlanFeature;
import com.selnenia.vivabahrain.feature.billnudging.model.Winner;
import com.selnenia.vivabahrain.feature.billnudging.model.WinnerCategory;
import com.selnenia.vivabahrain.feature.engagementfw.controller.ControllerDigitalEngagement;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementData;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementPopup;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementSpin;
import com.selnenia.vivabahrain.feature.engagementfw.ui.SheetPopup;
import com.selnenia.vivabahrain.lib.ViewPagerWrapContent;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.google.android.material.imageview.ShapeableImageView;
import com.segment.analytics.Analytics;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

public abstract class ActivityPlanBase extends ActionBarActivityBase implements ControllerDigitalEngagement.IDigitalEngagementListener {
    /**
     * onCreate picks the constant by ordinal from the "FLOW" extra, so callers must pass an
     * ordinal from 0 to 3, and an absent extra gives VIEW_ONLY.
     */
    public static enum Flow { VIEW_ONLY, ACCOUNT_SUMMARY, PAYMENT_BILL, REWARDS_PLUS }
    protected String lineNumber = null;
    /**
     * This default is always replaced in onCreate before any subclass code runs.
     */
    protected Flow flow = Flow.ACCOUNT_SUMMARY;

    protected BigDecimal planMonthly = null;
    protected BigDecimal currentPlanMonthly = null;
    /**
     * Filled by the subclass; showMultipleRecommendedPlans and planSelected write the chosen plan
     * into its upgradePlan, so it must be set before either runs.
     */
    protected ParseProvider.NudgePlanResult planResult = null;

    protected Button btnOk = null;
    /**
     * Each exit offer is tried at most once per screen instance; goBack clears the flag before it
     * looks for a cached offer.
     */
    private boolean exitPopupDisplay = true;
    private boolean exitSpinToWinDisplay = true;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from screens opened from here decide whether this screen stays, closes, or
        // passes the result further up; any case that does not return falls through to the base
        // handler.
        switch (requestCode) {
            case 2084:
            case 2086:
                // A retry request keeps this screen open and skips the base handler.
                if (data != null && data.getIntExtra("RETRY", 0) == 1) {
                    return;
                }
                // Forwards the home-and-refresh request unchanged, so it travels back through
                // every screen in the chain.
                if (data != null && data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
                    finishWithIntent(data);
                    return;
                }
                break;

            case 2085:
            case 2087:
                // These two codes always close this screen and pass the returned intent, which may
                // be null, to the caller.
                finishWithIntent(data);
                return;

            case 2145:
                // Without the "BACK" flag the result falls through to the base handler.
                if (data != null && data.getIntExtra("BACK", 0) == 1) {
                    finish();
                    return;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate() {
        // Without a line number nothing can be loaded, so the screen closes before any view is
        // touched.
        if (getIntent() == null || !getIntent().hasExtra("LINENUMBER")) {
            finish();
            return;
        }

        flow = Flow.values()[getIntent().getIntExtra("FLOW", 0)];


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(R.string.planupgrade, true);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        // Set before initialize and loadPlan so the subclass's loading code can use it.
        lineNumber = getIntent().getStringExtra("LINENUMBER");

        initialize();

        loadPlan();

        // Assumes a current profile exists; the controller reports back through
        // onDigitalEngagementLoading and onDigitalEngagementLoadingComplete on this listener.
        checkDigitalEngagement(DataAccess.getInstance().getCurrentProfile().getUsername(), EngagementData.Screen.PLAN_COMPARISON, null, -1, this);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_bn_plan;
    }


    @Override
    protected void onResume() {
        boolean resumedFromApp = !created;

        super.onResume();
    }

    @Override
    public void goBack() {

        // Back presses step through the offers: with both cached, the first press shows the exit
        // popup, the second shows the exit spin, and the third finishes. With neither cached, the
        // first press finishes at once.
        if (exitPopupDisplay) {
            exitPopupDisplay = false;
            EngagementPopup popup = ControllerDigitalEngagement.getInstance().getCashedScreenExitPopup(DataAccess.getInstance().getCurrentProfile().getUsername(), EngagementData.Screen.PLAN_COMPARISON);
            if (popup != null) {
                new SheetPopup(this).display(popup);
                return;
            }
        }

        if (exitSpinToWinDisplay) {
            exitSpinToWinDisplay = false;
            EngagementSpin spin = ControllerDigitalEngagement.getInstance().getCashedScreenExitSpin(DataAccess.getInstance().getCurrentProfile().getUsername(), EngagementData.Screen.PLAN_COMPARISON);
            if (spin != null) {
                displaySpinToWin(spin, DataAccess.getInstance().getCurrentProfile().getUsername());
                return;
            }
        }

        finish();
    }

    @Override
    public void goBackHomeAndRefresh() {
        // The caller sees "GOBACKHOMEANDREFRESH" set to 1; onActivityResult forwards the same
        // extra when it comes back from a child screen.
        Intent intent = new Intent();
        intent.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(intent);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }


    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    public void onDigitalEngagementLoading() {
        // Covers the screen with the modal progress views until the engagement load completes.
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDigitalEngagementLoadingComplete(ArrayList<EngagementPopup> popupList, ArrayList<EngagementSpin> spinList) {
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        // Only the first spin marked for page load is shown, even if several qualify.
        for (EngagementSpin spin: spinList) {
            if (spin.isPageLoad()) {
                displaySpinToWin(spin, DataAccess.getInstance().getCurrentProfile().getUsername());
                break;
            }
        }
    }


    protected void initialize() {
        // btnOk must be bound before disableButton, which styles it; by the end of this method the
        // button is enabled again and wired to onOk.
        btnOk = findViewById(R.id.btn1);
        findViewById(R.id.btn2).setOnClickListener(clickListenerCancel);
        disableButton();
        ((ViewGroup)findViewById(R.id.llDetails)).getLayoutTransition().enableTransitionType(4);

        findViewById(R.id.clPlanImportantHeader).setOnClickListener(clickListenerImportant);
        // The link in the disclaimer text opens the current profile's terms URL and does nothing
        // when no profile is loaded.
        setTextViewHTML((TextView)findViewById(R.id.txtPlanDisclaimer), getString(R.string.bn_upgrade_disclaimer), (text) -> {
            VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
            if (profile != null) {
                openExternal(profile.getTermsAndConditionsUrl());
            }
        });
        // Tapping the row toggles acceptance through clickListenerDisclaimer.
        findViewById(R.id.llPlanDisclaimer).setOnClickListener(clickListenerDisclaimer);


        enableButton();
    }

    protected void showSkeletons() {
        // Hides the action buttons and puts loading placeholders over each section; text that
        // would show beside a placeholder is hidden. The important and disclaimer sections stay
        // hidden until a subclass shows them, for example through showImportantSection.
        findViewById(R.id.llButtons).setVisibility(View.GONE);

        View get = findViewById(R.id.viewGet);
        ((SkeletonLayout)get.findViewById(R.id.skeletonHeading)).showSkeleton();

        View get1 = get.findViewById(R.id.viewGet1);
        ((SkeletonLayout)get1.findViewById(R.id.skeletonIcon)).showSkeleton();
        ((SkeletonLayout)get1.findViewById(R.id.skeletonContent)).showSkeleton();

        View get2 = get.findViewById(R.id.viewGet2);
        ((SkeletonLayout)get2.findViewById(R.id.skeletonIcon)).showSkeleton();
        ((SkeletonLayout)get2.findViewById(R.id.skeletonContent)).showSkeleton();

        View get3 = get.findViewById(R.id.viewGet3);
        ((SkeletonLayout)get3.findViewById(R.id.skeletonIcon)).showSkeleton();
        ((SkeletonLayout)get3.findViewById(R.id.skeletonContent)).showSkeleton();

        View get4 = get.findViewById(R.id.viewGet4);
        ((SkeletonLayout)get4.findViewById(R.id.skeletonIcon)).showSkeleton();
        ((SkeletonLayout)get4.findViewById(R.id.skeletonContent)).showSkeleton();



        View currentPlan = findViewById(R.id.viewCurrentPlan);
        ((SkeletonLayout)currentPlan.findViewById(R.id.skeletonHeading)).showSkeleton();
        currentPlan.findViewById(R.id.ivExpandArrow).setVisibility(View.GONE);
        currentPlan.findViewById(R.id.txtMonthlyPeriod).setVisibility(View.GONE);
        currentPlan.findViewById(R.id.txtVatInclusive).setVisibility(View.GONE);
        ((SkeletonLayout)currentPlan.findViewById(R.id.skeletonMonthlyAmount)).showSkeleton();




        View plan = findViewById(R.id.viewPlan);
        ((SkeletonLayout)plan.findViewById(R.id.skeletonHeading)).showSkeleton();
        plan.findViewById(R.id.txtHeaderOffer).setVisibility(View.GONE);

        ((SkeletonLayout)plan.findViewById(R.id.skeletonPlanIcons)).showSkeleton();
        ((SkeletonLayout)plan.findViewById(R.id.skeletonPlanMonthlyAmount)).showSkeleton();
        plan.findViewById(R.id.txtPlanMonthlyPeriod).setVisibility(View.GONE);
        plan.findViewById(R.id.txtPlanVatInclusive).setVisibility(View.GONE);

        ((SkeletonLayout)plan.findViewById(R.id.skeletonBenefit1)).showSkeleton();
        plan.findViewById(R.id.skeletonBenefit1).findViewById(R.id.txtDescription).setVisibility(View.GONE);

        ((SkeletonLayout)plan.findViewById(R.id.skeletonBenefit2)).showSkeleton();
        plan.findViewById(R.id.skeletonBenefit2).findViewById(R.id.txtDescription).setVisibility(View.GONE);

        ((SkeletonLayout)plan.findViewById(R.id.skeletonBenefit3)).showSkeleton();
        plan.findViewById(R.id.skeletonBenefit3).findViewById(R.id.txtDescription).setVisibility(View.GONE);

        ((SkeletonLayout)plan.findViewById(R.id.skeletonBenefit4)).showSkeleton();
        plan.findViewById(R.id.skeletonBenefit4).findViewById(R.id.txtDescription).setVisibility(View.GONE);
        ((SkeletonLayout)plan.findViewById(R.id.skeletonViewDetails)).showSkeleton();


        findViewById(R.id.viewPlanImportant).setVisibility(View.GONE);

        findViewById(R.id.viewPlanDisclaimer).setVisibility(View.GONE);
    }

    /**
     * Puts the legal subtitle in the collapsed line and the details in the expandable part that
     * onImportantClicked toggles.
     */
    protected void showImportantSection(ParseProvider.NudgePlanResult planResult) {
        findViewById(R.id.viewPlanImportant).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.viewPlanImportant).findViewById(R.id.txtPlanImportantLegal)).setText(planResult.importantSubTitle);
        ((TextView)findViewById(R.id.viewPlanImportant).findViewById(R.id.txtPlanImportantDetails)).setText(planResult.importantDetails);
    }

    /**
     * Adds one applications row under llParent and shows up to three application logos in the plan
     * card given as view.
     */
    protected void addFeatureApplications(View view, LinearLayout llParent, NudgePlanFeature feature) {
        View featureView = getLayoutInflater().inflate(R.layout.item_bn_plan_applications, null);
        ((TextView)featureView.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(feature.getIcon()));
        ((TextView)featureView.findViewById(R.id.txtIcon)).setTextColor(ContextCompat.getColor(this, R.color.colororange));
        // The value is bold and the label normal; for value "3" and label "Apps" the text is "3
        // Apps", bold over 0..1 and normal over 1..6.
        SpannableString span = new SpannableString(feature.getValue() + " " + feature.getLabel());
        span.setSpan(new StyleSpan(Typeface.BOLD), 0, feature.getValue().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new StyleSpan(Typeface.NORMAL), feature.getValue().length(), span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) featureView.findViewById(R.id.txtValue)).setText(span);

        ((TextView)featureView.findViewById(R.id.txtDescription)).setText("");
        if (Environment.isRTL(this)) {
            featureView.findViewById(R.id.txtDescription).setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        llParent.addView(featureView);

        View icElementsContainer;
        icElementsContainer = view.findViewById(R.id.llPlanIcons);
        icElementsContainer.setVisibility(View.VISIBLE);

        // Logos are filled from the last slot to the first
        ArrayList<ImageView> imageViewList = new ArrayList<>();
        ImageView ivLogo1 = icElementsContainer.findViewById(R.id.ivLogo1);
        ImageView ivLogo2 = icElementsContainer.findViewById(R.id.ivLogo2);
        ImageView ivLogo3 = icElementsContainer.findViewById(R.id.ivLogo3);
        // Slot order is ivLogo3, ivLogo2, ivLogo1, so the first recognised application lands in
        // the last slot.
        imageViewList.add(ivLogo3);
        imageViewList.add(ivLogo2);
        imageViewList.add(ivLogo1);


        // INVISIBLE rather than GONE keeps unused slots holding their space.
        ivLogo1.setVisibility(View.INVISIBLE);
        ivLogo2.setVisibility(View.INVISIBLE);
        ivLogo3.setVisibility(View.INVISIBLE);

        int imageOrder = 0;
        for (String rawValue : feature.getRawValueArr()) {
            int resourceID = getFeatureApplicationLogo(rawValue);
            // Unknown names return -1 and use no slot, and only the first three recognised names
            // are shown. For "discovery", "foo", "stc tv", ivLogo3 gets the discovery logo,
            // ivLogo2 the stc tv logo, and ivLogo1 stays invisible.
            if (resourceID > 0 && imageViewList.size() > imageOrder) {
                imageViewList.get(imageOrder).setImageResource(resourceID);
                imageViewList.get(imageOrder).setVisibility(View.VISIBLE);
                imageOrder++;
            }
        }
    }

    protected int getFeatureApplicationLogo(String application) {
        // Matching ignores case; any other name returns -1, which callers treat as no logo.
        if (application.equalsIgnoreCase("discovery")) {
            return R.drawable.ic_icon_bn_logo_discovery;
        } else if (application.equalsIgnoreCase("shahid vip")) {
            return R.drawable.ic_icon_bn_logo_shahid;
        } else if (application.equalsIgnoreCase("stc tv")) {
            return R.drawable.ic_icon_bn_logo_stctv;
        }

        return -1;
    }

    protected NudgePlanFeature getFeatureApplications(NudgePlan plan) {
        // Returns the first feature named "applications" in any letter case, or null when the plan
        // has none.
        for (NudgePlanFeature feature : plan.getFeatures()) {
            if (feature.getName().equalsIgnoreCase("applications")) {
                return feature;
            }
        }
        return null;
    }

    private final AdapterNudgePlans.INudgePlanListener nudgePlanListener = new AdapterNudgePlans.INudgePlanListener() {
        @Override
        public void onPlanSelected(NudgePlan plan) {
            // Records the chosen plan in planResult.upgradePlan via planSelected.
            planSelected(plan);
        }

        @Override
        public void onPlanDetails(NudgePlan plan) {
            BottomSheetDialogPlanDetails planDetailsSheet = new BottomSheetDialogPlanDetails(ActivityPlanBase.this);
            // Opens a bottom sheet with the plan's title, full feature list and btlBenefits.
            planDetailsSheet.display(plan.getPlanTitle(), plan.getFeatures(), plan.btlBenefits);
        }
    };

    protected void showMultipleRecommendedPlans(ParseProvider.NudgePlanResult planResult, ArrayList<NudgePlan>recommendedPlanList) {

        // The adapter selects its first plan when built, so it is built before the RTL reversal to
        // keep the first recommended plan selected.
        AdapterNudgePlans planPagerAdapter = new AdapterNudgePlans(this, planResult.offerText, recommendedPlanList, nudgePlanListener);

        if (Environment.isRTL(this)) {
            // In RTL the list is reversed so the first recommended plan sits at the right end of
            // the pager.
            Collections.reverse(recommendedPlanList);
        }

        // Both branches pick the originally first plan: for [A, B, C] in RTL the list becomes [C,
        // B, A] and index 2 is A. The list must not be empty, and this writes the planResult
        // field, not the parameter.
        this.planResult.upgradePlan = recommendedPlanList.get(Environment.isRTL(this) ? recommendedPlanList.size() - 1 : 0);

        // A negative page margin pulls neighbouring pages closer together.
        int MARGIN = -(int)(getResources().getDimension(R.dimen.generic_padding_10));

        ViewPagerWrapContent vpPlans = findViewById(R.id.vpPlans);
        // The listener is attached before the adapter and current item are set, so pointer updates
        // follow every page change from the start.
        vpPlans.addOnPageChangeListener(pageChangeListenerPlans);
        vpPlans.setPageMargin(MARGIN);
        vpPlans.setOffscreenPageLimit(5);
        vpPlans.setAdapter(planPagerAdapter);
        if (Environment.isRTL(this)) {
            if (!recommendedPlanList.isEmpty()) {
                // Opens on the last page in RTL, which holds the originally first plan after the
                // reversal.
                vpPlans.setCurrentItem(recommendedPlanList.size() - 1);
            }
        }


        LinearLayout llPointers = findViewById(R.id.llPointers);
        // One pointer per plan. Pointer 0 starts selected, which matches the first plan in LTR
        // and, through the mirroring in adjustPlansPointers, the last page in RTL.
        llPointers.removeAllViews();
        for (int i=0; i < recommendedPlanList.size(); i++) {
            View pointerView = getLayoutInflater().inflate(R.layout.view_eoa_hp_pointer, null);
            View viewPointer = pointerView.findViewById(R.id.viewPointer);
            viewPointer.getLayoutParams().width = (int)getResources().getDimension(R.dimen.eoa_hp_pointer_size);
            viewPointer.setBackgroundResource(i==0? R.drawable.shape_eoa_hp_pointer_selected: R.drawable.shape_eoa_hp_pointer_unselected);
            ((ViewGroup)pointerView).getLayoutTransition().enableTransitionType(4);
            ((ViewGroup)pointerView).getLayoutTransition().setDuration(300);
            llPointers.addView(pointerView);
        }
    }

    private final ViewPager.OnPageChangeListener pageChangeListenerPlans = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int pos) {
            // Only page selection matters here; scroll progress and scroll state are not used.
            adjustPlansPointers(pos);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    protected void disableButton() {
        btnOk.setBackgroundResource(R.drawable.button_disabled);
        // Clearing the listener makes taps do nothing while the button looks disabled.
        btnOk.setOnClickListener(null);
        btnOk.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
    }

    protected void enableButton() {
        btnOk.setBackgroundResource(R.drawable.rippleeffectbutton);
        // Taps run onOk through clickListenerOk.
        btnOk.setOnClickListener(clickListenerOk);
        btnOk.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
    }


    protected void showWinnersSection(ParseProvider.NudgePlanResult planResult) {
        // Shows at most the first two winners; an empty list shows the section with no rows.
        int count = Math.min(planResult.winners.size(), 2);
        View view = findViewById(R.id.viewWinners);
        view.setVisibility(View.VISIBLE);
        LinearLayout llWinners = view.findViewById(R.id.llWinners);
        llWinners.removeAllViews();
        for (int i=0; i < count; i++) {
            Winner winner = planResult.winners.get(i);
            View winnerView = getLayoutInflater().inflate(R.layout.view_bn_winner, null, false);
            if (winner.hasImage()) {
                // Winners without an image hide the image view instead of leaving an empty frame.
                Picasso.get().load(winner.getImage()).into(((ShapeableImageView)winnerView.findViewById(R.id.sivWinner)));
            } else {
                winnerView.findViewById(R.id.sivWinner).setVisibility(View.GONE);
            }
            ((TextView)winnerView.findViewById(R.id.txtName)).setText(winner.getName());
            ((TextView)winnerView.findViewById(R.id.txtDate)).setText(winner.getTitle());
            if (winner.hasMessage()) {
                ((TextView)winnerView.findViewById(R.id.txtComment)).setText(winner.getMessage());
            } else {
                winnerView.findViewById(R.id.txtComment).setVisibility(View.GONE);
            }

            llWinners.addView(winnerView);
        }
        // The full category list travels in the View All link's tag and is read back by
        // clickListenerViewAllWinners.
        view.findViewById(R.id.txtViewAll).setTag(planResult.winnerCategories);
        view.findViewById(R.id.txtViewAll).setOnClickListener(clickListenerViewAllWinners);
    }


    private void onImportantClicked() {
        // A visible legal subtitle means the section is collapsed. Expanding swaps it for the
        // separator and the details, turns the arrow up and is tracked in analytics; collapsing
        // reverses this and is not tracked.
        if (findViewById(R.id.txtPlanImportantLegal).getVisibility() == View.VISIBLE) {
            findViewById(R.id.txtPlanImportantLegal).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.ivPlanImportantArrow)).setImageResource(R.drawable.ic_icon_bn_arrow_up_pink);
            findViewById(R.id.llPlanSep).setVisibility(View.VISIBLE);
            findViewById(R.id.txtPlanImportantDetails).setVisibility(View.VISIBLE);
            Analytics.with(this).track("PU - Extend Important to Know");
        } else {
            ((ImageView)findViewById(R.id.ivPlanImportantArrow)).setImageResource(R.drawable.ic_icon_bn_arrow_down_pink);
            findViewById(R.id.llPlanSep).setVisibility(View.GONE);
            findViewById(R.id.txtPlanImportantDetails).setVisibility(View.GONE);
            findViewById(R.id.txtPlanImportantLegal).setVisibility(View.VISIBLE);
        }
    }


    private final View.OnClickListener clickListenerOk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onOk();
        }
    };

    private final View.OnClickListener clickListenerCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCancel();
        }
    };

    private final View.OnClickListener clickListenerImportant = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onImportantClicked();
        }
    };


    /**
     * Subclasses fetch and display the plans here; it runs once from onCreate after initialize.
     */
    protected abstract void loadPlan();

    protected void onDisclaimerClicked(boolean forceAccept) {
        View view = findViewById(R.id.viewPlanDisclaimer);
        // Any error from a failed onOk is cleared whether the box is being ticked or unticked.
        view.findViewById(R.id.llErrorLine).setVisibility(View.GONE);
        view.findViewById(R.id.txtPlanDisclaimerError).setVisibility(View.GONE);

        // A non-null tag marks the disclaimer as accepted
        findViewById(R.id.llPlanDisclaimer).setTag(forceAccept ? 1 :null);
        int imageResId = forceAccept ? R.drawable.ic_icon_planupgrade_checkbox_on : R.drawable.ic_icon_planupgrade_checkbox_off;
        ((ImageView)findViewById(R.id.ivPlanDisclaimerCheck)).setImageResource(imageResId);

        if (forceAccept) {
            Analytics.with(this).track("PU- Accept terms and conditions");
        }

    }

    private final View.OnClickListener clickListenerDisclaimer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null tag means not yet accepted, so a tap ticks the box; a non-null tag unticks
            // it.
            onDisclaimerClicked(v.getTag() == null);
        }
    };

    protected boolean onOk() {
        // Returns true only when the disclaimer is accepted. Otherwise it shows the error
        // checkbox, the error line and text, scrolls to the disclaimer and vibrates, then returns
        // false.
        if (findViewById(R.id.llPlanDisclaimer).getTag() != null) {
            return true;
        } else {
            View view = findViewById(R.id.viewPlanDisclaimer);
            ((ImageView)findViewById(R.id.ivPlanDisclaimerCheck)).setImageResource(R.drawable.ic_icon_planupgrade_checkbox_error);

            view.findViewById(R.id.llErrorLine).setVisibility(View.VISIBLE);
            view.findViewById(R.id.txtPlanDisclaimerError).setVisibility(View.VISIBLE);

            scrollToBottom(view);

            return false;
        }
    }

    private void scrollToBottom(View view) {
        final NestedScrollView scrollView = findViewById(R.id.nsvDetails);

        // Waits 300 ms before scrolling over 700 ms to the view's bottom edge. It then vibrates
        // for 500 ms, through VibrationEffect on API 26 and later and the older call below that;
        // any exception from the vibrator is ignored.
        scrollView.postDelayed(() -> {
            scrollView.smoothScrollTo(0, view.getBottom(), 700);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    ((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(500);
                }

            } catch (Exception e) {
            }
        }, 300);
    }


    protected void adjustPlansPointers(int pos) {
        LinearLayout llPointers = findViewById(R.id.llPointers);
        // Pages are reversed in RTL, so mirror the pointer index
        if (Environment.isRTL(this)) {
            // With 3 pointers in RTL, page 2 maps to pointer 0 and page 0 to pointer 2.
            pos = llPointers.getChildCount() - pos - 1;
        }
        for (int index=0; index < llPointers.getChildCount(); index++) {
            View viewPointer = llPointers.getChildAt(index).findViewById(R.id.viewPointer);
            if (pos == index) {
                viewPointer.setBackgroundResource(R.drawable.shape_eoa_hp_pointer_selected);
                // Both branches set the same width, so only the background marks the selected
                // pointer.
                viewPointer.getLayoutParams().width = (int)getResources().getDimension(R.dimen.eoa_hp_pointer_size);
            } else {
                viewPointer.getLayoutParams().width = (int)getResources().getDimension(R.dimen.eoa_hp_pointer_size);
                viewPointer.setBackgroundResource(R.drawable.shape_eoa_hp_pointer_unselected);
            }
        }
    }


    protected void onCancel() {
        Intent intent = new Intent();
        // Tells the caller through "NO_PLAN_ACTION" set to 1 that the user left without choosing a
        // plan.
        intent.putExtra("NO_PLAN_ACTION", 1);
        finishWithIntent(intent);
    }

    protected void planSelected(NudgePlan plan) {
        // Overwrites the plan preset by showMultipleRecommendedPlans, so the last plan picked is
        // the one kept.
        planResult.upgradePlan = plan;
    }

    protected void onViewAllWinners(ArrayList<WinnerCategory> categories) {
        new SheetWinners(this).display(categories);
    }

    /**
     * Relies on the tag set in showWinnersSection holding an ArrayList of WinnerCategory.
     */
    protected View.OnClickListener clickListenerViewAllWinners = view -> onViewAllWinners((ArrayList<WinnerCategory>)view.getTag());
}
