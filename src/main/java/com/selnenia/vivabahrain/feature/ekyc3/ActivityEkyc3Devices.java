/*
 * Shows the device catalogue step as a two-column grid, with a horizontal category bar and a brand
 * and offers filter. On start it reads optional category, brand, brand id and search extras from
 * the intent, shows placeholder rows, and asks the shared Ekyc3DataHandler singleton to load
 * devices. The load callback builds the category bar, picks a category and hands off to
 * deviceCategoryClicked, which filters through getFilteredDevices and renders through
 * displayDevices. Rendering adds the first 20 devices at once and the rest in posted batches,
 * guarded by a timestamp tag so that a newer list stops older batches. The selectedCategory,
 * selectedFilter and offers fields and their active copies carry the user's choices between the
 * category bar, the filter sheet and the loader, and tapping a card stores the device on the order
 * and opens the configuration step.
 */
package com.selnenia.vivabahrain.feature.ekyc3;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.VivaAppClass;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc3.base.Ekyc3ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.ekyc3.element.BottomSheetDialogDeviceFilter;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceBrand;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceCategory;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceConfiguration;
import com.selnenia.vivabahrain.feature.ekyc3.model.Ekyc3Data;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.google.gson.JsonArray;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

/**
 * Activity for step 1 of the flow. sessionID, handler, deviceOrder, vivaProfile and the dialog and
 * analytics helpers used below are inherited from Ekyc3ActivityBase.
 */
public class ActivityEkyc3Devices extends Ekyc3ActivityBase {

    /**
     * Holds the rendered device rows. Its tag stores the timestamp of the latest displayDevices
     * call, which pending batches compare against.
     */
    protected LinearLayout llDevices;
    protected LinearLayout llCategories;
    protected NestedScrollView nsvContent;

    /**
     * Clears the devices held by the Ekyc3DataHandler singleton when this screen is destroyed,
     * because that singleton's state outlives the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Ekyc3DataHandler.getInstance().clearDevices();
    }

    @Override
    protected int getCurrentStep() {
        return 1;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc3_devices;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.ekyc3_devices_selectdevice;
    }

    @Override
    protected void onPostCreate() {
        // The views must be bound before showSkeletons runs, since it uses llDevices. The
        // placeholders are shown with the category bar hidden until the first load returns.
        loadComponents();
        initialize();

        showSkeletons(false);

        DeviceCategory selectedDeviceCategory = getIntent().getParcelableExtra("DeviceCategory");
        DeviceBrand selectedDeviceBrand = getIntent().getParcelableExtra("DeviceBrand");
        String searchTxt = getIntent().getStringExtra("SEARCH");
        String brandId = getIntent().getStringExtra("BRAND_ID");

        // A brand passed in the intent preselects the filter name at once. Otherwise a BRAND_ID
        // extra is forwarded, and its name is resolved in the load callback.
        if (selectedDeviceBrand != null) {
            activeSelectedFilter = selectedFilter = selectedDeviceBrand.getName();
        }

        loadDevices(searchTxt, true, selectedDeviceCategory, selectedDeviceBrand != null ? selectedDeviceBrand.getId() : brandId);
    }

    /**
     * Handles failures reported through the base data callback. Results that preProcessResult
     * consumes stop here. A failed result shows its API error or a failure dialog, and any other
     * result shows the generic error string. Each path passes finish as the dialog callback.
     */
    @Override
    public <T> void onError(DataResult result, Class<T> clazz, String tag) {
        if (preProcessResult(result))
            return;

        if (result.failed()) {
            if (result.failedWithApiError()) {
                displayApiError(result.getApiError(), this::finish);
            } else {
                displayErrorDialog(result, this::finish);
            }
        } else {
            displayErrorDialog(R.string.err_generic, this::finish);
        }
    }

    private void loadComponents() {
        llDevices = findViewById(R.id.llDevices);
        llCategories = findViewById(R.id.llDeviceCategories);
        nsvContent = findViewById(R.id.nsvContent);
    }

    protected void initialize() {
        findViewById(R.id.ivDevicesFilter).setOnClickListener(clickListenerDeviceFilter);
    }

    /**
     * Replaces the device list with two placeholder rows of two cards each, and hides the empty
     * state and the filter bar. With showCategories false the category bar is hidden too. Category
     * taps pass true, so the bar stays while a new category loads.
     */
    private void showSkeletons(boolean showCategories) {
        if (!showCategories) {
            findViewById(R.id.viewDeviceCategories).setVisibility(View.GONE);
        }
        hideDeviceFilter();
        llDevices.setVisibility(View.VISIBLE);
        findViewById(R.id.ivNoDevices).setVisibility(View.GONE);
        findViewById(R.id.txtNoDevices).setVisibility(View.GONE);

        llDevices.removeAllViews();
        View v = getLayoutInflater().inflate(R.layout.view_ekyc3_devices_skeletonrow, null);

        View viewDevice1 = v.findViewById(R.id.viewDevice1);
        View viewDevice2 = v.findViewById(R.id.viewDevice2);

        ((SkeletonLayout) viewDevice1.findViewById(R.id.skeletonDevice)).showSkeleton();
        ((SkeletonLayout) viewDevice1.findViewById(R.id.skeletonDeviceBrand)).showSkeleton();
        ((SkeletonLayout) viewDevice1.findViewById(R.id.skeletonDeviceName)).showSkeleton();
        ((SkeletonLayout) viewDevice1.findViewById(R.id.skeletonDevicePrice)).showSkeleton();

        ((SkeletonLayout) viewDevice2.findViewById(R.id.skeletonDevice)).showSkeleton();
        ((SkeletonLayout) viewDevice2.findViewById(R.id.skeletonDeviceBrand)).showSkeleton();
        ((SkeletonLayout) viewDevice2.findViewById(R.id.skeletonDeviceName)).showSkeleton();
        ((SkeletonLayout) viewDevice2.findViewById(R.id.skeletonDevicePrice)).showSkeleton();

        llDevices.addView(v);

        v = getLayoutInflater().inflate(R.layout.view_ekyc3_devices_skeletonrow, null);

        viewDevice1 = v.findViewById(R.id.viewDevice1);
        viewDevice2 = v.findViewById(R.id.viewDevice2);

        ((SkeletonLayout) viewDevice1.findViewById(R.id.skeletonDevice)).showSkeleton();
        ((SkeletonLayout) viewDevice1.findViewById(R.id.skeletonDeviceBrand)).showSkeleton();
        ((SkeletonLayout) viewDevice1.findViewById(R.id.skeletonDeviceName)).showSkeleton();
        ((SkeletonLayout) viewDevice1.findViewById(R.id.skeletonDevicePrice)).showSkeleton();

        ((SkeletonLayout) viewDevice2.findViewById(R.id.skeletonDevice)).showSkeleton();
        ((SkeletonLayout) viewDevice2.findViewById(R.id.skeletonDeviceBrand)).showSkeleton();
        ((SkeletonLayout) viewDevice2.findViewById(R.id.skeletonDeviceName)).showSkeleton();
        ((SkeletonLayout) viewDevice2.findViewById(R.id.skeletonDevicePrice)).showSkeleton();

        llDevices.addView(v);
    }

    /**
     * Requests devices for a category (a null id means no category) and an optional search text.
     * The handler answers on the listener with the category id the data belongs to.
     */
    private void loadDevices(String search, boolean forceLoad, DeviceCategory selectedDeviceCategory, String brandId) {
        Ekyc3DataHandler.getInstance().loadDevices(sessionID, forceLoad, selectedDeviceCategory == null ? null :
                selectedDeviceCategory.getId(), search, this, new Ekyc3DataHandler.IDevicesLoadListener() {

            @Override
            public void onSuccess(Ekyc3Data data, String categoryId) {
                // A response for a different category than selectedCategory is dropped. This way a
                // slow answer for an earlier tap cannot overwrite the current list.
                if (selectedCategory != null && !Objects.equals(categoryId, selectedCategory))
                    return;
                // Maps the brand id to a name through the handler once data has arrived, and makes
                // that name both the chosen and the active filter.
                if (brandId != null) {
                    selectedFilter = Ekyc3DataHandler.getInstance().getBrandName(brandId);
                    activeSelectedFilter = selectedFilter;
                }
                // No category was passed, or the passed one is not in the loaded list. Without a
                // search, displayDeviceCategories fills selectedCategory with the first category
                // by sort order if it was still null. The bar is then hidden and the load is
                // repeated for that category, whose answer takes the normal path below.
                if (selectedDeviceCategory == null || !matchSelectedCategory(selectedDeviceCategory)) {
                    if (search == null) {
                        displayDeviceCategories(selectedDeviceCategory, search);
                        findViewById(R.id.viewDeviceCategories).setVisibility(View.GONE);

                        if (selectedCategory != null) {
                            // The placeholder DeviceCategory uses the id as its name as well. Only
                            // getId is read from it in this class.
                            DeviceCategory defaultDeviceCategory = new DeviceCategory(selectedCategory, selectedCategory, "");
                            loadDevices(search, true, defaultDeviceCategory, brandId);
                            return;
                        }
                    }
                }
                // Rebuilds the bar and gets the chip to select: the chip matching the passed
                // category, or, without a search, the first in sort order. With a chip,
                // deviceCategoryClicked highlights it and shows the filtered list. With none, the
                // bar is hidden and every loaded device is shown unfiltered.
                View viewDeviceCategory = displayDeviceCategories(selectedDeviceCategory, search);
                if (viewDeviceCategory != null) {
                    TextView txtDeviceCategory = viewDeviceCategory.findViewById(R.id.txtCategory);
                    deviceCategoryClicked(txtDeviceCategory, categoryId);
                } else {
                    displayDevices(Ekyc3DataHandler.getInstance().getAllDevices());
                }
            }

            // Both listener error callbacks do nothing, so the screen keeps whatever it currently
            // shows, placeholders included.
            @Override
            public void onError() {
            }

            @Override
            public void onError(DataResult data) {
            }
        });
    }

    /**
     * Renders a list from scratch. Up to deviceMaxCount devices are added now in rows of two, and
     * the rest are added by displayMoreDevices in posted callbacks.
     */
    protected void displayDevices(ArrayList<Device> devices) {
        segmentEventLoad(selectedCategory);
        // Millisecond timestamp that marks this render. Batches posted by an earlier call compare
        // against it and do nothing once a newer call has replaced it.
        long tag = new Date().getTime();
        llDevices.setTag(tag);

        // Resetting deviceIndex makes displayMoreDevices start over for the new list.
        deviceIndex = 0;
        llDevices.removeAllViews();
        findViewById(R.id.ivNoDevices).setVisibility(View.GONE);
        findViewById(R.id.txtNoDevices).setVisibility(View.GONE);
        llDevices.setVisibility(View.VISIBLE);

        // deviceIdx walks the list and i counts the devices placed. A full row adds 2 to both, and
        // a last odd device adds 1 (deviceIdx goes +1, -1, +1), so the two stay equal. With 5
        // devices the rows are (0,1), (2,3), (4,empty) and deviceIndex ends at 5. With 45 devices
        // it ends at 20.
        int deviceIdx = deviceIndex, i = deviceIdx;
        for (; deviceIdx < Math.min(devices.size(), deviceIndex + deviceMaxCount); i++) {
            Device device1 = devices.get(deviceIdx);
            Device device2;
            deviceIdx++;
            if (deviceIdx < devices.size()) {
                device2 = devices.get(deviceIdx);
                i++;
            } else {
                device2 = null;
                deviceIdx--;
            }

            View row = getViewDeviceRow(device1, device2);
            llDevices.addView(row);
            deviceIdx++;
        }
        // deviceIndex is where the next batch starts. It stays 0 only when the list is empty.
        deviceIndex = i;

        // remaining pages are appended later, as long as the list was not replaced meanwhile
        for (int j = 0; j <= (devices.size() / deviceMaxCount); j++) {
            // Posts size/20 + 1 batches, each with a 1 ms delay, so they run as later handler
            // messages after this method returns. With 45 devices three are posted: the first adds
            // indices 20 to 39, the second adds 40 to 44, and the third finds deviceIndex equal to
            // the size and adds nothing.
            handler.postDelayed(() -> {
                if (tag == (Long) llDevices.getTag()) {
                    displayMoreDevices(devices);
                }
            }, 1);
        }

        // Both analytics calls receive the whole list, including devices that are not rendered
        // yet.
        ecomSegmentProductListViewed(selectedCategory, devices);
        adjustEventProductListviewed(devices);
    }

    /**
     * Index of the first device not yet rendered. displayDevices and displayMoreDevices share it,
     * and it is reset to 0 for each new list.
     */
    private int deviceIndex = 0;
    /**
     * Batch size. Because 20 is even, every batch after the first starts at an even index, so the
     * pairs match what a single pass would build.
     */
    private final int deviceMaxCount = 20;

    /**
     * Appends the next batch from deviceIndex using the same pairing as displayDevices. The early
     * return at 0 skips lists that rendered nothing. Once deviceIndex reaches the list size the
     * loop does not run and nothing changes.
     */
    private void displayMoreDevices(ArrayList<Device> devices) {
        if (deviceIndex == 0) return;
        int deviceIdx = deviceIndex, i = deviceIdx;
        for (; deviceIdx < Math.min(devices.size(), deviceIndex + deviceMaxCount); i++) {
            Device device1 = devices.get(deviceIdx);
            Device device2;
            deviceIdx++;
            if (deviceIdx < devices.size()) {
                device2 = devices.get(deviceIdx);
                i++;
            } else {
                device2 = null;
                deviceIdx--;
            }

            View row = getViewDeviceRow(device1, device2);
            llDevices.addView(row);
            deviceIdx++;
        }
        if (deviceIndex != i)
            deviceIndex = i;
    }

    protected void displayNoDevices() {
        // INVISIBLE rather than GONE keeps the list's space in the layout while the empty-state
        // image and text are shown.
        llDevices.setVisibility(View.INVISIBLE);
        llDevices.removeAllViews();
        findViewById(R.id.ivNoDevices).setVisibility(View.VISIBLE);
        findViewById(R.id.txtNoDevices).setVisibility(View.VISIBLE);
    }

    /**
     * Builds one row holding two card slots. A null second device hides the second slot with
     * INVISIBLE, so its space is kept and the first card stays in place.
     */
    private View getViewDeviceRow(Device device1, Device device2) {
        View v = getLayoutInflater().inflate(R.layout.view_ekyc3_devices_row, null);

        fillViewDevice(v.findViewById(R.id.viewDevice1), device1);

        if (device2 == null) {
            v.findViewById(R.id.viewDevice2).setVisibility(View.INVISIBLE);
        } else {
            fillViewDevice(v.findViewById(R.id.viewDevice2), device2);
        }

        return v;
    }

    /**
     * Fills one card from a Device. All three price views are hidden first, then shown by buy
     * option: the installment price for FULL_AND_INSTALLMENTS and INSTALLMENTS_ONLY, and the full
     * price for FULL_AND_INSTALLMENTS and FULL_ONLY. The first option therefore shows both.
     */
    private void fillViewDevice(View viewDevice, Device device) {
        ((TextView) viewDevice.findViewById(R.id.txtTitle)).setText(device.getName());
        ((TextView) viewDevice.findViewById(R.id.txtBrand)).setText(device.getManufacturer());

        // The tag label is shown only when the device has a tag. Its background is tinted with the
        // device's color string, which Color.parseColor rejects with IllegalArgumentException if
        // it cannot parse it.
        viewDevice.findViewById(R.id.txtTag).setVisibility(View.INVISIBLE);
        if (device.getTag() != null) {
            TextView txtTag = viewDevice.findViewById(R.id.txtTag);

            txtTag.setVisibility(View.VISIBLE);
            txtTag.setText(device.getTag());
            txtTag.getBackground().setColorFilter(Color.parseColor(device.getTagColor()), PorterDuff.Mode.SRC_ATOP);
        }

        // The Device is stored on the card so clickListenerDevice can read it back from the view
        // tag.
        viewDevice.findViewById(R.id.clDevice).setTag(device);
        viewDevice.findViewById(R.id.clDevice).setOnClickListener(clickListenerDevice);

        viewDevice.findViewById(R.id.txtContractualPrice).setVisibility(View.GONE);
        viewDevice.findViewById(R.id.clFullPrice).setVisibility(View.GONE);
        viewDevice.findViewById(R.id.txtOriginalFullPrice).setVisibility(View.GONE);
        // Currency prefix: the currency string followed by one space.
        String bhd = getString(R.string.eoa_devices_currency) + " ";
        if (device.getBuyOption().equals(Device.BuyOption.FULL_AND_INSTALLMENTS) ||
                device.getBuyOption().equals(Device.BuyOption.INSTALLMENTS_ONLY)) {

            viewDevice.findViewById(R.id.txtContractualPrice).setVisibility(View.VISIBLE);

            if (device.getMinInstallmentsPrice() != null) {
                String instAmount =
                        Environment.formatBigDecimal(device.getMinInstallmentsPrice(), 2).toPlainString();

                String fromInst = getString(R.string.eoa_devices_contract_period);
                // The text is prefix + amount + period text. The spans take a fixed offset of 3 as
                // the prefix length. For an amount of 12.50, characters 3 to 7 get 1.2x size and
                // bold, while the first 3 characters and the trailing period text are set to
                // normal. The emphasized range only lines up with the amount while the prefix is 3
                // characters long.
                SpannableString instPriceSpannable = new SpannableString(bhd + instAmount + fromInst);
                instPriceSpannable.setSpan(new RelativeSizeSpan(1.2f), 3, instAmount.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                instPriceSpannable.setSpan(new StyleSpan(Typeface.BOLD), 3, instAmount.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                instPriceSpannable.setSpan(new StyleSpan(Typeface.NORMAL), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                instPriceSpannable.setSpan(new StyleSpan(Typeface.NORMAL), instPriceSpannable.length() - fromInst.length(), instPriceSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((TextView) viewDevice.findViewById(R.id.txtContractualPrice)).setText(instPriceSpannable);
            } else {
                ((TextView) viewDevice.findViewById(R.id.txtContractualPrice)).setText("-");
            }

        }
        if (device.getBuyOption().equals(Device.BuyOption.FULL_AND_INSTALLMENTS) ||
                device.getBuyOption().equals(Device.BuyOption.FULL_ONLY)) {

            viewDevice.findViewById(R.id.clFullPrice).setVisibility(View.VISIBLE);

            // The full price is read from the configuration returned by
            // getMinRetailPriceConfiguration. It is shown as retail price plus its VAT amount,
            // formatted to 2 places, or "-" when there is no configuration.
            DeviceConfiguration config = device.getMinRetailPriceConfiguration();

            if (config != null) {
                ((TextView) viewDevice.findViewById(R.id.txtFullPrice))
                        .setText(bhd + Environment.formatBigDecimal(
                                config.getRetailPrice().add(config.getRetailPriceVat()), 2).toPlainString());
            } else {
                ((TextView) viewDevice.findViewById(R.id.txtFullPrice)).setText("-");
            }

            // A struck-through original price is shown only when the configuration has one. Its
            // VAT is computed here as original times Environment.VAT rounded up to 3 decimals, for
            // example 1.23456 becomes 1.235, then added to the original and formatted to 2 places.
            if (config != null && config.getOriginalRetailPrice() != null) {
                viewDevice.findViewById(R.id.txtOriginalFullPrice).setVisibility(View.VISIBLE);
                String originalRetailPrice =
                        Environment.formatBigDecimal(config.getOriginalRetailPrice().add(
                                config.getOriginalRetailPrice().multiply(Environment.VAT).setScale(3, RoundingMode.UP)
                        ), 2).toPlainString();

                SpannableString originalRetailPriceSpannable = new SpannableString(bhd + originalRetailPrice);
                originalRetailPriceSpannable.setSpan(new StrikethroughSpan(), 0, originalRetailPriceSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((TextView) viewDevice.findViewById(R.id.txtOriginalFullPrice)).setText(originalRetailPriceSpannable);
            }

        }

        ImageView ivDevice = viewDevice.findViewById(R.id.ivDevice);
        // The old bitmap is cleared and Picasso loads with no placeholder, so the image view stays
        // empty until the image arrives.
        ivDevice.setImageBitmap(null);
        Picasso.get().load(device.getMainImage()).noPlaceholder().into(ivDevice);
    }

    /**
     * Returns true when some loaded category has the same id as the given one. It returns false
     * for null input or an empty category list, and it iterates over a shallow copy of the
     * handler's list.
     */
    private boolean matchSelectedCategory(DeviceCategory selectedDeviceCategory) {
        ArrayList<DeviceCategory> deviceCategories =
                (ArrayList<DeviceCategory>) Ekyc3DataHandler.getInstance().getDeviceCategories().clone();
        for (DeviceCategory deviceCategory : deviceCategories) {
            if (selectedDeviceCategory != null && selectedDeviceCategory.getId().equals(deviceCategory.getId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds the category bar and returns the chip to select, or null. When it returns null, the
     * bar and its separator are hidden.
     */
    private View displayDeviceCategories(DeviceCategory selectedDeviceCategory, String search) {
        View viewDevicesCategories = findViewById(R.id.viewDeviceCategories);
        viewDevicesCategories.setVisibility(View.VISIBLE);

        llCategories.removeAllViews();

        View viewDeviceCategory = null;
        // Sorting a shallow copy leaves the handler's own list in its original order.
        ArrayList<DeviceCategory> deviceCategories =
                (ArrayList<DeviceCategory>) Ekyc3DataHandler.getInstance().getDeviceCategories().clone();

        // Comparator.comparingInt needs API 24, so older devices use an equivalent lambda. Both
        // sort by sortOrder ascending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Collections.sort(deviceCategories, Comparator.comparingInt(DeviceCategory::getSortOrder));
        } else {
            Collections.sort(deviceCategories, (deviceCategory, t1) -> Integer.compare(deviceCategory.getSortOrder(), t1.getSortOrder()));
        }

        for (DeviceCategory deviceCategory : deviceCategories) {
            View view = getDeviceCategoryView(deviceCategory);
            // && binds tighter than ||. A chip is chosen if its id equals the passed category's,
            // or, when there is no search and nothing is chosen yet, if it comes first in sort
            // order. A matching chip later in the bar replaces that first-chip default, and with a
            // search only a match is chosen.
            if (selectedDeviceCategory != null && selectedDeviceCategory.getId().equals(deviceCategory.getId()) || viewDeviceCategory == null && search == null) {
                viewDeviceCategory = view;
            }
            // If no category is selected yet, the first category in sort order becomes
            // selectedCategory. An existing value is kept even if it is not in the list.
            selectedCategory = selectedCategory == null ? deviceCategory.getId() : selectedCategory;

            llCategories.addView(view);
        }

        HorizontalScrollView hsvPaymentTypes = findViewById(R.id.hsvDeviceCategories);
        if (viewDeviceCategory != null) {
            View finalViewPaymentType = viewDeviceCategory;
            // Posted so the chip has been laid out and has real positions. In RTL the bar scrolls
            // to the chip's right edge minus the scroll view's right. In LTR it scrolls to the
            // chip's left edge minus half its width, relative to the scroll view's left. The
            // scroll is animated over 375 ms.
            hsvPaymentTypes.post(() -> {
                ObjectAnimator animationX1 = ObjectAnimator.ofInt(hsvPaymentTypes, "scrollX", Environment.isRTL(this) ?
                        finalViewPaymentType.getRight() - hsvPaymentTypes.getRight() :
                        (finalViewPaymentType.getLeft() - finalViewPaymentType.getWidth() / 2) - hsvPaymentTypes.getLeft());
                animationX1.setDuration(375);
                animationX1.start();
            });
        } else {
            viewDevicesCategories.setVisibility(View.GONE);
            findViewById(R.id.viewCategoriesSeperator).setVisibility(View.GONE);
        }

        return viewDeviceCategory;
    }

    /**
     * Each chip starts in the unselected style. Its text view carries the category id as its tag,
     * which clickListenerDeviceCategory reads back.
     */
    private View getDeviceCategoryView(DeviceCategory deviceCategory) {
        View view = getLayoutInflater().inflate(R.layout.item_ekyc3_devices_category, null);
        TextView txtDeviceCategory = view.findViewById(R.id.txtCategory);
        txtDeviceCategory.setText(deviceCategory.getName());
        txtDeviceCategory.setTag(deviceCategory.getId());
        txtDeviceCategory.setOnClickListener(clickListenerDeviceCategory);
        txtDeviceCategory.setBackgroundResource(R.drawable.ripple_item_category_off);
        txtDeviceCategory.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        return view;
    }

    /**
     * Updates the filter bar text with a brand and a count. A brand is recorded as both the chosen
     * and the active filter. Null clears only the active filter, keeps selectedFilter, and shows
     * the all-brands text.
     */
    private void setDevicesFilter(String brand, int size) {
        if (brand != null) {
            selectedFilter = brand;
            activeSelectedFilter = selectedFilter;
        } else {
            activeSelectedFilter = null;
        }

        String filter = brand == null ? String.format(getString(R.string.ekyc3_devices_filter_allbrands), size) :
                String.format(getString(R.string.ekyc3_devices_filter_value), brand, size);

        ((TextView) findViewById(R.id.txtDevicesFilterValue)).setText(filter);
    }

    /**
     * Returns a category's devices, narrowed by brand (a case-insensitive match on manufacturer)
     * and, when filters is true, to devices with an offer. The bar first shows the brand with the
     * full category count, then is corrected to the size of the result.
     */
    protected ArrayList<Device> getFilteredDevices(String selectedCategory, String brand, boolean filters, boolean isFilterClicked) {

        ArrayList<Device> allDevices = Ekyc3DataHandler.getInstance().getDevices(selectedCategory);
        setDevicesFilter(brand, allDevices.size());

        showDeviceFilter();

        ArrayList<Device> devices;
        // Without a brand, the result is either the offer devices or the category list itself,
        // returned without copying.
        if (brand == null) {
            if (filters) {
                devices = new ArrayList<>();
                for (Device device : allDevices) {
                    if (device.hasOffer()) {
                        devices.add(device);
                    }
                }
                setDevicesFilter(null, devices.size());
            } else {
                return allDevices;
            }
        } else {
            devices = new ArrayList<>();

            // Brand with offers. activeOffersOnly is set inside the loop, so it changes only when
            // the category has at least one device.
            if (filters) {
                for (Device device : allDevices) {
                    if (device.getManufacturer().equalsIgnoreCase(brand)) {
                        if (device.hasOffer()) {
                            devices.add(device);
                        }
                    }
                    activeOffersOnly = true;
                }
                // With isFilterClicked, an empty brand-plus-offer result falls back to all devices
                // of that brand and clears activeOffersOnly.
                if (isFilterClicked) {
                    if (devices.isEmpty()) {
                        for (Device device : allDevices) {
                            if (device.getManufacturer().equalsIgnoreCase(brand)) {
                                devices.add(device);
                            }
                        }
                        activeOffersOnly = false;
                    }
                }
            } else {
                for (Device device : allDevices) {
                    if (device.getManufacturer().equalsIgnoreCase(brand)) {
                        devices.add(device);
                    }
                }
            }
            // With isFilterClicked, a brand that still matches nothing while the category has
            // devices returns the whole category and shows the all-brands text.
            if (isFilterClicked && devices.isEmpty() && !allDevices.isEmpty()) {
                setDevicesFilter(null, allDevices.size());
                return allDevices;
            }
            setDevicesFilter(brand, devices.size());
        }

        return devices;
    }

    protected void showDeviceFilter() {
        findViewById(R.id.clDevicesFilter).setVisibility(View.VISIBLE);
    }

    protected void hideDeviceFilter() {
        findViewById(R.id.clDevicesFilter).setVisibility(View.GONE);
    }

    /**
     * Tracks the listing view with the brand filter and the category, using "all" for null.
     * user_type is a fixed "guest".
     */
    protected void segmentEventLoad(String selectedCategory) {
        Analytics.with(this)
                .track("eAPP - Device Listing Viewed",
                        new Properties()
                                .putValue("user_type", "guest")
                                .putValue("brand", selectedFilter == null ? "all" : selectedFilter)
                                .putValue("category", selectedCategory == null ? "all" : selectedCategory));
    }

    /**
     * Sends the product click, and sends nothing for a null device. The price is the device's
     * minimum retail price, or 0.0 when it is null.
     */
    protected void ecomSegmentProductClicked(String selectedCategoryId, Device device) {
        if (device == null)
            return;

        Properties p = getEcomSegmentDevice(selectedCategoryId, "", "",
                device.getMinRetailPrice() == null ? 0.0 : device.getMinRetailPrice().doubleValue(), "", device);

        // When LOGGING is on, the payload is written to the trace first. Any exception from
        // building the JSON or tracking is written to the trace rather than thrown to the click
        // handler.
        try {
            if (Environment.LOGGING)
                DataAccess.getInstance().writeTrace("'Product Clicked'\n" + p.toJsonObject().toString());
            Analytics.with(this)
                    .track("'Product Clicked'", p);
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
        }
    }

    protected void ecomSegmentProductListViewed(String selectedCategory, ArrayList<Device> devices) {
        // Null or empty lists return early, so no empty product list is sent.
        if (devices == null || devices.isEmpty())
            return;

        Properties properties = getEcomSegmentDeviceList(selectedCategory, devices);

        try {
            if (Environment.LOGGING)
                DataAccess.getInstance().writeTrace("Product List Viewed\n" + properties.toJsonObject().toString());
            Analytics.with(this).track("Product List Viewed", properties);
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
        }
    }

    /**
     * Builds the list payload: session, a fixed currency code, the advertising id from the app
     * class and an empty plan type. It adds one product per device. Products the helper returns as
     * null are left out, and putProducts is skipped when none remain.
     */
    protected Properties getEcomSegmentDeviceList(String selectedCategory, ArrayList<Device> devices) {
        Properties properties = new Properties();
        properties.putValue("session_id", sessionID);
        properties.putValue("currency", "BHD");
        properties.putValue("adid", VivaAppClass.adid);
        properties.putValue("plan_type", "");

        ArrayList<Properties.Product> items = new ArrayList<>();
        for (Device device : devices) {
            Properties.Product product = getEcomSegmentDeviceProduct(selectedCategory, 0, "", "",
                    "", device.getMinRetailPrice() == null ? 0.0 : device.getMinRetailPrice().doubleValue(), "", device);

            if (product != null) {
                items.add(product);
            }

            // Each listed device gets position 0, the same 0 passed to the product helper.
            device.setPosition(0);
        }

        if (!items.isEmpty()) {
            try {
                properties.putProducts(items.toArray(new Properties.Product[0]));
            } catch (Exception e) {
                DataAccess.getInstance().writeTrace(e);
            }
        }

        return properties;
    }

    /**
     * First sets Adjust global callback and partner parameters, which the SDK also attaches to
     * later events. It then tracks the list-viewed event, with the same item data as both partner
     * and callback parameters. The user number is sent as a SHA-256 hash of the username and the
     * email hash as an empty string.
     */
    private void adjustEventProductListviewed(ArrayList<Device> devices) {
        setAdjustGlobalCallbackParameters(vivaProfile.getUsername());
        Adjust.addGlobalCallbackParameter("item_id", getProductListingIds(devices));
        Adjust.addGlobalCallbackParameter("item_category", getProductListingCategories(devices));
        setAdjustGlobalPartnerParameters(vivaProfile.getUsername(), vivaProfile.isLoggedIn() ? "loggedin" : "Guest");
        Adjust.addGlobalPartnerParameter("item_id", getProductListingIds(devices));
        Adjust.addGlobalPartnerParameter("item_category", getProductListingCategories(devices));

        // product list viewed event
        AdjustEvent adjustEvent = new AdjustEvent("8y34l0");

        // Each item value is a JSON array string covering the whole list, in list order.
        adjustEvent.addPartnerParameter("item_id", getProductListingIds(devices));
        adjustEvent.addPartnerParameter("item_name", getProductListingNames(devices));
        adjustEvent.addPartnerParameter("user_id", vivaProfile.getUsername());
        adjustEvent.addPartnerParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        adjustEvent.addPartnerParameter("user_email_hashed", "");
        adjustEvent.addPartnerParameter("item_category", getProductListingCategories(devices));
        adjustEvent.addPartnerParameter("content_type", "devices");
        adjustEvent.addPartnerParameter("quantity", getProductListingQuantities(devices));

        adjustEvent.addCallbackParameter("item_id", getProductListingIds(devices));
        adjustEvent.addCallbackParameter("item_name", getProductListingNames(devices));
        adjustEvent.addCallbackParameter("user_id", vivaProfile.getUsername());
        adjustEvent.addCallbackParameter("user_number_hashed", Environment.sha256(vivaProfile.getUsername()));
        adjustEvent.addCallbackParameter("user_email_hashed", "");
        adjustEvent.addCallbackParameter("item_category", getProductListingCategories(devices));
        adjustEvent.addCallbackParameter("content_type", "devices");
        adjustEvent.addCallbackParameter("quantity", getProductListingQuantities(devices));

        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Serializes each device's product id into a JSON array string in list order. An empty list
     * gives [].
     */
    private String getProductListingIds(ArrayList<Device> devices) {
        JsonArray ja = new JsonArray();
        for (Device device : devices) {
            ja.add(device.getProductId());
        }

        return ja.toString();
    }

    /**
     * Same as getProductListingIds, but with device names.
     */
    private String getProductListingNames(ArrayList<Device> devices) {
        JsonArray ja = new JsonArray();
        for (Device device : devices) {
            ja.add(device.getName());
        }

        return ja.toString();
    }

    /**
     * Same as getProductListingIds, but with each device's metadata category name.
     */
    private String getProductListingCategories(ArrayList<Device> devices) {
        JsonArray ja = new JsonArray();
        for (Device device : devices) {
            ja.add(device.getMetaDataCategoryName());
        }

        return ja.toString();
    }

    /**
     * Same as getProductListingIds, but with each device's stock, which is sent as the quantity.
     */
    private String getProductListingQuantities(ArrayList<Device> devices) {
        JsonArray ja = new JsonArray();
        for (Device device : devices) {
            ja.add(device.getStock());
        }

        return ja.toString();
    }

    /* CLICKERS ---------------------------------------------------------------------------------- */
    private final OnSingleClickListener clickListenerDevice = new OnSingleClickListener() {
        // Reads the Device stored on the card in fillViewDevice, opens it through deviceClicked,
        // then tracks the card click with the device name.
        @Override
        public void onPerformClick(View v) {
            Device device = ((Device) v.getTag());

            deviceClicked(device);

            Analytics.with(ActivityEkyc3Devices.this)
                    .track("EKYC - Device Card Clicked",
                            new Properties()
                                    .putValue("Label", device.getName()));
        }
    };

    /**
     * Category chip tap. Re-tapping the current category, compared ignoring case, does nothing.
     */
    private final View.OnClickListener clickListenerDeviceCategory = view -> {
        String catId = (String) view.getTag();

        if (catId.equalsIgnoreCase(ActivityEkyc3Devices.this.selectedCategory))
            return;

        // selectedCategory is set before loading, so the load callback accepts only this
        // category's response and drops earlier ones.
        selectedCategory = catId;
        TextView txtCategory;
        for (int i = 0; i < llCategories.getChildCount(); i++) {
            txtCategory = llCategories.getChildAt(i).findViewById(R.id.txtCategory);
            txtCategory.setBackgroundResource(R.drawable.ripple_item_category_off);
            txtCategory.setTextColor(ContextCompat.getColor(ActivityEkyc3Devices.this, R.color.colorsubtext));
        }

        view.setBackgroundResource(R.drawable.ripple_item_category_on);
        ((TextView) view).setTextColor(ContextCompat.getColor(ActivityEkyc3Devices.this, R.color.colorwhite));

        // A synthetic category holding only the id, which is all loadDevices reads from it.
        DeviceCategory deviceCategory = new DeviceCategory(catId, catId, "");

        // Placeholders are shown only when the handler has no cached devices for the category.
        // Passing true keeps the category bar visible.
        if (!Ekyc3DataHandler.getInstance().areDevicesCached(deviceCategory.getId())) {
            showSkeletons(true);
        }

        // The load does not force a reload and passes no brand id, so the kept selectedFilter is
        // applied when the callback reaches deviceCategoryClicked.
        loadDevices(null, false, deviceCategory, null);

        Analytics.with(ActivityEkyc3Devices.this)
                .track("EKYC - Device Filter Selected",
                        new Properties()
                                .putValue("Label", view.getTag()));
    };

    /**
     * selectedCategory is the id of the category being shown. selectedFilter is the brand name
     * last chosen, applied whenever a category is shown.
     */
    protected String selectedCategory = null, selectedFilter = null;
    /**
     * offersOnly is the offers choice applied on category changes. activeOffersOnly is the state
     * handed back to the filter sheet.
     */
    protected boolean offersOnly = false, activeOffersOnly = false;
    /**
     * Brand handed to the filter sheet as the current one. It is null when all brands are shown.
     */
    protected String activeSelectedFilter = null;

    /**
     * Opens the filter sheet with the current category's device count, offer count and brand
     * filters, plus the active choices. Dismissing does nothing.
     */
    protected void deviceFilterClicked() {


        new BottomSheetDialogDeviceFilter(this)
                .display(Ekyc3DataHandler.getInstance().getCategoryDevicesCount(selectedCategory),
                        Ekyc3DataHandler.getInstance().getDeviceOffersCount(selectedCategory),
                        Ekyc3DataHandler.getInstance().getCategoryDevicesFilters(selectedCategory),
                        activeSelectedFilter, activeOffersOnly, new BottomSheetDialogDeviceFilter.IBottomSheetDialogDeviceFilter() {
                            @Override
                            public void onDismissed() {
                            }

                            @Override
                            public void onShow(String brand, boolean showOffersOnly) {

                                // On confirm the choices are stored first, so later category
                                // changes reuse them. The list is then filtered again with
                                // isFilterClicked false and shown, or replaced by the empty state.
                                offersOnly = showOffersOnly;
                                activeOffersOnly = offersOnly;
                                selectedFilter = brand;
                                activeSelectedFilter = selectedFilter;

                                ArrayList<Device> devices = getFilteredDevices(selectedCategory, brand, offersOnly, false);

                                if (devices.isEmpty()) {
                                    displayNoDevices();
                                } else {
                                    displayDevices(devices);
                                }
                            }
                        });
    }

    /**
     * Makes a category current: all chips are reset, and the list is filtered by the kept brand
     * and offers choice and shown, or replaced by the empty state. The given chip is highlighted
     * last.
     */
    protected void deviceCategoryClicked(TextView txtDeviceCategory, String deviceCategoryId) {
        selectedCategory = deviceCategoryId;

        TextView txtCategory;
        for (int i = 0; i < llCategories.getChildCount(); i++) {
            txtCategory = llCategories.getChildAt(i).findViewById(R.id.txtCategory);
            txtCategory.setBackgroundResource(R.drawable.ripple_item_category_off);
            txtCategory.setTextColor(ContextCompat.getColor(ActivityEkyc3Devices.this, R.color.colorsubtext));
        }

        ArrayList<Device> devices = getFilteredDevices(selectedCategory, selectedFilter, offersOnly, false);

        if (devices.isEmpty()) {
            displayNoDevices();
        } else {
            displayDevices(devices);
        }

        txtDeviceCategory.setBackgroundResource(R.drawable.ripple_item_category_on);
        txtDeviceCategory.setTextColor(ContextCompat.getColor(ActivityEkyc3Devices.this, R.color.colorwhite));
    }

    /**
     * Filter bar tap: opens the sheet and tracks the tap.
     */
    protected final OnSingleClickListener clickListenerDeviceFilter = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            deviceFilterClicked();
            Analytics.with(ActivityEkyc3Devices.this)
                    .track("EKYC - Filter Bar Clicked");
        }
    };

    /**
     * Sends the click event, stores the device as the order's selected device, and opens the
     * configuration step with that order.
     */
    protected void deviceClicked(Device device) {
        ecomSegmentProductClicked(selectedCategory, device);
        deviceOrder.setSelectedDevice(device);
        openEkyc3ActivityStep(ActivityEkyc3DeviceConfig.class, deviceOrder, 2111);
    }
}
