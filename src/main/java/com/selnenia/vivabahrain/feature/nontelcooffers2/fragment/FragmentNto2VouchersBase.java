/*
 * Shows one merchant's vouchers as a pager page, with a main list that subclasses fill through
 * getVouchers and getViewVoucher and a list of upcoming vouchers that link to their terms. The
 * host drives state through update, switching between skeleton placeholders and real content once
 * a Merchant arrives, either in the "Merchant" argument or with the SHOW_DETAILS command. The main
 * list starts with at most three rows, and a show-more control appends up to three more per tap
 * after a delay, tracking progress in index. Row taps read their MerchantVoucher from the view tag
 * and open terms, redeem or redeemed screens through the hosting activity, logging analytics
 * events on the way.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.fragment;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.nontelcooffers.ActivityNtoVoucherRedeem;
import com.selnenia.vivabahrain.feature.nontelcooffers.ActivityNtoVoucherRedeemError;
import com.selnenia.vivabahrain.feature.nontelcooffers.ActivityNtoVoucherTerms;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.MerchantVoucher;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2DmBrasaFenVoucherRedeemed;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2DmVoucherRedeemSharedPinCode;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2MerchantDetails;
import com.selnenia.vivabahrain.feature.nontelcooffers2.element.BottomSheetDm;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Subclasses supply the voucher list, the row view for each voucher, and the pager position used
 * when the host activity resizes the pager.
 */
public abstract class FragmentNto2VouchersBase extends FragmentBase {
    /**
     * Both lists are cleared and refilled by displayVouchers and by showSkeletons.
     */
    protected LinearLayout llVouchers, llUpcomingVouchers;
    /**
     * Comes from the arguments or from SHOW_DETAILS, and rendering and click handling dereference
     * it, so those paths need it to be non-null.
     */
    protected Merchant merchant = null;
    /**
     * Count of vouchers already added to llVouchers. displayVouchers resets it and showMore
     * advances it, and the next page starts at this position.
     */
    private int index = 0;
    private ImageView ivMap;
    private View pbLoadingMore, txtLoadMore;

    @Override
    protected void onInitialize(Bundle savedState) {
        // The views must be looked up first, because the listener below and all later rendering
        // use the fields this fills.
        this.loadComponents();

        ((ViewGroup) v.findViewById(R.id.llContainerVouchers)).getLayoutTransition().setAnimateParentHierarchy(false);
        ((ViewGroup) v.findViewById(R.id.llVouchers)).getLayoutTransition().setAnimateParentHierarchy(false);
        ((ViewGroup) v.findViewById(R.id.llContainerVouchers)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        ((ViewGroup) v.findViewById(R.id.llVouchers)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        txtLoadMore.setOnClickListener(clickListenerShowMore);

        Bundle args = getArguments();
        // With no arguments nothing is drawn until update is called. A null merchant shows
        // placeholders, otherwise content is rendered at once.
        if (args != null) {
            this.merchant = args.getParcelable("Merchant");
            if (merchant == null) {
                showSkeletons();
            } else {
                showMerchantDetails();
            }
        }
    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_nto2_merchant_vouchers;
    }

    @Override
    public boolean refreshIfNeeded(boolean force) {
        this.loadData();
        return true;
    }

    @Override
    protected void onRefreshNeeded() {
        this.loadData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void update(Object... object) {
        switch ((String) object[0]) {
            case "DISPLAY_SKELETONS":
                showSkeletons();
                break;
            case "HIDE_SKELETONS":
                hideSkeletons();
                break;
            case "SHOW_DETAILS":
                this.merchant = (Merchant) object[1];
                showMerchantDetails();
                break;
        }

    }

    private void loadComponents() {
        this.llVouchers = v.findViewById(R.id.llVouchers);
        this.pbLoadingMore = v.findViewById(R.id.pbLoadingMore);
        this.txtLoadMore = v.findViewById(R.id.txtLoadMore);
        this.llUpcomingVouchers = v.findViewById(R.id.llUpcomingVouchers);
        this.ivMap = v.findViewById(R.id.ivMap);
    }

    private void loadData() {
        getParentFragment();
    }

    /**
     * Renders the vouchers and keeps the location text and map hidden on this page.
     */
    private void showMerchantDetails() {
        this.displayVouchers();

        v.findViewById(R.id.txtLocation).setVisibility(View.GONE);
        v.findViewById(R.id.ivMap).setVisibility(View.GONE);
    }

    /**
     * Rebuilds both lists from scratch: it resets index, adds at most the first three vouchers,
     * then adds all upcoming ones. With five vouchers, rows 0 to 2 are added, index becomes 3 and
     * the more control is left as it was. With three or fewer vouchers, the control is hidden.
     */
    private void displayVouchers() {
        // Returns before touching any view when the inflater cannot be used, so the lists keep
        // their current content.
        if (isLayoutInflaterInvalid()) {
            return;
        }
        this.index = 0;

        this.llVouchers.removeAllViews();
        this.llVouchers.setVisibility(View.VISIBLE);

        this.llVouchers.removeAllViews();
        this.llUpcomingVouchers.removeAllViews();
        this.llUpcomingVouchers.setVisibility(View.VISIBLE);
        v.findViewById(R.id.txtUpcomingVouchers).setVisibility(View.VISIBLE);

        if (this.getVouchers().size() <= 3) {
            v.findViewById(R.id.clMore).setVisibility(View.GONE);
        }

        // An empty main list is made INVISIBLE and keeps its space, while an empty upcoming list
        // below is made GONE together with its header.
        if (!this.getVouchers().isEmpty()) {
            for (final MerchantVoucher merchantVoucher : this.getVouchers()) {
                if (this.index == 3) {
                    break;
                }
                // Passing null makes the subclass inflate a fresh row.
                View view = this.getViewVoucher(null, merchantVoucher);
                this.llVouchers.addView(view);
                this.index++;
            }
        } else {
            this.llVouchers.setVisibility(View.INVISIBLE);
        }

        // Hook for subclasses, called between the main and the upcoming lists.
        displayExclusiveRewards();

        if (merchant.getVouchersUpcoming().isEmpty()) {
            v.findViewById(R.id.txtUpcomingVouchers).setVisibility(View.GONE);
            this.llUpcomingVouchers.setVisibility(View.GONE);
        } else {
            for (final MerchantVoucher merchantVoucher : merchant.getVouchersUpcoming()) {
                View view = this.getViewVoucherUpcoming(merchantVoucher);
                this.llUpcomingVouchers.addView(view);
            }
        }
    }

    private void showLocation() {
        if (getContext() == null) {
            return;
        }

        Environment.roundImageViewCorners(ivMap, getResources().getDimensionPixelSize(R.dimen.nto_merchant_view_corner));

        String url = Environment.GOOGLE_STATICMAP_URL +
                "YOUR_GOOGLE_MAPS_API_KEY" +
                "&center=" + merchant.getLocationStr() +
                "&zoom=16" +
                "&size=" + Environment.getScreenSize(getContext()).x + "x" + (Environment.getScreenSize(getContext()).x / 2) +
                "&markers=color:purple%7C" + merchant.getLocationStr();
        Picasso.get().load(url).into(ivMap, new Callback() {
            @Override
            public void onSuccess() {
                if (getActivity() != null && getActivity() instanceof ActivityNto2MerchantDetails) {
                    ((ActivityNto2MerchantDetails) getActivity()).adjustViewPagerHeight(getPosition());
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });
        ivMap.setOnClickListener(clickListenerMap);
    }

    /**
     * showMore indexes into this list by position across separate calls, so consecutive calls need
     * to return the same vouchers in the same order.
     */
    protected abstract ArrayList<MerchantVoucher> getVouchers();

    /**
     * Builds one upcoming row: the title, and the validity end date converted from yyyy-MM-dd to
     * dd MMM yyyy and put into the string resource. Its three tap targets all open the terms, and
     * each is tagged with the voucher so the listener can read it back.
     */
    private View getViewVoucherUpcoming(final MerchantVoucher merchantVoucher) {
        View view = getLayoutInflater().inflate(R.layout.view_nto2_voucher_upcoming, null);

        TextView txtVoucherTitle = view.findViewById(R.id.txtVoucherTitle);
        txtVoucherTitle.setText(merchantVoucher.getHead());

        String validitiyDate = String.format(getString(R.string.nto_merchant_details_validuntil), Environment.convertDateFormat(merchantVoucher.getValidTo(), "yyyy-MM-dd", "dd MMM yyyy"));
        TextView txtValidationDate = view.findViewById(R.id.txtValidationDate);
        txtValidationDate.setText(validitiyDate);

        TextView txtViewTerms = view.findViewById(R.id.txtViewTerms);
        txtViewTerms.setTag(merchantVoucher);
        txtViewTerms.setOnClickListener(clickListenerViewTerms);

        view.findViewById(R.id.viewClick).setTag(merchantVoucher);
        view.findViewById(R.id.clVoucherContent).setTag(merchantVoucher);
        view.findViewById(R.id.viewClick).setOnClickListener(clickListenerViewTerms);

        view.findViewById(R.id.clVoucherContent).setOnClickListener(clickListenerViewTerms);
        return view;
    }

    /**
     * Binds a voucher to a row, inflating one when view is null. Clickable views must carry the
     * voucher as their tag, because the listeners below read it from there.
     */
    protected abstract View getViewVoucher(View view, final MerchantVoucher merchantVoucher);

    /**
     * Each of these listeners casts the clicked view's tag to MerchantVoucher, so a view with no
     * tag passes null to its handler.
     */
    protected final OnSingleClickListener clickListenerViewTerms = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onViewTermsClicked((MerchantVoucher) v.getTag());
        }
    };

    protected final OnSingleClickListener clickListenerRedeemed = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onRedeemedVoucherClicked((MerchantVoucher) v.getTag());
        }
    };
    protected final OnSingleClickListener clickListenerRedeem = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onRedeemVoucher((MerchantVoucher) v.getTag());
        }
    };
    /**
     * Acts only when the merchant has a location: it logs the tap and asks an
     * ActionBarActivityBase host to open maps at the merchant's location string with the
     * merchant's name.
     */
    protected final View.OnClickListener clickListenerMap = v -> {
        if (merchant.getLocation() != null) {
            // Analytics
            Analytics.with(getContext()).track("NTS \u2013 Location Clicked");

            if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
                ((ActionBarActivityBase) getActivity()).openGoogleMaps(merchant.getLocationStr(), merchant.getName(), "15");
            }
        }
    };
    protected final View.OnClickListener clickListenerShowMore = v -> showMore();

    /**
     * Loading state: hides the more control and the location, shimmers the upcoming header, and
     * fills each list with three placeholder rows built from the upcoming-row layout. The
     * placeholders stay until displayVouchers clears the lists, since hideSkeletons only restores
     * the header, the more control and the location views.
     */
    protected void showSkeletons() {
        v.findViewById(R.id.clMore).setVisibility(View.GONE);
        ((SkeletonLayout) v.findViewById(R.id.skeletonTxtUpcomingVouchers)).showSkeleton();

        v.findViewById(R.id.txtLocation).setVisibility(View.GONE);
        v.findViewById(R.id.ivMap).setVisibility(View.GONE);

        this.llVouchers.removeAllViews();
        this.llUpcomingVouchers.removeAllViews();

        View placeholder1 = getLayoutInflater().inflate(R.layout.view_nto2_voucher_upcoming, null);
        View placeholder2 = getLayoutInflater().inflate(R.layout.view_nto2_voucher_upcoming, null);
        View placeholder3 = getLayoutInflater().inflate(R.layout.view_nto2_voucher_upcoming, null);
        this.llVouchers.addView(placeholder1);
        this.llVouchers.addView(placeholder2);
        this.llVouchers.addView(placeholder3);
        showSkeleton(placeholder1);
        showSkeleton(placeholder2);
        showSkeleton(placeholder3);

        // A view can have only one parent, so the second list needs its own freshly inflated
        // placeholders.
        placeholder1 = getLayoutInflater().inflate(R.layout.view_nto2_voucher_upcoming, null);
        placeholder2 = getLayoutInflater().inflate(R.layout.view_nto2_voucher_upcoming, null);
        placeholder3 = getLayoutInflater().inflate(R.layout.view_nto2_voucher_upcoming, null);
        this.llUpcomingVouchers.addView(placeholder1);
        this.llUpcomingVouchers.addView(placeholder2);
        this.llUpcomingVouchers.addView(placeholder3);
        showSkeleton(placeholder1);
        showSkeleton(placeholder2);
        showSkeleton(placeholder3);
    }

    /**
     * Expects the upcoming-row layout: it hides the lock icon and shimmers the title, date, terms
     * and redeem areas.
     */
    protected void showSkeleton(View view) {
        view.findViewById(R.id.ivLock).setVisibility(View.GONE);
        ((SkeletonLayout) view.findViewById(R.id.skeletonVoucherTitle)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtValidationDate)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtViewTerms)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonBtnRedeem)).showSkeleton();
    }

    protected void hideSkeletons() {
        v.findViewById(R.id.clMore).setVisibility(View.VISIBLE);
        ((SkeletonLayout) v.findViewById(R.id.skeletonTxtUpcomingVouchers)).showOriginal();
        v.findViewById(R.id.txtLocation).setVisibility(View.VISIBLE);
        v.findViewById(R.id.ivMap).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the progress indicator for 1.5 seconds through handler, then appends up to three
     * vouchers starting at index. With seven vouchers, the first tap adds rows 3 to 5 (index
     * becomes 6) and keeps the control. The second tap adds only row 6 and hides the control.
     */
    private void showMore() {
        if (getActivity() == null || getContext() == null) {
            return;
        }
        pbLoadingMore.setVisibility(View.VISIBLE);
        txtLoadMore.setVisibility(View.INVISIBLE);

        handler.postDelayed(() -> {
            pbLoadingMore.setVisibility(View.INVISIBLE);
            txtLoadMore.setVisibility(View.VISIBLE);

            int start = index;
            for (int i = start; i < Math.min(getVouchers().size(), start + 3); i++) {
                View view = getViewVoucher(null, getVouchers().get(i));
                llVouchers.addView(view);
                index++;
            }

            // Fewer than three new rows means the list is used up. With exactly six vouchers, a
            // tap that adds three keeps the control, and the next tap adds none and hides it.
            if ((index - start) < 3) {
                v.findViewById(R.id.clMore).setVisibility(View.GONE);
            }

            // The pager is resized after rows are added, so its height fits the longer list.
            if (getActivity() != null && getActivity() instanceof ActivityNto2MerchantDetails) {
                ((ActivityNto2MerchantDetails) getActivity()).adjustViewPagerHeight(getPosition());
            }
        }, 1500L);
    }

    /**
     * Opens the terms screen with the merchant and the voucher. Because the activity starts it,
     * the result goes to the activity's onActivityResult, not this fragment's.
     */
    protected void onViewTermsClicked(MerchantVoucher merchantVoucher) {
        if (getActivity() == null || getContext() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityNtoVoucherTerms.class);
        intent.putExtra("Merchant", merchant);
        intent.putExtra("MerchantVoucher", merchantVoucher);
        getActivity().startActivityForResult(intent, 2123);

        // Analytics
        Analytics.with(getContext()).track("NTS \u2013 View Voucher Terms Clicked", new Properties().putValue("label", "View Terms"));
    }

    /**
     * Digital merchants redeem through a bottom sheet that retrieves a code, and other merchants
     * go straight to the redeem screen. The Voucher Selected event is logged on both paths as soon
     * as the flow starts, before any code is retrieved.
     */
    protected void onRedeemVoucher(MerchantVoucher merchantVoucher) {
        if (getActivity() == null || getContext() == null) {
            return;
        }
        Intent intent;
        if (merchant.isDigitalMerchant(merchantVoucher)) {
            // Display bottom sheet
            BottomSheetDm bottomSheetDm = new BottomSheetDm(getContext(), merchant, merchantVoucher);
            bottomSheetDm.display(new BottomSheetDm.IDmListener() {
                @Override
                public void onCodeRetrieved(MerchantVoucher merchantVoucher, String date) {
                    // The callback can arrive after the fragment is detached, so attachment is
                    // checked again.
                    if (getActivity() == null || getContext() == null) {
                        return;
                    }

                    Analytics.with(getActivity()).track("Rewards - Voucher Redeemed",
                            new Properties().putValue("user_type", vivaProfile.isLoggedIn() ? "login" : "guest")
                                    .putValue("merchant_id", merchant.getId())
                                    .putValue("voucher_name", merchantVoucher.getHead())
                                    .putValue("voucher_category", merchantVoucher.isExclusiveReward() ? "Rewards+" : "Regular"));

                    // Vouchers for which isBrasaFenMerchant holds get their own redeemed screen.
                    // Both screens receive the voucher row id as SHARED_PIN and the date passed by
                    // the sheet.
                    Intent intent = merchant.isBrasaFenMerchant(merchantVoucher) ?
                            new Intent(getContext(), ActivityNto2DmBrasaFenVoucherRedeemed.class) :
                            new Intent(getContext(), ActivityNto2DmVoucherRedeemSharedPinCode.class);
                    intent.putExtra("MerchantVoucher", merchantVoucher);
                    intent.putExtra("Merchant", merchant);
                    intent.putExtra("SHARED_PIN", merchantVoucher.getRowId());
                    intent.putExtra("DATE", date);
                    getActivity().startActivityForResult(intent, 2125);
                }

                @Override
                public boolean onCheckDataResult(DataResult dataResult) {
                    // Hands the result to an ActionBarActivityBase host, which checks it against
                    // its error screen. Without such a host, this returns true.
                    if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
                        return ((ActionBarActivityBase) getActivity()).checkDataResultError(dataResult, ActivityNtoVoucherRedeemError.class, 2126);
                    }
                    return true;
                }
            });
        } else {
            intent = new Intent(getActivity(), ActivityNtoVoucherRedeem.class);
            intent.putExtra("MerchantVoucher", merchantVoucher);
            intent.putExtra("Merchant", merchant);
            getActivity().startActivityForResult(intent, 2124);
        }

        // Analytics
        Analytics.with(getContext()).track("Rewards - Voucher Selected",
                new Properties().putValue("user_type", vivaProfile.isLoggedIn() ? "login" : "guest")
                        .putValue("merchant_id", merchant.getId())
                        .putValue("voucher_name", merchantVoucher.getHead())
                        .putValue("voucher_category", merchantVoucher.isExclusiveReward() ? "Rewards+" : "Regular"));
    }

    /**
     * Reopens a redeemed screen for an already used voucher, sending only the voucher and the
     * merchant, without the SHARED_PIN or DATE extras.
     */
    protected void onRedeemedVoucherClicked(MerchantVoucher merchantVoucher) {
        if (getActivity() == null || getContext() == null) {
            return;
        }
        Intent intent = merchant.isBrasaFenMerchant(merchantVoucher) ?
                new Intent(getActivity(), ActivityNto2DmBrasaFenVoucherRedeemed.class) :
                new Intent(getActivity(), ActivityNto2DmVoucherRedeemSharedPinCode.class);
        intent.putExtra("MerchantVoucher", merchantVoucher);
        intent.putExtra("Merchant", merchant);
        getActivity().startActivityForResult(intent, 2125);

        // Analytics
        Analytics.with(getContext()).track("NTS \u2013 Redeemed Clicked", new Properties().putValue("label", "Redeemed"));
    }

    /**
     * Page index of this fragment, passed to the host activity whenever the pager height is
     * adjusted.
     */
    protected abstract int getPosition();

    protected void displayExclusiveRewards() {

    }
}
