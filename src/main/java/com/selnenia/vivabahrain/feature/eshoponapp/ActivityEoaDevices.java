/*
 * Lists devices for the e-shop flow on top of the ekyc3 device list, adding header styling, a cart
 * icon with a pending-items badge, and filter and sort sheets. Filter, sort and category changes
 * each rebuild the list through getFilteredDevices, then reorder it with sortFilteredDevices.
 * Because each rebuild reads the selectedSort field, the chosen order carries over to later filter
 * and category changes. Tapping a device stores it in the shared deviceOrder and opens device
 * configuration. Segment event properties also get the user's base64 username as user_id.
 */
package com.selnenia.vivabahrain.feature.eshoponapp;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc3.ActivityEkyc3Devices;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.ekyc3.element.BottomSheetDialogDeviceFilter;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.element.BottomSheetDialogDeviceSort;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Collections;

public class ActivityEoaDevices extends ActivityEkyc3Devices {
    /**
     * Null means no sort chosen, and the list keeps the order getFilteredDevices returns. Only the
     * sort sheet changes this value.
     */
    private String selectedSort = null;

    @Override
    protected void initialize() {
        super.initialize();

        ((Toolbar) findViewById(R.id.toolbar)).setNavigationIcon(R.drawable.ic_toolbar_back);
        findViewById(R.id.appBarLayout).setBackgroundResource(R.color.colorPrimary);
        findViewById(R.id.clStepProgress).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txtToolbarTitle)).setTextColor(ContextCompat.getColor(this, R.color.colorwhite));

        // clickListenerDeviceFilter comes from the base class; the sort and cart listeners are
        // fields below, already set at construction before initialize attaches them.
        findViewById(R.id.llFilter).setOnClickListener(clickListenerDeviceFilter);
        findViewById(R.id.llSort).setOnClickListener(clickListenerDeviceSort);
        findViewById(R.id.ivCart).setOnClickListener(clickListenerCart);
        findViewById(R.id.ivCart).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recounted on every resume, so the badge reflects changes made in the cart or
        // configuration screens. A count above zero shows the badge; zero or less hides it.
        final int cartItems = EoaDataHandler.getInstance().getCartPendingItems();

        if (cartItems > 0) {
            findViewById(R.id.ivCartItems).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ivCartItems).setVisibility(View.GONE);
        }
    }

    @Override
    protected void showDeviceFilter() {
        // Does not call the base version; it only shows the combined sort-and-filter bar.
        // hideDeviceFilter, by contrast, runs the base version and then hides the bar.
        findViewById(R.id.clSortAndFilter).setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideDeviceFilter() {
        super.hideDeviceFilter();
        findViewById(R.id.clSortAndFilter).setVisibility(View.GONE);
    }

    final private View.OnClickListener clickListenerDeviceSort = view -> deviceSortClicked();

    final private View.OnClickListener clickListenerCart = view -> openCart();

    @Override
    protected Properties getEcomSegmentDeviceList(String selectedCategory, ArrayList<Device> devices) {
        Properties properties = super.getEcomSegmentDeviceList(selectedCategory, devices);
        // Adds user_id on top of the base properties; getEcomSegmentDevice does the same.
        properties.putValue("user_id", vivaProfile.getBase64Username());
        return properties;
    }

    @Override
    protected Properties getEcomSegmentDevice(String listType, String headerTitle, String contract, double price, String paymentTerm, Device device) {
        Properties properties = super.getEcomSegmentDevice(listType, headerTitle, contract, price, paymentTerm, device);
        properties.putValue("user_id", vivaProfile.getBase64Username());
        return properties;
    }

    private void openCart() {
        Intent intent = new Intent(this, ActivityEoaCart.class);
        intent.putExtra("CAN_GO_BACK", true);
        // The cart opens with a new, empty DeviceOrder rather than the current selection, under
        // request code 2127.
        openEkyc3ActivityStep(intent, new DeviceOrder(), 2127);
    }

    @Override
    protected void deviceClicked(Device device) {
        ecomSegmentProductClicked(selectedCategory, device);
        // Writes the tapped device into the shared deviceOrder before opening configuration under
        // request code 2128, so the next screen receives it.
        deviceOrder.setSelectedDevice(device);
        openEkyc3ActivityStep(ActivityEoaDeviceConfig.class, deviceOrder, 2128);
    }

    @Override
    protected void deviceFilterClicked() {
        // Named in full because the imported BottomSheetDialogDeviceFilter is the ekyc3 one, used
        // only for its callback interface. The active filter and offers flag passed in preselect
        // the sheet.
        new com.selnenia.vivabahrain.feature.eshoponapp.element.BottomSheetDialogDeviceFilter(this).display(
                Ekyc3DataHandler.getInstance().getCategoryDevicesCount(selectedCategory),
                Ekyc3DataHandler.getInstance().getDeviceOffersCount(selectedCategory),
                Ekyc3DataHandler.getInstance().getCategoryDevicesFilters(selectedCategory),
                activeSelectedFilter,
                activeOffersOnly,
                new BottomSheetDialogDeviceFilter.IBottomSheetDialogDeviceFilter() {
                    @Override
                    public void onShow(String selectedBrand, boolean offersOnly) {
                        // Both the working and the active copies are updated; the active ones
                        // preselect the sheet the next time it opens.
                        ActivityEoaDevices.this.offersOnly = offersOnly;
                        ActivityEoaDevices.this.activeOffersOnly = offersOnly;
                        selectedFilter = selectedBrand;
                        activeSelectedFilter = selectedBrand;
                        final ArrayList<Device> list = getFilteredDevices(selectedCategory, selectedBrand, offersOnly, false);
                        // The stored sort is reapplied so filtering does not lose the order the
                        // user picked.
                        sortFilteredDevices(list, selectedSort);

                        // An empty result shows the no-devices state; otherwise the list is shown
                        // and scrolled back to the top.
                        if (list.size() == 0) {
                            displayNoDevices();
                        } else {
                            displayDevices(list);
                            scrollToTop();
                        }
                    }

                    @Override
                    public void onDismissed() {
                    }
                }
        );
    }

    @Override
    protected void deviceCategoryClicked(TextView textView, String category) {
        selectedCategory = category;

        // Every category chip is reset to the off style first, then only the tapped one is
        // highlighted at the end. Each child is expected to contain a txtCategory TextView.
        for (int i = 0; i < llCategories.getChildCount(); i++) {
            TextView tv = (TextView) llCategories.getChildAt(i).findViewById(R.id.txtCategory);
            tv.setBackgroundResource(R.drawable.ripple_item_category_off);
            tv.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        }

        // Keeps the current brand filter and offers flag across category changes. Unlike the
        // filter and sort paths, this path does not scroll to the top.
        final ArrayList<Device> list = getFilteredDevices(category, selectedFilter, offersOnly, false);
        sortFilteredDevices(list, selectedSort);

        if (list.isEmpty()) {
            displayNoDevices();
        } else {
            displayDevices(list);
        }

        textView.setBackgroundResource(R.drawable.ripple_item_category_on);
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
    }

    @Override
    protected void segmentEventLoad(String selectedCategory) {
        // A null brand or category is reported as "all".
        Analytics.with(this).track("eAPP - Device Listing Viewed", new Properties()
                .putValue("user_type", "login")
                .putValue("brand", (selectedFilter == null) ? "all" : selectedFilter)
                .putValue("category", (selectedCategory == null) ? "all" : selectedCategory)
        );
    }

    private void deviceSortClicked() {
        new BottomSheetDialogDeviceSort(this).display(
                 selectedSort,
                new BottomSheetDialogDeviceSort.IBottomSheetDialogDeviceSort() {
                    @Override
                    public void onShow(String selectedSort) {
                        // The parameter shadows the field, so the field is set explicitly for
                        // later filter and category rebuilds to use.
                        ActivityEoaDevices.this.selectedSort = selectedSort;
                        final ArrayList<Device> list = getFilteredDevices(selectedCategory, selectedFilter, offersOnly, false);
                        sortFilteredDevices(list, selectedSort);

                        if (list.size() == 0) {
                            displayNoDevices();
                        } else {
                            displayDevices(list);
                            scrollToTop();
                        }
                    }

                    @Override
                    public void onDismissed() {
                    }
                }
        );
    }

    private void sortFilteredDevices(ArrayList<Device> list, String sort) {
        // Null is mapped to "" because a switch on a null String throws NullPointerException.
        if (sort == null) {
            sort = "";
        }
        // "" or any unrecognised value matches no case and leaves the list unchanged.
        switch (sort) {
            case "FEATURED":
                // Comparing o2 against o1 puts devices with an offer first. Collections.sort is
                // stable, so order inside each group is kept.
                Collections.sort(list, (o1, o2) -> Boolean.compare(o2.hasOffer(), o1.hasOffer()));
                break;

            case "MONTHLY_ASC":
                // Ascending by minimum instalment price; the DESC case swaps operands and uses the
                // descending-sort getter.
                Collections.sort(list, (o1, o2) -> o1.getMinInstallmentsPriceForAscendingSort().compareTo(o2.getMinInstallmentsPriceForAscendingSort()));
                break;

            case "MONTHLY_DESC":
                Collections.sort(list, (o1, o2) -> o2.getMinInstallmentsPriceForDescendingSort().compareTo(o1.getMinInstallmentsPriceForDescendingSort()));
                break;

            case "UPFRONT_ASC":
                Collections.sort(list, (o1, o2) -> o1.getMinRetailPriceForAscendingSort().compareTo(o2.getMinRetailPriceForAscendingSort()));
                break;

            case "UPFRONT_DESC":
                Collections.sort(list, (o1, o2) -> o2.getMinRetailPriceForDescendingSort().compareTo(o1.getMinRetailPriceForDescendingSort()));
                break;

            case "NAME_ATOZ":
                // Case-insensitive, so "apple" sorts before "Banana".
                Collections.sort(list, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
                break;

            case "NAME_ZTOA":
                Collections.sort(list, (o1, o2) -> o2.getName().compareToIgnoreCase(o1.getName()));
                break;
        }
    }

    private void scrollToTop() {
        // Posted so the scroll runs after the current message, once the new list has been handed
        // to the view. It animates scrollY to 0 over 375 ms instead of jumping.
        nsvContent.post(() -> {
            final ObjectAnimator anim = ObjectAnimator.ofInt(nsvContent, "scrollY", 0);
            anim.setDuration(375);
            anim.start();
        });
    }
}
