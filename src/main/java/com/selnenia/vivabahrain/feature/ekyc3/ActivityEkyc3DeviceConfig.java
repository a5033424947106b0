/*
 * Runs the device configuration step of the order flow. It shows a device's gallery and header,
 * then leads the user through a chain of choices: storage, colour (with bundle colours), full or
 * instalment payment, instalment term, plan and number. It ends by adding the order to the cart.
 * The selection fields hold the current path. Each select step first resets the levels below it,
 * so changing an earlier choice clears later ones and hides their sections. Click listeners undo
 * sibling selections at once and post the real selection after DEFAULT_DELAY on the inherited
 * handler. The device comes from deviceOrder, or is fetched by ID through Ekyc3DataHandler.
 */
package com.selnenia.vivabahrain.feature.ekyc3;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager2.widget.ViewPager2;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.VivaAppClass;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.ekyc2.base.Ekyc2ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogOtherNumbers;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimTypeCard;
import com.selnenia.vivabahrain.feature.ekyc3.base.Ekyc3ActivityBase;
import com.selnenia.vivabahrain.feature.ekyc3.data.AdapterDeviceImage;
import com.selnenia.vivabahrain.feature.ekyc3.data.Ekyc3DataHandler;
import com.selnenia.vivabahrain.feature.ekyc3.element.BottomSheetDialogdeviceConfigFeatures;
import com.selnenia.vivabahrain.feature.ekyc3.model.BundleDevice;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceColor;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceConfiguration;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceOrder;
import com.selnenia.vivabahrain.feature.ekyc3.model.InstallmentOption;
import com.selnenia.vivabahrain.feature.eshoponapp.bundles.ui.SheetBundledDevice;
import com.selnenia.vivabahrain.feature.eshoponapp.element.SheetDeviceEsimActivation;
import com.selnenia.vivabahrain.feature.eshoponapp.lib.ViewEoaDevicePlanSimtype;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen that builds the option rows from the device model and keeps the selection fields in step
 * with the rows' visual state. Later steps read those fields to build plan, number and cart
 * requests.
 */
public class ActivityEkyc3DeviceConfig extends Ekyc3ActivityBase {
    /**
     * Delay in milliseconds used by the click listeners before they run the actual select step.
     * The listeners first undo sibling selections synchronously, then post the selection with this
     * delay.
     */
    private final int DEFAULT_DELAY = 150;

    private ViewPager2 vpGallery;
    private LinearLayout llGalleryPointers;
    private HorizontalScrollView hsvGalleryPointers;
    protected NestedScrollView nsvContent;
    private View viewHeader, viewStorageAndColor, viewBundleDevice;
    private LinearLayout llColor, llStorage;
    protected View viewPayment, viewPlan, viewExistingPlans;
    protected View clDeviceInstallment, clDeviceFullPayment;
    private LinearLayout llDeviceInstallmentPayments;
    protected View cldeviceNewPlan, clDeviceExistingPlan;
    protected ViewEoaDevicePlanSimtype viewEoaDevicePlanSimtype;
    protected View viewPay;
    private TextView btnPayContinue;

    /**
     * Chosen storage option, or null when none is chosen. unselectDeviceConfiguration sets it back
     * to null each time it runs, so rebuilding or clearing the storage row clears it too.
     */
    protected DeviceConfiguration selectedConfiguration = null;
    /**
     * Colour chosen for a non-bundle device. For bundles it stays null and the colour goes into
     * mapSelectedBundleColors instead.
     */
    protected DeviceColor selectedColor = null;
    /**
     * Colour chosen per bundle device, keyed by the bundle device's key. It holds the primary
     * device's colour from the colour row and the secondary's from displayBundledDevice or the
     * bundle sheet. checkAllColorsSelected compares its size with the bundle device count.
     */
    protected final HashMap<String, DeviceColor> mapSelectedBundleColors = new HashMap<>();
    /**
     * Starts as NA. unselectFullPayment and unselectInstallments set it back to NA, and the select
     * methods set it to the chosen card.
     */
    protected PaymentOption selectedPaymentOption = PaymentOption.NA;
    /**
     * Instalment term picked in the term list. It is set to null whenever any term row is
     * unselected, so it is only non-null after selectInstallmentOption.
     */
    protected InstallmentOption selectedInstallmentOption = null;
    /**
     * Plan from the recommended-plan call or from the plans screen result. Cleared by
     * clearPlanSelection.
     */
    protected Ekyc2Plan selectedPlan = null;
    /**
     * Set true only by selectNewMobilePlan. payContinue checks it before it offers the eSIM
     * activation sheet.
     */
    protected boolean newPlan = false;
    /**
     * Number and its duration from the recommended plan, the recommended-number call or the number
     * sheet. Both are passed on to deviceOrder after a successful add to cart.
     */
    protected String selectedNumber = null, selectedNumberDuration = null;
    @Override
    protected int getContentView() {
        return R.layout.activity_ekyc3_deviceconfig;
    }

    @Override
    protected int getEkyc2ToolbarTitle() {
        return R.string.ekyc3_device_Title;
    }

    @Override
    protected void onPostCreate() {
        initialize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the page callback that displayGallery registers, so the pager stops calling back
        // into this activity after it is destroyed.
        vpGallery.unregisterOnPageChangeCallback(onGalleryPageChanged);
    }

    /**
     * Decides between three starts: close when there is neither a device nor an ID, configure the
     * device already in deviceOrder, or fetch it by ID. A device that is out of stock gets the
     * greyed-out view instead of the selection flow.
     */
    protected void initialize() {
        // Views must be looked up first, because every step below touches them.
        loadComponents();

        // Starts with empty option rows before any rebuild.
        llStorage.removeAllViews();
        llColor.removeAllViews();
        // With neither a device object nor an ID there is nothing to show, so the screen closes.
        if (deviceOrder.getSelectedDevice() == null && deviceOrder.getDeviceID() == null) {
            finish();
            return;
        }
        // Fills the secondary bundle device row (name, first colour, image) before the rest of the
        // configuration is built.
        if (deviceOrder != null && deviceOrder.getSelectedDevice() != null && deviceOrder.getSelectedDevice().isBundle()) {
            displayBundledDevice();
        }

        // The share icon stays hidden unless the device has a share URL. The URL travels in the
        // icon's tag to clickListenerShare.
        findViewById(R.id.ivShare).setVisibility(View.INVISIBLE);

        if (deviceOrder != null && deviceOrder.getSelectedDevice() != null) {
            if (deviceOrder.getSelectedDevice().getShareUrl() != null) {
                findViewById(R.id.ivShare).setTag(deviceOrder.getSelectedDevice().getShareUrl());
                findViewById(R.id.ivShare).setOnClickListener(clickListenerShare);
                findViewById(R.id.ivShare).setVisibility(View.VISIBLE);
            }

            // Order matters here. The gallery is built first. resetUI then clears selections,
            // resets the payment cards and fills the header. Only after that are the colour and
            // storage rows built.
            displayGallery();
            resetUI();
            // Out-of-stock devices skip the selection flow and get faded, non-clickable sections.
            if (deviceOrder.getSelectedDevice().isAvailableStock()) {
                if (deviceOrder.getSelectedDevice().isBundle()) {
                    startBundleConfiguration();
                } else {
                    startConfiguration();
                }
                // Product-viewed analytics is sent only for devices that can be configured.
                ecomSegmentProductViewed("", deviceOrder.getSelectedDevice());
            } else {
                displayNotAvailable();
            }
        } else {
            // Only an ID is known, so the device is fetched. The success callback repeats the same
            // sequence as the branch above.
            loadDeviceById(deviceOrder.getDeviceID());
        }
    }

    /**
     * Caches the views used across the screen. Child views are looked up inside their section
     * containers so each lookup stays within that section.
     */
    private void loadComponents() {
        vpGallery = findViewById(R.id.vpGallery);
        llGalleryPointers = findViewById(R.id.llGalleryPointers);
        hsvGalleryPointers = findViewById(R.id.hsvGalleryPointers);
        nsvContent = findViewById(R.id.nsvContent);
        viewHeader = findViewById(R.id.viewHeader);
        viewStorageAndColor = findViewById(R.id.viewStorageAndColor);
        llColor = viewStorageAndColor.findViewById(R.id.llColor);
        llStorage = viewStorageAndColor.findViewById(R.id.llStorage);
        viewBundleDevice = findViewById(R.id.viewBundleDevice);
        viewPayment = findViewById(R.id.viewPayment);
        clDeviceInstallment = viewPayment.findViewById(R.id.clDeviceInstallment);
        llDeviceInstallmentPayments = viewPayment.findViewById(R.id.llDeviceInstallmentPayments);
        clDeviceFullPayment = viewPayment.findViewById(R.id.clDeviceFullPayment);
        viewPlan = findViewById(R.id.viewPlan);
        cldeviceNewPlan = viewPlan.findViewById(R.id.clDeviceNewPlan);
        clDeviceExistingPlan = viewPlan.findViewById(R.id.clDeviceExistingPlan);
        viewEoaDevicePlanSimtype = viewPlan.findViewById(R.id.viewSimtype);
        // The SIM type view gets this activity as its host.
        viewEoaDevicePlanSimtype.setHostActivity(this);
        viewExistingPlans = findViewById(R.id.viewExistingPlans);
        viewPay = findViewById(R.id.ViewDevicePlanPay);
        btnPayContinue = viewPay.findViewById(R.id.txtContinue);
        // This listener is attached here, but resetUI calls hidePay, which disables the button
        // again until a payment path is complete.
        btnPayContinue.setOnClickListener(clickListenerPayContinue);
    }

    /**
     * Puts the screen back to its starting state. It clears storage and colour selections (nulling
     * selectedConfiguration and selectedColor), hides every section after the header, then
     * re-attaches the payment card listeners and refills the header text.
     */
    private void resetUI() {
        clearColorSelection();
        clearStorageSelection();

        viewStorageAndColor.setVisibility(View.GONE);

        viewPayment.setVisibility(View.GONE);
        viewPlan.setVisibility(View.GONE);
        ((LinearLayout) viewExistingPlans.findViewById(R.id.llExistingPlans)).removeAllViews();
        viewExistingPlans.setVisibility(View.GONE);

        // Greys the pay bar, shows zero amounts and disables continue.
        hidePay();

        initializePayment();
        initializeHeader();
    }

    /**
     * Builds the image pager and one pointer dot per image, and marks the first dot as selected.
     * With no images the pager gets no adapter and no dots are added.
     */
    private void displayGallery() {
        llGalleryPointers.removeAllViews();
        if (!deviceOrder.getSelectedDevice().getImages().isEmpty()) {
            AdapterDeviceImage adapterDeviceImage = new AdapterDeviceImage(deviceOrder.getSelectedDevice().getProductId(), deviceOrder.getSelectedDevice().getImages(), this);

            // A limit equal to the image count keeps every image page loaded on both sides of the
            // current one. The count is at least 1 here because the list was checked as non-empty.
            vpGallery.setOffscreenPageLimit(deviceOrder.getSelectedDevice().getImages().size());
            vpGallery.setAdapter(adapterDeviceImage);
            // The callback moves the selected dot as pages change. onDestroy unregisters it.
            vpGallery.registerOnPageChangeCallback(onGalleryPageChanged);

            for (int i = 0; i < deviceOrder.getSelectedDevice().getImages().size(); i++) {
                View viewGalleryPointer = getLayoutInflater().inflate(R.layout.item_ekyc3_device_gallerypointer, null);
                llGalleryPointers.addView(viewGalleryPointer);
            }

            // The first page is shown at start, so its dot starts selected.
            if (llGalleryPointers.getChildCount() > 0) {
                ((ImageView) llGalleryPointers.getChildAt(0).findViewById(R.id.ivGalleryPointer)).setImageResource(R.drawable.shape_ekyc3_device_gallery_pointer_selected);
            }
        }
    }

    /**
     * Out-of-stock view. It fills the header and builds storage and colour rows with no tags and
     * no listeners. It removes the listeners from the payment and plan cards, hides prices, and
     * shows all sections faded to 0.3 alpha.
     */
    private void displayNotAvailable() {
        ((ImageView) findViewById(R.id.ivStockInfo)).setImageResource(R.drawable.ic_icon_ekyc3_outofstock);
        ((TextView) findViewById(R.id.txtInStock)).setText(R.string.ekyc3_device_outofstock);
        // Replaces the stock indicator with the out-of-stock icon and text, and hides the
        // availability line.
        findViewById(R.id.txtAvailableNow).setVisibility(View.GONE);

        initializeHeader();

        // initializeStorage and initializeColor build display-only rows, unlike
        // displayStorageOptions and displayColorOptions.
        initializeStorage();
        initializeColor();
        initializePayment();

        unselectExistingPlan();
        unselectNewMobilePlan();

        // These listeners must be removed after initializePayment and the two unselect plan calls
        // above, because those calls attach click listeners again.
        clDeviceFullPayment.setOnClickListener(null);
        clDeviceInstallment.setOnClickListener(null);
        cldeviceNewPlan.setOnClickListener(null);
        clDeviceExistingPlan.setOnClickListener(null);

        // No storage is chosen, so the full-payment price fields are hidden rather than showing a
        // stale value.
        viewPayment.findViewById(R.id.txtDeviceFullPaymentUnit).setVisibility(View.GONE);
        viewPayment.findViewById(R.id.txtDeviceFullPaymentValue).setVisibility(View.GONE);
        viewPayment.findViewById(R.id.txtDeviceFullPaymentVat).setVisibility(View.GONE);

        viewPlan.findViewById(R.id.viewSelectedPlan).setVisibility(View.GONE);
        ((LinearLayout) viewExistingPlans.findViewById(R.id.llExistingPlans)).removeAllViews();
        viewExistingPlans.setVisibility(View.GONE);

        // For bundles the bundle row is also shown faded, and its change-selection link loses its
        // listener so the colour sheet cannot open.
        if (deviceOrder.getSelectedDevice().isBundle()) {
            viewStorageAndColor.setVisibility(View.VISIBLE);
            viewStorageAndColor.setAlpha(0.3f);

            viewBundleDevice.setVisibility(View.VISIBLE);
            viewBundleDevice.setAlpha(0.3f);
            viewBundleDevice.findViewById(R.id.txtBundleChangeSelection).setOnClickListener(null);
        } else {
            viewBundleDevice.setVisibility(View.GONE);
            viewStorageAndColor.setVisibility(View.VISIBLE);
            viewStorageAndColor.setAlpha(0.3f);
        }

        viewPayment.setVisibility(View.VISIBLE);
        viewPayment.setAlpha(0.3f);

        viewPlan.setVisibility(View.VISIBLE);
        viewPlan.setAlpha(0.3f);
    }

    /**
     * Fills brand and name. The detail tag is shown only when the detail text is non-empty. The
     * features row is clickable when features exist and hidden otherwise.
     */
    private void initializeHeader() {
        ((TextView) viewHeader.findViewById(R.id.txtDeviceBrand)).setText(deviceOrder.getSelectedDevice().getManufacturer());
        ((TextView) viewHeader.findViewById(R.id.txtDeviceName)).setText(deviceOrder.getSelectedDevice().getName());
        if (deviceOrder.getSelectedDevice().getDetail() != null && !deviceOrder.getSelectedDevice().getDetail().isEmpty()) {
            viewHeader.findViewById(R.id.clViewTag).setVisibility(View.VISIBLE);
            ((TextView) viewHeader.findViewById(R.id.clViewTag).findViewById(R.id.txtViewTag)).setText(deviceOrder.getSelectedDevice().getDetail());
        } else {
            viewHeader.findViewById(R.id.clViewTag).setVisibility(View.GONE);
        }
        if (!deviceOrder.getSelectedDevice().getFeatures().isEmpty()) {
            viewHeader.findViewById(R.id.clViewFeatures).setOnClickListener(clickListenerViewFeatures);
        } else {
            viewHeader.findViewById(R.id.clViewFeatures).setVisibility(View.GONE);
        }
    }

    /**
     * Fills the bundle row from the secondary bundle device. When it is null nothing is changed.
     */
    private void displayBundledDevice() {
        BundleDevice bundleSecondaryDevice = deviceOrder.getSelectedDevice().getBundleSecondaryDevice();
        if (bundleSecondaryDevice != null) {
            ((TextView) viewBundleDevice.findViewById(R.id.txtBundleDevice)).setText(bundleSecondaryDevice.getName());

            // The secondary device's first available colour is stored in the bundle colour map
            // under its key, replacing any earlier entry. It also labels the row. Without a colour
            // the brand is shown instead.
            DeviceColor initialBundleColor = bundleSecondaryDevice.getFirstAvailableColor();

            if (initialBundleColor != null) {
                mapSelectedBundleColors.remove(bundleSecondaryDevice.getKey());
                mapSelectedBundleColors.put(bundleSecondaryDevice.getKey(), initialBundleColor);
                ((TextView) viewBundleDevice.findViewById(R.id.txtBundleDeviceDesc)).setText(Environment.capitalizeWords(initialBundleColor.getDisplayValue()));
            } else {
                ((TextView) viewBundleDevice.findViewById(R.id.txtBundleDeviceDesc)).setText(bundleSecondaryDevice.getBrand());
            }

            // The change link is shown only when the secondary device has more than one colour.
            // Its tag carries the BundleDevice to clickListenerBundleDeviceChange.
            viewBundleDevice.findViewById(R.id.txtBundleChangeSelection).setVisibility(bundleSecondaryDevice.hasMoreThanOneColor() ? View.VISIBLE : View.GONE);
            viewBundleDevice.findViewById(R.id.txtBundleChangeSelection).setTag(bundleSecondaryDevice);
            viewBundleDevice.findViewById(R.id.txtBundleChangeSelection).setOnClickListener(clickListenerBundleDeviceChange);


            // The image loads through Picasso. Without one the image view is made INVISIBLE, so it
            // still keeps its space in the layout.
            if (bundleSecondaryDevice.hasMainImage()) {
                Picasso.get().load(bundleSecondaryDevice.getMainImage()).into((ImageView) viewBundleDevice.findViewById(R.id.ivBundleDevice));
            } else {
                viewBundleDevice.findViewById(R.id.ivBundleDevice).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Non-bundle flow: hides plan, payment and bundle sections and shows storage and colour.
     * Colours are built before storage because a storage preselect filters the colour rows, and
     * those rows must already exist.
     */
    private void startConfiguration() {
        viewPlan.setVisibility(View.GONE);
        viewPayment.setVisibility(View.GONE);
        viewStorageAndColor.setVisibility(View.VISIBLE);

        viewBundleDevice.setVisibility(View.GONE);

        displayColorOptions();
        displayStorageOptions();
    }

    /**
     * Bundle flow. selectedConfiguration is set to the default storage before the colour rows are
     * built. That lets unselectDeviceColor filter colours by it, and lets a single-colour
     * preselect pass the configuration check. displayStorageOptions then rebuilds the storage
     * rows. Each unselectDeviceConfiguration call resets the field to null, and it is restored
     * from the default only when no storage row is shown.
     */
    private void startBundleConfiguration() {
        selectedConfiguration = deviceOrder.getSelectedDevice().getDefaultStorage();
        viewPlan.setVisibility(View.GONE);
        viewPayment.setVisibility(View.GONE);
        viewStorageAndColor.setVisibility(View.VISIBLE);

        viewBundleDevice.setVisibility(View.VISIBLE);

        displayColorOptions();
        displayStorageOptions();
    }

    /**
     * Builds a colour picker block for one bundle device. Each colour row is tagged with a
     * BundleDeviceColor that carries the colour, the related product part code and the bundle key.
     * Returns null when the device has no available colours.
     */
    private View getViewDeviceBundleColors(BundleDevice bundleDevice) {
        View viewDeviceBundleColor = getLayoutInflater().inflate(R.layout.item_ekyc3_device_bundlecolor, null);
        ((TextView) viewDeviceBundleColor.findViewById(R.id.txtColor)).setText(bundleDevice.getName());

        LinearLayout llColor = viewDeviceBundleColor.findViewById(R.id.llColor);

        ArrayList<DeviceColor> bundleDeviceColors = bundleDevice.getBundleDeviceAvailableColors();

        llColor.removeAllViews();
        for (DeviceColor deviceColor : bundleDeviceColors) {
            View colorOption = getLayoutInflater().inflate(R.layout.item_ekyc3_device_color, null);
            // Tints the swatch with the colour's hex code. Color.parseColor throws
            // IllegalArgumentException for a string it cannot parse.
            colorOption.findViewById(R.id.ivColor).getBackground().setColorFilter(Color.parseColor(deviceColor.getColorHexCode()), PorterDuff.Mode.SRC_ATOP);
            ((TextView) colorOption.findViewById(R.id.txtColorValue)).setText(Environment.capitalizeWords(deviceColor.getDisplayValue()));

            BundleDeviceColor bdc = new BundleDeviceColor();
            bdc.deviceColor = deviceColor;
            bdc.relatedDeviceProductPartCode = bundleDevice.getRelatedDevice();
            bdc.key = bundleDevice.getKey();
            unselectDeviceBundleColor(colorOption, bdc);

            llColor.addView(colorOption);
        }

        if (llColor.getChildCount() == 0)
            return null;

        // With exactly one colour there is no choice to make, so it is preselected.
        if (llColor.getChildCount() == 1) {
            preselectDeviceColor(llColor.getChildAt(0).findViewById(R.id.clColorInfo));
        }

        return viewDeviceBundleColor;
    }

    /**
     * Keeps the dot strip in step with the pager. All dots are set to unselected, then the dot at
     * the new position is marked. After 300 ms the strip scrolls back to its start for page 0;
     * otherwise it scrolls by the width of that dot. For example, with 24 px dots, selecting page
     * 3 moves the strip 24 px further along.
     */
    private final ViewPager2.OnPageChangeCallback onGalleryPageChanged = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            for (int i = 0; i < llGalleryPointers.getChildCount(); i++)
                ((ImageView) llGalleryPointers.getChildAt(i).findViewById(R.id.ivGalleryPointer)).setImageResource(R.drawable.shape_ekyc3_device_gallery_pointer_notselected);

            // Guards the getChildAt call for the case with no dots.
            if (llGalleryPointers.getChildCount() > 0) {
                ((ImageView) llGalleryPointers.getChildAt(position).findViewById(R.id.ivGalleryPointer)).setImageResource(R.drawable.shape_ekyc3_device_gallery_pointer_selected);
                if (position == 0) {
                    hsvGalleryPointers.postDelayed(() -> hsvGalleryPointers.smoothScrollTo(0, 0), 300);
                } else {
                    hsvGalleryPointers.postDelayed(() -> hsvGalleryPointers.smoothScrollBy(llGalleryPointers.getChildAt(position).getWidth(), 0), 300);
                }
            }
        }
    };

    /**
     * Fetches the device by ID. Skeleton placeholders are shown and the sections hidden while the
     * request runs.
     */
    private void loadDeviceById(String deviceId) {
        ((SkeletonLayout) findViewById(R.id.skeletonDeviceBrand)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonDeviceName)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonStockInfo)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonStorageandColor)).showSkeleton();

        llGalleryPointers.setVisibility(View.INVISIBLE);
        findViewById(R.id.clViewTag).setVisibility(View.GONE);
        findViewById(R.id.clViewFeatures).setVisibility(View.GONE);
        findViewById(R.id.viewPayment).setVisibility(View.GONE);
        findViewById(R.id.viewPlan).setVisibility(View.GONE);

        // The pay bar is greyed and continue disabled during loading.
        hidePay();

        Ekyc3DataHandler.getInstance().loadDevice(sessionID, deviceId, this, new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object o) {
                // A null result means the ID was not found. The error dialog closes the screen
                // when dismissed.
                if (o == null) {
                    displayErrorDialog(R.string.ekyc3_device_not_found, () -> finish());
                } else {
                    ((SkeletonLayout) findViewById(R.id.skeletonDeviceBrand)).showOriginal();
                    ((SkeletonLayout) findViewById(R.id.skeletonDeviceName)).showOriginal();
                    ((SkeletonLayout) findViewById(R.id.skeletonStockInfo)).showOriginal();
                    ((SkeletonLayout) findViewById(R.id.skeletonStorageandColor)).showOriginal();

                    llGalleryPointers.setVisibility(View.VISIBLE);
                    findViewById(R.id.clViewTag).setVisibility(View.VISIBLE);
                    findViewById(R.id.clViewFeatures).setVisibility(View.VISIBLE);
                    findViewById(R.id.viewPayment).setVisibility(View.VISIBLE);
                    findViewById(R.id.viewPlan).setVisibility(View.VISIBLE);

                    // The pay bar is restored here, but resetUI below calls hidePay again, so
                    // continue stays disabled until a payment path completes.
                    showPay();

                    findViewById(R.id.ivShare).setVisibility(View.INVISIBLE);

                    // From here the device is stored in deviceOrder and the same steps as
                    // initialize run: share icon, gallery, reset, then configuration or the
                    // out-of-stock view.
                    deviceOrder.setSelectedDevice((Device) o);

                    if (deviceOrder.getSelectedDevice().getShareUrl() != null) {
                        findViewById(R.id.ivShare).setTag(deviceOrder.getSelectedDevice().getShareUrl());
                        findViewById(R.id.ivShare).setOnClickListener(clickListenerShare);
                        findViewById(R.id.ivShare).setVisibility(View.VISIBLE);
                    }

                    displayGallery();
                    resetUI();

                    if (deviceOrder.getSelectedDevice().isAvailableStock()) {
                        if (deviceOrder.getSelectedDevice().isBundle()) {
                            startBundleConfiguration();
                        } else {
                            startConfiguration();
                        }
                        ecomSegmentProductViewed("", deviceOrder.getSelectedDevice());
                    } else {
                        displayNotAvailable();
                    }
                }
            }

            // Both error callbacks leave the skeletons and hidden sections as they are.
            @Override
            public void onError() {
            }

            @Override
            public void onError(DataResult result) {
            }
        });
    }

    /**
     * Builds display-only storage rows for the out-of-stock view. The rows have no tag, no
     * listener and hidden selectors, and rows with a null display value are skipped. If none
     * remain, the storage heading and scroller are hidden.
     */
    private void initializeStorage() {
        llStorage.removeAllViews();

        for (DeviceConfiguration deviceConfiguration : deviceOrder.getSelectedDevice().getDeviceConfigurations()) {
            if (deviceConfiguration.getDisplayValue() == null)
                continue;

            View storage = getLayoutInflater().inflate(R.layout.item_ekyc3_device_storage, null);
            storage.findViewById(R.id.clStorageInfo).setBackgroundResource(R.drawable.ripple_ekyc3_device_selectable);
            storage.findViewById(R.id.ivStorageSelector).setVisibility(View.GONE);
            storage.findViewById(R.id.ivStorageSelectorTick).setVisibility(View.GONE);
            ((TextView) storage.findViewById(R.id.txtStorageValue)).setText(deviceConfiguration.getDisplayValue());
            llStorage.addView(storage);
        }

        if (llStorage.getChildCount() == 0) {
            viewStorageAndColor.findViewById(R.id.txtStorage).setVisibility(View.GONE);
            viewStorageAndColor.findViewById(R.id.hsvStorage).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the selectable storage rows. Options with a null display value are skipped. Options
     * with zero stock are built and disabled but not added, so they never appear. For example,
     * stock counts 5, 0 and 2 produce two rows.
     */
    private void displayStorageOptions() {
        ArrayList<DeviceConfiguration> deviceConfigurations = deviceOrder.getSelectedDevice().getDeviceConfigurations();

        llStorage.removeAllViews();
        for (DeviceConfiguration deviceConfiguration : deviceConfigurations) {
            if (deviceConfiguration.getDisplayValue() == null)
                continue;

            View storage = getLayoutInflater().inflate(R.layout.item_ekyc3_device_storage, null);
            ((TextView) storage.findViewById(R.id.txtStorageValue)).setText(deviceConfiguration.getDisplayValue());
            // Tags the row with its configuration. As a side effect it also resets
            // selectedConfiguration to null.
            unselectDeviceConfiguration(storage, deviceConfiguration);

            if (deviceConfiguration.getStock() == 0) {
                disableDeviceConfiguration(storage, deviceConfiguration);
            } else {
                enableDeviceConfiguration(storage, deviceConfiguration);
                llStorage.addView(storage);
            }
        }

        // When no storage row is shown, the device's default storage becomes the selection. If the
        // device also has no colours, the whole storage and colour section is hidden and payment
        // is shown straight away without scrolling. Otherwise the colours are filtered to that
        // storage.
        if (llStorage.getChildCount() == 0) {
            viewStorageAndColor.findViewById(R.id.txtStorage).setVisibility(View.GONE);
            viewStorageAndColor.findViewById(R.id.hsvStorage).setVisibility(View.GONE);

            if (deviceOrder.getSelectedDevice().getDefaultStorage() != null) {
                selectedConfiguration = deviceOrder.getSelectedDevice().getDefaultStorage();

                if (deviceOrder.getSelectedDevice().getDeviceAvailableColors().isEmpty()) {
                    viewStorageAndColor.setVisibility(View.GONE);
                    displayPaymentOptions(false);
                } else {
                    showConfigurationColorOptions(selectedConfiguration);
                }
            }
        } else {
            // A single in-stock option is preselected, which goes on to colours or payment.
            if (llStorage.getChildCount() == 1) {
                preselectDeviceConfiguration(llStorage.getChildAt(0).findViewById(R.id.clStorageInfo));
            }
        }
    }

    /**
     * Returns a storage row to its unselected look and tags it with its configuration. Clicks are
     * enabled only when the device reports that configuration key. It also clears
     * selectedConfiguration on every call, so callers set the selection after calling this.
     */
    private void unselectDeviceConfiguration(View viewConfiguration, DeviceConfiguration deviceConfiguration) {
        selectedConfiguration = null;

        viewConfiguration.findViewById(R.id.ivStorageSelector).setVisibility(View.INVISIBLE);
        viewConfiguration.findViewById(R.id.ivStorageSelectorTick).setVisibility(View.INVISIBLE);
        viewConfiguration.findViewById(R.id.clStorageInfo).setBackgroundResource(R.drawable.ripple_ekyc3_device_selectable);
        viewConfiguration.findViewById(R.id.clStorageInfo).setTag(deviceConfiguration);
        if (deviceOrder.getSelectedDevice().hasConfiguration(deviceConfiguration.getKey())) {
            viewConfiguration.findViewById(R.id.clStorageInfo).setOnClickListener(clickListenerSelectConfiguration);
        } else {
            viewConfiguration.findViewById(R.id.clStorageInfo).setOnClickListener(null);
        }
    }

    /**
     * Same as selectDeviceConfiguration but without scrolling. It is used when the choice is made
     * for the user.
     */
    private void preselectDeviceConfiguration(View viewConfiguration) {
        // Clears storage and everything below it. The selection is then read from the tag, because
        // the reset sets selectedConfiguration to null.
        resetStorageSelection();
        selectedConfiguration = (DeviceConfiguration) viewConfiguration.getTag();

        viewConfiguration.findViewById(R.id.ivStorageSelector).setVisibility(View.VISIBLE);
        viewConfiguration.findViewById(R.id.ivStorageSelectorTick).setVisibility(View.VISIBLE);
        viewConfiguration.setBackgroundResource(R.drawable.shape_ekyc3_device_selectable_selected);
        // The chosen row loses its listener so tapping it again does nothing.
        viewConfiguration.setOnClickListener(null);

        // If colour rows exist, they are filtered to this storage. A device with no colours goes
        // straight to payment.
        if (llColor.getChildCount() > 0) {
            showConfigurationColorOptions(selectedConfiguration);
        } else {
            displayPaymentOptions(false);
        }
    }

    /**
     * User-driven storage choice. It resets everything below, marks the row and continues to
     * colours or payment. When colours follow, it scrolls to the storage and colour section.
     */
    private void selectDeviceConfiguration(View viewConfiguration) {
        resetStorageSelection();
        selectedConfiguration = (DeviceConfiguration) viewConfiguration.getTag();

        viewConfiguration.findViewById(R.id.ivStorageSelector).setVisibility(View.VISIBLE);
        viewConfiguration.findViewById(R.id.ivStorageSelectorTick).setVisibility(View.VISIBLE);
        viewConfiguration.setBackgroundResource(R.drawable.shape_ekyc3_device_selectable_selected);
        viewConfiguration.setOnClickListener(null);

        if (llColor.getChildCount() > 0) {
            showConfigurationColorOptions(selectedConfiguration);
            scrollToBottom(viewStorageAndColor);
        } else {
            displayPaymentOptions(false);
        }
    }

    /**
     * Resets the chain from storage down. It clears storage, colour, payment and plan state, hides
     * the payment and plan sections, and empties the existing-plans list.
     */
    private void resetStorageSelection() {
        clearStorageSelection();
        clearColorSelection();

        clearPaymentSelection();
        clearPlanSelection();

        viewPayment.setVisibility(View.GONE);

        viewPlan.setVisibility(View.GONE);
        viewPlan.findViewById(R.id.viewSelectedPlan).setVisibility(View.GONE);
        ((LinearLayout) viewExistingPlans.findViewById(R.id.llExistingPlans)).removeAllViews();
        viewExistingPlans.setVisibility(View.GONE);
    }

    /**
     * Unselects every storage row, using the configuration stored in each row's tag.
     */
    private void clearStorageSelection() {
        selectedConfiguration = null;
        for (int i = 0; i < llStorage.getChildCount(); i++) {
            unselectDeviceConfiguration(llStorage.getChildAt(i), (DeviceConfiguration) llStorage.getChildAt(i).findViewById(R.id.clStorageInfo).getTag());
        }
    }

    /**
     * Greys a storage row to 0.3 alpha and removes its listener. The row keeps its tag.
     */
    private void disableDeviceConfiguration(View viewConfiguration, DeviceConfiguration deviceStorage) {
        unselectDeviceConfiguration(viewConfiguration, deviceStorage);
        viewConfiguration.findViewById(R.id.clStorageInfo).setOnClickListener(null);
        viewConfiguration.setAlpha(0.3f);
    }

    /**
     * Restores full opacity and attaches the select listener unconditionally, overriding the key
     * check done in unselectDeviceConfiguration.
     */
    private void enableDeviceConfiguration(View viewConfiguration, DeviceConfiguration deviceStorage) {
        unselectDeviceConfiguration(viewConfiguration, deviceStorage);
        viewConfiguration.findViewById(R.id.clStorageInfo).setTag(deviceStorage);
        viewConfiguration.findViewById(R.id.clStorageInfo).setOnClickListener(clickListenerSelectConfiguration);
        viewConfiguration.setAlpha(1f);
    }

    /**
     * Display-only colour rows for the out-of-stock view. They are not tinted, tagged or
     * clickable. If there are none, the colour heading and scroller are hidden.
     */
    private void initializeColor() {
        llColor.removeAllViews();

        for (DeviceColor deviceColor : deviceOrder.getSelectedDevice().getDeviceAvailableColors()) {
            View color = getLayoutInflater().inflate(R.layout.item_ekyc3_device_color, null);
            color.findViewById(R.id.clColorInfo).setBackgroundResource(R.drawable.ripple_ekyc3_device_selectable);
            color.findViewById(R.id.ivColorSelector).setVisibility(View.GONE);
            color.findViewById(R.id.ivColorSelectorTick).setVisibility(View.GONE);
            ((TextView) color.findViewById(R.id.txtColorValue)).setText(deviceColor.getDisplayValue());
            llColor.addView(color);
        }

        if (llColor.getChildCount() == 0) {
            viewStorageAndColor.findViewById(R.id.txtColor).setVisibility(View.GONE);
            viewStorageAndColor.findViewById(R.id.hsvColor).setVisibility(View.GONE);
        }
    }

    /**
     * Builds selectable colour rows for all of the device's available colours, tinted and with
     * capitalised names. unselectDeviceColor tags each row and enables clicks depending on the
     * current storage. With exactly one colour it is preselected.
     */
    private void displayColorOptions() {
        ArrayList<DeviceColor> deviceColors = deviceOrder.getSelectedDevice().getDeviceAvailableColors();

        llColor.removeAllViews();
        for (DeviceColor deviceColor : deviceColors) {
            View colorOption = getLayoutInflater().inflate(R.layout.item_ekyc3_device_color, null);
            colorOption.findViewById(R.id.ivColor).getBackground().setColorFilter(Color.parseColor(deviceColor.getColorHexCode()), PorterDuff.Mode.SRC_ATOP);
            ((TextView) colorOption.findViewById(R.id.txtColorValue)).setText(Environment.capitalizeWords(deviceColor.getDisplayValue()));

            unselectDeviceColor(colorOption, deviceColor);

            llColor.addView(colorOption);
        }

        if (llColor.getChildCount() == 0) {
            viewStorageAndColor.findViewById(R.id.txtColor).setVisibility(View.GONE);
            viewStorageAndColor.findViewById(R.id.hsvColor).setVisibility(View.GONE);
        }

        if (llColor.getChildCount() == 1) {
            preselectDeviceColor(llColor.getChildAt(0).findViewById(R.id.clColorInfo));
        }
    }

    /**
     * Shows only the colour rows that the given storage supports. For example, with rows Black,
     * White and Blue, a configuration holding Black and Blue shows two rows and preselects
     * nothing. A configuration holding only Blue shows one row and preselects it. When no row
     * matches, nothing is preselected.
     */
    private void showConfigurationColorOptions(DeviceConfiguration deviceConfiguration) {
        int colorsShown = 0;
        View viewColorShown = null;
        for (int i = 0; i < llColor.getChildCount(); i++) {
            View viewColor = llColor.getChildAt(i);
            // Reads the DeviceColor from the row's tag, so rows must have been tagged by
            // unselectDeviceColor first.
            if (!deviceConfiguration.hasColor(((DeviceColor) viewColor.findViewById(R.id.clColorInfo).getTag()).getKey())) {
                viewColor.setVisibility(View.GONE);
            } else {
                viewColor.setVisibility(View.VISIBLE);
                viewColorShown = viewColor;
                colorsShown++;
            }
        }

        if (colorsShown == 1) {
            preselectDeviceColor(viewColorShown.findViewById(R.id.clColorInfo));
        }
    }

    /**
     * Resets the chain from colour down. The storage choice is kept; payment and plan state are
     * cleared and their sections hidden.
     */
    private void resetColorSelection() {
        clearColorSelection();
        clearPaymentSelection();
        clearPlanSelection();

        viewPayment.setVisibility(View.GONE);

        viewPlan.setVisibility(View.GONE);
        viewPlan.findViewById(R.id.viewSelectedPlan).setVisibility(View.GONE);
        ((LinearLayout) viewExistingPlans.findViewById(R.id.llExistingPlans)).removeAllViews();
        viewExistingPlans.setVisibility(View.GONE);
    }

    /**
     * Sets selectedColor to null and returns every colour row to unselected. It does not touch
     * mapSelectedBundleColors.
     */
    private void clearColorSelection() {
        selectedColor = null;
        for (int i = 0; i < llColor.getChildCount(); i++) {
            unselectDeviceColor(llColor.getChildAt(i), (DeviceColor) llColor.getChildAt(i).findViewById(R.id.clColorInfo).getTag());
        }
    }

    /**
     * Greys a colour row to 0.3 alpha and removes its click listener.
     */
    private void disableColorOption(View viewColor, DeviceColor deviceColor) {
        unselectDeviceColor(viewColor, deviceColor);
        viewColor.findViewById(R.id.clColorInfo).setOnClickListener(null);
        viewColor.setAlpha(0.3f);
    }

    /**
     * Restores full opacity and attaches the select listener unconditionally.
     */
    private void enableColorOption(View viewColor, DeviceColor deviceColor) {
        unselectDeviceColor(viewColor, deviceColor);
        viewColor.findViewById(R.id.clColorInfo).setOnClickListener(clickListenerSelectColor);
        viewColor.setAlpha(1f);
    }

    /**
     * Returns a colour row to its unselected look and tags it. The row is clickable when no
     * storage is chosen yet, or when the chosen storage offers this colour.
     */
    private void unselectDeviceColor(View viewColor, DeviceColor deviceColor) {
        viewColor.findViewById(R.id.ivColorSelector).setVisibility(View.INVISIBLE);
        viewColor.findViewById(R.id.ivColorSelectorTick).setVisibility(View.INVISIBLE);
        viewColor.findViewById(R.id.clColorInfo).setBackgroundResource(R.drawable.ripple_ekyc3_device_selectable);
        viewColor.findViewById(R.id.clColorInfo).setTag(deviceColor);

        if (selectedConfiguration == null || selectedConfiguration.hasColor(deviceColor.getKey())) {
            viewColor.findViewById(R.id.clColorInfo).setOnClickListener(clickListenerSelectColor);
        } else {
            viewColor.findViewById(R.id.clColorInfo).setOnClickListener(null);
        }
    }

    /**
     * Bundle variant. The row is tagged with a BundleDeviceColor and is clickable without any
     * storage check.
     */
    private void unselectDeviceBundleColor(View viewColor, BundleDeviceColor bundleDeviceColor) {
        viewColor.findViewById(R.id.ivColorSelector).setVisibility(View.INVISIBLE);
        viewColor.findViewById(R.id.ivColorSelectorTick).setVisibility(View.INVISIBLE);
        viewColor.findViewById(R.id.clColorInfo).setBackgroundResource(R.drawable.ripple_ekyc3_device_selectable);
        viewColor.findViewById(R.id.clColorInfo).setTag(bundleDeviceColor);
        viewColor.findViewById(R.id.clColorInfo).setOnClickListener(clickListenerSelectColor);
    }

    /**
     * Same as selectDeviceColor but without scrolling to payment. The reset runs first. Nothing is
     * selected unless a storage is chosen.
     */
    private void preselectDeviceColor(View viewColor) {
        resetColorSelection();

        if (selectedConfiguration != null) {
            // For bundles the colour belongs to the primary bundle device. It is stored in the map
            // under that device's key, and selectedColor stays null.
            if (deviceOrder.getSelectedDevice().isBundle()) {
                DeviceColor deviceColor = (DeviceColor) viewColor.getTag();
                BundleDeviceColor bdc = new BundleDeviceColor();
                bdc.deviceColor = deviceColor;
                bdc.key = deviceOrder.getSelectedDevice().getBundlePrimaryDevice().getKey();
                bdc.relatedDeviceProductPartCode = deviceOrder.getSelectedDevice().getBundlePrimaryDevice().getProductPartCode();
                mapSelectedBundleColors.remove(bdc.key);
                mapSelectedBundleColors.put(bdc.key, bdc.deviceColor);
            } else {
                selectedColor = (DeviceColor) viewColor.getTag();
            }

            viewColor.findViewById(R.id.ivColorSelector).setVisibility(View.VISIBLE);
            viewColor.findViewById(R.id.ivColorSelectorTick).setVisibility(View.VISIBLE);
            viewColor.setBackgroundResource(R.drawable.shape_ekyc3_device_selectable_selected);
            viewColor.setOnClickListener(null);

            // Payment appears only once the colour requirement is met. For bundles that means both
            // the primary and, where it has colours, the secondary device.
            if (checkAllColorsSelected()) {
                displayPaymentOptions(false);
            }
        }
    }

    /**
     * User-driven colour choice. It resets payment and plan, records the colour for the device or
     * the bundle, marks the row and, once all needed colours are set, shows payment with
     * autoscroll.
     */
    private void selectDeviceColor(View viewColor) {
        resetColorSelection();
        if (selectedConfiguration != null) {
            if (deviceOrder.getSelectedDevice().isBundle()) {
                DeviceColor deviceColor = (DeviceColor) viewColor.getTag();
                BundleDeviceColor bdc = new BundleDeviceColor();
                bdc.deviceColor = deviceColor;
                bdc.key = deviceOrder.getSelectedDevice().getBundlePrimaryDevice().getKey();
                bdc.relatedDeviceProductPartCode = deviceOrder.getSelectedDevice().getBundlePrimaryDevice().getProductPartCode();
                mapSelectedBundleColors.remove(bdc.key);
                mapSelectedBundleColors.put(bdc.key, bdc.deviceColor);
            } else {
                selectedColor = (DeviceColor) viewColor.getTag();
            }


            viewColor.findViewById(R.id.ivColorSelector).setVisibility(View.VISIBLE);
            viewColor.findViewById(R.id.ivColorSelectorTick).setVisibility(View.VISIBLE);
            viewColor.setBackgroundResource(R.drawable.shape_ekyc3_device_selectable_selected);
            viewColor.setOnClickListener(null);

            if (checkAllColorsSelected()) {
                displayPaymentOptions(true);
            }
        }
    }

    /**
     * Decides whether payment can be shown. A non-bundle device needs selectedColor. A bundle
     * needs no payment card chosen yet (true after the reset above). If the secondary device has
     * colours, the map size must equal the number of bundle devices; otherwise the map must hold
     * exactly one entry. For example, two bundle devices with a coloured secondary pass once the
     * map holds both keys.
     */
    private boolean checkAllColorsSelected() {
        if (deviceOrder.getSelectedDevice().isBundle()) {
            return selectedPaymentOption.equals(PaymentOption.NA) && ((deviceOrder.getSelectedDevice().getBundleSecondaryDevice().hasColors() && mapSelectedBundleColors.size() == deviceOrder.getSelectedDevice().getDeviceBundleDevices().size())
                    || (!deviceOrder.getSelectedDevice().getBundleSecondaryDevice().hasColors() && mapSelectedBundleColors.size() == 1));
        }

        return selectedColor != null;
    }

    /**
     * Attaches the card listeners, empties the term list and returns both payment cards to
     * unselected. Each unselect also calls hidePay.
     */
    private void initializePayment() {
        clDeviceFullPayment.setOnClickListener(clickListenerFullPayment);
        clDeviceInstallment.setOnClickListener(clickListenerInstallmentsPayment);

        llDeviceInstallmentPayments.removeAllViews();

        unselectFullPayment();
        unselectInstallments();
    }

    /**
     * Shows the payment section for selectedConfiguration, which must be non-null here. When the
     * configuration has no instalment options, the instalment card is hidden and the full-payment
     * card gets a start margin to fill the row. When it has no retail price, the full card is
     * hidden and the instalment card gets an end margin instead.
     */
    protected void displayPaymentOptions(boolean autoscroll) {
        viewPayment.setVisibility(View.VISIBLE);

        if (!selectedConfiguration.getInstallmentOptions().isEmpty()) {
            clDeviceInstallment.setVisibility(View.VISIBLE);
            llDeviceInstallmentPayments.removeAllViews();
        } else {
            clDeviceInstallment.setVisibility(View.GONE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) clDeviceFullPayment.getLayoutParams();
            layoutParams.setMarginStart((int) getResources().getDimension(R.dimen.container_marginleftright));
            clDeviceFullPayment.setLayoutParams(layoutParams);
        }

        if (selectedConfiguration.getRetailPrice() != null) {
            clDeviceFullPayment.setVisibility(View.VISIBLE);
            // Prefers the configuration's VAT-inclusive price. It falls back to adding VAT through
            // Environment, and shows "NA" if both are null.
            BigDecimal retailPrice = selectedConfiguration.getRetailPriceWithVat();
            if (retailPrice == null) {
                retailPrice = Environment.getAmountWithVat(selectedConfiguration.getRetailPrice());
            }

            if (retailPrice == null) {
                ((TextView) clDeviceFullPayment.findViewById(R.id.txtDeviceFullPaymentValue)).setText("NA");
            } else {
                ((TextView) clDeviceFullPayment.findViewById(R.id.txtDeviceFullPaymentValue)).setText(Environment.formatBigDecimal(retailPrice, 2).toPlainString());
            }
            ((TextView) clDeviceFullPayment.findViewById(R.id.txtDeviceFullPaymentVat)).setText(R.string.eoa_vat_inclusive);

            // The struck-through original price is shown only when the configuration has one.
            clDeviceFullPayment.findViewById(R.id.clOriginalPrice).setVisibility(View.GONE);
            if (selectedConfiguration.getOriginalRetailPrice() != null) {
                clDeviceFullPayment.findViewById(R.id.clOriginalPrice).setVisibility(View.VISIBLE);
                ((TextView) clDeviceFullPayment.findViewById(R.id.clOriginalPrice).findViewById(R.id.txtDeviceFullPaymentOriginalValue)).setText(Environment.formatBigDecimal(selectedConfiguration.getOriginalRetailPrice(), 2).toPlainString());
            }
        } else {
            clDeviceFullPayment.setVisibility(View.GONE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) clDeviceInstallment.getLayoutParams();
            layoutParams.setMarginEnd((int) getResources().getDimension(R.dimen.container_marginleftright));
            clDeviceInstallment.setLayoutParams(layoutParams);
        }

        if (autoscroll) {
            scrollToBottom(viewPayment);
        }
    }

    /**
     * Clears payment and plan choices and hides the plan section. The payment section itself stays
     * visible.
     */
    private void resetPaymentSelection() {
        clearPaymentSelection();
        clearPlanSelection();

        viewPlan.setVisibility(View.GONE);
        viewPlan.findViewById(R.id.viewSelectedPlan).setVisibility(View.GONE);
        ((LinearLayout) viewExistingPlans.findViewById(R.id.llExistingPlans)).removeAllViews();
        viewExistingPlans.setVisibility(View.GONE);
    }

    /**
     * Sets selectedInstallmentOption to null and unselects both payment cards and any term rows.
     * Through hidePay the pay bar goes back to zero and continue is disabled.
     */
    private void clearPaymentSelection() {
        selectedInstallmentOption = null;

        unselectFullPayment();
        unselectInstallments();

        unselectInstallmentOptions();
    }

    /**
     * Used when switching terms. It clears the term rows and the plan, and hides the shown plan
     * and existing plans, but leaves the plan section visible.
     */
    private void resetInstallmentOptionSelection() {
        unselectInstallmentOptions();

        clearPlanSelection();

        viewPlan.findViewById(R.id.viewSelectedPlan).setVisibility(View.GONE);
        ((LinearLayout) viewExistingPlans.findViewById(R.id.llExistingPlans)).removeAllViews();
        viewExistingPlans.setVisibility(View.GONE);
    }

    /**
     * Returns the full-payment card to unselected and makes it clickable again. It also sets the
     * payment option to NA and greys the pay bar.
     */
    private void unselectFullPayment() {
        selectedPaymentOption = PaymentOption.NA;

        clDeviceFullPayment.findViewById(R.id.ivDeviceFullPaymentSelector).setVisibility(View.INVISIBLE);
        clDeviceFullPayment.findViewById(R.id.ivDeviceFullPaymentSelectorTick).setVisibility(View.INVISIBLE);
        clDeviceFullPayment.setBackgroundResource(R.drawable.ripple_ekyc3_device_selectable);
        clDeviceFullPayment.setOnClickListener(clickListenerFullPayment);

        hidePay();
    }

    /**
     * Like unselectFullPayment, but it also removes the term rows, because they belong to the
     * instalment card.
     */
    private void unselectInstallments() {
        selectedPaymentOption = PaymentOption.NA;

        clDeviceInstallment.findViewById(R.id.ivDeviceInstallmentSelector).setVisibility(View.INVISIBLE);
        clDeviceInstallment.findViewById(R.id.ivDeviceInstallmentSelectorTick).setVisibility(View.INVISIBLE);
        clDeviceInstallment.setBackgroundResource(R.drawable.ripple_ekyc3_device_selectable);

        llDeviceInstallmentPayments.removeAllViews();

        clDeviceInstallment.setOnClickListener(clickListenerInstallmentsPayment);

        hidePay();
    }

    /**
     * The reset sets the payment option to NA, so INSTALLMENTS is assigned afterwards. It builds
     * the term rows, then scrolls after 300 ms with an animation of 100 ms per row; for example,
     * three terms animate for 300 ms.
     */
    private void selectInstallments() {
        resetPaymentSelection();
        selectedPaymentOption = PaymentOption.INSTALLMENTS;

        clDeviceInstallment.findViewById(R.id.ivDeviceInstallmentSelector).setVisibility(View.VISIBLE);
        clDeviceInstallment.findViewById(R.id.ivDeviceInstallmentSelectorTick).setVisibility(View.VISIBLE);
        clDeviceInstallment.setBackgroundResource(R.drawable.shape_ekyc3_device_selectable_selected);
        clDeviceInstallment.setOnClickListener(null);

        displayInstallmentsOptions();

        scrollToBottom(viewPayment, 100 * llDeviceInstallmentPayments.getChildCount(),300);
    }

    /**
     * Adds one row per instalment option of the chosen storage, showing the monthly amount to 2
     * decimals and an upfront line and duration. Each row is tagged with its option and made
     * clickable.
     */
    private void displayInstallmentsOptions() {
        llDeviceInstallmentPayments.removeAllViews();
        for (InstallmentOption installmentOption : selectedConfiguration.getInstallmentOptions()) {
            View viewInstallmentOption = getLayoutInflater().inflate(R.layout.item_ekyc3_device_installmentpayment, null);
            View viewClInstallment = viewInstallmentOption.findViewById(R.id.clDeviceInstallmentPayment);
            ((TextView) viewClInstallment.findViewById(R.id.txtDeviceInstallmentValue)).setText(Environment.formatBigDecimal(installmentOption.getPerMonthAmount(), 2).toPlainString());

            String duration;
            // 36-month terms show a pay-later amount equal to twelve monthly payments, with 0
            // decimals. For example, 15.500 per month shows 186. An info icon is also shown.
            if (installmentOption.getPeriodInMonths() == 36) {
                BigDecimal upfront = installmentOption.getPerMonthAmount().multiply(BigDecimal.valueOf(12));

                String upfrontPayText = String.format(getString(R.string.ekyc3_36m_contracts_pay_later), Environment.formatBigDecimal(upfront, 0).toPlainString());
                ((TextView) viewClInstallment.findViewById(R.id.txtDeviceInstallmentUpfront)).setText(upfrontPayText);
                viewClInstallment.findViewById(R.id.ivPayLaterInfo).setVisibility(View.VISIBLE);

                // 36-month contracts are shown with a 24-month duration
                duration = String.format(getString(R.string.ekyc3_device_payment_installmentduration), 24);
                ((TextView) viewClInstallment.findViewById(R.id.txtDeviceInstallmentDuration)).setText(duration);

                // The upfront text and the info icon carry the term row in their tags.
                // clickListenerPayLater passes that row to onPayLaterInfo so the dialog can select
                // it.
                viewClInstallment.findViewById(R.id.txtDeviceInstallmentUpfront).setTag(viewClInstallment);
                viewClInstallment.findViewById(R.id.ivPayLaterInfo).setTag(viewClInstallment);
                viewClInstallment.findViewById(R.id.txtDeviceInstallmentUpfront).setOnClickListener(clickListenerPayLater);
                viewClInstallment.findViewById(R.id.ivPayLaterInfo).setOnClickListener(clickListenerPayLater);
            } else {
                // Other terms show the option's own upfront amount with 0 decimals and its real
                // month count.
                String upFrontText = String.format(getString(R.string.ekyc3_device_payment_installmentupfront), Environment.formatBigDecimal(installmentOption.getUpFrontAmount(), 0).toPlainString());
                ((TextView) viewClInstallment.findViewById(R.id.txtDeviceInstallmentUpfront)).setText(upFrontText);
                viewClInstallment.findViewById(R.id.ivPayLaterInfo).setVisibility(View.GONE);

                duration = String.format(getString(R.string.ekyc3_device_payment_installmentduration), installmentOption.getPeriodInMonths());
                ((TextView) viewClInstallment.findViewById(R.id.txtDeviceInstallmentDuration)).setText(duration);
            }
            unselectInstallmentOption(viewClInstallment, installmentOption);
            llDeviceInstallmentPayments.addView(viewInstallmentOption);
        }
    }

    /**
     * Chooses full payment. The reset inside resetPaymentSelection sets the option back to NA
     * through unselectFullPayment, so the assignment after it is the one that holds. showPayFull
     * disables continue, so it is enabled afterwards; full payment needs no plan.
     */
    protected void selectFullPayment() {
        segmentDeviceSelection("full", null);

        selectedPaymentOption = PaymentOption.FULL_PAYMENT;
        resetPaymentSelection();

        clDeviceFullPayment.findViewById(R.id.ivDeviceFullPaymentSelector).setVisibility(View.VISIBLE);
        clDeviceFullPayment.findViewById(R.id.ivDeviceFullPaymentSelectorTick).setVisibility(View.VISIBLE);
        clDeviceFullPayment.setBackgroundResource(R.drawable.shape_ekyc3_device_selectable_selected);
        clDeviceFullPayment.setOnClickListener(null);

        selectedPaymentOption = PaymentOption.FULL_PAYMENT;

        showPayFull();
        enableContinueButton();
    }

    /**
     * Returns a term row to unselected, tags it with its option and makes it clickable. It also
     * sets selectedInstallmentOption to null, so callers read the tag after calling it.
     */
    private void unselectInstallmentOption(View viewInstallmentOption, InstallmentOption installmentOption) {
        selectedInstallmentOption = null;

        viewInstallmentOption.findViewById(R.id.ivDeviceInstallmentPaymentSelector).setVisibility(View.INVISIBLE);
        viewInstallmentOption.findViewById(R.id.ivDeviceInstallmentPaymentSelectorTick).setVisibility(View.INVISIBLE);
        viewInstallmentOption.setBackgroundResource(R.drawable.ripple_ekyc3_device_selectable);
        viewInstallmentOption.setTag(installmentOption);
        viewInstallmentOption.setOnClickListener(clickListenerInstallmentOption);
    }

    /**
     * Unselects every term row through its tag, then greys the pay bar.
     */
    private void unselectInstallmentOptions() {
        for (int i = 0; i < llDeviceInstallmentPayments.getChildCount(); i++) {
            View imView = llDeviceInstallmentPayments.getChildAt(i).findViewById(R.id.clDeviceInstallmentPayment);
            unselectInstallmentOption(imView, (InstallmentOption) imView.getTag());
        }

        hidePay();
    }

    /**
     * The reset sets the term field to null, so the tag is read after it. A chosen term leads to
     * the plan choice.
     */
    private void selectInstallmentOption(View viewInstallmentOption) {
        resetInstallmentOptionSelection();

        selectedInstallmentOption = (InstallmentOption) viewInstallmentOption.getTag();

        viewInstallmentOption.findViewById(R.id.ivDeviceInstallmentPaymentSelector).setVisibility(View.VISIBLE);
        viewInstallmentOption.findViewById(R.id.ivDeviceInstallmentPaymentSelectorTick).setVisibility(View.VISIBLE);
        viewInstallmentOption.setBackgroundResource(R.drawable.shape_ekyc3_device_selectable_selected);
        viewInstallmentOption.setOnClickListener(null);

        displayChoosePlanOption();
    }

    /**
     * Clears the plan and number but leaves newPlan as it is.
     */
    private void clearPlanSelection() {
        selectedPlan = null;
        selectedNumber = null;
        selectedNumberDuration = null;
    }

    /**
     * Shows the plan section with both plan cards unselected and no plan shown, then scrolls to
     * it.
     */
    private void displayChoosePlanOption() {
        viewPlan.setVisibility(View.VISIBLE);

        viewPlan.findViewById(R.id.viewSelectedPlan).setVisibility(View.GONE);
        ((LinearLayout) viewExistingPlans.findViewById(R.id.llExistingPlans)).removeAllViews();
        viewExistingPlans.setVisibility(View.GONE);
        unselectNewMobilePlan();
        unselectExistingPlan();

        scrollToBottom(viewPlan);
    }

    /**
     * Sets newPlan to false and makes the new-plan card clickable again.
     */
    protected void unselectNewMobilePlan() {
        newPlan = false;

        cldeviceNewPlan.findViewById(R.id.ivDeviceNewPlanSelector).setVisibility(View.INVISIBLE);
        cldeviceNewPlan.findViewById(R.id.ivDeviceNewPlanSelectorTick).setVisibility(View.INVISIBLE);
        cldeviceNewPlan.setBackgroundResource(R.drawable.ripple_ekyc3_device_selectable);
        cldeviceNewPlan.setOnClickListener(clickListenerNewPlan);
    }

    /**
     * Makes the existing-plan card clickable again and empties and hides the existing-plans list.
     */
    protected void unselectExistingPlan() {
        clDeviceExistingPlan.findViewById(R.id.ivDeviceExistingPlanSelector).setVisibility(View.INVISIBLE);
        clDeviceExistingPlan.findViewById(R.id.ivDeviceExistingPlanSelectorTick).setVisibility(View.INVISIBLE);
        clDeviceExistingPlan.setBackgroundResource(R.drawable.ripple_ekyc3_device_selectable);
        clDeviceExistingPlan.setOnClickListener(clickListenerExistingPlan);

        ((LinearLayout) viewExistingPlans.findViewById(R.id.llExistingPlans)).removeAllViews();
        viewExistingPlans.setVisibility(View.GONE);
    }

    /**
     * Marks the new-plan card as chosen, sends the selection event and requests a recommended plan
     * for the current choices.
     */
    protected void selectNewMobilePlan() {
        newPlan = true;
        segmentDeviceSelection("monthly", "new");

        cldeviceNewPlan.findViewById(R.id.ivDeviceNewPlanSelector).setVisibility(View.VISIBLE);
        cldeviceNewPlan.findViewById(R.id.ivDeviceNewPlanSelectorTick).setVisibility(View.VISIBLE);
        cldeviceNewPlan.setBackgroundResource(R.drawable.shape_ekyc3_device_selectable_selected);
        cldeviceNewPlan.setOnClickListener(null);

        // The card loses its listener, so a second tap cannot start another request.
        getRecommendedPlan();
    }

    /**
     * Existing plans need a login. The positive button halts the order and opens login. The
     * negative button runs the new-plan listener as if that card had been tapped.
     */
    protected void selectExistingPlan() {
        segmentDeviceSelection("monthly", "existing");

        displaySTCDialog(getString(R.string.ekyc3_device_plan_title), getString(R.string.ekyc3_device_plan_existing_warning), R.string.login, R.string.ekyc3_continueWithnewplan, new ActionBarActivityBase.ISTCDialog() {
            @Override
            public void onPositive() {
                haltOrderAndOpenLogin();
            }

            @Override
            public void onNegative() {
                clickListenerNewPlan.onClick(cldeviceNewPlan);
            }
        });
    }

    /**
     * Requests a recommended plan for the device, term, storage and colours.
     * selectedInstallmentOption and selectedConfiguration must be non-null. Bundles send a null
     * colour key and rely on the bundle colour map. On either error both plan cards return to
     * unselected.
     */
    private void getRecommendedPlan() {
        Ekyc3DataHandler.getInstance().loadDeviceRecommendedPlan(sessionID, deviceOrder.getSelectedDevice().getProductId(),
                selectedInstallmentOption.getContractPartCode(), selectedInstallmentOption.getPerMonthAmount().toPlainString(),
                selectedConfiguration.getKeyForApis(), selectedColor == null ? null : selectedColor.getKey(),
                mapSelectedBundleColors,
                this, new Ekyc3DataHandler.IDataListener() {
                    @Override
                    public void onSuccess(Object o) {
                        // The plan, number and duration from the response become the current
                        // selection before they are shown.
                        ParseProvider.Ekyc3RecommendedPlan recommendedPlan = (ParseProvider.Ekyc3RecommendedPlan) o;

                        selectedPlan = recommendedPlan.plan;
                        selectedNumber = recommendedPlan.number;
                        selectedNumberDuration = recommendedPlan.numberDuration;

                        // The tag text is prefixed with ", " only when present, so the description
                        // template can append it directly.
                        displayRecommendedPlan(recommendedPlan.plan, recommendedPlan.number,
                                recommendedPlan.tagName, recommendedPlan.tagText != null ? (", " + recommendedPlan.tagText) : "");
                        showPayInstallments();

                        // showPayInstallments disables continue, so it is enabled again for
                        // devices with a single SIM type. Devices with both types wait for the SIM
                        // type listener set in displayRecommendedPlan.
                        if (deviceOrder.getSelectedDevice().isSimSlotPhysicalOnly() || deviceOrder.getSelectedDevice().isSimSlotEsimOnly()) {
                            enableContinueButton();
                        }
                    }

                    @Override
                    public void onError(DataResult dataResult) {
                        unselectNewMobilePlan();
                        unselectExistingPlan();
                    }

                    @Override
                    public void onError() {
                        unselectNewMobilePlan();
                        unselectExistingPlan();
                    }
                });
    }

    /**
     * Hook that the existing-plan listener calls. Here it does nothing, so the new-plan state is
     * left as it is; subclasses may override it.
     */
    protected void unselectNewMobilePlanOnSelectExisting() { }

    /**
     * Runs after a plan comes back from the plans screen. It fetches a number for selectedPlan's
     * part code, then shows the plan with the plan's own tag name and text. On error both plan
     * cards return to unselected.
     */
    private void getRecommendedNumberForPlan() {
        Ekyc3DataHandler.getInstance().loadDevicePlanRecommendedNumber(sessionID, selectedPlan.getPlanPartCode(), this, new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object o) {
                ParseProvider.Ekyc2RecommendedNumber ekyc2RecommendedNumber = (ParseProvider.Ekyc2RecommendedNumber) o;

                selectedNumber = ekyc2RecommendedNumber.recommendedNumber;
                selectedNumberDuration = ekyc2RecommendedNumber.duration;

                displayRecommendedPlan(selectedPlan, selectedNumber, selectedPlan.getOnlineExclusiveTagName(), selectedPlan.getOnlineExclusiveTagText() != null ? (", " + selectedPlan.getOnlineExclusiveTagText()) : "");
                showPayInstallments();
                // Runs after showPayInstallments, which disables the button. Devices that support
                // both SIM types wait for the SIM type listener set in displayRecommendedPlan.
                if (deviceOrder.getSelectedDevice().isSimSlotPhysicalOnly() || deviceOrder.getSelectedDevice().isSimSlotEsimOnly()) {
                    enableContinueButton();
                }
            }

            @Override
            public void onError(DataResult result) {
                unselectNewMobilePlan();
                unselectExistingPlan();
            }

            @Override
            public void onError() {
                unselectNewMobilePlan();
                unselectExistingPlan();
            }
        });
    }

    /**
     * Fills the shown plan: tag, VAT-inclusive price, optional old price and discount, name,
     * description, number, change links and SIM type. The eSIM option is reset to NA each time.
     * Continue ends disabled only for devices that support both SIM types, until one is picked.
     */
    private void displayRecommendedPlan(Ekyc2Plan plan, String phoneNumber, String planTag, String tagText) {
        viewPlan.findViewById(R.id.viewSelectedPlan).setVisibility(View.VISIBLE);

        TextView txtDevicePlanTag = viewPlan.findViewById(R.id.txtDevicePlanTag);
        if (planTag != null) {
            txtDevicePlanTag.setVisibility(View.VISIBLE);
            txtDevicePlanTag.setText(planTag);
        } else {
            txtDevicePlanTag.setVisibility(View.INVISIBLE);
        }

        // Uses the plan's VAT-inclusive price, or adds VAT to the base price through Environment
        // when that is missing.
        BigDecimal price = plan.getPriceWithVat();
        if (price == null)
            price = Environment.getAmountWithVat(plan.getPrice());

        ((TextView) viewPlan.findViewById(R.id.txtPlanPrice)).setText(Environment.formatBigDecimal(price, 2).toPlainString());

        TextView originalPrice = viewPlan.findViewById(R.id.txtPlanOriginalPrice);
        TextView priceDiscount = viewPlan.findViewById(R.id.txtPlanPriceDiscount);
        if (plan.getOldPrice() != null) {
            originalPrice.setVisibility(View.VISIBLE);
            priceDiscount.setVisibility(View.VISIBLE);
            viewPlan.findViewById(R.id.llPlanOriginalPriceLine).setVisibility(View.VISIBLE);
            originalPrice.setText(String.format(getString(R.string.ekyc3_device_plan_originalprice), Environment.formatBigDecimal(plan.getOldPrice(), 2).toPlainString()));
            // Discount is (old − price) × 100 / old, to 2 decimals rounded up, then truncated by
            // intValue. For example, old 20 and price 15 give 25%. Old 12 and price 10 give 16.67,
            // shown as 16%. The calculation uses the base price, not the VAT price.
            BigDecimal percent = plan.getOldPrice().subtract(plan.getPrice()).multiply(BigDecimal.valueOf(100.0)).divide(plan.getOldPrice(), 2, RoundingMode.CEILING);
            priceDiscount.setText(String.format(getString(R.string.ekyc3_device_plan_pricediscount), percent.intValue()));
        } else {
            originalPrice.setVisibility(View.GONE);
            priceDiscount.setVisibility(View.GONE);
            viewPlan.findViewById(R.id.llPlanOriginalPriceLine).setVisibility(View.GONE);
        }

        ((TextView) viewPlan.findViewById(R.id.txtDevicePlanName)).setText(plan.getName());

        // Postpaid plans with a contract duration use the template that includes the duration. Any
        // other plan falls back to the no-contract template.
        String description = null;
        if (plan instanceof SimPostpaidPlan) {
            SimPostpaidPlan simPostpaidPlan = ((SimPostpaidPlan) plan);

            if (simPostpaidPlan.hasContractDuration()) {
                description = String.format(getString(R.string.ekyc3_device_plan_benefits), simPostpaidPlan.getContractDuration(), tagText);
            }
        }

        if (description == null) {
            description = String.format(getString(R.string.ekyc3_device_plan_benefits_nocontract), tagText);
        }

        // The templates mark bold with ** and ##, which become b tags before the text is rendered
        // as HTML.
        description = description.replace("**", "<b>").replace("##", "</b>");
        setTextViewHTML(((TextView) viewPlan.findViewById(R.id.txtDevicePlanDescription)), description, null);

        ((TextView) viewPlan.findViewById(R.id.txtDevicePlanNumber)).setText(phoneNumber);

        viewPlan.findViewById(R.id.llDevicePlanChange).setOnClickListener(clickListenerChangeDevicePlan);
        viewPlan.findViewById(R.id.llDevicePlanNumberChange).setOnClickListener(clickListenerChangeDevicePlanNumber);

        viewEoaDevicePlanSimtype.setEsimOptionSelected(SheetDeviceEsimActivation.Option.NA);
        enableContinueButton();

        // eSIM-only and physical-only devices fix the SIM type and keep continue enabled. Other
        // devices disable continue until the SIM type view reports a choice.
        if (deviceOrder.getSelectedDevice().isSimSlotEsimOnly()) {
            viewEoaDevicePlanSimtype.setEsimOnly();
        } else if (deviceOrder.getSelectedDevice().isSimSlotPhysicalOnly()) {
            viewEoaDevicePlanSimtype.setPhysicalSimOnly();
        } else {
            disableContinueButton();
            viewEoaDevicePlanSimtype.setSimTypeSelectListener(simTypeCard -> {
                enableContinueButton();
            });
        }

        scrollToBottom(viewPlan);
    }

    /**
     * Asks how to activate the eSIM. Either choice is recorded on the SIM type view and then
     * payContinue runs again; with an option now set, it goes past the sheet check.
     */
    protected void displayEsimOptionSheet(SheetDeviceEsimActivation.Option initialOption) {
        SheetDeviceEsimActivation sheet = new SheetDeviceEsimActivation(this, initialOption);
        sheet.setHostActivity(this);
        sheet.displayModal(new SheetDeviceEsimActivation.ISheetDeviceEsimActivation() {
            @Override
            public void onOptionAuto() {
                viewEoaDevicePlanSimtype.setEsimOptionSelected(SheetDeviceEsimActivation.Option.AUTO);
                payContinue();
            }

            @Override
            public void onOptionManual() {
                viewEoaDevicePlanSimtype.setEsimOptionSelected(SheetDeviceEsimActivation.Option.MANUAL);
                payContinue();
            }
        });
    }

    /**
     * Loads the plans that match the current device, term, storage and colours, and opens the
     * plans screen with request code 2112. onActivityResult takes the chosen plan. Errors are
     * ignored.
     */
    protected void changeDevicePlan() {
        Ekyc3DataHandler.getInstance().loadDevicePlans(sessionID, deviceOrder.getSelectedDevice().getProductId(),
                selectedInstallmentOption.getPerMonthAmount().toPlainString(), selectedInstallmentOption.getContractPartCode(),
                selectedConfiguration.getKeyForApis(), selectedColor == null ? null : selectedColor.getKey(),
                mapSelectedBundleColors, this, new Ekyc3DataHandler.IDataListener() {
            @Override
            public void onSuccess(Object o) {
                openEkyc2ActivityGeneric(ActivityEkyc3DevicePlans.class, sessionID, (Ekyc2Data) o, 2112);
            }

            @Override
            public void onError(DataResult result) {
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Only the number and its duration are kept from the sheet. The category and vanity key
     * arguments are not stored here.
     */
    private void changeDevicePlanNumber() {
        new BottomSheetDialogOtherNumbers(this).display(SimOrder.LineType.POSTPAID, selectedNumber, new BottomSheetDialogOtherNumbers.IBottomSheetDialogOthernumbers() {
            @Override
            public void onTermsAndConditions() {
                // Arabic-locale users get the Arabic terms page and everyone else the default one.
                String url = vivaProfile.getLocaleLanguage().equalsIgnoreCase("ar") ? "https://www.operator.example/ar/content/terms-and-condition" : "https://www.operator.example/content/terms-and-condition";
                openExternal(url);
            }

            @Override
            public void onContinue(String number, String duration, String category, String vanityKey) {
                // The number label is updated along with the fields, so the shown plan stays in
                // step without a reload.
                selectedNumber = number;
                selectedNumberDuration = duration;

                ((TextView) viewPlan.findViewById(R.id.txtDevicePlanNumber)).setText(number);
            }

            @Override
            public void onLoadOtherNumbers(String searchNumber, Ekyc2ActivityBase.IOtherNumbersListener iOtherNumbersListener) {
                // Searches numbers for selectedPlan's part code, which must be non-null while the
                // sheet is open.
                Ekyc3DataHandler.getInstance().loadDevicePlanNumbers(sessionID, selectedPlan.getPlanPartCode(), searchNumber, iOtherNumbersListener);
            }

            @Override
            public void onDismiss() {}
        });
    }

    /**
     * Sends the device-selected event as a guest user. Product name and SKU fall back to "NA" when
     * there is no device. plan_type is added only when a plan type is given.
     */
    protected void segmentDeviceSelection(String paymentPeriod, String planType) {
        Properties properties = new Properties()
                .putValue("user_type", "guest")
                .putValue("product_name", deviceOrder != null && deviceOrder.getSelectedDevice() != null ? deviceOrder.getSelectedDevice().getName() : "NA")
                .putValue("sku", deviceOrder != null && deviceOrder.getSelectedDevice() != null ? deviceOrder.getSelectedDevice().getProductId() : "NA")
                .putValue("payment_type", paymentPeriod);
        if (planType != null)
            properties = properties.putValue("plan_type", planType);

        Analytics.with(this).track("eAPP - Device Selected", properties);
        DataAccess.getInstance().writeTrace("GUEST: eAPP - Device Selected");
    }


    // Pay

    protected void hidePay() {
        // Greys the pay bar, shows the plain total title and zero amounts, and disables continue.
        // The unselect paths call this, so any step back leaves continue unusable.
        viewPay.findViewById(R.id.ViewDevicePlanPrice).setAlpha(0.5f);
        viewPay.findViewById(R.id.txtPayTitle).setAlpha(0.5f);
        ((TextView) viewPay.findViewById(R.id.txtPayTitle)).setText(R.string.ekyc3_device_total);
        viewPay.findViewById(R.id.txtPlanPricePeriod).setVisibility(View.GONE);


        String pricePlusVat = String.format(getString(R.string.ekyc3_device_pay_vat), "0.00");
        ((TextView) viewPay.findViewById(R.id.txtPlanVatIncluded)).setText(pricePlusVat);
        ((TextView) viewPay.findViewById(R.id.txtPlanPriceValue)).setText("0.00");

        disableContinueButton();
    }

    /**
     * Restores only the opacity. Callers set the title and amounts.
     */
    protected void showPay() {
        viewPay.findViewById(R.id.ViewDevicePlanPrice).setAlpha(1f);
        viewPay.findViewById(R.id.txtPayTitle).setAlpha(1f);
    }

    /**
     * Shows the instalment totals. The VAT line is months × monthly × VAT, rounded up to 3
     * decimals, plus upfront × VAT, rounded up to 3 decimals, shown to 2 decimals. The main value
     * is the plan price plus the monthly amount; for example, a plan at 8 and a term at 10 show
     * 18.00. selectedPlan and selectedInstallmentOption must be non-null.
     */
    private void showPayInstallments() {
        showPay();

        ((TextView) viewPay.findViewById(R.id.txtPayTitle)).setText(R.string.ekyc3_device_plan_pay);
        viewPay.findViewById(R.id.txtPlanPricePeriod).setVisibility(View.VISIBLE);


        BigDecimal pricePlusVatPrice = selectedInstallmentOption.getPerMonthAmount().multiply(BigDecimal.valueOf(selectedInstallmentOption.getPeriodInMonths())).multiply(Environment.VAT).setScale(3, RoundingMode.UP);
        pricePlusVatPrice = pricePlusVatPrice.add(selectedInstallmentOption.getUpFrontAmount().multiply(Environment.VAT).setScale(3, RoundingMode.UP));
        String pricePlusVat = String.format(getString(R.string.ekyc3_device_pay_vat), Environment.formatBigDecimal(pricePlusVatPrice, 2).toPlainString());
        ((TextView) viewPay.findViewById(R.id.txtPlanVatIncluded)).setText(pricePlusVat);

        BigDecimal valueOfTheMonth = selectedPlan.getPrice().add(selectedInstallmentOption.getPerMonthAmount());
        ((TextView) viewPay.findViewById(R.id.txtPlanPriceValue)).setText(Environment.formatBigDecimal(valueOfTheMonth, 2).toPlainString());

        // Continue is disabled here. Callers enable it afterwards when the SIM type is already
        // fixed.
        disableContinueButton();
    }

    /**
     * Shows the storage's retail price with its VAT figure in the VAT line. Continue is disabled
     * here and selectFullPayment enables it afterwards.
     */
    private void showPayFull() {
        showPay();

        ((TextView) viewPay.findViewById(R.id.txtPayTitle)).setText(R.string.ekyc3_device_pay);
        viewPay.findViewById(R.id.txtPlanPricePeriod).setVisibility(View.GONE);

        String pricePlusVat = String.format(getString(R.string.ekyc3_device_pay_vat), Environment.formatBigDecimal(selectedConfiguration.getRetailPriceVat(), 2).toPlainString());
        ((TextView) viewPay.findViewById(R.id.txtPlanVatIncluded)).setText(pricePlusVat);
        ((TextView) viewPay.findViewById(R.id.txtPlanPriceValue)).setText(Environment.formatBigDecimal(selectedConfiguration.getRetailPrice(), 2).toPlainString());

        disableContinueButton();
    }

    /**
     * Styles continue as disabled and removes its listener, so taps do nothing while it looks
     * disabled.
     */
    protected void disableContinueButton() {
        btnPayContinue.setBackgroundResource(R.drawable.button_disabled);
        Typeface typeface = ResourcesCompat.getFont(this, R.font.stc_forward);
        btnPayContinue.setTypeface(typeface);
        btnPayContinue.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        btnPayContinue.setOnClickListener(null);
    }

    /**
     * Restores the active style and re-attaches clickListenerPayContinue.
     */
    protected void enableContinueButton() {
        btnPayContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
        Typeface typeface = ResourcesCompat.getFont(this, R.font.stcforward_medium);
        btnPayContinue.setTypeface(typeface);
        btnPayContinue.setTextColor(ContextCompat.getColor(this, R.color.colorwhite));
        btnPayContinue.setOnClickListener(clickListenerPayContinue);
    }

    /**
     * Adds the configured order to the cart and moves to the next step. For a new plan with eSIM
     * on a device that supports automatic activation, the activation choice is asked for first;
     * the sheet calls this method again once it is made.
     */
    protected void payContinue() {
        ViewEoaDevicePlanSimtype viewEoaDevicePlanSimtype = viewPlan.findViewById(R.id.viewSimtype);

        if (selectedPlan != null && newPlan) {
            if (viewEoaDevicePlanSimtype.getType().equals(ViewEoaDevicePlanSimtype.SimType.ESIM) && deviceOrder.getSelectedDevice().supportsAutoActivationEsim() && viewEoaDevicePlanSimtype.getEsimOptionSelected().equals(SheetDeviceEsimActivation.Option.NA)) {
                displayEsimOptionSheet(SheetDeviceEsimActivation.Option.NA);
                return;
            }
        }

        SimTypeCard simTypeCard;
        // eSIM maps to SIM type code 2; anything else maps to 0.
        if (viewEoaDevicePlanSimtype.getType().equals(ViewEoaDevicePlanSimtype.SimType.ESIM))
            simTypeCard = new SimTypeCard(2);
        else
            simTypeCard = new SimTypeCard(0);

        // Full payment sends null term fields. Bundles send a null colour key with the bundle
        // colour map. The eSIM option is sent as its enum ordinal. Both error callbacks are empty,
        // so the screen stays as it is.
        Ekyc3DataHandler.getInstance().addToCart(sessionID, deviceOrder.getSelectedDevice().getProductId(),
                selectedPlan instanceof SimPostpaidPlan ? ((SimPostpaidPlan) selectedPlan).getContractPartCode() : null,
                selectedInstallmentOption == null ? null : selectedInstallmentOption.getPerMonthAmountStr(),
                selectedInstallmentOption == null ? null : selectedInstallmentOption.getUpFrontAmountStr(),
                selectedInstallmentOption == null ? null : selectedInstallmentOption.getContractPartCode(),
                selectedConfiguration.getKeyForApis(), selectedColor == null ? null: selectedColor.getKey(),
                mapSelectedBundleColors,
                selectedPlan == null ? null : selectedPlan.getPlanPartCode(), selectedNumber,
                simTypeCard.getSimTypeCode(), viewEoaDevicePlanSimtype.getEsimOptionSelected().ordinal(), false, this, new Ekyc3DataHandler.IDataListener() {
                    @Override
                    public void onSuccess(Object o) {
                        // The selections are copied into deviceOrder only after the cart accepts
                        // them, so the next screen sees exactly what was sent.
                        deviceOrder.setSelectedStorage(selectedConfiguration);
                        deviceOrder.setSelectedColor(selectedColor);
                        deviceOrder.fillMapSelectedBundleColors(mapSelectedBundleColors);
                        deviceOrder.setSelectedInstallment(selectedInstallmentOption);
                        deviceOrder.setSelectedNumber(selectedNumber);
                        deviceOrder.setSelectedNumberDuration(selectedNumberDuration);
                        deviceOrder.setSelectedPlan(selectedPlan);

                        deviceOrder.setSimCardType(simTypeCard);
                        deviceOrder.setEsimOptionSelected(viewEoaDevicePlanSimtype.getEsimOptionSelected());

                        // Saves the order session as ALMOST_DONE on a separate thread, keeping
                        // that work off the UI thread.
                        new Thread(() -> DataAccess.getInstance().saveEkyc3DeviceOrderSession(deviceOrder.toJSONString(DeviceOrder.SaveState.ALMOST_DONE))).start();

                        ecomSegmentDeviceAdd("", deviceOrder.getSelectedDevice());
                        // Opens the next step with request code 2114.
                        openEkyc3ActivityStep(ActivityEkyc3AlmostDone.class, deviceOrder, 2114);
                    }

                    @Override
                    public void onError(DataResult result) {
                    }

                    @Override
                    public void onError() {
                    }
                });
    }

    /**
     * Sends the product-added event. Any exception, such as an empty category list on get(0) or a
     * missing storage, is caught and written to the trace. Payment type is "full" when no term is
     * chosen, and then full_price is sent instead of MRC.
     */
    protected void segmentAddToCart() {
        try {
            Properties properties = new Properties()
                    .putValue("user_type", "guest")
                    .putValue("product_name", deviceOrder.getSelectedDevice().getName())
                    .putValue("sku", deviceOrder.getSelectedDevice().getProductId())
                    .putValue("storage", selectedConfiguration.getDisplayValue())
                    .putValue("brand", deviceOrder.getSelectedDevice().getManufacturer())
                    .putValue("category", deviceOrder.getSelectedDevice().getCategoryIds().get(0))
                    .putValue("payment_type", selectedInstallmentOption == null ? "full" : "monthly");
            if (selectedInstallmentOption == null)
                properties = properties.putValue("full_price", selectedConfiguration.getRetailPriceStr());
            else

                properties = properties.putValue("MRC", selectedInstallmentOption.getPerMonthAmountStr());

            // Colour is added only for non-bundle devices, since bundles leave selectedColor null.
            if (selectedColor != null)
                properties = properties.putValue("color", selectedColor.getDisplayValue());

            Analytics.with(this).track("eAPP - Product Added", properties);
            DataAccess.getInstance().writeTrace("GUEST KYC3: eAPP - Product Added");
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
        }

    }

    /**
     * Animates the content scroll so the bottom of v lines up with the bottom of the scroll view,
     * over 375 ms. For example, v bottom 2400 and scroll view bottom 1800 scroll to 600. The
     * payment section waits 300 ms first and other sections 0 ms; posting reads the positions
     * later than the call.
     */
    protected void scrollToBottom(View v) {
        int delay = 0;
        if (v == viewPayment)
            delay = 300;

        nsvContent.postDelayed(() -> {
            ObjectAnimator y = ObjectAnimator.ofInt(nsvContent, "scrollY", v.getBottom() - nsvContent.getBottom());
            y.setDuration(375);
            y.start();
        }, delay);
    }

    /**
     * Same scroll with a caller-chosen animation length and start delay.
     */
    protected void scrollToBottom(View v, long duration, long startDelay) {
        nsvContent.postDelayed(() -> {
            ObjectAnimator y = ObjectAnimator.ofInt(nsvContent, "scrollY", v.getBottom() - nsvContent.getBottom());
            y.setDuration(duration);
            y.start();
        }, startDelay);
    }

    /**
     * Sends Product Viewed using the device's lowest retail price. Nothing is sent when the device
     * or that price is missing, and exceptions go to the trace.
     */
    protected void ecomSegmentProductViewed(String listType, Device device) {
        if (device == null || device.getMinRetailPrice() == null)
            return;

       Properties properties = getEcomSegmentDevice(listType, "", "", device.getMinRetailPrice() == null ? 0.0 : device.getMinRetailPrice().doubleValue(), "", device);

        try {
            if (Environment.LOGGING)
                DataAccess.getInstance().writeTrace("Product Viewed\n" + properties.toJsonObject().toString());
            Analytics.with(this).track("Product Viewed", properties);
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
        }
    }

    /**
     * Sends Product Added. Full payment uses the no-plan properties with the full retail price.
     * Anything else is reported as a new plan, with the term's month count and monthly amount. The
     * variant is storage and colour joined by " - ", for example "256GB - Black". Without storage
     * it is just the colour.
     */
    protected void ecomSegmentDeviceAdd(String listType, Device device) {
        if (device == null)
            return;

        try {
            Properties properties;
            if (selectedPaymentOption.equals(PaymentOption.FULL_PAYMENT)) {
                properties = getEcomSegmentDeviceNoPlanAdd(listType,
                        "",
                        (selectedConfiguration != null ? selectedConfiguration.getDisplayValue() : "") +
                                (selectedColor != null ? ((selectedConfiguration == null ? "" : " - "))+ selectedColor.getDisplayValue() : ""),
                        "full",
                        selectedConfiguration.getRetailPrice().doubleValue(), "full price", device);
            } else {
                properties = getEcomSegmentDeviceWithPlanAdd(listType,
                        "new plan",
                        (selectedConfiguration != null ? selectedConfiguration.getDisplayValue() : "") +
                                (selectedColor != null ? ((selectedConfiguration == null ? "" : " - ")) + selectedColor.getDisplayValue() : ""),
                        selectedInstallmentOption.getPeriodInMonths() + "", selectedInstallmentOption.getPerMonthAmount().doubleValue(), "installment", device, selectedPlan);
            }

            if (Environment.LOGGING)
                DataAccess.getInstance().writeTrace("Product Added\n" + properties.toJsonObject().toString());
            Analytics.with(this).track("Product Added", properties);
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
        }
    }

    /**
     * Builds the event with session, currency, ad ID and plan type, plus the device product and
     * the plan product at position 0. A missing plan is written to the trace instead of being
     * added.
     */
    protected Properties getEcomSegmentDeviceWithPlanAdd(String listType, String planVariant, String deviceVariant,
                                                         String deviceRepayPeriod, double devicePrice, String devicePriceType,
                                                         Device device, Ekyc2Plan plan) {
        Properties properties = new Properties();
        properties.putValue("session_id", sessionID);
        properties.putValue("currency", "BHD");
        properties.putValue("adid", VivaAppClass.adid);
        properties.putValue("plan_type", planVariant);
        ArrayList<Properties.Product> products = new ArrayList<>();

        Properties.Product deviceProduct = getEcomSegmentDeviceProduct(listType, device.getPosition(), deviceVariant, deviceRepayPeriod, devicePriceType, devicePrice, planVariant, device);
        if (deviceProduct != null)
            products.add(deviceProduct);

        if (plan != null)
            products.add(getEcomSegmentPlanProduct(0, deviceOrder.getSimCardType() == null ? null : deviceOrder.getSimCardType().getEcomSegmentSimTypeCode(), plan));
        else
            DataAccess.getInstance().writeTrace("Error: no plan with supposedly device + new plan");

        try {
            properties.putProducts(products.toArray(new Properties.Product[products.size()]));
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
        }

        return properties;
    }

    /**
     * Like getEcomSegmentDeviceWithPlanAdd but with the device product alone.
     */
    protected Properties getEcomSegmentDeviceNoPlanAdd(String listType, String planVariant, String deviceVariant,
                                                         String deviceRepayPeriod, double devicePrice, String devicePriceType,
                                                         Device device) {
        Properties properties = new Properties();
        properties.putValue("session_id", sessionID);
        properties.putValue("currency", "BHD");
        properties.putValue("adid", VivaAppClass.adid);
        properties.putValue("plan_type", planVariant);
        ArrayList<Properties.Product> products = new ArrayList<>();

        Properties.Product deviceProduct = getEcomSegmentDeviceProduct(listType, device.getPosition(), deviceVariant, deviceRepayPeriod, devicePriceType, devicePrice, "", device);
        if (deviceProduct != null)
            products.add(deviceProduct);

        try {
            properties.putProducts(products.toArray(new Properties.Product[products.size()]));
        } catch (Exception e) {
            DataAccess.getInstance().writeTrace(e);
        }

        return properties;
    }

    /**
     * Opens the bundle colour sheet with the secondary device's current colour. The picked colour
     * replaces the map entry for that device and updates the row label.
     */
    private void changeBundledDevice(BundleDevice bundleDevice) {
        SheetBundledDevice sheetBundledDevice = new SheetBundledDevice(this);
        sheetBundledDevice.display(bundleDevice, mapSelectedBundleColors.get(bundleDevice.getKey()), color -> {
            mapSelectedBundleColors.remove(bundleDevice.getKey());
            mapSelectedBundleColors.put(bundleDevice.getKey(), color);
            ((TextView) viewBundleDevice.findViewById(R.id.txtBundleDeviceDesc)).setText(Environment.capitalizeWords(color.getDisplayValue()));
        });
    }

    /**
     * Shares the URL as plain text through the system chooser. The chooser opens only if some app
     * can handle the intent, but the share analytics event is sent either way.
     */
    private void onShareDevice(String url) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
        Intent openInChooser = Intent.createChooser(sharingIntent, getString(R.string.ekyc3_device_share));

        if (sharingIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(openInChooser);
        }

        Analytics.with(this).track("Share Button Clicked");
    }

    /**
     * Explains 36-month pay-later terms. Continue selects the given term row after DEFAULT_DELAY.
     * Cancelling selects nothing, and the term rows were already unselected by the listener.
     */
    private void onPayLaterInfo(View installmentMonthView) {
        displaySTCDialogModal(R.string.ekyc3_36m_contracts_pay_later_title, R.string.ekyc3_36m_contracts_pay_later_desc, R.string.generic_continue,
                new ActionBarActivityBase.ISTCDialog() {
                    @Override
                    public void onPositive() {
                        if (installmentMonthView != null) {
                            handler.postDelayed(() -> {
                                selectInstallmentOption(installmentMonthView);
                            }, DEFAULT_DELAY);
                        }
                    }

                    @Override
                    public void onNegative() { }
        });
    }

    /**
     * Shows the device's feature list in a bottom sheet.
     */
    private void viewFeaturesClicked() {
        BottomSheetDialogdeviceConfigFeatures bottomSheetDialogdeviceConfigFeatures = new BottomSheetDialogdeviceConfigFeatures(this);
        bottomSheetDialogdeviceConfigFeatures.display(deviceOrder.getSelectedDevice().getFeatures());
    }

    // **********
    // ** Model
    // **********

    protected enum PaymentOption {
        /**
         * NA means no payment card is chosen. Bundle colour completion in checkAllColorsSelected
         * requires this value.
         */
        NA,
        FULL_PAYMENT,
        INSTALLMENTS
    }

    /**
     * Groups a bundle colour with its bundle key and related product part code for bundle colour
     * rows. The selection map keeps only the colour.
     */
    private static final class BundleDeviceColor {
        private String key;
        private String relatedDeviceProductPartCode;
        private DeviceColor deviceColor;
    }


    // **********
    // ** Listeners
    // **********

    private final View.OnClickListener clickListenerBundleDeviceChange = view -> changeBundledDevice((BundleDevice) view.getTag());
    /**
     * Opens the features sheet.
     */
    private final View.OnClickListener clickListenerViewFeatures = view -> viewFeaturesClicked();
    /**
     * Unselects all colour rows at once, then selects the tapped one after DEFAULT_DELAY and sends
     * the analytics event shown.
     */
    private final View.OnClickListener clickListenerSelectColor = view -> {
        for (int i = 0; i < llColor.getChildCount(); i++) {
            if (deviceOrder.getSelectedDevice().isBundle()) {
                unselectDeviceColor(llColor.getChildAt(i), (DeviceColor) llColor.getChildAt(i).findViewById(R.id.clColorInfo).getTag());
            } else {
                unselectDeviceColor(llColor.getChildAt(i), (DeviceColor) llColor.getChildAt(i).findViewById(R.id.clColorInfo).getTag());
            }

        }

        handler.postDelayed(() -> selectDeviceColor(view), DEFAULT_DELAY);

        Analytics.with(this).track("EKYC - View Features Clicked");
    };
    /**
     * Unselecting every storage row also sets selectedConfiguration to null. The tapped row is
     * then selected after DEFAULT_DELAY.
     */
    private final View.OnClickListener clickListenerSelectConfiguration = view -> {
        for (int i = 0; i < llStorage.getChildCount(); i++) {
            unselectDeviceConfiguration(llStorage.getChildAt(i), (DeviceConfiguration) llStorage.getChildAt(i).findViewById(R.id.clStorageInfo).getTag());
        }

        handler.postDelayed(() -> {
            selectDeviceConfiguration(view);
        }, DEFAULT_DELAY);
    };
    /**
     * Clears the full-payment card now and selects instalments after the delay.
     */
    private final View.OnClickListener clickListenerInstallmentsPayment = view -> {
        unselectFullPayment();

        handler.postDelayed(() -> {
            selectInstallments();
        }, DEFAULT_DELAY);

        Analytics.with(this).track("EKYC - Device Payment Term Selected", new Properties().putValue("Label", "Pay in Installments"));
    };
    /**
     * Clears the instalment card and its term rows now, and selects full payment after the delay.
     */
    private final View.OnClickListener clickListenerFullPayment = view -> {
        unselectInstallments();

        handler.postDelayed(() -> {
            selectFullPayment();
        }, DEFAULT_DELAY);

        Analytics.with(this).track("EKYC - Device Payment Term Selected", new Properties().putValue("Label", "Full Price"));
    };
    /**
     * The tag holds the term row, so the dialog can select it.
     */
    private final View.OnClickListener clickListenerPayLater = view -> onPayLaterInfo((View) view.getTag());
    /**
     * Unselects all term rows. A 36-month term goes through the pay-later dialog first; other
     * terms are selected after the delay.
     */
    private final View.OnClickListener clickListenerInstallmentOption = view -> {
        unselectInstallmentOptions();

        if (((InstallmentOption) view.getTag()).getPeriodInMonths() == 36) {
            onPayLaterInfo(view);
        } else {
            handler.postDelayed(() -> {
                selectInstallmentOption(view);
            }, DEFAULT_DELAY);
        }
    };
    /**
     * Also run directly by the existing-plan dialog's negative button, with the new-plan card as
     * its view.
     */
    protected final View.OnClickListener clickListenerNewPlan = view -> {
        unselectExistingPlan();
        handler.postDelayed(() -> selectNewMobilePlan(), DEFAULT_DELAY);
        Analytics.with(this).track("EKYC - Plan Option Selected", new Properties().putValue("Label", "New Mobile Plan"));
    };
    /**
     * Calls the hook first, then shows the login dialog after the delay.
     */
    private final View.OnClickListener clickListenerExistingPlan = view -> {
        unselectNewMobilePlanOnSelectExisting();
        handler.postDelayed(() -> selectExistingPlan(), DEFAULT_DELAY);
        Analytics.with(this).track("EKYC - Plan Option Selected", new Properties().putValue("Label", "Add to Existing Plan"));
    };
    /**
     * Loads the plans list after the delay.
     */
    private final View.OnClickListener clickListenerChangeDevicePlan = view -> {
        handler.postDelayed(() -> changeDevicePlan(), DEFAULT_DELAY);
        Analytics.with(this).track("EKYC - Change Recommended Plan Clicked");
    };
    /**
     * Opens the number sheet after the delay.
     */
    private final View.OnClickListener clickListenerChangeDevicePlanNumber = view -> {
        handler.postDelayed(() -> changeDevicePlanNumber(), DEFAULT_DELAY);
        Analytics.with(this).track("EKYC - Change Recommended Number Clicked");
    };
    /**
     * payContinue runs after DEFAULT_DELAY instead of at once.
     */
    private final View.OnClickListener clickListenerPayContinue = view -> handler.postDelayed(() -> payContinue(), DEFAULT_DELAY);
    /**
     * Shares the URL stored in the icon's tag.
     */
    private final OnSingleClickListener clickListenerShare = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onShareDevice((String) v.getTag());
        }
    };

    /**
     * For request code 2112 or 2151 with RESULT_OK and a "SimPostpaidPlan" extra, the returned
     * plan replaces the current one and a number is fetched for it. Any other result goes to the
     * base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 2112 || requestCode == 2151) && resultCode == RESULT_OK && data != null && data.getParcelableExtra("SimPostpaidPlan") != null) {
            selectedPlan = (Ekyc2Plan) data.getParcelableExtra("SimPostpaidPlan");
            getRecommendedNumberForPlan();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int getCurrentStep() {
        return 2;
    }
}
