package com.selnenia.vivabahrain.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.EshopDevice;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.StcPopup;
import com.selnenia.vivabahrain.data.adapters.AdapterEshopDevices;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.lib.ViewPagerWrapContent;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

// Fragment that shows the account summary screen.
public class FragmentSTCAccountSummary extends FragmentBase {

    private SwipeRefreshLayout swipeToRefresh = null;
    private LinearLayout llContent = null;
    private View rlContainer = null, clExpand, llLineInfo, viewShopDevices, viewShopDevicesSkeleton, viewMultiPopups, viewSinglePopup, txtViewLineDetails, llSeperatorLineExpand, ivLineExpandArrow;
    private TextView txtMyBalance = null, txtLineTitle, txtLineSubtitle;
    private ImageView ivLineExpandArrowDown;
    private LinearLayout llButtonsCta;
    private Button btnLineStatus;

    private ParseProvider.AccountSummaryHomeResult homeResult = null;
    private ParseProvider.EshopHomeResult eshopHomeResult = null;
    private long shopDevicesCallKey = 0;

    private final View.OnClickListener clickListenerLineStatusExpand = view -> lineStatusExpandClick();
    private final View.OnClickListener clickListenerPayBill = view -> payPostpaidBillClick();
    private final View.OnClickListener clickListenerPayAllPostpaidLines = view -> payAllPostpaidLinesClick();
    private final View.OnClickListener clickListenerDevice = view -> deviceClick((EshopDevice) view.getTag());
    private final View.OnClickListener clickListenerViewAllShopDevices = view -> viewAllDevicesClick((String) view.getTag());
    private final View.OnClickListener clickListenerRoamingCreditLimit = view -> roamingCreditLimitClick();
    private final View.OnClickListener clickListenerViewBill = view -> viewBillClicked();
    private final View.OnClickListener clickListenerViewRoamingPayg = view -> viewRoamingPaygClicked();

    // Pager that creates the popups and renders them inside the multi-popup layout.
    private class AdapterPopups extends PagerAdapter {
        ArrayList<StcPopup> popups;
        public AdapterPopups(ArrayList<StcPopup> popups) {
            this.popups = popups;
        }

        @Override
        public int getCount() {
            return popups.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public float getPageWidth(int position) {
            // Each page fills the pager's width inside its padding.
            return(1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            StcPopup popup = popups.get(position);
            // The container is passed only for layout params. addView below attaches the page, and
            // destroyItem detaches it.
            View view = LayoutInflater.from(FragmentSTCAccountSummary.this.getContext()).inflate(R.layout.acct_summary_item_multipopup, container, false);
            populatePopup(view, popup);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }

    /**
     * Rebuilds the shop-devices section as the last child of llContent. Returns with no change
     * when the fragment has no activity or context, or when checkLayoutInflater fails.
     */
    private void loadShopDevices(boolean forceRefresh) {
        if (getActivity() == null || getContext() == null || !checkLayoutInflater())
            return;

        // Earlier section and skeleton views are removed first so repeated loads do not stack
        // duplicate sections.
        if (viewShopDevices != null) {
            llContent.removeView(viewShopDevices);
            viewShopDevices = null;
        }
        if (viewShopDevicesSkeleton != null) {
            llContent.removeView(viewShopDevicesSkeleton);
            viewShopDevicesSkeleton = null;
        }

        viewShopDevices = getLayoutInflater().inflate(R.layout.acct_summary_view_shopdevices, null);
        llContent.addView(viewShopDevices, llContent.getChildCount());
        viewShopDevices.setVisibility(View.GONE);

        // A cached result is drawn with no data call, so forceRefresh only matters when nothing is
        // cached. With an empty device list the section stays GONE.
        if (this.eshopHomeResult != null) {
            if (this.eshopHomeResult.devices.size() > 0) {
                String allDevicesUrl = this.eshopHomeResult.allDevicesLink;
                viewShopDevices.findViewById(R.id.txtViewAllShopDevices).setTag(allDevicesUrl);
                viewShopDevices.findViewById(R.id.txtViewAllShopDevices).setOnClickListener(clickListenerViewAllShopDevices);
                viewShopDevices.setVisibility(View.VISIBLE);
                displayShopDevices(viewShopDevices, eshopHomeResult.devices);
            }
            return;
        }
        // The token is set only on the network path. Cached loads leave it unchanged.
        shopDevicesCallKey = new Date().getTime();
        // The millisecond timestamp is the call's token. Two calls in the same millisecond share a
        // key, so both of their responses would pass the check below.
        final long callKey = shopDevicesCallKey;// responses of calls superseded by a newer one are ignored

        Thread thread = new Thread(() -> {

            // This call returns its result directly, so it runs on a worker thread. The view
            // changes are posted back through handler.
            DataResult eshop = DataAccess.getInstance().getAccountSummaryEshopDevicesNative(forceRefresh, true);

            handler.post(() -> {

                llContent.removeView(viewShopDevicesSkeleton);

                // A failed call or data of another type leaves the section GONE.
                if (eshop.failed() || !eshop.hasValidData(ParseProvider.EshopHomeResult.class)) {
                    return;
                }

                // Only the most recent call may set eshopHomeResult and fill viewShopDevices. An
                // older response that arrives late is dropped here.
                if (callKey != shopDevicesCallKey) {
                    return;
                }

                eshopHomeResult = (ParseProvider.EshopHomeResult)eshop.getData();

                if (eshopHomeResult.devices.size() > 0) {
                    String allDevicesUrl = this.eshopHomeResult.allDevicesLink;
                    viewShopDevices.findViewById(R.id.txtViewAllShopDevices).setTag(allDevicesUrl);
                    viewShopDevices.findViewById(R.id.txtViewAllShopDevices).setOnClickListener(clickListenerViewAllShopDevices);
                    viewShopDevices.setVisibility(View.VISIBLE);
                    displayShopDevices(viewShopDevices, eshopHomeResult.devices);
                }
            });
        });
        thread.start();
    }

    private void displayShopDevices(View view, ArrayList<EshopDevice> devices) {
        if (getActivity() == null || getContext() == null)
            return;

        // A copy is reversed so the RTL order never changes eshopHomeResult.devices, which the
        // cached path shows again.
        ArrayList<EshopDevice> devicesLayout = (ArrayList<EshopDevice>) devices.clone();

        if (Environment.isRTL(getContext()))
            Collections.reverse(devicesLayout);

        AdapterEshopDevices adapter = new AdapterEshopDevices(getContext(), devicesLayout, true, clickListenerDevice);
        ViewPagerWrapContent vp = view.findViewById(R.id.vpShopDevices);
        vp.setPageMargin(10);
        vp.setOffscreenPageLimit(5);
        vp.setAdapter(adapter);
        vp.setVisibility(View.VISIBLE);

        // After the reversal the first device is the last page, so RTL opens there. For example, 3
        // devices give item 2.
        if (Environment.isRTL(getContext()) && devices.size() > 0)
            vp.setCurrentItem(devices.size() - 1);
    }

    // <editor-fold desc="Popups">
    private void displayPopups(ArrayList<StcPopup> popups) {
        // An empty list shows nothing and leaves pull-to-refresh enabled.
        if (popups.size() == 0)
            return;

        // Pull-to-refresh is disabled while popups are shown.
        swipeToRefresh.setEnabled(false);

        // Popups appear after 500 ms. Exactly one popup uses the full-screen single layout; two or
        // more use the pager.
        handler.postDelayed(() -> {
            if (popups.size() == 1)
                displaySinglePopup(popups.get(0));
            else
                displayMultiPopups(popups);

            if (getContext() != null)
                Analytics.with(getContext()).track("Segmented Pop Up Viewed");
        }, 500);
    }

    private void displaySinglePopup(StcPopup popup) {
        if (!checkLayoutInflater())
            return;

        viewSinglePopup = getLayoutInflater().inflate(R.layout.acct_summary_view_popup, null);
        ((ViewGroup)rlContainer).addView(viewSinglePopup);
        // The view was inflated with no parent, so its params come from rlContainer's addView. The
        // cast requires rlContainer to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewSinglePopup.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        viewSinglePopup.setLayoutParams(layoutParams);
        // The margin is truncated to int before and after scaling. For example, 16 px gives 24 px
        // per side and 15 px gives 22.
        int popupPadding = (int)((int)getResources().getDimension(R.dimen.activity_margin) * 1.5);
        viewSinglePopup.setPadding(popupPadding, 0, popupPadding, 0);

        View popup_inflated = viewSinglePopup.findViewById(R.id.popup);
        popup_inflated.findViewById(R.id.ivClose).setOnClickListener((view) -> {
            dismissViewSinglePopup();
            if (getContext() != null)
                Analytics.with(getContext()).track("Segmented Pop Up Closed");
        });
        popup_inflated.setClickable(true);
        // Swallow taps on the popup content card so they don't reach the
        // overlay's dismiss listener. The listener only needs to exist;
        // view is unused.
        popup_inflated.setOnClickListener(v -> {});
        // A tap on the area around the card does the same as the close icon: dismiss and track the
        // close.
        viewSinglePopup.setOnClickListener((view) -> {
            dismissViewSinglePopup();
            if (getContext() != null)
                Analytics.with(getContext()).track("Segmented Pop Up Closed");
        });

        populatePopup(popup_inflated, popup);

        fadeinView(viewSinglePopup);
    }

    private void displayMultiPopups(ArrayList<StcPopup> popups) {

        AdapterPopups adapter = new AdapterPopups(popups);

        if (!checkLayoutInflater())
            return;

        if (getContext() == null)
            return;

        viewMultiPopups = getLayoutInflater().inflate(R.layout.acct_summary_view_multipopup, null);
        ((ViewGroup)rlContainer).addView(viewMultiPopups);

        // Any tap on the overlay that reaches it dismisses all popups and tracks the close.
        viewMultiPopups.setOnClickListener((view) -> {
            dismissViewMultiplePopups();
            if (getContext() != null)
                Analytics.with(getContext()).track("Segmented Pop Up Closed");
        });
        // Same rule as the single popup: the params come from rlContainer, which must be a
        // RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewMultiPopups.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        viewMultiPopups.setLayoutParams(layoutParams);

        ViewPagerWrapContent popupsView = viewMultiPopups.findViewById(R.id.vpPopups);
        popupsView.setShrink();
        popupsView.setClipToPadding(false);
        int screen_margin = (int)getResources().getDimension(R.dimen.activity_margin);
        // Side padding of twice the margin, with clipToPadding off, lets the neighbouring popups
        // show at the edges. For example, a 16 px margin gives 32 px padding and 16 px between
        // pages.
        popupsView.setPadding(2 * screen_margin, 0, 2 * screen_margin, 0);
        popupsView.setPageMargin(screen_margin);

        // Keeps up to 10 pages on each side alive, so every popup is inflated and populated when
        // the adapter is set, up to 21.
        popupsView.setOffscreenPageLimit(10);
        popupsView.setAdapter(adapter);
        popupsView.setVisibility(View.VISIBLE);

        // In RTL the pager starts on the last popup
        if (Environment.isRTL(getContext()) && popups.size() > 0) {
            popupsView.setCurrentItem(popups.size() - 1);
        }

        LinearLayout llPointers = viewMultiPopups.findViewById(R.id.llPointers);
        llPointers.removeAllViews();
        // Each popup gets one pointer with an invisible weighted spacer between neighbours. For
        // example, 3 popups give pointer, spacer, pointer, spacer, pointer.
        llPointers.setWeightSum(popups.size());
        ArrayList<ImageView> ivPointers = new ArrayList<>();
        int firstIndex, lastIndex;
        // firstIndex is the pointer lit at start, matching the RTL starting page. lastIndex is the
        // pointer that gets no spacer after it.
        firstIndex = Environment.isRTL(getContext()) ? (popups.size() - 1) : 0;
        lastIndex = Environment.isRTL(getContext()) ? 0 : (popups.size() - 1);

        for(int i = 0; i < popups.size(); i++) {
            if (getContext() == null)
                return;
            ImageView ivPointer = new ImageView(getContext());
            ivPointer.setImageResource(i == firstIndex ? R.drawable.square_white : R.drawable.square_grey);
            ivPointer.setAdjustViewBounds(true);
            llPointers.addView(ivPointer);
            ivPointer.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
            ivPointer.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
            ((LinearLayout.LayoutParams)ivPointer.getLayoutParams()).weight = 1f;

            ivPointers.add(ivPointer);

            // No spacer after the last pointer, so spacers sit only between pointers.
            if (i != lastIndex) {
                ImageView viewPaddingLeft = new ImageView(getContext());
                viewPaddingLeft.setImageResource(R.drawable.square_grey);
                viewPaddingLeft.setAdjustViewBounds(true);
                llPointers.addView(viewPaddingLeft);
                viewPaddingLeft.setVisibility(View.INVISIBLE);
                viewPaddingLeft.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                viewPaddingLeft.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
                ((LinearLayout.LayoutParams) viewPaddingLeft.getLayoutParams()).weight = 1f;
            }
        }

        // Indexes in ivPointers match popup positions because spacers are never added to the list.
        // onPageSelected depends on this.
        popupsView.setTag(ivPointers);
        popupsView.addOnPageChangeListener(new PopupsOnPageChangeListener(ivPointers));
        fadeinView(viewMultiPopups);
    }

    private class PopupsOnPageChangeListener implements ViewPager.OnPageChangeListener {

        private ArrayList<ImageView> ivPointers;
        private PopupsOnPageChangeListener(ArrayList<ImageView> ivPointers) {
            this.ivPointers = ivPointers;
        }

        /**
         * Only the pointers directly beside the new page are greyed. The highlight stays right as
         * long as the selection moves one page at a time.
         */
        public void onPageSelected(int position) {
            if (position - 1 >= 0)
                ivPointers.get(position - 1).setImageResource(R.drawable.square_grey);
            if (position + 1 < ivPointers.size())
                ivPointers.get(position + 1).setImageResource(R.drawable.square_grey);

            ivPointers.get(position).setImageResource(R.drawable.square_white);
        }

        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    }

    private void populatePopup(View popup, StcPopup content) {
        if (getContext() == null)
            return;
        ((TextView)popup.findViewById(R.id.txtTitle)).setText(Environment.isRTL(getContext()) ? content.getTitleAr() : content.getTitleEn());
        ((TextView)popup.findViewById(R.id.txtText1)).setText(Environment.isRTL(getContext()) ? content.getFirstSubTitleAr() : content.getFirstSubTitleEn());
        ((TextView)popup.findViewById(R.id.txtText2)).setText(Environment.isRTL(getContext()) ? content.getSecondSubTitleAr() : content.getSecondSubTitleEn());
        ((TextView)popup.findViewById(R.id.txtText3)).setText(Environment.isRTL(getContext()) ? content.getThirdSubTitleAr() : content.getThirdSubTitleEn());

        // Only the English action titles decide the buttons. With no titles both buttons are
        // hidden. With only a first title, btn2 alone shows it in the filled style. With both
        // titles, btn1 takes the first and btn2 takes the second in the hollow pink style.
        if (content.getSecondActionTitleEn() == null || content.getSecondActionTitleEn().trim().length() == 0) {
            if (content.getFirstActionTitleEn() == null || content.getFirstActionTitleEn().trim().length() == 0) {
                popup.findViewById(R.id.btn1).setVisibility(View.GONE);
                popup.findViewById(R.id.btn2).setVisibility(View.GONE);
            } else {
                ((Button)popup.findViewById(R.id.btn2)).setText(Environment.isRTL(getContext()) ? content.getFirstActionTitleAr() :  content.getFirstActionTitleEn());
                popup.findViewById(R.id.btn1).setVisibility(View.GONE);
                Button button2 = ((Button)popup.findViewById(R.id.btn2));
                button2.setBackgroundResource(R.drawable.rippleeffectbutton);
                button2.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));

                button2.setOnClickListener(v -> {
                    // INVISIBLE keeps the buttons' space, so the card does not resize while
                    // progress shows. Both views go to the click handler.
                    View llProgress = popup.findViewById(R.id.llProgress);
                    llProgress.setVisibility(View.VISIBLE);

                    View llButtons = popup.findViewById(R.id.llButtons);
                    llButtons.setVisibility(View.INVISIBLE);

                    buttonOneClick(llProgress, llButtons, content);
                });
            }
        }
        else {
            Button button2 = ((Button)popup.findViewById(R.id.btn2));
            button2.setBackgroundResource(R.drawable.rippleeffectbuttonhollowpink);
            button2.setTextColor(ContextCompat.getColor(getContext(), R.color.colorpink));

            ((Button)popup.findViewById(R.id.btn1)).setText(Environment.isRTL(getContext()) ? content.getFirstActionTitleAr() : content.getFirstActionTitleEn());
            button2.setText(Environment.isRTL(getContext()) ? content.getSecondActionTitleAr() : content.getSecondActionTitleEn());

            popup.findViewById(R.id.btn1).setOnClickListener(v -> {
                View llProgress = popup.findViewById(R.id.llProgress);
                llProgress.setVisibility(View.VISIBLE);
                llProgress.setVisibility(View.VISIBLE);

                View llButtons = popup.findViewById(R.id.llButtons);
                llButtons.setVisibility(View.INVISIBLE);

                buttonOneClick(llProgress, llButtons, content);
            });
            popup.findViewById(R.id.btn2).setOnClickListener(v -> {
                View llProgress = popup.findViewById(R.id.llProgress);
                llProgress.setVisibility(View.VISIBLE);

                View llButtons = popup.findViewById(R.id.llButtons);
                llButtons.setVisibility(View.INVISIBLE);

                buttonTwoClick(llProgress, llButtons, content);
            });
        }

        ((SkeletonLayout)popup.findViewById(R.id.skeletonivimage)).showSkeleton();
        ImageView ivImage = popup.findViewById(R.id.ivImage);
        ivImage.setImageBitmap(null);
        String imageLink = Environment.isRTL(getContext()) ? content.getImageAr() :  content.getImageEn();
        // Falls back to the icon of the same language when the image link is null or blank.
        if (imageLink == null || imageLink.trim().length() == 0)
            imageLink = Environment.isRTL(getContext()) ? content.getIconAr() :  content.getIconEn();

        // The bitmap and showOriginal are applied on the handler's thread.
        DataAccess.getInstance().getImage(imageLink, null, true, ImageCacheProvider.IMAGETYPE.NORMAL, (imageBytes) -> {
            handler.post(() -> {
                ivImage.setImageBitmap(imageBytes);
                ((SkeletonLayout) popup.findViewById(R.id.skeletonivimage)).showOriginal();
            });
        });
    }
    // </editor-fold>

    private void displayPostpaidHeader(StcLine line) {
        if (getContext() == null)
            return;
        txtMyBalance.setText(R.string.accountsummary_mybill);
        llButtonsCta.setVisibility(View.VISIBLE);
        btnLineStatus.setText(R.string.accountsummary_linestatus_paybill);
        btnLineStatus.setOnClickListener(clickListenerPayBill);
        txtLineSubtitle.setText(R.string.accountsummary_linestatus_vat);
        // The amount is shown as returned, with " BHD" appended and no formatting.
        txtLineTitle.setText(line.getBilledAmountDue() + " BHD");
        // The expand controls are shown only when llLineInfo is already visible.
        if (llLineInfo.getVisibility() == View.VISIBLE) {
            ivLineExpandArrowDown.setVisibility(View.VISIBLE);
            txtViewLineDetails.setVisibility(View.VISIBLE);
            llSeperatorLineExpand.setVisibility(View.VISIBLE);
            ivLineExpandArrow.setOnClickListener(clickListenerLineStatusExpand);
            clExpand.setVisibility(View.VISIBLE);
        }

        v.findViewById(R.id.clExtLineStatus).setVisibility(View.VISIBLE);
        TextView txtExtLineStatusValue = ((TextView)v.findViewById(R.id.txtExtLineStatusValue));
        txtExtLineStatusValue.setText(line.getLineStatus());
        txtExtLineStatusValue.setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        // Postpaid lines have no valid-until date, so that row is hidden.
        v.findViewById(R.id.clExtValidUntil).setVisibility(View.GONE);

        v.findViewById(R.id.clViewBill).setVisibility(View.VISIBLE);
        v.findViewById(R.id.clViewBill).findViewById(R.id.txtViewBillValue).setOnClickListener(clickListenerViewBill);

        v.findViewById(R.id.clUnbilledAmount).setVisibility(View.VISIBLE);
        ((TextView)v.findViewById(R.id.txtUnbilledAmountValue)).setText("BD " + line.getUnbilledUsage());
        ((TextView)v.findViewById(R.id.txtUnbilledAmountValue)).setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        v.findViewById(R.id.clPaymentDueDate).setVisibility(View.VISIBLE);
        ((TextView)v.findViewById(R.id.txtPaymentDueDateValue)).setText(line.getBillDueDate());

        v.findViewById(R.id.clMobilePlan).setVisibility(View.VISIBLE);
        TextView txtMobilePlanValue = ((TextView)v.findViewById(R.id.txtMobilePlanValue));
        txtMobilePlanValue.setText(line.getServiceTypeLocalized());
        txtMobilePlanValue.setTextDirection(Environment.isRTL(getContext()) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        v.findViewById(R.id.clCreditLimit).setVisibility(View.VISIBLE);
        ((TextView)v.findViewById(R.id.txtCreditLimitValue)).setText(line.getCreditLimit());

        // The roaming credit limit row is hidden, but its edit link still gets a listener below.
        v.findViewById(R.id.clRoamingCreditLimit).setVisibility(View.GONE);

        v.findViewById(R.id.clBillIssueDate).setVisibility(View.VISIBLE);
        ((TextView)v.findViewById(R.id.txtBillIssueDateValue)).setText(line.getBillDate());

        // Reads homeResult.line rather than the line parameter, so homeResult must be set before
        // this runs. POSTPAIDBB lines hide the roaming pay-as-you-go row.
        if (homeResult.line.getServiceType().equals(StcLine.ServiceTypeEnum.POSTPAIDBB)) {
            v.findViewById(R.id.clRoamingPayg).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.clRoamingPayg).setVisibility(View.VISIBLE);
            (v.findViewById(R.id.txtRoamingPaygValue)).setOnClickListener(clickListenerViewRoamingPayg);
        }

        ((Button)v.findViewById(R.id.btnPayAllLines)).setText(R.string.accountsummary_ext_payallpostpaidlines);
        v.findViewById(R.id.btnPayAllLines).setOnClickListener(clickListenerPayAllPostpaidLines);

        v.findViewById(R.id.txtRoamingCreditLimitEdit).setOnClickListener(clickListenerRoamingCreditLimit);
    }
}
