/*
 * Lets a user renew the contract of the line number passed in its intent. While the renewal data
 * loads on a background thread, skeleton placeholders are shown. It then either jumps to the
 * success screen, when a renewal is already in progress, or fills in the current plan, an
 * expandable important section and a disclaimer checkbox that gates the renew button. Renewing
 * submits on another background thread and opens a success or failure screen for a result, and
 * onActivityResult decides from the returned extras whether to finish, forward a go-home request,
 * or stay.
 */
package com.selnenia.vivabahrain.feature.planupgrade;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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

public class ActivityPlanRenewal extends ActionBarActivityBase
{
    private String lineNumber = null;
    private Button btnRenewal = null;

    /**
     * This listener is attached only by enableButton, so it fires only while the disclaimer is
     * checked.
     */
    private final View.OnClickListener clickListenerButton     = v -> { onRenewPlan(); Analytics.with(ActivityPlanRenewal.this).track("CR- Request for Contract Renewal"); };
    private final View.OnClickListener clickListenerImportant  = v -> onImportantClicked();
    /**
     * A null tag means the box is currently unchecked, so a tap asks for the checked state.
     * onDisclaimerClicked then writes 1 or null back to the tag for the next tap.
     */
    private final View.OnClickListener clickListenerDisclaimer = v -> onDisclaimerClicked(v.getTag() == null);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 2085 is the success screen started by showSuccess, and 2084 is the failure screen
        // started by onRenewPlan. Every other code, including 2001 from the terms link, goes to
        // the base class.
        switch (requestCode) {
            case 2085:
                // From the success screen, a go-home flag or any result without PLANRENEWAL equal
                // to 1 (including no data) ends this screen and forwards the data. Only
                // PLANRENEWAL equal to 1 keeps it open.
                if (data != null && data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
                    finishWithIntent(data);
                    return;
                } else if (data == null || data.getIntExtra("PLANRENEWAL", 0) != 1) {
                    finishWithIntent(data);
                    return;
                }
                break;
            case 2084:
                // From the failure screen, RETRY equal to 1 keeps this screen open with the renew
                // button still enabled, ready for another tap. Otherwise a go-home flag is
                // forwarded, and any other result goes to the base class.
                if (data == null || data.getIntExtra("RETRY", 0) != 1) {
                    if (data != null && data.getIntExtra("GOBACKHOMEANDREFRESH", 0) == 1) {
                        finishWithIntent(data);
                        return;
                    }
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
    }

    /**
     * Activity
     */
    @Override
    protected int getContentView()
    {
        return R.layout.activity_plan_renewal;
    }

    @Override
    protected void onCreate()
    {
        // Without a line number nothing can be loaded, so the screen closes before any view setup.
        if (getIntent() == null || !getIntent().hasExtra("LINENUMBER")) {
            finish();
            return;
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.planrenewal, true);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        lineNumber = getIntent().getStringExtra("LINENUMBER");

        // initialize must run first, because loadPlanRenewal ends in onDisclaimerClicked, which
        // uses the btnRenewal field that initialize sets.
        initialize();
        loadPlanRenewal();
    }

    @Override
    protected void onSaveState(Bundle state)
    {
    }

    @Override
    protected void onRestoreState(Bundle state)
    {
    }

    @Override
    protected void onResume()
    {
        boolean createUI = !this.created;
        super.onResume();
    }

    /**
     * Navigation Hub
     */
    @Override
    public void goBack()
    {
        Analytics.with(this).track("CR - Back Clicked");
        finish();
    }

    @Override
    public void goBackHomeAndRefresh()
    {
        // Passes the same go-home flag that onActivityResult forwards from the success and failure
        // screens up to whichever screen started this one.
        Intent intent = new Intent();
        intent.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(intent);
    }

    @Override
    public void onBackPressed()
    {
        Analytics.with(this).track("CR - Back Clicked");
        super.onBackPressed();
    }

    @Override
    protected boolean onToolbarBackPressed()
    {
        Analytics.with(this).track("CR - Back Clicked");
        return super.onToolbarBackPressed();
    }

    /**
     * Initialize
     */
    private void initialize()
    {
        // btn1 serves as the renew button and btn2 is hidden. The button starts disabled until the
        // disclaimer is ticked.
        btnRenewal = findViewById(R.id.btn1);
        disableButton();
        findViewById(R.id.btn2).setVisibility(View.GONE);
        ViewGroup vgRenewPlan = findViewById(R.id.llRenewPlanContainer);
        // getLayoutTransition returns null unless the layout gives this container a transition, so
        // the layout must declare one. Enabling CHANGING also animates children that change size,
        // not only ones that appear or disappear.
        LayoutTransition transition = vgRenewPlan.getLayoutTransition();
        transition.enableTransitionType(LayoutTransition.CHANGING);
    }

    /**
     * PlanUpgrade
     */
    private void loadPlanRenewal()
    {
        showSkeletons();
        // The network call runs off the main thread, and every view change is posted back through
        // the inherited handler.
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().getPlanUpgradeNative(lineNumber, true);
            handler.post(() -> {
                // Any failure, or data that is not a PlanUpgradeResult, shows an error dialog with
                // finish as its callback, since there is no plan to show.
                if (result.failed()) {
                    if (result.failedWithApiError())
                        displayApiError(result.getApiError(), this::finish);
                    else
                        displayErrorDialog(result, this::finish);
                    return;
                } else if (!result.hasValidData(ParseProvider.PlanUpgradeResult.class)) {
                    displayErrorDialog(getString(R.string.err_generic), this::finish);
                    return;
                }
                ParseProvider.PlanUpgradeResult planUpgrade = (ParseProvider.PlanUpgradeResult) result.getData();
                // A renewal already in progress skips the form and goes to the success screen,
                // whose result is handled under 2085.
                if (planUpgrade.inProgress) {
                    showSuccess();
                } else {
                    showPlanRenewal(planUpgrade);
                    // The disclaimer starts unchecked, so the renew button stays disabled until the
                    // user ticks it.
                    onDisclaimerClicked(false);
                }
            });
        }).start();
    }

    private void showSkeletons()
    {
        // Hides the offer, important and disclaimer sections and blanks the header until
        // showPlanRenewal fills them in.
        findViewById(R.id.txtHeaderOffer).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txtHeaderTitle2)).setText("");

        ((SkeletonLayout) findViewById(R.id.skeletonCurrent1)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonCurrent2)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonCurrent3)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonCurrent4)).showSkeleton();

        findViewById(R.id.llPlanImportant).setVisibility(View.GONE);
        findViewById(R.id.llPlanDisclaimer).setVisibility(View.GONE);

        ((SkeletonLayout) findViewById(R.id.skeletonPlanInfo)).showSkeleton();
    }

    private void showPlanRenewal(ParseProvider.PlanUpgradeResult upgrade)
    {
        LinearLayout llRenewPlan = findViewById(R.id.llRenewPlan);
        // Keeps the first child and drops every other row, so plan rows from an earlier call are
        // not added twice.
        View rawView = llRenewPlan.getChildAt(0);
        llRenewPlan.removeAllViews();
        llRenewPlan.addView(rawView);

        for (ParseProvider.Plan plan : upgrade.currentPlan) {
            View viewPlan = getLayoutInflater().inflate(R.layout.item_plan_upgrade, null);
            ((TextView) viewPlan.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(plan.icon));
            ((TextView) viewPlan.findViewById(R.id.txtTitle)).setText(plan.label);
            ((TextView) viewPlan.findViewById(R.id.txtSubTitle)).setText(plan.value);
            if (Environment.isRTL(this))
                viewPlan.findViewById(R.id.txtTitle).setTextDirection(TextView.TEXT_DIRECTION_RTL);
            llRenewPlan.addView(viewPlan);
        }
        ((SkeletonLayout) findViewById(R.id.skeletonPlanInfo)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.skeletonCurrent1)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.skeletonCurrent2)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.skeletonCurrent3)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.skeletonCurrent4)).showOriginal();
        ((TextView) findViewById(R.id.txtHeaderTitle2)).setText(R.string.planrenewal_yourcurrent);

        findViewById(R.id.llPlanImportant).setVisibility(View.VISIBLE);
        findViewById(R.id.llPlanDisclaimer).setVisibility(View.VISIBLE);
        findViewById(R.id.clPlanImportantHeader).setOnClickListener(clickListenerImportant);
        TextView txtPlanInfo = findViewById(R.id.txtPlanInfo);
        // The outstanding line appears only for a positive amount. Its %d is replaced as plain
        // text, so an amount of 15 puts 15 where %d was.
        if (upgrade.outstandingAmount > 0) {
            String strOutstanding = getString(R.string.planupgrade_outstandingbalance).replace("%d", String.valueOf(upgrade.outstandingAmount));
            setTextViewHTML(txtPlanInfo, strOutstanding, null);
        } else {
            txtPlanInfo.setVisibility(View.GONE);
        }
        TextView txtPlanDisclaimer = findViewById(R.id.txtPlanDisclaimer);
        String strDisclaimer = getString(R.string.planupgrade_disclaimer);
        // The link callback opens the terms page in the web view under request code 2001. With no
        // current profile, the tap does nothing.
        setTextViewHTML(txtPlanDisclaimer, strDisclaimer, s -> {
            Intent intent = new Intent(this, ActivitySTCWebView.class);
            VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
            if (profile != null) {
                intent.putExtra("urlRequest", profile.getTermsAndConditionsUrl());
                intent.putExtra("title", getResources().getString(R.string.generic_termsofservice));
                startActivityForResult(intent, 2001);
            }
        });

        findViewById(R.id.llPlanDisclaimer).setOnClickListener(clickListenerDisclaimer);

        // The offer header appears 300 ms later, together with a screen event named after the
        // offer. With no offer text, neither happens.
        if (upgrade.offerText != null && upgrade.offerText.length() > 0) {
            handler.postDelayed(() -> {
                findViewById(R.id.txtHeaderOffer).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.txtHeaderOffer)).setText(upgrade.offerText);
                Analytics.with(ActivityPlanRenewal.this).screen("CR - " + upgrade.offerText);
            }, 300);
        }

        // Each important text replaces the layout's own text only when the data gives a non-empty
        // value.
        if (upgrade.importantTitle != null && upgrade.importantTitle.length() > 0)
            ((TextView) findViewById(R.id.txtPlanImportantHeader)).setText(upgrade.importantTitle);
        if (upgrade.importantSubTitle != null && upgrade.importantSubTitle.length() > 0)
            ((TextView) findViewById(R.id.txtPlanImportantLegal)).setText(upgrade.importantSubTitle);
        if (upgrade.importantDetails != null && upgrade.importantDetails.length() > 0)
            ((TextView) findViewById(R.id.txtPlanImportantDetails)).setText(upgrade.importantDetails);
    }

    /**
     * Request
     */
    private void showSuccess()
    {
        Intent intent = new Intent(this, ActivityPlanRenewalSuccess.class);
        startActivityForResult(intent, 2085);
    }

    private void disableButton()
    {
        // Clearing the listener makes taps do nothing, not just look disabled.
        btnRenewal.setBackgroundResource(R.drawable.button_disabled);
        btnRenewal.setOnClickListener(null);
        btnRenewal.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
    }

    private void enableButton()
    {
        btnRenewal.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnRenewal.setOnClickListener(clickListenerButton);
        btnRenewal.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
    }

    private void onRenewPlan()
    {
        // A modal progress overlay covers the submit, and both views are hidden again before
        // either outcome screen starts.
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().submitPlanRenewalNative(lineNumber, null, null, true);
            handler.post(() -> {
                findViewById(R.id.clProgress).setVisibility(View.GONE);
                findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
                if (result.failed()) {
                    // The failure screen gets ERROR_TITLE and ERROR_DESC from an API error, or
                    // otherwise only ERROR_DESC from the result message.
                    Intent intent = new Intent(this, ActivityPlanRenewalFailed.class);
                    if (result.failedWithApiError()) {
                        intent.putExtra("ERROR_TITLE", result.getApiError().errorTitle);
                        intent.putExtra("ERROR_DESC", result.getApiError().errorBody);
                    } else {
                        intent.putExtra("ERROR_DESC", result.getMessage());
                    }
                    startActivityForResult(intent, 2084);
                } else {
                    showSuccess();
                }
            });
        }).start();
    }

    private void onImportantClicked()
    {
        // The section toggles on whether the legal text is visible. If it is, the legal text is
        // swapped for the details and separator, the arrow points up, and the expand is tracked.
        // If not, the reverse happens. The starting state comes from the layout.
        View legalText = findViewById(R.id.txtPlanImportantLegal);
        if (legalText.getVisibility() == View.VISIBLE) {
            legalText.setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.ivPlanImportantArrow)).setImageResource(R.drawable.ic_icon_planupgrade_arrowup_white);
            findViewById(R.id.llPlanRenewalSep).setVisibility(View.VISIBLE);
            findViewById(R.id.txtPlanImportantDetails).setVisibility(View.VISIBLE);
            Analytics.with(this).track("CR - Extend Important to Know");
        } else {
            ((ImageView) findViewById(R.id.ivPlanImportantArrow)).setImageResource(R.drawable.ic_icon_planupgrade_arrowdown_white);
            findViewById(R.id.llPlanRenewalSep).setVisibility(View.GONE);
            findViewById(R.id.txtPlanImportantDetails).setVisibility(View.GONE);
            legalText.setVisibility(View.VISIBLE);
        }
    }

    private void onDisclaimerClicked(boolean checked)
    {
        // The tag holds the checkbox state that clickListenerDisclaimer reads: 1 when checked,
        // null when not.
        findViewById(R.id.llPlanDisclaimer).setTag(checked ? 1 : null);
        int drawable = checked ? R.drawable.ic_icon_planupgrade_checkbox_on : R.drawable.ic_icon_planupgrade_checkbox_off;
        ((ImageView) findViewById(R.id.ivPlanDisclaimerCheck)).setImageResource(drawable);
        if (checked) {
            enableButton();
            Analytics.with(this).track("CR - Accept terms and conditions");
        } else {
            disableButton();
        }
    }
}
