/*
 * Loads and shows the roaming pay-as-you-go status of the line passed in the LINE extra, and lets
 * the user activate or deactivate it. The base class does the loading and the activate and
 * deactivate calls. This screen reacts through IRoamingPaygStatusListener, showing skeleton
 * placeholders while loading and then calling showUI. showUI maps the returned state to a coloured
 * status text and sets the action button's look and handler. lastCallTimeMs records when the last
 * load finished, so onResume can refresh a stale status.
 */
package com.selnenia.vivabahrain.feature.roamingpayg;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.roamingpayg.base.ActivityRoamingPaygBase;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.util.Date;

public class ActivityRoamingPaygStatus extends ActivityRoamingPaygBase {

    // Components
    private Button btnAct;

    // Events
    private String lineNumber;
    /**
     * Zero means no load has finished yet, so the first age check in onResume always exceeds the
     * limit.
     */
    private long lastCallTimeMs = 0L;

    // Click Listeners
    private final View.OnClickListener clickListenerActivate = view -> onActivateClicked();
    private final View.OnClickListener clickListenerDeactivate = view -> onDeactivateClicked();

    @Override
    protected void onCreate() {
        // Check for passed MSISDN
        if (getIntent() == null || !getIntent().hasExtra("LINE")) finish();
        // lineNumber is reused for every reload and for both activate and deactivate.
        lineNumber = getIntent().getStringExtra("LINE");

        // Initialize Components
        loadComponents();
        initialize();
        // The load starts after initialize, so btnAct is already found when showSkeletons hides
        // it.
        loadRoamingPaygStatus(lineNumber);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK for request 2139 closes this screen too, and other result codes for 2139 are
        // ignored. All other requests go to the base class.
        if (requestCode == 2139) {
            if (resultCode == RESULT_OK) finish();
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_roamingpayg_status;
    }

    @Override
    protected void onResume() {
        // Reload data
        long currentTimeMs = new Date().getTime();
        // Reloads only when created is false and more than 900000 ms, that is fifteen minutes,
        // have passed since the last load ended. For example, a resume ten minutes after a load
        // keeps the status already shown.
        if (!created && currentTimeMs - lastCallTimeMs > 15 * 60 * 1000)
            loadRoamingPaygStatus(lineNumber);

        super.onResume();
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void displayProgress() {
        // Overlay Progress
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoadingProgress).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean hideProgress() {
        // Hide Progress
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        findViewById(R.id.pbLoadingProgress).setVisibility(View.GONE);
        return true;
    }

    private void loadComponents() {
        // Inflate components
        btnAct = findViewById(R.id.btnAct);
    }

    private void initialize() {
        // Setup Generic UI
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.roamingpayg_title, true);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The back icon is set only when an action bar exists after setSupportActionBar.
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }

        // Set disabled buttons style
        disableActButton();
    }

    private void loadRoamingPaygStatus(String line) {
        loadRoamingPaygStatus(line, new IRoamingPaygStatusListener() {
            @Override
            public void onRoamingPaygStatusLoading() {
                showSkeletons();
            }

            @Override
            public void onRoamingPaygStatusLoadingEnd(RoamingPaygState state) {
                // Stamped on completion rather than at the start, so the fifteen-minute window
                // counts from when the status arrived.
                lastCallTimeMs = new Date().getTime();
                showUI(state);
            }
        });
    }

    private void showSkeletons() {
        // Hide original views & show skeleton
        findViewById(R.id.ivShahidIcon).setVisibility(View.GONE);
        // The button stays hidden while loading. Each showUI branch makes it visible again through
        // enableActButton or disableActButton.
        btnAct.setVisibility(View.GONE);
        ((SkeletonLayout) findViewById(R.id.skeletonTitle)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonDescription)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonStatus)).showSkeleton();
    }

    private void showUI(RoamingPaygState state) {
        // Show original views & hide skeleton
        ((SkeletonLayout) findViewById(R.id.skeletonTitle)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.skeletonDescription)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.skeletonStatus)).showOriginal();

        // Show sections icon
        findViewById(R.id.ivShahidIcon).setVisibility(View.VISIBLE);

        // Display upper container
        switch (state) {
            case ACTIVE:
                showActive();
                break;
            case PENDING:
                showPending();
                break;
            case NOT_ACTIVE:
                showNotActive();
                break;
            default:
                // Any state other than the three named ones shows as unavailable, with the button
                // disabled.
                showUnavailable();
        }
    }

    private void showActive() {
        TextView txtStatusValue = findViewById(R.id.txtStatusValue);
        txtStatusValue.setText(R.string.roamingpayg_status_enabled);
        txtStatusValue.setTextColor(ContextCompat.getColor(this, R.color.colorgreen));

        // An active line gets the deactivate button.
        enableActButton(true);
    }

    private void showNotActive() {
        TextView txtStatusValue = findViewById(R.id.txtStatusValue);
        txtStatusValue.setText(R.string.roamingpayg_status_disabled);
        txtStatusValue.setTextColor(ContextCompat.getColor(this, R.color.colorpink));

        // A line that is not active gets the activate button.
        enableActButton(false);
    }

    private void showPending() {
        TextView txtStatusValue = findViewById(R.id.txtStatusValue);
        txtStatusValue.setText(R.string.roamingpayg_status_pending);
        txtStatusValue.setTextColor(ContextCompat.getColor(this, R.color.colororange));

        disableActButton();
    }

    private void showUnavailable() {
        TextView txtStatusValue = findViewById(R.id.txtStatusValue);
        txtStatusValue.setText(R.string.roamingpayg_status_unavailable);
        txtStatusValue.setTextColor(ContextCompat.getColor(this, R.color.colorpink));

        disableActButton();
    }

    /**
     * The disabled look keeps the activate label but removes the click handler, so taps do
     * nothing. initialize also uses it before any status arrives.
     */
    private void disableActButton() {
        btnAct.setVisibility(View.VISIBLE);
        btnAct.setText(R.string.roamingpayg_activate);
        btnAct.setBackgroundResource(R.drawable.button_disabled);
        Typeface typeface = ResourcesCompat.getFont(this, R.font.stc_forward);
        btnAct.setTypeface(typeface);
        btnAct.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        btnAct.setOnClickListener(null);
    }

    /**
     * true builds the hollow pink deactivate button wired to deactivation; false builds the filled
     * activate button wired to activation.
     */
    private void enableActButton(boolean deactivate) {
        btnAct.setVisibility(View.VISIBLE);
        if (deactivate) {
            btnAct.setText(R.string.roamingpayg_status_deactivate);
            btnAct.setBackgroundResource(R.drawable.rippleeffectbuttonhollowpinktransparent);
            Typeface typeface = ResourcesCompat.getFont(this, R.font.stcforward_medium);
            btnAct.setTypeface(typeface);
            btnAct.setTextColor(ContextCompat.getColor(this, R.color.colorpink));
            btnAct.setOnClickListener(clickListenerDeactivate);
        } else {
            btnAct.setText(R.string.roamingpayg_activate);
            btnAct.setBackgroundResource(R.drawable.rippleeffectbutton);
            Typeface typeface = ResourcesCompat.getFont(this, R.font.stcforward_medium);
            btnAct.setTypeface(typeface);
            btnAct.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
            btnAct.setOnClickListener(clickListenerActivate);
        }
    }

    /**
     * Clearing the container's LayoutTransition stops the layout changes that follow in
     * clContainer from being animated.
     */
    private void onActivateClicked() {
        // Disable layout transition
        ((ConstraintLayout) findViewById(R.id.clContainer)).setLayoutTransition(null);

        // Activate
        activateRoamingPayg(lineNumber);
    }

    private void onDeactivateClicked() {
        // Disable layout transition
        ((ConstraintLayout) findViewById(R.id.clContainer)).setLayoutTransition(null);

        // Deactivate
        deactivateRoamingPayg(lineNumber);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }
}
