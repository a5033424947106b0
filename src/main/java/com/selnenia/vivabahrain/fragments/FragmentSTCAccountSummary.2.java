package com.selnenia.vivabahrain.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.lib.LinearLayoutSwipeToRemove;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import java.util.Date;

public class FragmentSTCAccountSummary extends FragmentBase {

    /**
     * Wall-clock time of the most recent loadData call, set even when the data is served from
     * cache.
     */
    private long lastCallTimeMs = 0;

    private SwipeRefreshLayout swipeToRefresh = null;
    private NestedScrollView svContent = null;
    private LinearLayout llContent = null;
    private View clExpand = null;
    private TextView txtBilledAmountLabel = null;
    private TextView txtLineTitle = null;
    private TextView txtLineSubtitle = null;
    private View ivLineExpandArrow = null;
    private View clSpace = null;
    private LinearLayout llButtonsCta = null;
    private View viewNormalBenefits = null;
    private View viewAchievements = null;
    private View viewBanners = null;
    private View viewOffers = null;
    private View viewQuickServices = null;
    private View viewReconnectLine = null;
    private View viewMyPlan = null;
    private View viewMyPackage = null;
    private View viewTvAndStreaming = null;
    private View viewAddons = null;
    private View viewMerchants = null;
    private View viewShopDevicesSkeleton = null;
    private View ivFamilyPlan = null;
    private SkeletonLayout skeletonLineStatus = null;
    private SkeletonLayout skeletonheader = null;

    private StcLine selectedLine = null;
    private ParseProvider.AccountSummaryHomeResult homeResult = null;
    /**
     * When non-null, its lines override the lines of each cached home result.
     */
    private ParseProvider.AccountSummaryHomeResult homeResultUpdated = null;
    /**
     * -1 means the spacer has not been measured yet.
     */
    private int spaceHeight = -1;
    private int spaceHeightWithExpandableLine = -1;
    private LinearLayoutSwipeToRemove viewAppUpdate = null;
    private boolean floatingUp = true;

    private final View.OnClickListener clickListenerLineStatusExpand = view -> lineStatusExpandClick();
    private final View.OnClickListener clickListenerNotificationCta = view -> notificationCtaClicked();

    /**
     * Offset used to place the benefits card after the my plan and my package views. loadData sets
     * it to 1 and showSkeletons raises it to 3.
     */
    private int index = 0;
    /**
     * Written by loadData and by its posted result callback.
     */
    private boolean isLoading = false;

    private void loadData(boolean disableCache) {
        // Only one home fetch runs at a time. isLoading is cleared only inside the posted
        // callback, so a second call is ignored until that callback has run.
        if (isLoading) {
            return;
        }

        // Reset before showSkeletons, which adds 2 for my plan and my package, leaving index at 3.
        index = 1;

        lastCallTimeMs = (new Date()).getTime();
        removeMajorError();
        clearContent();
        // With disableCache true, the stored line override is also cleared below, so fresh lines
        // from the server are used.
        clearData(disableCache);
        showSkeletons();

        if (disableCache) {
            homeResultUpdated = null;
        }

        isLoading = true;
        Environment.selectedLine = selectedLine;
        // The network call runs off the main thread. Every view change is posted back through
        // handler.
        new Thread(() -> {
            DataResult r;

            if (selectedLine == null) {
                r = DataAccess.getInstance().getAccountSummaryHomeNative(disableCache, true);
            } else {
                r = DataAccess.getInstance().getAccountSummaryHomeNative(selectedLine.getMsisdn(), disableCache, true);
            }

            // executing on main thread
            DataResult finalR = r;
            handler.post(() -> {
                // Cleared before any early return, so a failed or maintenance result still allows
                // the next load.
                isLoading = false;

                // When preProcessResult returns true, nothing else in this callback runs.
                if (!preProcessResult(finalR)) {
                    if (finalR.failed()) {
                        displayMajorError();
                        return;
                    }

                    if (!finalR.hasValidData(ParseProvider.AccountSummaryHomeResult.class)) {
                        displayMajorError();
                        return;
                    }

                    // If the fragment is detached when the result arrives, the result is dropped
                    // but loading is still marked finished.
                    if (getActivity() != null) {
                        Analytics.with(getActivity()).track("Account Summary Viewed", new Properties().putValue("user_type", vivaProfile.isLoggedIn() ? "Login" : "Guest"));

                        homeResult = (ParseProvider.AccountSummaryHomeResult) finalR.getData();

                        // Any maintenance message replaces the whole screen with the major error,
                        // even if the rest of the data is valid.
                        if (homeResult.maintenanceMessage != null) {
                            displayMajorError();
                            return;
                        }

                        // Lines kept from an earlier update replace the freshly fetched list
                        // unless a cache-free load cleared them.
                        if(homeResultUpdated != null){
                            homeResult.lines = homeResultUpdated.lines;
                        }

                        displayHomeHeader(homeResult);

                        if (homeResult.quickServicesFeatured.isEmpty()) {
                            viewQuickServices.setVisibility(View.GONE);
                        } else {

                            displayQuickServices(
                                    viewQuickServices,
                                    homeResult.quickServicesFeatured,
                                    homeResult.quickServicesCategories,
                                    homeResult.quickServicesWithTag
                            );
                        }

                        // display addons
                        if (!homeResult.addons.isEmpty()) {
                            displayAddons(homeResult.addons);
                        }

                        // Hidden by default. Only the postpaid branch below shows the expand area
                        // and its shadow again.
                        v.findViewById(R.id.clExpandShadow).setVisibility(View.GONE);
                        clExpand.setVisibility(View.GONE);

                        if (homeResult.forceUpdate == 1 && getActivity() instanceof ActivityMainScreen) {
                            ((ActivityMainScreen) getActivity()).displayForceUpdate(
                                    homeResult.forceUpdateTitle,
                                    homeResult.forceUpdateDesc,
                                    homeResult.forceUpdateAct,
                                    homeResult.forceUpdateStoreLink
                            );
                            // A forced update stops here. Nudges, benefits, achievements, offers,
                            // banners and update checks are never loaded.
                            return;
                        }

                        // rest of content here, and then finish
                        loadMultiNudges(disableCache);

                        // -1 marks "not measured yet". The spacer height is read once, on the
                        // first successful load, and kept afterwards.
                        if (spaceHeight == -1) {
                            spaceHeight = clSpace.getHeight();
                            spaceHeightWithExpandableLine = spaceHeight;
                        }
                        if (floatingUp == false) {
                            int scrollY = svContent.getScrollY();
                            // getScrollY is in pixels, so the 300 threshold does not scale with
                            // screen density.
                            if (scrollY >= 300) {
                                // floating bar goes up
                                floatingUp = false;
                                handler.post(() -> moveFloatingBarUp());
                            }
                        }
                        int movePadding = (int) getResources().getDimension(R.dimen.acct_summary_line_expand_height) / 4;
                        int moveBy = (int) getResources().getDimension(R.dimen.generic_5);
                        int height = (int) getResources().getDimension(R.dimen.acct_summary_line_expand_height) / 2;
                        int height2 = (int) getResources().getDimension(R.dimen.acct_summary_line_expand_height);

                        // Reset the tag and both nudges so a previous line's tag cannot linger.
                        // The default branch below never shows them again.
                        v.findViewById(R.id.viewTag).setVisibility(View.GONE);
                        v.findViewById(R.id.viewStatusNudge).setVisibility(View.GONE);
                        v.findViewById(R.id.viewStatusNudgeGhost).setVisibility(View.GONE);


                        switch (homeResult.line.getServiceType()) {
                            case POSTPAIDBB:
                            case POSTPAIDVOICE:
                                ivLineExpandArrow.setOnClickListener(clickListenerLineStatusExpand);
                                // Only postpaid lines show the expand area. PREPAIDVOICE sets the
                                // arrow listener but leaves clExpand hidden from above.
                                clExpand.setVisibility(View.VISIBLE);

                                // remove old if exists
                                if (viewNormalBenefits != null) {
                                    // Detach the previous benefits card first so that repeated
                                    // loads do not stack copies in llContent.
                                    llContent.removeView(viewNormalBenefits);
                                }

                                if (checkLayoutInflater()) {
                                    // With a null parent, the layout_* attributes on the layout's
                                    // root are dropped. addView then applies LinearLayout's
                                    // default params.
                                    viewNormalBenefits = getLayoutInflater().inflate(R.layout.acct_summary_view_postpaid_benefits, null);
                                    // index stays 3 from showSkeletons, so this passes 4. The
                                    // benefits card is inserted one slot after the returned
                                    // position.
                                    int pos = getMyPlansViewPosition(index + 1); // benefits should be after my plans
                                    llContent.addView(viewNormalBenefits, pos + 1);
                                    viewNormalBenefits.findViewById(R.id.skeletonclbenefits).setVisibility(View.GONE);
                                    viewNormalBenefits.findViewById(R.id.llBenefits).setVisibility(View.GONE);
                                    viewNormalBenefits.findViewById(R.id.clLoadRemainingBenefits).setVisibility(View.VISIBLE);

                                    loadPostpaidBenefitsAltered(disableCache, homeResult.line, index);
                                }

                                // hide the tag if it doesn't exist anymore
                                if (homeResult.lineStatusTagText != null && !homeResult.lineStatusTagText.isEmpty()) {
                                    displayLineTag(homeResult);
                                } else {
                                    v.findViewById(R.id.viewTag).setVisibility(View.GONE);
                                    v.findViewById(R.id.viewStatusNudge).setVisibility(View.GONE);
                                    v.findViewById(R.id.viewStatusNudgeGhost).setVisibility(View.GONE);
                                }
                                v.findViewById(R.id.clExpandShadow).setVisibility(View.VISIBLE);
                                break;
                            case PREPAIDBB:
                                // Prepaid broadband has no expand action, so any listener left
                                // from a previous line is removed.
                                ivLineExpandArrow.setOnClickListener(null);
                                clExpand.setVisibility(View.GONE);

                                if (homeResult.lineStatusTagText != null && !homeResult.lineStatusTagText.isEmpty()) {
                                    displayLineTag(homeResult);
                                } else {
                                    v.findViewById(R.id.viewTag).setVisibility(View.GONE);
                                    v.findViewById(R.id.viewStatusNudge).setVisibility(View.GONE);
                                    v.findViewById(R.id.viewStatusNudgeGhost).setVisibility(View.GONE);
                                }

                                // remove old if exists
                                if (viewNormalBenefits != null) {
                                    llContent.removeView(viewNormalBenefits);
                                }

                                if (checkLayoutInflater()) {
                                    viewNormalBenefits = getLayoutInflater().inflate(R.layout.acct_summary_view_prepaid_voice_benefits, null);
                                    int pos = getMyPlansViewPosition(index + 1); // benefits should be after my plans
                                    llContent.addView(viewNormalBenefits, pos + 1);
                                    viewNormalBenefits.findViewById(R.id.skeletonclbenefits).setVisibility(View.GONE);
                                    viewNormalBenefits.findViewById(R.id.llBenefits).setVisibility(View.GONE);
                                    viewNormalBenefits.findViewById(R.id.clLoadRemainingBenefits).setVisibility(View.VISIBLE);

                                    loadPrepaidBenefitsAltered(disableCache, homeResult.line, index);
                                }
                                break;
                            case PREPAIDVOICE:
                                ivLineExpandArrow.setOnClickListener(clickListenerLineStatusExpand);

                                if (homeResult.lineStatusTagText != null && !homeResult.lineStatusTagText.isEmpty()) {
                                    displayLineTag(homeResult);
                                } else {
                                    v.findViewById(R.id.viewTag).setVisibility(View.GONE);
                                    v.findViewById(R.id.viewStatusNudge).setVisibility(View.GONE);
                                    v.findViewById(R.id.viewStatusNudgeGhost).setVisibility(View.GONE);
                                }

                                // remove old if exists
                                if (viewNormalBenefits != null) {
                                    llContent.removeView(viewNormalBenefits);
                                }

                                if (checkLayoutInflater()) {
                                    viewNormalBenefits = getLayoutInflater().inflate(R.layout.acct_summary_view_prepaid_voice_benefits, null);
                                    int pos = getMyPlansViewPosition(index + 1); // benefits should be after my plans
                                    llContent.addView(viewNormalBenefits, pos + 1);
                                    viewNormalBenefits.findViewById(R.id.skeletonclbenefits).setVisibility(View.GONE);
                                    viewNormalBenefits.findViewById(R.id.llBenefits).setVisibility(View.GONE);
                                    viewNormalBenefits.findViewById(R.id.clLoadRemainingBenefits).setVisibility(View.VISIBLE);

                                    loadPrepaidBenefitsAltered(disableCache, homeResult.line, index);
                                }
                                break;
                            default:
                                break;
                        }

                        // These loaders run for every service type, including types that fall into
                        // the default branch.
                        loadAchievements(disableCache, homeResult.line);
                        if (homeResult.showShahid) {
                            loadTvAndStreaming(disableCache);
                        }
                        loadOffers(disableCache);
                        loadShopDevices(disableCache);
                        displayBottomBanners(homeResult.bottomBanners);

                        // 0 runs the version check, 2 shows the update banner directly, and 1 or
                        // any other value shows nothing.
                        switch (homeResult.disableUpdateCheck) {
                            case 0:
                                checkVersionUpdate();
                                break;
                            case 1:
                                break;
                            case 2:
                                displayViewAppUpdate();
                                break;
                        }

                        // Service types not listed here send no open event.
                        if (getActivity() != null)
                            switch (homeResult.line.getServiceType()) {
                                case POSTPAIDBB:
                                    Analytics.with(getActivity()).track("App_Open_Logged_In_PostpaidBB");
                                    break;
                                case POSTPAIDVOICE:
                                    Analytics.with(getActivity()).track("App_Open_Logged_In_PostpaidVoice");
                                    break;
                                case PREPAIDBB:
                                    Analytics.with(getActivity()).track("App_Open_Logged_In_PrepaidBB");
                                    break;
                                case PREPAIDVOICE:
                                    Analytics.with(getActivity()).track("App_Open_Logged_In_PrepaidVoice");
                                    break;
                            }
                    }
                }
            });
        }).start();

        // Campaigns, MSISDNs and reconnection status start right away on the calling thread. They
        // do not wait for the home result and are not blocked by the isLoading guard.
        if (selectedLine == null) {
            loadCampaigns(disableCache, vivaProfile.getUsername());
        } else {
            loadCampaigns(disableCache, selectedLine.getMsisdn());
        }

        loadMsisdns(disableCache);

        loadReconnectionStatus();
    }

    /**
     * Expects a non-empty tag text. Every color string must be one Color.parseColor accepts, or it
     * throws IllegalArgumentException.
     */
    private void displayLineTag(ParseProvider.AccountSummaryHomeResult homeResult) {
        final View viewStatusNudgeGhost = v.findViewById(R.id.viewStatusNudgeGhost);
        final View viewStatusNudge = v.findViewById(R.id.viewStatusNudge);

        viewStatusNudgeGhost.setVisibility(View.VISIBLE);
        viewStatusNudge.setVisibility(View.VISIBLE);

        viewStatusNudge
                .getBackground()
                .setColorFilter(
                        Color.parseColor(homeResult.lineStatusTagBgColor),
                        PorterDuff.Mode.SRC_ATOP
                );

        TextView txtText = viewStatusNudge.findViewById(R.id.txtText);
        txtText.setText(homeResult.lineStatusTagText);
        txtText.setTextColor(Color.parseColor(homeResult.lineStatusTagTextColor));

        TextView txtSubText = viewStatusNudge.findViewById(R.id.txtSubText);
        txtSubText.setText(homeResult.lineStatusTagSubText);
        txtSubText.setTextColor(Color.parseColor(homeResult.lineStatusTagTextColor));

        TextView txtIcon = viewStatusNudge.findViewById(R.id.txtIcon);
        txtIcon.setText(Environment.getFontIconCode(homeResult.lineStatusTagIcon));
        txtIcon.setTextColor(Color.parseColor(homeResult.lineStatusTagTextColor));

        // The ghost gets the same background, text and subtext as the visible nudge. Its icon
        // color is not set here.
        viewStatusNudgeGhost
                .getBackground()
                .setColorFilter(
                        Color.parseColor(homeResult.lineStatusTagBgColor),
                        PorterDuff.Mode.SRC_ATOP
                );

        TextView txtText2 = viewStatusNudgeGhost.findViewById(R.id.txtText);
        txtText2.setText(homeResult.lineStatusTagText);
        txtText2.setTextColor(Color.parseColor(homeResult.lineStatusTagTextColor));

        TextView txtSubText2 = viewStatusNudgeGhost.findViewById(R.id.txtSubText);
        txtSubText2.setText(homeResult.lineStatusTagSubText);
        txtSubText2.setTextColor(Color.parseColor(homeResult.lineStatusTagTextColor));

        TextView txtIcon2 = viewStatusNudgeGhost.findViewById(R.id.txtIcon);
        txtIcon2.setText(Environment.getFontIconCode(homeResult.lineStatusTagIcon));

        ImageView ivNudgeStatusArrow = viewStatusNudge.findViewById(R.id.ivNudgeStatusArrow);
        ivNudgeStatusArrow.getDrawable().setColorFilter(Color.parseColor(homeResult.lineStatusTagTextColor), PorterDuff.Mode.SRC_ATOP);

        // Only the visible nudge responds to taps. The ghost has no click listener.
        viewStatusNudge.findViewById(R.id.viewClickable).setOnClickListener(clickListenerNotificationCta);
    }

    private void showSkeletons() {
        ivFamilyPlan.setVisibility(View.INVISIBLE);

        // show addons
        viewAddons = getLayoutInflater().inflate(R.layout.view_addons_acct_summary_cards, null);
        // llContent must already hold at least one child, or inserting at index 1 throws
        // IndexOutOfBoundsException. Every later fixed index shifts the views added before it.
        llContent.addView(viewAddons, 1);
        viewAddons.setVisibility(View.GONE);


        // merchants
        viewMerchants = getLayoutInflater().inflate(R.layout.view_nto_acct_summary_merchants, null);
        llContent.addView(viewMerchants, 2);
        viewMerchants.setVisibility(View.GONE);



        // tv and streaming skeletons
        viewTvAndStreaming = getLayoutInflater().inflate(R.layout.view_accountsummary_tvandstreaming, null);
        llContent.addView(viewTvAndStreaming, 3);
        viewTvAndStreaming.setVisibility(View.GONE);

        // achievments skeletons
        viewAchievements = getLayoutInflater().inflate(R.layout.acct_summary_view_achievements, null);
        llContent.addView(viewAchievements, 4);

        SkeletonLayout layout1 = viewAchievements.findViewById(R.id.skeletonclachievements);
        layout1.showSkeleton();
        SkeletonLayout layout2 = viewAchievements.findViewById(R.id.skeletonivachievements);
        layout2.showSkeleton();
        SkeletonLayout layout3 = viewAchievements.findViewById(R.id.skeletontxttitle);
        layout3.showSkeleton();
        SkeletonLayout layout4 = viewAchievements.findViewById(R.id.skeletontxtsubtitle);
        layout4.showSkeleton();
        SkeletonLayout layout5 = viewAchievements.findViewById(R.id.skeletonclprogress);
        layout5.showSkeleton();

        // offers skeletons
        viewOffers = getLayoutInflater().inflate(R.layout.acct_summary_view_offers, null);
        llContent.addView(viewOffers, 5);
        viewOffers.setVisibility(View.GONE);

        // banner skeletons
        viewBanners = getLayoutInflater().inflate(R.layout.acct_summary_view_banners, null);
        llContent.addView(viewBanners, 6);

        SkeletonLayout layout7 = viewBanners.findViewById(R.id.skeletonclbanners);
        layout7.showSkeleton();
        SkeletonLayout layout8 = viewBanners.findViewById(R.id.skeletonllbanner1);
        layout8.showSkeleton();
        SkeletonLayout layout9 = viewBanners.findViewById(R.id.skeletonllbanner2);
        layout9.showSkeleton();


        // quick services view

        viewQuickServices = getLayoutInflater().inflate(R.layout.view_quickservices, null);
        // Inserting at 1 pushes addons, merchants, TV, achievements, offers and banners down by
        // one.
        llContent.addView(viewQuickServices, 1);

        viewQuickServices.findViewById(R.id.clQuickServices).setVisibility(View.GONE);

        {
            View view = viewQuickServices.findViewById(R.id.skeletonllquickservice1);
            ((SkeletonLayout) view.findViewById(R.id.skeletonIcon)).showSkeleton();
            ((SkeletonLayout) view.findViewById(R.id.skeletonTitle)).showSkeleton();
        }

        {
            View view = viewQuickServices.findViewById(R.id.skeletonllquickservice2);
            ((SkeletonLayout) view.findViewById(R.id.skeletonIcon)).showSkeleton();
            ((SkeletonLayout) view.findViewById(R.id.skeletonTitle)).showSkeleton();
        }

        {
            View view = viewQuickServices.findViewById(R.id.skeletonllquickservice3);
            ((SkeletonLayout) view.findViewById(R.id.skeletonIcon)).showSkeleton();
            ((SkeletonLayout) view.findViewById(R.id.skeletonTitle)).showSkeleton();
        }

        {
            View view = viewQuickServices.findViewById(R.id.skeletonllquickservice4);
            ((SkeletonLayout) view.findViewById(R.id.skeletonIcon)).showSkeleton();
            ((SkeletonLayout) view.findViewById(R.id.skeletonTitle)).showSkeleton();
        }


        // my plan
        viewMyPlan = getLayoutInflater().inflate(R.layout.view_mp_account_summary_banner, null);
        // If llContent held one child before, the order is now: child 0, quick services, my plan,
        // then addons and the rest.
        llContent.addView(viewMyPlan, 2);
        // index counts my plan and my package. loadData resets it to 1, so after these two
        // increments it is 3. The benefits code then passes 4 to getMyPlansViewPosition.
        ++index;
        viewMyPlan.setVisibility(View.GONE);

        // my package
        viewMyPackage = getLayoutInflater().inflate(R.layout.view_my_package, null);
        llContent.addView(viewMyPackage, 3);
        ++index;
        viewMyPackage.setVisibility(View.GONE);


        // reconnect line
        viewReconnectLine = getLayoutInflater().inflate(R.layout.view_pp_account_summary_banner, null);
        // Added last at index 1, so the final order from child 0 is: reconnect line, quick
        // services, my plan, my package, addons, merchants, TV, achievements, offers, banners, and
        // shop devices at the end.
        llContent.addView(viewReconnectLine, 1);
        viewReconnectLine.setVisibility(View.GONE);

        // shop devices
        viewShopDevicesSkeleton = getLayoutInflater().inflate(R.layout.acct_summary_view_shopdevices_skeleton, null);
        llContent.addView(viewShopDevicesSkeleton, llContent.getChildCount());
        ((SkeletonLayout) viewShopDevicesSkeleton.findViewById(R.id.skeletontxtShopDevices)).showSkeleton();
        {
            View view = viewShopDevicesSkeleton.findViewById(R.id.device1);
            ((SkeletonLayout) view.findViewById(R.id.skeletonivdevice)).showSkeleton();
        }
        {
            View view = viewShopDevicesSkeleton.findViewById(R.id.device2);
            ((SkeletonLayout) view.findViewById(R.id.skeletonivdevice)).showSkeleton();
        }

        clExpand.setVisibility(View.GONE);
        // The cached header is shown only when the profile already has a line status and the
        // screen is for the user's own line: no line selected, or the stripped MSISDN equals the
        // username. Any other line gets blank text and skeletons until the result arrives.
        if (vivaProfile.getLineStatus() != null &&
                (selectedLine == null || selectedLine.getMsisdnStripped().equals(vivaProfile.getUsername()))) {

            displayPrefetchedHomeHeader();

            v.findViewById(R.id.viewStatusNudge).setVisibility(View.GONE);
            v.findViewById(R.id.viewStatusNudgeGhost).setVisibility(View.GONE);

        } else {

            llButtonsCta.setVisibility(View.GONE);
            txtLineTitle.setText("");
            txtLineSubtitle.setText("");
            txtBilledAmountLabel.setText("");
            skeletonLineStatus.showSkeleton();
            skeletonheader.showSkeleton();

            v.findViewById(R.id.viewStatusNudge).setVisibility(View.GONE);
            v.findViewById(R.id.viewStatusNudgeGhost).setVisibility(View.GONE);
        }
    }

    /**
     * The view comes from the host activity and is cached on first success, so its listeners are
     * attached only once. While the host is not ActivityMainScreen, this returns null and tries
     * again on the next call.
     */
    private View getViewAppUpdate() {
        if (viewAppUpdate == null) {
            if (getActivity() != null && getActivity() instanceof ActivityMainScreen) {
                LinearLayoutSwipeToRemove v = ((ActivityMainScreen) getActivity()).getViewAppUpdate();

                this.viewAppUpdate = v;

                if (this.viewAppUpdate != null) {
                    initializeViewAppUpdate(this.viewAppUpdate);
                }
            }
        }

        return viewAppUpdate;
    }

    private void initializeViewAppUpdate(LinearLayoutSwipeToRemove viewUpdateNotification) {
        viewUpdateNotification.setOnClickListener(view -> appUpdateClicked());

        viewUpdateNotification.setOnSlideAwayListener(new LinearLayoutSwipeToRemove.ISlideAway() {
            @Override
            public void onOutOfScreen() {
                TextView txtAppUpdate = viewUpdateNotification.findViewById(R.id.txtAppUpdate);
                txtAppUpdate.setVisibility(View.GONE);
                // The activity is cast to ActionBarActivityBase whenever it is attached.
                if (getActivity() != null)
                    ((ActionBarActivityBase) getActivity()).changeBackStatusBarColor();


            }

            @Override
            public void onMovingOutOfScreen() {
                // Pull-to-refresh is re-enabled as soon as the banner starts leaving the screen,
                // before it is fully gone.
                swipeToRefresh.setEnabled(true);
                // The tag is stored as a Long, so readers must cast it to Long, not Integer.
                viewUpdateNotification.setTag(0L);
            }
        });
    }
}
