/*
 * Shows a list of nudge cards for one line number and routes a tap to the matching plan screen.
 * The nudges come from the "NudgeLIST" intent extra when it is present and non-empty; otherwise
 * they are fetched on a background thread while skeleton placeholders are shown. displayNudges
 * picks a card layout by whether the nudge has an image, and the click listener reads the nudge
 * back from the view tag. It opens upgrade, renewal or prepaid-to-postpaid screens, or falls back
 * to a native link, then records an analytics event.
 */
package com.selnenia.vivabahrain.feature.billnudging.multinudge;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.billnudging.ActivityP2P;
import com.selnenia.vivabahrain.feature.billnudging.ActivityPlanRenewal;
import com.selnenia.vivabahrain.feature.billnudging.ActivityPlanUpgrade;
import com.selnenia.vivabahrain.feature.billnudging.base.ActivityPlanBase;
import com.selnenia.vivabahrain.feature.billnudging.multinudge.model.Nudge;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ActivityNudges extends ActionBarActivityBase {
    /**
     * Taken from the "LINE" extra and passed to the fetch; it is null when the extra is missing.
     */
    private String lineNumber;

    private SkeletonLayout skeletonTxtHeader;
    private LinearLayout llContent;
    private View viewEmpty;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Replaced wholesale by the list from a successful fetch.
     */
    private ArrayList<Nudge> nudges = new ArrayList<>();

    /**
     * System back, toolbar back and goBack all end in onDone, which only finishes the activity.
     */
    @Override
    public void onBackPressed() {
        onDone();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        onDone();
        return true;
    }

    @Override
    public void goBack() {
        onDone();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_mn_list;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setActivityToolbarTitle("");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        // loadComponents must run before initialize, because initialize and the display methods
        // use the views it looks up.
        loadComponents();
        initialize();
        // Pull-to-refresh starts off; only a completed fetch turns it on, so a list passed in
        // through the intent cannot be refreshed.
        swipeRefresh.setEnabled(false);
    }

    private void loadComponents() {
        skeletonTxtHeader = findViewById(R.id.skeletonTxtHeader);
        llContent = findViewById(R.id.llNudges);
        viewEmpty = findViewById(R.id.viewEmpty);
        swipeRefresh = findViewById(R.id.swipeRefresh);
    }

    private void initialize() {
        if (getIntent() != null)
            lineNumber = getIntent().getStringExtra("LINE");
        // An extra that is present but empty leaves nudges empty, so the list is still fetched.
        if (getIntent() != null && getIntent().hasExtra("NudgeLIST")) {
            ArrayList<Nudge> extraNudges = getIntent().getParcelableArrayListExtra("NudgeLIST");
            nudges.clear();
            nudges.addAll(extraNudges);
        }

        if (nudges.isEmpty())
            loadNudges();
        else
            displayNudges(nudges);

        swipeRefresh.setOnRefreshListener(() -> {
            // The refresh spinner is cleared at once because the skeleton placeholders show
            // progress instead.
            swipeRefresh.setRefreshing(false);
            loadNudges();
        });
    }

    /**
     * Clears the list, hides the empty view and adds three placeholder rows, and disables refresh
     * so a second fetch cannot start while one is running.
     */
    private void displaySkeletons() {
        swipeRefresh.setEnabled(false);

        llContent.setVisibility(View.VISIBLE);
        llContent.removeAllViews();
        viewEmpty.setVisibility(View.GONE);
        skeletonTxtHeader.showSkeleton();

        View skeletonView = getLayoutInflater().inflate(R.layout.view_mn_item_skeleton, null);
        SkeletonLayout duiDailySkeletonLayout = skeletonView.findViewById(R.id.skeletonSivNudge);
        duiDailySkeletonLayout.showSkeleton();
        llContent.addView(skeletonView);

        View skeletonView2 = getLayoutInflater().inflate(R.layout.view_mn_item_skeleton, null);
        SkeletonLayout duiDailySkeletonLayout2 = skeletonView2.findViewById(R.id.skeletonSivNudge);
        duiDailySkeletonLayout2.showSkeleton();
        llContent.addView(skeletonView2);

        View skeletonView3 = getLayoutInflater().inflate(R.layout.view_mn_item_skeleton, null);
        SkeletonLayout duiDailySkeletonLayout3 = skeletonView3.findViewById(R.id.skeletonSivNudge);
        duiDailySkeletonLayout3.showSkeleton();
        llContent.addView(skeletonView3);
    }

    private void loadNudges() {
        this.displaySkeletons();
        // The fetch blocks, so it runs on its own thread, and the view updates are posted through
        // handler.
        new Thread(() -> {
            DataResult dataResult = DataAccess.getInstance().fetchMultiNudgeNative(lineNumber, true);
            this.handler.post(() -> {
                swipeRefresh.setEnabled(true);

                skeletonTxtHeader.showOriginal();

                // Both a successful call and data of the MultiNudgeResult type are required; any
                // other outcome shows the empty state.
                if (dataResult.succeeded() && dataResult.hasValidData(ParseProvider.MultiNudgeResult.class)) {
                    nudges = ((ParseProvider.MultiNudgeResult) dataResult.getData()).nudges;
                    if (nudges.isEmpty()) {
                        displayNoNudges();
                    } else {
                        displayNudges(nudges);
                    }
                } else {
                    displayNoNudges();
                }
            });
        }).start();
    }

    private void displayNoNudges() {
        skeletonTxtHeader.setVisibility(View.VISIBLE);
        skeletonTxtHeader.showOriginal();

        // INVISIBLE rather than GONE, so the list keeps its space in the layout.
        llContent.setVisibility(View.INVISIBLE);
        viewEmpty.setVisibility(View.VISIBLE);
    }

    private void displayNudges(ArrayList<Nudge> _nudges) {
        llContent.removeAllViews();

        for (Nudge nudge : _nudges) {
            View nudgeView;
            // A null or empty image URL selects the no-image layout, and displayNudge repeats the
            // same test so its view IDs match the layout chosen here.
            if (nudge.getImage() == null || nudge.getImage().isEmpty()) {
                nudgeView = getLayoutInflater().inflate(R.layout.view_mn_item_no_image, null);
            } else {
                nudgeView = getLayoutInflater().inflate(R.layout.view_mn_item, null);
            }

            displayNudge(nudge, nudgeView);

            // The nudge is stored as the tag of the clickable area so clickListenerNudge can read
            // it back.
            nudgeView.findViewById(R.id.llClickable).setTag(nudge);
            nudgeView.findViewById(R.id.llClickable).setOnClickListener(clickListenerNudge);

            llContent.addView(nudgeView);
        }
    }

    private void displayNudge(Nudge nudge, View nudgeView) {
        if (nudge.getImage() == null || nudge.getImage().isEmpty()) {
            ((TextView) nudgeView.findViewById(R.id.txtTag)).setText(nudge.getMsisdn());
            ((TextView) nudgeView.findViewById(R.id.txtContent)).setText(nudge.getText());
            // A non-null color2 gives a two-colour gradient; otherwise color1 tints the plain
            // shape with SRC_ATOP. Each colour must be a string Color.parseColor accepts, such as
            // "#FF5500", or parseColor throws.
            if (nudge.getColor2() != null) {
                nudgeView.findViewById(R.id.viewNudgeContent).setBackgroundResource(R.drawable.shape_mn_item_no_image_content_gradiant_bg);

                // The cast requires the background set on the line above to inflate as a
                // GradientDrawable.
                GradientDrawable gradientDrawable = (GradientDrawable) nudgeView.findViewById(R.id.viewNudgeContent).getBackground();
                gradientDrawable.setColors(new int[]{Color.parseColor(nudge.getColor1()), Color.parseColor(nudge.getColor2())});
            } else {
                nudgeView.findViewById(R.id.viewNudgeContent).setBackgroundResource(R.drawable.shape_mn_item_no_image_content_bg);
                nudgeView.findViewById(R.id.viewNudgeContent).getBackground().setColorFilter(Color.parseColor(nudge.getColor1()), PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            ((TextView) nudgeView.findViewById(R.id.txtTag)).setText(nudge.getMsisdn());
            ((TextView) nudgeView.findViewById(R.id.txtContent)).setText(nudge.getText());

            // Picasso loads the image into the view asynchronously; the colours below are applied
            // without waiting for it.
            Picasso.get().load(nudge.getImage())
                    .into((ImageView) nudgeView.findViewById(R.id.sivNudge));

            if (nudge.getColor2() != null) {
                nudgeView.findViewById(R.id.viewNudgeContent).setBackgroundResource(R.drawable.shape_mn_item_content_gradiant_bg);

                GradientDrawable gradientDrawable = (GradientDrawable) nudgeView.findViewById(R.id.viewNudgeContent).getBackground();
                gradientDrawable.setColors(new int[]{Color.parseColor(nudge.getColor1()), Color.parseColor(nudge.getColor2())});
            } else {
                nudgeView.findViewById(R.id.viewNudgeContent).setBackgroundResource(R.drawable.shape_mn_item_content_bg);
                nudgeView.findViewById(R.id.viewNudgeContent).getBackground().setColorFilter(Color.parseColor(nudge.getColor1()), PorterDuff.Mode.SRC_ATOP);
            }
        }

    }

    private void onDone() {
        finish();
    }

    private final OnSingleClickListener clickListenerNudge = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            // The checks run in a fixed order, upgrade, then renewal, then prepaid-to-postpaid,
            // and the first flag that is true wins.
            Nudge nudge = (Nudge) view.getTag();
            String nudgeType = "";

            if (nudge.isUpgradePlan()) {
                //open upgrade plan
                onUpgradePlan(nudge.getMsisdn());
                nudgeType = "Plan Upgrade";
            } else if (nudge.isRenewPlan()) {
                //open renew plan
                onRenewPlan(nudge.getMsisdn());
                nudgeType = "Contract Renewal";
            } else if (nudge.isPrepaidToPost()) {
                //open p2p
                onPrepaidToPostpaid(nudge.getMsisdn());
                nudgeType = "P2P";
            } else {
                // The native-link fallback leaves nudgeType empty, so the analytics event is sent
                // with an empty "nudge_type".
                openNativeScreen(nudge.getNativeLink(), vivaProfile);
            }

            Analytics.with(ActivityNudges.this)
                    .track("Multiple Nudge Clicked", new Properties().putValue("nudge_type", nudgeType));
        }
    };

    /**
     * Each plan screen gets the nudge's MSISDN under "LINENUMBER" and the ACCOUNT_SUMMARY flow
     * ordinal, and each target uses its own request code: 2082 renewal, 2197 P2P, 2083 upgrade.
     */
    private void onRenewPlan(String msisdn) {
        Intent i = new Intent(this, ActivityPlanRenewal.class);
        i.putExtra("LINENUMBER", msisdn);
        i.putExtra("FLOW", ActivityPlanBase.Flow.ACCOUNT_SUMMARY.ordinal());
        startActivityForResult(i, 2082);
    }

    private void onPrepaidToPostpaid(String msisdn) {
        Intent i = new Intent(this, ActivityP2P.class);
        i.putExtra("LINENUMBER", msisdn);
        i.putExtra("FLOW", ActivityPlanBase.Flow.ACCOUNT_SUMMARY.ordinal());
        startActivityForResult(i, 2197);
    }

    private void onUpgradePlan(String msisdn) {
        Intent i = new Intent(this, ActivityPlanUpgrade.class);
        i.putExtra("LINENUMBER", msisdn);
        i.putExtra("FLOW", ActivityPlanBase.Flow.ACCOUNT_SUMMARY.ordinal());
        startActivityForResult(i, 2083);
    }

    /**
     * Both progress hooks do nothing, because loading is shown with skeletons instead.
     */
    @Override
    public void displayProgress() {

    }

    @Override
    public boolean hideProgress() {
        return true;
    }

    /**
     * No state is saved or restored, so after the activity is recreated the list comes again from
     * the intent extra or a new fetch.
     */
    @Override
    protected void onRestoreState(Bundle savedState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }
}
