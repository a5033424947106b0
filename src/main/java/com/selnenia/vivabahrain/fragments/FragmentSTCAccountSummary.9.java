package com.selnenia.vivabahrain.fragments;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.ActivitySTCWebView;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.ActivityMainScreenBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.StcLineBenefit;
import com.selnenia.vivabahrain.data.StcWow;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.billnudging.ActivityP2P;
import com.selnenia.vivabahrain.feature.billnudging.ActivityPlanRenewal;
import com.selnenia.vivabahrain.feature.billnudging.ActivityPlanUpgrade;
import com.selnenia.vivabahrain.feature.billnudging.base.ActivityPlanBase;
import com.selnenia.vivabahrain.feature.billnudging.multinudge.ActivityNudges;
import com.selnenia.vivabahrain.feature.billnudging.multinudge.model.Nudge;
import com.selnenia.vivabahrain.feature.myplans.ActivityMp;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2MerchantDetails;
import com.selnenia.vivabahrain.feature.offers.ActivityOffersAll;
import com.selnenia.vivabahrain.feature.offers.ActivityOffersDetails;
import com.selnenia.vivabahrain.feature.offers.model.Offer;
import com.selnenia.vivabahrain.feature.roamingpayg.ActivityRoamingPaygStatus;
import com.selnenia.vivabahrain.feature.shahid.ActivityShahidStatus;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class FragmentSTCAccountSummary extends FragmentBase{

    private View
            ivWow = null,
            svPostpaidBill = null,
            viewReconnectLine = null,
            viewNotification = null,
            viewNudge = null;
    private LinearLayout llContent = null;
    private StcLine selectedLine = null;
    private ParseProvider.AccountSummaryHomeResult
            homeResult = null,
            homeResultUpdated = null;


    /**
     * Shows the international bonus list in a full-height bottom sheet with a live search box. The
     * header is set here, but fillCountriesMinutes overwrites it with each row's display name, so
     * the last row shown decides the header.
     */
    private void showSheetInternationalBonus(final ArrayList<StcLineBenefit> list) {
        if (getContext() == null)
            return;


        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext());
        bottomSheetDialog.setContentView(R.layout.acct_summary_sheet_minutes);

        final TextView txtHeader = bottomSheetDialog.findViewById(R.id.txtHeader);
        txtHeader.setText(R.string.accountsummary_international_bonus);
        final LinearLayout llMinutes = bottomSheetDialog.findViewById(R.id.llMinutes);
        if (llMinutes != null){
            llMinutes.removeAllViews();
        }

        // Copies the list for the first render; the watcher below keeps filtering the original
        // list.
        final ArrayList<StcLineBenefit> listAll = new ArrayList<>();
        listAll.addAll(list);
        fillCountriesMinutes(txtHeader, llMinutes, listAll);


        ((EditText) bottomSheetDialog.findViewById(R.id.edtSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filtering always starts from the full list, so deleting characters widens the
                // results again. Matching is a case-insensitive substring test on
                // getApiDisplayName, and an empty query restores every row.
                String text = editable.toString().toLowerCase();
                ArrayList<StcLineBenefit> listCurr = new ArrayList<>();
                if (text.length() == 0){
                    listCurr.addAll(list);
                }else{
                    for (StcLineBenefit minute : list){
                        if (minute.getApiDisplayName().toLowerCase().contains(text))
                            listCurr.add(minute);
                    }
                }

                fillCountriesMinutes(txtHeader, llMinutes, listCurr);

            }
        });

        // Peek height equal to the screen height plus STATE_EXPANDED makes the sheet open fully
        // instead of stopping at the default peek.
        bottomSheetDialog.getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);



        // The container only exists once the dialog is shown. Its height is forced to the full
        // display height so the sheet fills the screen even when the list is short or filtered
        // down to nothing.
        bottomSheetDialog.setOnShowListener(dialogInterface -> {

            FrameLayout
                    bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                layoutParams.height = Resources.getSystem().getDisplayMetrics().heightPixels;

                bottomSheet.setLayoutParams(layoutParams);
            }
        });

        bottomSheetDialog.show();

    }

    /**
     * Rebuilds the rows from scratch on every call, so the initial render and each keystroke
     * replace what was there. An empty list leaves the rows cleared and the header unchanged.
     */
    private void fillCountriesMinutes(TextView txtHeader, LinearLayout llMinutes, ArrayList<StcLineBenefit> list) {
        llMinutes.removeAllViews();
        for (StcLineBenefit minute : list){
            // Stops silently if the inflater or context is gone; rows added before that stay on
            // screen.
            if (!checkLayoutInflater())
                return;
            if(getContext() == null)
                return;
            txtHeader.setText(minute.getDisplayName());
            View view = getLayoutInflater().inflate(R.layout.acct_summary_item_minutes, null);

            ((TextView) view.findViewById(R.id.txtTitleMinutes)).setText(minute.getApiDisplayName());
            TextView txtTitleMinutes = view.findViewById(R.id.txtTitleMinutesValue);
            // The value sits on the side opposite the title: START under RTL, END otherwise.
            txtTitleMinutes.setGravity(Environment.isRTL(getContext()) ? Gravity.START : Gravity.END);
            // Trimmed so an empty unit leaves no trailing space, e.g. "30 " becomes "30".
            txtTitleMinutes.setText((minute.getValueStr() + " " + minute.getUnitTypeUnfiltered()).trim());



            llMinutes.addView(view);
        }

    }


    /**
     * Same sheet as the international bonus one, but the header is set only by
     * fillCountriesMinutes; with an empty list it keeps the layout's own text.
     */
    private void showSheetInternationalMinutes(ArrayList<StcLineBenefit> list) {

        if (getContext() == null)
            return;


        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext());
        bottomSheetDialog.setContentView(R.layout.acct_summary_sheet_minutes);

        final TextView txtHeader = bottomSheetDialog.findViewById(R.id.txtHeader);
        final LinearLayout llMinutes = bottomSheetDialog.findViewById(R.id.llMinutes);
        if (llMinutes != null){
            llMinutes.removeAllViews();
        }


        final ArrayList<StcLineBenefit> listAll = new ArrayList<>();
        listAll.addAll(list);
        fillCountriesMinutes(txtHeader, llMinutes, listAll);


        ((EditText) bottomSheetDialog.findViewById(R.id.edtSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString().toLowerCase();
                ArrayList<StcLineBenefit> listCurr = new ArrayList<>();
                if (text.length() == 0){
                    listCurr.addAll(list);
                }else{
                    for (StcLineBenefit minute : list){
                        if (minute.getApiDisplayName().toLowerCase().contains(text))
                            listCurr.add(minute);
                    }
                }

                fillCountriesMinutes(txtHeader, llMinutes, listCurr);

            }
        });


        bottomSheetDialog.getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);
        bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);



        bottomSheetDialog.setOnShowListener(dialogInterface -> {

            FrameLayout
                    bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                layoutParams.height = Resources.getSystem().getDisplayMetrics().heightPixels;

                bottomSheet.setLayoutParams(layoutParams);
            }
        });

        bottomSheetDialog.show();

    }


    /**
     * Lists stc WOW offers as single-choice rows. The activate button acts only after a row is
     * picked, because picking one attaches the click listener and tags the button with that offer.
     */
    private void showSheetWow(final ArrayList<StcWow> listWow) {

        if (getContext() == null)
            return;

        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext());
        bottomSheetDialog.setContentView(R.layout.acct_summary_sheet_wow);

        final Button btnActivate = bottomSheetDialog.findViewById(R.id.btnActivate);
        final View pbLoading = bottomSheetDialog.findViewById(R.id.pbLoading);

        final LinearLayout llOffers = bottomSheetDialog.findViewById(R.id.llOffers);
        llOffers.removeAllViews();


        bottomSheetDialog.findViewById(R.id.txtHeader).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        // An empty list shows the empty message and no rows. Otherwise the description is hidden.
        if (listWow.size() == 0)
            ((TextView)bottomSheetDialog.findViewById(R.id.txtDescription)).setText(R.string.accountsummary_stc_wow_empty);
        else{

            bottomSheetDialog.findViewById(R.id.txtDescription).setVisibility(View.GONE);


            final ArrayList<View> listOfViws = new ArrayList<>();

            // Activates the offer tagged on the button; ignored while a request is running
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The visible spinner marks a request in flight, so repeated taps start no
                    // second activation.
                    if (pbLoading.getVisibility() == View.VISIBLE)
                        return;

                    // The tag is the StcWow placed on the button by the row listener below.
                    final StcWow wow = (StcWow) view.getTag();

                    btnActivate.setText("");
                    pbLoading.setVisibility(View.VISIBLE);
                    // Detached during the request and reattached through ocl when the result
                    // arrives.
                    btnActivate.setOnClickListener(null);

                    final View.OnClickListener ocl = this;

                    new Thread(() -> {
                        // Runs off the main thread. The request uses the selected line's stripped
                        // number, or the profile username when no line is selected.
                        String number = selectedLine == null ? vivaProfile.getUsername() : selectedLine.getMsisdnStripped();
                        final DataResult result = DataAccess.getInstance().activateAccountSummaryOfferNative(number, wow, true);

                        // Views are touched only inside the handler post, never on the worker
                        // thread.
                        handler.post(() -> {
                            btnActivate.setText(R.string.accountsummary_stc_wow_activate);
                            pbLoading.setVisibility(View.GONE);
                            btnActivate.setOnClickListener(ocl);

                            if(result.failed()){
                                if(result.failedWithApiError()){
                                    displayApiError((ParseProvider.APIError) result.getData());
                                }else{
                                    displayErrorDialog(result);
                                }
                            }else{
                                // Drops the offer from the list held in ivWow's tag, so the next
                                // opening of the sheet no longer shows it. The sheet closes only
                                // on success; on failure it stays open for another try.
                                removeActivatedWowFromList(wow);
                                displayStcDialog(getString(R.string.account_reset_success), getString(R.string.accountsummary_stc_wow_success), R.string.generic_ok);
                                bottomSheetDialog.dismiss();
                            }
                        });

                    }).start();


                    // Tracked when the tap happens, before the outcome is known, so failed
                    // activations are counted too.
                    if (getContext() != null)
                        Analytics.with(getContext()).track("AS - stc WOW Activated",
                                new Properties().putValue("label", wow.getOfferHead()));

                }
            };

            View.OnClickListener viewOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Resets every row's icon before marking the tapped one, so at most one row
                    // looks selected.
                    for (View ov : listOfViws){
                        ((ImageView)ov.findViewById(R.id.ivIconWow)).setImageResource(R.drawable.option_off);
                    }

                    ((ImageView)view.findViewById(R.id.ivIconWow)).setImageResource(R.drawable.option_on);

                    // The activate listener reads the offer from this tag; it changes on every new
                    // selection.
                    btnActivate.setTag(view.getTag());

                    if (svPostpaidBill.getVisibility() == View.VISIBLE){
                        lineStatusExpandClick();
                    }

                    // First selection enables the button and gives it the active colours.
                    btnActivate.setOnClickListener(clickListener);

                    btnActivate.setClickable(true);
                    btnActivate.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
                    btnActivate.setBackgroundResource(R.drawable.rippleeffectbuttonpinkstraight);
                }
            };

            for (StcWow wow : listWow){

                // Returning here also skips show(), so the sheet never appears if the inflater or
                // context is lost mid-build.
                if (!checkLayoutInflater())
                    return;
                if(getContext() == null)
                    return;
                View viewThumbnail = getLayoutInflater().inflate(R.layout.acct_summary_item_wow, null);

                viewThumbnail.setTag(wow);
                viewThumbnail.setOnClickListener(viewOnClickListener);


                ((TextView)viewThumbnail.findViewById(R.id.txtTitleWow)).setText(wow.getOfferHead());

                ((TextView)viewThumbnail.findViewById(R.id.txtSubitleWow)).setText(wow.getOfferTail());
                ((TextView)viewThumbnail.findViewById(R.id.txtValueWow)).setText(getString(R.string.accountsummary_bhd) + " " + wow.getProductPrice());
                viewThumbnail.findViewById(R.id.txtTitleWow).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                viewThumbnail.findViewById(R.id.txtSubitleWow).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                // Under RTL the price text is replaced so the amount comes first, e.g. "5 BHD"
                // instead of "BHD 5".
                if (Environment.isRTL(getContext()))
                ((TextView)viewThumbnail.findViewById(R.id.txtValueWow)).setText(wow.getProductPrice() + " " + getString(R.string.accountsummary_bhd));

                llOffers.addView(viewThumbnail);
                listOfViws.add(viewThumbnail);


            }

        }


        bottomSheetDialog.getBehavior().setPeekHeight(Environment.getScreenSize(getContext()).y);

        bottomSheetDialog.show();
    }



    /**
     * Expects ivWow's tag to hold the ArrayList<StcWow> used for the sheet. Only the first entry
     * equal to the offer is removed.
     */
    private void removeActivatedWowFromList(StcWow wow) {
        ArrayList<StcWow> listForList = (ArrayList<StcWow>) ivWow.getTag();
        listForList.remove(wow);
    }

    private void onMyPlanClick(ParseProvider.AccountSummaryReconnectLine reconnectLine) {
        if (getActivity() == null || getContext() == null)
            return;


        Intent activityMp = new Intent(getActivity(), ActivityMp.class);
        // Opens the family tab (1) when either the updated or the original home result is a family
        // plan. The updated one is checked first, but a false there still falls through to the
        // original.
        if (homeResultUpdated != null && homeResultUpdated.familyPlan)
            activityMp.putExtra("TAB", 1);
        else if (homeResult != null && homeResult.familyPlan)
            activityMp.putExtra("TAB", 1);
        startActivityForResult(activityMp, 2178);

        Analytics.with(getContext()).track("AS – My plans and contracts tapped");
    }

    private void onReconnectLineClick() {

        Analytics.with(getContext()).track("P2P - Nudge Clicked");

        ((Button)viewReconnectLine.findViewById(R.id.btnReconnect)).setTextColor(
                ContextCompat.getColor(getContext(), R.color.colortransparent));
        // The button label is made transparent rather than cleared, so the button keeps its size
        // while the spinner shows.
        viewReconnectLine.findViewById(R.id.pbReconnectLoading).setVisibility(View.VISIBLE);
        openReconnectLine();

    }

    private void viewAllMerchantsClicked() {
        if (getActivity() instanceof ActivityMainScreen){
            ((ActivityMainScreen) getActivity()).gotoTabRewards();
        }
    }

    private void merchantClicked(Merchant merchant) {
        Intent activityMerchantDetailst = new Intent(getActivity(), ActivityNto2MerchantDetails.class);
        activityMerchantDetailst.putExtra("Merchant_ID", merchant.getId());
        startActivityForResult(activityMerchantDetailst, 2122);

        if (getContext() != null) {
            Analytics.with(getActivity()).track("Rewards - Merchant Selected",
                    new Properties().putValue("label", merchant.getName())
                            .putValue("user_type", vivaProfile.isLoggedIn() ? "login" : "guest")
                            .putValue("merchant_id", merchant.getId())
                            .putValue("merchant_category", merchant.getCategory())
                            .putValue("screen", "Account Summary")

            );
        }
    }

    private void appUpdateClicked() {
        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
            // The update banner hides 300 ms later, after the update screen has been asked to
            // open.
            handler.postDelayed(this::hideViewAppUpdate, 300L);
            ((ActionBarActivityBase) getActivity()).openAppUpdate();
        }
    }

    private void shahidVipClicked() {
        Intent intent = new Intent(getActivity(), ActivityShahidStatus.class);
        intent.putExtra("LINE", selectedLine == null ? vivaProfile.getUsername() : selectedLine.getMsisdnStripped());
        startActivityForResult(intent, 2093);

        if (getContext() != null)
            Analytics.with(getContext()).track("AS - Shahid Vip Clicked");

    }



    private void viewAlloffersClicked() {

        Intent intent = new Intent(getActivity(), ActivityOffersAll.class);
        intent.putParcelableArrayListExtra("OFFERS", null);
        intent.putParcelableArrayListExtra("NOTIFICATIONS", null);
        // The source goes over as an ordinal, so reordering Source changes what the receiving
        // screen sees.
        intent.putExtra(ActivityOffersAll.Source.class.getSimpleName(), ActivityOffersAll.Source.ACCOUNT_SUMMARY.ordinal());

        startActivityForResult(intent, 2066);

        if (getContext() != null)
            Analytics.with(getContext()).track("AS - View all offer Clicked");

    }

    private void offerClicked(Offer offer) {
        Intent intent = new Intent(getActivity(), ActivityOffersDetails.class);
        intent.putExtra("OFFER", offer);
        startActivityForResult(intent, 2068);

        if (getContext() != null)
            Analytics.with(getContext()).track("AS - Offer Clicked",
                    new Properties().putValue("Label", offer.getTitle()));
    }

    private void viewBillClicked() {
        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", homeResult.viewBillLink);
        intent.putExtra("title", getString(R.string.accountsummary_ext_yourbill));
        startActivityForResult(intent, 2001);

        if (getContext() != null)
            Analytics.with(getContext()).track("AS - View Bill Clicked");

    }

    private void autoClicked() {

        // Postpaid users inside a main-screen activity get the native autopay flow, which uses the
        // full msisdn rather than the stripped one. Everyone else gets the web page from
        // autoSubscribeLink.
        if (vivaProfile.getServiceType().equalsIgnoreCase("postpaid") && getActivity() != null && getActivity() instanceof ActivityMainScreenBase){
            ((ActivityMainScreenBase) getActivity()).openAutoPay(selectedLine == null ? vivaProfile.getUsername() : selectedLine.getMsisdn());
            if (getContext() != null)
                Analytics.with(getContext()).track("AS - Setup AutoPay Clicked");

        }else{
            Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
            intent.putExtra("url", homeResult.autoSubscribeLink);
            // Postpaid users reach this branch only when the host activity is not an
            // ActivityMainScreenBase; they still get the autopay title.
            intent.putExtra("title", getString(vivaProfile.getServiceType().equalsIgnoreCase("postpaid") ? R.string.accountsummary_autopay : R.string.accountsummary_autorecharge));
            startActivityForResult(intent, 2001);

            if (getContext() != null)
                Analytics.with(getContext()).track("AS  - Setup AutoRecharge Clicked");

        }

    }

    private void renewPlanClicked(String msidn) {
        Intent intent = new Intent(getActivity(), ActivityPlanRenewal.class);
        intent.putExtra("LINENUMBER", msidn);
        // The flow is sent as an ordinal; the plan screens must decode it against the same Flow
        // order.
        intent.putExtra("FLOW", ActivityPlanBase.Flow.ACCOUNT_SUMMARY.ordinal());
        startActivityForResult(intent, 2082);
    }

    private void prepaidToPostClicked(String msidn) {
        Intent intent = new Intent(getActivity(), ActivityP2P.class);
        intent.putExtra("LINENUMBER", msidn);
        intent.putExtra("FLOW", ActivityPlanBase.Flow.ACCOUNT_SUMMARY.ordinal());
        startActivityForResult(intent, 2197);
    }


    public void openNudges( ArrayList<Nudge> nudges) {
        if (getActivity() == null)
            return;

        Intent intent = new Intent(getActivity(), ActivityNudges.class);
        // Unlike the other screens, LINE is null here when no line is selected, not the profile
        // username.
        intent.putExtra("LINE", selectedLine==null ? null : selectedLine.getMsisdnStripped());
        intent.putExtra("NudgeLIST", nudges);
        // Started from the activity, so the result goes to the activity's onActivityResult, not
        // this fragment's.
        getActivity().startActivityForResult(intent, 2217);
    }

    private void upgradePlanClicked(String msidn) {
        Intent intent = new Intent(getActivity(), ActivityPlanUpgrade.class);
        intent.putExtra("LINENUMBER", msidn);
        intent.putExtra("FLOW", ActivityPlanBase.Flow.ACCOUNT_SUMMARY.ordinal());
        startActivityForResult(intent, 2083);
    }

    private void viewRoamingPaygClicked() {
        Intent intent = new Intent(getActivity(), ActivityRoamingPaygStatus.class);
        intent.putExtra("LINE", selectedLine==null ? vivaProfile.getUsername() : selectedLine.getMsisdnStripped());
        startActivityForResult(intent, 2137);

        if (getContext() != null)
            Analytics.with(getContext()).track("AS- Roaming Pay as you Go");

    }

    private void notificationCtaClicked() {

        // Needs at least one of a link or a native target; with neither, the tap does nothing.
        if (getActivity() == null || !(getActivity() instanceof ActivityMainScreenBase)
                || (homeResult.notificationCta == null && homeResult.notificationCtaNative == null))
            return;

        ((ActivityMainScreenBase)getActivity()).openNativeOrLinkScreen(
                homeResult.notificationCtaLabel,
                homeResult.notificationCta,
                homeResult.notificationCtaNative,
                selectedLine == null ? null : selectedLine
        );

        if (getContext() != null)
            Analytics.with(getContext()).track("AS - Payment Notification Clicked");

    }

    private void notificationCloseClicked() {
        llContent.removeView(viewNotification);
        // Cleared after removal so later code sees that the notification is no longer shown.
        viewNotification = null;
        if (getContext() != null)
            Analytics.with(getContext()).track("AS - Payment Notification Closed");
    }

    private void onNotificationsClick() {
        ((ActivityMainScreen)getActivity()).openNativeScreen("inbox", vivaProfile);
    }

    private void nudgeCloseClicked() {
        llContent.removeView(viewNudge);
        viewNudge = null;
        if (getContext() != null)
            Analytics.with(getContext()).track("AS - Nudge Closed");
    }


    private void wowClick(ArrayList<StcWow> listWow) {

        showSheetWow(listWow);

        if (getContext() != null) {
            Analytics.with(getContext()).track("AS - stc WOW Clicked");
        }
    }


    private void profileClick() {
        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", vivaProfile.getProfileURL());
        intent.putExtra("title", getString(R.string.editprofile_title));
        // As with the nudges, the result is delivered to the host activity rather than this
        // fragment.
        getActivity().startActivityForResult(intent, 2001);

        if (getContext() != null) {
            Analytics.with(getContext()).track("AS - First Name Clicked");
        }
    }

}
