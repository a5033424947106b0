package com.selnenia.vivabahrain.fragments;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.ActivitySTCWebView;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.ActivityMainScreenBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.EshopDevice;
import com.selnenia.vivabahrain.data.StcBanner;
import com.selnenia.vivabahrain.data.StcBottomBanner;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.StcLineBenefit;
import com.selnenia.vivabahrain.data.StcPopup;
import com.selnenia.vivabahrain.data.StcQuickService;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AccountSummaryAddon;
import com.selnenia.vivabahrain.feature.mainscreen.addons.fragment.FragmentAddons;
import com.selnenia.vivabahrain.feature.mypackage.ActivityMyPackage;
import com.selnenia.vivabahrain.feature.quickservices.element.BottomSheetQuickServices;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Date;

/**
 * Account summary screen. It holds the loaded home result and banners, the selected line and the
 * popup views, and it routes taps to native screens, web views and analytics.
 */
public class FragmentSTCAccountSummary extends FragmentBase {


    private ParseProvider.AccountSummaryHomeResult homeResult = null;
    private ArrayList<StcBanner> banners = null;
    /**
     * Epoch milliseconds of the last line confirmation.
     */
    private long lastswipeToRefresh = 0;


    private SwipeRefreshLayout swipeToRefresh = null;
    private NestedScrollView svContent = null;
    private View rlContainer = null;
    private TextView txtMsisdn = null;
    private View clExpand = null;
    private ImageView ivLineExpandArrowDown = null;
    private View svPostpaidBill = null;
    private View viewMultiPopups = null;
    private View viewSinglePopup = null;
    /**
     * Null is handled everywhere as the profile's own line.
     */
    private StcLine selectedLine = null;


    // region More Link Situation

    // 1. Show More Quests link on my achievement section
    private void showMoreQuestsClick() {
        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", homeResult.moreQuestsLink);
        intent.putExtra("title", getString(R.string.accountsummary_myachievements_showmore));
        getActivity().startActivityForResult(intent, 2001);
        if (getContext() != null)
            Analytics.with(getContext()).track("AS - Show More Quests Clicked");
    }

    // 2. Achievements help actionBtn
    private void achievementsHelpClick() {
        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", homeResult.achievementsHelpLink);
        intent.putExtra("title", getString(R.string.accountsummary_myachievements_showmore));
        getActivity().startActivityForResult(intent, 2001);
    }
    // endregion

    // region line selector state
    // 1. /* when line status expanded selector bar */
    private void lineStatusExpandClick() {
        // The icon is chosen from the current state, then the arrow is reset to 0 and turned ±180
        // degrees, so each tap animates a half turn in the right direction.
        ivLineExpandArrowDown.setImageResource(svPostpaidBill.getVisibility() == View.VISIBLE ? R.drawable.ic_icon_pr_arrow_up_pink : R.drawable.ic_icon_pr_arrow_down_pink);
        ivLineExpandArrowDown.setRotation(0);
        ivLineExpandArrowDown.animate().rotation(svPostpaidBill.getVisibility() == View.VISIBLE ? -180 : 180).start();

        v.findViewById(R.id.clChat).setVisibility(svPostpaidBill.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        // The postpaid panel is being expanded. Swipe-to-refresh is turned off while it is open
        // and turned back on when it collapses.
        if (svPostpaidBill.getVisibility() != View.VISIBLE) {
            swipeToRefresh.setEnabled(false);
            v.findViewById(R.id.llExpandSpace).setVisibility(View.INVISIBLE);

            // If it is prepaid we need to make clExpand to be below postpaid summary not in the bottom of screen
            if (homeResult.line.getServiceType() == StcLine.ServiceTypeEnum.PREPAIDVOICE) {
                ((RelativeLayout.LayoutParams) clExpand.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.svPostpaidBill);
                ((RelativeLayout.LayoutParams) clExpand.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                v.findViewById(R.id.llExpandSpace).setVisibility(View.GONE);
            } else {
                ((RelativeLayout.LayoutParams) clExpand.getLayoutParams()).removeRule(RelativeLayout.BELOW);
                ((RelativeLayout.LayoutParams) clExpand.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        } else {
            swipeToRefresh.setEnabled(true);
            ((RelativeLayout.LayoutParams) clExpand.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ((RelativeLayout.LayoutParams) clExpand.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.svPostpaidBill);
        }
        // INVISIBLE keeps the content's layout space while the panel covers it, so the page does
        // not jump when the panel closes.
        svContent.setVisibility(svPostpaidBill.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
        // This toggle must stay last. Every check above reads the panel's visibility before it
        // changes, so VISIBLE there means the panel is about to collapse and anything else means
        // it is about to expand.
        svPostpaidBill.setVisibility(svPostpaidBill.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    // endregion


    // region Methods
    private void payPostpaidBillClick() {
        if (getActivity() == null || getContext() == null)
            return;
        // A null selected line or one whose stripped MSISDN equals the profile username counts as
        // the user's own line and opens the "my" screen. Any other line goes to the all-lines flow
        // with that line.
        if (selectedLine == null || selectedLine.getMsisdnStripped().equalsIgnoreCase(vivaProfile.getUsername()))
            ((ActivityMainScreenBase) getActivity()).openNativeScreen("billpaymentmypostpaid", vivaProfile);
        else
            ((ActivityMainScreenBase) getActivity()).openBillPaymentAllPostpaid(selectedLine);
        // The country prefix is prepended to the displayed number: "36001234" is tracked as
        // "97336001234".
        Analytics.with(getContext()).track("AS - Pay Bill Clicked", new Properties().putValue("MSISDN", "973" + txtMsisdn.getText().toString()));
    }

    private void payLaterClick() {
        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", homeResult.rechargePayLaterLink);
        intent.putExtra("title", getString(R.string.accountsummary_recharge_paylater));
        getActivity().startActivityForResult(intent, 2001);
        if (getContext() != null)
            Analytics.with(getContext()).track("AS - Payment Method Clicked", new Properties().putValue("Property_name", "Recharge now, pay later"));
    }

    private void debitCreditClick() {
        if (getActivity() == null || getContext() == null)
            return;
        if (selectedLine == null || selectedLine.getMsisdnStripped().equalsIgnoreCase(vivaProfile.getUsername()))
            ((ActivityMainScreenBase) getActivity()).openNativeScreen("rechargemyprepaid", vivaProfile);
        else
            ((ActivityMainScreenBase) getActivity()).openRechargeAllPrepaid(selectedLine);
        Analytics.with(getContext()).track("AS - Payment Method Clicked", new Properties().putValue("Property_name", "Recharge with debit / credit card"));

    }

    private void brasaFenClick() {
        if (getActivity() == null || getContext() == null)
            return;

        if (selectedLine == null || selectedLine.getMsisdnStripped().equalsIgnoreCase(vivaProfile.getUsername()))
            ((ActivityMainScreenBase) getActivity()).openRechargeMyPrepaidWithBrasaFen();
        else
            ((ActivityMainScreenBase) getActivity()).openRechargeAllPrepaidWithBrasaFen(selectedLine);
        Analytics.with(getContext()).track("AS - Payment Method Clicked", new Properties().putValue("Property_name", "Recharge with stc Pay"));
    }

    private void benefitPayClick() {
        if (getActivity() == null || getContext() == null)
            return;
        if (selectedLine == null || selectedLine.getMsisdnStripped().equalsIgnoreCase(vivaProfile.getUsername()))
            ((ActivityMainScreenBase) getActivity()).openRechargeMyPrepaidWithBenefitPay();
        else
            ((ActivityMainScreenBase) getActivity()).openRechargeAllPrepaidWithBenefitPay(selectedLine);

        Analytics.with(getContext()).track("AS - Payment Method Clicked", new Properties().putValue("Property_name", "Recharge with Benefit Pay"));
    }

    private void voucherClick() {
        if (getActivity() == null || getContext() == null)
            return;
        // Unlike the other payment methods, any non-null selected line, including the user's own,
        // goes to openRechargeVoucher.
        if (selectedLine != null)
            ((ActivityMainScreenBase) getActivity()).openRechargeVoucher(selectedLine);
        else
            ((ActivityMainScreenBase) getActivity()).openNativeScreen("rechargevoucher", vivaProfile);
        Analytics.with(getContext()).track("AS - Payment Method Clicked", new Properties().putValue("Property_name", "Recharge with stc voucher"));
    }

    /**
     * The line is stored both here and in Environment.selectedLine. The timestamp is updated
     * before the reload starts.
     */
    private void lineConfirmClick(StcLine line) {
        selectedLine = line;
        Environment.selectedLine = line;
        lastswipeToRefresh = new Date().getTime();
        loadData(false);
    }


    private void manageAddOnsClick() {
        // instanceof is false for null, so this returns for both a detached fragment and a
        // different host type.
        if (getActivity() == null || !(getActivity() instanceof ActivityMainScreenBase))
            return;
        DrawerMenuItem mi = ((ActivityMainScreenBase) getActivity()).getNativeMenuItem("addonsactive");
        ((ActivityMainScreenBase) getActivity()).openAddonsPage(mi, FragmentAddons.ViewState.MY_ADDONS, selectedLine);
        if (getContext() != null)
            Analytics.with(getContext()).track("AS \u2013 View all active add-ons tapped", new Properties().putValue("Label", "View all active add-ons"));
    }

    private void activateAddOnsClick() {
        if (getActivity() == null || !(getActivity() instanceof ActivityMainScreenBase))
            return;
        DrawerMenuItem mi = ((ActivityMainScreenBase) getActivity()).getNativeMenuItem("addonsavailable");
        ((ActivityMainScreenBase) getActivity()).openAddonsPage(mi, FragmentAddons.ViewState.BUY_ADDONS, selectedLine);
        if (getContext() != null)
            Analytics.with(getContext()).track("AS - Activate Addons Clicked");

    }


    private void myPackageClick() {
        String lineMsisdn = vivaProfile.getUsername();
        // Defaults to the profile username and switches only when a different line is selected.
        if (selectedLine != null && !selectedLine.getMsisdnStripped().equalsIgnoreCase(vivaProfile.getUsername()))
            lineMsisdn = selectedLine.getMsisdnStripped();

        Intent intent = new Intent(getActivity(), ActivityMyPackage.class);
        intent.putExtra("MSISDN", lineMsisdn);
        // Started from the fragment with request code 2179, so the result is delivered to this
        // fragment.
        startActivityForResult(intent, 2179);

    }

    public void openRechargeSelectedPrepaidLine() {
        if (getActivity() == null || getContext() == null)
            return;

        // Only a line other than the user's own is passed on. Otherwise the generic
        // "rechargeallprepaid" screen opens with the profile.
        if (selectedLine != null && !selectedLine.getMsisdnStripped().equalsIgnoreCase(vivaProfile.getUsername())) {
            ((ActivityMainScreenBase) getActivity()).openRechargeAllPrepaid(selectedLine);
        } else {
            ((ActivityMainScreenBase) getActivity()).openNativeScreen("rechargeallprepaid", vivaProfile);
        }
    }

    private void payAllPrepaidLinesClick() {

        if (getActivity() == null || getContext() == null)
            return;


        if (selectedLine != null && !selectedLine.getMsisdnStripped().equalsIgnoreCase(vivaProfile.getUsername())) {
            ((ActivityMainScreenBase) getActivity()).openRechargeAllPrepaid(selectedLine);
        } else {
            ((ActivityMainScreenBase) getActivity()).openNativeScreen("rechargeallprepaid", vivaProfile);
        }
    }

    private void payAllPostpaidLinesClick() {

        if (getActivity() == null || getContext() == null)
            return;


        // Same rule as the prepaid case, but it opens the postpaid bill payment flow.
        if (selectedLine != null && !selectedLine.getMsisdnStripped().equalsIgnoreCase(vivaProfile.getUsername())) {
            ((ActivityMainScreenBase) getActivity()).openBillPaymentAllPostpaid(selectedLine);
        } else {
            ((ActivityMainScreenBase) getActivity()).openNativeScreen("billpaymentallpostpaid", vivaProfile);
        }
    }

    // endregion


    // region Eshop

    /**
     * Open stc eshop window with url
     *
     * @param url target url at stc eshop site
     */
    private void viewAllDevicesClick(String url) {
        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", url);
        intent.putExtra("title", getString(R.string.eshop_devices));
        getActivity().startActivityForResult(intent, 2001);
        if (getContext() != null) {
            Analytics.with(getContext()).track("AS - Promo Carousel See All Clicked", new Properties().putValue("Property_Name", "See All"));
        }
    }

    private void viewAllQuickServicesClick(ArrayList<ParseProvider.CategoryQuickServices> allQuickServices) {

        // A null or empty list shows no sheet.
        if (allQuickServices == null || allQuickServices.isEmpty() || getActivity() == null)
            return;

        new BottomSheetQuickServices(getActivity())
                .display(allQuickServices, this::quickServiceClick);
    }

    private void quickServiceClick(StcQuickService quickService) {
        if (quickService == null || getActivity() == null || getContext() == null)
            return;

        if (homeResult != null && homeResult.quickServicesFeatured != null) {
            if (homeResult.quickServicesFeatured.contains(quickService)) {
                // Slot positions are one-based: the first featured service is reported as index 1.
                // Services outside quickServicesFeatured are not tracked.
                int position = homeResult.quickServicesFeatured.indexOf(quickService) + 1;
                Analytics.with(requireContext()).track("AS - Quick Services Slot Clicked", new Properties()
                        .putValue("index", position)
                        .putValue("Label", quickService.getText()));
            }
        }


        // The type is lowercased, so "Native" and "NATIVE" also match. Any other type opens the
        // URL in the web view.
        String actionType = quickService.getType().toLowerCase();
        switch (actionType) {
            case "native":
                // Native links open only when the host is ActivityMainScreen. Otherwise the click
                // does nothing beyond analytics.
                if (getActivity() instanceof ActivityMainScreen) {
                    String nativeLink = quickService.getUrl();
                    // Add-on links get the line appended. "addonsactive" becomes
                    // "addonsactive?line=36001234", and a link that already has "?" gets "&line="
                    // instead. With no selected line, the profile username is used.
                    if (nativeLink.startsWith("addonsavailable/") ||
                            nativeLink.startsWith("addonsavailable") ||
                            nativeLink.startsWith("addonshistory") ||
                            nativeLink.startsWith("addonsactive"))
                        nativeLink = nativeLink + (nativeLink.contains("?") ? "&line=" : "?line=") + ((selectedLine == null) ? vivaProfile.getUsername() : selectedLine.getMsisdnStripped());
                    ((ActivityMainScreen) requireActivity()).openNativeScreen(nativeLink, vivaProfile);

                }
                break;
            default:
                Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
                intent.putExtra("url", quickService.getUrl());
                intent.putExtra("title", quickService.getText());
                requireActivity().startActivityForResult(intent, 2001);

                break;
        }

    }

    // endregion


    // region Extra features

    private void roamingCreditLimitClick() {
        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", homeResult.roamingCreditLimitLink);
        intent.putExtra("title", getString(R.string.accountsummary_ext_roamingcreditlimit));
        getActivity().startActivityForResult(intent, 2001);
    }


    private void deviceClick(EshopDevice device) {
        if (device != null) {
            Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
            intent.putExtra("url", device.getUrl());
            intent.putExtra("title", device.getTitle());
            getActivity().startActivityForResult(intent, 2001);
            if (getContext() != null)
                Analytics.with(getContext()).track("AS - Promo Carousel Slot Clicked",
                        new Properties().putValue("index", device.getIndex()));
        }
    }

    private void bannerClick(StcBanner banner) {
        if (banner != null) {
            // "native" is compared ignoring case. In right-to-left layouts the Arabic action and
            // title are used, otherwise the English ones.
            if (banner.getActionType().equalsIgnoreCase("native")) {
                if (getActivity() != null && getActivity() instanceof ActivityMainScreen) {
                    ((ActivityMainScreen) getActivity()).openNativeScreen((Environment.isRTL(getContext()) ? banner.getActionAr() : banner.getActionEn()), vivaProfile);
                }
            } else {
                Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
                intent.putExtra("url", (Environment.isRTL(getContext()) ? banner.getActionAr() : banner.getActionEn()));
                intent.putExtra("title", (Environment.isRTL(getContext()) ? banner.getTitleAr() : banner.getTitleEn()));
                getActivity().startActivityForResult(intent, 2001);
            }

            if (banners != null && banners.contains(banner)) {
                // One-based like the quick services: the first banner is index 1. Banners missing
                // from the list are not tracked.
                int position = banners.indexOf(banner) + 1;
                Analytics.with(getContext()).track("AS - Seg Banner Slot Clicked", new Properties()
                        .putValue("Banner_Name", banner.getElementIdEn())
                        .putValue("index", position));
            }
        }
    }


    private void buttonOneClick(View dialogView, View view, StcPopup pop) {
        String action = "cancel";
        if (getContext() != null) {
            pop.getFirstActionTitleEn();
            pop.getTitleEn();

            Analytics.with(getContext()).track("Segmented Pop Up Clicked");
        }
        String appUrl = (Environment.isRTL(getContext()) ? pop.getFirstActionAppUrlAr() : pop.getFirstActionAppUrlEn());
        String partCode = Environment.isRTL(getContext()) ? pop.getFirstActionPartCodeAr() : pop.getFirstActionPartCodeEn();
        // The action is "cancel" unless the first button has a non-empty app URL or part code in
        // the current language. In that case it is "activate".
        if ((appUrl != null && appUrl.length() != 0) || (partCode != null && partCode.length() != 0)) {
            action = "activate";
        }
        String selectedAction = action;
        String actionElement = Environment.isRTL(getContext()) ? pop.getElementIdAr() : pop.getElementIdEn();
        String actionElementId = actionElement;
        // The campaign update runs on a new thread. Popup removal and result handling happen only
        // in the block posted to handler after the call returns. selectedAction and
        // actionElementId are copies so the lambda captures effectively final values.
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().updateAccountSummaryCampaignNative("Homepage", selectedAction, actionElementId, true);
            handler.post(() -> {
                if (viewMultiPopups != null)
                    dismissViewMultiplePopups();
                if (viewSinglePopup != null)
                    dismissViewSinglePopup();

                processUpdateCampaignResult(result);
            });
        }).start();

    }

    /**
     * Safe to call more than once. The view is removed only if present, but swipe-to-refresh is
     * always re-enabled.
     */
    private void dismissViewMultiplePopups() {
        if (viewMultiPopups != null) {
            ((ViewGroup) rlContainer).removeView(viewMultiPopups);
            viewMultiPopups = null;
        }
        swipeToRefresh.setEnabled(true);
    }

    private void dismissViewSinglePopup() {
        if (viewSinglePopup != null) {
            ((ViewGroup) rlContainer).removeView(viewSinglePopup);
            viewSinglePopup = null;
        }
        swipeToRefresh.setEnabled(true);
    }

    private void buttonTwoClick(View dialogView, View view, StcPopup pop) {
        String action = "cancel";
        if (getContext() != null) {
            pop.getSecondActionTitleEn();
            pop.getTitleEn();

            Analytics.with(getContext()).track("Segmented Pop Up Clicked");
        }
        String appUrl = (Environment.isRTL(getContext()) ? pop.getSecondActionAppUrlAr() : pop.getSecondActionAppUrlEn());
        String partCode = Environment.isRTL(getContext()) ? pop.getSecondActionPartCodeAr() : pop.getSecondActionPartCodeEn();
        // The second button reports "activate2", not "activate", so the two buttons stay distinct
        // in the campaign update.
        if ((appUrl != null && appUrl.length() != 0) || (partCode != null && partCode.length() != 0)) {
            action = "activate2";
        }
        String selectedAction = action;
        String actionElement = Environment.isRTL(getContext()) ? pop.getElementIdAr() : pop.getElementIdEn();
        String actionElementId = actionElement;
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().updateAccountSummaryCampaignNative("Homepage", selectedAction, actionElementId, true);
            handler.post(() -> {
                if (viewMultiPopups != null)
                    dismissViewMultiplePopups();
                if (viewSinglePopup != null)
                    dismissViewSinglePopup();

                processUpdateCampaignResult(result);
            });
        }).start();


    }

    // endregion


    // region International Call Benefits

    /**
     * Click on the grouped prepaid benefits (Bonus international minute and Bonus data)
     *
     * @param benefits line benefits retrieved from account summary analysis (currently show international bonus only in the show sheet)
     */
    private void groupedPrepaidVoiceBenefitsClicked(ArrayList<StcLineBenefit> benefits) {

        showSheetInternationalBonus(benefits);

    }


    /**
     * Click on the grouped Postpaid benefits (International Minutes)
     *
     * @param benefits international minutes from account summary analysis
     */
    private void groupedPostpaidBenefitsClicked(ArrayList<StcLineBenefit> benefits) {

        showSheetInternationalMinutes(benefits);

    }
// endregion


    // region BottomBanner
    private void chatClick() {

        openLiveChat("account summary");
    }

    private void bottomBannerClick(StcBottomBanner bottomBanner) {

        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", bottomBanner.getCtaUrl());
        intent.putExtra("title", bottomBanner.getTitle());
        // This is started from the fragment, not the activity, so the 2001 result comes back to
        // this fragment. The other web views use the activity.
        startActivityForResult(intent, 2001);
        // This index is zero-based, unlike the other slot events. The first bottom banner sends
        // "AS - Static Promo 0 Clicked". Nothing is tracked if the banner is not in
        // homeResult.bottomBanners.
        if (getContext() != null && homeResult != null && homeResult.bottomBanners != null && homeResult.bottomBanners.indexOf(bottomBanner) >= 0) {
            Analytics.with(getContext()).track("AS - Static Promo " + homeResult.bottomBanners.indexOf(bottomBanner) + " Clicked");
        }


    }

    private void addonClicked(AccountSummaryAddon addon) {
        if (getActivity() instanceof ActionBarActivityBase) {
            String lineMsisdn = ((selectedLine == null) ? vivaProfile.getUsername() : selectedLine.getMsisdnStripped());

            // The same "?" or "&" rule as quick services adds the line parameter to the add-on's
            // native link.
            String addonLink = addon.getNativeLink() + (addon.getNativeLink() != null && addon.getNativeLink().contains("?") ? "&line=" : "?line=") + lineMsisdn;

            ((ActionBarActivityBase) getActivity()).openNativeScreen(addonLink, vivaProfile);
            if (getContext() != null)
                Analytics.with(getContext()).track("AS - Addons category tapped", new Properties().putValue("label", addon.getTitle()));


        }
    }

}
