/*
 * Runs the plan upgrade flow for the line given in the LINENUMBER extra. It shows skeleton
 * placeholders, fetches the offer on a background thread, then posts back through handler to
 * render the plan rows, offer badge, important-to-know and disclaimer blocks. The upgrade button
 * works only while the disclaimer is ticked, and the disclaimer view's tag records that tick.
 * Submitting opens ActivityPlanUpgradeSuccess (request 2087) or ActivityPlanUpgradeFailed (request
 * 2086), and onActivityResult reads their extras to decide whether to stay or to finish and
 * forward the home-and-refresh flag.
 */
package com.selnenia.vivabahrain.feature.planupgrade;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.ActivitySTCWebView;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;

public class ActivityPlanUpgrade extends ActionBarActivityBase {

    /**
     * Set once in onCreate and read by both background requests; it stays null only when onCreate
     * finishes the screen straight away.
     */
    private String lineNumber = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 2086 comes back from ActivityPlanUpgradeFailed. RETRY=1 keeps the user here with the
        // disclaimer and button still usable, and GOBACKHOMEANDREFRESH=1 is forwarded unchanged to
        // this screen's caller. Anything else is passed to the base class.
        if (requestCode == 2086) {
            if (data != null && data.getIntExtra("RETRY",0) == 1) {
                //Stay on this screen
            } else {
                if (data != null && data.getIntExtra("GOBACKHOMEANDREFRESH",0) == 1) {
                    finishWithIntent(data);
                    return;
                }
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
        } else if (requestCode == 2087) {
            if (data != null && data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
                finishWithIntent(data);
                return;
            } else if (data != null && data.getIntExtra("PLANUPGRADE", 0) == 1) {
                //Stay on this screen
            } else {
                finishWithIntent(data);
                return;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
    }

    @Override
    protected void onCreate() {

        // Without LINENUMBER there is nothing to load, so the screen closes before any toolbar
        // setup or request.
        if (getIntent() != null && getIntent().hasExtra("LINENUMBER")) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setToolbarTitle(R.string.planupgrade, true);
            if (getSupportActionBar() != null){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

            lineNumber = getIntent().getStringExtra("LINENUMBER");

            // initialize must run before loadPlanUpgrade, because the load callback calls
            // onDisclaimerClicked, which uses btnUpgrade.
            initialize();
            loadPlanUpgrade();
        } else {
            finish();
        }
    }


    @Override
    protected int getContentView() {
        return R.layout.activity_plan_upgrade;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void goBack() {

        // Tracked the same way as the system and toolbar back paths; it then finishes without a
        // result intent.
        Analytics.with(this).track("PU - Back Clicked");

        finish();
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent result = new Intent();
        result.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(result);
    }

    @Override
    public void onBackPressed() {

        Analytics.with(this).track("PU - Back Clicked");

        super.onBackPressed();
    }

    @Override
    protected boolean onToolbarBackPressed() {

        Analytics.with(this).track("PU - Back Clicked");

        return super.onToolbarBackPressed();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) { }

    @Override
    protected void onSaveState(Bundle outState) { }


    /**
     * The button starts disabled, so it can't be pressed while the plan is still loading.
     */
    private void initialize() {
        btnUpgrade = findViewById(R.id.btn1);
        disableButton();
    }

    private void loadPlanUpgrade() {

        showSkeletons();

        // getPlanUpgradeNative runs on a plain thread, and all view work is posted to handler
        // because Android views may only be touched on the main thread.
        new Thread(() -> {

            DataResult result = DataAccess.getInstance().getPlanUpgradeNative(lineNumber, true);

            handler.post(() -> {

                // A failure, or data that isn't a PlanUpgradeResult, shows a dialog whose callback
                // finishes the screen, since there is no offer to render.
                if (result.failed()) {
                    if (result.failedWithApiError()) {
                        displayApiError(result.getApiError(), this::finish);
                    } else {
                        displayErrorDialog(result, this::finish);
                    }
                    return;
                } else if (!result.hasValidData(ParseProvider.PlanUpgradeResult.class)) {
                    displayErrorDialog(getString(R.string.err_generic), this::finish);
                    return;
                }

                ParseProvider.PlanUpgradeResult planUpgrade = (ParseProvider.PlanUpgradeResult)result.getData();

                // An upgrade already in progress skips the offer and goes straight to the success
                // screen, whose result is handled under 2087.
                if (planUpgrade.inProgress) {
                    showSuccess();
                } else {
                    showPlanUpgrade(planUpgrade);
                    // The disclaimer starts unchecked, so the upgrade button stays disabled until the
                    // user ticks it.
                    onDisclaimerClicked(false);
                }

            });

        }).start();

    }

    /**
     * Loading state. The offer badge and the important and disclaimer blocks stay hidden here, and
     * showPlanUpgrade makes the important and disclaimer blocks visible again.
     */
    private void showSkeletons() {

        findViewById(R.id.txtHeaderOffer).setVisibility(View.GONE);
        findViewById(R.id.txtHeaderOfferShadow).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.txtHeaderTitle2)).setText("\n");

        ((SkeletonLayout)findViewById(R.id.skeletonCurrentPlan)).showSkeleton();
        ((SkeletonLayout)findViewById(R.id.skeletonPlanInfo)).showSkeleton();

        ((SkeletonLayout)findViewById(R.id.skeletonUpgrade1)).showSkeleton();
        ((SkeletonLayout)findViewById(R.id.skeletonUpgrade2)).showSkeleton();
        ((SkeletonLayout)findViewById(R.id.skeletonUpgrade3)).showSkeleton();
        ((SkeletonLayout)findViewById(R.id.skeletonUpgrade4)).showSkeleton();


        ((SkeletonLayout)findViewById(R.id.skeletonCurrent1)).showSkeleton();
        ((SkeletonLayout)findViewById(R.id.skeletonCurrent2)).showSkeleton();
        ((SkeletonLayout)findViewById(R.id.skeletonCurrent3)).showSkeleton();
        ((SkeletonLayout)findViewById(R.id.skeletonCurrent4)).showSkeleton();
        ((SkeletonLayout)findViewById(R.id.skeletonCurrent5)).showSkeleton();

        findViewById(R.id.llPlanImportant).setVisibility(View.GONE);
        findViewById(R.id.llPlanDisclaimer).setVisibility(View.GONE);
    }


    /**
     * Both lists are rebuilt from the result, so a second call replaces the earlier rows instead
     * of appending to them.
     */
    private void showPlanUpgrade(ParseProvider.PlanUpgradeResult planUpgrade) {

        LinearLayout llPackageUpgradePlan = findViewById(R.id.llUpgradePlan);
        // Child 0 is the header from the layout; it is set aside and added back so that
        // removeAllViews drops only the rows inflated earlier.
        View upgradeHeader = llPackageUpgradePlan.getChildAt(0);
        llPackageUpgradePlan.removeAllViews();
        llPackageUpgradePlan.addView(upgradeHeader);

        // One item_plan_upgrade row is added per upgrade entry, in the given order, and an empty
        // list leaves just the header.
        for (ParseProvider.Plan row : planUpgrade.upgradePlan) {
            View view = getLayoutInflater().inflate(R.layout.item_plan_upgrade, null);

            ((TextView)view.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(row.icon));
            ((TextView)view.findViewById(R.id.txtTitle)).setText(row.label);
            ((TextView)view.findViewById(R.id.txtSubTitle)).setText(row.value);

            // In right-to-left locales only the title is forced to RTL, so the value keeps its own
            // direction.
            if (Environment.isRTL(this)) {
                ((TextView) view.findViewById(R.id.txtTitle)).setTextDirection(View.TEXT_DIRECTION_RTL);
            }

            llPackageUpgradePlan.addView(view);
        }


        LinearLayout llPackageCurrentPlan = findViewById(R.id.llCurrentPlan);
        View currentHeader = llPackageCurrentPlan.getChildAt(0);
        // The current-plan list keeps two fixed children, a header and a sub-header, ahead of its
        // rows.
        View currentSubHeader = llPackageCurrentPlan.getChildAt(1);
        llPackageCurrentPlan.removeAllViews();
        llPackageCurrentPlan.addView(currentHeader);
        llPackageCurrentPlan.addView(currentSubHeader);

        for (ParseProvider.Plan row : planUpgrade.currentPlan) {
            View view = getLayoutInflater().inflate(R.layout.item_plan_current, null);

            ((TextView)view.findViewById(R.id.txtItemTitle)).setText(row.label);
            ((TextView)view.findViewById(R.id.txtItemValue)).setText(row.value);

            if (Environment.isRTL(this)) {
                ((TextView) view.findViewById(R.id.txtItemTitle)).setTextDirection(View.TEXT_DIRECTION_RTL);
            }

            llPackageCurrentPlan.addView(view);
        }

        ((SkeletonLayout)findViewById(R.id.skeletonCurrentPlan)).showOriginal();
        ((SkeletonLayout)findViewById(R.id.skeletonPlanInfo)).showOriginal();
        ((SkeletonLayout)findViewById(R.id.skeletonUpgrade1)).showOriginal();
        ((SkeletonLayout)findViewById(R.id.skeletonUpgrade2)).showOriginal();
        ((SkeletonLayout)findViewById(R.id.skeletonUpgrade3)).showOriginal();
        ((SkeletonLayout)findViewById(R.id.skeletonUpgrade4)).showOriginal();
        ((SkeletonLayout)findViewById(R.id.skeletonCurrent1)).showOriginal();
        ((SkeletonLayout)findViewById(R.id.skeletonCurrent2)).showOriginal();
        ((SkeletonLayout)findViewById(R.id.skeletonCurrent3)).showOriginal();
        ((SkeletonLayout)findViewById(R.id.skeletonCurrent4)).showOriginal();
        ((SkeletonLayout)findViewById(R.id.skeletonCurrent5)).showOriginal();
        ((TextView)findViewById(R.id.txtHeaderTitle2)).setText(planUpgrade.planTitle);


        // These blocks were hidden by showSkeletons and appear only now that real content is in
        // place.
        findViewById(R.id.llPlanDisclaimer).setVisibility(View.VISIBLE);
        findViewById(R.id.llPlanImportant).setVisibility(View.VISIBLE);
        findViewById(R.id.clPlanImportantHeader).setOnClickListener(clickListenerImportant);

        TextView txtinfo = findViewById(R.id.txtPlanInfo);
        // The info line appears only for a positive balance. The amount replaces the literal %d,
        // so 12 puts "12" where %d was, and the text is then rendered as HTML; at 0 or below the
        // line is hidden.
        if (planUpgrade.outstandingAmount > 0) {
            String text = getString(R.string.planupgrade_outstandingbalance).replace("%d", String.valueOf(planUpgrade.outstandingAmount));
            setTextViewHTML(txtinfo, text, null);
        } else {
            txtinfo.setVisibility(View.GONE);
        }


        String text = getString(R.string.planupgrade_disclaimer);
        // Whichever link in the disclaimer is tapped, the current profile's terms URL opens in the
        // web view; with no current profile the tap does nothing.
        setTextViewHTML(findViewById(R.id.txtPlanDisclaimer), text, url -> {
            //Open the terms and conditions in the web view
            Intent intent = new Intent(ActivityPlanUpgrade.this, ActivitySTCWebView.class);
            VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();
            if (currentProfile != null) {
                intent.putExtra("urlRequest", currentProfile.getTermsAndConditionsUrl());
                intent.putExtra("title", getResources().getString(R.string.generic_termsofservice));
                startActivityForResult(intent, 2001);

            }
        });
        // A tap anywhere on the disclaimer block toggles the tick.
        findViewById(R.id.llPlanDisclaimer).setOnClickListener(clickListenerDisclaimer);


        if (planUpgrade.offerText != null && planUpgrade.offerText.length() > 0) {
            // After 300 ms the shadow placeholder goes INVISIBLE, the badge shows the offer text,
            // and a Segment screen named after the offer is recorded.
            handler.postDelayed(() -> {
                findViewById(R.id.txtHeaderOfferShadow).setVisibility(View.INVISIBLE);
                findViewById(R.id.txtHeaderOffer).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.txtHeaderOffer)).setText(planUpgrade.offerText);

                Analytics.with(this).screen("PU - " + planUpgrade.offerText);
            }, 300);
        }


        // Each important-to-know text replaces the layout's default only when the server value is
        // non-empty.
        if (planUpgrade.importantTitle != null && planUpgrade.importantTitle.length() > 0) {
            ((TextView)findViewById(R.id.txtPlanImportantHeader)).setText(planUpgrade.importantTitle);
        }

        if (planUpgrade.importantSubTitle != null && planUpgrade.importantSubTitle.length() > 0) {
            ((TextView)findViewById(R.id.txtPlanImportantLegal)).setText(planUpgrade.importantSubTitle);
        }

        if (planUpgrade.importantDetails != null && planUpgrade.importantDetails.length() > 0) {
            ((TextView)findViewById(R.id.txtPlanImportantDetails)).setText(planUpgrade.importantDetails);
        }

    }


    /**
     * Removing the listener, not just the restyling, is what stops taps while the disclaimer is
     * unticked.
     */
    private void disableButton() {
        btnUpgrade.setBackgroundResource(R.drawable.button_disabled);
        btnUpgrade.setOnClickListener(null);
        btnUpgrade.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
    }


    private void enableButton() {
        // Styled as active and wired to clickListenerButton, which submits the upgrade.
        btnUpgrade.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnUpgrade.setOnClickListener(clickListenerButton);
        btnUpgrade.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
    }


    /**
     * Used both for an upgrade found already in progress and after a successful submit; the result
     * arrives in onActivityResult under 2087.
     */
    private void showSuccess() {

        Intent intent = new Intent(this, ActivityPlanUpgradeSuccess.class);
        startActivityForResult(intent, 2087);

    }



    /**
     * Assigned in initialize and null until onCreate has reached it.
     */
    private Button btnUpgrade = null;

    /**
     * Starts the submission first, which moves its network call to a new thread, and then records
     * the request event on the main thread.
     */
    private final View.OnClickListener clickListenerButton = view -> {
        onUpgradePlan();

        Analytics.with(ActivityPlanUpgrade.this).track("PU- Request for plan upgrade");
    };

    private final View.OnClickListener clickListenerImportant = view -> {
        onImportantClicked();
    };

    /**
     * The toggle is keyed on the legal text's visibility. When it is visible, a tap hides it and
     * shows the separator, the details and the up arrow; otherwise a tap restores it with the down
     * arrow. Only expanding is tracked.
     */
    private void onImportantClicked() {

        View legal = findViewById(R.id.txtPlanImportantLegal);
        if (legal.getVisibility() == View.VISIBLE) {

            legal.setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.ivPlanImportantArrow)).setImageResource(R.drawable.ic_icon_planupgrade_arrowup_white);
            findViewById(R.id.llPlanUpgradeSep).setVisibility(View.VISIBLE);
            findViewById(R.id.txtPlanImportantDetails).setVisibility(View.VISIBLE);

            Analytics.with(ActivityPlanUpgrade.this).track("PU - Extend Important to Know");
        } else {

            ((ImageView)findViewById(R.id.ivPlanImportantArrow)).setImageResource(R.drawable.ic_icon_planupgrade_arrowdown_white);
            findViewById(R.id.llPlanUpgradeSep).setVisibility(View.GONE);
            findViewById(R.id.txtPlanImportantDetails).setVisibility(View.GONE);
            legal.setVisibility(View.VISIBLE);
        }

    }


    private final View.OnClickListener clickListenerDisclaimer = view -> {
        // The tag holds 1 when ticked and null when not, so a null tag means this tap should tick
        // it.
        onDisclaimerClicked(view.getTag() == null);
    };

    /**
     * Sets the tag, the checkbox image and the button state together, so the three never disagree.
     */
    private void onDisclaimerClicked(boolean check) {

        findViewById(R.id.llPlanDisclaimer).setTag(check ? 1 : null);
        ((ImageView)findViewById(R.id.ivPlanDisclaimerCheck)).setImageResource(check ? R.drawable.ic_icon_planupgrade_checkbox_on : R.drawable.ic_icon_planupgrade_checkbox_off);

        if (check) {
            enableButton();

            // Only ticking is tracked; unticking records nothing.
            Analytics.with(ActivityPlanUpgrade.this).track("PU- Accept terms and conditions");

        } else {
            disableButton();
        }

    }

    private void onUpgradePlan() {

        // A modal progress overlay covers the screen while submitPlanUpgradeNative runs off the
        // main thread, and it is hidden before the outcome is shown.
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);

        new Thread(() -> {
            DataResult result = DataAccess.getInstance().submitPlanUpgradeNative(lineNumber, null, null, true);
            handler.post(() -> {
                findViewById(R.id.clProgress).setVisibility(View.GONE);
                findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);

                // On failure the failed screen gets the API error title and body when there is an
                // API error. Otherwise it gets only the result message, which it shows under its
                // default title.
                if (result.failed()) {

                    Intent intent = new Intent(this, ActivityPlanUpgradeFailed.class);
                    if (result.failedWithApiError()) {
                        intent.putExtra("ERROR_TITLE", result.getApiError().errorTitle);
                        intent.putExtra("ERROR_DESC", result.getApiError().errorBody);
                    } else {
                        intent.putExtra("ERROR_DESC", result.getMessage());
                    }
                    // The outcome comes back under 2086, where a retry keeps this screen open.
                    startActivityForResult(intent, 2086);
                    return;
                }

                showSuccess();

            });
        }).start();
    }

}
