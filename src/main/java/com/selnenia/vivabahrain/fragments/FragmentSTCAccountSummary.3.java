package com.selnenia.vivabahrain.fragments;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.StcBanner;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.billnudging.multinudge.model.Nudge;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

/**
 * Account summary home screen. Section views are inflated into llContent, and each one's field is
 * null whenever that section is not on screen.
 */
public class FragmentSTCAccountSummary extends FragmentBase {

    private LinearLayout llContent;
    private TextView txtHello;
    private TextView txtInitials;
    private TextView txtMyBalance;
    private View llMSISDN;
    private TextView txtMsisdn;
    private View clExpand;
    private TextView txtLineStatusValue;
    private TextView txtLineStatusLongValue;
    private TextView txtLineAutoStatus;
    private TextView txtLineAutoStatusValue;
    private TextView txtAutoState;
    private TextView txtAutoStateValue;
    private TextView txtBilledAmountLabel;
    private TextView txtLineTitle;
    private TextView txtLineSubtitle;
    private View svPostpaidBill;
    private LinearLayout llButtonsCta;
    private View viewNormalBenefits;
    private View viewRoamingBenefits;
    private View viewAchievements;
    private View viewBanners;
    private View viewOffers;
    private View viewQuickServices;
    private View viewReconnectLine;
    private View viewMyPlan;
    private View viewMyPackage;
    private View viewTvAndStreaming;
    private View viewAddons;
    private View viewMerchants;
    private View viewShopDevices;
    private View viewShopDevicesSkeleton;
    private LinearLayout viewBottomBanners;
    private View viewNotification;
    private View viewNudge;
    private SkeletonLayout skeletonLineStatus;
    private SkeletonLayout skeletonheader;
    private ParseProvider.AccountSummaryHomeResult homeResult;
    private ParseProvider.AccountSummaryHomeResult homeResultUpdated;
    private ArrayList<StcBanner> banners;
    private ParseProvider.EshopHomeResult eshopHomeResult;
    private ParseProvider.InboxResult inboxResult;
    private long msisdnsCallKey = 0;
    private long campaignsCallKey = 0;
    private long benefitsCallKey = 0;
    private long achievementsCallKey = 0;
    private long shopDevicesCallKey = 0;
    private long offersCallKey = 0;
    private long tvAndStreamingCallKey = 0;
    private ParseProvider.AccountSummaryReconnectLine accountSummaryLineReconnection;
    /**
     * Incremented each time a nudge view is added to llContent.
     */
    private int index = 0;

    /**
     * Pass false to keep the inbox result across a reload. All other cached results are dropped.
     */
    private void clearData(boolean removeInbox) {
        homeResult = null;
        homeResultUpdated = null;
        banners = null;
        if(removeInbox)
            inboxResult = null;
        eshopHomeResult = null;

        accountSummaryLineReconnection = null;

        // Call keys go back to 0 together with the cached results they belong to.
        msisdnsCallKey = 0;
        campaignsCallKey = 0;
        benefitsCallKey = 0;
        achievementsCallKey = 0;
        shopDevicesCallKey = 0;
        offersCallKey = 0;
        tvAndStreamingCallKey = 0;
    }

    /**
     * Each section view is detached from llContent and its field set to null. The null checks
     * elsewhere rely on null meaning the section is absent.
     */
    private void clearContent() {
        // Remove previous views
        txtLineStatusValue.setVisibility(View.VISIBLE);
        txtLineStatusLongValue.setVisibility(View.GONE);
        dismissViewSinglePopup();
        dismissViewMultiplePopups();
        if(viewNormalBenefits != null){
            llContent.removeView(viewNormalBenefits);
            viewNormalBenefits = null;
        }
        if(viewRoamingBenefits != null){
            llContent.removeView(viewRoamingBenefits);
            viewRoamingBenefits = null;
        }
        if(viewAchievements != null){
            llContent.removeView(viewAchievements);
            viewAchievements = null;
        }
        if(viewBanners != null){
            llContent.removeView(viewBanners);
            viewBanners = null;
        }
        if(viewOffers != null){
            llContent.removeView(viewOffers);
            viewOffers = null;
        }
        if(viewQuickServices != null){
            llContent.removeView(viewQuickServices);
            viewQuickServices = null;
        }
        if(viewReconnectLine != null){
            llContent.removeView(viewReconnectLine);
            viewReconnectLine = null;
        }
        if(viewMyPlan != null) {
            llContent.removeView(viewMyPlan);
            viewMyPlan = null;
        }
        if(viewMyPackage != null) {
            llContent.removeView(viewMyPackage);
            viewMyPackage = null;
        }
        if(viewTvAndStreaming != null){
            llContent.removeView(viewTvAndStreaming);
            viewTvAndStreaming = null;
        }
        if(viewAddons != null){
            llContent.removeView(viewAddons);
            viewAddons = null;
        }
        if(viewMerchants != null){
            llContent.removeView(viewMerchants);
            viewMerchants = null;
        }
        if(viewShopDevices != null){
            llContent.removeView(viewShopDevices);
            viewShopDevices = null;
        }
        if(viewShopDevicesSkeleton != null){
            llContent.removeView(viewShopDevicesSkeleton);
            viewShopDevicesSkeleton = null;
        }
        if(viewBottomBanners != null){
            llContent.removeView(viewBottomBanners);
            viewBottomBanners = null;
        }
        if(viewNotification != null){
            llContent.removeView(viewNotification);
            viewNotification = null;
        }
        if(viewNudge != null){
            llContent.removeView(viewNudge);
            viewNudge = null;
        }
        // Collapse postpaid
        if(svPostpaidBill.getVisibility() == View.VISIBLE) {
            // lineStatusExpandClick serves as the collapse step here, so it is called only while
            // the postpaid bill is showing.
            lineStatusExpandClick();
        }
        clExpand.setVisibility(View.GONE);
        if(svPostpaidBill.getVisibility() == View.VISIBLE) {
            lineStatusExpandClick();
        }
        // Hide Chat
        v.findViewById(R.id.clChat).setVisibility(View.GONE);
        moveFloatingBarDown();
        hideViewAppUpdate();
    }

    /**
     * Fills the header from vivaProfile before a home result is available. Line switching, the
     * auto arrow and the auto CTA are all turned off until displayHomeHeader runs.
     */
    private void displayPrefetchedHomeHeader() {
        VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();
        if(!currentProfile.isAdmin())
            v.findViewById(R.id.btnPayAllLines).setVisibility(View.GONE);
        llButtonsCta.setVisibility(View.GONE);
        txtLineTitle.setText("");
        txtLineSubtitle.setText("");

        String s = "";
        // Name priority is the trimmed vivaProfile nickname, then the trimmed customer name of the
        // current profile, then empty. A nickname made only of spaces falls through to the
        // customer name.
        if(vivaProfile.getNickname() != null
                && vivaProfile.getNickname().trim().length() != 0) {
            s = vivaProfile.getNickname();
            s = s.trim();
        } else if(currentProfile.getCustomerName() != null
                && currentProfile.getCustomerName().trim().length() != 0) {
            s = currentProfile.getCustomerName();
            s = s.trim();
        }
        s = String.format(getString(R.string.accountsummary_hello), s);
        if(s == null)
            s = String.format(getString(R.string.accountsummary_hello), "");
        txtHello.setText(s);
        // Fetch initials and msisdn
        txtInitials.setText(vivaProfile.getInitials());
        txtMsisdn.setText(vivaProfile.getUsername());
        // Disable line selection
        llMSISDN.setOnClickListener(null);
        llMSISDN.setBackground(null);
        v.findViewById(R.id.ivInitialsSelector).setVisibility(View.GONE);
        v.findViewById(R.id.clInitials).setOnClickListener(null);
        v.findViewById(R.id.txtSelect).setVisibility(View.GONE);
        // Display line status
        txtLineStatusLongValue.setVisibility(View.GONE);
        txtLineStatusValue.setVisibility(View.VISIBLE);
        txtLineStatusValue.setText(vivaProfile.getLineStatus());
        txtLineStatusValue.setTextColor(Color.parseColor(vivaProfile.getLineStatusColor()));
        // -- BALANCE TERM
        if(vivaProfile.getServiceType().equalsIgnoreCase("postpaid")) {
            txtMyBalance.setText(R.string.accountsummary_mybill);
            txtLineAutoStatus.setText(getString(R.string.accountsummary_autopay));
            txtAutoState.setText(R.string.autopay);
            ((Button)v.findViewById(R.id.btnLineStatusAuto)).setText(R.string.autopay_accountsummary_setup);
            txtBilledAmountLabel.setText(R.string.accountsummary_billed_amount_due);
        }
        else {
            if(vivaProfile.getServicePackage().equalsIgnoreCase("voice"))
                txtMyBalance.setText(R.string.accountsummary_mybalance);
            else
                txtMyBalance.setText(R.string.accountsummary_myremainingdata);
            txtLineAutoStatus.setText(getString(R.string.accountsummary_autorecharge));
            txtAutoState.setText(R.string.autorecharge);
            ((Button)v.findViewById(R.id.btnLineStatusAuto)).setText(R.string.autorecharge_accountsummary_setup);
            txtBilledAmountLabel.setText(R.string.accountsummary_remaining_balance);
        }
        txtLineAutoStatusValue.setText(getString(vivaProfile.isAutoSubscribe() ? R.string.accountsummary_on : R.string.accountsummary_off));
        txtAutoStateValue.setText(getString(vivaProfile.isAutoSubscribe() ? R.string.accountsummary_on : R.string.accountsummary_off));
        v.findViewById(R.id.ivAutoArrow).setVisibility(View.GONE);
        setNoAutoCta();
        txtLineAutoStatusValue.setTextColor(ContextCompat.getColor(getContext(), vivaProfile.isAutoSubscribe() ? R.color.colorskyblue : R.color.colorsubtext));
        txtAutoStateValue.setTextColor(ContextCompat.getColor(getContext(), vivaProfile.isAutoSubscribe() ? R.color.colorskyblue : R.color.colorsubtext));
    }

    /**
     * Builds the header from a loaded home result. Skeletons are swapped for the real views first.
     */
    private void displayHomeHeader(ParseProvider.AccountSummaryHomeResult result) {
        VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();
        if(!currentProfile.isAdmin())
            v.findViewById(R.id.btnPayAllLines).setVisibility(View.GONE);
        // Display header
        skeletonLineStatus.showOriginal();
        skeletonheader.showOriginal();
        // Find line
        String s = null;
        // Looks for the entry in result.lines whose stripped MSISDN equals result.line's, ignoring
        // case, so that entry's nickname is used for the greeting.
        for(StcLine line : result.lines) {
            if(line != null && line.getMsisdn() != null && result != null && result.line != null
                    && result.line.getMsisdn() != null
                    && line.getMsisdnStripped().compareToIgnoreCase(result.line.getMsisdnStripped()) == 0) {
                String nickname = "";
                if(line.getNickname() != null
                        && line.getNickname().trim().length() != 0) {
                    nickname = line.getNickname();
                    nickname = nickname.trim();
                } else if(currentProfile.getCustomerName() != null
                        && currentProfile.getCustomerName().trim().length() != 0) {
                    nickname = currentProfile.getCustomerName();
                    nickname = nickname.trim();
                }
                s = String.format(getString(R.string.accountsummary_hello), nickname);
                break;
            }
        }
        // No list entry matched, so the greeting comes from result.line itself.
        if(s == null && result != null && result.line != null) {
            String nickname = "";
            if(result.line.getNickname() != null
                    && result.line.getNickname().trim().length() != 0) {
                nickname = result.line.getNickname();
                nickname = nickname.trim();
            } else if(currentProfile.getCustomerName() != null
                    && currentProfile.getCustomerName().trim().length() != 0) {
                nickname = currentProfile.getCustomerName();
                nickname = nickname.trim();
            }
            s = String.format(getString(R.string.accountsummary_hello), nickname);
        }
        if(s == null)
            s = String.format(getString(R.string.accountsummary_hello), "");
        txtHello.setText(s);
        // Fetch initials and msisdn
        txtInitials.setText(vivaProfile.getInitials());
        txtMsisdn.setText(result.line.getMsisdnStripped());
        // Click handling for lines change
        if(result.lines.size() <= 1) {
            llMSISDN.setOnClickListener(null);
            llMSISDN.setBackground(null);
            v.findViewById(R.id.ivInitialsSelector).setVisibility(View.GONE);
            v.findViewById(R.id.clInitials).setOnClickListener(null);
            v.findViewById(R.id.txtSelect).setVisibility(View.GONE);
        }
        else {
            llMSISDN.setOnClickListener(clickListenerShowLines);
            v.findViewById(R.id.ivInitialsSelector).setVisibility(View.VISIBLE);
            v.findViewById(R.id.clInitials).setOnClickListener(clickListenerShowLines);
            v.findViewById(R.id.txtSelect).setOnClickListener(clickListenerShowLines);
            v.findViewById(R.id.txtSelect).setVisibility(View.VISIBLE);
        }
        // Display line status
        txtLineStatusLongValue.setVisibility(View.GONE);
        txtLineStatusValue.setVisibility(View.VISIBLE);
        txtLineStatusValue.setText(result.line.getLineStatus());
        // Color.parseColor throws on a string it cannot parse. In that case the status falls back
        // to colortext, which is skipped when the fragment has no context.
        try {
            txtLineStatusValue.setTextColor(Color.parseColor(result.line.getLineStatusColor()));
        }
        catch(Exception e) {
            if(getContext() != null)
                txtLineStatusValue.setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
        }
        // Display balance
        switch(homeResult.line.getServiceType()) {
            case POSTPAIDBB:
            case POSTPAIDVOICE:
                txtBilledAmountLabel.setText(R.string.accountsummary_billed_amount_due);
                txtLineAutoStatus.setText(getString(R.string.accountsummary_autopay));
                txtAutoState.setText(getString(R.string.autopay));
                ((Button) v.findViewById(R.id.btnLineStatusAuto)).setText(R.string.autopay_accountsummary_setup);
                displayPostpaidHeader(result.line);
                break;
            case PREPAIDBB:
                txtBilledAmountLabel.setText(R.string.accountsummary_remaining_balance);
                txtLineAutoStatus.setText(getString(R.string.accountsummary_autorecharge));
                txtAutoState.setText(getString(R.string.autorecharge));
                ((Button) v.findViewById(R.id.btnLineStatusAuto)).setText(R.string.autorecharge_accountsummary_setup);
                displayPrepaidBBHeader(result.line);
                break;
            case PREPAIDVOICE:
                txtBilledAmountLabel.setText(R.string.accountsummary_remaining_balance);
                txtLineAutoStatus.setText(getString(R.string.accountsummary_autorecharge));
                txtAutoState.setText(getString(R.string.autorecharge));
                ((Button) v.findViewById(R.id.btnLineStatusAuto)).setText(R.string.autorecharge_accountsummary_setup);
                displayPrepaidVoiceHeader(result.line);
                break;
            default:
                break;
        }
        // Display Auto Subscription
        txtLineAutoStatusValue.setText(getString(result.line.isAutoSubscribe() ? R.string.accountsummary_on : R.string.accountsummary_off));
        txtLineAutoStatusValue.setTextColor(ContextCompat.getColor(getContext(), result.line.isAutoSubscribe() ? R.color.colorskyblue : R.color.colorsubtext));
        txtAutoStateValue.setText(getString(result.line.isAutoSubscribe() ? R.string.accountsummary_on : R.string.accountsummary_off));
        txtAutoStateValue.setTextColor(ContextCompat.getColor(getContext(), result.line.isAutoSubscribe() ? R.color.colorskyblue : R.color.colorsubtext));
        // The arrow, the setup CTA and the row click apply only while auto subscription is off.
        // When it is on, the row has no listener and does nothing.
        v.findViewById(R.id.ivAutoArrow).setVisibility(result.line.isAutoSubscribe() ? View.GONE : View.VISIBLE);
        if(result.line.isAutoSubscribe())
            setNoAutoCta();
        else
            setAutoCta();
        v.findViewById(R.id.llLineAuto).setOnClickListener(result.line.isAutoSubscribe() ? null : clickListenerAuto);
        // Display chat
        v.findViewById(R.id.clChat).setVisibility(View.VISIBLE);
        v.findViewById(R.id.clChat).setOnClickListener(clickListenerChat);
    }

    /**
     * Expects a Nudge as the view tag, which displayMultiNudges sets only when there is exactly
     * one nudge.
     */
    public final View.OnClickListener clickListenerNudge = v -> {
        openNudge((Nudge)v.getTag());
    };

    /**
     * Does nothing without an inflater, context or activity, since inflation, string lookup and
     * the overlay all need them.
     */
    private void displayMultiNudges(ParseProvider.MultiNudgeResult multiNudgeResult) {
        if(!checkLayoutInflater() || getContext() == null || getActivity() == null) return;
        // Remove the previous nudge view
        if(viewNudge != null){
            llContent.removeView(viewNudge);
        }
        if(multiNudgeResult.nudges.isEmpty()) return;
        // Inflate multi nudge layout
        viewNudge = getLayoutInflater().inflate(R.layout.view_mn, null);
        // Inserted as the second child of llContent, directly after whatever sits at position 0.
        llContent.addView(viewNudge, 1);
        index++;
        View nudgeRoot = viewNudge;
        // Fetch views
        View viewImaged1 = nudgeRoot.findViewById(R.id.viewNudge1);
        View viewImageless1 = nudgeRoot.findViewById(R.id.viewNudge1NoImage);
        View viewImaged2 = nudgeRoot.findViewById(R.id.viewNudge2);
        View viewImageless2 = nudgeRoot.findViewById(R.id.viewNudge2NoImage);
        View viewImaged3 = nudgeRoot.findViewById(R.id.viewNudge3);
        View viewImageless3 = nudgeRoot.findViewById(R.id.viewNudge3NoImage);

        // Hide all but the first imaged view
        viewImaged2.setVisibility(View.GONE);
        viewImageless2.setVisibility(View.GONE);
        viewImaged3.setVisibility(View.GONE);
        viewImageless3.setVisibility(View.GONE);
        viewImageless1.setVisibility(View.GONE);
        // The badge counts the nudges beyond the first. For example, 5 nudges give a count of 4,
        // even though at most 3 slots are filled.
        String sPlus = String.format(getString(R.string.mn_count), multiNudgeResult.nudges.size() - 1);

        viewImaged1.findViewById(R.id.viewCount).setVisibility(multiNudgeResult.nudges.size() > 1 ? View.VISIBLE : View.GONE);
        viewImageless1.findViewById(R.id.viewCount).setVisibility(multiNudgeResult.nudges.size() > 1 ? View.VISIBLE : View.GONE);

        // Fill using nudges
        for(int i = 0; i < Math.min(multiNudgeResult.nudges.size(), 3); ++i) {
            Nudge mn = multiNudgeResult.nudges.get(i);
            if(i == 0) {
                View output = displayNudge(mn, viewImaged1, viewImageless1);
                // Plus Count
                TextView txtCount = (TextView)output.findViewById(R.id.viewCount).findViewById(R.id.txtCount);
                txtCount.setText(sPlus);

                if(getContext() != null){
                    // Precedence is P2P, then renewal, then upgrade. A nudge matching none of them
                    // is tracked with an empty type.
                    String nudgeType = "";
                    if(mn.isPrepaidToPost()) nudgeType = "P2P";
                    else if(mn.isRenewPlan()) nudgeType = "Contract Renewal";
                    else if(mn.isUpgradePlan()) nudgeType = "Plan Upgrade";
                    Analytics.with(getContext()).track("Multiple Nudge Viewed", new Properties()
                            .putValue("nudge_type", nudgeType)
                    );
                }

            } else if(i == 1) {
                displayNudge(mn, viewImaged2, viewImageless2);
            } else if(i == 2) {
                displayNudge(mn, viewImaged3, viewImageless3);
            }
        }
        View imageVisible = null;
        // The tag type must match the listener: a single nudge stores the Nudge itself for
        // clickListenerNudge, while several store the whole list for clickListenerNudges, which
        // casts it back. Only the multi-nudge case picks a slot for the scribble animation.
        if(multiNudgeResult.nudges.size() == 1) {
            viewImaged1.findViewById(R.id.viewCount).setVisibility(View.GONE);
            viewImageless1.findViewById(R.id.viewCount).setVisibility(View.GONE);
            nudgeRoot.findViewById(R.id.viewClickable).setTag(multiNudgeResult.nudges.get(0));
            nudgeRoot.findViewById(R.id.viewClickable).setOnClickListener(clickListenerNudge);
        } else {
            nudgeRoot.findViewById(R.id.viewClickable).setTag(multiNudgeResult.nudges);
            nudgeRoot.findViewById(R.id.viewClickable).setOnClickListener(clickListenerNudges);
            if(multiNudgeResult.nudges.get(0).hasImage()) {
                imageVisible = viewImaged1;
            } else {
                imageVisible = viewImageless1;
            }
        }
        final View finalImageVisible = imageVisible;
        ((ActivityMainScreen)getActivity()).displayOverlayNudge(multiNudgeResult, () -> {
            if(finalImageVisible != null){
                LottieAnimationView animationView = finalImageVisible.findViewById(R.id.scribble);
                animationView.playAnimation();
            }
        });
    }

    /**
     * The tracked number is "973" prepended to the displayed text. For example, "12345678" is
     * tracked as "97312345678".
     */
    private final View.OnClickListener clickListenerShowLines = v -> {
        showSheetSelectLines();
        if(getContext() != null)
            Analytics.with(getContext()).track("AS - Number Clicked", new Properties()
                    .putValue("number", "973" + txtMsisdn.getText().toString())
            );
    };
    private final View.OnClickListener clickListenerChat = v -> {
        chatClick();
    };

    private final View.OnClickListener clickListenerAuto = v -> {
        autoClicked();
    };

    /**
     * Unchecked cast. It holds only while displayMultiNudges tags viewClickable with an ArrayList
     * of Nudge, so changing that tag breaks this listener with a ClassCastException.
     */
    private final View.OnClickListener clickListenerNudges = v -> {
        ArrayList<Nudge> nudgeList = (ArrayList<Nudge>) v.getTag();
        openNudges(nudgeList);
    };
}
