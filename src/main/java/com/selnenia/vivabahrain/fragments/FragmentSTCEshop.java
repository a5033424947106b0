/*
 * Shows the online shop home screen. It fetches the shop home result once on a worker thread and
 * caches it in data, then fills a device pager, a deal pager and a row of plan items from it.
 * Later calls to loadData redraw from the cache without fetching. Section headers, the cart,
 * plans, deals and devices open an ActivitySTCWebView with a URL and title, except plans of type
 * "native", which go to the main screen's native navigation. In right-to-left layouts the lists
 * are reversed and scrolled to their last position, so the first item starts at the right edge.
 */
package com.selnenia.vivabahrain.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.ActivitySTCWebView;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.EshopDeal;
import com.selnenia.vivabahrain.data.EshopDevice;
import com.selnenia.vivabahrain.data.EshopPlan;
import com.selnenia.vivabahrain.data.adapters.AdapterEshopDeals;
import com.selnenia.vivabahrain.data.adapters.AdapterEshopDevices;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.text.StringEscapeUtils;

public class FragmentSTCEshop extends FragmentBase {
    private ViewPager vpDevices = null;
    private ViewPager vpDeals = null;
    private View viewPlans = null;
    private TextView txtOrdersCount;
    /**
     * Cached shop home result. It stays null until a fetch returns valid data. While it is null,
     * the header and cart actions reload instead of opening anything.
     */
    private ParseProvider.EshopHomeResult data = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getContentView() {
        // The screen view is reported each time the layout is requested, but only while an
        // activity is attached.
        if (getActivity() != null)
            Analytics.with(getActivity()).screen("Navi - Online Shop");
        return R.layout.fragment_stc_eshop;
    }

    @Override
    public void update(Object... params) {
        if (getActivity() != null)
            Analytics.with(getActivity()).screen("Navi - Online Shop");
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        Context context = getActivity();
        // The toolbar title is set only when the host is an ActionBarActivityBase; other hosts
        // keep their own title.
        if (context != null && ActionBarActivityBase.class.isInstance(context))
            ((ActionBarActivityBase) context).setToolbarTitle(R.string.eoa_title);
        vpDevices = v.findViewById(R.id.vpDevices);
        vpDeals = v.findViewById(R.id.vpDeals);
        viewPlans = v.findViewById(R.id.viewPlans);
        viewPlans.findViewById(R.id.hsvEshopPlans).setVisibility(View.GONE);
        txtOrdersCount = v.findViewById(R.id.txtOrdersCount);
        // The order badge starts hidden with "0". displayShopUI shows it only for a positive
        // count.
        txtOrdersCount.setText("0");
        txtOrdersCount.setVisibility(View.INVISIBLE);
        v.findViewById(R.id.clTrackOrders).setOnClickListener(clickListenerTrackOrders);
        v.findViewById(R.id.clTrendingDevices).setOnClickListener(clickListenerTrendingDevices);
        v.findViewById(R.id.clDeals).setOnClickListener(clickListenerDeals);
        v.findViewById(R.id.ivCart).setOnClickListener(clickListenerCart);
        v.findViewById(R.id.svContent).setVisibility(View.INVISIBLE);
        // Content is hidden here and made visible in a posted runnable with no delay, so it
        // appears after this call returns rather than during initialization.
        handler.postDelayed(() -> v.findViewById(R.id.svContent).setVisibility(View.VISIBLE), 0);
        loadData();
    }

    /**
     * Either redraws from the cached result or starts a fetch. The views touched before the thread
     * starts put the screen into its loading state: no device pager, the plans area shown without
     * its scroll row, and both progress indicators visible.
     */
    private void loadData() {
        if (data != null){
            displayShopUI(data);
            return;
        }
        vpDevices.setVisibility(View.GONE);
        viewPlans.setVisibility(View.VISIBLE);
        viewPlans.findViewById(R.id.hsvEshopPlans).setVisibility(View.GONE);
        displayProgress();
        v.findViewById(R.id.pbEshopLoading).setVisibility(View.VISIBLE);
        new Thread(() -> {
            DataResult result = DataAccess.getInstance().getEshopHomeNative(false, true);
            // The result is handled in a runnable posted to handler, so every view change happens
            // outside the worker thread.
            handler.post(() -> {
                hideProgress();
                v.findViewById(R.id.pbEshopLoading).setVisibility(View.GONE);
                // Failures show the API error when there is one. Auth errors show nothing here,
                // and anything else gets a snackbar. A success without an EshopHomeResult payload
                // gets the generic error.
                if (result.failed()) {
                    if (result.failedWithApiError())
                        displayApiError(result.getApiError());
                    else if (!result.isAuthError())
                        displayErrorSnackBar(result, -1, null);
                } else if (result.hasValidData(ParseProvider.EshopHomeResult.class))
                    displayShopUI(data = (ParseProvider.EshopHomeResult) result.getData());
                else
                    displayErrorSnackBar(R.string.err_generic);
            });
        }).start();
    }

    /**
     * Returns early if the fragment is detached, since the adapters, the RTL check and inflation
     * all need a context.
     */
    private void displayShopUI(ParseProvider.EshopHomeResult data) {
        if (getContext() == null || getActivity() == null)
            return;
        // A count of zero or less leaves the badge untouched, so on the first draw it stays
        // hidden.
        if (data.openOrders > 0) {
            txtOrdersCount.setText(String.valueOf(data.openOrders));
            txtOrdersCount.setVisibility(View.VISIBLE);
        }
        // The lists are reversed on copies, so `data` itself keeps the original order.
        ArrayList<EshopDeal> deals = new ArrayList<>(data.deals);
        ArrayList<EshopDevice> devices = new ArrayList<>(data.devices);
        // For example, devices [A, B, C] become [C, B, A] in RTL. Further down, setCurrentItem(2)
        // then starts the pager on A at the right end, and B and C come into view by swiping
        // toward the left.
        if (Environment.isRTL(getActivity())) {
            Collections.reverse(deals);
            Collections.reverse(devices);
        }
        AdapterEshopDevices adapterEshopDevices = new AdapterEshopDevices(getContext(), devices, clickListenerDevice);
        // Margins and offscreen limits differ per pager: the device pager keeps up to 5 pages
        // alive on each side of the current one, and the deal pager keeps 10.
        vpDevices.setPageMargin(10);
        vpDevices.setOffscreenPageLimit(5);
        vpDevices.setAdapter(adapterEshopDevices);
        vpDevices.setVisibility(View.VISIBLE);
        AdapterEshopDeals adapterEshopDeals = new AdapterEshopDeals(getContext(), deals, clickListenerDealButton);
        vpDeals.setPageMargin(55);
        vpDeals.setOffscreenPageLimit(10);
        vpDeals.setAdapter(adapterEshopDeals);
        vpDeals.setVisibility(View.VISIBLE);
        displayPlans(data.plans);
        if (Environment.isRTL(getActivity())) {
            // The original list sizes equal the sizes of the reversed copies, so the last index
            // matches what the adapters hold.
            if (data.deals.size() > 0)
                vpDeals.setCurrentItem(data.deals.size() - 1);
            if (data.devices.size() > 0)
                vpDevices.setCurrentItem(data.devices.size() - 1);
        }
    }

    /**
     * An empty plan list hides the whole plans section. Otherwise the row is cleared and rebuilt
     * on every call, so redrawing from the cache never duplicates items.
     */
    private void displayPlans(ArrayList<EshopPlan> plans) {
        if (plans.size() == 0) {
            viewPlans.setVisibility(View.GONE);
            return;
        }
        LinearLayout ll = viewPlans.findViewById(R.id.llEshopPlans);
        HorizontalScrollView hsvPlans = v.findViewById(R.id.hsvEshopPlans);
        viewPlans.setVisibility(View.VISIBLE);
        hsvPlans.setVisibility(View.VISIBLE);
        ll.removeAllViews();
        for (EshopPlan plan : plans) {
            // If the inflater or context goes away mid-loop, the method stops and keeps only the
            // items added so far.
            if (isLayoutInflaterInvalid() || getContext() == null)
                return;
            // The item is inflated with no parent, so it has no layout params until addView gives
            // it LinearLayout defaults. That is why the width is adjusted only after ll.addView.
            View v = getLayoutInflater().inflate(R.layout.item_eshop_plan, null);
            TextView txtIcon = v.findViewById(R.id.txtIcon);
            txtIcon.setVisibility(View.VISIBLE);
            // Turn the icon code into an escape sequence and decode it to its character
            txtIcon.setText(StringEscapeUtils.unescapeJava(plan.getIcon().replace("\\", "\\u")));
            TextView txtText = v.findViewById(R.id.txtTitle);
            txtText.setText(plan.getText());
            // The plan is stored as the view's tag so the shared clickListenerEshopPlan can tell
            // which plan was tapped.
            v.setTag(plan);
            v.setOnClickListener(clickListenerEshopPlan);
            ll.addView(v);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            // getDimension returns pixels as a float; the cast truncates it to whole pixels.
            lp.width = (int) getResources().getDimension(R.dimen.eshop_plan_width);
            v.setLayoutParams(lp);
            if (Environment.isRTL(getContext()))
                hsvPlans.postDelayed(() -> hsvPlans.fullScroll(View.FOCUS_RIGHT), 100);
        }
        // In RTL the row is scrolled fully right after 100 ms, once the added items can be laid
        // out, so the first plan starts visible at the right edge.
        if (getContext() != null && Environment.isRTL(getContext()))
            hsvPlans.postDelayed(() -> hsvPlans.fullScroll(View.FOCUS_RIGHT), 100);
    }

    /**
     * Each listener reads its item from the tapped view's tag. A view without a tag yields null,
     * which the open methods ignore.
     */
    private final View.OnClickListener clickListenerEshopPlan = view -> openEshopPlan((EshopPlan) view.getTag());

    private final View.OnClickListener clickListenerTrackOrders = view -> openTrackOrders();

    private final View.OnClickListener clickListenerTrendingDevices = view -> openTrendingDevices();

    private final View.OnClickListener clickListenerDeals = view -> openDeals();

    private final View.OnClickListener clickListenerCart = view -> openCart();

    /**
     * Relies on the deal adapter tagging each clickable view with its EshopDeal.
     */
    private final View.OnClickListener clickListenerDealButton = view -> openDeal((EshopDeal) view.getTag());

    /**
     * Relies on the device adapter tagging each clickable view with its EshopDevice.
     */
    private final View.OnClickListener clickListenerDevice = view -> openDevice((EshopDevice) view.getTag());

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * These FragmentBase hooks are left empty, so nothing is saved or restored. A new instance
     * starts with null data and fetches again, while a reused instance redraws from its cache.
     */
    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedState) {

    }

    @Override
    protected void onRefreshNeeded() {

    }

    /**
     * Plans of type "native" (compared in lower case) open through
     * ActivityMainScreen.openNativeScreen with vivaProfile, and only when that activity is the
     * host. Under any other host nothing opens, but the selection is still tracked. Other types
     * open the web view, started from the activity, so the result goes to the activity rather than
     * to this fragment.
     */
    private void openEshopPlan(EshopPlan plan) {
        if (plan == null || getActivity() == null || getContext() == null)
            return;
        if ("native".equals(plan.getType().toLowerCase())) {
            if(getActivity() instanceof ActivityMainScreen) {
                ActivityMainScreen activityMainScreen = (ActivityMainScreen) requireActivity();
                activityMainScreen.openNativeScreen(plan.getUrl(), vivaProfile);
            }
        } else {
            Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
            intent.putExtra("url", plan.getUrl());
            intent.putExtra("title", plan.getText());
            requireActivity().startActivityForResult(intent, 2001);
        }
        Analytics.with(getActivity()).track("Plan Selected",
                new Properties().putValue("label", plan.getText()));
    }

    /**
     * Taps while data is null only trigger a reload, and the tap itself is dropped, so the user
     * has to tap again once the shop has loaded.
     */
    public void openCart() {
        if (data == null) {
            loadData();
            return;
        }
        if (getContext() != null)
            Analytics.with(getContext()).track("Cart Clicked");
        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", data.cartLink);
        intent.putExtra("title", getString(R.string.eshop_mycart));
        // Request code 2001 is shared by every web view launch. onActivityResult here only passes
        // results to the superclass.
        startActivityForResult(intent, 2001);
    }

    /**
     * This, openTrendingDevices and openDeals follow the openCart pattern, but they track their
     * event after launching. The link comes from the cached home result.
     */
    private void openTrackOrders() {
        if (data == null) {
            loadData();
            return;
        }
        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", data.ordersLink);
        intent.putExtra("title", getString(R.string.eshop_myorders));
        startActivityForResult(intent, 2001);
        if (getContext() != null)
            Analytics.with(getContext()).track("Track Your Orders Clicked",
                    new Properties().putValue("location", "App Online Shop"));
    }

    /**
     * Shares the "View All Clicked" event with openDeals; the label property tells the two apart.
     */
    private void openTrendingDevices() {
        if (data == null) {
            loadData();
            return;
        }
        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", data.allDevicesLink);
        intent.putExtra("title", getString(R.string.eshop_devices));
        startActivityForResult(intent, 2001);
        if (getContext() != null)
            Analytics.with(getContext()).track("View All Clicked",
                    new Properties().putValue("label", "Trending Devices"));
    }

    private void openDeals() {
        if (data == null) {
            loadData();
            return;
        }
        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", data.allDealsLink);
        intent.putExtra("title", getString(R.string.eshop_deals));
        startActivityForResult(intent, 2001);
        if (getContext() != null)
            Analytics.with(getContext()).track("View All Clicked",
                    new Properties().putValue("label", "Deals"));
    }

    /**
     * This and openDevice do not need the cached result: each uses the link and title carried by
     * the tapped item itself.
     */
    private void openDeal(EshopDeal deal) {
        if (deal == null)
            return;
        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", deal.getButtonLink());
        intent.putExtra("title", deal.getTitle());
        startActivityForResult(intent, 2001);
    }

    private void openDevice(EshopDevice device) {
        if (device == null)
            return;
        Intent intent = new Intent(getActivity(), ActivitySTCWebView.class);
        intent.putExtra("url", device.getUrl());
        intent.putExtra("title", device.getTitle());
        startActivityForResult(intent, 2001);
    }
}
