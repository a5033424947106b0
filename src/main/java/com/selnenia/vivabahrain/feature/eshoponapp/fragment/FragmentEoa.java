/*
 * Builds the online shop home screen and turns the user's taps into the next shop screen. Each
 * load hides the cart badge and asks the shared EoaDataHandler for the shop data, passing this
 * fragment as the progress and error handler. The progress callback clears any full-screen error
 * and swaps every section for skeletons. The success callback then fills the sections from the
 * returned EoaData, from SIM offers to gift card categories. Launch arguments or update() can
 * carry a target state and URL; checkAutoOpenPages reads them once to open the listing, cart or
 * device screen, then resets them to MAIN. Click listeners read the model stored in each view's
 * tag and open the matching screen, most with the session ID taken from the handler's current
 * EoaData.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.ActivitySTCWebView;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.ActivityMainScreenBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.EshopPlan;
import com.selnenia.vivabahrain.feature.digitalgiftcards.ActivityDgc;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCardCategory;
import com.selnenia.vivabahrain.feature.ekyc2.adapter.AdapterEkyc2Plans;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogPlanDetails;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc3.IEkycApiHandler;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceBrand;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceCategory;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaCart;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaDeviceConfig;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaDevices;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaNumbers;
import com.selnenia.vivabahrain.feature.eshoponapp.adapter.AdapterEoaDevices;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaData;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.selnenia.vivabahrain.lib.ViewPagerWrapContent;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Its root view v must be a RelativeLayout, because the major error overlay is added to and
 * removed from it by casting. The host activity must extend ActivityMainScreenBase for most
 * navigation to happen; each click handler checks this first and does nothing otherwise.
 */
public class FragmentEoa extends FragmentBase implements IEkycApiHandler {

    private TextView txtOrdersCount = null;
    /**
     * Caps how many popular plans are paged; it is also used as the pager's offscreen limit, so
     * every shown plan page stays built.
     */
    private static final int MAX_POPULAR_PLANS = 6;
    /**
     * Holds the screen to open once after the data request starts; it is set from arguments or
     * update() and always reset to MAIN by checkAutoOpenPages.
     */
    private ViewState viewStateTarget = ViewState.MAIN;
    /**
     * Kept only when it contains a query, because only its query parameters are read.
     */
    private String targetUrl = null;
    /**
     * Non-null exactly while the full-screen error overlay is attached; refreshIfNeeded treats a
     * non-null value as a reason to reload.
     */
    private View viewErrorMajor = null;
    /**
     * Epoch milliseconds of the last progress callback, used by refreshIfNeeded to decide if the
     * data is stale.
     */
    private long lastCallTimeMs = 0;
    private ViewPager vpDevices = null;
    private View viewOrderSim = null, viewDgc;
    private View clTrendingDevices = null, clTrackOrders = null;

    @Override
    public void onDataError() {

    }

    @Override
    public void onProgress() {
        // Records the request time before the screen changes, so a refresh check right after sees
        // fresh data.
        lastCallTimeMs = new Date().getTime();
        // Restores the content and drops the error overlay before the skeletons go on top of it.
        removeMajorError();
        showSkeletons();
    }

    @Override
    public void onEndProgress() {

    }

    /**
     * Ordinals travel as plain ints in the "target" argument and in update(), so the order of
     * these constants must not change; index 0 is MAIN.
     */
    public enum ViewState {
        MAIN, DEVICE_LISTING, CART, DEVICE_CONFIG
    }

    @Override
    protected int getContentView() {
        if (getActivity() != null) {
            // Logs the shop screen view each time the layout is requested.
            Analytics.with(getActivity()).screen("Navi - Online Shop");
        }
        return R.layout.fragment_eoa;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
            ((ActionBarActivityBase) getActivity()).setToolbarTitle(R.string.eoa_title);
        }
        if (getArguments() != null) {
            // getInt returns 0 when "target" is absent, which maps to MAIN; any value outside 0 to
            // 3 throws when indexing values().
            viewStateTarget = ViewState.values()[getArguments().getInt("target")];
            String url = getArguments().getString("target_url", null);
            // URLs without a query are dropped, so checkAutoOpenPages then falls back to the
            // unfiltered listing or opens nothing.
            if (url != null && url.contains("?")) {
                targetUrl = url;
            }
        }

        txtOrdersCount = v.findViewById(R.id.txtOrdersCount);
        txtOrdersCount.setText("0");
        // INVISIBLE keeps the badge's space in the layout while hiding the zero count.
        txtOrdersCount.setVisibility(View.INVISIBLE);

        vpDevices = v.findViewById(R.id.vpDevices);
        viewOrderSim = v.findViewById(R.id.viewOrderSim);
        clTrendingDevices = v.findViewById(R.id.clTrendingDevices);
        clTrackOrders = v.findViewById(R.id.clTrackOrders);

        v.findViewById(R.id.ivCart).setOnClickListener(clickListenerCart);
        // The cart badge starts hidden; it appears only when the handler reports pending cart
        // items.
        v.findViewById(R.id.ivCartItems).setVisibility(View.GONE);

        v.findViewById(R.id.txtViewAllDigitalGiftCards).setOnClickListener(clickListenerViewAllDigitalGiftCards);
        viewDgc = v.findViewById(R.id.viewDgc);

        hideProgress();

        // The singleton handler calls this whenever its cart contents change, so the badge tracks
        // items added from other screens.
        EoaDataHandler.getInstance().setListenerCartItems(() -> {
            if (EoaDataHandler.getInstance().getCartPendingItems() > 0) {
                v.findViewById(R.id.ivCartItems).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.ivCartItems).setVisibility(View.GONE);
            }
        });

        // Loading must start before auto-open, because the handlers called by checkAutoOpenPages
        // read the session ID from the handler's current EoaData.
        loadData();

        checkAutoOpenPages();
    }

    /**
     * Acts on the pending target once. For DEVICE_LISTING with a URL like "?cat=A&brand=B", both
     * parameters are set and the filtered category listing opens. With only cat it opens that
     * category; with only brand it opens the brand listing. With neither it opens the "all"
     * category; in every listing case the search parameter is passed on, or null if absent. CART
     * opens the cart, and DEVICE_CONFIG opens a device by its "id" parameter only when one is
     * present.
     */
    private void checkAutoOpenPages() {
        if (viewStateTarget == ViewState.DEVICE_LISTING) {
            // Cleared up front as well as at the end, so the listing is opened only once.
            viewStateTarget = ViewState.MAIN;
            if (targetUrl == null) {
                // With no URL, a synthetic "all" category stands in for the full device listing.
                onDeviceCategoryClicked(null, new DeviceCategory("all", "all", ""));
            } else {
                Uri uri = Uri.parse(targetUrl);
                String brand = uri.getQueryParameter("brand");
                String cat = uri.getQueryParameter("cat");
                String search = uri.getQueryParameter("search");
                if (cat != null && brand != null) {
                    onDeviceCategoryFilteredClicked(search, new DeviceCategory(cat, "all", ""), brand);
                } else if (cat != null) {
                    onDeviceCategoryClicked(search, new DeviceCategory(cat, "all", ""));
                } else if (brand != null) {
                    deviceBrandClicked(search, brand);
                } else {
                    onDeviceCategoryClicked(search, new DeviceCategory("all", "all", ""));
                }
            }

        } else if (viewStateTarget == ViewState.CART) {
            onCartClicked();
        } else if (viewStateTarget == ViewState.DEVICE_CONFIG) {
            if (targetUrl != null) {
                Uri uri = Uri.parse(targetUrl);
                String id = uri.getQueryParameter("id");
                if (id != null) {
                    onDeviceClicked(id);
                }
            }
        }
        // Resetting both fields means a later call from update() or onInitialize does nothing
        // unless new targets are supplied.
        viewStateTarget = ViewState.MAIN;
        targetUrl = null;
    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    public void onDestroyView() {
        // Replacing the singleton's listener with a no-op stops it from calling back into a
        // destroyed view, since the old lambda captures v.
        EoaDataHandler.getInstance().setListenerCartItems(() -> { });
        super.onDestroyView();
    }

    @Override
    protected void onRefreshNeeded() {
        loadData();
    }

    @Override
    public boolean refreshIfNeeded(boolean force) {
        // The difference is in milliseconds, so 900000 means fifteen minutes; a gap of 900001 ms
        // triggers a reload.
        long seconds = new Date().getTime() - lastCallTimeMs;

        // A forced call, stale data or a visible major error all reload; the return value tells
        // the caller whether a load started.
        if (force || seconds > 900000 || viewErrorMajor != null) {
            loadData();
            return true;
        }
        return false;
    }

    @Override
    public void update(Object... objects) {

        if (getActivity() != null) {
            Analytics.with(getActivity()).screen("Navi - Online Shop");
        }

        // The first argument is a ViewState ordinal and the optional second a target URL, read the
        // same way as the launch arguments.
        if (objects.length > 0 && objects[0] instanceof Integer) {
            viewStateTarget = ViewState.values()[(int) objects[0]];
            if (objects.length > 1 && objects[1] instanceof String) {
                String url = (String) objects[1];
                if (url.contains("?")) {
                    targetUrl = url;
                }
            }
        }
        // Loads first and auto-opens second, the same order onInitialize uses.
        loadData();
        checkAutoOpenPages();
    }

    @Override
    public <T> void onError(DataResult dataResult, Class<T> aClass, String s) {
        // Results handled by the base class, or failed results shown as the full-screen error,
        // stop here; anything else gets a generic dialog.
        if (preProcessResult(dataResult) || processResultForFailure(dataResult)) {
            return;
        }
        displayErrorDialog(R.string.err_generic);
    }

    private void loadData() {
        // Hides the badge for the reload; onSuccess shows it again if the cart still has pending
        // items.
        v.findViewById(R.id.ivCartItems).setVisibility(View.GONE);
        EoaDataHandler.getInstance().loadEoaMainData(null,
                this, new EoaDataHandler.IEoaMainDataListener() {
                    @Override
                    public void onSuccess(EoaData eoaData) {
                        // Each section's show method checks its own data, hides or fills that
                        // section and swaps its skeleton for the real content.
                        showOrderSimItems(eoaData.getEshopPlans());
                        showTrendingDevice(eoaData.getListDevices());
                        showDeviceCategories(eoaData.getDeviceCategories());
                        showDeviceBrands(eoaData.getDeviceBrands());
                        showTrackYourOrders(eoaData.getOrdersLink(), eoaData.getOpenOrders());
                        showPopularPlans(eoaData.getPopularPlans());
                        showDgcCategories(eoaData.getDgcCategories());

                        if (EoaDataHandler.getInstance().getCartPendingItems() > 0) {
                            v.findViewById(R.id.ivCartItems).setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onError(DataResult result) {

                    }
                });
    }

    /**
     * Shows skeleton placeholders for every section and hides those that have none. Popular plans,
     * brands and gift cards are hidden here and shown again only when their data is not empty. The
     * trending pager's adapter is cleared so old pages do not show under the skeleton.
     */
    private void showSkeletons() {

        ((SkeletonLayout) v.findViewById(R.id.skeletonOrderSim)).showSkeleton();
        LinearLayout llOrderSimItems = v.findViewById(R.id.llEoaOrderSim);
        // Child rows left from a previous load get their icon and title skeletons too.
        for (int i = 0; i < llOrderSimItems.getChildCount(); i++) {
            View item = llOrderSimItems.getChildAt(i);
            ((SkeletonLayout) item.findViewById(R.id.skeletonIcon)).showSkeleton();
            ((SkeletonLayout) item.findViewById(R.id.skeletonTitle)).showSkeleton();
        }

        ((SkeletonLayout) v.findViewById(R.id.skeletonTrendingDevices)).showSkeleton();
        vpDevices.setAdapter(null);

        // replace the categories section with a fresh copy that shows its skeletons
        LinearLayout llContent = v.findViewById(R.id.llContent);
        // The fresh copy is added at index 4 of llContent; the layout's child order must keep that
        // slot for this section.
        llContent.removeView(llContent.findViewById(R.id.viewDevicesAndAccessories));

        View devicesCategories = getLayoutInflater().inflate(R.layout.view_ekyc3_onlineshop_devices_categories, null);
        // Giving the copy the old ID lets showDeviceCategories find it with the same lookup.
        devicesCategories.setId(R.id.viewDevicesAndAccessories);
        llContent.addView(devicesCategories, 4);

        ((SkeletonLayout) v.findViewById(R.id.skeletonclDeviceCategories)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.skeletonlldevicecategory1)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.skeletonlldevicecategory2)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.skeletonlldevicecategory3)).showSkeleton();

        ((SkeletonLayout) v.findViewById(R.id.skeletonMyOrders)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.skeletonIvTrackYourOrders)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.skeletonGotoTrackYourOrders)).showSkeleton();
        ((SkeletonLayout) v.findViewById(R.id.skeletonTxtTrackYourOrders)).showSkeleton();
        // Hidden with GONE during loading; showTrackYourOrders sets it back to INVISIBLE or
        // VISIBLE.
        v.findViewById(R.id.txtOrdersCount).setVisibility(View.GONE);

        v.findViewById(R.id.skeletonPopularPlans).setVisibility(View.GONE);
        v.findViewById(R.id.viewDeviceBrands).setVisibility(View.GONE);
        viewDgc.setVisibility(View.GONE);
    }

    /**
     * Each listener reads the model stored on the clicked view's tag by the show method that built
     * the view.
     */
    private final View.OnClickListener clickListenerOrderSimItem = view -> onOrderSimItemClicked((EshopPlan) view.getTag());

    private final View.OnClickListener clickListenerTrackOrders = view -> onTrackOrdersClicked((String) view.getTag());

    private final View.OnClickListener clickListenerCart = view -> onCartClicked();

    private final View.OnClickListener clickListenerDeviceCategory = view -> onDeviceCategoryClicked(null, (DeviceCategory) view.getTag());

    private final View.OnClickListener clickListenerDevice = view -> onDeviceClicked((Device) view.getTag());

    private final View.OnClickListener clickListenerViewAllDigitalGiftCards = view -> onViewAllDigitalGiftCardsClicked();

    private final View.OnClickListener clickListenerDgcCategory = view -> onDgcCategoryClicked((DigitalGiftCardCategory) view.getTag());

    /**
     * Opens the brand listing, then logs the brand name as an analytics label when the tag holds a
     * brand.
     */
    private final OnSingleClickListener clickListenerDeviceBrand = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            DeviceBrand deviceBrand = (DeviceBrand) view.getTag();
            deviceBrandClicked(deviceBrand);
            if (deviceBrand != null && getActivity() != null) {
                Analytics.with(getActivity()).track("EOA - Brand Category Clicked", new Properties()
                        .putValue("Label", deviceBrand.getName()));
            }
        }
    };

    /**
     * Rebuilds the SIM offer row from scratch: one inflated item per plan, tagged with the plan
     * for the click listener, with a fixed width from resources. An empty list hides the whole
     * section and leaves its skeleton in place.
     */
    private void showOrderSimItems(ArrayList<EshopPlan> eshopPlans) {
        if (isLayoutInflaterInvalid()) {
            return;
        }

        if (eshopPlans.size() == 0) {
            viewOrderSim.setVisibility(View.GONE);
            return;
        }
        ((SkeletonLayout) v.findViewById(R.id.skeletonOrderSim)).showOriginal();

        LinearLayout llOrderSim = viewOrderSim.findViewById(R.id.llEoaOrderSim);
        HorizontalScrollView svOrderSim = v.findViewById(R.id.hsvEoaOrderSim);

        viewOrderSim.setVisibility(View.VISIBLE);
        svOrderSim.setVisibility(View.VISIBLE);

        llOrderSim.removeAllViews();

        for (EshopPlan eshopPlan : eshopPlans) {

            // Stops midway if the fragment loses its context while items are being inflated.
            if (isLayoutInflaterInvalid() || getContext() == null) {
                return;
            }

            View view = getLayoutInflater().inflate(R.layout.item_eoa_ordersim, null);
            TextView txtIcon = view.findViewById(R.id.txtIcon);
            txtIcon.setVisibility(View.VISIBLE);
            // the icon code comes with a bare backslash; turn it into a \\u escape before unescaping
            txtIcon.setText(StringEscapeUtils.unescapeJava(
                    eshopPlan.getIcon().replace("\\", "\\u")));

            ((TextView) view.findViewById(R.id.txtTitle)).setText(eshopPlan.getText());

            view.setTag(eshopPlan);
            view.setOnClickListener(clickListenerOrderSimItem);

            llOrderSim.addView(view);

            // The LinearLayout parameters exist only after addView, so the width is set after
            // adding the item.
            LinearLayout.LayoutParams parameter = (LinearLayout.LayoutParams) view.getLayoutParams();
            parameter.width = (int) getResources().getDimension(R.dimen.eshop_plan_width);

            view.setLayoutParams(parameter);
            if (Environment.isRTL(getContext())) {
                // The delayed scroll to the right end shows the start of the row in right-to-left
                // layouts, after the new items have been laid out.
                svOrderSim.postDelayed(() -> svOrderSim.fullScroll(HorizontalScrollView.FOCUS_RIGHT), 100);
            }
        }

        if (getContext() != null) {
            if (Environment.isRTL(getContext())) {
                svOrderSim.postDelayed(() -> svOrderSim.fullScroll(HorizontalScrollView.FOCUS_RIGHT), 100);
            }
        }

    }

    /**
     * Shows trending devices in the pager, or hides the section when there are none.
     */
    private void showTrendingDevice(ArrayList<Device> listDevices) {
        if (isLayoutInflaterInvalid()) {
            return;
        }

        if (listDevices.size() == 0) {
            clTrendingDevices.setVisibility(View.GONE);
            return;
        }

        if (Environment.isRTL(getActivity())) {
            // In right-to-left layouts the given list itself is reversed in place, not a copy. The
            // pager then starts on the last page so the first device is shown at the right; for 5
            // devices it opens on index 4.
            Collections.reverse(listDevices);
        }

        ((SkeletonLayout) v.findViewById(R.id.skeletonTrendingDevices)).showOriginal();

        AdapterEoaDevices eoaDevices = new AdapterEoaDevices(getContext(), listDevices, false, clickListenerDevice);
        // Ten pixels between pages, with up to five pages on each side kept built.
        vpDevices.setPageMargin(10);
        vpDevices.setOffscreenPageLimit(5);
        vpDevices.setAdapter(eoaDevices);

        vpDevices.setVisibility(View.VISIBLE);
        clTrendingDevices.setVisibility(View.VISIBLE);

        if (Environment.isRTL(getActivity()) && listDevices.size() > 0) {
            vpDevices.setCurrentItem(listDevices.size() - 1);
        }
    }

    /**
     * Fills the brand row with one image tile per brand, each tagged with its brand for
     * clickListenerDeviceBrand. An empty list keeps the row hidden. Tiles are added in the given
     * order in both layout directions.
     */
    private void showDeviceBrands(ArrayList<DeviceBrand> deviceBrands) {
        if (getContext() == null) {
            return;
        }
        View viewDeviceBrands = v.findViewById(R.id.viewDeviceBrands);
        if (deviceBrands.size() == 0) {
            viewDeviceBrands.setVisibility(View.GONE);
            return;
        }

        viewDeviceBrands.setVisibility(View.VISIBLE);

        LinearLayout llDevicesBrand = viewDeviceBrands.findViewById(R.id.llDeviceBrands);
        llDevicesBrand.removeAllViews();

        ArrayList<DeviceBrand> brandList = new ArrayList<>(deviceBrands);

        if (Environment.isRTL(getContext())) {
            // brands keep their original order in RTL layouts
        }

        for (DeviceBrand deviceBrand : brandList) {

            View view = getLayoutInflater().inflate(R.layout.item_ekyc3_onlineshop_devices_brand, null);

            ImageView ivDeviceBrand = view.findViewById(R.id.ivDeviceBrand);
            // Clears the image first so a brand without an image shows nothing; Picasso loads only
            // non-empty image URLs.
            ivDeviceBrand.setImageBitmap(null);
            if (deviceBrand.getImage() != null && deviceBrand.getImage().length() > 0) {
                Picasso.get().load(deviceBrand.getImage())
                        .noPlaceholder().into(ivDeviceBrand);
            }

            view.findViewById(R.id.clDeviceBrandContent).setTag(deviceBrand);
            view.findViewById(R.id.clDeviceBrandContent).setOnClickListener(clickListenerDeviceBrand);

            llDevicesBrand.addView(view);

            LinearLayout.LayoutParams parameter = (LinearLayout.LayoutParams) view.getLayoutParams();
            parameter.width = (int) getResources().getDimension(R.dimen.ekyc3_onlineshop_devicebrand_width);

            view.setLayoutParams(parameter);

        }
        if (Environment.isRTL(getContext())) {
            HorizontalScrollView hsvDeviceBrands = v.findViewById(R.id.hsvDeviceBrands);
            hsvDeviceBrands.postDelayed(() -> hsvDeviceBrands.fullScroll(HorizontalScrollView.FOCUS_RIGHT), 100);
        }
    }

    /**
     * Fills the freshly inflated categories section, tagging each tile's content view with its
     * category for clickListenerDeviceCategory. The skeleton is swapped for real content before
     * the empty check, so an empty list hides the section rather than leaving placeholders.
     */
    private void showDeviceCategories(ArrayList<DeviceCategory> deviceCategories) {
        if (isLayoutInflaterInvalid()) {
            return;
        }

        ((SkeletonLayout) v.findViewById(R.id.skeletonclDeviceCategories)).showOriginal();

        View viewDeviceCategories = v.findViewById(R.id.viewDevicesAndAccessories);
        if (deviceCategories.size() == 0) {
            viewDeviceCategories.setVisibility(View.GONE);
            return;
        }

        LinearLayout llDevicesCategory = viewDeviceCategories.findViewById(R.id.llDeviceCategories);
        llDevicesCategory.removeAllViews();

        ArrayList<DeviceCategory> categoryList = new ArrayList<>(deviceCategories);

        if (Environment.isRTL(getContext())) {
            // The copy is reversed, not the input, so the first category sits at the right end;
            // the delayed scroll then brings it into view.
            Collections.reverse(categoryList);
        }

        for (DeviceCategory category : categoryList) {

            View view = getLayoutInflater().inflate(R.layout.item_ekyc3_onlineshop_devices_category, null);

            ((TextView) view.findViewById(R.id.txtTitle)).setText(category.getName());

            ImageView ivDeviceCategory = view.findViewById(R.id.ivDeviceCategory);
            ivDeviceCategory.setImageBitmap(null);
            if (category.getImage() != null && category.getImage().length() > 0) {
                Picasso.get().load(category.getImage()).noPlaceholder()
                        .into(ivDeviceCategory);
            }

            view.findViewById(R.id.clDeviceCategoryContent).setTag(category);
            view.findViewById(R.id.clDeviceCategoryContent).setOnClickListener(clickListenerDeviceCategory);

            llDevicesCategory.addView(view);

            LinearLayout.LayoutParams parameter = (LinearLayout.LayoutParams) view.getLayoutParams();
            parameter.width = (int) getResources().getDimension(R.dimen.ekyc3_onlineshop_devicecategory_width);

            view.setLayoutParams(parameter);

        }

        if (Environment.isRTL(getContext())) {
            HorizontalScrollView hsvDeviceCategories = v.findViewById(R.id.hsvDeviceCategories);
            hsvDeviceCategories.postDelayed(() -> hsvDeviceCategories.fullScroll(HorizontalScrollView.FOCUS_RIGHT), 100);
        }

    }

    /**
     * Fills the gift card row, tagging each item with its category for clickListenerDgcCategory.
     * An empty list returns without changing visibility, so the section stays hidden as
     * showSkeletons left it.
     */
    private void showDgcCategories(ArrayList<DigitalGiftCardCategory> dgcCategories) {
        if (isLayoutInflaterInvalid() || getContext() == null) {
            return;
        }

        if (dgcCategories.size() == 0) {
            return;
        }

        viewDgc.setVisibility(View.VISIBLE);

        LinearLayout llDevicesCategory = viewDgc.findViewById(R.id.llDgcCategories);
        llDevicesCategory.removeAllViews();

        ArrayList<DigitalGiftCardCategory> categoryList = new ArrayList<>(dgcCategories);

        if (Environment.isRTL(getContext())) {
            Collections.reverse(categoryList);
        }

        for (DigitalGiftCardCategory category : categoryList) {
            View view = getLayoutInflater().inflate(R.layout.itemview_dgc_category, null);

            ImageView ivCategory = view.findViewById(R.id.ivCategory);
            ivCategory.setImageBitmap(null);
            if (category.getImage() != null && category.getImage().length() > 0) {
                Picasso.get().load(category.getImage()).noPlaceholder().into(ivCategory);
            }

            ((TextView) view.findViewById(R.id.txtCatName)).setText(category.getName());

            view.findViewById(R.id.llCardClicker).setTag(category);
            view.findViewById(R.id.llCardClicker).setOnClickListener(clickListenerDgcCategory);

            llDevicesCategory.addView(view);

            LinearLayout.LayoutParams parameter = (LinearLayout.LayoutParams) view.getLayoutParams();
            parameter.width = (int) getResources().getDimension(R.dimen.dgc_eshop_category_width);

            view.setLayoutParams(parameter);

        }

        // Scrolls only when the row sits directly in a HorizontalScrollView, since this section
        // has no fixed scroll view ID.
        if (Environment.isRTL(getContext()) && llDevicesCategory.getParent() instanceof HorizontalScrollView) {
            HorizontalScrollView hsvDeviceCategories = (HorizontalScrollView) llDevicesCategory.getParent();
            hsvDeviceCategories.postDelayed(() -> hsvDeviceCategories.fullScroll(HorizontalScrollView.FOCUS_RIGHT), 100);
        }

    }

    /**
     * Reveals the order tracking card, stores the orders link on it for the click listener and
     * shows the open order count only when it is above zero.
     */
    private void showTrackYourOrders(String ordersLink, int openOrders) {

        ((SkeletonLayout) v.findViewById(R.id.skeletonMyOrders)).showOriginal();
        ((SkeletonLayout) v.findViewById(R.id.skeletonIvTrackYourOrders)).showOriginal();
        ((SkeletonLayout) v.findViewById(R.id.skeletonGotoTrackYourOrders)).showOriginal();
        ((SkeletonLayout) v.findViewById(R.id.skeletonTxtTrackYourOrders)).showOriginal();

        clTrackOrders.setTag(ordersLink);
        clTrackOrders.setOnClickListener(clickListenerTrackOrders);

        txtOrdersCount.setVisibility(View.INVISIBLE);

        if (openOrders > 0) {
            txtOrdersCount.setText(String.valueOf(openOrders));
            txtOrdersCount.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows up to MAX_POPULAR_PLANS plans in a pager. With 9 plans, the first 6 are taken; in
     * right-to-left layouts they are reversed and the pager opens on index 5, which holds the
     * first plan. A null or empty list hides the pager.
     */
    private void showPopularPlans(ArrayList<Ekyc2Plan> popularPlans) {
        if (isLayoutInflaterInvalid() || getContext() == null) {
            return;
        }
        ViewPagerWrapContent vpPopularPlans = v.findViewById(R.id.vpPopularPlans);
        if (popularPlans == null || popularPlans.size() == 0) {
            vpPopularPlans.setVisibility(View.GONE);
            return;
        }

        vpPopularPlans.setVisibility(View.VISIBLE);
        v.findViewById(R.id.skeletonPopularPlans).setVisibility(View.VISIBLE);

        ArrayList<Ekyc2Plan> listPlans = new ArrayList<>();

        for (int i = 0; i < Math.min(popularPlans.size(), MAX_POPULAR_PLANS); i++) {
            listPlans.add(popularPlans.get(i));
        }

        if (Environment.isRTL(getContext())) {
            Collections.reverse(listPlans);
        }
        AdapterEkyc2Plans adapterPlans = new AdapterEkyc2Plans(getContext(), listPlans, planListener);
        // A negative margin makes neighbouring plan pages overlap by the generic 10 padding.
        vpPopularPlans.setPageMargin(-(int) getResources().getDimension(R.dimen.generic_padding_10));
        vpPopularPlans.setOffscreenPageLimit(MAX_POPULAR_PLANS);
        vpPopularPlans.setAdapter(adapterPlans);

        if (Environment.isRTL(getContext()) && listPlans.size() > 0) {
            vpPopularPlans.setCurrentItem(listPlans.size() - 1);
        }
    }

    /**
     * Returns true, after showing the full-screen error, only when the result reports failure.
     */
    private boolean processResultForFailure(DataResult dataResult) {
        if (dataResult.failed()) {
            displayMajorError();
            return true;
        }

        return false;
    }

    public void displayMajorError() {
        // The content is hidden even if the overlay cannot be inflated.
        v.findViewById(R.id.svContent).setVisibility(View.GONE);
        if (isLayoutInflaterInvalid()) {
            return;
        }
        // Any earlier overlay is removed so at most one is attached.
        if (viewErrorMajor != null) {
            ((RelativeLayout) v).removeView(viewErrorMajor);
        }
        viewErrorMajor = getLayoutInflater().inflate(R.layout.view_error_major, null);
        ((RelativeLayout) v).addView(viewErrorMajor, ((RelativeLayout) v).getChildCount());

        RelativeLayout.LayoutParams parameter = (RelativeLayout.LayoutParams) viewErrorMajor.getLayoutParams();
        parameter.height = ViewGroup.LayoutParams.MATCH_PARENT;
        parameter.width = ViewGroup.LayoutParams.MATCH_PARENT;

        viewErrorMajor.setLayoutParams(parameter);

        ((TextView) viewErrorMajor.findViewById(R.id.txtErrorMajorDesc)).setText(R.string.eoa_err_major);
    }

    /**
     * Shows the content again and detaches the overlay; it is safe to call when none is shown.
     */
    public void removeMajorError() {
        v.findViewById(R.id.svContent).setVisibility(View.VISIBLE);
        if (viewErrorMajor == null) {
            return;
        }
        ((RelativeLayout) v).removeView(viewErrorMajor);
        viewErrorMajor = null;
    }

    private void onOrderSimItemClicked(EshopPlan tag) {
        if (getActivity() == null || !(getActivity() instanceof ActivityMainScreenBase) || tag == null) {
            return;
        }

        // "native" in any letter case opens an in-app screen, and only when the host is
        // ActivityMainScreen. Any other type opens the plan URL in the web view screen.
        if ("native".equals(tag.getType().toLowerCase())) {
            if (getActivity() instanceof ActivityMainScreen) {
                ((ActivityMainScreen) requireActivity()).openNativeScreen(tag.getUrl(), vivaProfile);
            }
        } else {
            Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
            intent.putExtra("url", tag.getUrl());
            intent.putExtra("title", tag.getText());
            // Started from the activity, so the result is delivered to the activity rather than to
            // this fragment.
            requireActivity().startActivityForResult(intent, 2001);
        }

    }

    /**
     * Opens the cart step with an empty DeviceOrder and the current session ID.
     */
    public void onCartClicked() {
        if (getActivity() == null || !(getActivity() instanceof ActivityMainScreenBase)) {
            return;
        }

        ((ActivityMainScreenBase) getActivity()).openEkyc3ActivityStep(
                ActivityEoaCart.class, new DeviceOrder(), EoaDataHandler.getInstance().getEoaData().getSessionID(), null, 2127);

    }

    /**
     * Opens the orders link in the web view with the "my orders" title, then logs the click. A
     * null link is passed on as is.
     */
    private void onTrackOrdersClicked(String url) {

        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", url);
        intent.putExtra("title", getString(R.string.eshop_myorders));
        startActivityForResult(intent, 2001);

        if (getContext() != null) {
            Analytics.with(getContext()).track("Track Your Orders Clicked", new Properties()
                    .putValue("location", "App Online Shop"));
        }

    }

    /**
     * Opens device configuration with the full device from a trending pager item.
     */
    private void onDeviceClicked(Device device) {
        if (device == null || getActivity() == null || !(getActivity() instanceof ActivityMainScreenBase)) {
            return;
        }

        DeviceOrder deviceOrder = new DeviceOrder();
        deviceOrder.setSelectedDevice(device);
        ((ActivityMainScreenBase) getActivity()).openEkyc3ActivityStep(
                ActivityEoaDeviceConfig.class, deviceOrder, EoaDataHandler.getInstance().getEoaData().getSessionID(), null, 2128);

    }

    /**
     * Deep link variant: only the device ID is known, so it is set on the order instead of a
     * device object.
     */
    private void onDeviceClicked(String deviceId) {
        if (deviceId == null || getActivity() == null || !(getActivity() instanceof ActivityMainScreenBase)) {
            return;
        }

        DeviceOrder deviceOrder = new DeviceOrder();
        deviceOrder.setDeviceID(deviceId);
        ((ActivityMainScreenBase) getActivity()).openEkyc3ActivityStep(
                ActivityEoaDeviceConfig.class, deviceOrder, EoaDataHandler.getInstance().getEoaData().getSessionID(), null, 2128);

    }

    /**
     * Opens the device listing for a tapped brand object; the listing steps all use request code
     * 2131.
     */
    private void deviceBrandClicked(DeviceBrand deviceBrand) {
        if (deviceBrand == null || getActivity() == null || !(getActivity() instanceof ActivityMainScreenBase)) {
            return;
        }

        DeviceOrder deviceOrder = new DeviceOrder();
        deviceOrder.setSessionId(EoaDataHandler.getInstance().getEoaData().getSessionID());

        Intent intent = new Intent(getActivity(), ActivityEoaDevices.class);
        intent.putExtra("DeviceBrand", deviceBrand);

        ((ActivityMainScreenBase) getActivity()).openEkyc3ActivityStep(intent, deviceOrder, deviceOrder.getSessionId(), null, 2131);

    }

    /**
     * Deep link variant that passes the brand as a raw ID plus an optional search term, which may
     * be null.
     */
    private void deviceBrandClicked(String search, String brandId) {
        if (brandId == null || getActivity() == null || !(getActivity() instanceof ActivityMainScreenBase)) {
            return;
        }

        DeviceOrder deviceOrder = new DeviceOrder();
        deviceOrder.setSessionId(EoaDataHandler.getInstance().getEoaData().getSessionID());

        Intent intent = new Intent(getActivity(), ActivityEoaDevices.class);
        intent.putExtra("BRAND_ID", brandId);
        intent.putExtra("SEARCH", search);

        ((ActivityMainScreenBase) getActivity()).openEkyc3ActivityStep(intent, deviceOrder, deviceOrder.getSessionId(), null, 2131);

    }

    /**
     * Opens the listing for one category; search is null for taps and may carry a deep link search
     * term.
     */
    private void onDeviceCategoryClicked(String search, DeviceCategory deviceCategory) {
        if (deviceCategory == null || getActivity() == null || !(getActivity() instanceof ActivityMainScreenBase)) {
            return;
        }

        DeviceOrder deviceOrder = new DeviceOrder();
        deviceOrder.setSessionId(EoaDataHandler.getInstance().getEoaData().getSessionID());

        Intent intent = new Intent(getActivity(), ActivityEoaDevices.class);
        intent.putExtra("DeviceCategory", deviceCategory);
        intent.putExtra("SEARCH", search);

        ((ActivityMainScreenBase) getActivity()).openEkyc3ActivityStep(intent, deviceOrder, deviceOrder.getSessionId(), null, 2131);
    }

    /**
     * Same as the category listing but also narrowed to a brand ID, used when a deep link carries
     * both cat and brand.
     */
    private void onDeviceCategoryFilteredClicked(String search, DeviceCategory deviceCategory, String brandId) {
        if (deviceCategory == null || getActivity() == null || !(getActivity() instanceof ActivityMainScreenBase)) {
            return;
        }

        DeviceOrder deviceOrder = new DeviceOrder();
        deviceOrder.setSessionId(EoaDataHandler.getInstance().getEoaData().getSessionID());

        Intent intent = new Intent(getActivity(), ActivityEoaDevices.class);
        intent.putExtra("DeviceCategory", deviceCategory);
        intent.putExtra("BRAND_ID", brandId);
        intent.putExtra("SEARCH", search);

        ((ActivityMainScreenBase) getActivity()).openEkyc3ActivityStep(intent, deviceOrder, deviceOrder.getSessionId(), null, 2131);
    }

    /**
     * Both pager actions end in onGetPlanClicked; viewing details goes through the bottom sheet
     * first.
     */
    private final AdapterEkyc2Plans.IPlanListener planListener = new AdapterEkyc2Plans.IPlanListener() {
        @Override
        public void onViewDetails(Ekyc2Plan plan) {
            onViewPlanDetailsClicked(plan);
        }

        @Override
        public void onGetPlan(Ekyc2Plan plan) {
            onGetPlanClicked(plan);
        }
    };

    private void onViewPlanDetailsClicked(Ekyc2Plan plan) {
        if (getContext() == null) {
            return;
        }
        // Getting a plan from inside the details sheet follows the same path as the pager's
        // button.
        new BottomSheetDialogPlanDetails(getContext()).display(plan, new BottomSheetDialogPlanDetails.IBottomSheetDialogPlanDetails() {
            @Override
            public void onGetPlan(Ekyc2Plan plan) {
                onGetPlanClicked(plan);
            }

            @Override
            public void onDismissed() {

            }
        });
    }

    private void onGetPlanClicked(Ekyc2Plan plan) {
        if (plan == null || getActivity() == null || !(getActivity() instanceof ActivityMainScreenBase)) {
            return;
        }
        // The SIM order carries the current session ID and the chosen plan into the number
        // selection step.
        SimOrder simOrder = new SimOrder();
        simOrder.setSessionID(EoaDataHandler.getInstance().getEoaData().getSessionID());
        simOrder.setPlan(plan);
        ((ActivityMainScreenBase) getActivity()).openEkyc2ActivityStep(ActivityEoaNumbers.class, null, simOrder, 2130);
    }

    private void onViewAllDigitalGiftCardsClicked() {
        // Started from the fragment, so the result comes back to this fragment's onActivityResult.
        if (getActivity() != null && getActivity() instanceof ActivityMainScreenBase) {
            Intent intent = new Intent(getActivity(), ActivityDgc.class);
            startActivityForResult(intent, 2146);
        }
    }

    private void onDgcCategoryClicked(DigitalGiftCardCategory digitalGiftCardCategory) {
        if (getContext() == null) {
            return;
        }
        Intent intent = new Intent(getContext(), ActivityDgc.class);
        // The category ID lets the gift card screen open on that category rather than the full
        // list.
        intent.putExtra("CATEGORY_ID", digitalGiftCardCategory.getId());
        startActivityForResult(intent, 2146);
    }
}
