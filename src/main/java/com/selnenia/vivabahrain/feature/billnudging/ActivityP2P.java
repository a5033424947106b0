/*
 * Prepaid-to-postpaid version of the plan upgrade screen. loadPlan fetches the "PRE_TO_POST" nudge
 * plan on a background thread and posts the result back through the handler, so all view changes
 * happen on the UI thread. The three extra sections (banner, comparison card, active addon) are
 * hidden by onLoading and shown again by onDoneLoading only when the loaded planResult has data
 * for them. Starting the upgrade goes to the verification screen when the plan requires KYC, and
 * to the signature screen otherwise. A child screen can return "RELOAD" set to 1 to run the whole
 * load again.
 */
package com.selnenia.vivabahrain.feature.billnudging;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.addons.revamp.element.BottomSheetDialogAddonDetails;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlan;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.google.android.material.imageview.ShapeableImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityP2P extends ActivityPlanUpgrade {

    private ShapeableImageView sivTopBanner;
    private View viewPrepaidVsPostpaid;
    private View viewCurrentPlanAddon;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with "RELOAD" set to 1 reloads the plan and skips the base class's result
        // handling; any other result, or a null intent, goes to super.
        if(data != null) {
            if(data.getIntExtra("RELOAD", 0) == 1) {
                loadPlan();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Assigns the three section fields as well as hiding them, so it must run before
     * onDoneLoading, which uses those fields without null checks.
     */
    private void onLoading() {
        sivTopBanner = findViewById(R.id.sivTopBanner);
        sivTopBanner.setVisibility(View.GONE);

        viewPrepaidVsPostpaid = findViewById(R.id.viewPrepaidVsPostpaid);
        viewPrepaidVsPostpaid.setVisibility(View.GONE);

        viewCurrentPlanAddon = findViewById(R.id.viewCurrentPlanAddon);
        viewCurrentPlanAddon.setVisibility(View.GONE);
    }

    private void onDoneLoading() {
        // Each section is shown only when its data exists; for example, a null or empty mainBanner
        // leaves the banner GONE from onLoading.
        if(planResult.mainBanner != null && planResult.mainBanner.length() > 0) {
            sivTopBanner.setVisibility(View.VISIBLE);
            Picasso.get().load(planResult.mainBanner).into(sivTopBanner);
        }

        if(planResult.comparisonBannerLink != null && planResult.comparisonBannerLink.length() > 0) {
            viewPrepaidVsPostpaid.setVisibility(View.VISIBLE);
            ((TextView)viewPrepaidVsPostpaid.findViewById(R.id.txtComparisonTitle)).setText(planResult.comparisonBannerTitle);
            ((TextView)viewPrepaidVsPostpaid.findViewById(R.id.txtComparisonDesc)).setText(planResult.comparisonBannerSubtitle);

            viewPrepaidVsPostpaid.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onPerformClick(View v) {
                    openWebview(planResult.comparisonBannerLink, planResult.planTitle);
                }
            });
        }

        if(planResult.activeAddon != null) {
            viewCurrentPlanAddon.setVisibility(View.VISIBLE);
            ((TextView) viewCurrentPlanAddon.findViewById(R.id.txtCurrentPlanAddon)).setText(planResult.activeAddon.getDisplayName());
            ((TextView) viewCurrentPlanAddon.findViewById(R.id.txtCurrentPlanAddonLabel)).setText(planResult.activeAddon.getIconText());
            viewCurrentPlanAddon.findViewById(R.id.txtCurrentPlanAddonRecurring).setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE, so the price row keeps its space in the layout.
            viewCurrentPlanAddon.findViewById(R.id.llAddonPrice).setVisibility(View.INVISIBLE);
            ((TextView) viewCurrentPlanAddon.findViewById(R.id.txtCurrentPlanAddonRecurring)).setText(planResult.activeAddon.getValidityText(getString(R.string.addons_addon_recurring), ""));

            // Exactly one of the suspended and active rows is visible, chosen by the addon's
            // state.
            if(planResult.activeAddon.isSuspended()) {
                viewCurrentPlanAddon.findViewById(R.id.llCurrentPlanAddonSuspended).setVisibility(View.VISIBLE);
                viewCurrentPlanAddon.findViewById(R.id.llCurrentPlanAddonActive).setVisibility(View.GONE);
            } else {
                viewCurrentPlanAddon.findViewById(R.id.llCurrentPlanAddonSuspended).setVisibility(View.GONE);
                viewCurrentPlanAddon.findViewById(R.id.llCurrentPlanAddonActive).setVisibility(View.VISIBLE);
            }

            viewCurrentPlanAddon.findViewById(R.id.clCurrentPlan).setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onPerformClick(View v) {
                    // planResult is read when the click happens, so a later reload changes what
                    // the sheet shows.
                    showAddonDetailsSheet(planResult.activeAddon, lineNumber, planResult.mapBenefitsIcons);
                }
            });
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        changeStatusBarColor(R.color.colorwhite, false);
        setToolbarTitle(R.string.bn_p2p, true);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_bn_p2p;
    }

    @Override
    protected void loadPlan() {
        // The button label is set before loading, because loadPlan also runs again on RELOAD.
        btnOk.setText(R.string.bn_p2p_upgrade_to_postpaid);
        showSkeletons();
        onLoading();

        // The network call runs off the UI thread; handler.post brings the result back to the UI
        // thread before any view is touched.
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().getNudgePlanNative("PRE_TO_POST", lineNumber, getMapBenefits(), true);
            handler.post(() -> {
                // Nothing further happens here when preProcessResult returns true.
                if (!preProcessResult(result)) {
                    // An eligibility error opens the P2P service error screen directly, before the
                    // general check, using the same request code 2145.
                    if(result.isElligibilityError()) {
                        startActivityForResult(new Intent(this, ActivityP2PServiceError.class), 2145);
                        return;
                    }
                    // A false return means the data is usable; other errors also go to the P2P
                    // error screen under request code 2145.
                    if(!checkDataResultError(result, ParseProvider.NudgePlanResult.class, ActivityP2PServiceError.class, 2145)) {
                        planResult = (ParseProvider.NudgePlanResult) result.getData();
                        // An upgrade already in progress skips the plan display and opens the
                        // success screen with a null start date.
                        if(planResult.inProgress) {
                            showSuccess(null);
                            return;
                        }

                        showPlanInfo(planResult);
                        // The terms checkbox starts in the state the server sends.
                        onDisclaimerClicked(planResult.termsCheckBoxChecked);
                        onDoneLoading();
                    }
                }
            });
        }).start();
    }

    @Override
    protected void showPlanInfo(ParseProvider.NudgePlanResult result) {
        super.showPlanInfo(result);
    }

    /**
     * Left empty, so this screen shows no current-plan section.
     */
    @Override
    protected void showCurrentPlan(ParseProvider.NudgePlanResult result) {
    }

    @Override
    protected void showMultipleRecommendedPlans(final ParseProvider.NudgePlanResult result, final ArrayList<NudgePlan> plans) {
        super.showMultipleRecommendedPlans(result, plans);
        // Runs after the base class draws the plan list, so it hides the sub-heading the base may
        // have shown.
        findViewById(R.id.viewMultiplePlans).findViewById(R.id.txtSubHeading).setVisibility(View.GONE);
    }

    @Override
    protected void startUpgrade() {
        // Goes straight to upgradePlan with no intermediate step.
        upgradePlan();
    }

    @Override
    protected void showSuccess(String startDate) {
        // The title and plan come from planResult.upgradePlan; startDate can be null, as in the
        // in-progress case.
        Intent intent = new Intent(this, ActivityP2PSuccess.class);
        intent.putExtra("OFFER_TEXT", planResult.offerText);
        intent.putExtra("DATE", startDate);
        intent.putExtra("PLAN_TITLE", planResult.upgradePlan.getPlanTitle());
        intent.putExtra("NudgePlan", planResult.upgradePlan);
        startActivityForResult(intent, 2201);
    }

    @Override
    protected void upgradePlan() {
        // KYC lines go to verification first under request 2198; the address fields are not passed
        // on that path.
        if(planResult.requiresKyc) {
            Intent intent = new Intent(this, ActivityP2PVerification.class);
            intent.putExtra("LINE_NUMBER", lineNumber);
            intent.putExtra("OFFER_TEXT", planResult.offerText);
            intent.putExtra("NudgePlan", planResult.upgradePlan);
            startActivityForResult(intent, 2198);
            return;
        }

        // The address and email from the plan result are passed to the signature screen, which is
        // opened under request 2200.
        Intent intent = new Intent(this, ActivityP2PSignature.class);
        intent.putExtra("LINE_NUMBER", lineNumber);
        intent.putExtra("HOUSE", planResult.house);
        intent.putExtra("ROAD", planResult.road);
        intent.putExtra("BLOCK", planResult.block);
        intent.putExtra("FLOOR", planResult.floor);
        intent.putExtra("CITY", planResult.city);
        intent.putExtra("EMAIL", planResult.email);
        intent.putExtra("OFFER_TEXT", planResult.offerText);
        intent.putExtra("NudgePlan", planResult.upgradePlan);
        startActivityForResult(intent, 2200);
    }

    @Override
    protected void planSelected(NudgePlan plan) {
        // Runs the base selection handling first, then tracks the chosen plan's title.
        super.planSelected(plan);

        Analytics.with(this).track("Pre2Post - Plan Selected",
                new Properties().putValue("plan_name", plan.getPlanTitle())
        );
    }
    
    /**
     * Empty override, so this screen tracks no upgrade-failure event.
     */
    @Override
    protected void segmentPlanUpgradeFailed() {}

    private void showAddonDetailsSheet(final StcAddon addon, final String currentLineNumber, HashMap<String, String> mapBenefitsIcons) {
        // Opened in view-only mode; every listener callback below is empty, so nothing the sheet
        // reports causes an action here.
        BottomSheetDialogAddonDetails dialog = new BottomSheetDialogAddonDetails(this, BottomSheetDialogAddonDetails.Source.ADDONS, currentLineNumber, true, 0.0);
        dialog.displayViewOnly(addon, mapBenefitsIcons, new BottomSheetDialogAddonDetails.IBottomSheetDialogAddonDetails() {
            @Override
            public void onNotEnoughPrepaidBalance() {
            }

            @Override
            public void onActivateRequested(StcAddon addon) {
            }

            @Override
            public void onActivateRequestFailed(DataResult result) {
            }

            @Override
            public void onDeActivateRequested(StcAddon addon) {
            }

            @Override
            public void onDeActivateRequestFailed(DataResult result) {
            }

            @Override
            public void onDismissed() {
            }
        });
        // Both analytics events fire each time the sheet is opened.
        Analytics.with(this).track("ADD - Add on Clicked",
                new Properties().putValue("Add on name", addon.getDisplayName())
        );
        Analytics.with(this).track("Add_On_Viewed");
    }
}
